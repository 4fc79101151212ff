/*
 * Subtype of IStreamProvider holding its own handle beside the upcast one passed to the base;
 * release deletes through this subtype when owned, then lets the base release zero its handle.
 */
package com.talridex.usbplayernative;

public class JavaInputStreamProvider extends IStreamProvider {
  private transient long swigCPtr;

  public JavaInputStreamProvider(long cPtr, boolean cMemoryOwn) {
    super(AudioUtilsJNI.JavaInputStreamProvider_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  @Override
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_JavaInputStreamProvider(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.release();
  }

  protected void finalize() {
    release();
  }

}
