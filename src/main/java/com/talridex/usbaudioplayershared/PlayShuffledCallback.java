package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.PlayQueue.QueueItem;
import com.talridex.usbaudioplayershared.PlayQueue.ShuffleAction;

import java.util.ArrayList;

class PlayShuffledCallback extends ResultCallback<QueueItem> {
    final PlayShuffledRunnable runnable;

    PlayShuffledCallback(PlayShuffledRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(ArrayList<QueueItem> tracks) {
        try {
            // Nothing happens if the binder or its playlist is missing.
            if (AlbumArtLoader.playbackBinder == null || AlbumArtLoader.playbackBinder.getPlaylist() == null)
                return;
            // This replaces the whole queue with the loaded tracks, shuffled.
            AlbumArtLoader.playbackBinder.getPlaylist().setQueueAndShuffle(AlbumArtLoader.playbackBinder.serviceRef.get(), tracks, false, ShuffleAction.SHUFFLE_ACTION_ON);
            // The position is reset to the first queue entry only after the queue has been
            // replaced, then the current playback is stopped.
            AlbumArtLoader.playbackBinder.getPlaylist().setCurrentPlayPosition(0);
            AlbumArtLoader.playbackBinder.serviceRef.get().stopPlayback();
        } catch (Exception e) {
            DialogHelper.showExceptionDialog(runnable.listener.adapter.activity, "in onSuccess getMoreData/thread/AddToQueue/ESDPlayListAdapter", e, true);
        }
    }
}
