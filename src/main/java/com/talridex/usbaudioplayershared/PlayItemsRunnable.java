/*
 * Plays or adds the resolved items on the UI thread; it does nothing while the playback binder or
 * main activity is missing.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class PlayItemsRunnable implements Runnable {
    final PlayItemsCallback owner;
    final ArrayList items;

    PlayItemsRunnable(PlayItemsCallback owner, ArrayList items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void run() {
        if (AppUtils.playbackBinder != null && ScreenSlidePagerActivity.m_activity != null) {
            // The play action empties the queue first and inserts the items at index 0. Any other
            // action asks to add them to a playlist.
            if (owner.actionId == ResourceIds.actionPlay) {
                AppUtils.playbackBinder.clearAndSaveQueue(false);
                AppUtils.playbackBinder.insertToQueue(items, 0);
            } else {
                PlayListStorage.askToAddToPlayList(owner.callback.adapter.activity, items, ScreenSlidePagerActivity.m_activity.getPlaybackService(), true);
            }
        }
    }
}
