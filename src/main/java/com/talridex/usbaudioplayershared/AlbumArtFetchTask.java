/*
 * Builds artwork for one album at a requested size on a worker thread and passes it to a callback.
 * run tries the album's cached art file first, then its full art URL or thumbnail URL. When
 * neither URL is set, it asks the library provider for the album's tracks and hands itself to an
 * AlbumTracksCallback, which continues from the first track and reads this task's activity,
 * callback, width and height. Success paths post the bitmap to the activity's UI thread. Failure
 * paths, including OutOfMemoryError, log and pass null to the callback on the worker thread.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.ESDAlbum;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

class AlbumArtFetchTask implements Runnable {

    /**
     * Serves as the preference context and as the target of runOnUiThread; AlbumTracksCallback
     * reads it for the same purposes.
     */
    public final Activity activity;
    final ESDAlbum album;
    /**
     * Requested output size, also read by AlbumTracksCallback, which skips resizing when width is
     * not positive.
     */
    final int width;
    final int height;
    public final AppUtils.ArtworkCallback callback;
    /**
     * May be null; the track-based fallback then cannot run and the callback gets null straight
     * away.
     */
    private final LibraryProvider libraryProvider;

    AlbumArtFetchTask(final Activity activity, final ESDAlbum album, final int width, final int height,
                      AppUtils.ArtworkCallback callback, LibraryProvider libraryProvider) {
        this.activity = activity;
        this.album = album;
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.libraryProvider = libraryProvider;
    }

    @Override
    public void run() {
        try {
            PreferenceManager.getDefaultSharedPreferences(activity);

            // The path must be non-null and non-empty. A path whose file is gone is logged, and
            // the search falls through to the URL lookup.
            if (album.getCacheArtFileName() != null && album.getCacheArtFileName().length() > 0) {
                final File cacheFile = new File(
                        album.getCacheArtFileName());
                if (cacheFile.exists()) {
                    final Bitmap bitmap = BitmapFactory.decodeFile(album.getCacheArtFileName());
                    if (bitmap != null) {
                        final Bitmap scaled;
                        // Resizes only when both sides differ from the request. For a 600x600 file
                        // and a 300x300 request, it crops to a square and scales to 300x300. A
                        // 300x500 file for the same request is kept as it is, because its width
                        // already matches.
                        if (bitmap.getWidth() != width && bitmap.getHeight() != height) {
                            final Bitmap squareBitmap = ImageLoadTask.cropToSquare(bitmap);
                            scaled = Bitmap.createScaledBitmap(squareBitmap, width, height, true);
                        } else {
                            scaled = bitmap;
                        }
                        activity.runOnUiThread(new Runnable(){
                            public void run() {
                                try {
                                    callback.onArtworkReady(scaled);
                                } catch (Exception e) {
                                    Progress.logE("fetchAlbumArt", e);
                                }
                            }});

                        // Skips the URL lookup. A cache file that exists but fails to decode (null
                        // bitmap) does not return here, so the URL path is tried.
                        return;
                    }
                } else
                {
                    Logger.logVerbose("Cache file didn't exist anymore!");
                }
            }

            // The full art URL wins over the thumbnail; the empty string marks that neither is
            // set.
            String artToUse = "";
            if (album.getArtURL() != null && album.getArtURL().length() > 0)
            {
                artToUse = album.getArtURL();
            }
            else if (album.getThumbnailArtURL() != null && album.getThumbnailArtURL().length() > 0)
            {
                artToUse = album.getThumbnailArtURL();
            }
            if (artToUse.length() > 0) {
                Bitmap bitmap;
                // openStream blocks on the network, which is acceptable because fetchAlbumArt runs
                // this task on its own thread. The finally closes the stream even when decoding
                // throws.
                final InputStream artStream = new URL(artToUse).openStream();
                try {
                    bitmap = BitmapFactory
                            .decodeStream(artStream);
                } finally {
                    artStream.close();
                }

                // A stream that does not decode leaves bitmap null, and null is then delivered on
                // the UI thread.
                if (bitmap != null) {
                    if (bitmap.getWidth() != width && bitmap.getHeight() != height) {
                        bitmap = ImageLoadTask.cropToSquare(bitmap);
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    }
                }

                // The anonymous Runnable can only capture an effectively final variable, so the
                // possibly reassigned bitmap is copied here.
                final Bitmap finalBitmap = bitmap;
                activity.runOnUiThread(new Runnable(){
                    public void run() {
                        try {
                            callback.onArtworkReady(finalBitmap);
                        } catch (Exception e) {
                            Progress.logE("fetchAlbumArt", e);
                        }
                    }});
            } else {
                try {
                    if (libraryProvider != null) {
                        // Passes this task so that AlbumTracksCallback.onResult can resume the
                        // lookup from a track's own artwork; the result arrives asynchronously.
                        libraryProvider.getTracksOfAlbum(album.getID(), new AlbumTracksCallback(this), 2, 0);
                    } else {
                        // Without a provider, null is delivered right here on the worker thread,
                        // not on the UI thread.
                        callback.onArtworkReady(null);
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("fetchAlbumArt Exc 2 " + e);
                    callback.onArtworkReady(null);
                }
            }
        } catch (java.lang.OutOfMemoryError e) {
            Progress.appendErrorLog("OutOfMemoryError fetchAlbumArt");
            callback.onArtworkReady(null);
        } catch (Exception e) {
            Logger.logError("Exception in fetchAlbumArt " + e);
            callback.onArtworkReady(null);
        }
    }
}
