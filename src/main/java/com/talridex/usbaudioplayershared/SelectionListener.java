package com.talridex.usbaudioplayershared;

public interface SelectionListener {

    OneImageCache.Dimensions getSource();

    /**
     * Takes a window of numSamples starting at offset, while getSource takes no range.
     */
    OneImageCache.Dimensions getSourceRange(int offset, int numSamples);

}
