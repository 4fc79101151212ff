package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import androidx.media.MediaBrowserServiceCompat;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDPlayList;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Provides "background" audio playback capabilities, allowing the
 * user to switch between activities without stopping playback.
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat  {
    MediaSessionCompat mediaSession;
    TidalDatabase tidalWebDatabase;
    public MediaQueue queue;
    public LibraryDatabase library;
    PlaybackController audioThread;

    AudioOutput audioOutput;
    public boolean isActive = false;
    private boolean wasPlaying = false;

    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;
    boolean initialized = false;
    private static final int NOTIFY_ID = 1;
    public boolean paused = false;
    public boolean isInBackground = false;
    boolean startForegroundCalled = false;

    PlaybackHelpers.AudioFocusHelper audioFocusHelper = null;

    private RootAccessState playbackSource = RootAccessState.SU_UNKNOWN;

    public boolean isMuted = false;

    private int currentIndex = -1;
    private boolean autoPlay = false;

    private final MediaAppWidgetProvider widgetProvider = MediaAppWidgetProvider.getInstance();

    boolean bitPerfect = false;

    UsbDeviceManager usbDeviceManager = null;

    /**
     * Only logs the power state for diagnostics; playback is not changed. The calls used here need
     * API 23, hence the lint suppression.
     */
    BroadcastReceiver idleModeReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    Progress.appendLog("m_idleChangedReceiver action = " + intent.getAction());
                }

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    boolean isDeviceIdleMode = pm.isDeviceIdleMode();
                    boolean isInteractive = pm.isInteractive();
                    boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());

                    Progress.appendLog("===> Idle mode changed! Idle mode = " + isDeviceIdleMode + ", interactive = " + isInteractive + ", powersavemode = " + pm.isPowerSaveMode() + ", ignorebattery = " + isIgnoringBatteryOptimizations);
                }
            } catch (Exception e) {
                Logger.logError("Exception in idle mode " + e);
            }
        }
    };

    /**
     * Handler without an explicit looper is bound to the thread that constructs the service.
     */
    private final Handler mainHandler = new Handler();

    @TargetApi(21)
    private Runnable mediaSessionUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                updatePlaybackState();
                // The runnable reposts itself every 1000 ms only after updatePlaybackState returns
                // normally. An exception ends the loop until something posts it again.
                mainHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                Logger.logError("Exception " + e.getMessage() + " in m_mediaSessionUpdateRunnable");
            }
        }
    };


    androidx.media.j_2 volumeProvider = null;

    private final BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                try {
                    if (action.contentEquals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        boolean disconnect = false;
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            Set<String> bundleKeySet = bundle.keySet();
                            // Only the "networkInfo" extra is looked at; every other key is
                            // ignored.
                            for (String key : bundleKeySet) {
                                if (key.contentEquals("networkInfo")) {
                                    NetworkInfo info = (NetworkInfo) bundle.get(key);
                                    if (info != null) {
                                        Progress.appendLog("Connectivity change, state = " + info.getDetailedState() + ", type = " + info.getTypeName());
                                        if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                                            info.getTypeName().contentEquals("WIFI");
                                            disconnect = true;
                                        } else if (info.getState() == NetworkInfo.State.CONNECTED) {
                                            // A CONNECTED event from any type other than "WIFI",
                                            // ethernet or vpn skips the UPnP start and the WiFi
                                            // refresh below. "WIFI" is compared case-sensitively,
                                            // the other two after lowercasing.
                                            if (!info.getTypeName().contentEquals("WIFI") && !info.getTypeName().toLowerCase().contentEquals("ethernet") && !info.getTypeName().toLowerCase().contentEquals("vpn"))
                                                continue;

                                            if (isAutoStartUPnPServer()) {
                                                startUPnP();
                                            }
                                        }

                                        // Device search and library refresh run on both WiFi
                                        // connect and WiFi disconnect.
                                        if (info.getTypeName().contentEquals("WIFI") &&
                                                ((info.getState() == NetworkInfo.State.CONNECTED) || (info.getState() == NetworkInfo.State.DISCONNECTED))) {
                                            if (audioFocusHelper != null)
                                                audioFocusHelper.searchDevices();
                                            library.refreshLibrary();
                                        }
                                    }
                                }
                            }

                            // A disconnect always returns here, so resetLastCellularQualityCheck
                            // is skipped. Playback is stopped only when the current item is a
                            // SambaTrack or LocalFileItem and the engine is playing.
                            if (disconnect) {
                                if ((queue.getCurrentModel() != null) &&
                                        ((queue.getCurrentModel() instanceof SambaTrack) || (queue.getCurrentModel() instanceof LocalFileItem)) &&
                                        (audioThread.isPlaying())) {
                                    Progress.appendLog("Was playing from samba server, stopping playback!");
                                    stopService();
                                }
                                return;
                            }
                        }
                        // Reached when the bundle is null or no disconnect was seen.
                        audioThread.resetLastCellularQualityCheck();
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in mConnectivityChangeReceiver " + e);
                }
            }
        }
    };

    private long lastUpdateTime = 0;

    private final Handler delayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                queue.saveQueue(MediaPlaybackService.this);
            } catch (Exception e) {
                Progress.logE("mDelayedStopHandler", e);
            }

            // Check again to make sure nothing is playing right now
            if (isEnginePlaying()
                    || autoPlay
                    || AppUtils.isAppActive()
                    || focusHandler.hasMessages(1)
                    || bitPerfect
                    || (audioFocusHelper != null && audioFocusHelper.isStarted())) {
                return;
            }

            Progress.appendVerboseLog("Stopping service!");
            stopForeground(true);
            // stopSelf with a start id stops the service only when that id matches the latest
            // start request, so a newer start with another id keeps the service alive.
            stopSelf(currentIndex);
        }
    };
    long startTime = 0;

    boolean gapless = false;

    private final Vector<BrowseItem> activeLoaders = new Vector<BrowseItem>();

    private final IBinder binder = new LocalBinder(this);

    private Handler sleepTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Without finish-track the app exits at once. Otherwise the engine is asked to exit
            // after the current song, and wasPlaying is set.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MediaPlaybackService.this);
            boolean sleepTimerFinishTrack = prefs.getBoolean("SleepTimerFinishTrack", false);

            Progress.appendVerboseLog("Going to sleep! sleepTimerFinishTrack = " + sleepTimerFinishTrack);

            if (!sleepTimerFinishTrack)
                exitApp();
            else {
                wasPlaying = true;
                PlaybackController.PlaybackMessage message = new PlaybackController.PlaybackMessage();
                message.type = PlaybackController.MessageType.MESSAGE_TYPE_SET_APP_EXIT_AFTER_SONG_FINISHES;
                getMediaProvider().messageQueue.offer(message);
            }
        }
    };

    /**
     * Browse ids and keys are sent to clients and come back in requests, so changing a string
     * breaks ids that clients already hold.
     */
    String rootId = "UAPP_ROOT";
    String emptyRootId = "UAPP_ROOT_EMPTY";
    String emptyItemId = "UAPP_ITEM_EMPTY";

    String searchSupportedKey = "android.media.browse.SEARCH_SUPPORTED";

    String recentlyAddedAlbumsRootId = "ROOT_RECENTLY_ADDED_ALBUMS";
    String recentlyPlayedAlbumsId = "ROOT_RECENTLY_PLAYED_ALBUMS";
    String mostPlayedAlbumsRootId = "ROOT_MOST_PLAYED_ALBUMS";
    String albumsRootId = "ROOT_ALBUMS";
    String albumArtistsRootId = "ROOT_ALBUM_ARTISTS";
    String artistsRootId = "ROOT_ARTISTS";
    String playlistsRootId = "ROOT_PLAYLISTS";
    String foldersId = "ROOT_FOLDERS";
    String tidalRootId = "ROOT_TIDAL";
    String veltabexRootId = "ROOT_VELTABEX";

    String albumIdKey = "ALBUM_ID";
    String albumArtistIdKey = "ALBUM_ARTIST_ID";
    String artistIdKey = "ARTIST_ID";
    String trackIdKey = "TRACK_ID";
    /**
     * Keys are combined with "||" and the item id to form media ids.
     */
    String playlistIdKey = "PLAYLIST_ID";
    String foldersIdKey = "FOLDERS_ID";

    String tidalNewTrackId = "TIDAL_NEW_TRACK";
    String tidalStaffPicksId = "TIDAL_STAFF_PICKS_NEW_TRACKS";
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
    String veltabexMyPlaylistsId = "VELTABEX_MY_PLAYLISTS";
    String veltabexPlaylistsId = "VELTABEX_PLAYLISTS";
    String veltabexAlbumIdKey = "VELTABEX_ALBUM_ID";
    String veltabexPlaylistIdKey = "VELTABEX_PLAYLIST_ID";

    ArrayList<MediaQueue.QueueItem> trackItems = new ArrayList<>();

    // saves the queue when the device shuts down
    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Progress.appendErrorLog("Received shutdown event: " + action);
                // Both the standard shutdown action and the quick-boot power-off action trigger a
                // save. queue is checked because it has no initializer here.
                if (action != null && (action.contentEquals("android.intent.action.ACTION_SHUTDOWN")
                        || action.contentEquals("android.intent.action.QUICKBOOT_POWEROFF"))) {
                    Progress.appendErrorLog("Should save!");
                    if (queue != null) {
                        Progress.appendErrorLog("Saving on power off");
                        queue.saveQueue(MediaPlaybackService.this);
                        Progress.appendErrorLog("Saved on power off");
                    }
                }
            } catch (Exception e) {
                Progress.logE("ShutDownIntentReceiver", e);
            }
        }
    };

    /**
     * Null returns false; any other type not listed here is not a media item.
     */
    public static boolean isMediaItem(BrowseItem item) {
        if (item != null)
            return ((item instanceof LocalFileItem) ||
                    (item instanceof FileItem) ||
                    (item instanceof CloudItem) ||
                    (item instanceof RadioItem) ||
                    (item instanceof PlaylistItem) ||
                    (item instanceof AlbumItem) ||
                    (item instanceof ArtistItem) ||
                    (item instanceof FolderItem) ||
                    (item instanceof PlaylistEntry) ||
                    (item instanceof SambaTrack));
        else
            return false;
    }

    /**
     * Only the first matching album is played. With no match, a track search with secondCall false
     * ends the chain.
     */
    private void searchAndPlayAlbum(String query) {
        this.library.searchAlbums(query, new ResultCallback<ESDAlbum>() {
            @Override
            public void onResult(ArrayList<ESDAlbum> theResult) {
                if (theResult.size() > 0) {
                    Progress.appendVerboseLog("Found album " + theResult.get(0).getTitle() + ", # = " + theResult.size());
                    playAlbum(theResult.get(0));
                } else {
                    // try to find a track
                    searchAndPlayTrack(query, false);
                }
            }
        }, 0, 0, 0);
    }

    /**
     * Does nothing outside car UI mode. The 1500 ms wait runs on its own thread so the search
     * callback that calls this is not blocked.
     */
    private void setPlaybackToRemote() {
        if (isCarUiMode()) {
            mediaSession.n(3);
            // re-apply the volume provider after a 1500 ms delay on a separate thread
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1500);
                        mediaSession.o(volumeProvider);
                    } catch (Exception e) {
                        Progress.logE("delayedSetPlaybackToRemote", e);
                    }
                }
            }, "delayedSetPlaybackToRemote").start();
        }
    }

    /**
     * Only the first matching artist is used. With secondCall false an empty result goes to a
     * final track search; with true it goes on to an album search.
     */
    private void searchAndPlayArtist(String query, boolean secondCall) {
        library.searchArtists(query, new ResultCallback<ESDArtist>() {
            @Override
            public void onResult(ArrayList<ESDArtist> theResult) {
                if (theResult.size() > 0) {
                    Progress.appendVerboseLog("Found artist " + theResult.get(0).getName() + ", # = " + theResult.size());

                    // get albums and tracks for this artist
                    library.getAlbumsOfArtist(theResult.get(0).getID(), new ResultCallback<ESDAlbum>() {
                        @Override
                        public void onResult(ArrayList<ESDAlbum> trackResult) {
                            final List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();

                            // release audio server
                            releaseAudioServer(true);

                            // Tracks are appended album by album in result order, both to the app
                            // queue and to the session queue list.
                            for (int album = 0; album < trackResult.size(); album++) {
                                library.getTracksOfAlbum(trackResult.get(album).getID(), new ResultCallback<MediaQueue.QueueItem>() {
                                    @Override
                                    public void onResult(ArrayList<MediaQueue.QueueItem> trackResult) {
                                        queue.addTracksToQueue(MediaPlaybackService.this, trackResult, false, false);
                                        for (int c = 0; c < trackResult.size(); c++) {

                                            queueItems.add(
                                                    new android.support.v4.media.session.MediaSessionCompat.QueueItem(
                                                            new MediaDescriptionCompat.Builder()
                                                                    .i(trackResult.get(c).trackInfo.getTitle())
                                                                    .h(trackResult.get(c).trackInfo.getAlbum())
                                                                    .f(trackIdKey + "||" + trackResult.get(c).trackInfo.getID())
                                                                    .build(),
                                                            Long.parseLong(trackResult.get(c).trackInfo.getID())));
                                        }
                                    }
                                }, 0, 0);
                            }

                            // set queue items to queue
                            mediaSession.setQueue(queueItems);
                            mediaSession.setQueueTitle("Queue");

                            if (MediaPlaybackService.this.bitPerfect) {
                                setPlaybackToRemote();
                            }

                            // Playback starts at the first queued item.
                            playAtPosition(0, true);
                        }
                    }, 0, false, "", 0);
                } else {
                    if (secondCall) {
                        // try to find an album
                        searchAndPlayAlbum(query);
                    } else {
                        // try to find a track but do not try a third time
                        searchAndPlayTrack(query, false);
                    }
                }
            }
        }, 30, 0, false);
    }

    // app-specific folder with scoped storage, otherwise the UAPP directory
    public static File getStorageFile(Context context) {
        // Returns null when storage is not scoped and no UAPP directory is available, so callers
        // must handle null.
        if (isScopedStorage())
            return getAppSpecificPrivateFolder(context);
        else {
            String uappDirStr = getUappDirectory(context);
            if (uappDirStr != null)
                return new File(uappDirStr);
            else
                return null;
        }
    }

    /**
     * Only the first matching playlist is played. With no match, a track search with secondCall
     * false ends the chain.
     */
    private void searchAndPlayPlaylist(String query) {
        this.library.searchPlayLists(query, new ResultCallback<ESDPlayList>() {
            @Override
            public void onResult(ArrayList<ESDPlayList> theResult) {
                if (theResult.size() > 0) {
                    Progress.appendVerboseLog("Found album " + theResult.get(0).getTitle() + ", # = " + theResult.size());
                    playPlaylist(theResult.get(0));
                } else {
                    // try to find a track
                    searchAndPlayTrack(query, false);
                }
            }
        }, 0, 0, 0);
    }

    /**
     * Search fallbacks form a bounded chain. For example, track(secondCall=true) finds nothing, so
     * artist(true), then album, then track(false), which stops because secondCall is false. A
     * track search with secondCall false never falls back.
     */
    private void searchAndPlayTrack(String query, boolean secondCall) {
        library.searchTracks(query, new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> theResult) {
                if (theResult.size() > 0) {
                    Progress.appendVerboseLog("Found track " + theResult.get(0).trackInfo.getTitle() + ", # = " + theResult.size());
                    final List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
                    queue.addTracksToQueue(MediaPlaybackService.this, theResult, false, false);
                    for (int c = 0; c < theResult.size(); c++) {
                        queueItems.add(
                                new android.support.v4.media.session.MediaSessionCompat.QueueItem(
                                        new MediaDescriptionCompat.Builder()
                                                .i(theResult.get(c).trackInfo.getTitle())
                                                .h(theResult.get(c).trackInfo.getAlbum())
                                                .f(trackIdKey + "||" + theResult.get(c).trackInfo.getID())
                                                .build(),
                                        Long.parseLong(theResult.get(c).trackInfo.getID())));
                    }

                    mediaSession.setQueue(queueItems);
                    mediaSession.setQueueTitle("Queue");

                    if (MediaPlaybackService.this.bitPerfect) {
                        setPlaybackToRemote();
                    }

                    // Playback starts at the first track found.
                    playAtPosition(0, true);
                } else {
                    if (secondCall) {
                        searchAndPlayArtist(query, true);
                    }
                }
            }
        }, 30, 0, 0, false);
    }

    /**
     * Below API 30 this is always false. From API 30 on it is true unless the app still has legacy
     * external storage.
     */
    public static boolean isScopedStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return !Environment.isExternalStorageLegacy();
        } else {
            return false;
        }
    }

    /**
     * Any supported ABI counts, not only the primary one. The match ignores case, so both "x86"
     * and "x86_64" return true.
     */
    static boolean isX86Device() {
        String[] supportedABIs = Build.SUPPORTED_ABIS;
        for (String abi : supportedABIs) {
            if (abi.toLowerCase().contains("x86"))
                return true;
        }

        return false;
    }


    /**
     * Returns without calling startForeground when the notification manager or the media session
     * is null; startForegroundCalled then keeps its previous value.
     */
    private void showMediaNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            ComponentName mServiceCn = new ComponentName(this, MediaPlaybackService.class);
            Intent previousIntent = new Intent("com.talridex.usbaudioplayershared.musicservicecommand.previous");
            previousIntent.setComponent(mServiceCn);
            Intent pauseIntent = new Intent("com.talridex.usbaudioplayershared.musicservicecommand.togglepause");
            pauseIntent.setComponent(mServiceCn);
            Intent nextIntent = new Intent("com.talridex.usbaudioplayershared.musicservicecommand.next");
            nextIntent.setComponent(mServiceCn);
            Intent finishIntent = new Intent("com.talridex.usbaudioplayershared.musicservicecommand.exit");
            finishIntent.setComponent(mServiceCn);
            Intent openIntent = new Intent(this, ScreenSlidePagerActivity.class);
            android.app.Notification.MediaStyle mediaStyle = new android.app.Notification.MediaStyle();

            if (MediaPlaybackService.this.mediaSession == null) {
                Logger.logVerbose("no mediasession");
                return;
            }

            mediaStyle.setMediaSession((MediaSession.Token) MediaPlaybackService.this.mediaSession.c().g());

            // Indices refer to the order of addAction calls: 0 is Prev, 1 is Pause/Play, 2 is
            // Next. Close is left out of the compact view, so reordering the actions changes which
            // buttons show there.
            mediaStyle.setShowActionsInCompactView(0, 1, 2);

            Notification notification = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Api 26
                String NOTIFICATION_CHANNEL_ID = "UAPP channel";
                String channelName = "USB Audio Player PRO";
                // Creating a channel whose id already exists only updates its name and
                // description. The lights, vibration and sound settings below take effect only the
                // first time the channel is created.
                NotificationChannel channel = NotificationChannels.createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                // A null sound makes the channel silent, so each refresh of the playback
                // notification makes no noise.
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);

                androidx.core.app.c0_2.a();
                Notification.Action.Builder nAction1 = androidx.core.app.a0_2.a(Icon.createWithResource(this, R.drawable.ic_action_av_skip_previous),
                        "Prev", PendingIntent.getService(MediaPlaybackService.this, 0, previousIntent, PendingIntent.FLAG_MUTABLE));
                Notification.Action action1 = nAction1.build();

                androidx.core.app.c0_2.a();
                // The icon reflects the engine state when the notification is built. The label
                // stays "Pause" either way, so the icon changes only when the notification is
                // built again.
                Notification.Action.Builder nAction2 = androidx.core.app.a0_2.a(isEnginePlaying() ?
                                Icon.createWithResource(this, R.drawable.ic_action_av_pause) :
                                Icon.createWithResource(this, R.drawable.ic_action_av_play),
                        "Pause", PendingIntent.getService(MediaPlaybackService.this, 0, pauseIntent, PendingIntent.FLAG_MUTABLE));
                Notification.Action action2 = nAction2.build();

                androidx.core.app.c0_2.a();
                Notification.Action.Builder nAction3 = androidx.core.app.a0_2.a(Icon.createWithResource(this, R.drawable.ic_action_av_skip_next),
                        "Next", PendingIntent.getService(MediaPlaybackService.this, 0, nextIntent, PendingIntent.FLAG_MUTABLE));
                Notification.Action action3 = nAction3.build();

                androidx.core.app.c0_2.a();
                Notification.Action.Builder nAction4 = androidx.core.app.a0_2.a(Icon.createWithResource(this, R.drawable.ic_action_navigation_close),
                        "Close", PendingIntent.getService(MediaPlaybackService.this, 0, finishIntent, PendingIntent.FLAG_MUTABLE));
                Notification.Action action4 = nAction4.build();

                androidx.core.app.e0_2.a();
                Notification.Builder notBuilder = androidx.core.app.d0_2.a(this, channel.getId());

                Notification.Builder buildToUse = notBuilder.
                        setSmallIcon(R.drawable.ic_launcher).
                        setContentTitle("").
                        setContentText(MediaPlaybackService.this.getCurrentArtistName() + " - " + MediaPlaybackService.this.getCurrentAlbumName()).
                        setColorized(true).
                        setStyle(mediaStyle).
                        setVisibility(Notification.VISIBILITY_PUBLIC).
                        addAction(action1).
                        addAction(action2).
                        addAction(action3).
                        addAction(action4).
                        setContentIntent(PendingIntent.getActivity(MediaPlaybackService.this, 0, openIntent, PendingIntent.FLAG_MUTABLE)).
                        setAutoCancel(false).
                        setOngoing(true);

                // On API 31 and later this shows the notification at once instead of letting the
                // system defer it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    buildToUse.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }

                notification = buildToUse.build();
            } else {
                notification = new Notification.Builder(MediaPlaybackService.this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("")
                        .setContentText(MediaPlaybackService.this.getCurrentArtistName() + " - " + MediaPlaybackService.this.getCurrentAlbumName())
                        .setStyle(mediaStyle)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .addAction(new Notification.Action(R.drawable.ic_action_av_skip_previous, "Prev", PendingIntent.getService(MediaPlaybackService.this, 0, previousIntent, PendingIntent.FLAG_MUTABLE)))
                        .addAction(new Notification.Action(isEnginePlaying() ? R.drawable.ic_action_av_pause : R.drawable.ic_action_av_play, "Pause", PendingIntent.getService(MediaPlaybackService.this, 0, pauseIntent, PendingIntent.FLAG_MUTABLE)))
                        .addAction(new Notification.Action(R.drawable.ic_action_av_skip_next, "Next", PendingIntent.getService(MediaPlaybackService.this, 0, nextIntent, PendingIntent.FLAG_MUTABLE)))
                        .addAction(new Notification.Action(R.drawable.ic_action_navigation_close, "Close", PendingIntent.getService(MediaPlaybackService.this, 0, finishIntent, PendingIntent.FLAG_MUTABLE)))
                        .setContentIntent(PendingIntent.getActivity(MediaPlaybackService.this, 0, openIntent, PendingIntent.FLAG_MUTABLE))
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .build();
            }

            // On API 29 and later the media playback type is passed. The system requires it to be
            // among the types the service declares in the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Api 29
                Logger.logVerbose("Call startForeground sendDummyNotification");
                // use this for media player
                startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFY_ID, notification);
            }
            startForegroundCalled = true;
        }
    }

}
