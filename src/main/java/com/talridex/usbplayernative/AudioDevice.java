/*
 * Wraps a native audio device held by its address and forwards queries to AudioUtilsJNI with that
 * address; release() deletes the native object at most once, only when this wrapper owns it, then
 * zeroes the address, and finalize() calls release().
 */
package com.talridex.usbplayernative;

public class AudioDevice {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public AudioDevice(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_AudioDevice(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public IntVector getAvailableSampleRates() {
    return new IntVector(AudioUtilsJNI.AudioDevice_getAvailableSampleRates(swigCPtr, this), true);
  }

  public int getNumberOfOutputModes() {
    return AudioUtilsJNI.AudioDevice_getNumberOfOutputModes(swigCPtr, this);
  }

  public void close() {
    AudioUtilsJNI.AudioDevice_close(swigCPtr, this);
  }

  @Override
  protected void finalize() {
    release();
  }

}
