package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;

// Interface to external stream providers
public interface StreamProviderCallbacks {
    int getModelNr();

    void openFileStream(String folder, StreamCallback streamCallback);

    FileEntry getFileEntry(String folder, boolean removeFilterForFolder);

    void playNextAlbum(ESDTrackInfo estm);

    void playPreviousAlbum(ESDTrackInfo estm);

    boolean isConnected();

    /**
     * Builds the native stream provider for the given type and id.
     */
    IStreamProvider createStreamProvider(Context ctx, String type, String id);

    void onStart();

    void playContainingFolder(ESDTrackInfo estm);

    /**
     * Opens the track's stream in the background and hands it to the StreamCallback2.
     */
    void openTrackAsync(ESDTrackInfo estm, StreamCallback2 callback);

    boolean isSupported(String server);

    /**
     * canPlay decides per track, isSupported per server string.
     */
    boolean canPlay(ESDTrackInfo currentTrack);
}
