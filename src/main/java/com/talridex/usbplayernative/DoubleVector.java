/*
 * Presents a native vector of doubles as a java.util List. Each overridden method forwards to a
 * private helper that calls AudioUtilsJNI with the stored address, and AbstractList builds
 * iteration, contains and indexOf on get and size. Double values are unboxed on the way in and
 * boxed on the way out. Methods that change the size increment modCount first, so AbstractList
 * iterators throw ConcurrentModificationException after such a change.
 */
package com.talridex.usbplayernative;

import java.util.AbstractList;
import java.util.RandomAccess;

public class DoubleVector extends AbstractList<Double> implements RandomAccess
{
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public DoubleVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_DoubleVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @Override
  public void clear() {
    AudioUtilsJNI.DoubleVector_clear(swigCPtr, this);
  }

  @Override
  public boolean isEmpty() {
    return AudioUtilsJNI.DoubleVector_isEmpty(swigCPtr, this);
  }

  @Override
  public Double get(int index) {
    return doGet(index);
  }

  @Override
  public Double remove(int index) {
    // modCount is incremented before the native call, so it changes even if the removal fails.
    modCount++;
    return doRemove(index);
  }

  @Override
  public Double set(int index, Double e) {
    // Leaves modCount unchanged because the size stays the same; a null e throws
    // NullPointerException when unboxed for doSet.
    return doSet(index, e);
  }

  @Override
  public void add(int index, Double e) {
    modCount++;
    doAddAt(index, e);
  }

  @Override
  public boolean add(Double e) {
    modCount++;
    doAdd(e);
    return true;
  }

  @Override
  public int size() {
    return doSize();
  }

  /**
   * AbstractList calls this for subList(from, to).clear(), which removes the whole range in one
   * native call.
   */
  @Override
  protected void removeRange(int fromIndex, int toIndex) {
    modCount++;
    doRemoveRange(fromIndex, toIndex);
  }

  /**
   * Takes a primitive double, so add(null) throws NullPointerException while unboxing, after
   * modCount has already been incremented.
   */
  private void doAdd(double x) {
    AudioUtilsJNI.DoubleVector_doAdd__SWIG_0(swigCPtr, this, x);
  }

  private void doAddAt(int index, double x) {
    AudioUtilsJNI.DoubleVector_doAdd__SWIG_1(swigCPtr, this, index, x);
  }

  private double doGet(int index) {
    return AudioUtilsJNI.DoubleVector_doGet(swigCPtr, this, index);
  }

  private double doRemove(int index) {
    return AudioUtilsJNI.DoubleVector_doRemove(swigCPtr, this, index);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    AudioUtilsJNI.DoubleVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

  private double doSet(int index, double e) {
    return AudioUtilsJNI.DoubleVector_doSet(swigCPtr, this, index, e);
  }

  private int doSize() {
    return AudioUtilsJNI.DoubleVector_doSize(swigCPtr, this);
  }

  @Override
  protected void finalize() {
    release();
  }

}
