/*
 * Appends each batch of queue items it receives to the shuffle task's tracks list, so batches pile
 * up and none are cleared.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

import java.util.ArrayList;

class ShuffleAlbumTracksCallback extends ResultCallback<QueueItem> {
    final AutoShuffleTask task;

    ShuffleAlbumTracksCallback(AutoShuffleTask task) {
        this.task = task;
    }

    @Override
    public void onResult(ArrayList<QueueItem> result) {
        task.tracks.addAll(result);
    }
}
