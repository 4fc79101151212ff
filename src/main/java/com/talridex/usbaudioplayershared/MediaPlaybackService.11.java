package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.talridex.usbplayernative.AudioDevice;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IVolumeControllerVector;
import java.io.File;
import java.util.Vector;

/**
 * Service that handles media playback.
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat {

    public SharedPreferences preferences;
    private long idleStartTime = 0;

    public MediaQueue queue;
    public LocalDatabase library;

    private FinishedCallback callback = null;
    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;
    public MultiPlayer multiPlayer;
    public boolean paused = false;
    public boolean isInBackground = false;
    public volatile boolean isStopping = false;

    DlnaUpnpService.UpnpManager audioFocusHelper = null;
    AudioManager audioManager;
    MediaSessionCompat mediaSession;
    private AudioFocusRequest audioFocusRequest = null;

    enum PlaybackType {PT_NONE, PT_ANDROID, PT_ALSA, PT_USB}

    PlaybackType playbackType = PlaybackType.PT_NONE;

    // Wake lock that we'll hold when playing music.
    PowerManager.WakeLock wakeLock = null;

    // Wifi lock, released when the service is destroyed.
    WifiManager.WifiLock wifiLock = null;

    private int currentIndex = -1;
    private boolean autoPlay = false;
    private AudioDeviceRemovalCallback deviceCallback = null; // audio device callback, API 23+

    TransportThread audioThread;
    TrackInfoFillThread audioOutput;
    TidalDatabase tidalDatabase;

    boolean bitPerfect = false;

    AudioServer audioServer = null;

    UsbDeviceManager usbDeviceManager = null;

    boolean started = false;

    private SettingsObserver settingsObserver = null;

    private final Handler handler = new Handler();

    boolean autoPlay2 = false;

    // Forwards audio focus changes to the focus handler
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are posted to focusHandler, so they are handled on that handler's
            // thread rather than inside the callback. The change value travels as arg1.
            MediaPlaybackService.this.focusHandler.obtainMessage(4, focusChange, 0).sendToTarget();
        }
    };

    private final Handler handler2 = new Handler();
    private final Handler mainHandler = new Handler();

    private long lastCommandTime = 0;
    long startTime = 0;
    boolean gapless = false;

    private final Vector<MediaModel> activeLoaders = new Vector<>();

    String recentlyAddedAlbumsRootId = "ROOT_RECENTLY_ADDED_ALBUMS";
    String veltabexMyPlaylistsId = "VELTABEX_MY_PLAYLISTS";
    String veltabexPlaylistsId = "VELTABEX_PLAYLISTS";
    String veltabexAlbumIdKey = "VELTABEX_ALBUM_ID";

    /**
     * The handler is created and registered with the audio server only once. Failures are logged
     * and not rethrown.
     */
    void createUPnPHandler() {
        try {
            if (upnpHandler == null) {
                upnpHandler = new UPnPHandler(this);
                audioServer.setUPnPHandlerObject(upnpHandler);
            }
        } catch (Exception e) {
            Progress.logE("Failed to create m_UPnPHandler", e);
        }
    }

    /**
     * The user is not asked here. A flag is stored for the UI instead: 1 when background use is
     * restricted (API 28+), 2 when only battery optimisation applies. Restriction takes
     * precedence. On API < 23, or when neither applies, nothing is written and any earlier value
     * stays.
     */
    void askForBatteryOptimisationExemption() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            int sdkInt = Build.VERSION.SDK_INT;

            if (sdkInt >= 23) {
                boolean isExcluded = pm.isIgnoringBatteryOptimizations(getPackageName());
                boolean restricted = false;

                if (sdkInt >= Build.VERSION_CODES.P) {
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                    if (am != null) {
                        restricted = am.isBackgroundRestricted();
                    }
                }

                if (!isExcluded || restricted) {
                    SharedPreferences.Editor editor = this.preferences.edit();
                    int msgID = 2;
                    if (restricted) {
                        msgID = 1;
                    }
                    editor.putInt("AskTurnOffBatteryOptimisation", msgID);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            Progress.logE("askUserForIgnoreBatteryOptimisationNextActivityStartTime", e);
        }
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        try {
            // The preference defaults to true. The queue is saved before stopping so it survives
            // the service. The service stops only when no activity instance is alive.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("StopOnTaskRemoved", true)) {
                Progress.appendVerboseLog("onTaskRemoved");
                queue.saveQueue(this);
                if (ScreenSlidePagerActivity.m_activity == null) {
                    Progress.appendVerboseLog("onTaskRemoved stop!");
                    stopForeground(true);
                    stopSelf();
                }
            } else {
                Progress.appendVerboseLog("onTaskRemoved, but block by prefs");
            }
        } catch (Exception e) {
            Progress.logE("onTaskRemoved", e);
        }
    }

    /**
     * Handles playback commands sent by intent.
     */
    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The latest start id is kept so that stopSelf(currentIndex) in onUnbind stops the service
        // only if no newer start request has arrived since; stopSelf(int) is ignored when the id
        // is not the most recent one.
        currentIndex = startId;

        // Any incoming command cancels a pending delayed stop, so the service is not stopped while
        // the command is being handled.
        delayedStopHandler.removeCallbacksAndMessages(null);

        if (intent != null) {
            String intentAction = intent.getAction();
            String command = intent.getStringExtra("command");

            if ("next".equals(command)
                    || "com.talridex.usbaudioplayershared.musicservicecommand.next".equals(intentAction)) {
                Progress.appendVerboseLog("CMD NEXT!");
                playNextTrack(true);

            } else if ("previous".equals(command)
                    || "com.talridex.usbaudioplayershared.musicservicecommand.previous".equals(intentAction)) {
                if (getPlaybackPosition() < 5000)
                    clearQueue();
                else
                    seekTo(0);
            } else if ("togglepause".equals(command)
                    || "com.talridex.usbaudioplayershared.musicservicecommand.togglepause".equals(intentAction)) {
                if (isEnginePlaying()) {
                    pausePlayback();
                    // autoPlay is cleared on a user pause because onUnbind only considers stopping
                    // when nothing plays and autoPlay is false.
                    autoPlay = false;
                } else {
                    // When the USB device has to be reopened, playback starts from the USB
                    // initialization path, so playWhenInitialized runs only when no reopen is
                    // underway.
                    if (!reopenUsbOnUserReturn("CMD TOGGLE PAUSE2")) {
                        playWhenInitialized();
                    }
                }
                updateNotification2();
            } else if ("pause".equals(command)
                    || "com.talridex.usbaudioplayershared.musicservicecommand.pause".equals(intentAction)) {
                pausePlayback();
                autoPlay = false;
            } else if ("play".equals(command)) {
                if (!reopenUsbOnUserReturn("CMD PLAY 2")) { // otherwise plays after USB is opened fine
                    // Starting while a sub queue loads would play a stale current track. The flag
                    // makes the loader start playback once it completes.
                    if (!queue.loadingQueue) // we are still loading a sub queue
                        startPlayback();
                    else {
                        queue.requestPlayAfterLoad = true; // plays when finished loading
                    }
                }
            } else if ("stop".equals(command)) {
                pausePlayback();
                autoPlay = false;
                seekTo(0);
            } else if ("com.talridex.usbaudioplayershared.musicservicecommand.exit".equals(intentAction)) {
                Progress.appendLog("EXIT_ACTION");

                exitApp();
            }

            // A start intent with neither an action nor a command extra only brings up the ongoing
            // notification.
            if (intentAction == null && command == null) {
                startOngoingNotification();
            }
        }

        // Every command restarts the one-minute (60 * 1000 = 60,000 ms) stop countdown. Removing
        // pending messages first keeps at most one stop message queued, so a burst of commands
        // never stacks several stops.
        delayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = delayedStopHandler.obtainMessage();
        delayedStopHandler.sendMessageDelayed(msg, 1000 * 60);

        // The service is not restarted automatically once killed
        return START_NOT_STICKY;
    }

    /**
     * Drops pending sleep timer messages and resets idleStartTime to 0.
     */
    void cancelIdleTimer() {
        sleepTimerHandler.removeCallbacksAndMessages(null);
        idleStartTime = 0;
    }

    /**
     * Sets the flag that makes the next onRebind skip the USB device scan, and records the time.
     */
    void markUnbound() {
        startTime = System.currentTimeMillis();
        gapless = true;
    }

    /**
     * Called when all clients have disconnected from a particular interface published by the service.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onUnbind(Intent intent) {
        // Stopping is only considered when idle: nothing playing and no pending autoplay.
        // Returning true asks for onRebind on the next client connection. Returning false for
        // media browser clients means onRebind is not called for them.
        if (!isEnginePlaying() && !autoPlay) {
            if (intent != null && intent.getAction() != null) {
                String act = intent.getAction();
                if (act.contentEquals("android.media.browse.MediaBrowserService")) {
                    if (isCarUiMode()) {
                        DebugLog.logError("Was car ui mode!");
                        // The queue is saved only when it is fully loaded and non-empty, so a
                        // partial or empty queue never overwrites the saved one.
                        if (!queue.loadingQueue) {
                            if (queue.getQueueList().size() > 0) queue.saveQueue(this);
                        }

                        stopSelf(currentIndex);
                    }
                    return false;
                }
            }
            // With an empty queue, no pending focus message of type 1 and the focus helper not
            // started, the service stops at once. Otherwise it falls through to the one-minute
            // delayed stop.
            if (queue.getQueueSize() <= 0 && !focusHandler.hasMessages(1)) {
                if (audioFocusHelper == null || !audioFocusHelper.isStarted()) {
                    queue.saveQueue(this);
                    stopSelf(currentIndex);
                    return true;
                }
            }
            Message msg = delayedStopHandler.obtainMessage();
            delayedStopHandler.sendMessageDelayed(msg, 1000 * 60);
        }
        return true;
    }

    /**
     * Called when a client re-connects to the service
     */
    @Override
    public void onRebind(Intent intent) {
        delayedStopHandler.removeCallbacksAndMessages(null);
        // The USB rescan is skipped when output is already bit-perfect, when there is no USB
        // manager, or when markUnbound set the gapless flag. During playback it is also skipped if
        // the user denied USB permission within the last hour (3600 * 1000 = 3,600,000 ms), so the
        // prompt is not repeated mid-track.
        if (!bitPerfect && usbDeviceManager != null && !gapless) {
            if (isEnginePlaying() && (System.currentTimeMillis() - UsbDeviceManager.lastPermissionDeniedTime < (3600 * 1000))) {
                Progress.appendVerboseLog("Did not ask to query USB devices because playing and permission was user canceled");
                return;
            }
            if (isUsbEnabled() && !isPixel6a())
                usbDeviceManager.scanDevices();
        }

        // The gapless flag suppresses only one rescan and is reset here.
        if (gapless) {
            gapless = false;
        }
    }

    /**
     * Service lifecycle method
     */
    @Override
    public void onDestroy() {
        Progress.appendVerboseLog("MediaService: onDestroy " + this);

        handler2.removeCallbacks(delayedNotificationRunnable);
        handler.removeCallbacks(mediaButtonRunnable);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("LastTimeStart");
            editor.apply();
        }

        mainHandler.removeCallbacks(mediaSessionUpdater);

        if (castHandler != null)
            castHandler.stop();

        if (upnpHandler != null)
            upnpHandler.shutdown();

        if (isEnginePlaying()) {
            Progress.appendLog("Service being destroyed while still playing.");
        }

        for (int i = 0; i < activeLoaders.size(); ++i) {
            if (activeLoaders.get(i) != null) {
                activeLoaders.get(i).onStart();
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(1);

        // multiPlayer is nulled after stopping. stopPlayback and the USB wait thread check it for
        // null before use.
        multiPlayer.stop(true, true);
        multiPlayer = null;

        Progress.appendLog("MediaService: onDestroy, player stop");

        // On API 26+, focus requested with an AudioFocusRequest must be abandoned with that same
        // request. Otherwise the listener-based call is used.
        if (audioFocusRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        else
            audioManager.abandonAudioFocus(audioFocusListener);

        if (deviceCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            audioManager.unregisterAudioDeviceCallback(deviceCallback);

        if (mediaSession != null) {
            removeMediaSession();
        }

        delayedStopHandler.removeCallbacksAndMessages(null);

        // Remove any pending callbacks or messages
        focusHandler.removeCallbacksAndMessages(null);
        sleepTimerHandler.removeCallbacksAndMessages(null);

        // Unregister all receivers
        unregisterReceiver(commandReceiver);
        unregisterReceiver(audioPrefChangeIntentReceiver);
        // The headset receiver is unregistered only when autoPlay2 is set. Unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        if (autoPlay2) {
            if (headsetReceiver != null)
                unregisterReceiver(headsetReceiver);
        }
        if (connectivityChangeReceiver != null)
            unregisterReceiver(connectivityChangeReceiver);

        // The idle mode receiver exists only on API 23+.
        if (idleModeReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            unregisterReceiver(idleModeReceiver);

        if (wifiReceiver != null)
            unregisterReceiver(wifiReceiver);

        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }

        // Release the locks
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        // The transport thread exits through its message queue rather than directly. The exit
        // message hands it the audio server and the USB manager. The field is cleared here, so a
        // later USB callback returns early in handleInitUSBDeviceFromTransportThread.
        if (audioThread != null) {

            TransportThread.DeleteServerMessage dsm = new TransportThread.DeleteServerMessage();
            dsm.type = TransportThread.MessageType.MESSAGE_TYPE_EXIT;
            dsm.server = audioServer;
            dsm.finishTask = usbDeviceManager;
            if (dsm.finishTask != null)
                dsm.finishTask.unregister();
            usbDeviceManager = null;

            Progress.appendLog("MediaService: onDestroy, send exit");

            audioThread.messageQueue.offer(dsm);
            audioThread.markServiceStopping();
        }

        if (audioOutput != null) {
            // stopRequested is set before the exit message is queued, so the fill thread can see
            // the stop without first draining its queue.
            audioOutput.stopRequested.set(true);
            TrackInfoFillThread.FillMessage fm = new TrackInfoFillThread.FillMessage();
            fm.type = TrackInfoFillThread.MessageType.MESSAGE_TYPE_EXIT;
            audioOutput.messageQueue.offer(fm);
            audioThread.markServiceStopping();
        }

        if (tidalDatabase != null)
            tidalDatabase.logout();

        if (audioFocusHelper != null) {
            try {
                audioFocusHelper.stop();
            } catch (Exception e) {
                Progress.logE("m_DLNAUPNPService.unBindService", e);
            }
            audioFocusHelper = null;
        }

        if (library != null) {
            library.close();
            library = null;
        }

        GlobalState.license.release();

        SafFile.clearCaches();

        super.onDestroy();

        // Marking the service paused makes getChannelVolume and getVolume2 return 0 instead of
        // querying the audio server.
        paused = true;
        Progress.appendLog("MediaService: END onDestroy");
    }

    /**
     * Opens the USB device whose file descriptor the transport thread obtained. On API 24+ the raw
     * device descriptor and its length are passed too. The open result is reported to the USB
     * manager whether it succeeded or not.
     */
    public void handleInitUSBDeviceFromTransportThread(int m_usbFileDescriptor, String deviceName, int productId, int vendorId,
                                                       boolean forceUSB2, byte[] i_deviceDescriptor,
                                                       int maxPacketSize, boolean wasPlaying) {
        Progress.appendVerboseLog("handleInitUSBDeviceFromTransportThread i_wasPlaying = " + wasPlaying);

        if (null == usbDeviceManager) {
            Progress.appendErrorLog("handleInitUSBDeviceFromTransportThread failed because m_usbDeviceManager is null");
            return;
        }

        boolean res;
        if (Build.VERSION.SDK_INT >= 24) {
            res = audioServer.openUSBAudioDeviceWithDescriptor(m_usbFileDescriptor, deviceName, productId,
                    vendorId, forceUSB2, i_deviceDescriptor, i_deviceDescriptor.length, maxPacketSize);
        } else {
            res = audioServer.openUSBAudioDevice(m_usbFileDescriptor, productId, vendorId, forceUSB2);
        }

        usbDeviceManager.onInitializeResult(res, vendorId, productId);

        if (res) {
            Progress.showMessage(getString(R.string.usb_audio_enabled));

            AudioDevice dev = audioServer.addUSBAudioDeviceToAudioDeviceManager();
            if (dev != null) {
                // A device without output modes is not used, so bitPerfect stays false.
                if (dev.getNumberOfOutputModes() <= 0) {
                    Progress.appendErrorLog("Error 2");
                } else {
                    // Once bitPerfect is true, onRebind no longer rescans USB devices.
                    bitPerfect = true;
                    if (audioServer == null) {
                        Progress.appendErrorLog("Return1 in USBInitialized because AS is null");
                        return;
                    }
                    setOutputType(AudioServer.OutputType.USB);
                    playbackType = PlaybackType.PT_USB;

                    Progress.appendVerboseLog("m_useUSBAudio = true");
                    // check preferences for hardware audio controls settings
                    loadHardwareControlPreferences(vendorId, productId);

                    Progress.appendVerboseLog("loadHardwareControlPreferences done");

                    if (vendorId == 0x262a && productId == 0x1560) {
                        if (ScreenSlidePagerActivity.m_activity != null) {
                            DialogHelper.showTextBlockOnce(ScreenSlidePagerActivity.m_activity, "LGBOHiFi", "Due to a bug in the B&O adapter, the hardware volume may be at full volume. Please make sure to set the volume control to 'Hardware volume' in the settings and reduce the volume before initial playback. After that, the app will use a work-around to make sure the volume you set is used on next start.");
                        }
                    }

                    if (vendorId == 0x1852 && productId == 0x50d2) {
                        disableVolumeRocker();
                    }

                    if (audioServer == null) {
                        Progress.appendErrorLog("Return2 in USBInitialized because AS is null");
                        return;
                    }

                    boolean isUSB2 = audioServer.isUSB2();
                    // On USB1 devices Tweak2 defaults to false. It is written only when absent, so
                    // a user's explicit choice is kept. The local preferences variable shadows the
                    // field only inside this block.
                    if (!isUSB2) { // USB1 ...
                        // Tweak2 for USB1 only
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

                        if (!preferences.contains("Tweak2")) {
                            Progress.appendVerboseLog("Setting USB tweak 2 to false for USB1 device");
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putBoolean("Tweak2", false);
                            edit.apply();
                        }
                    }

                    // Sync volume levels between all channels?
                    boolean forceVolumeSyncing = preferences.getBoolean("ForceVolmeSync", false);

                    // Enabled by default for a few specific devices
                    if (vendorId == 0x262a || (vendorId == 0x2fc6 && productId == 0xf829) || (vendorId == 0x05c6 && productId == 0x9605) || (vendorId == 0x22e1 && productId == 0xe202))
                        forceVolumeSyncing = true;

                    // TempoTec DAC
                    if (vendorId == 0x22e1 && productId == 0xe202 && dev.getAvailableSampleRates().size() == 1) {
                        DialogHelper.showTextBlockOnce(ScreenSlidePagerActivity.m_activity,
                                "TempotecFirmware", "Your TempoTec DAC is flashed with a 48kHz-only firmware. To obtain full quality, please flash the pure sound firmware: http://www.tempotec.com.cn/en/2-Product/Sonata/SonataHD/firmware.htm");
                    }

                    File syncVolumeFile = new File("/storage/emulated/0/UAPP/ForceVolumeSync.txt");
                    if (forceVolumeSyncing || syncVolumeFile.exists()) {
                        if (audioServer != null) {
                            IVolumeControllerVector vec = audioServer.getVolumeControllers();
                            if (vec != null) {
                                Progress.appendLog("vec size = " + vec.size());

                                // The forced sync applies to every volume controller of the
                                // device.
                                for (int i = 0; i < vec.size(); ++i) {
                                    vec.get(i).setForceVolumeSync(true);
                                }
                            }
                        }
                    }

                    setupVolumeProvider();

                    // The current track is reloaded at the transport thread's position, so output
                    // moves to USB where it was. Playback resumes only if it was playing before.
                    // The reload is skipped while the queue is loading or a stop of loading is
                    // requested.
                    if (!queue.isAsyncInProgress()) {
                        if (!queue.loadingQueue && !queue.requestStopLoading) {
                            queue.playCurrentTrack(this, false, audioThread.getPosition(), false, false);

                            if (wasPlaying)
                                startPlayback();

                        } else {
                            Progress.appendErrorLog("Prevented playCurrentAndQueueNextToAudioSystem in USB cb");
                        }
                    } else if (wasPlaying) {
                        // Async loading still running: wait for it in a thread before starting playback
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AudioServer.attachThread("handleInitUSBDeviceFromTransportThread fetchData");

                                    // Wait till async loading is finished, but a maximum of 2s
                                    int nWait = 0;
                                    while (queue.isAsyncInProgress() && nWait < 40) {
                                        try {
                                            Thread.sleep(50);
                                            ++nWait;
                                        } catch (Exception e) {
                                            Progress.logE("sleep USB audio pq async", e);
                                        }
                                    }

                                    if (multiPlayer != null) {
                                        startPlayback();
                                    }

                                    AudioServer.detachThread();
                                } catch (Exception ex) {
                                    Progress.appendErrorLog("Exception in thread USBInitialized! " + ex);
                                    AudioServer.detachThread();
                                }
                            }
                        }, "handleInitUSBDeviceFromTransportThread").start();
                    }

                    Progress.appendVerboseLog("handleInitUSBDeviceFromTransportThread done");
                }
            } else {
                Progress.appendErrorLog("Error 1");
            }
        }
    }

    public float getChannelVolume(int channel) {
        float res = 0;
        // Returns 0 when there is no audio server or playback is paused, including after
        // onDestroy.
        if (audioServer != null && !paused) {
            res = audioServer.getVolumeControl().getChannelVolume(channel);
        }
        return res;
    }

    public float getVolume2() {
        float res = 0;
        if (audioServer != null && !paused) {
            res = audioServer.getVolumeControl().getVolume();
        }
        return res;
    }

    public void playNextTrack(boolean userInitiated) {
        queue.playNextTrack(this, userInitiated);
    }

    /**
     * Only tracks of model number 9 are reported. The duration runs from the startTime written by
     * publishStreamStart and is reported in seconds: a start at 1,000,000 ms and an end at
     * 1,185,500 ms give 185.5. An empty startTime means no start was recorded, so nothing is
     * reported. The times are cleared after use, so a second call reports nothing. A non-positive
     * duration is not reported, but the times are still cleared.
     */
    void publishStreamEnd(ESDTrackInfo trackInfo) {
        try {
            if (trackInfo != null && trackInfo.getModelNr() == 9) {
                long now = System.currentTimeMillis();
                trackInfo.putInVariousMap("endTime", Long.toString(now));
                String startTimeStr = trackInfo.getFromVariousMap("startTime");
                if (startTimeStr.length() > 0) {
                    long duration = now - Long.parseLong(startTimeStr);
                    if (duration > 0) {
                        StreamReporter.getInstance(this).reportStreamEnd(trackInfo, duration / 1000.0);
                    }
                    trackInfo.putInVariousMap("startTime", "");
                    trackInfo.putInVariousMap("endTime", "");
                }
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in publishStreamEnd " + e);
        }
    }

    void publishStreamStart(ESDTrackInfo trackInfo) {
        try {
            if (trackInfo != null && trackInfo.getModelNr() == 9) {
                trackInfo.putInVariousMap("startTime", Long.toString(System.currentTimeMillis()));
                StreamReporter.getInstance(this).reportStreamStart(trackInfo);
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in publishStreamStart " + e);
        }
    }

    public void stopService() {
        stopPlayback(true, true);
    }

    /**
     * The player is stopped only if it has a data source. Without stopService, only the wake lock
     * is released. Below API 26, stopForeground(false) then leaves the foreground but keeps the
     * notification.
     */
    void stopPlayback(boolean stopService, boolean abandonFocus) {
        if (multiPlayer != null)
            if (multiPlayer.hasDataSource()) {
                multiPlayer.stop(true, abandonFocus);
            }
        if (stopService) {
            stopForegroundService();
        } else {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();

            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
                stopForeground(false);
        }

        if (stopService)
            updateNotification2();
    }

    /**
     * Restarts the one-minute delayed stop and releases the wake lock. The foreground state is
     * left here only below API 26.
     */
    void stopForegroundService() {
        delayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = delayedStopHandler.obtainMessage();
        delayedStopHandler.sendMessageDelayed(msg, 1000 * 60);

        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            stopForeground(true);
    }

    void playCurrentTrack() {
        MediaQueue.QueueItem currentQueueItem = queue.getCurrentQueueItem();

        if (currentQueueItem != null) {
            if (currentQueueItem.trackInfo.getDatabaseNr() == 1) {
                library.removeTrack(currentQueueItem.trackInfo);
            } else {
                if (currentQueueItem.trackInfo != null) {
                    if (currentQueueItem.model != null)
                        currentQueueItem.model.onTrackRemoved(currentQueueItem.trackInfo);
                }
            }
        }
    }

    public TrackInfoFillThread getTransportHandler()
    {
        return audioOutput;
    }
}
