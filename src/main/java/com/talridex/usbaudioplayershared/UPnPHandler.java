/*
 * Drives a UPnP renderer from the app's file queue. Each track is registered with a local HTTP
 * file server, and the renderer is given a URL for it through UPnPControlPoint; the renderer's
 * answers are then mirrored back into MediaPlaybackService. Commands such as play, stop and seek
 * are posted to the main looper and chain asynchronous control-point callbacks. While playing,
 * three runnables poll the renderer in a fixed cycle: position, then transport state, then current
 * and next URI. They use the answers to detect track ends, stuck counters and gapless switches,
 * and they share m_transportState, m_transportSet, m_gapless and m_lastKnownMilliSeconds with the
 * commands.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.upnp.UpnpManager;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.UPnPStreamOutputDevice;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jupnp.model.ModelUtil;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportState;

/**
 * Controls playback on a UPnP renderer and serves tracks to it through a local HTTP server
 */
public class UPnPHandler
{
    /**
     * Owning service. Its audioServer, file queue, preferences context and playback calls are used
     * throughout, and most entry points return early when audioServer is null.
     */
    MediaPlaybackService m_playbackService;
    /**
     * Engine position captured when play() sends a fresh URI; sendCurrentTrack sets it back to 0
     * for a renderer that is not gapless.
     */
    long startOffset =0;

    /**
     * constructor to create UPnPHandler object
     * @param playbackService
     */
    UPnPHandler(MediaPlaybackService playbackService) throws IOException
    {
        // The file server is created before anything is sent, because setupFileServerType
        // registers tracks with it and getTrackUrl builds every local URL from its port and keys.
        m_playbackService = playbackService;
        m_fileServer = new UPnPFileServer(m_playbackService);

        // Create control point
        m_UPnPControlPoint = new UPnPControlPoint();

        // The renderer search is started through the service's UPnP service once the control point
        // exists.
        m_playbackService.getUPnPService().searchDevices();
    }

    void shutdown()
    {
        // Set first so that any waitForTrackChange thread leaves its loop on its next pass instead
        // of sending a track while the handler shuts down.
        m_shuttingDown = true;
        // stop() only posts its work to the main looper, so it returns before the renderer has
        // answered.
        stop();
        try
        {
            // The 160 ms sleep sits between posting the stop request and stopping the file server;
            // an interrupt simply ends the sleep early.
            Thread.sleep(160);
        } catch (InterruptedException e)
        {
        }

        // The file server field is final and set in the constructor, so this check only matters if
        // construction of the server returned null.
        if (null != m_fileServer)
        {
            m_fileServer.stop();
        }

        // Also posted to the main looper; it removes queued polling steps and waits for in-flight
        // ones as described there.
        stopPeriodicUpdates();
    }

    /**
     * Handle the decrease stream volume button
     */
    void decreaseVolume()
    {
        // m_volume starts at -1 until queryVolume fills it, so before the first query this does
        // nothing. Afterwards the value steps down by one and never below 0, e.g. 1 becomes 0 and
        // 0 stays 0.
        if (m_volume>0)
        {
            m_volume--;
            m_UPnPControlPoint.setVolume(m_volume);
        }
    }
    /**
     * Increase stream volume
     */
    void increaseVolume()
    {
        // From the initial -1 one press gives 0. The ceiling is 100, so 99 becomes 100 and 100
        // stays 100; each change is sent to the renderer at once.
        if (m_volume<100)
        {
            m_volume++;
            m_UPnPControlPoint.setVolume(m_volume);
        }
    }

    void setVolume(float v)
    {
        // Scales a fraction to percent and truncates, e.g. 0.5 gives 50. No clamping happens here,
        // so a value outside 0..1 goes to the renderer as it is.
        m_volume = (int) (v * 100);
        m_UPnPControlPoint.setVolume(m_volume);
    }


    private void callPause()
    {
        // Pause is followed by a transport-state query, so m_pausedByUser is only set once the
        // renderer itself reports PAUSED_PLAYBACK. play() relies on that flag to resume with a
        // bare Play instead of sending the URI again.
        m_UPnPControlPoint.pause(new FinishedCallback()
        {
            @Override
            public void onFinished()
            {
                try
                {
                    m_UPnPControlPoint.getTransportState(new UPnPControlPoint.TransportStateCallback()
                    {
                        @Override
                        void onTransportState(TransportState i_state)
                        {
                            // Stores the state at once, ahead of the next polling pass, so a
                            // play() that comes right after sees the paused state.
                            m_transportState = i_state;
                            if (m_transportState == TransportState.PAUSED_PLAYBACK)
                                m_pausedByUser = true;
                        }
                    });
                }
                catch (Exception e)
                {
                    Progress.logE("callPause", e);
                }
            }

        });
    }

