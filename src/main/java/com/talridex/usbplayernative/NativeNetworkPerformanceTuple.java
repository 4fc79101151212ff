/*
 * Read-only view of one record behind a long handle, giving an end time as a long and a rate named
 * kBPerSec as an int through AudioUtilsJNI.
 */
package com.talridex.usbplayernative;

public class NativeNetworkPerformanceTuple {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public NativeNetworkPerformanceTuple(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(NativeNetworkPerformanceTuple obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Deletes the record only when this wrapper owns it; wrappers from the vector's get do not,
   * those from its remove and set do.
   */
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_NativeNetworkPerformanceTuple(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getEndTime() {
    return AudioUtilsJNI.NativeNetworkPerformanceTuple_m_endTime_get(swigCPtr, this);
  }

  public int getKBPerSec() {
    return AudioUtilsJNI.NativeNetworkPerformanceTuple_m_kBPerSec_get(swigCPtr, this);
  }

  protected void finalize() {
    release();
  }

}
