/*
 * Media source whose tracks get their stream URL only when they are opened. openTrackAsync asks
 * tidalDatabase for the URL and copies the URL, resolution, sample rate and decoding flags into
 * the ESDTrackInfo. A new thread then builds an ESDHTTPClient for that URL, wraps it in an HTTP
 * stream provider, and hands the provider to the callback. The client also gets this object as its
 * URL refresher, which refreshUrl serves by fetching a new URL synchronously. On the failures
 * reported by the fetch, the URL set-up and the thread's exception handler, the callback gets
 * onComplete instead.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.HTTPStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

public class DeferredTrack extends AbstractMediaSource implements StreamProviderCallbacks, ESDHTTPClient.UrlRefresher {
    public DeferredTrack(MediaPlaybackService service)
    {
        this.service = service;
    }

    @Override
    public void onStart() {
        // do nothing
    }

    @Override
    public int getModelNr() {
        return 5;
    }

    @Override
    public void openFileStream(String path, StreamCallback callback) {
        // Opening by path yields no stream: the callback receives null right away.
        callback.onStreamReady(null);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void openTrackAsync(ESDTrackInfo ti, StreamCallback2 callback) {
        // Fetch the stream URL, then open the HTTP stream on a separate thread
        service.tidalDatabase.fetchStreamUrl(ti.getID(), service, false, new TidalDatabase.TidalStreamCallback() {
            @Override
            public void onStream(final String url, final long soughtOffset, int resolution, int sampleRate) {
                try {
                    ti.setFileName(url);
                    ti.setDecodeByAVCodec(true);
                    // Resolution and sample rate overwrite the track's values only when positive;
                    // zero or negative keeps what the track already had.
                    if(resolution > 0) {
                        ti.setResolution(resolution);
                    }
                    if (sampleRate > 0) {
                        ti.setSampleRate(sampleRate);
                    }
                    ti.setDelayedAVCodecInit(true);
                    // The check ignores case: a URL without ".flac?" turns the MQA flag off, and
                    // one with it leaves the flag unchanged.
                    if(!url.toLowerCase().contains(".flac?"))
                        ti.setM_MQA(false);

                    // The HTTP client is set up on its own thread, so the network set-up does not
                    // run on the thread delivering the URL callback.
                    Thread httpStreamThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Tags this thread's log entries with a name;
                                // removeTidFromLogStack undoes the tag on the paths that reach it.
                                AudioServer.associateName("TIDAL openAsync");
                                ESDHTTPClient eSDHTTPClient = new ESDHTTPClient("TidalPlaybackModel");
                                if (eSDHTTPClient.init(service, false)) {
                                    if (eSDHTTPClient.setURL(url)) {
                                        HTTPStreamProvider httpStreamProvider = NativeProviderFactory.newHttpStreamProvider(eSDHTTPClient);

                                        // Registers this object as the refresher, together with
                                        // the sought offset and the track id, so the client can
                                        // ask refreshUrl for a new URL.
                                        eSDHTTPClient.setURLRefresherInterface(DeferredTrack.this, soughtOffset, ti.getID());

                                        // The success path returns here, so the failure log and
                                        // onComplete below run only when setURL fails or the
                                        // callback is null.
                                        if(callback != null) {
                                            callback.onStreamReady(url, httpStreamProvider);
                                            AudioServer.removeTidFromLogStack();
                                            return;
                                        }
                                        Progress.appendErrorLog("i_callBack was null in openAsync!");
                                    }
                                    Progress.appendErrorLog("openAsync failed");
                                    if (callback != null)
                                        callback.onComplete();
                                }
                                AudioServer.removeTidFromLogStack();
                            } catch (Exception e) {
                                Progress.appendErrorLog("Exception in thread openAsync TIDAL");
                                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in openAsync", e, true);
                                if (callback != null)
                                    callback.onComplete();
                            }
                        }
                    });
                    httpStreamThread.start();
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in openAsync", e, true);
                }
            }

            @Override
            public void onError() {
                Progress.appendErrorLog("TIDAL: couldn't get URL");
                callback.onComplete();
            }
        });
    }

    @Override
    public String refreshUrl(String trackId) {
        return service.tidalDatabase.fetchStreamUrlSync(trackId, service);
    }
}
