/*
 * A Runnable that AlbumTracksCallback posts to the UI thread to hand its artwork to the fetch
 * task's callback. If the callback throws, it logs the error and calls the callback again with
 * null.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Bitmap;

class ArtworkDeliveryTask implements Runnable {

    private final AlbumTracksCallback owner;
    private final Bitmap artwork;

    ArtworkDeliveryTask(AlbumTracksCallback owner, Bitmap artwork) {
        this.owner = owner;
        this.artwork = artwork;
    }

    @Override
    public void run() {
        try {
            owner.fetchTask.callback.onArtworkReady(artwork);
        } catch (Exception e) {
            Progress.logE("fetchAlbumArt2", e);
            owner.fetchTask.callback.onArtworkReady(null);
        }
    }
}
