package com.talridex.usbaudioplayershared;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;
import androidx.core.content.FileProvider;
import androidx.media.MediaBrowserServiceCompat;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDPlayList;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MediaPlaybackService extends MediaBrowserServiceCompat {

    public boolean serviceActive = false;
    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;

    /**
     * Whether startForeground has been called
     */
    boolean startForegroundCalled = false;

    public boolean playbackPending = false;

    /**
     * Handle to the library database
     */
    public LibraryDatabase library;
    TidalDatabase tidalDatabase;

    /**
     * Maps a provider to a source type by its runtime class, and returns -1 for any other
     * provider. The first matching instanceof wins, so a subclass must be tested before its parent
     * if one is ever added.
     */
    static int getSourceType(LibraryProvider dataSource)
    {
        int sourceType = -1;
        if (dataSource instanceof LibraryDatabase)
            sourceType = 8;
        else if (dataSource instanceof TidalDatabase)
            sourceType = 5;
        else if (dataSource instanceof VeltabexManager)
            sourceType = 9;
        else if (dataSource instanceof ShoutcastDatabase)
            sourceType = 6;
        return sourceType;
    }


    /**
     * Current index into the currentQueue array
     */
    private int currentIndex = -1;

    /**
     * Stream loaders, indexed by source type
     */
    private final Vector<StreamProviderCallbacks> activeLoaders = new Vector<StreamProviderCallbacks>();
    
    /**
     * Media session used by the notification
     */
    MediaSessionCompat mediaSession;

    UsbDeviceManager usbDeviceManager = null;

    /**
     * Bitmap for large icon in notification
     */
    Bitmap albumArt = null;

    /**
     * Current playbackstate
     */
    private PlaybackStateCompat playbackState = null;

    /**
     * Handler for executing work on the main thread
     */
    private final Handler mainHandler = new Handler();

    String rootId = "UAPP_ROOT";
    String searchSupportedKey = "android.media.browse.SEARCH_SUPPORTED";

    /**
     * Root ID for "recently added" albums
     */
    String recentlyAddedAlbumsRootId = "ROOT_RECENTLY_ADDED_ALBUMS";

    /**
     * Root ID for recently played albums
     */
    String mostPlayedAlbumsId = "ROOT_RECENTLY_PLAYED_ALBUMS";

    /**
     * Root ID for albums
     */
    String albumsRootId = "ROOT_ALBUMS";

    /**
     * Root ID for albumArtists
     */
    String albumArtistsRootId = "ROOT_ALBUM_ARTISTS";

    /**
     * Root ID for artists
     */
    String artistsRootId = "ROOT_ARTISTS";

    /**
     * Root ID for folders
     */
    String foldersId = "ROOT_FOLDERS";

    /**
     * Root ID for Tidal
     */
    String tidalRootId = "ROOT_TIDAL";

    /**
     * Root ID for Veltabex
     */
    String veltabexRootId = "ROOT_VELTABEX";

    /**
     * Media ID prefix for albums
     */
    String albumIdKey = "ALBUM_ID";

    /**
     * Media ID prefix for artists
     */
    String artistIdKey = "ARTIST_ID";

    /**
     * Media ID prefix for tracks
     */
    String trackIdKey = "TRACK_ID";

    /**
     * Media ID prefix for playlists
     */
    String playlistIdKey = "PLAYLIST_ID";

    /**
     * ID to get your tidal playlists
     */
    String tidalMyPlaylistsId = "TIDAL_MY_PLAYLISTS";

    /**
     * Media ID prefix for tidal playlists
     */
    String tidalPlaylistIdKey = "TIDAL_PLAYLIST_ID";

    /**
     * ID to get your tidal mixes
     */
    String tidalMyMixesId = "TIDAL_MY_MIXES";

    /**
     * Media ID prefix for tidal mixes
     */
    String tidalMixIdKey = "TIDAL_MIX_ID";

    /**
     * ID to get your Veltabex tracks
     */
    String veltabexMyTracksId = "VELTABEX_MY_TRACKS";

    /**
     * ID to get your Veltabex playlists
     */
    String veltabexMyPlaylistsId = "VELTABEX_MY_PLAYLISTS";

    /**
     * All service PendingIntents here share request code 0 but carry different actions. The system
     * therefore keeps them as separate intents rather than one replacing another. Dropping or
     * sharing an action would make buttons fire the same command.
     */
    final void bindNotificationButtons(Context context, RemoteViews remote_views)
    {
        ComponentName serviceName = new ComponentName(context, MediaPlaybackService.class);

        // Open activity
        Intent intentOpenActivity = new Intent(context, ScreenSlidePagerActivity.class);
        // A mutability flag must be given explicitly for apps targeting Android 12 or later, or
        // creating the PendingIntent fails.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentOpenActivity, PendingIntent.FLAG_MUTABLE);
        remote_views.setOnClickPendingIntent(ResourceIds.notificationRoot, pendingIntent);

        // Toggle pause button
        Intent intentTogglePause = new Intent();
        intentTogglePause.setAction("com.talridex.usbaudioplayershared.musicservicecommand.togglepause");
        intentTogglePause.setComponent(serviceName);
        PendingIntent pendingIntentTogglePause = PendingIntent.getService(context, 0,
                intentTogglePause, PendingIntent.FLAG_MUTABLE);
        remote_views.setOnClickPendingIntent(ResourceIds.playPauseButton, pendingIntentTogglePause);

        // Next button
        Intent intentNext = new Intent();
        intentNext.setAction("com.talridex.usbaudioplayershared.musicservicecommand.next");
        intentNext.setComponent(serviceName);
        PendingIntent pendingIntentNext = PendingIntent.getService(context, 0,
                intentNext, PendingIntent.FLAG_MUTABLE);
        remote_views.setOnClickPendingIntent(ResourceIds.nextButton, pendingIntentNext);

        // Previous button
        Intent intentPrevious = new Intent();
        intentPrevious.setAction("com.talridex.usbaudioplayershared.musicservicecommand.previous");
        intentPrevious.setComponent(serviceName);
        PendingIntent pendingIntentPrevious = PendingIntent.getService(context, 0,
                intentPrevious, PendingIntent.FLAG_MUTABLE);
        remote_views.setOnClickPendingIntent(ResourceIds.previousButton, pendingIntentPrevious);

        // Exit button
        Intent intentExit = new Intent();
        intentExit.setAction("com.talridex.usbaudioplayershared.musicservicecommand.exit");
        intentExit.setComponent(serviceName);
        PendingIntent pendingIntentExit = PendingIntent.getService(context, 0,
                intentExit, PendingIntent.FLAG_MUTABLE);
        remote_views.setOnClickPendingIntent(ResourceIds.closeButton, pendingIntentExit);
    }

    /**
     * Does nothing below API 26. In that case, and on every early return or exception,
     * startForegroundCalled stays false.
     */
    private void startOngoingNotification() {
        // Shows the media notification and puts the service in the foreground
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Build the media notification that goes to the notification bar
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    ComponentName serviceName = new ComponentName(this, MediaPlaybackService.class);

                    Intent intentPrevious = new Intent();
                    intentPrevious.setAction("com.talridex.usbaudioplayershared.musicservicecommand.previous");
                    intentPrevious.setComponent(serviceName);

                    Intent intentTogglePause = new Intent();
                    intentTogglePause.setAction("com.talridex.usbaudioplayershared.musicservicecommand.togglepause");
                    intentTogglePause.setComponent(serviceName);

                    Intent intentNext = new Intent();
                    intentNext.setAction("com.talridex.usbaudioplayershared.musicservicecommand.next");
                    intentNext.setComponent(serviceName);

                    Intent intentClose = new Intent();
                    intentClose.setAction("com.talridex.usbaudioplayershared.musicservicecommand.exit");
                    intentClose.setComponent(serviceName);

                    Intent intentOpenActivity = new Intent(this, ScreenSlidePagerActivity.class);

                    Notification.MediaStyle style = new Notification.MediaStyle();
                    // Returns before any channel or notification is created, so the service is not
                    // put in the foreground without a session.
                    if (mediaSession == null) {
                        Progress.appendErrorLog("mMediaSession == null!");
                        return;
                    }
                    // Notification.MediaStyle takes the framework token, so the compat token is
                    // unwrapped and cast.
                    style.setMediaSession((MediaSession.Token) mediaSession.getSessionToken().getToken());
                    // Compact view indices refer to the order of the addAction calls below: 0 is
                    // Prev, 1 is play/pause and 2 is Next. Close appears only in the expanded
                    // view. Reordering addAction changes which buttons show here.
                    final int capacity = 3;
                    int[] recentSlotList = new int[capacity];
                    recentSlotList[0] = 0;
                    recentSlotList[1] = 1;
                    recentSlotList[2] = 2;
                    style.setShowActionsInCompactView(recentSlotList);

                    String channelId = "UAPP channel"; 

                    CharSequence channelName = "USB Audio Player PRO";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    // This runs on every call. Creating a channel whose id already exists does not
                    // duplicate it, and a later change of importance is not applied to an existing
                    // channel.
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    // Sound, lights and vibration are switched off so that each notification
                    // refresh stays silent.
                    channel.setSound(null, null);
                    notificationManager.createNotificationChannel(channel);

                    Icon icon = Icon.createWithResource(this, DrawableIds.previousIcon);
                    Notification.Action action1 = new Notification.Action.Builder(icon, "Prev", PendingIntent.getService(this, 0, intentPrevious, PendingIntent.FLAG_MUTABLE)).build();

                    // The play or pause icon is fixed when the notification is built. It only
                    // reflects a state change once this method runs again.
                    icon = (isEnginePlaying() ? Icon.createWithResource(this, DrawableIds.pauseIcon) : Icon.createWithResource(this, DrawableIds.playIcon));
                    Notification.Action action2 = new Notification.Action.Builder(icon, "Pause", PendingIntent.getService(this, 0, intentTogglePause, PendingIntent.FLAG_MUTABLE)).build();

                    icon = Icon.createWithResource(this, DrawableIds.nextIcon);
                    Notification.Action action3 = new Notification.Action.Builder(icon, "Next", PendingIntent.getService(this, 0, intentNext, PendingIntent.FLAG_MUTABLE)).build();

                    icon = Icon.createWithResource(this, DrawableIds.closeIcon);
                    Notification.Action action4 = new Notification.Action.Builder(icon, "Close", PendingIntent.getService(this, 0, intentClose, PendingIntent.FLAG_MUTABLE)).build();

                    Notification notification = new Notification.Builder(this, channel.getId())
                            .setSmallIcon(DrawableIds.notificationIcon)
                            .setContentTitle(getCurrentTrackTitle())
                            .setContentText(getArtistName() + " - " + getAlbumName())
                            .setColorized(true)
                            .setStyle(style)
                            .setLargeIcon(albumArt != null && !albumArt.isRecycled() ? albumArt : null)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .addAction(action1)
                            .addAction(action2)
                            .addAction(action3)
                            .addAction(action4)
                            .setContentIntent(PendingIntent.getActivity(this, 0, intentOpenActivity, PendingIntent.FLAG_MUTABLE))
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .build();

                    // The notification is posted under id 1, and startForeground then reuses id 1.
                    // This makes the foreground notification and the posted one the same entry,
                    // not two.
                    notificationManager.notify(1, notification);

                    Progress.appendLog("startForeground " + this + ", doOngoingNotification");

                    // From API 29 the service type is passed explicitly as media playback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    } else
                        startForeground(1, notification);
                    // Set only after startForeground returned without throwing.
                    startForegroundCalled = true;
                } else
                    Progress.appendErrorLog("notificationManager is null " + this);
            }
        }
        catch (Exception ex)
        {
            // All failures are logged and swallowed, so callers cannot tell whether the service
            // reached the foreground.
            Progress.logE("doOnGoingNotification", ex);
        }
    }

    /**
     * Search in the library using the query string
     *
     * @param query search query
     * @param extras extra Bundle
     * @param result pass the results to this ArrayList
     * @return always true
     */
    private boolean doSearch(String query, Bundle extras, final ArrayList<MediaBrowserCompat.MediaItem> result)
    {
        // Each callback appends its own group to the shared result list. Tracks are playable,
        // while albums, artists and playlists are browsable.
        try {
            Progress.appendVerboseLog("doSearch " + query);

            final String searchString = query;
            library.searchTracks(searchString, new ResultCallback<QueueManager.QueueItem>() {
                @Override
                public void onResult(ArrayList<QueueManager.QueueItem> resultTracks) {
                    Bundle extrasForGrouping = new Bundle();
                    // Clients that honour this hint show the items under a heading with this
                    // title.
                    extrasForGrouping.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", getString(StringResources.tracks));
                    for (int i = 0; i < resultTracks.size(); ++i) {
                        // Media ids are "key||id". Playlists use four parts: key, id, name and
                        // source info.
                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setTitle(resultTracks.get(i).trackInfo.getTitle()).setSubtitle(resultTracks.get(i).trackInfo.getAlbum()).setExtras(extrasForGrouping).setMediaId(trackIdKey + "||" + resultTracks.get(i).trackInfo.getID()).build();
                        MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                        result.add(item);
                    }
                    Progress.appendVerboseLog("doSearch " + searchString + "tracks finished " + resultTracks.size());
                }
            }, 30, 0, 0, false);

            library.searchAlbums(searchString, new ResultCallback<ESDAlbum>() {
                @Override
                public void onResult(ArrayList<ESDAlbum> resultAlbums) {
                    Bundle extrasForGrouping = new Bundle();
                    extrasForGrouping.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", getString(StringResources.albums));
                    for (int i = 0; i < resultAlbums.size(); ++i) {
                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setTitle(resultAlbums.get(i).getTitle()).setSubtitle(resultAlbums.get(i).getArtist()).setExtras(extrasForGrouping).setMediaId(albumIdKey + "||" + resultAlbums.get(i).getId()).build();
                        MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                        result.add(item);
                    }
                    Progress.appendVerboseLog("doSearch " + searchString + "albums finished " + resultAlbums.size());
                }
            }, 0, 30, 0);

            library.searchArtists(searchString, new ResultCallback<ESDArtist>() {
                @Override
                public void onResult(ArrayList<ESDArtist> resultArtists) {
                    Bundle extrasForGrouping = new Bundle();
                    extrasForGrouping.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", getString(StringResources.artists));
                    for (int i = 0; i < resultArtists.size(); ++i) {
                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setTitle(resultArtists.get(i).getName()).setExtras(extrasForGrouping).setMediaId(artistIdKey + "||" + resultArtists.get(i).getId()).build();
                        MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                        result.add(item);
                    }
                    Progress.appendVerboseLog("doSearch " + searchString + "artists finished " + resultArtists.size());
                }
            }, 30, 0, false);

            library.searchPlayLists(searchString, new ResultCallback<ESDPlayList>() {
                @Override
                public void onResult(ArrayList<ESDPlayList> resultPlaylists) {
                    Bundle extrasForGrouping = new Bundle();
                    extrasForGrouping.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", getString(StringResources.playlists));
                    for (int i = 0; i < resultPlaylists.size(); ++i) {
                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setTitle(resultPlaylists.get(i).getName()).setExtras(extrasForGrouping).setMediaId(playlistIdKey + "||" + resultPlaylists.get(i).getId() + "||" + resultPlaylists.get(i).getName() + "||" + resultPlaylists.get(i).getSourceInfo()).build();
                        MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                        result.add(item);
                    }
                    Progress.appendVerboseLog("doSearch " + searchString + "playlists finished " + resultPlaylists.size());
                }
            }, 30, 0, 0);

        }
        catch (Exception ex)
        {
            Progress.logE("doSearch", ex);
        }

        // True is returned even when a search threw.
        return true;
    }

    /**
     * Get the location for storing the UAPP data
     * @param context Context
     * @return the location
     */
    public static String getUappDirectory(Context context)
    {
        try{
            // With scoped storage the app-specific private folder is returned, and no PlayLists
            // folder is created there.
            if (isScopedStorage())
            {
                File basePrivateFolder = getAppSpecificPrivateFolder(context);
                String path = basePrivateFolder.getAbsolutePath();
                return path;
            }

            if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
                // mkdir creates a single level, which is enough because the external storage root
                // must already exist.
                File appDirectory = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/UAPP" );
                if (!appDirectory.exists())
                    appDirectory.mkdir();
                if (appDirectory.exists()) {
                    File playListsDirectory = new File(appDirectory.getAbsolutePath() + "/PlayLists");
                    if (!playListsDirectory.exists())
                        playListsDirectory.mkdir();
                    return appDirectory.getAbsolutePath();
                }
            }

        }
        catch (Exception ex)
        {
            DebugLog.log("Exception in ensureDirectory");
        }

        // Null when storage is not mounted, the folder could not be created, or an exception
        // occurred.
        return null;
    }

    /**
     * Load all native libraries
     */
    private void loadLibraries()
    {
        try {
            // Libraries load in this fixed order. On older Android versions, loading one before a
            // library it links against can fail with UnsatisfiedLinkError.
            System.loadLibrary("auogg");
            System.loadLibrary("auvorbis");
            System.loadLibrary("ausndfile");
            System.loadLibrary("ausoxr");
            System.loadLibrary("auusb");
            System.loadLibrary("avutil");
            System.loadLibrary("swresample");
            System.loadLibrary("avcodec");
            System.loadLibrary("avformat");
            System.loadLibrary("auesdutils");
            System.loadLibrary("audsd2pcm");
            System.loadLibrary("autaglib");
            System.loadLibrary("auwavpack");

            // check that libauaudioutils is packaged with the app
            File audioUtilsFile = new File(getApplicationContext().getApplicationInfo().nativeLibraryDir, "libauaudioutils.so");
            boolean hasAuAudioUtils = audioUtilsFile.exists();
            // Devices with the FLUVIUS skin skip the packaging check and go straight to
            // loadLibrary. The RuntimeException is caught by the Exception handler below, so it
            // only logs and auaudioutils is not loaded.
            if (!hasAuAudioUtils && GlobalState.listener.getSkinType() != ProductType.DeviceType.FLUVIUS) {
                Progress.appendErrorLog("APP class: libauaudioutils.so was not found");
                throw new RuntimeException("libauaudioutils.so was not found! Please contact support@vendor.example");
            }
            System.loadLibrary("auaudioutils");

        }
        catch (Exception ex)
        {
            Progress.logE("loadLibraries", ex);
        }
        catch (UnsatisfiedLinkError ex)
        {
            // UnsatisfiedLinkError is an Error, not an Exception, so only this handler sees it,
            // and the process exits.
            Progress.appendErrorLog("UnsatisfiedLinkError");
            System.exit(0);
        }


    }

    /**
     * Is this a Pixel 6a below API 33?
     */
    public static boolean isPixel6a()
    {
        // An exact, case-sensitive match on the model name, limited to SDK levels below 33.
        return Build.MODEL.contentEquals("Pixel 6a") && Build.VERSION.SDK_INT < 33;
    }

    /**
     * Initialize the stream loaders; the index in the vector is the source type, null where there is none
     */
    private void initServiceHandlers()
    {
        // The position in this vector is the source type, so entries must never be reordered,
        // inserted or removed. Index 0, 11 and 12 stay null, giving 18 slots (0 to 17).
        // updateQueue reads slot 14 and casts it to FtpNetworkSource, so that slot must keep
        // holding one.
        activeLoaders.add(null);
        activeLoaders.add(new FileQueueLoader(this));
        activeLoaders.add(new RadioStationModel(this));
        activeLoaders.add(new SambaShareProvider(this));
        activeLoaders.add(new DlnaPlaybackModel(this));
        activeLoaders.add(new RadioItem(this));
        activeLoaders.add(new PlaylistUrlResolver(this));
        activeLoaders.add(new UpnpRendererPlaybackModel(this));
        activeLoaders.add(new ServiceStreamProvider(this));
        activeLoaders.add(new VeltabexPlaybackModel(this));
        activeLoaders.add(new SafMediaSource(this));
        activeLoaders.add(null);
        activeLoaders.add(null);
        activeLoaders.add(new WebDavModel(this));
        activeLoaders.add(new FtpNetworkSource(this));
        activeLoaders.add(new SambaMediaSource(this));
        activeLoaders.add(new WifiStreamProvider(this));
        activeLoaders.add(new DropboxModel(this));
    }

    /**
     * Get a private folder for storing the UAPP data
     * @param context
     * @return the File
     */
    public static File getAppSpecificPrivateFolder(Context context)
    {
        // getExternalFilesDir returns null when shared storage is unavailable. A null parent makes
        // the File below the relative path "UAPP". The log above fires only for a non-null folder
        // that does not exist.
        File directory = context.getExternalFilesDir(null);
        if (directory != null && !directory.exists())
        {
            DebugLog.log("FAIL getAppSpecificPrivateFolder");
        }

        directory = new File(directory, "UAPP");
        if (!directory.exists())
            directory.mkdirs();
        return directory;
    }

    /**
     * Lookup the preference setting
     * @return get if Auto Delete on start is enabled
     */
    private boolean isAutoDeleteOnStart()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to enabled when the preference was never set.
        return sharedPref.getBoolean("AutoDeleteOnStart", true);
    }

    /**
     * Lookup the preference setting
     * @return get if AutoScan on start is enabled
     */
    private boolean isAutoScanOnStart()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to enabled when the preference was never set.
        return sharedPref.getBoolean("AutoScanOnStart", true);
    }

    /**
     * Lookup the preference setting
     * @return get if AutoStartUPnPServer is enabled
     */
    private boolean isAutoStartUPnPServer()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to disabled when the preference was never set.
        return sharedPref.getBoolean("AutoStartUPnPServer", false);
    }

    /**
     * Return the network capabilities as a String
     * @param capabilities List with capabilities
     * @return String with the names separated by |
     */
    static String networkCapabilitiesToString(int[] capabilities)
    {
        // Each value follows the Android NET_CAPABILITY constant of the same name. Values without
        // a case, such as 22, 24, 26, 27, 30 and 31, fall to default. For example, {12, 16, 99}
        // gives "INTERNET|VALIDATED|UNKNOWN 99". An empty array gives "".
        String result = "";
        for(int i = 0; i < capabilities.length; ++i)
        {
            switch (capabilities[i])
            {
                case 0: result += "MMS"; break;
                case 1: result += "SUPL"; break;
                case 2: result += "DUN"; break;
                case 3: result += "FOTA"; break;
                case 4: result += "IMS"; break;
                case 5: result += "CBS"; break;
                case 6: result += "WIFI_P2P"; break;
                case 7: result += "IA"; break;
                case 8: result += "RCS"; break;
                case 9: result += "XCAP"; break;
                case 10: result += "EIMS"; break;
                case 11: result += "NOT_METERED"; break;
                case 12: result += "INTERNET"; break;
                case 13: result += "NOT_RESTRICTED"; break;
                case 14: result += "TRUSTED"; break;
                case 15: result += "NOT_VPN"; break;
                case 16: result += "VALIDATED"; break;
                case 17: result += "CAPTIVE_PORTAL"; break;
                case 18: result += "NOT_ROAMING"; break;
                case 19: result += "FOREGROUND"; break;
                case 20: result += "NOT_CONGESTED"; break;
                case 21: result += "NOT_SUSPENDED"; break;

                case 23: result += "MCX"; break;
                case 25: result += "TEMPORARILY_NOT_METERED"; break;
                case 28: result += "NOT_VCN_MANAGED"; break;
                case 29: result += "ENTERPRISE"; break;

                case 32: result += "HEAD_UNIT"; break;
                case 33: result += "MMTEL"; break;
                case 34: result += "PRIORITIZE_LATENCY"; break;
                case 35: result += "PRIORITIZE_BANDWIDTH"; break;

                default: result += "UNKNOWN " + capabilities[i]; break;
            }
            result += "|";
        }

        // Drops the trailing separator added after the last entry.
        if (result.length() > 0)
            return result.substring(0, result.length() -1);
        else
            return "";
    }

    /**
     * Lookup the preference setting
     * @return get if StopAfterSongEnds is enabled
     */
    private boolean isStopAfterSongEnds()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean("StopAfterSongEnds", false);
    }

    /**
     * Get current bitperfect setting; can be hires or non-hires
     * @param context Context
     * @param binder binder to the service
     * @return the bitperfect setting, 0 if none applies
     */
    public static int getBitPerfectSetting(Context context, LocalBinder binder)
    {
        if (binder != null && binder.getServiceRef() != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // These preferences are stored as strings and parsed here. A non-numeric stored value
            // throws NumberFormatException.
            int bitPerfect = Integer.parseInt(sharedPref.getString("BitPerfect2", "0"));
            int bitPerfectHiRes = Integer.parseInt(sharedPref.getString("BitPerfectHiRes", "0"));
            int driverSetting = AudioPlayer.getDriverMethod(sharedPref, binder.getServiceRef().get());

            // USB mode always uses BitPerfect2. Otherwise BitPerfectHiRes applies only when the
            // driver method is 1, and 0 in every other case.
            if (binder.isUsbMode())
                return bitPerfect;
            else {
                // not USB mode
                if (driverSetting == 1)
                    return bitPerfectHiRes;
                else
                    return 0;
            }
        }
        // Also returned when there is no binder or no service reference.
        return 0;
    }

    /**
     * Update the current queue
     * @param sourceId id to identify the source
     * @param queue current queue
     */
    private void updateQueue(NetworkShareConfig info, String sourceId, String queue, List<TrackItem> btFileData)
    {
            ((FtpNetworkSource) activeLoaders.get(14)).setupSongs(info, queue, btFileData);

            // Listeners are told the queue changed only after the FTP loader has received the new
            // songs, so anything reacting to the broadcast sees the new queue.
            notifyChange("com.talridex.usbaudioplayershared.queuechanged");
    }

    /**
     * Add a log file to the intent
     * @param context Context
     * @param emailIntent the Intent
     */
    public static void addLogFileToEmailIntent(Context context, Intent emailIntent)
    {
        // Without scoped storage the log sits in the shared UAPP folder. It is first copied into
        // the app-specific folder, from which the FileProvider URI below is built.
        if (!isScopedStorage()) {
            try {
                StorageFileUtils.copyFileChannel(new File(getUappDirectory(context), "UAPP.txt"), new File(getAppSpecificPrivateFolder(context), "UAPP.txt"));
                File newFile = new File(getAppSpecificPrivateFolder(context), "UAPP.txt");

                // getUriForFile needs a FileProvider registered under this authority whose paths
                // cover the file. Otherwise it throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", newFile);
                // Read access is granted to every activity that can handle the email intent,
                // because the user chooses the receiving app later.
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } catch (IOException e) {
                Progress.logE("addLogFileToEmailIntent", e);
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + getUappDirectory(context) + "/UAPP.txt"));
            }
        }
        else
        {
            // Under scoped storage getUappDirectory already returns the app-specific folder, so no
            // copy is made.
            File newFile = new File(getUappDirectory(context), "UAPP.txt");
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", newFile);

            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The URI is put in ClipData as well as EXTRA_STREAM.
            emailIntent.setClipData(ClipData.newRawUri( "Attachments", uri));
        }
    }

}
