/*
 * Stand-in for the native engine, not the real one: a native record (ESDTrackInfo, ESDAlbum,
 * ESDArtist, ESDGenre, ESDPlayList) held by its pointer. Each field reads back what was last set;
 * an unset string reads "" and a number 0, as the native members start out.
 */
package com.talridex.usbplayernative.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Record extends Heap.Obj {
  private final Map<String, Object> fields = new ConcurrentHashMap<>();

  static Record at(long p) {
    return Heap.get(p, Record.class);
  }

  void put(String name, Object value) {
    if (value == null)
      fields.remove(name);
    else
      fields.put(name, value);
  }

  Object raw(String name) {
    return fields.get(name);
  }

  boolean has(String name) {
    Object v = fields.get(name);
    return v != null && !"".equals(v) && !Integer.valueOf(0).equals(v) && !Double.valueOf(0).equals(v);
  }

  String getString(String name) {
    Object v = fields.get(name);
    return v == null ? "" : (String) v;
  }

  int getInt(String name) {
    Object v = fields.get(name);
    return v == null ? 0 : (Integer) v;
  }

  long getLong(String name) {
    Object v = fields.get(name);
    return v == null ? 0 : (Long) v;
  }

  double getDouble(String name) {
    Object v = fields.get(name);
    return v == null ? 0 : (Double) v;
  }

  float getFloat(String name) {
    Object v = fields.get(name);
    return v == null ? 0 : (Float) v;
  }

  boolean getBoolean(String name) {
    Object v = fields.get(name);
    return v != null && (Boolean) v;
  }

  byte[] bytes(String name) {
    return (byte[]) fields.get(name);
  }

  void copyFrom(Record src) {
    fields.clear();
    fields.putAll(src.fields);
  }

  /** The first non-empty of the named string fields, the engine's notion of a unique id. */
  String firstOf(String... names) {
    for (String n : names)
      if (!getString(n).isEmpty())
        return getString(n);
    return "";
  }
}
