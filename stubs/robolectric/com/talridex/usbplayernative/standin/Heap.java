/*
 * Stand-in for the native engine (libauaudioutils and the libraries it links), not the real DSP or
 * USB driver: this is its memory. Every object that the engine would allocate natively lives here,
 * found by the pointer value that the SWIG wrappers in com.talridex.usbplayernative hold; delete
 * frees the entry, and a freed or unknown pointer is an error, as it would be natively.
 */
package com.talridex.usbplayernative.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Heap {
  private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
  private static final AtomicLong top = new AtomicLong(0x7a0000000000L);

  private Heap() {
  }

  static long put(Object o) {
    long p = top.addAndGet(0x40);
    objects.put(p, o);
    return p;
  }

  static <T> T get(long p, Class<T> type) {
    Object o = objects.get(p);
    if (!type.isInstance(o))
      throw new IllegalStateException("stand-in engine: no " + type.getSimpleName() + " at 0x" + Long.toHexString(p));
    return type.cast(o);
  }

  /** The object at p, or null for pointer 0 (the wrappers pass 0 for a null argument). */
  static <T> T orNull(long p, Class<T> type) {
    return p == 0 ? null : get(p, type);
  }

  static boolean exists(long p) {
    return objects.containsKey(p);
  }

  static void free(long p) {
    objects.remove(p);
  }

  /** An object with a native address, given when it is made. */
  abstract static class Obj {
    final long ptr = put(this);
  }
}
