/*
 * Makes a vector of IVolumeController behind a long handle usable as a java.util.List, with most
 * list methods delegating to private do* helpers that call AudioUtilsJNI with the handle and this
 * wrapper. Elements go in by their own handle via IVolumeController.getCPtr and come out as null
 * for pointer zero or as non-owning wrappers. release, also called by finalize, deletes the vector
 * only when swigCMemOwn is set.
 */
package com.talridex.usbplayernative;

public class IVolumeControllerVector extends java.util.AbstractList<IVolumeController> implements java.util.RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public IVolumeControllerVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  private void doAddAt(int index, IVolumeController value) {
    // A null value is sent as pointer 0 by IVolumeController.getCPtr.
    AudioUtilsJNI.IVolumeControllerVector_doAdd__SWIG_1(swigCPtr, this, index, IVolumeController.getCPtr(value), value);
  }

  private void doAdd(IVolumeController value) {
    AudioUtilsJNI.IVolumeControllerVector_doAdd__SWIG_0(swigCPtr, this, IVolumeController.getCPtr(value), value);
  }

  private IVolumeController doGet(int index) {
    long cPtr = AudioUtilsJNI.IVolumeControllerVector_doGet(swigCPtr, this, index);
    return (cPtr == 0) ? null : new IVolumeController(cPtr, false);
  }

  private IVolumeController doRemove(int index) {
    long cPtr = AudioUtilsJNI.IVolumeControllerVector_doRemove(swigCPtr, this, index);
    // The removed element comes back without ownership, so releasing the returned wrapper does not
    // delete it.
    return (cPtr == 0) ? null : new IVolumeController(cPtr, false);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    AudioUtilsJNI.IVolumeControllerVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

  private IVolumeController doSet(int index, IVolumeController value) {
    long cPtr = AudioUtilsJNI.IVolumeControllerVector_doSet(swigCPtr, this, index, IVolumeController.getCPtr(value), value);
    return (cPtr == 0) ? null : new IVolumeController(cPtr, false);
  }

  private int doSize() {
    return AudioUtilsJNI.IVolumeControllerVector_doSize(swigCPtr, this);
  }

  public void add(int index, IVolumeController e) {
    // modCount is bumped for structural changes so AbstractList iterators over this list throw
    // ConcurrentModificationException instead of reading a shifted vector.
    ++modCount;
    doAddAt(index, e);
  }

  public boolean add(IVolumeController e) {
    ++modCount;
    doAdd(e);
    return true;
  }

  /**
   * Idempotent: once the handle is zero a second call does nothing, and ownership is dropped
   * before the delete so it runs at most once.
   */
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_IVolumeControllerVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void clear() {
    AudioUtilsJNI.IVolumeControllerVector_clear(swigCPtr, this);
  }

  protected void finalize() {
    release();
  }

  public boolean isEmpty() {
    return AudioUtilsJNI.IVolumeControllerVector_isEmpty(swigCPtr, this);
  }

  public IVolumeController get(int index) {
    return doGet(index);
  }

  public IVolumeController remove(int index) {
    ++modCount;
    return doRemove(index);
  }

  public IVolumeController set(int index, IVolumeController e) {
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
