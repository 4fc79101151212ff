/*
 * Shows the add-to-playlist prompt for a list of songs. It uses the activity of the fragment
 * reached through the task's listener and the main activity's playback service, and only logs any
 * exception.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class AddToPlaylistUiRunnable implements Runnable {
    final DropboxAddToPlaylistTask task;
    final ArrayList songs;
    AddToPlaylistUiRunnable(DropboxAddToPlaylistTask task, ArrayList songs)
    {
        this.task = task;
        this.songs = songs;
    }

    @Override
    public void run() {
        try {
            PlayListStorage.askToAddToPlayList(task.listener.fragment.getActivity(), songs,
                    ScreenSlidePagerActivity.m_activity.getPlaybackService(), false);
        }
        catch(Exception e) {
            Logger.logError("Exception in ImageDownloaderTask2 " + e);
        }
    }
}
