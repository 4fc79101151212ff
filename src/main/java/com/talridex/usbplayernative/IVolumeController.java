/*
 * Wraps a control behind a long handle: current, minimum and maximum volume, an ID, a name and a
 * sync setting are read or set through AudioUtilsJNI, and release deletes the object only when the
 * wrapper owns it.
 */
package com.talridex.usbplayernative;

public class IVolumeController {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public IVolumeController(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(IVolumeController obj) {
    // Maps a null controller to pointer 0, which the vector wrapper uses when adding or setting
    // elements.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_IVolumeController(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int getCurrentVolume(boolean[] isValid) {
    // isValid is an array, the Java way to give the callee a slot it can write to beside the int
    // result.
    return AudioUtilsJNI.IVolumeController_getCurrentVolume(swigCPtr, this, isValid);
  }

  public short getID() {
    return AudioUtilsJNI.IVolumeController_getID(swigCPtr, this);
  }

  public int getMaxVolume(boolean[] isValid) {
    return AudioUtilsJNI.IVolumeController_getMaxVolume(swigCPtr, this, isValid);
  }

  public int getMinVolume(boolean[] isValid) {
    return AudioUtilsJNI.IVolumeController_getMinVolume(swigCPtr, this, isValid);
  }

  protected void finalize() {
    release();
  }

  public String getName() {
    return AudioUtilsJNI.IVolumeController_getName(swigCPtr, this);
  }

  public boolean hasVolume() {
    return AudioUtilsJNI.IVolumeController_hasVolume(swigCPtr, this);
  }

  public void initializeMinMaxValues() {
    AudioUtilsJNI.IVolumeController_initializeMinMaxValues(swigCPtr, this);
  }

  public void setCurrentVolume(int volume) {
    AudioUtilsJNI.IVolumeController_setCurrentVolume(swigCPtr, this, volume);
  }

  public void setUseSync(boolean useSync) {
    AudioUtilsJNI.IVolumeController_setUseSync(swigCPtr, this, useSync);
  }

}
