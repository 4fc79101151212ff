/*
 * Media source that plays internet streams for UPnP rendering by wrapping each URL in an
 * ESDHTTPClient and a native HTTP stream provider. The constructor stores the service in the
 * inherited field, and every client is initialised against it, so it must be set before any open
 * call. createStreamProvider builds a provider synchronously and returns null on failure.
 * openTrackAsync sets the track's decode flags on the calling thread, then opens the stream on a
 * new thread and reports back through the callback. openFileStream opens nothing.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.HTTPStreamProvider;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

/**
 * Model used for playback of streams from the internet for UPNP Rendering
 */
public class UpnpRendererPlaybackModel extends AbstractMediaSource implements StreamProviderCallbacks {

    /**
     * UPnP renderer model is always considered connected.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public int getModelNr() {
        return 7;
    }

    @Override
    public void onStart() {
        // No-op for UPnP renderer model
    }

    /**
     * Constructs a new UpnpRendererPlaybackModel
     * @param _service The MediaPlaybackService
     */
    public UpnpRendererPlaybackModel(MediaPlaybackService _service) {
        // Every ESDHTTPClient.init call in this class uses this service.
        service = _service;
    }


    /**
     * The callback runs on the caller's thread before this method returns.
     */
    @Override
    public void openFileStream(String path, final StreamCallback callback) {
        // Nothing to load, just pass null to callback
        callback.onStreamReady(null);
    }

    @Override
    public IStreamProvider createStreamProvider(Context ctx, String url, String userAgent) {
        ESDHTTPClient myFile = new ESDHTTPClient("UPnPRendererPlaybackModel meta");

        // Both init and setURL must succeed to get a provider; otherwise null is returned.
        if (myFile.init(service, false)) {
            if (myFile.setURL(url)) {
                HTTPStreamProvider streamProvider = NativeProviderFactory.newHttpStreamProvider(myFile);
                streamProvider.setDebugInfo1("From getMetaStreamProvider " + url);

                return streamProvider;

            }
        }
        return null;
    }

    /**
     * Asynchronously open a stream for a track - used by UPnP to enable multi-track seamless UPnP transport
     *
     * @param trackInfo  ESDTrackInfo
     * @param callback  Call StreamCallback2.onStreamReady(fileName, streamProvider) when the stream is ready
     */
    @Override
    public void openTrackAsync(final ESDTrackInfo trackInfo, final StreamCallback2 callback) {
        try
        {

                // Lower-casing makes the extension test case-insensitive; for example, "a.DSF"
                // keeps its default decode flag, while "a.flac" is switched to AVCodec.
                final String fileName = trackInfo.getFileName();

                // Everything except DSD and WavPack files is decoded through AVCodec
                if (!fileName.toLowerCase().endsWith("dff") &&
                        !fileName.toLowerCase().endsWith("dsf") &&
                        !fileName.toLowerCase().endsWith("iso") &&
                        !fileName.toLowerCase().endsWith("wv")
                )
                    trackInfo.setDecodeByAVCodec(true);

                // Opening the HTTP stream runs on a new thread so this method returns at once; the
                // callback is invoked from that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Set on every track, whatever its extension, unlike the AVCodec flag
                            // above.
                            trackInfo.setDelayedAVCodecInit(true);
                            ESDHTTPClient myFile = new ESDHTTPClient("UPnPRendererPlaybackModel");

                            if (myFile.init(service, false)) {
                                // The track's file name serves as the stream URL.
                                if (myFile.setURL(fileName)) {
                                    myFile.setTitle(trackInfo.getTitle());
                                    HTTPStreamProvider streamProvider = NativeProviderFactory.newHttpStreamProvider(myFile);
                                    streamProvider.setDebugInfo1("From OpenAsync " + trackInfo.getTitle());
                                    if (callback != null) {
                                        // Returning here keeps the failure logging below for the
                                        // paths where no stream was delivered.
                                        callback.onStreamReady(fileName, streamProvider);
                                        return;
                                    }
                                    Progress.appendErrorLog("i_callBack was null in openAsync!");
                                }
                                Progress.appendErrorLog("openAsync failed");
                                // On a failed setURL, the callback gets onComplete instead of a
                                // stream.
                                callback.onComplete();
                            }
                        } catch (Exception e) {
                            // Worker-thread exceptions are logged and shown in a dialog, not
                            // rethrown.
                            Progress.appendErrorLog("Exception in thread openAsync UPNP");
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in openAsync UPNP", e, true);
                        }
                    }
                }).start();

        } catch (Exception e) {
            // Catches exceptions raised on the calling thread before the worker starts, such as
            // one caused by a null file name.
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in openAsync UPNP2", e, true);
        }
    }
}
