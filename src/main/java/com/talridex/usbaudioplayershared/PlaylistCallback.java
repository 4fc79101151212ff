/*
 * Receives the playlist name the user picked and adds the entry's FTP folder to it through
 * addFtpFolderToQueue, using the share index and the FTPClient given at construction.
 */
package com.talridex.usbaudioplayershared;

import org.apache.commons.net.ftp.FTPClient;

class PlaylistCallback implements StringListener {
    final FtpDirMenuListener listener;
    final FTPClient client;

    PlaylistCallback(FtpDirMenuListener listener, FTPClient client) {
        this.listener = listener;
        this.client = client;
    }

    @Override
    public void accept(String playlistName) {
        listener.fragment.service.addFtpFolderToQueue(listener.entry.mimeType, listener.fragment.shareIndex, true, playlistName, false, client);
    }
}
