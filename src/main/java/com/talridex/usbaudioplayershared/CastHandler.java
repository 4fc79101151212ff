/*
 * Tracks media routes that offer live audio or remote playback, and when one is selected, builds a
 * local HTTP stream server and a RemotePlaybackClient for it and switches the audio engine to cast
 * output. play() has the remote device fetch a WAV stream from this device's Wi-Fi address, and
 * stop() ends that session and the server. Once a play request returns, a one-second polling loop
 * reads the remote item status and adds positionOffset to turn the remote content position into a
 * playlist position. The same loop moves trackQueue forward when the head track's duration is
 * passed. Volume is kept in the volume field and sent to the route by the step and fraction
 * methods or by a VolumeProviderCompat built for variable-volume routes, while RouteCallback
 * maintains the route list and selection state.
 */
package com.talridex.usbaudioplayershared;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.media.VolumeProviderCompat;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;

import java.net.BindException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Cast handler; Cast in Android is done by relying on MediaRouter, which keeps track of available cast devices.
 * A RemotePlaybackClient class is used to initiate/stop tracks
 */
public class CastHandler {
    /**
     * Seeded from the router in the constructor and then kept up to date by RouteCallback;
     * getRoutes returns this same list, so callers see later additions and removals.
     */
    ArrayList<MediaRouter.RouteInfo> routes = new ArrayList<>();
    /**
     * Assigned in onRouteSelected; the volume methods do nothing, and getMaxVolume returns -1,
     * while it is null.
     */
    MediaRouter.RouteInfo selectedRoute = null;
    /**
     * Built for the selected route in onRouteSelected and released in onRouteUnselected; play
     * returns false, and stop skips the remote stop, while it is null.
     */
    RemotePlaybackClient remotePlaybackClient = null;

    CastHttpServer streamServer = null;
    /**
     * Every CastHttpServer is created on this port, and the same value is put into the stream URI
     * in play.
     */
    int port = 61239;
    /**
     * Holds the item id from the play result, not the session id; the polling runnable returns
     * without polling while it is empty.
     */
    String remoteSessionId = "";
    public interface PositionListener {
        void onPositionChanged(long position);
    }

    /**
     * Engine position captured when play starts and added to each remote content position;
     * advanceQueue lowers it by each finished track's scaled duration.
     */
    long positionOffset = 0;
    /**
     * Last known route volume in route units; -1 until a volume provider is built or a setter
     * runs.
     */
    int volume = -1;
    /**
     * Time of the last step change; polling only overwrites volume from the route once more than
     * 2500 ms have passed, so a fresh request is not undone by an older reading.
     */
    long lastVolumeUpdate = 0;
    /**
     * Tracks whose boundaries the current stream crosses: the playing track first, then those
     * appended by queueNextTrack; advanceQueue removes from the front.
     */
    ArrayList<ESDTrackInfo> trackQueue = new ArrayList<>();

    RouteCallback routeCallback;
    MediaRouter mediaRouter;
    MediaRouteSelector routeSelector;
    MediaPlaybackService service = null;
    ActionListener routeListener = null;

    /**
     * Copies the router's current routes and builds a selector for the two categories; if building
     * it throws, the error is logged and routeSelector stays null.
     */
    CastHandler(MediaPlaybackService service_) {
        service = service_;
        mediaRouter = MediaRouter.getInstance(service);
        for (MediaRouter.RouteInfo route : mediaRouter.getRoutes()) {
            routes.add(route);
        }
        routeCallback = new RouteCallback();
        try {
            routeSelector = new MediaRouteSelector.Builder().addControlCategory("android.media.intent.category.LIVE_AUDIO").addControlCategory("android.media.intent.category.REMOTE_PLAYBACK").build();
        } catch (Exception e) {
            Progress.logE("CastHandler", e);
        }
    }

    ArrayList<MediaRouter.RouteInfo> getRoutes() {
        return routes;
    }

