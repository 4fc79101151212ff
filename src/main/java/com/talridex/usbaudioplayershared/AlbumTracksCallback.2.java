package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.PlaybackQueue.QueueItem;

import java.util.ArrayList;

/**
 * Appends one album's tracks to the owning task's list in delivery order. The list is not
 * synchronized.
 */
class AlbumTracksCallback extends ResultCallback<QueueItem> {
    final AutoShuffleTask task;

    AlbumTracksCallback(AutoShuffleTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(ArrayList<QueueItem> result) {
        task.tracks.addAll(result);
    }
}
