/*
 * Exposes a vector of int behind a long handle as a java.util.List of Integer, boxing on the way
 * out and unboxing on the way in, with most list methods forwarding to private do* helpers that
 * call AudioUtilsJNI. The no-argument constructor creates a new vector the wrapper owns, so
 * release or finalize deletes it.
 */
package com.talridex.usbplayernative;

public class IntVector extends java.util.AbstractList<Integer> implements java.util.RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public IntVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  private void doAdd(int value) {
    AudioUtilsJNI.IntVector_doAdd__SWIG_0(swigCPtr, this, value);
  }

  private void doAddAt(int index, int value) {
    AudioUtilsJNI.IntVector_doAdd__SWIG_1(swigCPtr, this, index, value);
  }

  private int doGet(int index) {
    return AudioUtilsJNI.IntVector_doGet(swigCPtr, this, index);
  }

  private int doRemove(int index) {
    return AudioUtilsJNI.IntVector_doRemove(swigCPtr, this, index);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    AudioUtilsJNI.IntVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

  private int doSet(int index, int value) {
    return AudioUtilsJNI.IntVector_doSet(swigCPtr, this, index, value);
  }

  private int doSize() {
    return AudioUtilsJNI.IntVector_doSize(swigCPtr, this);
  }

  public static long getCPtr(IntVector obj) {
    // Pointer 0 for null.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void add(int index, Integer e) {
    ++modCount;
    // e is unboxed here, so a null Integer throws NullPointerException before anything reaches the
    // vector; the same holds for add(Integer) and set.
    doAddAt(index, e);
  }

  public boolean add(Integer e) {
    ++modCount;
    doAdd(e);
    return true;
  }

  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_IntVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void clear() {
    AudioUtilsJNI.IntVector_clear(swigCPtr, this);
  }

  protected void finalize() {
    release();
  }

  public boolean isEmpty() {
    return AudioUtilsJNI.IntVector_isEmpty(swigCPtr, this);
  }

  public Integer get(int index) {
    // The int result is boxed, so get never returns null.
    return doGet(index);
  }

  public Integer remove(int index) {
    ++modCount;
    return doRemove(index);
  }

  public Integer set(int index, Integer e) {
    return doSet(index, e);
  }

  protected void removeRange(int fromIndex, int toIndex) {
    ++modCount;
    doRemoveRange(fromIndex, toIndex);
  }

  public int size() {
    return doSize();
  }

  public IntVector() {
    // Owns the new vector: swigCMemOwn is true, so release deletes it.
    this(AudioUtilsJNI.new_IntVector__SWIG_0(), true);
  }

}