    /**
     * Route events reach RouteCallback only between this call and unregisterRouteCallback; the
     * flag value 6 is passed to addCallback as it stands.
     */
    void setRouteListener(ActionListener listener) {
        routeListener = listener;
        mediaRouter.addCallback(routeSelector, routeCallback, 6);
    }

    void unregisterRouteCallback() {
        routeListener = null;
        mediaRouter.removeCallback(routeCallback);
    }

    /**
     * If the engine already outputs to cast, the chosen device's sample-rate limit is applied
     * before switching; the rest of the setup runs in onRouteSelected when the router reports the
     * selection.
     */
    void selectRoute(MediaRouter.RouteInfo route) {
        try {
            Progress.appendVerboseLog("selectRoute " + route.getName());
            if (service.audioServer.getOutputType() == AudioServer.OutputType.CAST) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service);

                // Example key: a route id "abc" reads "Chromecast|abc|||LimitSampleRate", falling
                // back to 96000 when nothing is stored.
                int limitSampleRate = sp.getInt("Chromecast" + "|"
                        + route.getId() + "|||" + "LimitSampleRate", 96000);

                service.audioServer.setCastOptions(limitSampleRate);
            }
            mediaRouter.selectRoute(route);
        } catch (Exception e) {
            Progress.logE("selectCastTarget", e);
        }
    }

    /**
     * Acts only when getVolumeHandling() returns 1, lowering by one route unit and clamping at 0,
     * so a volume of 0 stays 0. The timestamp keeps polling from overwriting the new value.
     */
    void decreaseVolume() {
        if (selectedRoute != null && selectedRoute.getVolumeHandling() == 1) {
            int vol = Math.max(0, volume-1);
            selectedRoute.requestSetVolume(vol);
            volume = vol;
            lastVolumeUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Mirrors decreaseVolume but clamps at getVolumeMax(), so with a maximum of 20 a volume of 20
     * stays 20.
     */
    void increaseVolume() {
        if (selectedRoute != null && selectedRoute.getVolumeHandling() == 1) {
            int vol = Math.min(selectedRoute.getVolumeMax(), volume+1);
            selectedRoute.requestSetVolume(vol);
            volume = vol;
            lastVolumeUpdate = System.currentTimeMillis();
        }
    }

    int getMaxVolume() {
        if (selectedRoute != null) {
            return selectedRoute.getVolumeMax();
        }
        return -1;
    }

    int getVolume() {
        return volume;
    }

    /**
     * Scales the fraction to route units and truncates: a maximum of 20 and 0.55 give 11. Unlike
     * the step methods it leaves lastVolumeUpdate unchanged, so a later poll may replace volume
     * with the route's reading.
     */
    void setVolumeFraction(float volume_) {
        if (selectedRoute != null && selectedRoute.getVolumeHandling() == 1) {
            int newVolume = (int) (selectedRoute.getVolumeMax() * volume_);
            volume = newVolume;
            selectedRoute.requestSetVolume(newVolume);
        }
    }

    VolumeProviderCompat volumeProvider = null;
    /**
     * Needs a non-null selectedRoute. The provider's range and starting value come from the route
     * at this moment, and its overrides forward changes to requestSetVolume while keeping volume
     * in step.
     */
    void createVolumeProvider() {
        volumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, selectedRoute.getVolumeMax(), selectedRoute.getVolume()) {
            @Override
            public void onAdjustVolume(int direction) {
                try {
                    int vol = volume;
                    int maxVol = selectedRoute.getVolumeMax();
                    // Adjustments are ignored when the route reports a maximum of 0 or less.
                    // Direction 1 raises by one and -1 lowers by one; any other direction changes
                    // nothing but the volume is still reported below.
                    if (maxVol > 0) {
                        if (direction == 1) {
                            selectedRoute.requestSetVolume(Math.min(maxVol, vol + 1));
                            volume = Math.min(maxVol, vol + 1);
                        } else if (direction == -1) {
                            selectedRoute.requestSetVolume(Math.max(0, vol - 1));
                            volume = Math.max(0, vol - 1);
                        }
                        // Reports the resulting value to the provider, which in turn fires the
                        // callback set below.
                        setCurrentVolume(volume);
                    }
                } catch (Exception e) {
                    Progress.logE("onAdjustVolume", e);
                }
            }

            @Override
            public void onSetVolumeTo(int volume_) {
                try {
                    selectedRoute.requestSetVolume(volume_);
                    volume = volume_;
                } catch (Exception e) {
                    Progress.logE("onSetVolumeTo", e);
                }
            }

            @Override
            public void setCallback(Callback callback) {
                super.setCallback(callback);
            }
        };
        // Copies the provider's current volume back into volume whenever the provider reports a
        // change.
        volumeProvider.setCallback(new VolumeProviderCompat.Callback() {
            @Override
            public void onVolumeChanged(VolumeProviderCompat provider) {
                volume = provider.getCurrentVolume();
            }
        });
        // Starts volume from the route's own reported value.
        volume = selectedRoute.getVolume();
    }

    /**
     * Returns true as soon as the work is posted to the main thread, so true does not mean the
     * device accepted the stream; failures inside the runnable are only logged.
     */
    public boolean play(int sampleRate) {
        Progress.appendVerboseLog("CastHandler: play! " + sampleRate);
        if (remotePlaybackClient != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A new random name on each call gives every stream a distinct URI.
                        String fileName = UUID.randomUUID().toString() + ".wav";
                        String localIP_ = AppUtils.getWifiIpAddress(service);

                        // Any earlier server is stopped first, because the new one is created on
                        // the same port.
                        if (streamServer != null)
                            streamServer.stop();

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service);

                        // Per-device settings are keyed as "Chromecast|" + selectedRoute.getId() +
                        // "|||" + setting name, the same scheme used for LimitSampleRate.
                        String sói = "Chromecast" + "|" + selectedRoute.getId();

                        // Stored resolution in bits; the default of 32 gives 4 bytes per sample at
                        // the division below, 24 gives 3 and 16 gives 2.
                        int limitNrBits = sp.getInt(sói + "|||LimitResolution", 32);

                        streamServer = new CastHttpServer(port, service.audioServer);
                        int bytesPerSample = limitNrBits / 8;
                        streamServer.setFormat(fileName, sampleRate, bytesPerSample);
                        // The file name is URL-encoded in UTF-8 into the path, and the host is the
                        // Wi-Fi address so a device on the network can reach it.
                        Uri serverUri = Uri.parse("http://" + localIP_ + ":" + port + "/" + URLEncoder.encode(fileName, "utf-8"));
                        // The remote content position counts from the start of this new stream, so
                        // the engine position at this moment is kept to map it back.
                        positionOffset = service.audioServer.getCurrentPosition();
                        // The queue restarts with only the current track, so track boundaries are
                        // measured from this stream's start.
                        trackQueue.clear();
                        trackQueue.add(service.queue.getCurrentTrackInfo());

                        Bundle currentItemMetadata = new Bundle();
                        currentItemMetadata.putString(
                                "android.media.metadata.TITLE", "UAPP Livestream");
                        // Requests playback from position 0 with no extras; the metadata carries
                        // only a fixed title.
                        remotePlaybackClient.play(
                                serverUri,
                                "audio/wav",
                                currentItemMetadata,
                                0,
                                null,
                                new RemotePlaybackClient.ItemActionCallback() {
                                    @Override
                                    public void onResult(Bundle data,
                                                    String sessionId,
                                                    androidx.mediarouter.media.MediaSessionStatus sessionStatus,
                                                    String itemId,
                                                    androidx.mediarouter.media.MediaItemStatus itemStatus) {
                                        try {
                                            // Saved for getStatus in the polling runnable.
                                            remoteSessionId = itemId;
                                            if (selectedRoute != null) {
                                                Logger.logVerbose("Volume handling = " + selectedRoute.getVolumeHandling());
                                                Logger.logVerbose("Volume max = " + selectedRoute.getVolumeMax());
                                                Logger.logVerbose("Volume = " + selectedRoute.getVolume());

                                                // A provider is built only for variable-volume
                                                // routes; other routes keep the existing volume
                                                // value.
                                                if (selectedRoute.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
                                                    createVolumeProvider();
                                                }
                                            }
                                            // Polling starts only after the remote device has
                                            // answered the play request.
                                            startPositionUpdates();
                                            super.onResult(data, sessionId, sessionStatus, itemId, itemStatus);
                                        } catch (Exception e) {
                                            Progress.logE("onResult m_remotePlaybackClient.play", e);
                                        }
                                    }
                                });

                        // Both listeners set here add no handling beyond the library defaults.
                        remotePlaybackClient.setOnMessageReceivedListener(new RemotePlaybackClient.OnMessageReceivedListener() {
                            @Override
                            public void onMessageReceived(String sessionId, Bundle message) {
                            }
                        });

                        remotePlaybackClient.setStatusCallback(new RemotePlaybackClient.StatusCallback() {

                            @Override
                            public void onItemStatusChanged(Bundle data, String sessionId, androidx.mediarouter.media.MediaSessionStatus sessionStatus, String itemId, androidx.mediarouter.media.MediaItemStatus itemStatus) {
                                super.onItemStatusChanged(data, sessionId, sessionStatus, itemId, itemStatus);
                            }

                            @Override
                            public void onSessionChanged(String sessionId) {
                                super.onSessionChanged(sessionId);
                            }

                            @Override
                            public void onSessionStatusChanged(Bundle data, String sessionId, androidx.mediarouter.media.MediaSessionStatus sessionStatus) {
                                super.onSessionStatusChanged(data, sessionId, sessionStatus);
                            }
                        });
                    } catch (Exception e) {
                        Progress.logE("play CastHandler", e);
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops polling at once, posts the remote stop to the main thread, and stops and drops the
     * stream server right away, even when there is no client.
     */
    public void stop() {
        Progress.appendLog("CastHandler: stop!");
        if (remotePlaybackClient != null) {
            stopPositionUpdates();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        remotePlaybackClient.stop(null, new RemotePlaybackClient.SessionActionCallback() {
                            @Override
                            public void onResult(Bundle data,
                                            String sessionId,
                                            androidx.mediarouter.media.MediaSessionStatus sessionStatus) {
                                super.onResult(data, sessionId, sessionStatus);
                            }
                        });
                    } catch (Exception e) {
                        Progress.logE("stop CastHandler", e);
                    }
                }
            });
        }
        if (streamServer != null) {
            streamServer.stop();
            streamServer = null;
        }
    }

    // Handler post delay
    private final int updateInterval = 1000; // 1 second
    /**
     * Built with no explicit looper, so it posts to the looper of the thread that constructs
     * CastHandler.
     */
    private final Handler handler = new Handler();
    /**
     * Last computed playlist position, or -1 when the item is not in state 0 or 1 or the engine is
     * not playing; notifyPosition passes it on as is.
     */
    private long currentPosition = 0;
    /**
     * Set by queueNextTrack; selects which completion handler advanceQueue calls, and is cleared
     * after use.
     */
    private boolean nextTrackQueued = false;

    /**
     * Each run asks for status once and reschedules itself only from inside the status result, so
     * if getStatus fails or never answers, polling stops until startPositionUpdates runs again.
     */
    private final Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Returning here also ends the loop, since nothing reschedules it.
                if (remotePlaybackClient == null || remoteSessionId.length() == 0)
                    return;

                remotePlaybackClient.getStatus(remoteSessionId, null, new RemotePlaybackClient.ItemActionCallback() {

                    @Override
                    public void onResult(Bundle data,
                                    String sessionId,
                                    androidx.mediarouter.media.MediaSessionStatus sessionStatus,
                                    String itemId,
                                    androidx.mediarouter.media.MediaItemStatus itemStatus) {
                        try {
                            final long position;
                            final int playbackState = itemStatus.getPlaybackState();
                            // Only states 0 and 1 give a position; for example, content position
                            // 5000 with an offset of 120000 gives 125000.
                            switch (playbackState) {
                                case 1:
                                case 0:
                                    if (service.isEnginePlaying()) {
                                        position = itemStatus.getContentPosition() + positionOffset;
                                        currentPosition = position;
                                        advanceQueue(currentPosition);
                                    } else
                                        currentPosition = -1;
                                    break;
                                default:
                                    currentPosition = -1;
                                    break;
                            }

                            if  (selectedRoute != null) {
                                long currentTime = System.currentTimeMillis();
                                // Step changes younger than 2500 ms keep the local value.
                                if (currentTime - lastVolumeUpdate > 2500) {
                                    volume = selectedRoute.getVolume();
                                }
                            }

                            handler.postDelayed(updatePositionRunnable, updateInterval);
                        } catch (Exception e) {
                            Progress.logE("onResult getStatus", e);
                        }
                    }
                });
            } catch (Exception e) {
                Logger.logError("Exception " + e.getMessage() + " in m_updatePositionRunnable run");
            }
        }
    };

    /**
     * Appends itemFound only when it has a positive duration and output is cast; a mismatch
     * between currentTrack and the last queued entry is logged, but the track is appended anyway.
     * nextTrackQueued is updated even when nothing is appended.
     */
    public void queueNextTrack(ESDTrackInfo currentTrack, ESDTrackInfo itemFound, boolean queueNextPrelude) {
        try {
            if (itemFound != null && itemFound.getDuration() > 0 && service.audioServer != null && service.audioServer.getOutputType() == AudioServer.OutputType.CAST) {
                // Compares the native pointers from getCPtr, not the Java objects.
                if (trackQueue.size() > 0 && ESDTrackInfo.getCPtr(currentTrack) != ESDTrackInfo.getCPtr(trackQueue.get(trackQueue.size() - 1))) {
                    Progress.appendErrorLog("Error in cast Queue!");
                }
                trackQueue.add(itemFound);
            }
            nextTrackQueued = queueNextPrelude;
        } catch (Exception e) {
            Logger.logError("Exception in onCompletion cast: " + e);
        }
    }

    /**
     * Handles at most one boundary per poll. Example: a head track of duration 180 gives a
     * threshold of 180000; at position 180400 the offset drops by 180000, the completion handler
     * receives that track and it is removed, so the next poll reads about 400 against the new
     * head.
     */
    private void advanceQueue(long currentPosition) {
        if (trackQueue.size() > 0) {
            if (currentPosition >= (1000L * trackQueue.get(0).getDuration())) {
                positionOffset -= 1000.0f * trackQueue.get(0).getDuration();
                if (nextTrackQueued)
                    service.onCompletionWithStopAndGoImpl(trackQueue.get(0), null, "", "", true);
                else
                    service.onCompletionImpl(trackQueue.get(0), null, "", true);


                trackQueue.remove(0);
                nextTrackQueued = false;
            }
        }
    }

    /**
     * Removing first leaves a single pending runnable, so repeated calls never start parallel
     * loops.
     */
    public void startPositionUpdates() {
        // Start automatic getStatus and position updates
        handler.removeCallbacks(updatePositionRunnable);
        handler.postDelayed(updatePositionRunnable, updateInterval);
    }

    public void stopPositionUpdates() {
        // Stop automatic getStatus and position updates
        handler.removeCallbacks(updatePositionRunnable);
    }

    /**
     * May report -1, as set by the polling runnable.
     */
    void notifyPosition(PositionListener listener) {
        listener.onPositionChanged(currentPosition);
    }

    /**
     * Registered in setRouteListener; list changes notify routeListener, and selection changes
     * drive the cast setup.
     */
    private class RouteCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            try {
                boolean found = false;
                for (MediaRouter.RouteInfo route_ : routes) {
                    // A matching getId() means the route is already listed. A matching getName() with a
                    // different getId() replaces the older entry. The break after each change is
                    // required, because continuing the for-each loop after modifying the list
                    // would throw ConcurrentModificationException.
                    if (route_.getId().contentEquals(route.getId())) {
                        // we already have this exact device
                        found = true;
                        break;
                    }
                    // Routes with a null getName() are matched by getId() only.
                    if (route.getName() != null && route_.getName() != null) {
                        if (route.getName().contentEquals(route_.getName())) {
                            // same name but another id: replace the old entry
                            routes.remove(route_);
                            routes.add(route);
                            found = true;
                            break;
                        }
                    }
                }
                // A route whose id and name are both new is appended.
                if (!found)
                    routes.add(route);

                super.onRouteAdded(router, route);

                if (routeListener != null) {
                    routeListener.onAction();
                }
            } catch (Exception e) {
                Progress.logE("onRouteAdded", e);
            }
        }

        @Override
        public  void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            // Builds a provider later if the selected route had none when it was selected and now
            // reports variable volume.
            if (volumeProvider == null) {
                if (route == selectedRoute) {
                    if (route.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
                        createVolumeProvider();
                    }
                }
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            // Removal matches by equality, so a route already replaced in onRouteAdded is simply
            // absent.
            routes.remove(route);
            if (routeListener != null) {
                routeListener.onAction();
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            // A route whose getPlaybackType() equals DEVICE_TYPE_UNKNOWN clears the selection and
            // the provider, and nothing else happens.
            if (route.getPlaybackType() == MediaRouter.RouteInfo.DEVICE_TYPE_UNKNOWN) {
                volumeProvider = null;
                selectedRoute = null;
                return;
            }
            if (!(route.supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                    || route.supportsControlCategory("android.media.intent.category.LIVE_AUDIO"))) {
                Progress.appendErrorLog("Wrong category! " + route.getPlaybackType() + ", " + route.getDeviceType());
                for (IntentFilter filter : route.getControlFilters()) {
                    for (int i=0;i != filter.countCategories();i++) {
                        Progress.appendErrorLog("cat " + filter.getCategory(i));
                    }
                }

                ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, R.string.unsupported_cast_route);
                // This switches to mediaRouter.getDefaultRoute() and returns, so selectedRoute and the existing
                // client are not changed.
                mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
                return;
            }

            // Selecting the current route again keeps the existing server and client.
            if (route == selectedRoute)
                return;

            selectedRoute = route;
            Progress.appendVerboseLog("onRouteSelected " + route.getName());

            try {
                // Setup order: new server, a client bound to the route, the engine given this
                // handler, output switched to cast, then the device's limits applied.
                if (streamServer != null)
                    streamServer.stop();
                streamServer = new CastHttpServer(port, service.audioServer);
                remotePlaybackClient  = new RemotePlaybackClient(service, selectedRoute);
                service.audioServer.setCastHandlerObject(CastHandler.this);
                service.setOutputType(AudioServer.OutputType.CAST);
                service.playbackType = MediaPlaybackService.PlaybackType.PT_ANDROID;

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service);

                int limitSampleRate = sp.getInt("Chromecast" + "|"
                        + selectedRoute.getId() + "|||" + "LimitSampleRate", 96000);
                // Blocks this callback's thread for 150 ms before the sample-rate limit is
                // applied.
                Thread.sleep(150L);
                service.audioServer.setCastOptions(limitSampleRate);

                if (selectedRoute.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
                    createVolumeProvider();
                }
            } catch (BindException e) {
                // A BindException from creating the server skips every later step, so the client
                // and output switch are left as they were.
                Progress.showMessage(e.getMessage()); // the stream server port could not be bound
            } catch (Exception e) {
                Progress.logE("onRouteSelected", e);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            try {
                if (!route.supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK"))
                    return;
                if (selectedRoute != null) {
                    if (remotePlaybackClient != null) {
                        // With the client null, play returns false and stop skips the remote stop
                        // until another route is selected.
                        remotePlaybackClient.release();
                        remotePlaybackClient = null;
                    }
                }
                // selectedRoute ends up holding the route being unselected, so it stays non-null
                // after this callback.
                selectedRoute = route;
            } catch (Exception e) {
                Progress.logE("onRouteUnselected", e);
            }
        }
    }

}
