/*
 * Wraps one native parameter that holds a double value with minimum, maximum and normalized
 * readings. Its setters forward the value, with zero to four extra flags, to different native
 * overloads. The wrapper frees its native object on release or finalize only if it was created as
 * owner.
 */
package com.talridex.usbplayernative;

public class Parm {
  protected transient boolean ownsNative;

  private transient long nativePtr;

  public Parm(long cPtr, boolean cMemoryOwn) {
    ownsNative = cMemoryOwn;
    nativePtr = cPtr;
  }

  public static long getCPtr(Parm obj) {
    // Returns 0 for null, so callers such as ParmVector can pass a missing Parm to native code as
    // pointer value 0.
    return (obj == null) ? 0 : obj.nativePtr;
  }

  public double getValue() {
    return AudioUtilsJNI.Parm_GetValue(nativePtr, this);
  }

  public void setValue(double value) {
    AudioUtilsJNI.Parm_SetValue__SWIG_4(nativePtr, this, value);
  }

  public void setValueAndFlag(double value, boolean b) {
    AudioUtilsJNI.Parm_SetValue__SWIG_3(nativePtr, this, value, b);
  }

  public void setValueWithFlags3(double value, boolean b, boolean b2, boolean b3) {
    AudioUtilsJNI.Parm_SetValue__SWIG_1(nativePtr, this, value, b, b2, b3);
  }

  public void setValueWithFlags4(double value, boolean b, boolean b2, boolean b3, boolean b4) {
    AudioUtilsJNI.Parm_SetValue__SWIG_0(nativePtr, this, value, b, b2, b3, b4);
  }

  // Frees the native object if this wrapper owns it.
  public synchronized void release() {
    if (nativePtr != 0) {
      if (ownsNative) {
        ownsNative = false;
        AudioUtilsJNI.delete_Parm(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  protected void finalize() {
    release();
  }

  public double getMax() {
    return AudioUtilsJNI.Parm_getMax(nativePtr, this);
  }

  public double getMin() {
    return AudioUtilsJNI.Parm_getMin(nativePtr, this);
  }

  public double getValueNormalized() {
    return AudioUtilsJNI.Parm_getValueNormalized(nativePtr, this);
  }

}
