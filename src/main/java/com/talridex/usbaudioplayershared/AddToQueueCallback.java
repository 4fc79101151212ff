package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.PlayQueue.QueueItem;

import java.util.ArrayList;

class AddToQueueCallback extends ResultCallback<QueueItem> {
    final AddToQueueRunnable runnable;

    AddToQueueCallback(AddToQueueRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(ArrayList<QueueItem> tracks) {
        try {
            // Without a playback binder the loaded tracks are dropped silently.
            if (AlbumArtLoader.playbackBinder == null)
                return;
            // The tracks are appended to the current playback queue of the service.
            AlbumArtLoader.playbackBinder.getPlaylist().addTracksToQueue(AlbumArtLoader.playbackBinder.serviceRef.get(), tracks, false, false);
        } catch (Exception e) {
            DialogHelper.showExceptionDialog(runnable.listener.adapter.activity, "in onSuccess getMoreData/thread/AddToQueue/ESDPlayListAdapter", e, true);
        }
    }
}
