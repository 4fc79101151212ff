/*
 * Replaces the playback queue with the loaded playlist tracks with shuffle turned on, then starts
 * playing from the first queue position. It makes no change when the playback binder or its
 * playlist is missing. Any exception is shown as an error dialog on the adapter's activity.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;
import com.talridex.usbaudioplayershared.MediaQueue.ShuffleAction;

import java.util.ArrayList;

class PlayShuffledCallback extends ResultCallback<QueueItem> {
    final PlayShuffledRunnable runnable;

    PlayShuffledCallback(PlayShuffledRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResult(ArrayList<QueueItem> tracks) {
        try {
            // Both the binder and its playlist are checked, since every later step goes through
            // getPlaylist.
            if (AppUtils.playbackBinder == null || AppUtils.playbackBinder.getPlaylist() == null)
                return;
            AppUtils.playbackBinder.getPlaylist().setQueueAndShuffle(AppUtils.playbackBinder.serviceRef.get(), tracks, false, ShuffleAction.SHUFFLE_ACTION_ON);
            // The position is reset to the first queue entry only after the queue has been
            // replaced, then playback starts there.
            AppUtils.playbackBinder.getPlaylist().setCurrentPlayPosition(0);
            AppUtils.playbackBinder.serviceRef.get().playCurrentTrack();
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(runnable.listener.adapter.activity, "in onSuccess getMoreData/thread/AddToQueue/ESDPlayListAdapter", e, true);
        }
    }
}
