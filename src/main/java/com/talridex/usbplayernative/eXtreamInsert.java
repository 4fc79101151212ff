package com.talridex.usbplayernative;

/**
 * Keeps the derived pointer, while Insert holds the upcast one. getPC and isReadable use the
 * derived pointer.
 */
public class eXtreamInsert extends Insert {
  private transient long nativePtr;

  public eXtreamInsert(long cPtr, boolean cMemoryOwn) {
    super(AudioUtilsJNI.eXtreamInsert_SWIGUpcast(cPtr), cMemoryOwn);
    nativePtr = cPtr;
  }

  // Frees this native object if owned, then lets the base class release its part.
  @Override
  public synchronized void release() {
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        // swigCMemOwn is cleared before super.release(), so the shared flag no longer reports
        // ownership there.
        swigCMemOwn = false;
        AudioUtilsJNI.delete_eXtreamInsert(nativePtr);
      }
      nativePtr = 0;
    }

    super.release();
  }

  @Override
  protected void finalize() {
    release();
  }

  public String getPC() {
    return AudioUtilsJNI.eXtreamInsert_getPC(nativePtr, this);
  }

  public boolean isReadable(String url) {
    return AudioUtilsJNI.eXtreamInsert_isReadable(nativePtr, this, url);
  }

}
