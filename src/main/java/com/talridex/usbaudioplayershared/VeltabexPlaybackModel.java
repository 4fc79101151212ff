/*
 * Picks a quality ID from preferences and asks LocalDatabase for a track URL, both when opening a
 * track and when the HTTP client asks for a fresh URL. openTrackAsync goes through
 * VeltabexOpenCallback. A valid URL marks the track for AVCodec decoding. A worker thread then
 * builds an ESDHTTPClient, wraps it in a native HTTP stream provider, registers this model as the
 * refresher, and passes the provider to the caller's StreamCallback2. Failures end with
 * callback.onComplete() instead of a stream.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.HTTPStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

/**
 * Resolves Veltabex track URLs for the service and hands the native player an HTTP stream provider.
 * As the URL refresher it supplies a new URL when the client asks.
 */
public class VeltabexPlaybackModel extends AbstractMediaSource implements StreamProviderCallbacks, ESDHTTPClient.UrlRefresher {
    public VeltabexPlaybackModel(MediaPlaybackService i_service)
    {
        service = i_service;
    }

    @Override
    public void onStart() {

    }

    @Override
    public String refreshUrl(String oldUrl) {
        LocalDatabase qm = LocalDatabase.getInstance(service);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
        // 27 is the fallback for both settings when nothing is stored.
        int selectedQualitySetting = preferences.getInt("VeltabexQuality", 27);
        int selectedQualitySettingCellular = preferences.getInt("VeltabexQualityCellular", 27);

        // The cellular setting is used only when the service reports no network and the device
        // type isn't FLUVIUS. Example: no network on any other device type picks
        // VeltabexQualityCellular. The same rule is repeated in openTrackAsync, so the two must be
        // kept in step.
        boolean offline = !service.isNetworkConnected() && AppConfig.listener.getDeviceType() != ProductType.DeviceType.FLUVIUS;
        int qualityIDtoUse = offline ? selectedQualitySettingCellular : selectedQualitySetting;
        // The lookup is synchronous because the new URL has to be the return value.
        return qm.getStreamUrlSync(oldUrl, qualityIDtoUse);
    }

    @Override
    public int getModelNr() {
        return 9;
    }

    @Override
    public void openFileStream(String i_rootURL, StreamCallback i_folderCallback) {
        // There is no folder stream for this source, so the callback receives null at once.
        i_folderCallback.onStreamReady(null);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void openTrackAsync(ESDTrackInfo trackInfo, final StreamCallback2 callback) {

        LocalDatabase qm = LocalDatabase.getInstance(service);
        // Without a database, the caller is released through onComplete rather than left waiting.
        if (qm != null) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
            int selectedQualitySetting = preferences.getInt("VeltabexQuality", 27);
            int selectedQualitySettingCellular = preferences.getInt("VeltabexQualityCellular", 27);

            boolean offline = !service.isNetworkConnected() && AppConfig.listener.getDeviceType() != ProductType.DeviceType.FLUVIUS;
            int qualityIDtoUse = offline ? selectedQualitySettingCellular : selectedQualitySetting;

            Logger.logVerbose("selectedQualitySetting = " + qualityIDtoUse);
            qm.getTrackUrl(trackInfo, trackInfo.getID(), qualityIDtoUse, new VeltabexOpenCallback(this, callback, trackInfo));
        }
        else
            callback.onComplete();
    }

    /**
     * Carries the caller's callback and the track into the asynchronous URL lookup. The error
     * callback, an empty URL and an exception in onStream all end with onComplete.
     */
    class VeltabexOpenCallback implements TidalDatabase.TidalStreamCallback
    {
        final VeltabexPlaybackModel playbackModel;
        final StreamCallback2 callback;
        final ESDTrackInfo trackInfo;
        VeltabexOpenCallback(VeltabexPlaybackModel playbackModel, StreamCallback2 callback, ESDTrackInfo trackInfo)
        {
            this.playbackModel = playbackModel;
            this.callback = callback;
            this.trackInfo = trackInfo;
        }

        @Override
        public void onError() {
            callback.onComplete();
        }

        @Override
        public void onStream(final String trackUrl, long trackLength, int samplingRate, int bps) {
            try {

                if (trackUrl == null || trackUrl.length() == 0) {
                    Progress.appendErrorLog("Track URL empty in openAsync Veltabex!");
                    callback.onComplete();
                    return;
                }

                // Switches the track to AVCodec decoding of the URL, with initialisation deferred,
                // before any stream is handed over.
                trackInfo.setFileName(trackUrl); // Let AVCodec handle the stream
                trackInfo.setDecodeByAVCodec(true);
                trackInfo.setDelayedAVCodecInit(true);

                // HTTP client setup runs on its own thread, so onStream returns without waiting
                // for it.
                Thread t = new Thread(new VeltabexOpenRunnable(this, trackUrl, trackLength));
                t.start();

            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in openAsync Veltabex2", ex, true);
                callback.onComplete();
            }
        }

        class VeltabexOpenRunnable implements Runnable {
            final String trackUrl;
            final long trackLength;
            final VeltabexOpenCallback openCallback;

            VeltabexOpenRunnable(VeltabexOpenCallback openCallback, String url, long length){
                this.openCallback = openCallback;
                this.trackUrl = url;
                this.trackLength = length;
            }

            @Override
            public void run() {
                try {

                    // Paired with removeTidFromLogStack on both the success and failure exits.
                    AudioServer.associateName("Veltabex openAsync");
                    ESDHTTPClient client = new ESDHTTPClient("VeltabexPlaybackModel");
                    // If init or setURL returns false, the code skips to the failure log and
                    // onComplete.
                    if (client.init(openCallback.playbackModel.service, false)) {
                        if (client.setURL(trackUrl))
                        {
                            HTTPStreamProvider provider = NativeProviderFactory.newHttpStreamProvider(client);

                            // Lets the client call refreshUrl later, passing the track length and
                            // ID along.
                            client.setURLRefresherInterface(playbackModel, trackLength, trackInfo.getID());

                            if (callback != null)
                            {
                                callback.onStreamReady(trackUrl, provider);
                                AudioServer.removeTidFromLogStack();
                                // Returning here keeps a successful hand-over from reaching the
                                // failure path below.
                                return;
                            }
                            else
                            {
                                final String msg = "i_callBack was null in openAsync Veltabex!";
                                Progress.appendErrorLog(msg);
                            }
                        }

                        final String msg = "openAsync failed Veltabex";
                        Progress.appendErrorLog(msg);
                    }

                    // If we get here, something went wrong
                    callback.onComplete();
                    AudioServer.removeTidFromLogStack();
                } catch (Exception e2) {
                    Progress.appendErrorLog("Exception in thread openAsync Veltabex");
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in openAsync Veltabex", e2, true);
                    // An exception anywhere in setup still completes the caller's callback.
                    callback.onComplete();
                }
            }
        }
    }


}
