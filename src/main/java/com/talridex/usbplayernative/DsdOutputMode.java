/*
 * Defines three fixed DSD output layouts as an int-backed enum-like class whose values are
 * numbered 0, 1 and 2 in declaration order.
 */
package com.talridex.usbplayernative;

public final class DsdOutputMode {
  public final static DsdOutputMode LLLL_RRRR = new DsdOutputMode("DSD_OUTPUT_LLLL_RRRR");
  public final static DsdOutputMode LRLR_LRLR = new DsdOutputMode("DSD_OUTPUT_LRLR_LRLR");
  public final static DsdOutputMode LLRR_LLRR = new DsdOutputMode("DSD_OUTPUT_LLRR_LLRR");

  public final int getValue() {
    return ordinal;
  }

  @Override
  public String toString() {
    return name;
  }

  private DsdOutputMode(String name) {
    this.name = name;
    // Counts up from the default 0 before nextOrdinal's own initializer runs, giving LLLL_RRRR 0,
    // LRLR_LRLR 1 and LLRR_LLRR 2.
    ordinal = nextOrdinal++;
  }

  private final String name;

  private final int ordinal;

  private static DsdOutputMode[] VALUES = {LLLL_RRRR, LRLR_LRLR, LLRR_LLRR};

  private static int nextOrdinal = 0;
}
