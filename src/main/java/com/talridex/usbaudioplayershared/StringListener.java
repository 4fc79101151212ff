package com.talridex.usbaudioplayershared;

/**
 * Callback that receives a string
 */
public interface StringListener {
    /**
     * @param str the string
     */
    public void accept(String str);
}
