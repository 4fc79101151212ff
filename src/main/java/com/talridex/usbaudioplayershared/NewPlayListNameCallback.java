/*
 * Receives the name typed into the new-playlist dialog that PlayListChoiceListener opens. It
 * creates an empty playlist with that name and then passes the name to the chooser's
 * StringListener.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class NewPlayListNameCallback implements StatusCallback {
    final PlayListChoiceListener callback;

    NewPlayListNameCallback(final PlayListChoiceListener theCallback) {
        callback = theCallback;
    }

    @Override
    public void onStatus(String status) {
        String playListName = status;
        // A null or empty name is ignored. Both creating the playlist and notifying the listener
        // also need a non-null listener.
        if (playListName != null && playListName.length() > 0) {
            if (callback.listener != null) {
                PlayListStorage.createPlayList(callback.activity, playListName, new ArrayList<MediaQueue.QueueItem>(), callback.service);

                callback.listener.accept(playListName);
            }
        }
    }

    @Override
    public void onComplete()
    {

    }
};
