/*
 * Declares one method that receives a new integer value.
 */
package com.talridex.usbaudioplayershared;

public interface VolumeCallback {

    void onValueChanged(int newValue);
}
