package com.talridex.usbaudioplayershared;

public interface SelectionListener {

    SourceData.ImageSize getSource();

    /**
     * Takes a window of numSamples starting at offset, while getSource takes no range.
     */
    SourceData.ImageSize getSourceRange(int offset, int numSamples);

}
