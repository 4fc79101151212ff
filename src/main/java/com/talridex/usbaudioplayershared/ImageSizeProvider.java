package com.talridex.usbaudioplayershared;

public interface ImageSizeProvider {

    OneImageCache.Dimensions getImageSize();

    /**
     * The first call fixes the size to width by height; later calls return that size.
     */
    OneImageCache.Dimensions getOrInitImageSize(int width, int height);

}
