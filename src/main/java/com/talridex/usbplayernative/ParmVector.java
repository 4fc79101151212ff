/*
 * Presents a native vector of Parm objects as a java.util List. AbstractList supplies iteration,
 * indexOf, subList and the rest on top of size, get, set, add, remove and removeRange, and each of
 * these calls native code with the stored pointer. Elements come back as Parm wrappers built with
 * ownership false.
 */
package com.talridex.usbplayernative;

import java.util.AbstractList;
import java.util.RandomAccess;

public class ParmVector extends AbstractList<Parm> implements RandomAccess {
  protected transient boolean ownsNative;

  private transient long nativePtr;

  public ParmVector(long cPtr, boolean cMemoryOwn) {
    ownsNative = cMemoryOwn;
    nativePtr = cPtr;
  }

  @Override
  public void add(int index, Parm x) {
    // Bumping modCount on structural changes lets AbstractList's iterators throw
    // ConcurrentModificationException when the list changes under them.
    ++modCount;
    insertAt(index, x);
  }
  private void insertAt(int arg0, Parm arg1) {
    AudioUtilsJNI.ParmVector_doAdd__SWIG_1(nativePtr, this, arg0, Parm.getCPtr(arg1), arg1);
  }

  @Override
  public boolean add(Parm x) {
    ++modCount;
    append(x);
    // Always true, as the Collection contract requires of a list that accepts the element.
    return true;
  }
  private void append(Parm arg0) {
    AudioUtilsJNI.ParmVector_doAdd__SWIG_0(nativePtr, this, Parm.getCPtr(arg0), arg0);
  }

  // Frees the native object if this wrapper owns it.
  public synchronized void release() {
    if (nativePtr != 0) {
      if (ownsNative) {
        ownsNative = false;
        AudioUtilsJNI.delete_ParmVector(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  public void clear() {
    AudioUtilsJNI.ParmVector_clear(nativePtr, this);
  }

  @Override
  protected void finalize() {
    release();
  }

  @Override
  public boolean isEmpty() {
    return AudioUtilsJNI.ParmVector_isEmpty(nativePtr, this);
  }

  @Override
  public Parm get(int index) {
    return fetch(index);
  }
  private Parm fetch(int arg0) {
    long cPtr = AudioUtilsJNI.ParmVector_doGet(nativePtr, this, arg0);
    // A 0 pointer from native code becomes null. The wrapper is created with ownership false, so
    // dropping it never frees an entry still held by the vector.
    return (cPtr == 0) ? null : new Parm(cPtr, false);
  }

  @Override
  public Parm remove(int index) {
    ++modCount;
    return removeAt(index);
  }
  private Parm removeAt(int arg0) {
    long cPtr = AudioUtilsJNI.ParmVector_doRemove(nativePtr, this, arg0);
    return (cPtr == 0) ? null : new Parm(cPtr, false);
  }

  @Override
  protected void removeRange(int fromIndex, int toIndex) {
    // AbstractList calls this from clear on a subList view, so a sub-list clear becomes one native
    // range removal instead of a series of single removes.
    ++modCount;
    removeRangeNative(fromIndex, toIndex);
  }
  private void removeRangeNative(int arg0, int arg1) {
    AudioUtilsJNI.ParmVector_doRemoveRange(nativePtr, this, arg0, arg1);
  }

  @Override
  public Parm set(int index, Parm val) {
    return setAt(index, val);
  }
  private Parm setAt(int arg0, Parm arg1) {
    long cPtr = AudioUtilsJNI.ParmVector_doSet(nativePtr, this, arg0, Parm.getCPtr(arg1), arg1);
    return (cPtr == 0) ? null : new Parm(cPtr, false);
  }

  @Override
  public int size() {
    return sizeNative();
  }
  private int sizeNative() {
    return AudioUtilsJNI.ParmVector_doSize(nativePtr, this);
  }

}
