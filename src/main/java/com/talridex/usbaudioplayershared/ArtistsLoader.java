package com.talridex.usbaudioplayershared;

/**
 * Base class for a loader that delivers items (albums, artists, playlists, tracks) a page at a time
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
