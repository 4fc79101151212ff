/*
 * Runs on the UI thread and opens the playlist prompt for the items AddToPlaylistTask prepared,
 * passing false as the last flag where the selection mode passes true.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class AddToPlaylistUiTask implements Runnable {
    final AddToPlaylistTask task;
    final ArrayList items;
    AddToPlaylistUiTask(AddToPlaylistTask t, ArrayList items) { task = t; this.items = items; }

    @Override
    public void run() {
        try {
            PlayListStorage.askToAddToPlayList(task.listener.fragment.getActivity(), items,
                    ScreenSlidePagerActivity.m_activity.getPlaybackService(), false);
        } catch (Exception e) {
            Logger.logError("Exception in ImageDownloaderTask2 " + e);
        }
    }
}
