/*
 * Keeps its own handle beside the upcast handle given to IStreamProvider, and overrides cleanUp
 * and release to use it.
 */
package com.talridex.usbplayernative;

public class FileStreamProvider extends IStreamProvider {
  private transient long swigCPtr;

  public FileStreamProvider(long cPtr, boolean cMemoryOwn) {
    super(AudioUtilsJNI.FileStreamProvider_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  @Override
  public void cleanUp() {
    AudioUtilsJNI.FileStreamProvider_cleanUp(swigCPtr, this);
  }

  @Override
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_FileStreamProvider(swigCPtr);
      }
      swigCPtr = 0;
    }
    // swigCMemOwn is shared with the base and already false here, so the base release only zeroes
    // its own handle.
    super.release();
  }

  protected void finalize() {
    release();
  }

}
