/*
 * Runs on the UI thread with the queue items built by AddToPlaylistRunnable and asks the user
 * which playlist to add them to, through the activity's playback service. Failures are logged
 * rather than shown.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class UpdatePlaylistRunnable implements Runnable {
    final AddToPlaylistRunnable parent;
    final ArrayList<MediaQueue.QueueItem> list;

    UpdatePlaylistRunnable(AddToPlaylistRunnable runnable, ArrayList<MediaQueue.QueueItem> entries) {
        parent = runnable;
        list = entries;
    }

    @Override
    public void run() {
        try {
            PlayListStorage.askToAddToPlayList(parent.listener.fragment.getActivity(), list, com.talridex.usbaudioplayershared.ScreenSlidePagerActivity.m_activity.getPlaybackService(), false);
        } catch (Exception e) {
            com.talridex.usbaudioplayershared.Progress.logE("Exception in askToAddToPlayList FTP ", e);
        }
    }
}
