/*
 * Base wrapper for stream providers: reads raw bytes, seeks, reports file size and network
 * performance records, and closes or cleans up, each through AudioUtilsJNI with the long handle.
 */
package com.talridex.usbplayernative;

public class IStreamProvider {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public IStreamProvider(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(IStreamProvider obj) {
    // A null provider is sent across as pointer 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void cleanUp() {
    AudioUtilsJNI.IStreamProvider_cleanUp(swigCPtr, this);
  }

  public void closeConnection() {
    AudioUtilsJNI.IStreamProvider_closeConnection(swigCPtr, this);
  }

  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_IStreamProvider(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getFileSize() {
    return AudioUtilsJNI.IStreamProvider_getFileSize(swigCPtr, this);
  }

  public NativeNetworkPerformanceTupleVector getNetworkPerformanceQueue() {
    // The returned list wrapper does not own the vector, so its release and finalize never delete
    // it.
    return new NativeNetworkPerformanceTupleVector(AudioUtilsJNI.IStreamProvider_getNetworkPerformanceQueue(swigCPtr, this), false);
  }

  protected void finalize() {
    release();
  }

  public int getRawData(byte[] data, int max_length) {
    // data is handed over together with max_length, and the int result is returned unchanged.
    return AudioUtilsJNI.IStreamProvider_getRawData(swigCPtr, this, data, max_length);
  }

  public long seek(long offset, int whence) {
    return AudioUtilsJNI.IStreamProvider_seek(swigCPtr, this, offset, whence);
  }

}
