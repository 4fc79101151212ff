/*
 * Stand-in for the native engine, not the real one: a native std::vector held by its pointer. It
 * holds what was added, in order: ints and doubles as values, objects (tracks, parameters, volume
 * controllers, speed samples) as their pointers.
 */
package com.talridex.usbplayernative.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class Vec extends Heap.Obj {
  final List<Object> items = new ArrayList<>();

  Vec() {
  }

  Vec(Collection<?> from) {
    items.addAll(from);
  }

  static Vec at(long p) {
    return Heap.get(p, Vec.class);
  }

  synchronized int size() {
    return items.size();
  }

  synchronized Object get(int i) {
    return items.get(i);
  }

  synchronized void add(Object o) {
    items.add(o);
  }

  synchronized void add(int i, Object o) {
    items.add(i, o);
  }

  synchronized Object set(int i, Object o) {
    return items.set(i, o);
  }

  synchronized Object remove(int i) {
    return items.remove(i);
  }

  synchronized void clear() {
    items.clear();
  }

  synchronized List<Object> copy() {
    return new ArrayList<>(items);
  }
}
