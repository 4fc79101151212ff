/*
 * Supplies default behaviour for a media source. The album and folder navigation methods do
 * nothing, and the stream provider and file entry lookups return null. The source reports itself
 * as not connected and accepts every track and controller name.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;

public class AbstractMediaSource {
    /**
     * Package-private reference to the playback service, never assigned in this class.
     */
    MediaPlaybackService service;

    protected String sourceName;

    public void playNextAlbum(ESDTrackInfo track) {
    }

    public void playPreviousAlbum(ESDTrackInfo track) {
    }

    public void playContainingFolder(ESDTrackInfo track) {
    }

    public IStreamProvider createStreamProvider(Context context, String url, String name) {
        return null;
    }

    public void openTrackAsync(ESDTrackInfo track, StreamCallback2 streamCallback) {
        // The base implementation does not support this and only logs an error
        Progress.appendErrorLog("openAsync should not be called on this method!");
    }

    public boolean isConnected() {
        return false;
    }

    public boolean canPlay(ESDTrackInfo track) {
        return true;
    }

    public boolean isSupported(String controllerName) {
        return true;
    }

    public FileEntry getFileEntry(String fileEntry, boolean getFileInfo) {
        return null;
    }
}
