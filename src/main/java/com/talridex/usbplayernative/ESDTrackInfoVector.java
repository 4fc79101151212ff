/*
 * Presents a vector of ESDTrackInfo behind a long handle as a java.util.List, with most list
 * methods forwarding to private do* helpers that call AudioUtilsJNI with the handle and this
 * wrapper. Element wrappers returned by get, remove and set never own what they point at, and a
 * zero pointer comes back as null. The swigCMemOwn flag decides whether release, called directly
 * or from finalize, deletes the underlying vector, and after release the handle is zero.
 */
package com.talridex.usbplayernative;

public class ESDTrackInfoVector extends java.util.AbstractList<ESDTrackInfo> implements java.util.RandomAccess {
  /**
   * Handle of the wrapped vector; zero once release has run.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public ESDTrackInfoVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  private void doAddAt(int index, ESDTrackInfo value) {
    AudioUtilsJNI.ESDTrackInfoVector_doAdd__SWIG_1(swigCPtr, this, index, ESDTrackInfo.getCPtr(value), value);
  }

  private void doAdd(ESDTrackInfo value) {
    AudioUtilsJNI.ESDTrackInfoVector_doAdd__SWIG_0(swigCPtr, this, ESDTrackInfo.getCPtr(value), value);
  }

  private ESDTrackInfo doGet(int index) {
    long cPtr = AudioUtilsJNI.ESDTrackInfoVector_doGet(swigCPtr, this, index);
    // Zero maps to null; any other pointer is wrapped with ownership false, so releasing the
    // element wrapper never deletes the element.
    return (cPtr == 0) ? null : new ESDTrackInfo(cPtr, false);
  }

  private ESDTrackInfo doRemove(int index) {
    long cPtr = AudioUtilsJNI.ESDTrackInfoVector_doRemove(swigCPtr, this, index);
    return (cPtr == 0) ? null : new ESDTrackInfo(cPtr, false);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    AudioUtilsJNI.ESDTrackInfoVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

  private ESDTrackInfo doSet(int index, ESDTrackInfo value) {
    long cPtr = AudioUtilsJNI.ESDTrackInfoVector_doSet(swigCPtr, this, index, ESDTrackInfo.getCPtr(value), value);
    return (cPtr == 0) ? null : new ESDTrackInfo(cPtr, false);
  }

  private int doSize() {
    return AudioUtilsJNI.ESDTrackInfoVector_doSize(swigCPtr, this);
  }

  public void add(int index, ESDTrackInfo e) {
    // Bumping modCount lets the AbstractList iterators detect the change and fail with
    // ConcurrentModificationException.
    ++modCount;
    doAddAt(index, e);
  }

  public boolean add(ESDTrackInfo e) {
    ++modCount;
    doAdd(e);
    return true;
  }

  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_ESDTrackInfoVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void clear() {
    AudioUtilsJNI.ESDTrackInfoVector_clear(swigCPtr, this);
  }

  protected void finalize() {
    release();
  }

  public boolean isEmpty() {
    return AudioUtilsJNI.ESDTrackInfoVector_isEmpty(swigCPtr, this);
  }

  public ESDTrackInfo get(int index) {
    return doGet(index);
  }

  public ESDTrackInfo remove(int index) {
    ++modCount;
    return doRemove(index);
  }

  public ESDTrackInfo set(int index, ESDTrackInfo e) {
    return doSet(index, e);
  }

  protected void removeRange(int fromIndex, int toIndex) {
    ++modCount;
    doRemoveRange(fromIndex, toIndex);
  }

  public int size() {
    return doSize();
  }

}
