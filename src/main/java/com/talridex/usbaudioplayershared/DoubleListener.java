/*
 * Callback that receives a double value when it changes.
 */
package com.talridex.usbaudioplayershared;

public interface DoubleListener {
    void onValueChanged(double value);
}
