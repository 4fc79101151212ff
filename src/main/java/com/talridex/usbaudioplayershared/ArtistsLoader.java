package com.talridex.usbaudioplayershared;

/**
 * Base class for an Artists Loader
 */

public class ArtistsLoader<T> {
    public BaseSortDecorator<T> sortDecorator = null;
    public long lastLoadTime = 0;

    /**
     * The base version throws NullPointerException, so subclasses must override load.
     */
    public void load(ResultCallback<T> callback, int offset, int size)
    {
        throw null;
    }
}
