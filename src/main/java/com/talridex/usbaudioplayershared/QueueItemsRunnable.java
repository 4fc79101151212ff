/*
 * Appends the background batch to the playlist on the UI thread for the play action, then clears
 * loadingQueue, which dispatchBatch set when the first batch was delivered. For other actions, or
 * while the binder, main activity or playlist is missing, it does nothing.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class QueueItemsRunnable implements Runnable {
    final QueueItemsCallback owner;
    final ArrayList items;

    QueueItemsRunnable(QueueItemsCallback callback, ArrayList items) {
        this.owner = callback;
        this.items = items;
    }

    @Override
    public void run() {
        if (AppUtils.playbackBinder != null && ScreenSlidePagerActivity.m_activity != null
                && AppUtils.playbackBinder.getPlaylist() != null) {
            if (owner.actionId == ResourceIds.actionPlay) {
                AppUtils.playbackBinder.getPlaylist().addTracksToQueue(AppUtils.playbackBinder.getServiceRef().get(), items, false, false);
                AppUtils.playbackBinder.getPlaylist().loadingQueue = false;
            }
        }
    }
}
