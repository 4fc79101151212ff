package com.talridex.usbaudioplayershared;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache keyed by path or URL; maxSize is the byte limit of all bitmaps held.
 */
public class BitmapLruCache extends LruCache<String, Bitmap>
{
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
