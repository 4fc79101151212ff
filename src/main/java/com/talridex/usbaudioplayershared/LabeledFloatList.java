package com.talridex.usbaudioplayershared;

import java.util.Vector;

/**
 * A label with float values and an enabled flag. The vector is stored and returned by reference,
 * not copied.
 */
public class LabeledFloatList {
    private String label;
    private boolean enabled;
    private Vector<Float> values;

    LabeledFloatList (String label, Vector<Float> values, boolean enabled) {
        this.label = label;
        this.values = values;
        this.enabled = enabled;
    }

    String getName() {
        return this.label;
    }

    Vector<Float> getValues() { return this.values; }

    boolean isTenBand() { return this.enabled; }
}
