/*
 * Keeps bitmaps as JPEG files in a DiskLruCache under the app cache directory, keyed by the
 * caller's string, with one value per entry at index 0. put compresses through a buffered stream
 * and commits only when compression succeeds. get decodes the stored bytes back into a Bitmap, and
 * exists checks for an entry without decoding it. The I/O methods turn errors into false, null or
 * a skipped write; only the constructor throws.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jakewharton.disklrucache.DiskLruCache;

public class BitmapDiskCache
{
    private DiskLruCache diskCache;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 85;

    public BitmapDiskCache(Context context, String uniqueName, int diskCacheSize) throws IOException {
        File diskCacheDir = cacheFile(context, uniqueName);
        // Opens the cache with app version 1 and one value per key. diskCacheSize is the byte
        // limit, beyond which least recently used entries are evicted.
        this.diskCache = DiskLruCache.open(diskCacheDir, 1, 1, diskCacheSize);
    }

    static File cacheFile(Context context, String uniqueName) {
        final String cachePath = context.getCacheDir().getPath();
        // Example: uniqueName "covers" resolves to a "covers" folder inside the app's cache
        // directory.
        return new File(cachePath + File.separator + uniqueName);
    }

    private boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException {
        OutputStream outputStream = null;

        try {
            // The stream writes to value index 0 through a 128 KiB buffer. It is closed in finally
            // even when compression throws.
            outputStream = new BufferedOutputStream(editor.newOutputStream(0), 131072);
            // Returns compress's own result, so a false here makes put abort the edit.
            return bitmap.compress(this.compressFormat, this.quality, outputStream);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }

        }
    }

    public boolean exists(String imageUri) {
        DiskLruCache.Snapshot snapshot = null;
        boolean exists = false;
        try {
            // Try to read from disk cache
            snapshot = diskCache.get(imageUri);
            if (snapshot != null) {
                exists = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (snapshot != null) {
                // Closing the snapshot releases the entry's open file streams, whether or not the
                // lookup succeeded.
                snapshot.close();
            }

        }

        return exists;
    }

    public Bitmap get(String imageUri) {
        DiskLruCache.Snapshot snapshot = null;
        Bitmap fetchedBitmap = null;
        try {
            // Try to read from disk cache
            snapshot = diskCache.get(imageUri);
            // A null snapshot means no readable entry for this key, so the method returns null
            // without decoding.
            if (snapshot == null) {
                return null;
            }

            InputStream inputStream = snapshot.getInputStream(0);
            if (inputStream != null) {
                final BufferedInputStream buffIn = new BufferedInputStream(inputStream, 131072);
                fetchedBitmap = BitmapFactory.decodeStream(buffIn);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return fetchedBitmap;
    }

    public void put(String imagePath, Bitmap bitmap) {
        DiskLruCache.Editor editor = null;
        try {
            editor = diskCache.edit(imagePath);
            // DiskLruCache returns no editor while another edit on the same key is open, and the
            // write is skipped.
            if (editor == null) {
                return;
            }

            // The cache is flushed and the edit committed only after a successful compress.
            // Otherwise the edit is aborted so no partial entry remains.
            if (writeBitmap(bitmap, editor)) {
                diskCache.flush();
                editor.commit();
            } else {
                editor.abort();
                Logger.logError("ERROR on: image put on disk cache " + imagePath);
            }
        } catch (IOException e) {
            Logger.logError("ERROR on: image put on disk cache " + imagePath);
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException e2) {
                }
            }
        }
    }
}
