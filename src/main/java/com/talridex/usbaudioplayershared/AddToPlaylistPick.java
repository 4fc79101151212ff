/*
 * Receives the playlist name picked for a folder and adds that folder's tracks to it, by one of
 * two routes.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.SafMediaSource.QueueAction;

class AddToPlaylistPick implements StringListener {
    final DirMenuListener listener;

    AddToPlaylistPick(DirMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(String value) {
        // Outside SAF mode, and with entry.isPlaying false, the folder is queued from the local
        // path in entry.mimeType; otherwise the SAF source, browse service 10, runs the add by
        // searchKey and artworkUri.
        if (!listener.fragment.safMode && !listener.entry.isPlaying)
            listener.fragment.service.addLocalFolderToQueue(listener.entry.mimeType, true, value);
        else {
            SafMediaSource streamingLib = (SafMediaSource) listener.fragment.service.getBrowseService(10);
            streamingLib.runFolderAction(listener.fragment.getContext(), listener.entry.searchKey, listener.entry.artworkUri, QueueAction.ADD_TO_PLAYLIST, value);
        }
    }
}
