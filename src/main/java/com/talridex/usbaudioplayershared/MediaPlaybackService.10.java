package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.media.MediaBrowserServiceCompat;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.IVolumeControllerVector;
import com.talridex.usbplayernative.IntVector;
import com.talridex.usbplayernative.NativeProviderFactory;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.acra.ACRA;

public class MediaPlaybackService extends MediaBrowserServiceCompat {
    public SharedPreferences preferences;
    public MediaQueue queue;
    public MultiPlayer multiPlayer;
    public LibraryDatabase library;
    AudioManager audioManager;
    PlaybackController audioThread;
    TrackInfoFillThread audioOutput;
    private ComponentName componentName;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private long lastActionTime = 0L;
    private FinishedCallback callback = null;
    private boolean initDone = false;
    public UPnPHandler upnpHandler = null;
    boolean pendingStart = false;
    public boolean paused = false;
    public boolean isLocked = false;
    AudioFocus.AudioFocusHelper audioFocusHelper = null;
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    private boolean notificationShown = false;
    AudioPlayer audioPlayer;
    private AudioDeviceRemovalCallback deviceCallback = null;
    boolean bitPerfect = false;
    AudioServer audioServer = null;
    UsbDeviceManager usbDeviceManager = null;
    private String currentFolderUri = "";
    private SettingsObserver settingsObserver = null;
    boolean autoPlay2 = false;
    private final Handler handler2 = new Handler();
    private final Handler mainHandler = new Handler();
    private long lastUpdateTime = 0L;
    private final IBinder binder = new LocalBinder(this);

    TidalDatabase tidalDatabase;

    String searchSupportedKey = "android.media.browse.SEARCH_SUPPORTED";

    String recentlyAddedAlbumsRootId = "ROOT_RECENTLY_ADDED_ALBUMS";
    String recentlyPlayedAlbumsId = "ROOT_RECENTLY_PLAYED_ALBUMS";
    String artistsRootId = "ROOT_ARTISTS";
    String foldersId = "ROOT_FOLDERS";
    String tidalRootId = "ROOT_TIDAL";

    String foldersIdKey = "FOLDERS_ID";

    @SuppressLint({"SdCardPath", "InlinedApi"})
    @Override
    public void onCreate() {
        // no pause
        paused = false;

        boolean is64bit = Build.SUPPORTED_64_BIT_ABIS.length > 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            boolean legacy = Environment.isExternalStorageLegacy();
            Progress.appendLog("Legacy = " + legacy);
        }

        Progress.appendVerboseLog("MediaService onCreate " + this + ", 64-bit = " + is64bit);

        super.onCreate();

