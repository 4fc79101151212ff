package com.talridex.usbaudioplayershared;

/**
 * Listeners receive the whole LabeledFloatList after a change, not a single band value.
 */
public interface ValueChangeListener {
    void onValueChanged(LabeledFloatList preset);
}
