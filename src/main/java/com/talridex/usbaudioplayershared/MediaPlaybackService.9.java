package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.VolumeProviderCompat;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IVolumeController;
import com.hierynomus.smbj.share.DiskShare;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MediaPlaybackService extends MediaBrowserServiceCompat {

    AudioManager audioManager;
    MediaSessionCompat mediaSession;
    TidalDatabase tidalDatabase;

    public MultiPlayer multiPlayer;
    public boolean isActive = false;
    private boolean serviceStarted = false;

    public MediaQueue queue;
    public LocalDatabase library;

    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;
    public boolean paused = false;
    UPnPServiceHelper.AudioFocusHelper audioFocusHelper = null;
    boolean bitPerfect = false;
    AudioServer audioServer = null;
    UsbDeviceManager usbDeviceManager = null;
    boolean isSeeking = false;

    public int getVolumeControlMode2() {
        // The default is "2" on FLUVIUS devices and "1" otherwise. An unparsable stored value is
        // logged and treated as 1.
        String volumeControlModeString = PreferenceManager
                .getDefaultSharedPreferences(this).getString("VolumeControl",  GlobalState.License.getDeviceType() == ProductType.DeviceType.FLUVIUS ? "2" : "1");
        try {
            return Integer.parseInt(volumeControlModeString);
        } catch (Exception ex) {
            com.talridex.usbaudioplayershared.Progress.appendErrorLog("Exception in getVolumeControlMode " + ex);
            return 1;
        }
    }

    UsbDeviceManager getVolumeController() {return usbDeviceManager;}

    public boolean isMagicEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DoMagic", false);
    }

    public boolean useVolumeButtonForTrackSwitching() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("UseVolumeButtonForTrackSwitching", false);
    }

    public boolean isVolumeRockerEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("VolumeRocker", true);
    }

    private boolean folderScanActive = false;
    private FileBrowser currentTrack = null;
    private String currentFolderUri = "";
    private SettingsObserver settingsObserver = null;

    private final android.os.Handler handler = new Handler();

    VolumeProviderCompat volumeProvider = null;

    public void searchSourceOne(String searchString, boolean break_hier, String target) {
        ((FileQueueLoader) activeLoaders.get(1)).addFolderToQueue(searchString, break_hier, target);
    }

    public void searchSourceFiltered(String searchString, boolean break_hier, String target, boolean recursive) {
        ((LocalFileItem) activeLoaders.get(3)).addFolderToQueue(searchString, break_hier, target, recursive);
    }

    public void searchSource(String searchString, int target, boolean first, String startAt, boolean searchFiles, FtpBrowser.FtpClient client) {
        ((FtpNetworkSource) activeLoaders.get(14)).addFolderToQueue(searchString, target, first, startAt, searchFiles, client);
    }

    public void searchSourceWithCallback(String searchString, boolean break_hier, String target, boolean searchFiles, WebDavBrowser.WebDavClient client) {
        ((WebDavModel) activeLoaders.get(13)).addFolderToQueue(searchString, break_hier, target, searchFiles, client);
    }
    
    public void searchSmbShare(DiskShare share, String target, boolean end, String extensions, boolean searchSubfolders) {

        ((SambaMediaSource) activeLoaders.get(15)).addFolderToQueue(share, target, end, extensions, searchSubfolders);
    }

    public void updateQueueItems(int target, String pattern, ArrayList<SambaBrowser.SambaFileEntry> items) {
        ((SambaMediaSource) activeLoaders.get(15)).setupSongs(target, pattern, items);
        notifyChange("com.talridex.usbaudioplayershared.queuechanged");
    }

    /**
     * Loaders are addressed by fixed position and cast to a specific type: 1, 3, 13, 14 and 15
     * must hold the types the search methods expect. Only addTrackFromSource range-checks the
     * index.
     */
    private final Vector<StreamProviderCallbacks> activeLoaders = new Vector<>();

    public UPnPServiceHelper.AudioFocusHelper getUPnPService() {return audioFocusHelper;}

    void startUPnP() {
        // This acts only when the helper exists and is not started yet. Local playback is stopped
        // and shuffle turned off before the service is created.
        if (audioFocusHelper != null && !audioFocusHelper.isStarted()) {
            if (multiPlayer != null && isPlaying())
                multiPlayer.stop(false);
            setQueueShuffle(false);
            com.talridex.usbaudioplayershared.Progress.appendVerboseLog("Create m_DLNAUPNPService from startUPnP");
            audioFocusHelper.createService();
            onUPnPStarted();
            ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
            if (activity != null) {
                DialogHelper.showMessageFirstTime(activity, "UPnPKeepAppAliveFirstTime", getString(R.string.upnp_keep_app_alive));
            }
        }
    }

    public int getUpSampleMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any bit-perfect mode forces upsampling off.
        if (getBitPerfectMode() > 0)
            return 0;
        else {
            // The string preference "UpSample2" takes precedence over the boolean "UpSample",
            // which maps true to 1. A non-numeric "UpSample2" throws NumberFormatException to the
            // caller.
            if (prefs.contains("UpSample2")) {
                String upSampledMode = prefs.getString("UpSample2", "0");
                return Integer.parseInt(upSampledMode);
            } else
                return prefs.getBoolean("UpSample", false) ? 1 : 0;
        }
    }

    public int getUpSampleHiResMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (getBitPerfectMode() > 0)
            return 0;
        String upSampledHiResMode = prefs.getString("UpSampleHiRes", "0");
        return Integer.parseInt(upSampledHiResMode);
    }

    public int getAudioServerStatus() {
        return audioServer.getCrossFeedLevel();
    }

    public boolean isTBEQActive() {
        // Reports false while paused or without an audio server.
        if (audioServer != null && !paused)
            return audioServer.getUseGraphicEQ();
        else
            return false;
    }

    void setAudioServerFlag(boolean requestEffect) {
        if (audioServer != null && !paused)
            audioServer.setTBEQAutoGain(requestEffect);
    }

    boolean isAudioServerActive() {
        if (audioServer != null && !paused)
            return audioServer.getEQAutoGain();
        else
            return false;
    }

    public int getAudioServerVolume() {
        if (audioServer != null)
            return audioServer.getDSDRate();
        else
            return 0;
    }

    public void setQueueMode(int mode) {
        queue.setRepeatMode(this, mode);
    }

    public void setQueueShuffle(boolean mode) {
        queue.setShuffleMode(this, mode);
    }

    public int getDsdMode(int sampleRate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int driverMethod = AudioPlayer.getDriverMethod(prefs, this);
        boolean nativeDSDForHiby = prefs.getBoolean("NativeDSDForHibyR6", true);
        AudioManager systemAudioManager = (AudioManager) getSystemService("audio");
        // Device-specific DSD selection happens only without bit-perfect and with driver method 1.
        // Bit-perfect reads the "DSDMode" preference instead, and every other combination returns
        // 0.
        if (!bitPerfect && driverMethod == 1) {
            if (!prefs.getBoolean("NativeDSDHiResWhenPossible", true))
                return 0;

            // The FiiO branch is skipped while Bluetooth SCO or A2DP is on, and falls through to
            // the general device checks below.
            if (AudioPlayer.isFiiOM() && !systemAudioManager.isBluetoothScoOn() && !systemAudioManager.isBluetoothA2dpOn()) {
                // try native DSD playback on a FiiO
                if (Build.BRAND.contentEquals("qti") && Build.MODEL.startsWith("FiiO"))
                    return 2;
                else if (Build.MODEL.toLowerCase().contentEquals("fiio m11"))
                    return 1;
                else {
                    // The threshold is 176400 * 32 = 5,644,800; only rates above it return 2, so
                    // exactly 5,644,800 still returns 1.
                    if (sampleRate > 176400 * 32)
                        return 2;
                    else
                        return 1;
                }
            }

            // By operator precedence this reads (!isLGV30 && !isLGG8) || !wiredHeadsetOn || SDK >
            // 28. Only an LG V30 or G8 with a wired headset on SDK 28 or lower skips the device
            // list and returns 1.
            if (!AudioPlayer.isLGV30() && !AudioPlayer.isLGG8() || !audioManager.isWiredHeadsetOn() || Build.VERSION.SDK_INT > 28) {
                String model = Build.MODEL;
                if (((model.startsWith("X5") || model.startsWith("X7")) && Build.BRAND.contentEquals("FiiO")) || AudioPlayer.isTempotecMQA() || (nativeDSDForHiby && (AudioPlayer.isHibyR8Family() || AudioPlayer.isCayinModel()))) {
                    com.talridex.usbaudioplayershared.Progress.appendErrorLog("DSD mode is native for Hiby, Fiio or Cayin");
                    return 2;
                } else if (AudioPlayer.isIbassoDxModel()) {
                    return 2;
                } else {
                    return 0;
                }
            } else
                return 1;
        } else {
            if (bitPerfect) {
                if (prefs.contains("DSDMode")) {
                    String dsdModeString = prefs.getString("DSDMode", "0");
                    try {
                        // An unparsable "DSDMode" value is ignored and the method falls through to
                        // return 0.
                        return Integer.parseInt(dsdModeString);
                    } catch (Exception ignored) {
                    }
                }
            }

            return 0;
        }
    }

    public void setQueue(ArrayList<MediaQueue.QueueItem> trackList, boolean insertIfEmpty) {
        // The list becomes the next-playing items, and playback then moves to the next queue
        // track.
        queue.setNextPlaying(this, trackList, insertIfEmpty);
        queue.playNextTrackFromQueue(this);
    }

    public void addQueueItem(MediaQueue.QueueItem trackInfo, boolean insertIfEmpty) {
        ArrayList<MediaQueue.QueueItem> items = new ArrayList<>();
        items.add(trackInfo);
        queue.addTracksToQueue(this, items, insertIfEmpty, false);
        notifyChange("com.talridex.usbaudioplayershared.queuechanged");
    }

    public void playQueueItemNow(MediaQueue.QueueItem trackInfo) {
        queue.setNextPlayingTrack(this, trackInfo.trackInfo, trackInfo.model, true);

        // A UPnP renderer without gapless support is not started from the queue here
        if (audioServer != null && audioServer.getOutputType() == AudioServer.OutputType.UPNP) {
            if (upnpHandler != null && !upnpHandler.isGapless())
                return;
        }
        queue.playNextTrackFromQueue(this);
    }

    private long idleStartTime = 0;

    void startSleepTimer(int minutes) {
        com.talridex.usbaudioplayershared.Progress.appendVerboseLog("Setting sleep timer to " + minutes + " minutes");
        idleStartTime = System.currentTimeMillis();
        Message msg = sleepTimerHandler.obtainMessage();
        // The delay is int milliseconds, e.g. 30 minutes gives 1,800,000. Above 35,791 minutes the
        // product overflows Integer.MAX_VALUE.
        sleepTimerHandler.sendMessageDelayed(msg, minutes * 60000);
    }

    public LibraryProvider getSourceByIndex(int sourceIndex) {
        // Index 1 is the local library, matching the database number used for play counts in
        // addScrobbleRequest. Indices outside 1..4 give null.
        switch (sourceIndex) {
            case 1:
                return library;
            case 2:
                return tidalDatabase;
            case 3:
                return VeltabexManager.getInstance(this);
            case 4:
                return ShoutcastDatabase.getSingleInstance(this);
        }

        return null;
    }

    /**
     * Maps a provider to the same sources as getSourceByIndex. Unknown provider types give null.
     */
    LibraryProvider getSourceDatabase(StreamProviderCallbacks item) {
        if (item instanceof ServiceStreamProvider)
            return library;
        else if (item instanceof DeferredTrack)
            return tidalDatabase;
        else if (item instanceof VeltabexPlaybackModel)
            return VeltabexManager.getInstance(this);
        else if (item instanceof PlaylistUrlResolver)
            return ShoutcastDatabase.getSingleInstance(this);

        return null;
    }

    public SharedPreferences preferences;

    private final IBinder binder = new LocalBinder(this);

    void addScrobbleRequest(ESDTrackInfo t) {
        if (t != null)
            try {
                // Tracks longer than 30 s, or with duration 0, are scrobbled. Both title and
                // artist must be non-empty.
                if ((t.getDuration() > 30.0 || t.getDuration() == 0.0) && t.getTitle() != null &&
                        t.getTitle().length() > 0 && t.getArtist() != null && t.getArtist().length() > 0) {
                    // Only scrobble if track is longer than 30 seconds or length is 0 (streaming)

                    if (preferences.getBoolean("UseLastFM", false)) {

                        boolean onWiFiOnly = preferences.getBoolean("LastFMWiFiOnly", true);
                        ScrobblingDatabase db = ScrobblingDatabase.getInstance();
                        // Wi-Fi-only selects isNetworkConnected, otherwise isNetworkConnected2.
                        // When the check fails, the scrobble is saved offline instead of dropped.
                        boolean doAdd =
                                (!onWiFiOnly && isNetworkConnected2()) || (onWiFiOnly && isNetworkConnected());

                        if (doAdd) {
                            List<ESDTrackInfo> scrobbleData = new ArrayList<>();
                            scrobbleData.add(t);

                            db.addScrobbleRequest(scrobbleData, null);
                        } else {
                            db.saveOfflineScrobble(t);
                        }
                    }
                }
                // The play count is incremented for database 1 regardless of the Last.fm settings
                // or the duration filter.
                if (t.getDatabaseNr() == 1 && library != null) {
                    library.incrementPlayCount(t.getID());
                }
            } catch (Exception ex) {
                com.talridex.usbaudioplayershared.Progress.logE("addScrobbleRequestLastFM", ex);
            }
    }

    /**
     * A now-playing update has no duration filter and no offline fallback, so it is dropped when
     * the connectivity check fails.
     */
    void scrobbleTrack(ESDTrackInfo t) {
        if (t != null && t.getTitle() != null && t.getTitle().length() > 0 &&
                t.getArtist() != null && t.getArtist().length() > 0) {
            if (preferences.getBoolean("UseLastFM", false)) {

                boolean onWiFiOnly = preferences.getBoolean("LastFMWiFiOnly", true);
                boolean doAdd =
                        (!onWiFiOnly && isNetworkConnected2()) || (onWiFiOnly && isNetworkConnected());

                if (doAdd) {
                    ScrobblingDatabase db = ScrobblingDatabase.getInstance();
                    db.updateNowPlaying(t, null);
                }
            }
        }
    }

    public void setVolumeLevel(float volume) {
        // Nothing happens without an audio server, even for Chromecast or UPnP output.
        if (audioServer != null) {
            int playmode = getPlayMode();

            // output mode 5 = Chromecast, 6 = UPnP
            if (getOutputMode() == 5 && castHandler != null) {
                castHandler.setVolumeFraction(volume);
            } else if (getOutputMode() == 6 && upnpHandler != null) {
                upnpHandler.setVolume(volume);
                upnpHandler.getRenderer().updateVolume();
            } else {
                // Play mode 1 sets software volume, mode 2 hardware volume, and any other mode
                // changes nothing.
                if (playmode == 1) {
                    audioServer.setSoftwareVolume(volume);
                } else if (playmode == 2) {
                    audioServer.setHardwareVolume(volume);
                }

                // The session's remote volume (0..100) is refreshed from the level actually read
                // back, only on API 26+ with output mode 3.
                if (volumeProvider != null && Build.VERSION.SDK_INT >= 26 && getOutputMode() == 3) {
                    volumeProvider.setCurrentVolume((int) (getVolumeFraction() * 100.0f));
                }
            }
        }
    }

    public float getVolumePercent() {
        if (getPlayMode() == 0) {
            return 0;
        } else if (getPlayMode() == 1) {
            // The + 0.5 rounds when the caller truncates to an integer, e.g. 0.304 gives 30.9,
            // which truncates to 30.
            return getVolume() * 100.0f + 0.5f;
        } else if (getPlayMode() == 2) {
            try {
                if (audioServer == null)
                    return 0;

                IVolumeController volumeController = audioServer.getVolumeController();
                if (volumeController != null && volumeController.hasVolume()) {
                    boolean[] succeeded = new boolean[1];
                    succeeded[0] = false;
                    boolean[] succeeded2 = new boolean[1];
                    succeeded2[0] = false;

                    int currentVolume = volumeController.getCurrentVolume(succeeded);
                    int minVolume = volumeController.getMinVolume(succeeded2);
                    int maxVolume = volumeController.getMaxVolume(succeeded2);

                    // Hardware volume is scaled to min..max, e.g. current 30, min 0, max 60 gives
                    // 50.5. When the controller cannot report, 50 is returned.
                    if (succeeded[0] && succeeded2[0])
                        return (float) (currentVolume - minVolume) / (maxVolume - minVolume) * 100.0f + 0.5f;
                    else
                        return 50;
                } else
                    return 50;
            } catch (Exception ex) {
                DialogHelper.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in setVolumeFromHardwareControls()", ex, true);
                return 0;
            }

        } else
            return 0;
    }

    /**
     * Unlike getVolumePercent, this has no rounding offset and returns 0, not 50, when the
     * hardware level is unknown.
     */
    public float getVolumeFraction() {
        if (getPlayMode() == 1) {
            return getVolume();
        } else if (getPlayMode() == 2) {
            IVolumeController volumeController = audioServer.getVolumeController();
            if (volumeController != null && volumeController.hasVolume()) {
                boolean[] succeeded = new boolean[1];
                succeeded[0] = false;
                boolean[] succeeded2 = new boolean[1];
                succeeded2[0] = false;

                int currentVolume = volumeController.getCurrentVolume(succeeded);
                int minVolume = volumeController.getMinVolume(succeeded2);
                int maxVolume = volumeController.getMaxVolume(succeeded2);

                if (succeeded[0] && succeeded2[0])
                    return (float) (currentVolume - minVolume) / (maxVolume - minVolume);
            }
        }
        return 0;
    }

    void setupVolumeProvider() {
        if (Build.VERSION.SDK_INT >= 26 && getVolumeControlMode2() > 0 && isVolumeRockerEnabled()) {
            // absolute volume control, range 0..100
            volumeProvider = new VolumeProviderCompat(2, 100, (int) (getVolumeFraction() * 100.0f)) {
                @Override
                public void onAdjustVolume(int direction) {
                    try {
                        // The conditions are checked again on each press because output mode and
                        // preferences can change after the provider is created. Directions other
                        // than 1 and -1 are ignored.
                        if (MediaPlaybackService.this.getOutputMode() == 3 && MediaPlaybackService.this.getVolumeControlMode2() > 0
                                && MediaPlaybackService.this.isVolumeRockerEnabled()) {
                            if (direction == 1) {
                                MediaPlaybackService.this.volumeUp();
                            } else if (direction == -1) {
                                MediaPlaybackService.this.volumeDown();
                            }
                        }
                    } catch (Exception ex) {
                        com.talridex.usbaudioplayershared.Progress.logE("onAdjustVolume", ex);
                    }
                }

                @Override
                public void onSetVolumeTo(int volume) {
                    try {
                        if (MediaPlaybackService.this.getOutputMode() == 3) {
                            // Maps the session's 0..100 range to a fraction, e.g. 75 gives 0.75.
                            MediaPlaybackService.this.setVolumeLevel(volume / 100.0f);
                        }
                    } catch (Exception ex) {
                        com.talridex.usbaudioplayershared.Progress.logE("onSetVolumeTo", ex);
                    }
                }
            };
            // In car UI mode the provider is created but not attached to the session.
            if (!isCarUiMode()) {
                mediaSession.setPlaybackToRemote(volumeProvider);
            }
        }
    }

    public void resetPlayback() {
        // Clears the queue and also the library's playing state.
        queue.clearQueue(this);
        library.resetPlayingState();
    }

    public void reloadQueue() {
        queue.reload(this);
    }

    public void resumeQueueItem(MediaQueue.QueueItem trackInfo) {
        // Shuffle is turned off even when the item is null. Only a non-null item is prepared.
        queue.setShuffleMode(this, false);
        if (trackInfo != null)
            trackInfo.model.prepareTrack(trackInfo.trackInfo);
    }

    public MediaQueue.QueueItem getCurrentQueueItem() {
        return queue.getCurrentItem();
    }

    public void playWhenInitialized() {
        MultiPlayer player = multiPlayer;
        if (player != null && !player.isInitialized()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This polls 41 times (i = 40 down to 0) at 50 ms, about 2 s. If the player
                    // never initializes, playback is silently not started. startPlayback runs on
                    // this background thread.
                    for (int i = 40; i >= 0; i--) {
                        MultiPlayer player = MediaPlaybackService.this.multiPlayer;
                        if (player != null && player.isInitialized()) {
                            MediaPlaybackService.this.startPlayback();
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, "playWithWaitForInitialize").start();
        } else {
            startPlayback();
        }
    }

    public void playTrackWhenPresent(final String fileName) {
        if (multiPlayer != null && !multiPlayer.isCurrentFile(fileName)) {
            Thread playWaitThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // This polls for up to 100 * 50 ms = 5 s. A match breaks before the decrement,
                    // so i reaches 0 only on timeout.
                    int i = 100;
                    while (i > 0) {
                        if (multiPlayer != null && multiPlayer.isCurrentFile(fileName)) {
                            startPlayback();
                            break;
                        }
                        --i;

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (i == 0)
                        DebugLog.logError("NOO! Track never present!");
                }
            });
            playWaitThread.start();
        } else {
            startPlayback();
        }
    }

    public void addTrackFromSource(ESDTrackInfo item, int sourceIndex, boolean insertIfEmpty) {
        // An out-of-range source index is silently ignored and nothing is queued.
        if (sourceIndex >= 0 && sourceIndex < activeLoaders.size()) {
            StreamProviderCallbacks streamProvider = activeLoaders.get(sourceIndex);
            ArrayList<MediaQueue.QueueItem> items = new ArrayList<>();

            items.add(new MediaQueue.QueueItem(item, streamProvider));
            queue.addTracksToQueue(this, items, insertIfEmpty, false);
            notifyChange("com.talridex.usbaudioplayershared.queuechanged");
        }
    }

    public long getPosition() {
        if (multiPlayer != null) {
            // With UPnP output the renderer's position is used. Without a player, -1 is returned.
            if (getOutputMode() == 6 && upnpHandler != null)
                return upnpHandler.getPosition();
            return multiPlayer.getPosition();
        }
        return -1;
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onSearch(final String query, final Bundle extras, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // detach() must come before returning, because the result is sent later from
        // onPostExecute. A failed search sends null rather than an empty list.
        result.detach();
        com.talridex.usbaudioplayershared.Progress.appendVerboseLog("onSearch normal");
        new AsyncTask<Void, Void, Void>() {
            ArrayList<MediaBrowserCompat.MediaItem> items;
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    items = new ArrayList<>();
                    // Strip the app name that voice assistants append to the query
                    String searchString = query;
                    // The spoken app name suffix is cut off before searching. Both spellings are
                    // matched.
                    if (searchString.endsWith("on USB audio player pro")) {
                        searchString = searchString.substring(0, query.indexOf("on USB audio player pro")).trim();
                    } else if (query.endsWith("on USB Audi player pro")) {
                        searchString = searchString.substring(0, query.indexOf("on USB Audi player pro")).trim();
                    }
                    com.talridex.usbaudioplayershared.Progress.appendVerboseLog("onSearch normal in thread");
                    if (MediaPlaybackService.this.performSearch(searchString, extras, items)) {
                        succeeded = true;
                    }
                } catch (Exception ex) {
                    com.talridex.usbaudioplayershared.Progress.logE("onSearch auto", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                try {
                    com.talridex.usbaudioplayershared.Progress.appendVerboseLog("onSearch normal onPostExecute, succeeded = "
                            + succeeded);
                    if (succeeded) {
                        result.sendResult(items);
                    } else {
                        result.sendResult(null);
                    }
                } catch (Exception ex) {
                    com.talridex.usbaudioplayershared.Progress.logE("onPostExecute onSearch auto", ex);
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any pending delayed stop is cancelled as soon as a client binds.
        delayedStopHandler.removeCallbacksAndMessages(null);
        // Without storage permission on API 23+, clients get the media browser binder with a
        // message, never the local binder.
        if (!ScreenSlidePagerActivity.hasStoragePermission(this) && Build.VERSION.SDK_INT >= 23) {
            DebugLog.logWarning("No permission to read storage in onBind! " + isCarUiMode());
            setPlaybackMessage("Please give storage permission in the app first.");
            return super.onBind(intent);
        }
        if (intent != null && intent.getAction() != null) {
            com.talridex.usbaudioplayershared.Progress.appendLog("onBind action " + intent.getAction());
        }
        // Media browser clients get the framework binder after browser initialization. All other
        // intents get the in-process LocalBinder.
        if (intent != null && intent.getAction() != null
                && intent.getAction().contentEquals("android.media.browse.MediaBrowserService")) {
            com.talridex.usbaudioplayershared.Progress.appendLog("onBind CAR " + intent);
            initForMediaBrowser();
            return super.onBind(intent);
        }
        return binder;
    }

    String rootId = "UAPP_ROOT";
    String playlistsRootId = "ROOT_PLAYLISTS";
    String artistIdKey = "ARTIST_ID";
    String tidalTopTracksId = "TIDAL_TOP_TRACKS";
    String tidalMyTracksId = "TIDAL_MY_TRACKS";
    String tidalMyAlbumsId = "TIDAL_MY_ALBUMS";
    String tidalAlbumIdKey = "TIDAL_ALBUM_ID";
    String tidalMyPlaylistsId = "TIDAL_MY_PLAYLISTS";
    String tidalPlaylistIdKey = "TIDAL_PLAYLIST_ID";
    String tidalMyMixesId = "TIDAL_MY_MIXES";
    String tidalMixIdKey = "TIDAL_MIX_ID";
    String veltabexMyTracksId = "VELTABEX_MY_TRACKS";
    String veltabexMyAlbumsId = "VELTABEX_MY_ALBUMS";
}