        try {
            ACRA.getConfig().e(getUappDirectory(this) + "/UAPP.txt");
            String log = "Start " + Build.MODEL + "\r\n";
            log += Build.BRAND + "\r\n";
            log += Build.DEVICE + "\r\n";
            log += Build.VERSION.SDK_INT + "\r\n";
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            log += packageInfo.packageName + " " + packageInfo.versionName + "\r\n";
            Locale locale;
            locale = getResources().getConfiguration().locale;

            if (locale != null)
                log += locale.getCountry() + ", " + locale.getLanguage();


            Progress.appendLog(log);
        }catch(Exception e)
        {
            // A failure building the startup log only leaves an empty error entry; creation
            // continues.
            ErrorLogger.log("");
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Check LastTimeStart
        try
        {
            // LastTimeStart is written on every start just below, so finding it already present is
            // logged as an unclean shutdown. The check only tells runs apart if a clean exit
            // removes the key again.
            if (preferences.contains("LastTimeStart"))
            {
                long lastTimeStart = preferences.getLong("LastTimeStart", 0);
                Progress.appendLog("Not correctly shutdown! LastTimeStart = " + lastTimeStart);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("LastTimeStart", System.currentTimeMillis());
            editor.apply();
        } catch (Exception e)
        {
            Progress.logE("LastTimeStart", e);
        }

        loadLibraries();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        queue = new MediaQueue();

        // Both worker threads start before the media session and multiPlayer are assigned, so
        // nothing they do right away may assume those fields are set.
        audioThread = new PlaybackController(this);
        audioThread.start();

        audioOutput = new TrackInfoFillThread(this);
        audioOutput.start();

        initMediaSession();

        multiPlayer = new MultiPlayer(this);

        // Set before anything reads tag metadata, and set again when MetaDataEncoding changes.
        AvCodecDecoderUtils.setCharSet(getMetaDataEncoding());

        initServiceHandlers();

        // In car UI mode no ongoing notification is posted. Otherwise it is posted 4000 ms after
        // creation.
        if (!isCarUiMode()) {
            Progress.appendLog("doOngoingNotification with delay");
            handler2.postDelayed(delayedNotificationRunnable, 4000);
        }
        else
            Progress.appendVerboseLog("No notification because of car UI");

        // Initialize the intent filter and each action
        final IntentFilter filter = new IntentFilter();
        // Only actions listed here reach commandReceiver; a new command needs an entry here as
        // well as a handler.
        filter.addAction("com.talridex.usbaudioplayershared.musicservicecommand");
        filter.addAction("com.talridex.usbaudioplayershared.musicservicecommand.togglepause");
        filter.addAction("com.talridex.usbaudioplayershared.musicservicecommand.pause");
        filter.addAction("com.talridex.usbaudioplayershared.musicservicecommand.next");
        filter.addAction("com.talridex.usbaudioplayershared.musicservicecommand.previous");
        filter.addAction("com.talridex.usbaudioplayershared.musicservicecommand.exit");
        filter.addAction("com.talridex.usbaudioplayershared.musicservicecommand.volumedown");
        filter.addAction("com.talridex.usbaudioplayershared.musicservicecommand.volumeup");
        filter.addAction("com.talridex.usbaudioplayershared.musicservicecommand.volumeupusb");
        filter.addAction("com.talridex.usbaudioplayershared.musicservicecommand.volumedownusb");

        // Attach the broadcast listener
        registerReceiver(commandReceiver, filter);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Not reference counted: repeated acquire calls do not stack, and a single release frees
        // the lock.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        wakeLock.setReferenceCounted(false);

        WifiManager wm = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "UAPPWIFI");
        // Same non-counted rule as the wake lock.
        wifiLock.setReferenceCounted(false);

        // The first delayedStopHandler message is delivered 60000 ms (one minute) after creation.
        Message msg = delayedStopHandler.obtainMessage();
        delayedStopHandler.sendMessageDelayed(msg, 60000);

        writeNativeCrashLog();

        setLogMethod();

        {
            // Slash-separated, as JNI class names are written. It is set before the AudioServer is
            // constructed.
            NativeProviderFactory.setPackageName("com/talridex/usbaudioplayershared");
            String uappDirectory = getUappDirectory(this);
            audioServer = new AudioServer(getNativeLibraryPath(), getCacheDir().getAbsolutePath(), this, 1712568490396L, isCarUiMode());
        }

        showReleaseNotes();

        // Also decides below whether a failed USB init is logged; a failure is logged only for
        // driver method 0.
        int driverMethod = AudioPlayer.getDriverMethod(preferences, this);
        Progress.appendLog("Android driver = " + driverMethod);
        // Needs the AudioServer built just above.
        applyAudioServerConfig();
        multiPlayer.registerCompletionListener();

        tidalDatabase = new TidalDatabase(this);
        if (!tidalDatabase.ensureApiClient()) {
            Progress.appendErrorLog("Initializing TIDAL failed!");
        }

        String infoString = "Logmethod = " + getLogMethod();
        Progress.appendLog(infoString);

        ProductType.DeviceType type = AppConfig.license.getDeviceType();
        boolean valid = AppConfig.license.isValid();

        // Overwritten on every start, so it reflects only the latest creation.
        if (ScreenSlidePagerActivity.m_activity == null)
        {
            Progress.appendVerboseLog("Service started without activity");
            preferences.edit().putBoolean("StartedWithoutActivity", true).apply();
        } else
            preferences.edit().putBoolean("StartedWithoutActivity", false).apply();

        // Weak, so holding the binder does not keep this service (which the binder was built with)
        // alive.
        WeakReference<LocalBinder> weakBinder = new WeakReference<LocalBinder>((LocalBinder) binder);
        AppConfig.license.initialize(this, weakBinder, 1712568490396L);

        lastUpdateTime = System.currentTimeMillis();

        Progress.appendLog("new AudioPlayer");

        audioPlayer = new AudioPlayer(audioServer, this);
        // Playback of silence starts before any USB device is initialised.
        audioPlayer.playSilence(true, this, false);

        if (isAndroid12VolumeFixEnabled(this)) {
            Progress.appendLog("Creating Android12+ volume work-around");
            settingsObserver = new SettingsObserver();
            getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, settingsObserver
            );
        }

