package com.talridex.usbaudioplayershared;

/**
 * Receives the chosen playlist name and passes it to addSambaFolderToQueue with the folder path
 * and the second flag set, unlike the play items in DirPopupListener.
 */
class PlaylistNameCallback implements StringListener {
    final DirPopupListener listener;
    PlaylistNameCallback(DirPopupListener l) { listener = l; }
    @Override
    public void accept(String s) {
        listener.fragment.service.addSambaFolderToQueue(listener.entry.mimeType, true, s, false);
    }
}
