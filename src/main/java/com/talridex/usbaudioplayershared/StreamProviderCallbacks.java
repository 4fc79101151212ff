package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;

// Interface to external stream providers
public interface StreamProviderCallbacks {
    int getPlaybackState();

    void loadFolder(String folder, StreamCallback streamCallback);

    FileEntry getFileEntry(String folder, boolean removeFilterForFolder);

    void onTrackQueued(ESDTrackInfo estm);

    void onTrackRemoved(ESDTrackInfo estm);

    boolean isConnected();

    /**
     * Builds the native stream provider for the given type and id.
     */
    IStreamProvider createStreamProvider(Context ctx, String type, String id);

    void onStart();

    void onTrackStarted(ESDTrackInfo estm);

    /**
     * Unlike onTrackStarted, this callback receives a StreamCallback2 to use.
     */
    void onTrackFinished(ESDTrackInfo estm, StreamCallback2 streamCallback2);

    boolean isSupported(String server);

    /**
     * canPlay decides per track, isSupported per server string.
     */
    boolean canPlay(ESDTrackInfo currentTrack);
}