        boolean excludeUSB = false;
        // When excluded, initAndRun is never called and usbDeviceManager stays null.
        if (isPixel6a())
        {
            excludeUSB = true;
            Progress.appendVerboseLog("Excluding " + Build.MODEL + " from USB audio");
        }

        {
            if (!excludeUSB) {
                // The flag passed is true only below Android 7.0 (API 24).
                boolean initialized = audioServer.initAndRun(Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
                if (initialized) {
                    String logFileName = new File(getLogDir(false), "UAPP.txt").getAbsolutePath();
                    Progress.appendLog("logFileName = " + logFileName + ", log to file = " + (getLogMethod() == 1) + ", getUseUSB() = " + isUsbEnabled());


                    // The manager exists only for these three device types with USB enabled. In
                    // every other case usbDeviceManager stays null, so users of it must check.
                    if ((AppConfig.license.getDeviceType() == ProductType.DeviceType.ORIGINAL ||
                            AppConfig.license.getDeviceType() == ProductType.DeviceType.SAMSUNG ||
                            AppConfig.license.getDeviceType() == ProductType.DeviceType.FLUVIUS) &&
                            isUsbEnabled())
                    {
                        usbDeviceManager = new UsbDeviceManager(this, commandHandler, logFileName, getLogMethod() == 1, audioServer, getBusSpeedEstimation());
                        Progress.appendLog("Calling getUSBAudioDevices()");
                        usbDeviceManager.scanDevices();
                    }
                } else {
                    if ((AppConfig.license.getDeviceType() == ProductType.DeviceType.ORIGINAL ||
                            AppConfig.license.getDeviceType() == ProductType.DeviceType.SAMSUNG) &&
                            isUsbEnabled() && driverMethod == 0) {
                        Progress.appendLog("MediaService: Error initializing USB");
                    }
                }
            }
        }

        loadEqSettings();
        loadBalanceSettings();
        loadCrossFeedSettings();

        // FLUVIUS devices skip both volume control and playback state setup.
        if (AppConfig.license.getDeviceType() != ProductType.DeviceType.FLUVIUS) {
            initVolumeControl();
            initPlaybackState();
        }

        initLogging();

        initSdCardMount();

        // One-way migration: a true legacy Force16Bit becomes the two split flags and is then
        // reset to false, so it runs at most once. A false value changes nothing.
        if (preferences.contains("Force16Bit"))
        {
            boolean force16Bit = preferences.getBoolean("Force16Bit", false);
            if (force16Bit) {
                Progress.appendLog("Old 16-bit was set to true, setting Android and USB audio to true!");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("Force16BitAndroid", true);
                editor.putBoolean("Force16BitUSBAudio", true);
                editor.putBoolean("Force16Bit", false);
                editor.apply();
            }
        }

        // Set default DSD mode depending on model
        if (!preferences.contains("DSDMode"))
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (AppConfig.license.getDeviceType() == ProductType.DeviceType.FLUVIUS)
                editor.putString("DSDMode", "1");
            else
                editor.putString("DSDMode", "0");
            editor.apply();
        }

