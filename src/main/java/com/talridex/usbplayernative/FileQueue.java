/*
 * Forwards each queue operation to AudioUtilsJNI with a long handle and this wrapper; no state
 * lives on the Java side beyond the handle and its ownership flag. Pointer results from
 * getCurrent, getNext and getCurrentStreamProvider come back as null for zero or as wrappers that
 * do not own their target. release deletes the queue only when swigCMemOwn is set, zeroes the
 * handle, and is called again by finalize.
 */
package com.talridex.usbplayernative;

public class FileQueue {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public FileQueue(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public void abortDecodeOfActiveDecoder() {
    AudioUtilsJNI.FileQueue_abortDecodeOfActiveDecoder(swigCPtr, this);
  }

  public void clearAll() {
    AudioUtilsJNI.FileQueue_clearAll(swigCPtr, this);
  }

  public void clearNext() {
    AudioUtilsJNI.FileQueue_clearNext(swigCPtr, this);
  }

  public boolean isLimitReached() {
    return AudioUtilsJNI.FileQueue_isLimitReached(swigCPtr, this);
  }

  public void setExitAfterSongFinishes() {
    AudioUtilsJNI.FileQueue_setExitAfterSongFinishes(swigCPtr, this);
  }

  /**
   * Synchronized and idempotent: ownership is cleared before the delete and the handle is zeroed,
   * so a second call, from finalize or elsewhere, does nothing.
   */
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_FileQueue(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean getActive() {
    return AudioUtilsJNI.FileQueue_getActive(swigCPtr, this);
  }

  public ESDTrackInfo getCurrent() {
    long cPtr = AudioUtilsJNI.FileQueue_getCurrent(swigCPtr, this);
    return (cPtr == 0) ? null : new ESDTrackInfo(cPtr, false);
  }

  protected void finalize() {
    release();
  }

  public IStreamProvider getCurrentStreamProvider() {
    long cPtr = AudioUtilsJNI.FileQueue_getCurrentStreamProvider(swigCPtr, this);
    // Wrapped with ownership false, so releasing the returned provider leaves the underlying
    // provider alive.
    return (cPtr == 0) ? null : new IStreamProvider(cPtr, false);
  }

  public ESDTrackInfo getNext() {
    long cPtr = AudioUtilsJNI.FileQueue_getNext(swigCPtr, this);
    return (cPtr == 0) ? null : new ESDTrackInfo(cPtr, false);
  }

  public boolean isActive() {
    return AudioUtilsJNI.FileQueue_isActive(swigCPtr, this);
  }

  public boolean isCurrentDecoderBitperfect() {
    return AudioUtilsJNI.FileQueue_isCurrentDecoderBitperfect(swigCPtr, this);
  }

  public void setNativeDSD(boolean use_native_dsd) {
    AudioUtilsJNI.FileQueue_setNativeDSD(swigCPtr, this, use_native_dsd);
  }

  public boolean setNextDataSource(ESDTrackInfo file_name, boolean enable_dsd, boolean dsd_upsample_allowed, boolean dsd_lowpass_allowed, IStreamProvider streamProvider, boolean is_playing, DsdOutputMode dsdOutputMode, int output_rate, boolean use_legacy_dsp) {
    // dsdOutputMode is read through getValue, so it must not be null; a null streamProvider is
    // sent as pointer 0 by IStreamProvider.getCPtr.
    return AudioUtilsJNI.FileQueue_setNextDataSource(swigCPtr, this, ESDTrackInfo.getCPtr(file_name), file_name, enable_dsd, dsd_upsample_allowed, dsd_lowpass_allowed, IStreamProvider.getCPtr(streamProvider), streamProvider, is_playing, dsdOutputMode.getValue(), output_rate, use_legacy_dsp);
  }

  public void setNextToCurrent() {
    AudioUtilsJNI.FileQueue_setNextToCurrent(swigCPtr, this);
  }

}
