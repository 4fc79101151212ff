/*
 * Subtype of IStreamProvider that keeps its own handle next to the upcast one given to the base,
 * adds setDebugInfo1, and frees itself in release before the base release runs.
 */
package com.talridex.usbplayernative;

public class HTTPStreamProvider extends IStreamProvider {
  private transient long swigCPtr;

  public HTTPStreamProvider(long cPtr, boolean cMemoryOwn) {
    super(AudioUtilsJNI.HTTPStreamProvider_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  @Override
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_HTTPStreamProvider(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.release();
  }

  protected void finalize() {
    release();
  }

  public void setDebugInfo1(String debugInfo1) {
    AudioUtilsJNI.HTTPStreamProvider_setDebugInfo1(swigCPtr, this, debugInfo1);
  }

}
