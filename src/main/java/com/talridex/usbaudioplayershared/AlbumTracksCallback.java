/*
 * Continues an AlbumArtFetchTask when the album has no art URL. It takes the first track from the
 * library result, fills its track info and loads that track's artwork through AppUtils.getArtwork.
 * It then crops and scales the artwork to the task's size and posts it to the UI thread in an
 * ArtworkDeliveryTask. An empty result or an exception calls the task's callback with null on the
 * calling thread.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Bitmap;

import java.util.ArrayList;

class AlbumTracksCallback extends ResultCallback<MediaQueue.QueueItem> {

    final AlbumArtFetchTask fetchTask;

    AlbumTracksCallback(AlbumArtFetchTask fetchTask) {
        this.fetchTask = fetchTask;
    }

    @Override
    public void onResult(ArrayList<MediaQueue.QueueItem> i_queueItems) {
        try {
            if (i_queueItems != null && i_queueItems.size() > 0) {
                ImageLoadTask.fillTrackInfo(i_queueItems.get(0).trackInfo, fetchTask.activity);
                // Folder images are searched too, unless the user prefers embedded art. That flag
                // decides the order getArtwork tries sources in.
                boolean checkFileSystemAlso = !AppUtils.prefersEmbeddedArt(fetchTask.activity);
                Bitmap artworkBitmap = AppUtils.getArtwork(fetchTask.activity, i_queueItems.get(0),
                        fetchTask.width, fetchTask.height, checkFileSystemAlso);
                // Resizes only when width and height both differ from the request and the
                // requested width is positive. A request of -1 therefore returns the artwork at
                // its natural size.
                if (artworkBitmap != null && artworkBitmap.getWidth() != fetchTask.width) {
                    int newAlbumHeight = artworkBitmap.getHeight();
                    if (newAlbumHeight != fetchTask.height && fetchTask.width > 0) {
                        artworkBitmap = ImageLoadTask.cropToSquare(artworkBitmap);
                        artworkBitmap = Bitmap.createScaledBitmap(artworkBitmap, fetchTask.width, fetchTask.height, true);
                    }
                }

                fetchTask.activity.runOnUiThread(new ArtworkDeliveryTask(this, artworkBitmap));
            } else {
                fetchTask.callback.onArtworkReady(null);
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in onSuccess getTracksOfAlbum fetchAlbumArt " + e);
            fetchTask.callback.onArtworkReady(null);
        }
    }
}