        // Migrates the legacy boolean BitPerfect to the string form: true gives "1", and false or
        // missing gives "0".
        if (!preferences.contains("BitPerfect2"))
        {
            boolean bitPerfect=false;
            if (preferences.contains("BitPerfect"))
                bitPerfect = preferences.getBoolean("BitPerfect", false);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("BitPerfect2", bitPerfect?"1":"0");
            editor.apply();
        }

        if (!preferences.contains("HTTPClient"))
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("HTTPClient", "2");
            editor.apply();
        }

        if (!preferences.contains("BitPerfectHiRes"))
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("BitPerfectHiRes", "0");
            editor.apply();
        }

        // The mapping is inverted: legacy true (or missing) gives "0", legacy false gives "1".
        if (!preferences.contains("ColouredBackground2"))
        {
            boolean coloured=true;
            if (preferences.contains("ColouredBackground"))
                coloured = preferences.getBoolean("ColouredBackground", true);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ColouredBackground2", coloured?"0":"1");
            editor.apply();
        }


        // The default and migration writes above are applied before this listener is registered,
        // so they never trigger the stop-and-requeue branches below.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Every branch runs inside one catch, so a bad stored value is only logged and
                // never escapes the listener.
                try {
                    if (key.contentEquals("LogMethod")) {
                        setLogMethod();

                        String logMethod = sharedPreferences.getString("LogMethod", "0");
                        // parseInt throws on a non-numeric value; the catch below only logs it.
                        if (Integer.parseInt(logMethod) == 1)
                            audioServer.dumpLogToFile();
                    } else if (key.contentEquals("DSDMode") || key.contentEquals("HTTPClient")) {
                        // A changed DSD mode or HTTP client only applies to newly opened tracks.
                        // Playback is stopped, the native file queue is emptied and the current
                        // queue position is selected again. This is skipped when the position is
                        // negative, meaning no current track.
                        stopService();
                        audioServer.getFileQueue().clear();
                        if (queue.getCurrentPosition() >= 0) {
                            queue.setCurrentOrNextPosition(MediaPlaybackService.this,
                                    queue.getCurrentPosition(), false,
                                    true, false, -1, true, false);
                        }
                    } else if (key.contentEquals("BitPerfect2")) {
                        Progress.appendLog("Switching bitperfect mode");
                        stopService();
                        Progress.appendLog("Switching bitperfect mode2");
                        audioServer.getFileQueue().clear();
                        if (queue.getCurrentPosition() >= 0) {
                            queue.setCurrentOrNextPosition(MediaPlaybackService.this,
                                    queue.getCurrentPosition(), false,
                                    true, false, -1, true, false);
                        }

                        // BitPerfect2 is stored as a string ("0" or "1"), so it is parsed rather
                        // than read with getBoolean.
                        int bitPerfectMode = Integer.parseInt(sharedPreferences.getString("BitPerfect2", "0"));

                        Progress.appendLog("Switching bitperfect " + bitPerfectMode);

                        // The volume warning needs all four conditions: bit-perfect on, volume
                        // control mode 1, volume below 0.8, and an activity to show it on. The USB
                        // line is added only when at least one volume controller exists.
                        if (bitPerfectMode > 0 && getVolumeControlMode2() == 1 && getVolume() < 0.8 && ScreenSlidePagerActivity.m_activity != null) {
                            String volumeMsg = getString(StringIds.bitPerfectVolumeMessage);

                            IVolumeControllerVector outputDevices = audioServer.getAllVolumeControllers();
                            if ((outputDevices != null) && (outputDevices.size() > 0))
                                volumeMsg += "\n" + getString(StringIds.usbVolumeMessage);

                            ErrorReporter.showTextBlockWithCallback(ScreenSlidePagerActivity.m_activity, getString(StringIds.bitPerfectDialogTitle), volumeMsg, new ActionListener() {
                                @Override
                                public void onAction() {

                                }
                            });
                        }
                    } else if (key.contentEquals("BitPerfectHiRes"))
                    {
                        Progress.appendLog("Switching bitperfect hires");
                        stopService();
                        Progress.appendLog("Switching bitperfect hires2");
                        audioServer.getFileQueue().clear();
                        if (queue.getCurrentPosition() >= 0) {
                            queue.setCurrentOrNextPosition(MediaPlaybackService.this,
                                    queue.getCurrentPosition(), false,
                                    true, false, -1, true, false);
                        }

                        int bitPerfectMode = Integer.parseInt(sharedPreferences.getString("BitPerfectHiRes", "0"));

                        Progress.appendLog("Switching bitperfect hires " + bitPerfectMode);

                        // Unlike BitPerfect2, this warning does not depend on the volume control
                        // mode.
                        if (bitPerfectMode > 0 && getVolume() < 0.8 && ScreenSlidePagerActivity.m_activity != null) {
                            String volumeMsg = getString(StringIds.bitPerfectVolumeMessage);

                            ErrorReporter.showTextBlockWithCallback(ScreenSlidePagerActivity.m_activity, getString(StringIds.bitPerfectDialogTitle), volumeMsg, new ActionListener() {
                                @Override
                                public void onAction() {

                                }
                            });
                        }
                    } else if (key.contentEquals("MetaDataEncoding"))
                    {
                        AvCodecDecoderUtils.setCharSet(getMetaDataEncoding());
                    } else if (key.contentEquals("AndroidSampleRateMethod"))
                    {
                        // The native side keeps its own copy of the Android sample rates, so it
                        // must get a fresh list when the method changes.
                        IntVector supportedSampleRates = new IntVector();
                        supportedSampleRates.addAll(AudioPlayer.getAvailableSampleRates2(MediaPlaybackService.this, false));
                        audioServer.updateAndroidSampleRates(supportedSampleRates);
                    } else if (key.contentEquals("LastFMLogin") || key.contentEquals("LastFMPassword") || key.contentEquals("UseLastFM"))
                    {
                        // Only a changed login or password drops the saved scrobbling session.
                        // Toggling UseLastFM keeps it.
                        if (key.contentEquals("LastFMLogin") || key.contentEquals("LastFMPassword"))
                            ScrobblingDatabase.getInstance().clearSession();
                        MediaPlaybackService.this.syncVolume();
                    }
                }catch(Exception e)
                {
                    Progress.logE("onSharedPreferenceChanged MPS", e);
                }
            }
        };

        // Sent before the listener is registered and before the queue is reloaded below.
        notifyChange("com.talridex.usbaudioplayershared.queuechanged");
        notifyChange("com.talridex.usbaudioplayershared.metachanged");

        // Register the listener
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);


        try {
            audioFocusHelper = new AudioFocus.AudioFocusHelper(this);
            library = new LibraryDatabase(this, "UAPP.db");
            library.open();

            ((ServiceStreamProvider) getBrowseService(8))
                    .setController(library);

            // Only initiate scan when we have at least one volume
            boolean scanSucceeded = false;
            // From Android 7.0 on, a scan needs at least one storage volume; older versions always
            // pass. A scan also needs an activity and auto-scan or auto-delete turned on.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StorageManager sm = getSystemService(StorageManager.class);
                if (sm.getStorageVolumes().size() > 0)
                    scanSucceeded = true;
            } else
                scanSucceeded = true;

            if (scanSucceeded && (ScreenSlidePagerActivity.m_activity != null) && (isAutoScanOnStart() || isAutoDeleteOnStart())) {
                library.startScan();
            }

        } catch (Exception e) {
            Progress.appendErrorLog("Exception in creating UAPPDBHelper " + e);
        }

        // Runs even when the library setup above threw, so reloading the queue cannot count on the
        // library being open.
        queue.reloadQueue(this);
        initRemoteControls();

        // Decided once at creation (default true). Changing the preference later has no effect
        // until the service is created again. autoPlay2 is set only here.
        if (preferences.getBoolean("PauseOnHeadphonesUnplugged", true)) {
            IntentFilter myFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            registerReceiver(headsetReceiver, myFilter);
            autoPlay2 = true;
        }

        registerReceiver(connectivityChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            IntentFilter filter22 = new IntentFilter();
            filter22.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            filter22.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            registerReceiver(idleModeReceiver, filter22);
        }

        // Skipped below Android 6.0, for FLUVIUS, and for log method 2. In those cases
        // deviceCallback stays null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                AppConfig.license.getDeviceType() != ProductType.DeviceType.FLUVIUS &&
                getLogMethod() != 2) {
            try {
                AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                Progress.appendLog("#devices " + outputs.length);
                for (int i = 0; i < outputs.length; i++) {
                    Progress.appendLog("Output " + i);
                    Progress.appendLog("\tID = " + outputs[i].getId());
                    Progress.appendLog("\tType = " + outputs[i].getType());
                    Progress.appendLog("\tName = " + outputs[i].getProductName());
                    int[] sampleRates = outputs[i].getSampleRates();
                    Progress.appendLog("#rates = " + sampleRates.length);
                    for (int rate : sampleRates)
                        Progress.appendLog("\tRate = " + rate);
                }

                deviceCallback = new AudioDeviceRemovalCallback();
                // A null handler delivers the callbacks on the main looper.
                audioManager.registerAudioDeviceCallback(deviceCallback, null);
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in AudioDeviceManager getDevices " + e);
            }
        }

        IntentFilter filter22 = new IntentFilter();
        filter22.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter22.addAction(WifiManager.RSSI_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter22);

        ConnectivityManager.NetworkCallback networkCallback = null;

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        Progress.appendLog("Network available");
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        try {
                            super.onCapabilitiesChanged(network, networkCapabilities);

                            String folderUri = networkCapabilitiesToString(networkCapabilities.getCapabilities());

                            int rssi = networkCapabilities.getSignalStrength();

                            String speedStr = "";
                            // getTransportInfo exists only from Android 10, so link speed is left
                            // empty on older versions.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            {
                                TransportInfo transportInfo = networkCapabilities.getTransportInfo();
                                if (transportInfo instanceof WifiInfo)
                                {
                                    WifiInfo wifiInfo = (WifiInfo) transportInfo;
                                    int linkSpeed = wifiInfo.getLinkSpeed();
                                    speedStr = "linkSpeed = " + linkSpeed;
                                }
                            }

                            // Signal strength and link speed are part of the text, so a change in
                            // either alone is logged as a new line. An identical repeat is not
                            // logged.
                            folderUri = "Network capabilitiesChanged " + folderUri + ", " + speedStr + ", rssi = " + rssi;

                            // Only log when the description differs from the last one logged
                            if (!folderUri.contentEquals(currentFolderUri)) {
                                com.talridex.usbaudioplayershared.Progress.appendLog(folderUri);

                                currentFolderUri = folderUri;
                            }
                        } catch (Exception e) {
                            com.talridex.usbaudioplayershared.Progress.logE("onCapabilitiesChanged", e);
                        }
                    }

                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                        Progress.appendLog("Network losing, maxMsToLive = " + maxMsToLive);
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        Progress.appendLog("Network lost");
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        Progress.appendLog("Network unavailable");
                    }
                };

                cm.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (Exception e)
        {
            Progress.logE("", e);
        }

        // The scrobbling singleton keeps a direct reference to this service.
        ScrobblingDatabase.getInstance().service = this;
        syncVolume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            mainHandler.postDelayed(mediaSessionUpdater, 1000);

        refreshNotification();

        Progress.appendLog("Service created");
    }

}
