/*
 * Wraps a native double buffer held by its address and exposes read-only queries on it through
 * AudioUtilsJNI. getCurrentDecoderStreamProvider wraps the returned address without ownership and
 * returns null for 0. release deletes the native buffer once, only when this wrapper owns it, and
 * finalize calls release.
 */
package com.talridex.usbplayernative;

public class DoubleBuffer {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public DoubleBuffer(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_DoubleBuffer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public IStreamProvider getCurrentDecoderStreamProvider() {
    long cPtr = AudioUtilsJNI.DoubleBuffer_getCurrentDecoderStreamProvider(swigCPtr, this);
    return (cPtr == 0) ? null : new IStreamProvider(cPtr, false);
  }

  public long getDiskBufferSizeFrames() {
    return AudioUtilsJNI.DoubleBuffer_getDiskBufferSizeFrames(swigCPtr, this);
  }

  public int getNrOfLargeBuffers() {
    return AudioUtilsJNI.DoubleBuffer_getNrOfLargeBuffers(swigCPtr, this);
  }

  /**
   * Frame position and block index come back from native code as Java long values.
   */
  public long getReadBufferFramePosition() {
    return AudioUtilsJNI.DoubleBuffer_getReadBufferFramePosition(swigCPtr, this);
  }

  public long getWriteBlockIndex() {
    return AudioUtilsJNI.DoubleBuffer_getWriteBlockIndex(swigCPtr, this);
  }

  @Override
  protected void finalize() {
    release();
  }

}
