/*
 * Presents a vector of NativeNetworkPerformanceTuple records behind a long handle as a
 * java.util.List, with most list methods forwarding through private do* helpers to AudioUtilsJNI.
 * Unlike the other list wrappers here, returned elements are never null-checked, and their
 * ownership depends on the call: get hands out a non-owning view, while remove and set hand out
 * wrappers that own what they point at.
 */
package com.talridex.usbplayernative;

public class NativeNetworkPerformanceTupleVector extends java.util.AbstractList<NativeNetworkPerformanceTuple> implements java.util.RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public NativeNetworkPerformanceTupleVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  private void doAddAt(int index, NativeNetworkPerformanceTuple value) {
    AudioUtilsJNI.NativeNetworkPerformanceTupleVector_doAdd__SWIG_1(swigCPtr, this, index, NativeNetworkPerformanceTuple.getCPtr(value), value);
  }

  private void doAdd(NativeNetworkPerformanceTuple value) {
    AudioUtilsJNI.NativeNetworkPerformanceTupleVector_doAdd__SWIG_0(swigCPtr, this, NativeNetworkPerformanceTuple.getCPtr(value), value);
  }

  private NativeNetworkPerformanceTuple doGet(int index) {
    // Wrapped with ownership false and no zero check, so releasing it never deletes the record.
    return new NativeNetworkPerformanceTuple(AudioUtilsJNI.NativeNetworkPerformanceTupleVector_doGet(swigCPtr, this, index), false);
  }

  private NativeNetworkPerformanceTuple doRemove(int index) {
    // Wrapped with ownership true, so the caller's wrapper deletes the returned record on release
    // or finalize.
    return new NativeNetworkPerformanceTuple(AudioUtilsJNI.NativeNetworkPerformanceTupleVector_doRemove(swigCPtr, this, index), true);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    AudioUtilsJNI.NativeNetworkPerformanceTupleVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

  private NativeNetworkPerformanceTuple doSet(int index, NativeNetworkPerformanceTuple value) {
    // The result is wrapped with ownership true, like doRemove, so its release or finalize deletes
    // it.
    return new NativeNetworkPerformanceTuple(AudioUtilsJNI.NativeNetworkPerformanceTupleVector_doSet(swigCPtr, this, index, NativeNetworkPerformanceTuple.getCPtr(value), value), true);
  }

  private int doSize() {
    return AudioUtilsJNI.NativeNetworkPerformanceTupleVector_doSize(swigCPtr, this);
  }

  public void add(int index, NativeNetworkPerformanceTuple e) {
    // Structural changes bump modCount so AbstractList iterators detect them.
    ++modCount;
    doAddAt(index, e);
  }

  public boolean add(NativeNetworkPerformanceTuple e) {
    ++modCount;
    doAdd(e);
    return true;
  }

  /**
   * Ownership is cleared before the delete and the handle zeroed, so later calls, including the
   * one from finalize, skip the delete.
   */
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_NativeNetworkPerformanceTupleVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void clear() {
    AudioUtilsJNI.NativeNetworkPerformanceTupleVector_clear(swigCPtr, this);
  }

  protected void finalize() {
    release();
  }

  public boolean isEmpty() {
    return AudioUtilsJNI.NativeNetworkPerformanceTupleVector_isEmpty(swigCPtr, this);
  }

  public NativeNetworkPerformanceTuple get(int index) {
    return doGet(index);
  }

  public NativeNetworkPerformanceTuple remove(int index) {
    ++modCount;
    return doRemove(index);
  }

  public NativeNetworkPerformanceTuple set(int index, NativeNetworkPerformanceTuple e) {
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