    /**
     * Tell the renderer to play the current track in the file queue
     */
    public boolean play()
    {
        // play() returns true at once; the real work is posted to the main looper, so failures
        // only show in the log.
        Progress.appendLog("UPnPHandler: play!");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (m_playbackService.audioServer == null)
                        return;

                    // The track used is whatever the file queue holds as current when the posted
                    // task runs, not when play() was called.
                    final com.talridex.usbplayernative.ESDTrackInfo playInfo = m_playbackService.audioServer.getFileQueue().getCurrent();

                    if (playInfo == null)
                    {
                        Progress.appendErrorLog("ESDTrackInfo is null in play UPnPHandler");
                        return;
                    }

                    // getTrackUrl gives a local server URL when the file server has a key for the
                    // track, otherwise the track's own file name.
                    final String address = getTrackUrl(playInfo);

                    Progress.appendVerboseLog("play: info " + ESDHTTPClient.cleanURL(playInfo.getFileName()) + ", title = "+playInfo.getTitle()+", addr = "+address);

                    // Resume path: only when the renderer was paused through callPause and still
                    // holds the same URL is a bare Play enough. For example, after stop() paused
                    // track A, play() with A current resumes A, but with B current it sets B's
                    // URI.
                    if (m_transportState == TransportState.PAUSED_PLAYBACK && m_pausedByUser && m_lastUri!=null && m_lastUri.length()>0 && m_lastUri.contentEquals(address))
                    {
                        m_UPnPControlPoint.play(new BooleanResultCallback()
                        {
                            @Override
                            public void onResult(boolean result)
                            {

                            }
                        });
                        m_pausedByUser = false;
                        return;
                    }
                    // Cleared on both paths so a later play() cannot resume a pause that no longer
                    // matches.
                    m_pausedByUser = false;

                    startOffset = m_playbackService.audioServer.getCurrentPosition();
                    // false marks this as the current URI, not the gapless next one. The last
                    // callback, when UPnPControlPoint invokes it, turns gapless off for this
                    // handler.
                    m_UPnPControlPoint.setTransportUri(address, false, playInfo, new FinishedCallback()
                    {
                        @Override
                        public void onFinished()
                        {
                            try
                            {
                                Progress.appendVerboseLog("setTransportURI cb");
                                // m_transportSet stays true until the state poll sees PLAYING.
                                // While it is set, the polling does not treat STOPPED,
                                // PAUSED_PLAYBACK or a stuck counter as the end of the track.
                                m_transportSet = true;
                                m_lastUri = address;
                                rememberUri(m_lastUri);

                                // Play is posted as its own main-looper task after the URI
                                // callback rather than being called inside that callback.
                                new Handler(Looper.getMainLooper()).post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            m_UPnPControlPoint.play(new BooleanResultCallback()
                                            {
                                                @Override
                                                public void onResult(boolean result)
                                                {
                                                    try
                                                    {
                                                        // sendNextTrack runs on both results. A false result
                                                        // only adds a one second sleep first, on the thread
                                                        // that delivers this callback.
                                                        if (result)
                                                        {
                                                            sendNextTrack();
                                                        }
                                                        else
                                                        {
                                                            Progress.appendErrorLog("Failure to play, wait 1 sec and try again");
                                                            Thread.sleep(1000);
                                                            Progress.appendErrorLog("   try again");
                                                            sendNextTrack();
                                                        }
                                                    } catch (Exception e)
                                                    {
                                                        Progress.logE("onResult play", e);
                                                    }
                                                }
                                            });
                                        } catch (Exception e)
                                        {
                                            Progress.logE("", e);
                                        }
                                    }
                                });

                            } catch (Exception e)
                            {
                                Progress.logE("setTransportURI cb", e);
                            }
                        }
                    },
                            m_playbackService,
                            new FinishedCallback()
                            {
                                @Override
                                public void onFinished()
                                {
                                    m_gapless = false;
                                }
                            });



                }
                catch (Exception e)
                {
                    Progress.logE("play UPnPHandler", e);
                }
            }
        });
        return true;
    }

    /**
     * Pauses or stops playback on the renderer
     */
    public void stop()
    {
        Progress.appendVerboseLog("UPnPHandler: stop!");

        // The dense logging preference is read once here and captured by the callbacks below.
        final boolean denseLog = PreferenceManager.getDefaultSharedPreferences(m_playbackService).getBoolean("DenseNetworkLogging", false);

        // The known state starts as CUSTOM, so the first stop is never skipped. Once a poll or
        // callPause has recorded STOPPED, further calls return without contacting the renderer.
        if (m_transportState == TransportState.STOPPED)
        {
            if (denseLog)
                Progress.appendVerboseLog("stop called but already stopped");
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (m_playbackService.audioServer == null)
                        return;

                    // With a known position above zero the renderer is paused rather than stopped,
                    // which keeps its place so that play() can resume it. With no position read
                    // yet, a real Stop is sent.
                    if (m_lastKnownMilliSeconds > 0)
                    {
                        if (denseLog)
                            Progress.appendVerboseLog("stop, call m_UPnPControlPoint pause");

                        m_UPnPControlPoint.getTransportActions(new UPnPControlPoint.TransportActionsCallback()
                        {
                            @Override
                            void onTransportActions(TransportAction[] i_actions)
                            {
                                boolean pauseFound = false;
                                for (TransportAction action : i_actions)
                                {
                                    if (action == TransportAction.Pause)
                                    {
                                        callPause();
                                        pauseFound = true;
                                        break;
                                    }
                                }

                                // Pause is sent even when the renderer does not list it, after
                                // logging each action it does list.
                                if (!pauseFound)
                                {
                                    Progress.appendErrorLog("Pause was not a valid action in stop!");
                                    for (TransportAction action : i_actions)
                                    {
                                        Progress.appendVerboseLog("Available action is " + action.name());
                                    }
                                    Progress.appendVerboseLog("Calling pause anyway");
                                    callPause();
                                }
                            }
                        }, 0);

                    }
                    else {

                        if (denseLog)
                            Progress.appendVerboseLog("stop, call stop");
                        // The Stop callback only logs; m_transportState is updated later by the
                        // state poll, not here.
                        m_UPnPControlPoint.stop(new FinishedCallback() {
                            @Override
                            public void onFinished() {
                                try {
                                    if (denseLog)
                                        Progress.appendVerboseLog("stop cb");
                                } catch (Exception e) {
                                    Progress.logE("stop in UPnPHandler", e);
                                }
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    Progress.logE("stop UPnPHandler", e);
                }
            }
        });
    }

    /**
     * Queries the media info of the renderer to set up gapless playback, then queries the volume
     */
    void queryMediaInfo()
    {
        if (m_fileServer != null)
        {
            // The file server is cleared before the renderer's media info is queried.
            m_fileServer.clear();
        }

        m_UPnPControlPoint.getMediaInfo(new UPnPControlPoint.MediaInfoCallback()
        {
            @Override
            void onMediaInfo(MediaInfo i_mediaInfo)
            {
                try
                {
                    // With no media info the method returns before gapless is reset and before the
                    // volume query.
                    if (i_mediaInfo == null)
                    {
                        Progress.appendErrorLog("MediaInfo was null");
                        return;
                    }

                    // Make sure m_gapless is reset
                    m_gapless = false;

                    // Guards against a missing device, identity or UDN before the UDN is used as
                    // part of a preference key.
                    if (m_UPnPControlPoint.getDevice() != null && m_UPnPControlPoint.getDevice().getIdentity() != null && m_UPnPControlPoint.getDevice().getIdentity().getUdn() != null)
                    {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_playbackService);
                        boolean denseLog = sharedPref.getBoolean("DenseNetworkLogging", false);
                        // Gapless is a per-renderer setting stored under '<udn>|||IsGapless',
                        // default false. getSelectedRenderer returns the same control point
                        // checked above.
                        boolean isGapless = sharedPref.getBoolean(getSelectedRenderer().getDevice().getIdentity().getUdn().toString() + "|||IsGapless", false);

                        // The renderer's NextURI answer only feeds the dense log; whether gapless
                        // is used rests on the stored preference alone.
                        boolean gaplessAccordingToRenderer = i_mediaInfo.getNextURI() != null && !i_mediaInfo.getNextURI().contentEquals("NOT_IMPLEMENTED");

                        if (denseLog)
                            Progress.appendVerboseLog("Renderer indicates gapless possible = " + gaplessAccordingToRenderer );

                        if (isGapless)
                        {
                            Progress.appendVerboseLog("Setting gapless for " + m_UPnPControlPoint.getDevice().getIdentity().getUdn());
                            m_gapless = true;
                        }
                    }

                    // Passing null means only m_volume is updated, with no further callback.
                    queryVolume(null);  // Also query volume
                }
                catch (Exception e)
                {
                    Progress.logE("getMediaInfo deviceConnected", e);
                }
            }
        });
    }

    /**
     * Function which queries renderer for UPnP stream volume.
     * @param i_callback - called once the volume is retrieved
     */
    public void queryVolume(final VolumeCallback i_callback)
    {
        // The cached m_volume is written before the caller's callback runs, so that callback and
        // getVolumePercent see the same value.
        m_UPnPControlPoint.getVolume(new VolumeCallback()
        {
            @Override
            public void onValueChanged(int newVal)
            {
                try
                {
                    m_volume = newVal;
                    if (i_callback!=null)
                        i_callback.onValueChanged(newVal);
                }
                catch (Exception e)
                {
                    Progress.logE("getVolume", e);
                }
            }
        });
    }

    public boolean supportsDsd()
    {
        // False when no renderer is selected or there is no UPnP service. Otherwise the answer
        // comes from the protocol info the service holds for that device, and a missing entry also
        // gives false.
        if (m_UPnPControlPoint.getDevice()==null||m_playbackService.getUPnPService()==null)
            return false;

        UpnpManager.DeviceProtocolInfo protocolInfo = m_playbackService.getUPnPService().getProtocolInfo(m_UPnPControlPoint.getDevice());
        if (protocolInfo != null)
            return protocolInfo.supportsDsd();
        else
            return false;
    }

    UPnPControlPoint getSelectedRenderer()
    {
        return m_UPnPControlPoint;
    }

    int getVolumePercent()
    {
        return m_volume;
    }

    /**
     * Whether the BitPerfect setting is on for the current renderer
     */
    public boolean isBitPerfect()
    {
        // Same guard as supportsDsd. The flag is read from the per-renderer key
        // '<udn>|||BitPerfect', default false, the same key setupFileServerType starts from.
        if (m_UPnPControlPoint.getDevice()==null||m_playbackService.getUPnPService()==null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(m_playbackService).getBoolean(m_UPnPControlPoint.getDevice().getIdentity().getUdn().toString() + "|||BitPerfect", false);
    }

    public boolean isGapless() {
        return m_gapless;
    }

    /**
     * Interval in milliseconds at which to poll the renderer
     */
    private final int m_updateIntervalMs = 1000;

    /**
     * Handler used to run periodic polling
     */
    private final Handler m_handler = new Handler();

    /**
     * True when the renderer was paused through callPause
     */
    private boolean m_pausedByUser;

    /**
     * Renderer position in ms from the last poll taken while the state was PLAYING. getPosition
     * returns it, stop() uses it to choose pause over stop, and the state poll compares it with
     * the track duration.
     */
    private long m_lastKnownMilliSeconds = 0;

    /**
     * Last time string logged under dense logging, so that only changes are logged; while it is
     * empty the position poll also logs each request.
     */
    private String m_lastHHMMSS= "";
    /**
     * Last current/next URI report logged, so an identical report is not logged again.
     */
    private String m_lastInfoString = "";
    /**
     * URL the renderer is taken to hold. play() compares it to decide on resuming,
     * sendCurrentTrack sets it for a current URI, and the URI poll overwrites it with what the
     * renderer reports.
     */
    private String m_lastUri = "";

    private void rememberUri(String i_uri)
    {
    }

    /**
     * True from a finished SetAVTransportURI for the current track until the state poll next sees
     * PLAYING.
     */
    private boolean m_transportSet = false;

    /**
     * Read by the waitForTrackChange thread to end its wait.
     */
    private boolean m_shuttingDown = false;

    /**
     * Sends the track the renderer should take next. For a gapless renderer that is the queue's
     * next track, set as NextURI while the current one keeps playing; otherwise it is the current
     * track, set as the main URI and then started with Play.
     */
    void sendCurrentTrack()
    {
        try
        {
            boolean gaplessRenderer = isGapless();

            // If gapless, then get the next track
            final com.talridex.usbplayernative.ESDTrackInfo currentInFileQueue = gaplessRenderer? m_playbackService.audioServer.getFileQueue().getNext() : m_playbackService.audioServer.getFileQueue().getCurrent();
            // Gapless with no next track means the queue ends here, so nothing is sent.
            if (gaplessRenderer && currentInFileQueue == null)
            {
                Progress.appendVerboseLog("sendTrackToUPnPRenderer: no next track");
                return;
            }

            if (!gaplessRenderer)
                startOffset = 0;

            final boolean isNext = gaplessRenderer;

            // The track must be registered with the file server before getTrackUrl, because the
            // URL is built from the key the server holds for it. The second argument is true only
            // when canDoMQA() returns 16.
            setupFileServerType(isNext, m_playbackService.audioServer.canDoMQA() == 16);

            final String address = getTrackUrl(currentInFileQueue);

            Progress.appendVerboseLog("sendTrackToUPnPRenderer: " + (isNext ? "next = " : "cur = ") + currentInFileQueue.getTitle()+", address = "+address);

            m_UPnPControlPoint.setTransportUri(address, isNext, currentInFileQueue, new FinishedCallback()
            {
                @Override
                public void onFinished()
                {
                    try
                    {
                        if (PreferenceManager.getDefaultSharedPreferences(m_playbackService).getBoolean("DenseNetworkLogging", false))
                            Progress.appendVerboseLog("setTransportURI OK, gaplessRenderer = " + isNext);

                        // Only a current URI is followed by Play; a next URI is picked up by the
                        // renderer when its current track ends.
                        if (!isNext)
                        {
                            m_transportSet = true;
                            m_UPnPControlPoint.play(new BooleanResultCallback()
                            {
                                @Override
                                public void onResult(boolean result)
                                {

                                }
                            });
                        }
                    }
                    catch (Exception e)
                    {
                        Progress.logE("", e);
                    }
                }
            },
            m_playbackService,
            new FinishedCallback()
            {
                @Override
                public void onFinished()
                {
                    m_gapless = false;
                }
            });

            // m_lastUri follows only the current URI, so a queued next URI never matches play()'s
            // resume check.
            if (!isNext)
            {
                m_lastUri = address;
                rememberUri(m_lastUri);
            }
        } catch (Exception e)
        {
            Progress.logE("sendCurrentInFileQueueToUPnPRenderer", e);
        }
    }

    /**
     * Posted to the main looper: announces a metadata change, queues the following track as
     * NextURI on a gapless renderer, then starts the polling cycle. On a gapless renderer with no
     * next track it returns before polling starts.
     */
    private void sendNextTrack()
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (m_playbackService.audioServer == null)
                        return;

                    m_playbackService.notifyChange("com.talridex.usbaudioplayershared.metachanged");

                    // Without gapless there is nothing to queue, and only the polling is started.
                    if (isGapless())
                    {
                        final com.talridex.usbplayernative.ESDTrackInfo info = m_playbackService.audioServer.getFileQueue().getNext();
                        if (info == null) {
                            Progress.appendVerboseLog("No second track in gapless UPnP");
                            return;
                        }

                        String address = getTrackUrl(info);
                        m_UPnPControlPoint.setTransportUri(address, true, info, new FinishedCallback() {
                            @Override
                            public void onFinished() {
                                if (PreferenceManager.getDefaultSharedPreferences(m_playbackService).getBoolean("DenseNetworkLogging", false))
                                    Progress.appendVerboseLog("setTransportURI OK for next track");
                            }
                        },
                        m_playbackService,
                        new FinishedCallback()
                        {
                            @Override
                            public void onFinished()
                            {
                                m_gapless = false;
                            }
                        });
                    }

                    // startPeriodicUpdates returns at once if the cycle is already marked as
                    // started.
                    startPeriodicUpdates();

                }
                catch (Exception e)
                {
                    Progress.logE("", e);
                }
            }
        });
    }

    /**
     * Start polling the UPnP for playback state
     */
    public void startPeriodicUpdates()
    {
        // The started flag is checked here on the calling thread but set later inside the posted
        // task.
        if (m_periodicStarted.get())
        {
            Logger.logVerbose("startPeriodicUpdates already started");
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Removing any pending step of an earlier cycle keeps only one chain queued on
                    // m_handler.
                    m_handler.removeCallbacks(m_updatePositionRunnable);
                    m_handler.removeCallbacks(m_updateTransportStateRunnable);
                    m_handler.removeCallbacks(m_updateCurrentAndNextUriRunnable);
                    Logger.logVerbose("startPeriodicUpdates");
                    m_periodicStarted.set(true);
                    // The cycle always begins with a position poll one interval (1000 ms) later.
                    m_handler.postDelayed(m_updatePositionRunnable, m_updateIntervalMs);
                } catch (Exception e)
                {
                    Progress.logE("startPeriodicUpdates", e);
                }
            }
        });
    }

    public void stopPeriodicUpdates()
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Queued steps are removed first. A step already waiting on a renderer answer
                    // cannot be removed, and the processing flags show whether one is.
                    m_handler.removeCallbacks(m_updatePositionRunnable);
                    m_handler.removeCallbacks(m_updateTransportStateRunnable);
                    m_handler.removeCallbacks(m_updateCurrentAndNextUriRunnable);

                    // With no step in flight the cycle is simply marked as stopped.
                    if (!m_positionProcessing.get() && !m_stateProcessing.get() && !m_uriProcessing.get())
                    {
                        Logger.logVerbose("Stopped periodicUpdates");
                        m_periodicStarted.set(false);
                    }
                    else
                    {
                        if (m_positionProcessing.get())
                            Logger.logVerbose("pos was processing!");
                        if (m_stateProcessing.get())
                            Logger.logVerbose("state was processing!");
                        if (m_uriProcessing.get())
                            Logger.logVerbose("uri was processing!");

                        Progress.appendVerboseLog("stopPeriodicUpdates");
                        // m_stopped makes the in-flight step skip scheduling its successor, which
                        // ends the chain.
                        m_stopped.set(true);
                        Thread t = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Waits at most 100 × 10 ms = 1 s for in-flight steps to
                                    // finish. It then clears m_stopped and the started flag
                                    // whether or not they did, so a later startPeriodicUpdates can
                                    // run.
                                    for (int i=0; i<100; i++)
                                    {
                                        Thread.sleep(10);
                                        if (!m_positionProcessing.get() && !m_stateProcessing.get() && !m_uriProcessing.get())
                                        {
                                            Logger.logVerbose("Stopped processing!");
                                            break;
                                        }
                                    }
                                    m_stopped.set(false);
                                    m_periodicStarted.set(false);
                                } catch (Exception e)
                                {
                                    Progress.logE("t upnp", e);
                                }
                            }

                        });
                        t.start();
                    }
                } catch (Exception e)
                {
                    Progress.logE("stopPeriodicUpdates", e);
                }
            }
        });
    }

    public void seek(long i_milliSeconds)
    {
        Progress.appendVerboseLog("UPnPHandler: seek!");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        final long milliSeconds = i_milliSeconds;

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (m_playbackService.audioServer == null)
                        return;

                    final boolean denseLog = PreferenceManager.getDefaultSharedPreferences(m_playbackService).getBoolean("DenseNetworkLogging", false);

                    if (denseLog)
                        Progress.appendVerboseLog("SEND SEEK, i_milliseconds = " + i_milliSeconds);

                    // Actions are fetched first so Seek is only sent directly when the renderer
                    // currently offers it; each listed action is logged.
                    m_UPnPControlPoint.getTransportActions(new UPnPControlPoint.TransportActionsCallback()
                    {
                        @Override
                        void onTransportActions(TransportAction[] i_actions)
                        {
                            for (TransportAction action : i_actions)
                            {
                                Progress.appendVerboseLog("Action available before seek: " + action);
                            }

                            boolean seekFound = false;
                            for (TransportAction action : i_actions)
                            {
                                if (action == TransportAction.Seek)
                                {
                                    seekFound = true;
                                    // The target is sent as whole seconds, truncating, so 95,999
                                    // ms becomes 95 s; jupnp's ModelUtil.toTimeString formats it.
                                    m_UPnPControlPoint.seek(ModelUtil.toTimeString(milliSeconds/1000), new BooleanResultCallback()
                                    {
                                        @Override
                                        public void onResult(boolean result) {
                                            try {
                                                if (!result)
                                                    Progress.appendErrorLog("Seek did not go ok, even if it was a valid action!");
                                                else {
                                                    Progress.appendVerboseLog("Seek OK");

                                                    // A successful seek restarts polling if it was off,
                                                    // for example after the position poll ended it while
                                                    // the engine was idle.
                                                    if (!m_periodicStarted.get())
                                                        startPeriodicUpdates();
                                                }
                                            } catch (Exception e) {
                                                Progress.logE("", e);
                                            }
                                        }
                                    });
                                    break;
                                }
                            }
                            // Without Seek in the list, the renderer is paused, its actions are
                            // logged again, and Seek is sent whatever it now lists. This path does
                            // not restart polling.
                            if (!seekFound)
                            {
                                Progress.appendVerboseLog("Seek wasn't a valid action, try pausing first");
                                m_UPnPControlPoint.pause(new FinishedCallback()
                                {
                                    @Override
                                    public void onFinished()
                                    {
                                        try
                                        {
                                            Progress.appendVerboseLog("pause called");

                                            m_UPnPControlPoint.getTransportActions(new UPnPControlPoint.TransportActionsCallback()
                                            {
                                                @Override
                                                void onTransportActions(TransportAction[] i_actions)
                                                {
                                                    for (TransportAction action : i_actions)
                                                    {
                                                        Progress.appendVerboseLog("Action available after pausing due to seek: " + action);
                                                    }

                                                    Progress.appendVerboseLog("Calling seek after pause");

                                                    m_UPnPControlPoint.seek(ModelUtil.toTimeString(milliSeconds/1000), new BooleanResultCallback()
                                                    {
                                                        @Override
                                                        public void onResult(boolean result) {
                                                            try {
                                                                if (!result)
                                                                    Progress.appendErrorLog("Seek did not go well either!");
                                                                else {
                                                                    Progress.appendVerboseLog("Seek after pause OK");
                                                                }
                                                            } catch (Exception e) {
                                                                Progress.logE("", e);
                                                            }
                                                        }
                                                    });
                                                }
                                            }, 0);
                                        }
                                        catch (Exception e)
                                        {
                                            Progress.logE("callPause", e);
                                        }
                                    }

                                });
                            }
                        }
                    }, 0);
                }
                catch (Exception e)
                {
                    Progress.logE("seek UPnPHandler", e);
                }
            }
        });
    }

    /**
     * Each flag is true while its polling step waits on the renderer; stopPeriodicUpdates reads
     * them to know whether a step is still in flight.
     */
    private AtomicBoolean m_positionProcessing = new AtomicBoolean(false);
    private AtomicBoolean m_stateProcessing = new AtomicBoolean(false);
    private AtomicBoolean m_uriProcessing = new AtomicBoolean(false);
    /**
     * Set by stopPeriodicUpdates while steps are in flight; each step checks it before scheduling
     * the next one.
     */
    private AtomicBoolean m_stopped = new AtomicBoolean(false);
    /**
     * True while periodic polling is running
     */
    private AtomicBoolean m_periodicStarted  = new AtomicBoolean(false);

    /**
     * First step of the polling cycle. It reads the renderer's position, updates
     * m_lastKnownMilliSeconds while PLAYING and detects a counter stuck at the end of the track,
     * then normally hands over to the transport state step 1 ms later.
     */
    private final Runnable m_updatePositionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Set before the request and cleared on the main looper after the answer, or in
                // the catch below, so the flag covers the whole round trip.
                m_positionProcessing.set(true);

                final boolean denseLog = PreferenceManager.getDefaultSharedPreferences(m_playbackService).getBoolean("DenseNetworkLogging", false);

                if (denseLog && m_lastHHMMSS.isEmpty())
                {
                    Progress.appendVerboseLog("Req pos");
                }
                m_UPnPControlPoint.getPositionInfo(new UPnPControlPoint.PositionInfoCallback()
                {
                    @Override
                    void onPositionInfo(PositionInfo i_positionInfo)
                    {
                        try
                        {
                            // When the engine is idle or no info came back, the position is left
                            // unchanged. Only both together end polling without scheduling the
                            // next step; either one alone lets the cycle go on.
                            if (!m_playbackService.isEnginePlaying() || i_positionInfo == null)
                            {
                                if (denseLog && i_positionInfo == null)
                                    Progress.appendVerboseLog("Pos info null");

                                if (!m_playbackService.isEnginePlaying() && i_positionInfo==null)
                                {
                                    Progress.appendVerboseLog("i_positionInfo == null, stopping periodic updates");
                                    m_positionProcessing.set(false);
                                    stopPeriodicUpdates();
                                    return;
                                }
                            }
                            else
                            {
                                String absTime = i_positionInfo.getAbsTime();
                                String relTime = i_positionInfo.getRelTime();

                                // RelTime is preferred. A renderer that leaves it null or
                                // 'NOT_IMPLEMENTED' is read from AbsTime instead.
                                String hhmmss = (relTime == null || relTime.contentEquals("NOT_IMPLEMENTED")) ? absTime : relTime;
                                if (relTime == null || relTime.contentEquals("NOT_IMPLEMENTED")) {
                                    if (denseLog)
                                        Progress.appendVerboseLog("--> SWITCH TO ABS");
                                }
                                if (denseLog)
                                {
                                    Progress.appendVerboseLog("abs = " + absTime + ", rel = " + relTime);

                                    // Only under dense logging: logs the time string when it
                                    // differs from the last one logged, or an error line when
                                    // either is null.
                                    if (hhmmss != null && m_lastHHMMSS != null)
                                    {
                                        if (m_lastHHMMSS != null && !hhmmss.contentEquals(m_lastHHMMSS))
                                        {

                                            Progress.appendVerboseLog(hhmmss);
                                            m_lastHHMMSS = hhmmss;
                                        }
                                    } else
                                        Progress.appendVerboseLog("ERROR: hhmmss = " + hhmmss + ", m_lastHHMMSS" + m_lastHHMMSS);
                                }

                                // A null or empty time string skips both the update and the stuck
                                // check.
                                if (hhmmss != null && hhmmss.length()>0)
                                {
                                    // Get seconds since midnight to single out how far into the track we are
                                    DateFormat df = new SimpleDateFormat("HH:mm:ss");
                                    long last_pos = 0;
                                    try
                                    {
                                        // The string is parsed as a time of day and split back
                                        // into fields, e.g. '01:02:03' gives 3·1000 + 2·60,000 +
                                        // 1·3,600,000 = 3,723,000 ms.
                                        Date reference = df.parse(hhmmss);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(reference);
                                        int hours = calendar.get(Calendar.HOUR_OF_DAY);
                                        int minutes = calendar.get(Calendar.MINUTE);
                                        int seconds = calendar.get(Calendar.SECOND);
                                        final long milliSeconds = seconds * 1000 + minutes * 60 * 1000 + hours * 3600 * 1000;

                                        // The position is only stored while PLAYING. last_pos
                                        // keeps the previous reading so the two can be compared;
                                        // in any other state, or on a parse failure, last_pos
                                        // stays 0.
                                        if (m_transportState == TransportState.PLAYING)
                                        {
                                            last_pos = m_lastKnownMilliSeconds;
                                            m_lastKnownMilliSeconds = milliSeconds;
                                        }
                                    } catch (Exception i_e)
                                    {
                                        Progress.logE("Pos failure " + hhmmss, i_e);
                                    }
                                    // Stuck test: two readings in a row are equal and above 1 s,
                                    // the state is PLAYING, gapless is off, and the position has
                                    // reached the track length in whole seconds. For a 200 s
                                    // track, two readings of 200,500 ms give 200 ≥ 200 and count
                                    // as stuck; 150,000 ms twice does not.
                                    if (last_pos == m_lastKnownMilliSeconds && m_playbackService.audioServer != null && m_transportState == TransportState.PLAYING && !m_gapless && last_pos > 1000)
                                    {
                                        final com.talridex.usbplayernative.ESDTrackInfo info = m_playbackService.audioServer.getFileQueue().getCurrent();
                                        if (info != null && info.getDuration() > 4 && (m_lastKnownMilliSeconds/1000 >= (long)info.getDuration()))
                                        {
                                            Progress.appendVerboseLog("Renderer is stuck at same time " + hhmmss);

                                            // Nothing happens while m_transportSet is true or the
                                            // engine is not playing.
                                            if (m_playbackService.isEnginePlaying() && !m_transportSet)
                                            {
                                                if (denseLog)
                                                    Progress.appendVerboseLog("Pause because counter stuck");
                                                m_playbackService.pausePlayback();

                                                if (m_playbackService.audioServer != null)
                                                {
                                                    Progress.appendVerboseLog("Stuck: onCompletion");

                                                    // The engine is paused, the track is completed in
                                                    // the queue, and waitForTrackChange sends the next
                                                    // one once the queue moves.
                                                    m_playbackService.onCompletionImpl(info, null, info.getID(), true);
                                                    waitForTrackChange(info);

                                                    m_positionProcessing.set(false);

                                                    Progress.appendVerboseLog("Stuck: call update pos");
                                                    // This path skips the state and URI steps and goes
                                                    // straight to the next position poll after one
                                                    // interval.
                                                    m_handler.postDelayed(m_updatePositionRunnable, m_updateIntervalMs);

                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (Exception e2)
                        {
                            Progress.logE("UPnP m_updatePositionRunnable1", e2);
                        }

                        // Scheduling goes through the main looper, where the flag is cleared and
                        // the state step is posted 1 ms later unless m_stopped is set.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    m_positionProcessing.set(false);
                                    if (m_stopped.get())
                                        Progress.appendVerboseLog("Not sending m_updateTransportStateRunnable, because stopped flag!");
                                    else
                                        m_handler.postDelayed(m_updateTransportStateRunnable, 1);
                                } catch (Exception e) {
                                    Progress.logE("m_updateTransportStateRunnable", e);
                                }
                            }
                        });

                    }
                });
            } catch (Exception e)
            {
                Progress.logE("m_updatePositionRunnable", e);
                m_positionProcessing.set(false);
            }
        }
    };

    /**
     * Sends the next track once the queue's current entry differs from oldInfo. File name and
     * CD-frame offset are both compared, so two tracks in one file count as different. A playing
     * engine gets sendCurrentTrack; an idle one gets startPlayback.
     */
    public void waitForTrackChange(final com.talridex.usbplayernative.ESDTrackInfo oldInfo)
    {
        if (m_playbackService == null || m_playbackService.audioServer == null ) {
            Progress.appendVerboseLog("return in waitForChangeInCurrentFileQueue because null");
            return;
        }

        final int oldOffsetInFile = oldInfo.getOffsetCDFramesInFile();
        final com.talridex.usbplayernative.ESDTrackInfo currentInFileQueue = m_playbackService.audioServer.getFileQueue().getCurrent();
        final boolean denseLog = PreferenceManager.getDefaultSharedPreferences(m_playbackService).getBoolean("DenseNetworkLogging", false);

        // Queue still unchanged: the check is repeated on a background thread.
        if (currentInFileQueue != null && currentInFileQueue.getFileName().contentEquals(oldInfo.getFileName()) && currentInFileQueue.getOffsetCDFramesInFile() == oldOffsetInFile)
        {
            if (denseLog)
                Progress.appendVerboseLog("waitForChangeInCurrentFileQueue: Go thread, i_oldFileName = " + oldInfo.getFileName() + ", oldOffsetInFile = "+oldOffsetInFile);

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Counts from 40 down to 0 inclusive, which is 41 checks 150 ms apart, about 6
                    // s in all; a null current entry counts as unchanged. The loop also ends if
                    // the audio server goes away or shutdown has begun.
                    int i = 40;
                    while (i >= 0) {
                        if (m_playbackService.audioServer == null || m_shuttingDown) {
                            break;
                        }
                        com.talridex.usbplayernative.ESDTrackInfo newInfo = m_playbackService.audioServer.getFileQueue().getCurrent();
                        if (newInfo == null || (newInfo.getFileName().contentEquals(oldInfo.getFileName()) && newInfo.getOffsetCDFramesInFile() == oldOffsetInFile)) {
                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            i--;
                            continue;
                        }
                        else
                        {
                            // A changed entry with an empty file name is logged and nothing is
                            // sent.
                            if (newInfo.getFileName().length() > 0) {
                                if (denseLog)
                                    Progress.appendVerboseLog("---> waitForChangeInCurrentFileQueue: YES! new track is present in FileQueue! isplaying = " + m_playbackService.isEnginePlaying());
                                if (m_playbackService.isEnginePlaying()) {
                                    sendCurrentTrack();
                                } else {
                                    m_playbackService.startPlayback();
                                }
                            } else {
                                Progress.appendVerboseLog("---> FileQueue changed but no new track");
                            }

                            break;
                        }
                    }
                    // Logged after the counter ran out without a change being seen.
                    if (i <= 0)
                    {
                        Progress.appendVerboseLog("NOO! Track was never renewed!");
                    }
                }
            },"waitForChangeInCurrentFileQueue");
            t.start();
        }
        else
        {
            // The queue has already moved, so the track is sent at once without a thread.
            if (currentInFileQueue!=null && (!currentInFileQueue.getFileName().contentEquals(oldInfo.getFileName()) || currentInFileQueue.getOffsetCDFramesInFile() != oldOffsetInFile))
            {
                if (currentInFileQueue.getFileName().length() > 0) {
                    if (denseLog)
                        Progress.appendVerboseLog("---> waitForChangeInCurrentFileQueue: YES! new track is present in FileQueue! isplaying = " + m_playbackService.isEnginePlaying());
                    if (m_playbackService.isEnginePlaying()) {
                        sendCurrentTrack();
                    } else {
                        m_playbackService.startPlayback();
                    }
                } else {
                    Progress.appendVerboseLog("---> FileQueue changed but no new track");
                }

            }
            else
            {
                // Reached when the queue has no current entry at all.
                Progress.appendErrorLog("waitForChangeInCurrentFileQueue error");
            }
        }
    }

    /**
     * Second step of the cycle. It reads the transport state, compares it with the previous
     * m_transportState to react to transitions, stores the new state, then posts the URI step 1 ms
     * later.
     */
    private final Runnable m_updateTransportStateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Cleared on the main looper after the answer, or in the catch below if the
                // request itself throws.
                m_stateProcessing.set(true);

                final boolean denseLog = PreferenceManager.getDefaultSharedPreferences(m_playbackService).getBoolean("DenseNetworkLogging", false);

                // Remember playback state
                m_UPnPControlPoint.getTransportState(new UPnPControlPoint.TransportStateCallback()
                {
                    @Override
                    void onTransportState(TransportState i_state)
                    {
                        try
                        {
                            if (denseLog && i_state != m_transportState)
                            {
                                Progress.appendVerboseLog("i_state = " + i_state);
                            }
                            // A move into STOPPED or PAUSED_PLAYBACK from any other state, the
                            // initial CUSTOM included, is handled as the renderer having stopped
                            // on its own, unless a new URI is being started.
                            if ((i_state == TransportState.STOPPED || i_state == TransportState.PAUSED_PLAYBACK)
                                    && (m_transportState != TransportState.STOPPED && m_transportState != TransportState.PAUSED_PLAYBACK))
                            {
                                if (denseLog)
                                    Progress.appendVerboseLog("State changed! i_state = "+i_state);

                                if (m_playbackService.isEnginePlaying() && !m_transportSet)
                                {
                                    if (denseLog)
                                        Progress.appendVerboseLog("Pause because changed state, m_lastKnownMilliSeconds = "+m_lastKnownMilliSeconds);
                                    // The engine is paused so that its state follows the
                                    // renderer's.
                                    m_playbackService.pausePlayback();

                                    if (!m_gapless && m_playbackService.audioServer != null)
                                    {
                                        com.talridex.usbplayernative.ESDTrackInfo currentInFileQueue = m_playbackService.audioServer.getFileQueue().getCurrent();
                                        if (currentInFileQueue != null)
                                        {
                                            // End-of-track test: within 3 s of the duration, or no
                                            // position read at all. For a 200 s track, 197,500 ms
                                            // gives 197.5 ≥ 197 and moves to the next track;
                                            // 150,000 ms only logs the values. Gapless mode skips
                                            // this, since the URI step handles its switches.
                                            if (((((double) m_lastKnownMilliSeconds) / 1000.0) >= (currentInFileQueue.getDuration() - 3)) || (m_lastKnownMilliSeconds==0))
                                            {
                                                if (denseLog)
                                                    Progress.appendVerboseLog("Pos beyond end after stop, switch to new track. queue pos = "+m_playbackService.queue.getCurrentPosition()+", qs = "+m_playbackService.queue.getQueueSize());
                                                m_playbackService.onCompletionImpl(currentInFileQueue, null, currentInFileQueue.getID(), true);
                                                waitForTrackChange(currentInFileQueue);
                                            }
                                            else
                                            {
                                                Progress.appendErrorLog("m_lastKnownMilliSeconds = "+m_lastKnownMilliSeconds);
                                                Progress.appendErrorLog("currentInFileQueue.getDuration() = "+currentInFileQueue.getDuration());
                                                Progress.appendErrorLog("(((double) m_lastKnownMilliSeconds) / 1000.0) = "+(((double) m_lastKnownMilliSeconds) / 1000.0));
                                            }
                                        }
                                        else
                                            Progress.appendErrorLog("No currentInFileQueue!");
                                    }
                                }
                            }
                            else if (i_state == TransportState.PLAYING && (m_transportState == TransportState.STOPPED || m_transportState == TransportState.PAUSED_PLAYBACK || m_transportState == TransportState.CUSTOM))
                            {
                                // Playback resumed on the renderer from stopped, paused or the
                                // initial state, so listeners are told to refresh metadata.
                                m_playbackService.notifyChange("com.talridex.usbaudioplayershared.metachanged");
                            }
                            // Any PLAYING report ends the new-URI phase. If the engine is idle,
                            // the engine side of UPnP playback is started so both agree.
                            if (i_state == TransportState.PLAYING)
                            {
                                m_transportSet = false;

                                if (!m_playbackService.isEnginePlaying())
                                    m_playbackService.startUpnpPlayback();
                            }
                        } catch (Exception e2) {
                            Progress.logE("UPnP m_updateTransportStateRunnable2", e2);
                        }

                        // Stored after the checks, which need the previous value, and outside the
                        // try so an exception above still records it.
                        m_transportState = i_state;

                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    m_stateProcessing.set(false);
                                    if (m_stopped.get())
                                        Logger.logError("Not sending m_updateCurrentAndNextUriRunnable, because stopped flag!");
                                    else
                                        m_handler.postDelayed(m_updateCurrentAndNextUriRunnable, 1);
                                } catch (Exception e) {
                                    Progress.logE("m_updateTransportStateRunnable", e);
                                }
                            }
                        });

                    }
                });
            }
            catch (Exception e)
            {
                Progress.logE("m_updateTransportStateRunnable", e);
                m_stateProcessing.set(false);
            }
        }
    };

    /**
     * Third step of the cycle. In gapless mode it reads the renderer's current and next URIs and
     * maps the current one back to a queue track, which shows when the renderer has moved on by
     * itself; the file queue is then advanced to match. Afterwards it schedules the next position
     * poll, and a failed query does the same through the failure callback.
     */
    private final Runnable m_updateCurrentAndNextUriRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Cleared on the main looper after the answer or failure, or in the catch below.
                m_uriProcessing.set(true);

                final boolean denseLog = PreferenceManager.getDefaultSharedPreferences(m_playbackService).getBoolean("DenseNetworkLogging", false);

                m_UPnPControlPoint.getCurrentAndNextUri(new UPnPControlPoint.UriInfoCallback()
                {
                    @Override
                    void onUriInfo(String i_currentUri, String i_nextUri)
                    {
                        boolean callPositionInfoAgain = true;
                        try
                        {
                            if (denseLog)
                            {
                                String info = "Cur renderer = " + i_currentUri + ", next = " + i_nextUri;
                                if (!m_lastInfoString.contentEquals(info))
                                {
                                    Progress.appendVerboseLog(info);
                                    m_lastInfoString = info;
                                }
                            }

                            // Prefix of the URLs the local file server hands out. It is built the
                            // same way as in getTrackUrl, from the Wi-Fi address and the server
                            // port.
                            String baseUrl = "http://" + AppUtils.getWifiIpAddress(m_playbackService) + ":" + m_fileServer.getPort() + "/";

                            if (m_gapless) {
                                if (i_currentUri != null && i_currentUri.length() > 0) {
                                    final com.talridex.usbplayernative.ESDTrackInfo info;
                                    // Own URL: the rest is URL-decoded, reversing URLEncoder in
                                    // getTrackUrl, to get the key. Any other http URL is a direct
                                    // track URL and is looked up by file name.
                                    if (i_currentUri.startsWith(baseUrl)) {
                                        String fileUUID = URLDecoder.decode(i_currentUri.substring(baseUrl.length()), "utf-8");
                                        info = m_fileServer.findTrackByUuid(fileUUID);
                                    }
                                    else if (i_currentUri.startsWith("http"))
                                    {
                                        info = m_fileServer.findTrackByFileName(i_currentUri);
                                    }
                                    else
                                        info = null;

                                    if (info != null) {
                                        final com.talridex.usbplayernative.ESDTrackInfo currentInFileQueue = m_playbackService.audioServer.getFileQueue().getCurrent();
                                        // The renderer is on a different file than the queue's
                                        // current one. If that file is the queue's next, the
                                        // renderer has taken the NextURI, so the queue is advanced
                                        // and the old track completed.
                                        if (currentInFileQueue != null && !currentInFileQueue.getFileName().contentEquals(info.getFileName())) {
                                            if (denseLog)
                                                Progress.appendVerboseLog("Different file! info = " + info.getFileName() + " -> should send next uri");

                                            com.talridex.usbplayernative.ESDTrackInfo nextInQueue = m_playbackService.audioServer.getFileQueue().getNext();
                                            if (nextInQueue != null && nextInQueue.getFileName().contentEquals(info.getFileName())) {
                                                if (denseLog)
                                                    Progress.appendVerboseLog("Switched to next in queue");

                                                // Move to next track in internal file queue
                                                m_playbackService.audioServer.getFileQueue().setNextToCurrent();

                                                m_playbackService.onCompletionImpl(currentInFileQueue, null, currentInFileQueue.getID(), true);

                                                 // After advancing, polling continues when the new
                                                 // current track is the last in the queue; otherwise
                                                 // the cycle is not rescheduled from here.
                                                 if (m_playbackService.audioServer.getFileQueue().getCurrent() != null && m_playbackService.audioServer.getFileQueue().getNext() == null)
                                                {
                                                    Progress.appendVerboseLog("UPnP: Last track in queue, don't stop periodic updates");
                                                }
                                                else
                                                    callPositionInfoAgain = false;
                                            }
                                        }
                                    } else {
                                        Progress.appendErrorLog("ESDTrackInfo not found for " + ESDHTTPClient.cleanURL(i_currentUri));
                                    }

                                } else {
                                    // An empty current URI in gapless mode is handled as the
                                    // renderer having finished. The current track is completed,
                                    // polling is not rescheduled from here, and waitForTrackChange
                                    // sends the next one.
                                    if (denseLog)
                                        Progress.appendVerboseLog("Current is null, queueing next track");

                                    // Current null, queue next track
                                    final com.talridex.usbplayernative.ESDTrackInfo currentInFileQueue = m_playbackService.audioServer.getFileQueue().getCurrent();
                                    if (currentInFileQueue != null)
                                    {
                                        if (denseLog)
                                            Progress.appendVerboseLog("currentInFileQueue = "+currentInFileQueue.getTitle());

                                        m_playbackService.onCompletionImpl(currentInFileQueue, null, currentInFileQueue.getID(), true);

                                        callPositionInfoAgain = false;

                                        waitForTrackChange(currentInFileQueue);
                                    }
                                }

                            }

                            // m_lastUri follows the renderer's report in every mode, even when it
                            // is null or empty.
                            m_lastUri = i_currentUri;
                            rememberUri(m_lastUri);

                        } catch (Exception e2)
                        {
                            Progress.logE("UPnP m_updateCurrentAndNextUriRunnable", e2);
                        }

                        // The next position poll comes one interval later unless m_stopped is set;
                        // when the cycle ends here, only the flag is cleared.
                        if (callPositionInfoAgain)
                        {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        m_uriProcessing.set(false);
                                        if (m_stopped.get())
                                            Progress.appendVerboseLog("Not sending m_updatePositionRunnable, because stopped flag!");
                                        else
                                            m_handler.postDelayed(m_updatePositionRunnable, m_updateIntervalMs);
                                    } catch (Exception e) {
                                        Progress.logE("m_updateCurrentAndNextUriRunnable", e);
                                    }
                                }
                            });
                        }
                        else
                            m_uriProcessing.set(false);
                    }
                },
                new FinishedCallback()  // i_failureCallback
                {
                    @Override
                    public void onFinished()
                    {
                        try
                        {
                            // On a failed query the flag is cleared and polling goes on with the
                            // next position poll after one interval, unless stopped.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try {
                                        m_uriProcessing.set(false);
                                        if (m_stopped.get())
                                            Progress.appendVerboseLog("Not sending m_updatePositionRunnable, because stopped flag!");
                                        else {
                                            Progress.appendVerboseLog("Requesting m_updatePositionRunnable after failure of m_updateCurrentAndNextUriRunnable");
                                            m_handler.postDelayed(m_updatePositionRunnable, m_updateIntervalMs);
                                        }
                                    } catch (Exception e) {
                                        Progress.logE("m_updateCurrentAndNextUriRunnable", e);
                                    }
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            Progress.logE("", e);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                Progress.logE("m_updateCurrentAndNextUriRunnable", e);
                m_uriProcessing.set(false);
            }
        }
    };

    public UPnPStreamOutputDevice getStreamOutputDevice()
    {
        // Null without an audio server, file queue or current track; otherwise the audio server's
        // output device for the current track.
        if (m_playbackService.audioServer == null || m_playbackService.audioServer.getFileQueue()==null)
            return null;

        com.talridex.usbplayernative.ESDTrackInfo info = m_playbackService.audioServer.getFileQueue().getCurrent();
        if (info != null)
            return m_playbackService.audioServer.getUPnPStreamOutputDeviceForESDTrackInfo(info);

        return null;
    }

    public int getCurrentRate(com.talridex.usbplayernative.ESDTrackInfo info)
    {
        // Sample rate the file server has for this track.
        return m_fileServer.getSampleRateFor(info);
    }

    public UPnPFileServer.ServeInfo getServedFile(com.talridex.usbplayernative.ESDTrackInfo info)
    {
        // The file server's serve entry for this track.
        return m_fileServer.findServeInfo(info);
    }

    long getPosition()
    {
        // The last position stored while the renderer was PLAYING, in ms.
        return m_lastKnownMilliSeconds;
    }

    /**
     * Registers a track with the file server and chooses how it is served. It returns 1 when the
     * file itself is served or its direct URL is added, and 0 when it is served as a 'wav' stream.
     * It returns -1 when nothing was registered: a next track asked for without gapless, no track,
     * no renderer or no matching queue item. For the current track it also sets the engine's
     * output sample rate.
     */
    int setupFileServerType(boolean i_setupNextDevice, final boolean i_dsdOutput)
    {
        final com.talridex.usbplayernative.ESDTrackInfo pti;
        if (!i_setupNextDevice)
            pti = m_playbackService.audioServer.getFileQueue().getCurrent();
        else if (m_gapless)
            pti = m_playbackService.audioServer.getFileQueue().getNext();
        else
            return -1;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_playbackService);
        final boolean denseLog = sharedPref.getBoolean("DenseNetworkLogging",false);

        if (pti!=null && m_UPnPControlPoint.getDevice()!=null)
        {
            if (denseLog)
                Progress.appendVerboseLog("setupFileServerType for " +pti.getTitle() +", "+ ESDHTTPClient.cleanURL(pti.getFileName()));

            String udn = m_UPnPControlPoint.getDevice().getIdentity().getUdn().toString();
            boolean sendDsdAsPcm = sharedPref.getBoolean(udn + "|||SendDSDAsPCM", false);
            boolean isMQADecoder = sharedPref.getBoolean(udn + "|||IsMQADecoder", false);
            // BitPerfect is the starting point; each check below can only turn serving off, never
            // on.
            boolean serveFile = sharedPref.getBoolean(udn + "|||BitPerfect", false);
            boolean isProxy = sharedPref.getBoolean(udn + "|||Proxy", false);

            // Per-renderer cap in Hz, 192000 unless set; 0 or less disables the cap.
            int maxSampleRate = sharedPref.getInt(udn + "|||LimitSampleRate", 192000);

            String fileName = pti.getFileName();
            String ext = AppUtils.getFileExtension(fileName);
            if (serveFile)
            {
                // Check whether the file itself can be served
                if ((ext.toLowerCase().contentEquals("dff") || ext.toLowerCase().contentEquals("dsf") || ext.toLowerCase().contentEquals("dsd")))
                {   // DSD
                    // DSD files are served as they are, except when the renderer is set to take
                    // DSD as PCM or supportsDsd() is false.
                    if (sendDsdAsPcm || !supportsDsd())
                    {
                        serveFile = false;
                    }
                }
                else // non-DSD
                {
                    // For a non-DSD file, serving is turned off in these cases: shouldDM says so
                    // and the renderer is not marked as an MQA decoder; the file is 'iso'; the
                    // rate is above the cap; the track has a CD-frame duration; or proxy mode is
                    // on. A 96 kHz FLAC with the default cap, no CD-frame duration and no proxy
                    // stays served.
                    if (!isMQADecoder && m_playbackService.audioServer.shouldDM(pti))
                        serveFile = false;
                    else if (ext.toLowerCase().contentEquals("iso"))
                        serveFile = false;

                    if (maxSampleRate > 0 && pti.getSampleRate() > maxSampleRate)
                        serveFile = false;

                    if (pti.getDurationCDFrames() > 0)
                        serveFile = false;

                    if (isProxy)
                        serveFile = false;
                }
            }

            Progress.appendVerboseLog("serveFile = "+serveFile+" for "+pti.getTitle()+", maxSampleRate = "+maxSampleRate+", info.getSampleRate() = "+pti.getSampleRate());

            if (!i_setupNextDevice)
            {
                // Set sample rate as appropriate based on setting above
                if (!i_dsdOutput)
                    AudioServer.setSampleRate(48000);
                else {
                    // With i_dsdOutput the track's own rate is used, capped, so 352,800 Hz with
                    // the default cap becomes 192,000. Without i_dsdOutput the rate is fixed at
                    // 48,000.
                    if (maxSampleRate > 0 && pti.getSampleRate() > maxSampleRate)
                        AudioServer.setSampleRate(maxSampleRate);
                    else
                        AudioServer.setSampleRate(pti.getSampleRate());
                }
            }

            // The file itself is only served when outputting DSD
            if (!i_dsdOutput && serveFile)
            {
                serveFile = false;
            }

            // The queue item is what the file server stores. A track not found in the queue is not
            // registered and gives -1.
            MediaQueue.QueueItem queueItem = m_playbackService.getQueue().findQueueItem(pti);
            if (queueItem!=null)
            {
                if (serveFile)
                {
                    // Local files are registered under their own extension for direct serving;
                    // http tracks are added as direct URLs.
                    if (!pti.getFileName().startsWith("http"))
                    {
                        m_fileServer.addServeInfo(queueItem, ext, true);
                    }
                    else
                    {
                        m_fileServer.addTrack(queueItem);
                        if (denseLog)
                            Progress.appendVerboseLog("Add direct URL "+ESDHTTPClient.cleanURL(queueItem.trackInfo.getFileName()));
                    }

                    return 1;
                }
                else
                {
                    // Any track not served directly is registered as a 'wav' stream with the flag
                    // false.
                    m_fileServer.addServeInfo(queueItem, "wav", false);
                    return 0;
                }
            }
        }
        else
        {
            Progress.appendErrorLog("setupFileServerType called with null ESDTrackInfo");
        }

        return -1;
    }

    String getTrackUrl(final com.talridex.usbplayernative.ESDTrackInfo track)
    {
        if (track==null)
            return "";

        try
        {
            String key = m_fileServer.findServeKey(track);
            if (key.length()==0)
                return track.getFileName();
            else
            {
                String url = "http://" + AppUtils.getWifiIpAddress(m_playbackService) + ":" + m_fileServer.getPort() + "/" + URLEncoder.encode(key, "utf-8");
                return url;
            }
        } catch (Exception e)
        {
            Progress.logE("",e);
        }

        return "";
    }

    /**
     * Single control point created in the constructor; every renderer request in this class goes
     * through it.
     */
    private final UPnPControlPoint m_UPnPControlPoint;

    /**
     * Renderer volume in percent. It is -1 until queryVolume returns, which makes decreaseVolume
     * do nothing until then.
     */
    int m_volume = -1;

    /**
     * Local HTTP server that holds the serve registrations and answers the renderer's requests for
     * track URLs.
     */
    private final UPnPFileServer m_fileServer;

    /**
     * Last known transport state of the renderer
     */
    private TransportState m_transportState = TransportState.CUSTOM;

    /**
     * True when gapless playback is used for the current renderer
     */
    private boolean m_gapless = false;

}
