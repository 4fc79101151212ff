/*
 * Stand-in for the native engine's DSP (the graphic EQ and the plug-in inserts), not the real
 * one: no sound is processed. Parameters, gains and switches are kept and read back. The trial
 * limit of the inserts stays: each insert processes for a limited time per playback (one minute
 * for the equalizers, 90 s for MorphIt), after which its first "other value" reports the demo
 * limit (1.0); no insert reports a licence (isReadable is false for every product code).
 */
package com.talridex.usbplayernative.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Dsp {
  private Dsp() {
  }

  /** One plug-in parameter: a plain value in [min, max], set plainly or normalized. */
  static final class Parm extends Heap.Obj {
    final double min;
    final double max;
    final double initial;
    volatile double value;

    Parm(double min, double max, double initial) {
      this.min = min;
      this.max = max;
      this.initial = initial;
      this.value = initial;
    }

    static Parm at(long p) {
      return Heap.get(p, Parm.class);
    }

    double normalized() {
      return max == min ? 0 : (value - min) / (max - min);
    }

    void set(double v, boolean normalized) {
      value = normalized ? min + v * (max - min) : v;
    }
  }

  /** A plug-in slot of the engine's rack. */
  static final class Insert extends Heap.Obj {
    final Engine engine;
    final String productCode;
    final long demoLimitMs;
    final Vec parms = new Vec();
    volatile boolean mute;

    Insert(Engine engine, String productCode, int parameters, long demoLimitMs) {
      this.engine = engine;
      this.productCode = productCode;
      this.demoLimitMs = demoLimitMs;
      for (int i = 0; i < parameters; i++)
        parms.add(new Parm(0, 1, 0).ptr);
    }

    static Insert at(long p) {
      return Heap.get(p, Insert.class);
    }

    Parm parm(int i) {
      return Parm.at((Long) parms.get(i));
    }

    String label(int i) {
      return String.format(Locale.US, "%.2f", parm(i).value);
    }

    void resetAll() {
      for (Object p : parms.copy())
        Parm.at((Long) p).value = Parm.at((Long) p).initial;
    }

    /** {demo limit reached}: 1 once this playback has run longer than the insert's trial time. */
    Vec otherValues() {
      List<Double> v = new ArrayList<>();
      v.add(engine.playedThisPlaybackMs() > demoLimitMs ? 1.0 : 0.0);
      return new Vec(v);
    }
  }

  /** The ten-band graphic EQ: band gains and its volume; the last max value is the output peak. */
  static final class GraphicEQ extends Heap.Obj {
    final float[] gains = new float[10];
    private final Pcm output;
    volatile float volume;

    GraphicEQ(Pcm output) {
      this.output = output;
    }

    float lastMax() {
      return Math.max(output.peakLeft, output.peakRight);
    }

    static GraphicEQ at(long p) {
      return Heap.get(p, GraphicEQ.class);
    }

    float gain(int band) {
      return band >= 0 && band < gains.length ? gains[band] : 0;
    }

    void setGain(int band, float g) {
      if (band >= 0 && band < gains.length)
        gains[band] = g;
    }
  }
}
