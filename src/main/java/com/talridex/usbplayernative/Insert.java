/*
 * Wraps an object behind a long handle that exposes indexed parameters (type, float range, unit
 * name, current value label), a parameter list, other values, a mute flag and a reset, each
 * through AudioUtilsJNI.
 */
package com.talridex.usbplayernative;

public class Insert {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Insert(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Insert obj) {
    // A null Insert becomes pointer 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public ParmVector getParms() {
    // Passes false as the ownership flag, unlike getOtherValues, which passes true for the vector
    // it returns.
    return new ParmVector(AudioUtilsJNI.Insert_GetParms(swigCPtr, this), false);
  }

  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_Insert(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String getCurrentValueLabel(int index) {
    return AudioUtilsJNI.Insert_getCurrentValueLabel(swigCPtr, this, index);
  }

  public void getLargeBlock(float[] input, int sample_frames) {
    AudioUtilsJNI.Insert_getLargeBlock(swigCPtr, this, input, sample_frames);
  }

  public boolean getMute() {
    return AudioUtilsJNI.Insert_getMute(swigCPtr, this);
  }

  protected void finalize() {
    release();
  }

  public DoubleVector getOtherValues() {
    return new DoubleVector(AudioUtilsJNI.Insert_getOtherValues(swigCPtr, this), true);
  }

  public void getParameterMinMaxFloat(int index, float[] min, float[] max) {
    // min and max are arrays, giving the callee slots it can write the range into for the given
    // index.
    AudioUtilsJNI.Insert_getParameterMinMaxFloat(swigCPtr, this, index, min, max);
  }

  public int getParameterType(int index) {
    return AudioUtilsJNI.Insert_getParameterType(swigCPtr, this, index);
  }

  public String getUnitName(int index) {
    return AudioUtilsJNI.Insert_getUnitName(swigCPtr, this, index);
  }

  public void resetAll() {
    AudioUtilsJNI.Insert_resetAll(swigCPtr, this);
  }

  public void setMute(boolean mute) {
    AudioUtilsJNI.Insert_setMute(swigCPtr, this, mute);
  }

}
