package com.talridex.usbplayernative;

public class SambaV2InputStreamProvider extends IStreamProvider {
  private transient long nativePtr;

  public SambaV2InputStreamProvider(long cPtr, boolean cMemoryOwn) {
    // The base keeps the upcast pointer and this class keeps the derived one. Each release()
    // clears its own.
    super(AudioUtilsJNI.SambaV2InputStreamProvider_SWIGUpcast(cPtr), cMemoryOwn);
    nativePtr = cPtr;
  }

  public static long getCPtr(SambaV2InputStreamProvider obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  // Frees this native object if owned, then lets the base class release its part.
  @Override
  public synchronized void release() {
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        // swigCMemOwn is cleared before super.release() runs, so the shared flag no longer reports
        // ownership there.
        swigCMemOwn = false;
        AudioUtilsJNI.delete_SambaV2InputStreamProvider(nativePtr);
      }
      nativePtr = 0;
    }

    super.release();
  }

  @Override
  protected void finalize() {
    release();
  }

}
