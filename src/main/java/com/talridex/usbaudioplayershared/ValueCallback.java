package com.talridex.usbaudioplayershared;

/**
 * Callback that receives a double value
 */
public interface ValueCallback
{
    /**
     * The meaning and range of value are set by each caller.
     */
    void onValue(double value);
}
