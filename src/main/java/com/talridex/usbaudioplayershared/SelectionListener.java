package com.talridex.usbaudioplayershared;

public interface SelectionListener {

    OneImageCache.Dimensions getImageSize();

    /**
     * The first call fixes the size to width by height; later calls return that size.
     */
    OneImageCache.Dimensions getOrInitImageSize(int width, int height);

}
