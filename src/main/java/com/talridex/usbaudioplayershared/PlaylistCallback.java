package com.talridex.usbaudioplayershared;

import ftp.FtpClient;

/**
 * Receives the chosen playlist name and adds the folder to it, using the client captured when the
 * menu was clicked.
 */
class PlaylistCallback implements StringListener {
    final DirMenuListener listener;
    final FtpClient client;

    PlaylistCallback(DirMenuListener listener, FtpClient client) {
        this.listener = listener;
        this.client = client;
    }

    @Override
    public void accept(String playlistName) {
        listener.fragment.service.playFromSource(listener.entry.mimeType, listener.fragment.shareIndex, true, playlistName, false, client);
    }
}
