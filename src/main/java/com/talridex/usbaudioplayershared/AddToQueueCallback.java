/*
 * Receives the tracks loaded for a playlist and appends them to the playback service's queue. It
 * does nothing when no playback binder is connected, and it shows any exception as an error dialog
 * on the activity reached through runnable.listener.adapter.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

import java.util.ArrayList;

class AddToQueueCallback extends ResultCallback<QueueItem> {
    final AddToQueueRunnable runnable;

    AddToQueueCallback(AddToQueueRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResult(ArrayList<QueueItem> tracks) {
        try {
            if (AppUtils.playbackBinder == null)
                return;
            AppUtils.playbackBinder.getPlaylist().addTracksToQueue(AppUtils.playbackBinder.serviceRef.get(), tracks, false, false);
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(runnable.listener.adapter.activity, "in onSuccess getMoreData/thread/AddToQueue/ESDPlayListAdapter", e, true);
        }
    }
}
