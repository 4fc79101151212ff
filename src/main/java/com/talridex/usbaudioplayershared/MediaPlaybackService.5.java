package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.VolumeProviderCompat;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.IVolumeControllerVector;
import com.talridex.usbplayernative.IntVector;
import com.hierynomus.smbj.share.DiskShare;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Main application Service
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat
{
    /**
     * current play queue
     */
    public MediaQueue queue;
    /**
     * local music library
     */
    public LibraryDatabase library;
    MediaSessionCompat mediaSession;
    private PlaybackStateCompat.Builder stateBuilder;
    public MultiPlayer multiPlayer;
    PlaybackController audioThread;
    private FinishedCallback callback = null;
    /**
     * CastHandler for GoogleCast
     */
    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;

    boolean initialized = false;
    public boolean paused = false;

    boolean startForegroundCalled = false;

    boolean bitPerfect = false;
    AudioServer audioServer = null;

    private PlaybackStateCompat playbackState = null;
    VolumeProviderCompat volumeProvider = null;

    private long lastUpdateTime = 0;

    /**
     * Collects every "FirstTimeUse<version>" preference key plus the installed versionName, turns
     * each into an integer and hands the sorted list to the audio server. Any parse failure, a
     * null versionName or a missing audio server ends in the catch, and nothing is passed on.
     */
    private void showReleaseNotes()
    {
        try {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(this);

            ArrayList<Integer> versions= new ArrayList<>();
            Map<String, ?> allEntries = preferences.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("FirstTimeUse")){
                    // 12 is the length of "FirstTimeUse", so only the version suffix of the key
                    // remains.
                    String versionStr = key.substring(12);

                    if (versionStr.contains(".")) {
                        String[] parts = versionStr.split("\\.");
                        int mainVersion = Integer.parseInt(parts[0]);
                        int subVersion = Integer.parseInt(parts[1]);
                        // Only the first two dot-separated parts count, so "3.7.2" gives 370. A
                        // minor part above 9 lands on the next major's range: "3.12" gives 420,
                        // the same as "4.2".
                        versions.add(mainVersion * 100 + subVersion*10);
                    } else
                        versions.add(Integer.parseInt(versionStr));
                }
            }

            String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (currentVersion.contains(".")) {
                String[] parts = currentVersion.split("\\.");
                int mainVersion = Integer.parseInt(parts[0]);
                int subVersion = Integer.parseInt(parts[1]);
                versions.add(mainVersion * 100 + subVersion*10);
            } else
                versions.add(Integer.parseInt(currentVersion));

            // Ascending order, duplicates kept; the installed version appears twice if its key is
            // also stored.
            Collections.sort(versions);

            IntVector versionVector = new IntVector();
            versionVector.addAll(versions);

            audioServer.setDecodeQuality(versionVector);
        } catch (Exception e) {
            Logger.logError("Exception in ShowReleaseNotes");
        }

    }

    long startTime = 0;

    boolean gapless = false;
    
    /**
     * Reports at most once per call: the first controller with volume control whose level is at or
     * within one step of its maximum triggers the report and ends the method.
     */
    private void checkExcessiveVolume()
    {
        try
        {
            if (!bitPerfect || audioServer.getOutputType() != AudioServer.OutputType.USB) // we only want to check this if bit perfect mode is enabled and we are using USB
                return;

            UsbAudioDriver mediaPlayer = getVolumeController();
            if (mediaPlayer != null)
            {
                UsbDevice usbDevice = mediaPlayer.getDevice();

                if (usbDevice != null && usbDevice.getVendorId() == 0x21B4) // is this an AudioQuest DAC
                {
                    IVolumeControllerVector allControllers = audioServer.getAllVolumeControllers();
                    if (allControllers != null && allControllers.size() > 0)
                    {
                        for (int i = 0; i < allControllers.size(); i++)
                        {
                            if (allControllers.get(i).hasVolumeControl())
                            {
                                // One-element arrays act as out-parameters for the native calls; a
                                // false flag means the returned number is not used.
                                boolean maxVolKnown[] = { false };
                                boolean curVolKnown[] = { false };

                                int curVolume = allControllers.get(i).getCurrentVolume(curVolKnown);
                                int maxVolume = allControllers.get(i).getMaxVolume(maxVolKnown);

                                if (curVolKnown[0] && maxVolKnown[0])
                                {
                                    // With a maximum of 100, a current volume of 99 or 100 counts
                                    // as excessive.
                                    if (curVolume >= (maxVolume - 1)) // excessive volume!
                                    {
                                        Progress.appendVerboseLog("AudioQuest DAC has excessive volume: cur = " + curVolume + ", maxVolume = " + maxVolume);
                                        reportExcessiveVolume(usbDevice.getVendorId(), usbDevice.getProductId());
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Progress.logE("checkExcessiveVolumeLevel", ex);
        }
    }

    @SuppressLint("NewApi")
    private void removeMediaSession()
    {
        // The final state is published before release so controllers see it; the field is nulled
        // so later updates skip the session and a second call does nothing.
        if (mediaSession != null) {
            updatePlaybackState();
            mediaSession.release();
            Progress.appendLog("Remove media session");
            mediaSession = null;
        }
    }

    /**
     * Runs at most once per 30 seconds, and only when no ScreenSlidePagerActivity instance is
     * held. lastUpdateTime moves only after verify returns without throwing, so a failed attempt
     * is retried on the next call.
     */
    private void checkActivityState(){
        try {
            if (audioServer != null && !audioServer.isLG() && System.currentTimeMillis() - lastUpdateTime > 30 * 1000
                    && ScreenSlidePagerActivity.m_activity == null) {
                AppConfig.listener.verify(this, new WeakReference<>((LocalBinder) binder), 1712568490396L);
                lastUpdateTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            Progress.logE("cs", e);
        }
    }

    /**
     * Lowers the volume by one step on the current output. Cast and UPnP go to their handler;
     * otherwise play mode 1 passes true and stores volume preferences, mode 2 passes false and
     * stores hardware control preferences, and any other mode changes nothing.
     */
    public void applyPlayState()
    {
        if (audioServer != null) {
            int playMode = getPlayMode();
            if (audioServer.getOutputType() == AudioServer.OutputType.CAST) {
                if (castHandler != null)
                    castHandler.decreaseVolume();
            } else if (audioServer.getOutputType() == AudioServer.OutputType.UPNP) {
                if (upnpHandler != null)
                    upnpHandler.decreaseVolume();
            } else {
                if (playMode == 1) {
                    audioServer.decreaseVolume(true, getVolumeStep(this));
                    storeVolumePreferences();
                } else if (playMode == 2) {
                    audioServer.decreaseVolume(false, getVolumeStep(this));
                    storeHardwareControlPreferences();
                }

                // The session volume is synced only on API 26+ while playing; the fraction is
                // scaled and truncated, so 0.425 becomes 42.
                if ((playMode == 1 || playMode == 2) && volumeProvider != null && Build.VERSION.SDK_INT >= 26 &&
                        getPlaybackStatus() == PlaybackStateCompat.STATE_PLAYING)
                    volumeProvider.setCurrentVolume((int) (getVolumeFraction() * 100));
            }
        }
    }

    /**
     * Retrieve the volume level of the Graphic EQ
     * @return volume level
     */
    float getVolumeLevel(){
        // Returns 0 while paused or without an audio server.
        if (audioServer != null && !paused) {
            return audioServer.getGraphicEQ().getLevel();
        }
        else
            return 0;
    }

    /**
     * Puts the session into the error state at position 0. Without a session the builder still
     * changes but nothing is published; the next updatePlaybackState replaces the builder and
     * clears the error.
     */
    void setPlaybackMessage(String statusMessage)
    {
        // Created lazily with the same action set as updatePlaybackState. An existing builder is
        // reused, so custom actions added there stay visible next to the error.
        if (stateBuilder == null) {
            stateBuilder = new PlaybackStateCompat.Builder().setActions(
                    PlaybackStateCompat.ACTION_STOP |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SEEK_TO |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                            PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM);
        }

        stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, statusMessage); // shows a short message
        stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0, 1.0f);

        if (mediaSession != null) {
            playbackState = stateBuilder.build();
            mediaSession.setPlaybackState(playbackState);
        }
    }

    String getNativeLibraryPath() {
        String nativeLibraryPath;

        try {
            ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();

            nativeLibraryPath = applicationInfo.nativeLibraryDir;
        } catch (Exception ex) {
            // If we don't find the native library path, we can try the default one.
            Logger.logError("Error retrieving library path by reflection! " + ex.getMessage());

            // Falls back to the lib folder under the app's data directory.
            nativeLibraryPath = getApplicationContext().getApplicationInfo().dataDir + "/lib";
        }
        return nativeLibraryPath;
    }

    /**
     * Return if the UPnP renderer is ready to accept audio
     * @return readiness of UPnP server to accept audio in Gapless playback
     */
    public boolean isReady() {
        // audioServer must be set here. Only UPnP output with a handler can report not ready;
        // every other case returns true.
        if (audioServer.getOutputType() == AudioServer.OutputType.UPNP && upnpHandler != null) {
            return upnpHandler.isGapless();
        } else
            return true;
    }

    /**
     * Loaders are looked up by fixed index (1, 3, 13, 14, 15) and cast to a specific type.
     * Vector.get throws if the vector holds too few entries, and a wrong type there throws
     * ClassCastException.
     */
    private final Vector<BrowseItem> activeLoaders = new Vector<BrowseItem>();

    /**
     * Create or update the notification of the current playing song on a background thread
     */
    @SuppressLint("NewApi")
    public void updateNotification2(){
        // Every call starts a new thread, so several notification updates may run at the same
        // time. Thread creation can fail with OutOfMemoryError, which is caught separately.
        try {
            boolean huaweiLollipop = Build.VERSION.SDK_INT == 21 && Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei");
            Thread t = new Thread(new UpdateNotificationTask(this, huaweiLollipop), "updateNotification");
            t.start();
        } catch (OutOfMemoryError e) {
            Progress.appendErrorLog("Out of memory in updateNotification()! " + e.getMessage());
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in updateNotification() " + e + ", " + e.getMessage());
        }
    }

    private final IBinder binder = new LocalBinder(this);

    String emptyRootId = "UAPP_ROOT_EMPTY";
    String emptyItemId = "UAPP_ITEM_EMPTY";
    /**
     * Root-hint extras key telling browse clients that search is supported.
     */
    String searchSupportedKey = "android.media.browse.SEARCH_SUPPORTED";

    String albumArtistsRootId = "ROOT_ALBUM_ARTISTS";
    String playlistsRootId = "ROOT_PLAYLISTS";

    public boolean isAudioReady() {
        // Returns the server's mono flag; false while paused or without an audio server.
        if (audioServer != null && !paused)
            return audioServer.getUseMono();
        else
            return false;
    }

    /**
     * Balance and mono are restored only once "BalanceEnabled" has been stored; the balance value
     * itself is optional.
     */
    void loadBalanceSettings(){
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.contains("BalanceEnabled")) {

            setBalanceEnabled(preferences.getBoolean("BalanceEnabled", false));
            setOutputMuted(preferences.getBoolean("MonoEnabled", false));

            if (preferences.contains("Balance"))
                setBalance(preferences.getFloat("Balance", 0.0f));
        }
    }
    /**
     * Set the balance of the stereo signal in Graphic EQ
     * @param balance The new balance
     */
    public void setBalance(float balance) {
        // While paused or without an audio server the value is dropped, not queued.
        if (audioServer != null && !paused)
            audioServer.setBalance(balance);
    }

    public void setBalanceEnabled(boolean enabled) {
        if (audioServer != null && !paused)
            audioServer.setBalanceEnabled(enabled);
    }

    /**
     * Get the current encoding used for metadata retrieval
     * @return The encoding for metadata retrieval
     */
    public String getMetaDataEncoding(){
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString("MetaDataEncoding", "");
    }

    /**
     * Get a reference to the BrowseItem with the given ID
     * @param id Id of the BrowseItem
     * @return a BrowseItem
     */
    public BrowseItem getBrowseService(int id) {
        // Throws if id is outside the loaded entries.
        return activeLoaders.get(id);
    }

    /**
     * Load and shuffle the tracks of a specific album artist
     * @param parentId album artist name
     * @param limit max number of songs
     * @param showAlbum show the album or not
     */
    public void loadMetadataItems(String parentId, int limit, boolean showAlbum, AsyncLoader.ProgressCallback progressCallback){
        // The queue is cleared before the loader lookup, so it is left empty even if the lookup
        // throws.
        queue.clearQueue(this);
        AlbumItem item = (AlbumItem) activeLoaders.get(13);
        item.updateAutoShuffleList(parentId, limit, showAlbum, progressCallback);
    }

    /**
     * Load and shuffle the tracks inside a specific artist folder that can contain albums
     * @param parentId album folder
     * @param limit max number of songs
     * @param showAlbum show the album or not
     * @param folderClient FTP client that browsed to the album folder or null if in the same folder
     */
    public void loadChildren(String parentId, int limit, boolean showAlbum, FtpProtocol.FtpClient folderClient){
        queue.clearQueue(this);
        ArtistItem item = (ArtistItem) activeLoaders.get(14);
        item.updateAutoShuffleList(parentId, limit, showAlbum, folderClient);
    }

    /**
     * Load and shuffle the tracks inside a specific album folder
     * @param parentId album folder
     * @param limit max number of songs
     * @param showAlbum show the album or not
     */
    public void loadItems(String parentId, int limit, boolean showAlbum){
        queue.clearQueue(this);
        LocalFileItem item = (LocalFileItem) activeLoaders.get(3);
        item.refreshAutoShuffleList(parentId, limit, showAlbum);
    }

    /**
     * Load and shuffle the tracks from a SMB/CIFS share
     * @param diskShare SMB/CIFS diskshare
     * @param parentId Browse path
     * @param limit max number of songs
     * @param showAlbum show the album or not
     */
    public void loadSmbItems(DiskShare diskShare, String parentId, int limit, boolean showAlbum){
        queue.clearQueue(this);
        SambaTrack item = (SambaTrack) activeLoaders.get(15);
        item.queueShuffledFolder(diskShare, parentId, limit, showAlbum);
    }

    /**
     * Play an item
     * @param path item to play
     * @param recursive play all songs in a folder or not
     */
    public void playItem(String path, boolean recursive){
        queue.clearQueue(this);
        TrackListUtils item = (TrackListUtils) activeLoaders.get(1);
        item.playAllTracksInFolder(path, recursive);
    }

    public int getLogMethod(){
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // Stored as a string; a value that is not a number gives 0.
        if (preferences.contains("LogMethod")) {
            String logMethodString = preferences.getString("LogMethod", "0");
            try {
                return Integer.parseInt(logMethodString);
            } catch (Exception e) {
                return 0;
            }
        } else
            return 0;
    }

    public File getLogDir(boolean withinService){

        // Under scoped storage the app-specific private folder is used; otherwise the UAPP
        // directory, or a fixed path when that is null. withinService only controls the log line.
        if (isScopedStorage()) {
            if (withinService)
                Logger.logVerbose("   set log dir to private " + getAppSpecificPrivateFolder(this).getAbsolutePath());
            return getAppSpecificPrivateFolder(this);
        } else {
            String rootDir = getUappDirectory(this);

            if (rootDir == null)
                return new File("/storage/emulated/0/UAPP");
            else
                return new File(rootDir);
        }
    }

    public boolean isPrepared(){
        return multiPlayer == null ? false : multiPlayer.isPlaying3();
    }

    /**
     * Whether Wi-Fi or Ethernet is connected
     * @return connection status
     */
    boolean isWifiOrEthernetConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // From API 23 the capabilities are cross-checked against the legacy NetworkInfo, which
            // can veto a reported transport. A null NetworkInfo does not veto. For a network with
            // both transports only the Wi-Fi info is checked.
            if (Build.VERSION.SDK_INT >= 23) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork == null)
                    return false;

                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (capabilities != null &&
                        (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (wifiInfo != null && !wifiInfo.isConnected()) {
                            Progress.appendVerboseLog("---> NetworkCapabilities says connected, but WiFi says not!");
                            return false;
                        }
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        NetworkInfo ethernetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                        if (ethernetInfo != null && !ethernetInfo.isConnected()) {
                            Progress.appendVerboseLog("---> NetworkCapabilities says connected, but ETH says not!");
                            return false;
                        }
                    }
                    return true;
                }
            } else {
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.isConnected())
                    return true;

                NetworkInfo ethernetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                if (ethernetInfo != null && ethernetInfo.isConnected())
                    return true;
            }
        }
        return false;
    }

    /**
     * Seek to a position, clamped to the duration of the current track
     * @param position requested position
     * @return the result of the seek, or -1 when no player is initialized
     */
    public long seek(long position) {
        // Negative requests become 0. With a duration of 180000, a request of 200000 becomes
        // 180000; when the duration is 0 or less there is no upper clamp and only a log entry.
        if (multiPlayer != null && multiPlayer.isInitialized()) {
            if (position < 0)
                position = 0;

            if (position > multiPlayer.duration() && multiPlayer.duration() > 0)
                position = multiPlayer.duration();
            else if (multiPlayer.duration() <= 0)
                Progress.appendErrorLog("Duration is wrong! " + multiPlayer.duration());

            return multiPlayer.seek(position);
        }
        return -1;
    }
    
    public void exitApp() {

        // Iterates a copy so changes to AppConfig.activities while activities finish do not
        // disturb the loop; a failing finish is logged and the rest still run.
        HashSet<Activity> activityClone = (HashSet<Activity>) AppConfig.activities.clone();
        for (Activity a : activityClone)
        {
            try {
                a.finish();
            } catch (Exception e) {
                Progress.logE("ex", e);
            }
        }

        Progress.appendLog("doExit, m_startForegroundCalled = " + startForegroundCalled);
        // The media notification is shown before stopIfIdle whenever startForeground has not been
        // called yet.
        if (!startForegroundCalled){
            showMediaNotification();
        }

        stopIfIdle();
    }

    /**
     * Get the current network buffer size
     * @return Buffer Size
     */
    public int getNetworkBufferSize() {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value gets 5 added, so the default gives 15; there is no upper bound.
        return (5 + preferences.getInt("NetworkBufferSize", 10));
    }

    /**
     * Check if the playback thread is playing
     * @return playing status
     */
    public boolean isEnginePlaying() {
        return audioThread != null && audioThread.isPlaying();
    }

    /**
     * Replaces the builder on every call, dropping any error set by setPlaybackMessage. The state
     * is only ever PLAYING or PAUSED.
     */
    void updatePlaybackState()
    {
        stateBuilder = new PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM);

        // Repeat and shuffle custom actions are offered only once the service is initialized.
        // Repeat mode 2 maps to all, 1 to current, any other value to off.
        if (initialized) {
            String repeatActionName = getString(StringIds.repeatOff);
            int repeatIcon = DrawableRes.repeatOff;

            int repeatMode = getRepeatMode();
            if (repeatMode == 2)
            {
                repeatIcon = DrawableRes.repeatAll;
                repeatActionName = getString(StringIds.repeatAll);
            }
            else if (repeatMode == 1)
            {
                repeatIcon = DrawableRes.repeatCurrent;
                repeatActionName = getString(StringIds.repeatCurrent);
            }

            stateBuilder.addCustomAction(
                    new PlaybackStateCompat.CustomAction.Builder(
                            "com.talridex.usbaudioplayerpro.REPEAT_TRACK",
                            repeatActionName,
                            repeatIcon)
                            .build());

            String actionName = getString(StringIds.shuffleOff);
            int resIcon = DrawableRes.shuffleOff;

            if (isShuffle()) {
                resIcon = DrawableRes.shuffleOn;
                actionName = getString(StringIds.shuffleOn);
            }

            stateBuilder.addCustomAction(
                    new PlaybackStateCompat.CustomAction.Builder(
                            "com.talridex.usbaudioplayerpro.SHUFFLE",
                            actionName,
                            resIcon)
                            .build());
        }

        boolean playing = isEnginePlaying();
        stateBuilder.setState(playing ? PlaybackStateCompat.STATE_PLAYING :
                PlaybackStateCompat.STATE_PAUSED
                , getPlaybackPosition(), 1.0f);
        if (mediaSession != null)
        {
            playbackState = stateBuilder.build();
            mediaSession.setPlaybackState(playbackState);
        }
    }

    /**
     * The queue is cleared before the controller flag changes.
     */
    public void setControllerFlag(boolean controllerFlag) {
        queue.clearQueue(this);
        library.setControllerEnabled(controllerFlag);
    }

    /**
     * Get the network chunk size, limited to 32..1024
     * @return chunk size
     */
    public int getNetworkChunkSize() {
        // "16" becomes 32, "2048" becomes 1024, and text that is not a number falls back to 64.
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        String val = preferences.getString("NetworkChunkSize", "64");
        int newBufSize;
        try{
            newBufSize = Integer.parseInt(val);
            if (newBufSize < 32)
                newBufSize = 32;
            else if (newBufSize > 1024)
                newBufSize = 1024;

            if (newBufSize != 64)
                Progress.appendVerboseLog("Chunk size was set to " + newBufSize);
        } catch(Exception e) {
            Logger.logError("Exception in getBufferSize()!");
            newBufSize = 64;
        }
        return newBufSize;
    }

    public boolean isNoFeedbackTransfers(){
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        return preferences.getBoolean("NoFeedbackTransfers", false);
    }

    public void setListener(FinishedCallback callback)
    {
        this.callback = callback;
    }

    /**
     * audioThread must be set whenever audioServer is. Negative positions are clamped to 0, so -1
     * only means there is no audio server.
     */
    public long getLastKnownPosition()
    {
        if (audioServer != null) {
            if (audioThread.isPrepared()) {
                return Math.max(0, audioServer.getCurrentPosition());
            } else
            {
                return Math.max(0, audioThread.getPosition());
            }
        }
        else
        {
            Logger.logError("Error in lastKnownPosition, no m_audioServer");
        }

        return -1;
    }

    /**
     * The output type is applied later on the playback thread; the result of offer is not checked.
     */
    public void setOutputType(AudioServer.OutputType outputType)
    {
        PlaybackController.Message message = new PlaybackController.Message();
        message.type = PlaybackController.MessageType.MESSAGE_TYPE_SET_OUTPUT_TYPE;
        message.outputType = outputType;
        getAudioThread().messageQueue.offer(message);
    }

    /**
     * EQ gains use keys "EQGain0" to "EQGain9"; bands without a stored key keep their current
     * value.
     */
    void loadEqSettings()
    {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.contains("EQEnabled")) {

            setEqEnabled(preferences.getBoolean("EQEnabled", false));

            for (int band = 0; band < 10; band++)
            {
                if (preferences.contains("EQGain" + band))
                    setEqGain(band , preferences.getFloat("EQGain" + band, (float) 0.0));
            }
            if (preferences.contains("EQVolume"))
            {
                setEqVolume(preferences.getFloat("EQVolume", 0.0f));
            }

            setEqAutoGain(preferences.getBoolean("EQAutoGain", false));
        } else
        {
            // first time, we set auto gain to true
            SharedPreferences.Editor prefEditor = preferences.edit();

            prefEditor.putBoolean("EQAutoGain", true); // enabled by default
            setEqAutoGain(true);

            prefEditor.apply();
        }
    }

    /**
     * The mode is stored under "BitPerfect2" in bit-perfect mode, under "BitPerfectHiRes" when the
     * driver method is 1, and not at all otherwise.
     */
    void setBitPerfectMode(int audioDriverMode)
    {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        int driverMethod = AudioPlayer.getDriverMethod(preferences, this);

        SharedPreferences.Editor editor = preferences.edit();
        if (bitPerfect) {
            editor.putString("BitPerfect2", Integer.toString(audioDriverMode));
            editor.apply();
        }
        else if (driverMethod == 1)
        {
            editor.putString("BitPerfectHiRes", Integer.toString(audioDriverMode));
            editor.apply();
        }
    }

    void loadCrossFeedSettings(){
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // As with balance, crossfeed settings load only after "CrossFeedEnabled" has been stored;
        // each level is optional.
        if (preferences.contains("CrossFeedEnabled")){

            setCrossFeedEnabled(preferences.getBoolean("CrossFeedEnabled", false));

            if (preferences.contains("CrossFeedCutLevel"))
                setCrossFeedCutLevel(preferences.getInt("CrossFeedCutLevel", 0));
            if (preferences.contains("CrossFeedLevel"))
                setCrossFeedLevel(preferences.getInt("CrossFeedLevel", 0));
        }
    }

    /**
     * Duration of the current track
     * @return duration, or -1 when no player is initialized
     */
    public long getDuration()
    {
        // Returns -1 only when no player is initialized; otherwise whatever the player reports,
        // even 0 or less.
        if (multiPlayer != null && multiPlayer.isInitialized())
            return multiPlayer.duration();
        return -1;
    }

}
