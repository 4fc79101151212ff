package com.talridex.usbaudioplayershared;

import java.util.Vector;

/**
 * A label with float values and a flag telling whether they are for the ten-band EQ. The vector
 * is stored and returned by reference, not copied.
 */
public class LabeledFloatList {
    private String label;
    private boolean tenBand;
    private Vector<Float> values;

    LabeledFloatList (String label, Vector<Float> values, boolean tenBand) {
        this.label = label;
        this.values = values;
        this.tenBand = tenBand;
    }

    String getName() {
        return this.label;
    }

    Vector<Float> getValues() { return this.values; }

    boolean isTenBand() { return this.tenBand; }
}
