package com.talridex.usbaudioplayershared;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.media.MediaBrowserServiceCompat;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.hierynomus.smbj.share.DiskShare;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Media browser service holding playback state, the queue, the library and Tidal databases and the
 * cast and UPnP handlers. In-process clients reach it through LocalBinder.
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat {
    AudioManager audioManager;
    AudioPlayer audioPlayer;
    private ComponentName mediaButtonReceiver;
    public SharedPreferences preferences;
    MediaSessionCompat mediaSession;
    TidalDatabase tidalDatabase;
    public MediaQueue queue;
    public LibraryDatabase library;
    private PlaybackStateCompat.d_2 stateBuilder;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    public MultiPlayer player;
    PlaybackController playbackController;
    TrackInfoFillThread trackInfoFillThread;
    public boolean serviceInUse = false;
    private long lastActionTime = 0L;
    private ServiceTask pendingTask = null;
    private boolean pausedByTransientLoss = false;
    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;
    boolean started = false;
    public boolean isInBackground = false;
    public boolean resumeAfterCall = false;
    /**
     * Volatile, so a write on one thread is visible to reads on other threads without locking.
     */
    public volatile boolean isStopping = false;
    public boolean autoStarted = false;
    boolean mediaButtonReceived = false;
    ServiceEvents.EventListener eventListener = null;
    private AudioFocusRequest audioFocusRequest = null;
    private RootAccessState hasRootAccessState = RootAccessState.SU_UNKNOWN;
    PlaybackType playbackType = PlaybackType.PT_NONE;
    public boolean usbDeviceAttached = false;
    boolean focusLost = false;
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    private int serviceStartId = -1;
    private boolean receiversRegistered = false;
    private boolean deviceCallbackRegistered = false;
    private boolean observerRegistered = false;
    private final MediaAppWidgetProvider appWidgetProvider = MediaAppWidgetProvider.getInstance();
    private AudioDeviceRemovalCallback audioDeviceCallback = null;
    boolean bitPerfect = false;
    AudioServer audioServer = null;
    UsbDeviceManager usbDeviceManager = null;
    int retryCount = 0;
    private Map<String, String> metadataMap = new HashMap<>();
    public String currentMediaId = "";
    Bitmap albumArt = null;
    private long lastNotificationTime = 0L;
    boolean notificationShown = false;
    private boolean startForegroundCalled = false;
    private PlaybackStateCompat lastPlaybackState = null;
    private FileBrowser currentTrack = null;
    private String lastTitle = "";
    private SettingsObserver settingsObserver = null;
    /**
     * Handler() with no arguments binds to the Looper of the thread running the constructor. This
     * handler, delayedStopHandler and notificationHandler therefore all run their messages on that
     * thread. Constructing the service on a thread without a Looper makes this throw.
     */
    private final Handler handler = new Handler();
    boolean idleStopPending = false;
    // Audio focus changes are forwarded to the focus handler as message 4
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Posting as a message rather than handling inline makes focus changes run on
            // focusHandler's thread, in order with its other messages. focusChange travels as
            // arg1, and arg2 is always 0.
            MediaPlaybackService.this.focusHandler.obtainMessage(4, focusChange, 0).sendToTarget();
        }
    };
    private final Handler delayedStopHandler = new Handler();
    private final Handler notificationHandler = new Handler();
    androidx.media.j_2 volumeProvider = null;
    private long lastSeekTime = 0L;
    long positionAtPause = 0L;
    boolean positionRestored = false;
    private final Vector<BrowseItem> browseItems = new Vector<>();
    /**
     * Created together with the service, so one binder object exists for the service's whole
     * lifetime.
     */
    private final IBinder binder = new LocalBinder(this);

    // Media browser root and item ids
    String rootId = "UAPP_ROOT";
    String emptyRootId = "UAPP_ROOT_EMPTY";
    String emptyItemId = "UAPP_ITEM_EMPTY";
    /**
     * Standard media browser extra key that a browser root uses to announce search support to
     * clients.
     */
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
    String veltabexMyTracksId = "VELTABEX_MY_TRACKS";
    String veltabexMyAlbumsId = "VELTABEX_MY_ALBUMS";
    String veltabexMyPlaylistsId = "VELTABEX_MY_PLAYLISTS";
    String veltabexPlaylistsId = "VELTABEX_PLAYLISTS";
    String veltabexPlaylistIdKey = "VELTABEX_PLAYLIST_ID";

    ArrayList<MediaQueue.QueueItem> currentQueue = new ArrayList<>();

    /**
     * The main binder for this service
     */
    public class LocalBinder extends Binder {
        /**
         * A weak reference, so get() returns null once the service has been collected. Every
         * delegate below dereferences it without a check, so callers must stop using the binder
         * once the service is gone. Because LocalBinder is an inner class, it also holds the
         * enclosing service through MediaPlaybackService.this, which the background checks below
         * read directly.
         */
        WeakReference<MediaPlaybackService> serviceRef;

        LocalBinder(MediaPlaybackService service) {
            serviceRef = new WeakReference<>(service);
        }

        public int getPosition() {
            // -1 is passed through unchanged as getDsdMode's argument.
            return serviceRef.get().getDsdMode(-1);
        }

        public void clearQueue() {
            serviceRef.get().clearQueue();
        }

        public int getQueueSize() {
            return serviceRef.get().getAudioServerVolume();
        }

        public void pause() {
            serviceRef.get().playCurrentTrack();
        }

        public DataSource getItemInfo(BrowseItem item) {
            return serviceRef.get().getSourceDatabase(item);
        }

        public int getIndexAtTime(long timeMs) {
            return serviceRef.get().updateSampleRate(timeMs);
        }

        public DataSource getTrack(int index) {
            return serviceRef.get().getSourceByIndex(index);
        }

        public int getRelative(int index, int flag) {
            return serviceRef.get().addToQueue(index, flag);
        }

        public boolean isPrepared() {
            return serviceRef.get().isAudioServerActive();
        }

        public long seekTo(long ms) {
            return serviceRef.get().seekTo(ms);
        }

        public boolean isBuffering() {
            return serviceRef.get().isAudioServerConnected();
        }

        public void setBalance(float balance) {
            serviceRef.get().setBalance(balance);
        }

        public float getGain(int channel) {
            return serviceRef.get().getChannelVolume(channel);
        }

        public void setShuffle(boolean enabled) {
            serviceRef.get().setBalanceEnabled(enabled);
        }

        public float getPitch() {
            return serviceRef.get().getVolume2();
        }

        void setBitPerfectMode(int modeIndex) {
            serviceRef.get().setBitPerfectMode(modeIndex);
        }

        public String getCurrentPath() {
            return serviceRef.get().getServerName();
        }

        public void setPlayMode(int mode) {
            serviceRef.get().setPlayMode(mode);
        }

        public int getMode() {
            return serviceRef.get().getServerState();
        }

        public void setGapless(boolean b) {
            serviceRef.get().setGapless(b);
        }

        public int getIndex(int index) {
            // Goes straight to the queue field instead of through a service method, so this
            // assumes the queue has already been set.
            return serviceRef.get().queue.getIndex(index);
        }

        public void setMode(int mode) {
            serviceRef.get().setMode(mode);
        }

        public float getProgress() {
            return serviceRef.get().getVolumeLevel();
        }

        public void setMuted(boolean b) {
            serviceRef.get().setMuted(b);
        }

        public String getMetaDataEncoding() {
            return serviceRef.get().getMetaDataEncoding();
        }

        public void setScanning(boolean scanning) {
            serviceRef.get().setScanning(scanning);
        }

        public BrowseItem getItem(int position) {
            return serviceRef.get().getBrowseService(position);
        }

        public void setLevel(int channel, float level) {
            serviceRef.get().setLevel(channel, level);
        }

        public boolean isStreaming() {
            return serviceRef.get().isAudioReady();
        }

        public void setVolume(float level) {
            serviceRef.get().setVolume(level);
        }

        /**
         * Returns an empty string both when no track is current and when anything throws. The
         * exception is logged and swallowed, so callers cannot tell the two cases apart.
         */
        public String getPath() {
            try {
                // The current track info is fetched twice. If it becomes null between the two
                // calls, the resulting exception lands in the catch and still yields an empty
                // string.
                if (serviceRef.get().queue.getCurrentTrackInfo() != null) {
                    return serviceRef.get().queue.getCurrentTrackInfo().getFileName();
                }
                return "";
            } catch (Exception e) {
                com.talridex.usbaudioplayershared.Progress.appendErrorLog("Exception in getPath() " + e);
                return "";
            }
        }

        public void playList(ArrayList<MediaQueue.QueueItem> items, int startPos, boolean verbose, MediaQueue.PlayOrderAction action) {
            serviceRef.get().playList(items, startPos, verbose, action);
        }

        public MediaQueue getPlaylist() {
            return serviceRef.get().queue;
        }

        public void playAlbum(String albumId, String name, int position) {
            serviceRef.get().setFolder(albumId, name, position);
        }

        public int getQueueIndex() {
            return serviceRef.get().getQueueIndex();
        }

        public void setRandom(boolean enabled) {
            serviceRef.get().setOutputMuted(enabled);
        }

        public int getRepeatMode() {
            return serviceRef.get().getRepeatMode();
        }

        public void addFromSource(int id, String path, String source) {
            serviceRef.get().addFromSource(id, path, source);
        }

        /**
         * Returns null while the service is in the background, so callers must null-check the
         * result. The flag is read from the enclosing instance, not through serviceRef.
         */
        public WeakReference<MediaPlaybackService> getServiceRef() {
            if (MediaPlaybackService.this.isInBackground) {
                return null;
            }
            return serviceRef;
        }

        public void addToQueue(ArrayList<MediaQueue.QueueItem> items, boolean clearExisting) {
            serviceRef.get().setQueue(items, clearExisting);
        }

        public boolean isFavorite() {
            return serviceRef.get().isFavorite();
        }

        public void playListAt(ArrayList<MediaQueue.QueueItem> items, int startPos) {
            serviceRef.get().playListAt(items, startPos);
        }

        public long getDuration() {
            return serviceRef.get().getDurationMs();
        }

        public void removeAt(int pos) {
            serviceRef.get().playAtPosition(pos, true);
        }

        /**
         * Any exception from the service's getVolume propagates unchanged to the caller.
         */
        public float getVolume() throws Exception {
            return serviceRef.get().getVolume();
        }

        public void setQueueIndex(int index) {
            serviceRef.get().setQueueMode(index);
        }

        public boolean isLoading() {
            return serviceRef.get().isPrepared2();
        }

        public void setAutoPlay(boolean enabled) {
            serviceRef.get().setQueueShuffle(enabled);
        }

        public TidalDatabase getTidalDatabase() {
            return serviceRef.get().tidalDatabase;
        }

        public void setSeekMode(int mode) {
            serviceRef.get().startSleepTimer(mode);
        }

        public int getQueueLength() {
            return serviceRef.get().getPlayMode();
        }

        public void setNotify(boolean enabled) {
            serviceRef.get().setAudioServerFlag(enabled);
        }

        public void release() {
            serviceRef.get().cancelIdleTimer();
        }

        public LibraryDatabase getLibrary() {
            return serviceRef.get().library;
        }

        public void setPitch(float pitch) {
            // Clamps to the range 0 to 1 before forwarding. For example, -0.2 becomes 0.0 and 1.5
            // becomes 1.0. NaN fails both comparisons and is forwarded as is.
            if (pitch < 0) pitch = 0.0f;
            if (pitch > 1.0f) pitch = 1.0f;
            serviceRef.get().setVolumeLevel(pitch);
        }

        public void playFromSource(String path, int position, boolean shuffle, String mediaId, boolean verbose, FtpProtocol.FtpClient ftpClient) {
            serviceRef.get().searchSource(path, position, shuffle, mediaId, verbose, ftpClient);
        }

        public boolean isConnected() {
            return serviceRef.get().isVolumeButtonForTrackSwitching();
        }

        public void reset() {
            serviceRef.get().resetPlayback();
        }

        public void openFile(String path, boolean immediate, String source) {
            serviceRef.get().searchSourceOne(path, immediate, source);
        }

        public boolean isSeeking() {
            return serviceRef.get().isVolumeRockerEnabled();
        }

        public void startUPnP() {
            serviceRef.get().startUPnP();
        }

        public void playUrl(String path, boolean shuffle, String mediaId, boolean verbose) {
            serviceRef.get().searchSourceFiltered(path, shuffle, mediaId, verbose);
        }

        public int getBufferSize3() {
            return serviceRef.get().getVolumeControlMode2();
        }

        public void setBuffering(boolean enabled) {
            serviceRef.get().releaseAudioServer(enabled);
        }

        public void searchSmbShare(DiskShare diskShare, String searchString, boolean immediate, String src, boolean checkPlayable) {
            serviceRef.get().searchSmbShare(diskShare, searchString, immediate, src, checkPlayable);
        }

        public void skipNext() {
            serviceRef.get().syncVolume();
        }

        public void stopIfIdle() {
            serviceRef.get().stopIfIdle();
        }

        public void addQueueItem(MediaQueue.QueueItem item, boolean immediate) {
            serviceRef.get().addQueueItem(item, immediate);
        }

        public boolean isEnded() {
            return serviceRef.get().isNetworkConnected2();
        }

        public void updateState() {
            serviceRef.get().storeHardwareControlPreferences();
        }

        public void playInfo(ESDTrackInfo esdTrackInfo, int srcIndex, boolean immediate) {
            serviceRef.get().addTrackFromSource(esdTrackInfo, srcIndex, immediate);
        }

        public boolean isPlayingInfo(ESDTrackInfo esdTrackInfo) {
            return serviceRef.get().canPlayAtTrackRate(esdTrackInfo);
        }

        public void storeVolumePreferences() {
            serviceRef.get().storeVolumePreferences();
        }

        public void searchSourceWithCallback(String searchString, boolean immediate, String src, boolean checkPlayable, WebDavProtocol.WebDavClient webDavClient) {
            serviceRef.get().searchSourceWithCallback(searchString, immediate, src, checkPlayable, webDavClient);
        }

        public boolean isReady() {
            return serviceRef.get().isUsbStreamActive();
        }

        public boolean isMuted() {
            return serviceRef.get().isUpnpReadyToPlay();
        }

        public void playNext() {
            serviceRef.get().advanceQueue();
        }

        public boolean isRepeating() {
            return serviceRef.get().isUsbReady();
        }

        public void playPrevious() {
            serviceRef.get().refreshQueue();
        }

        public boolean isAlbumMode() {
            return serviceRef.get().isEnginePlaying();
        }

        public void play() {
            serviceRef.get().applyPlayState();
        }

        public boolean isPaused() {
            return serviceRef.get().isPrepared();
        }

        public void setSource(String path, boolean playNow) {
            serviceRef.get().playItem(path, playNow);
        }

        public boolean isUsbMode() {
            return serviceRef.get().bitPerfect;
        }

        public void playFromDevice(String mediaId, int sourceType, boolean enqueue, FtpProtocol.FtpClient client) {
            serviceRef.get().loadChildren(mediaId, sourceType, enqueue, client);
        }

        public boolean isNoisy() {
            return serviceRef.get().isNetworkConnected();
        }

        public void playFromPath(String path, int position, boolean shuffle) {
            serviceRef.get().loadItems(path, position, shuffle);
        }

        public void setTitle(String artist) {
            serviceRef.get().setArtist(artist);
        }

        public void playFromShare(DiskShare diskShare, String path, int position, boolean shuffle) {
            serviceRef.get().loadSmbItems(diskShare, path, position, shuffle);
        }

        public void setRange(int range, int current, boolean immediate) {
            serviceRef.get().setRange(range, current, immediate);
        }

        public void playFromStream(String path, int position, boolean shuffle, WebDavProtocol.WebDavClient webDavClient) {
            serviceRef.get().loadMetadataItems(path, position, shuffle, webDavClient);
        }

        public void enableEqualizer() {
            serviceRef.get().playNextTrack(true);
        }

        public void setRemote(boolean enabled) {
            serviceRef.get().setControllerFlag(enabled);
        }

        public void requestFocus() {
            serviceRef.get().handleCurrentTrack();
        }

        public long getElapsed() {
            return serviceRef.get().getDuration();
        }

        public void setArtist(String title) {
            serviceRef.get().notifyChange(title);
        }

        public int getStopMode() {
            return serviceRef.get().getStopMode();
        }

        public void stopPlayback() {
            serviceRef.get().pausePlayback();
        }

        public AudioServer getAudioServer() {
            return serviceRef.get().audioServer;
        }

        public void startPlayback() {
            serviceRef.get().startPlayback();
        }

        public float getRate() {
            return serviceRef.get().getPosition();
        }

        /**
         * Exceptions from resumeQueueItem propagate to the caller; nothing is caught here.
         */
        public void addItem(MediaQueue.QueueItem item) throws Exception {
            serviceRef.get().resumeQueueItem(item);
        }

        public boolean isActive() {
            return serviceRef.get().isPlaying2();
        }

        public void addItemsFromDevice(NetworkShareConfig config, String playlistName, String currentFolder, List<TrackItem> tracks) {
            serviceRef.get().updateQueue(config, playlistName, currentFolder, tracks);
        }

        public int getServerValue() {
            return serviceRef.get().getServerValue();
        }

        public void addItemsFromServer(String playlistName, String currentFolder, List<TrackItem> tracks) {
            serviceRef.get().updateQueue(playlistName, currentFolder, tracks);
        }

        public boolean isDownloading() {
            return serviceRef.get().isServerRunning();
        }

        public void addWithIds(int type, String artistId, ArrayList<MediaEntries.MediaEntry> ids) {
            serviceRef.get().updateQueueItems(type, artistId, ids);
        }

        public int getAudioServerStatus() {
            // While in the background this reports 0 without calling the service at all, so a 0
            // here does not mean the service itself returned 0.
            if (MediaPlaybackService.this.isInBackground) {
                return 0;
            }
            return serviceRef.get().getAudioServerStatus();
        }

        public void playQueueItemNow(MediaQueue.QueueItem item) {
            serviceRef.get().playQueueItemNow(item);
        }

        public MediaQueue.QueueItem getCurrentQueueItem() {
            return serviceRef.get().getCurrentQueueItem();
        }

        public long getDurationMs() {
            return serviceRef.get().getPlaybackPosition();
        }
    }
}
