/*
 * Reads and writes per-index gains, an EQ volume and a last maximum value on the object behind a
 * long handle, each call going through AudioUtilsJNI.
 */
package com.talridex.usbplayernative;

public class GraphicEQ {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public GraphicEQ(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Clears ownership before deleting and zeroes the handle, so repeated calls, including the one
   * from finalize, delete at most once.
   */
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_GraphicEQ(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public float getEQVolume() {
    return AudioUtilsJNI.GraphicEQ_getEQVolume(swigCPtr, this);
  }

  public float getGain(int index) {
    return AudioUtilsJNI.GraphicEQ_getGain(swigCPtr, this, index);
  }

  public float getLastMaxValue() {
    return AudioUtilsJNI.GraphicEQ_getLastMaxValue(swigCPtr, this);
  }

  public void setEQVolume(float volume) {
    AudioUtilsJNI.GraphicEQ_setEQVolume(swigCPtr, this, volume);
  }

  public void setGain(int index, float gain) {
    AudioUtilsJNI.GraphicEQ_setGain(swigCPtr, this, index, gain);
  }

  protected void finalize() {
    release();
  }

}
