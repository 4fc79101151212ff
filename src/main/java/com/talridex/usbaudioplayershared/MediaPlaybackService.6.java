package com.talridex.usbaudioplayershared;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import androidx.media.MediaBrowserServiceCompat;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IVolumeControllerVector;
import com.talridex.usbplayernative.ParmVector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MediaPlaybackService extends MediaBrowserServiceCompat {

    public SharedPreferences preferences;
    public MediaQueue queue;
    public boolean isActive = false;
    private long idleStartTime = 0;
    private FinishedCallback callback = null;
    boolean initialized = false;
    public boolean paused = false;
    AudioServer audioServer = null;
    private Map<String, String> metadataMap = new HashMap<>();
    private long lastCheckTime = 0;
    private final Vector<BrowseItem> activeLoaders = new Vector<>();

    String mostPlayedAlbumsRootId = "ROOT_MOST_PLAYED_ALBUMS";
    String albumsRootId = "ROOT_ALBUMS";
    String artistsRootId = "ROOT_ARTISTS";
    String playlistsRootId = "ROOT_PLAYLISTS";

    protected void loadHardwareControlPreferences(int hardWareFreq, int buffSize){
        try
        {
            IVolumeControllerVector volumeControllers = audioServer.getVolumeControllers();
            if (volumeControllers != null) {
                // Only available controllers are refreshed. The same isAvailable check guards
                // every later read or write of a controller.
                for (int i=0; i < volumeControllers.size(); i++) {
                    if (volumeControllers.get(i).isAvailable())
                        volumeControllers.get(i).refresh();
                }
            }

            // Hardware volume
            String backendDevice = audioServer.getBackendDevice();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean forceReset = false;
            if (pref.contains(backendDevice)) {
                String prefsString = pref.getString(backendDevice, "");
                if(!prefsString.isEmpty()) {
                    Progress.appendLog("Load volume: prefsString = " + prefsString);
                    // The stored string holds one integer per volume controller, joined by
                    // underscores, in controller order. Index i is applied to controller i.
                    String[] volumes = prefsString.split("_");
                    IVolumeControllerVector volumeControllerVector = audioServer.getVolumeControllers();
                    // If the count differs from the current controller count, none of the stored
                    // values are applied. forceReset then sends the code into the default-volume
                    // path below.
                    if (volumes.length == volumeControllerVector.size()) {
                        for (int i = 0; i < volumeControllerVector.size(); i++) {
                            if (volumeControllerVector.get(i).isAvailable()) {
                                // Each controller has its own try, so a bad number or a failing
                                // write skips only that controller. The rest are still restored.
                                try{
                                    boolean[] isMuted = {false};
                                    int maxVolume = volumeControllerVector.get(i).getMaxVolume(isMuted);
                                    Progress.appendLog("LOAD: setCurrentVolume for control " + i + " to " + Integer.parseInt(volumes[i]));
                                    volumeControllerVector.get(i).setCurrentVolume(Integer.parseInt(volumes[i]));

                                    try
                                    {
                                        AudioPlayer player = getVolumeController();
                                        if (player != null) {
                                            UsbDevice device = player.getUsbDevice();
                                            if (device != null){
                                                // Some devices read a maximum of 0 after the stored
                                                // value is written. For those, the volume is stepped
                                                // to -16384, then -10000, then the saved value, with
                                                // 50 ms between writes. This blocks the calling
                                                // thread for about 150 ms per controller.
                                                if (device.getVendorId() == 0x21B4 && maxVolume == 0)
                                                {
                                                    Thread.sleep(50);
                                                    volumeControllerVector.get(i).setCurrentVolume(-16384);
                                                    Thread.sleep(50);
                                                    volumeControllerVector.get(i).setCurrentVolume(-10000);
                                                    Thread.sleep(50);
                                                    volumeControllerVector.get(i).setCurrentVolume(Integer.parseInt(volumes[i]));
                                                    Progress.appendLog("Setting loaded volume again for DF: " + Integer.parseInt(volumes[i]));
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        Progress.appendErrorLog("Exception in loadHardwareControlPreferences " + ex);
                                    }
                                }
                                catch (Exception e)
                                {
                                    Logger.logError("Exception in setCurrentVolume");
                                }
                            }
                        }
                    } else{
                        Progress.appendErrorLog("Volume prefs has length " + volumes.length + ", whereas prefs has length " + volumeControllerVector.size());
                        forceReset = true;
                    }
                }
            }
            if (pref.contains(backendDevice) && !forceReset){
                // stored volumes were restored above, or nothing is stored for this device
            }
            // only set initial volume if hw volume not reset
            else if (pref.getString("SetInitialVolumeForDevice", "").contentEquals(backendDevice) && !forceReset) {
                Progress.appendVerboseLog("Skipping setting initial volume because already done");
            }
            else {
                if (forceReset){
                    Progress.appendVerboseLog("forceReset!");
                }
                AudioPlayer player = getVolumeController();
                if (player != null) {
                    UsbDevice device = player.getUsbDevice();
                    if (device != null) {
                        // Devices matching this list keep whatever volume they report. No default
                        // is written, and neither SetInitialVolumeForDevice nor VolumeControl is
                        // stored for them.
                        if ((device.getVendorId() == 0x20B1 && (device.getProductId() == 0x3023 || device.getProductId() == 0x0a || device.getProductId() == 0x301C || device.getProductId() == 0x307C || device.getProductId() == 0x08)) ||
                        (device.getProductId() == 0x02) || (device.getVendorId() == 0x2772) || (device.getVendorId() == 0x16D0 && (device.getProductId() == 0x09DD)) ||
                                (device.getVendorId() == 0x152A && (device.getProductId() == 0x8750) && (device.getProductName() == null || !device.getProductName().contains("D10s"))) ||
                                (device.getVendorId() == 0x152A && device.getProductId() == 0x85DD) || (device.getVendorId() == 0x152A && device.getProductId() == 0x880C) ||
                                (device.getVendorId() == 0x152A && (device.getProductId() == 0x8807)) || (device.getVendorId() == 0x152A && (device.getProductId() == 0x85DF)) ||
                                (device.getVendorId() == 0x20B1 && (device.getProductId() == 0x305D)) || (device.getVendorId() == 0x054C) && (device.getProductId() == 0x09D5 || device.getProductId() == 0x0A9F)) {
                            Progress.appendVerboseLog("Skipping setting default volume");
                        }
                        else {
                            try{
                                Progress.appendLog(String.format("No initial volume for vendor %x, prod %x, %s %s", device.getVendorId(), device.getProductId(), device.getManufacturerName(), device.getProductName()));
                            }
                            catch (Exception e){
                                Progress.logE("Initial volume", e);
                            }
                            if (audioServer.getUsbBackend() != null) {
                                IVolumeControllerVector volumeControllerVector = audioServer.getVolumeControllers();
                                if (volumeControllerVector != null && volumeControllerVector.size() > 0) {
                                    boolean volumeSet = false;
                                    boolean storePrefs = true;
                                    for (int i = 0; i < volumeControllerVector.size(); i++) {
                                        // For this device only controller 0 receives a default.
                                        // Controllers from index 1 on are left untouched.
                                        if (i == 1 && device.getVendorId() == 0x2FC6 && device.getProductId() == 0xF829){
                                            Progress.appendVerboseLog("Do not set default value for other volume controls than 0");
                                            break;
                                        }
                                        if (volumeControllerVector.get(i).isAvailable()) {
                                            try {
                                                boolean[] isMuted = {false};
                                                int currentVolume = volumeControllerVector.get(i).getCurrentVolume(isMuted);
                                                boolean[] isMutedMaxMin = {false};
                                                int minVolume = volumeControllerVector.get(i).getMinVolume(isMutedMaxMin);
                                                int maxVolume = volumeControllerVector.get(i).getMaxVolume(isMutedMaxMin);
                                                Progress.appendLog("DAC reads: currentVolume = " + currentVolume + ", minVolume = " + minVolume + ", maxVolume = " + maxVolume);
                                                // Volume units are scaled by 1/256 to get dB, so
                                                // maxVolume 0 gives 0.0 dB and -25600 gives -100.0
                                                // dB. At that scale the default -3840 is -15 dB and
                                                // -8192 is -32 dB.
                                                double maxDB = 0.00390625 * maxVolume;
                                                int newVolume = -3840;
                                                if (device.getVendorId() == 0x21B4)
                                                    if (device.getProductId() == 0x81)
                                                        newVolume = 20;
                                                    else
                                                        newVolume = -8192;
                                                else if (device.getVendorId() == 0x20B1 && device.getProductId() == 0x302F){
                                                    // For this device only controller 0 gets a default.
                                                    // The other channels are skipped with continue, so
                                                    // they never touch volumeSet or storePrefs.
                                                    if (i > 0) {
                                                        Progress.appendVerboseLog("Skip changing left/right volume for UA1");
                                                        continue;
                                                    }
                                                    newVolume = -8192;
                                                }
                                                // The default is written only if it lies strictly
                                                // between min and max. A value equal to either bound
                                                // counts as out of range.
                                                if (newVolume > minVolume && newVolume < maxVolume) {
                                                    Progress.appendLog("Setting initial hardware volume to " + newVolume);
                                                    volumeControllerVector.get(i).setCurrentVolume(newVolume);
                                                    volumeSet = true;
                                                } else {
                                                    // This is the one out-of-range case that still
                                                    // writes a volume. It applies only when the reported
                                                    // maximum is below -100 dB.
                                                    if (device.getVendorId() == 0x0000 && device.getProductName().contentEquals("UC02") && maxDB < -100.0) {
                                                        Progress.appendLog("Setting initial hardware volume for UC02");
                                                        volumeControllerVector.get(i).setCurrentVolume(-32676);
                                                        volumeSet = true;
                                                    } else {
                                                        Progress.appendLog("Not setting initial hardware volume because out of range");
                                                        // If any available controller was out of range,
                                                        // SetInitialVolumeForDevice is not stored. The next
                                                        // load tries the defaults again.
                                                        storePrefs = false;
                                                    }
                                                }
                                                // The same re-write sequence as on load, here with
                                                // the freshly chosen default.
                                                if (device.getVendorId() == 0x21B4 && maxVolume == 0) {
                                                    Thread.sleep(50);
                                                    volumeControllerVector.get(i).setCurrentVolume(-16384);
                                                    Thread.sleep(50);
                                                    volumeControllerVector.get(i).setCurrentVolume(-10000);
                                                    Thread.sleep(50);
                                                    volumeControllerVector.get(i).setCurrentVolume(newVolume);
                                                    Progress.appendLog("Setting volume again for DF: " + newVolume);
                                                }
                                                else if (device.getVendorId() == 0x20B1 && device.getProductId() == 0x302F && maxVolume == 0) {
                                                    volumeControllerVector.get(i).setCurrentVolume(newVolume);
                                                    Progress.appendLog("Setting volume again for UA1: " + newVolume);
                                                }
                                                Progress.appendLog("DAC reads after: currentVolume = " + volumeControllerVector.get(i).getCurrentVolume(isMuted));
                                            } catch (Exception e) {
                                                Logger.logError("Exception in setCurrentVolume2");
                                            }
                                        }
                                    }

                                    // As soon as one controller takes a default, hardware volume
                                    // becomes the selected volume control. The new levels are
                                    // saved per device, so the next load restores them instead of
                                    // writing defaults again.
                                    if (volumeSet) {
                                        SharedPreferences.Editor e = pref.edit();
                                        e.putString("VolumeControl", "2");
                                        e.apply();

                                        Progress.appendLog("Defaulting to hardware volume control");
                                        storeHardwareControlPreferences();
                                    }

                                    if (storePrefs) {
                                        SharedPreferences.Editor e = pref.edit();
                                        e.putString("SetInitialVolumeForDevice", backendDevice);
                                        e.apply();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure not caught per controller lands here, including a null audioServer or an
            // empty backend device string.
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in loadHardwareControlPreferences", ex, true);
        }
    }

    public void setOutputParameter(int i) {
        audioServer.setOutputParameter(i);
    }

    public MediaQueue getQueue() {
        return queue;
    }

    public void setOutputOption(boolean enabled) {
        audioServer.setOutputOption(enabled);
    }

    public int getPlaySilenceOnStartMilliseconds() {
        // The setting is stored as a string. A value that does not parse gives 0 ms.
        String playSilence = PreferenceManager.getDefaultSharedPreferences(this).getString("PlaySilenceOnStart", "0");
        try
        {
            return Integer.parseInt(playSilence);
        }
        catch (Exception e)
        {
            Logger.logError("Exception in getPlaySilenceOnStartMilliseconds()!");
            return 0;
        }
    }

    void loadVolume(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The volume is set only if one was saved. Otherwise the engine keeps its current volume,
        // so the 0.75 default is never applied.
        if (pref.contains("Volume")) {
            float volume = pref.getFloat("Volume", 0.75f);
            audioServer.setVolume(volume);
        }
    }

    public void setDistance(int distance) {
        audioServer.setDistance(distance);
    }

    Map<String, String> getMetadataMap() {
        return metadataMap;
    }

    void loadEQPreferences(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        audioServer.setTBEQ10Enabled(pref.getBoolean("TBEQ10Enabled", false));

        // The presence of TBEQEnabled means EQ settings were saved before. That one flag enables
        // or disables both insert 0 and insert 2. Each parameter is restored only if its own key
        // exists.
        if (pref.contains("TBEQEnabled")) {
            audioServer.getInsert(0).setEnabled(pref.getBoolean("TBEQEnabled", false));
            audioServer.getInsert(2).setEnabled(pref.getBoolean("TBEQEnabled", false));
            ParmVector EQParms = audioServer.getInsert(0).getParameters();
            for (int m = 0; m < EQParms.size(); m++) {
                if (pref.contains("TBEQParm" + m)) {
                    EQParms.get(m).setValue(pref.getFloat("TBEQParm" + m, 0.f), false, false, false, false);
                }
            }
            // Insert 2 stores its values under the TBEQ10Parm keys. Insert 0 uses the TBEQParm
            // keys.
            ParmVector EQ10Parms = audioServer.getInsert(2).getParameters();
            for (int m = 0; m < EQ10Parms.size(); m++) {
                if (pref.contains("TBEQ10Parm" + m)) {
                    EQ10Parms.get(m).setValue(pref.getFloat("TBEQ10Parm" + m, 0.f), false, false, false, false);
                }
            }
            // we also have a TBEQAutoGain preference
            setAudioServerFlag(pref.getBoolean("TBEQAutoGain", true));
        }
        else {
            // On a first run auto gain is switched on, and that choice is saved. TBEQEnabled
            // itself is not written here.
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("TBEQAutoGain", true);
            setAudioServerFlag(true);
            edit.apply();
        }
    }

    public void setupCloudSongs(final String[] values) {
        ((CloudItem)activeLoaders.get(4)).setupSongs(values);
    }

    public String getAlbumArtist()
    {
        if (queue.getCurrentTrack() != null)
            return queue.getCurrentTrack().getAlbumArtist();
        return "";
    }

    public int getQueuePosition() {
        return queue.getPosition();
    }

    void loadMorphItPreferences(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // If MorphItEnabled was never saved, insert 1 keeps its current state and parameters.
        if (pref.contains("MorphItEnabled")) {
            audioServer.getInsert(1).setEnabled(pref.getBoolean("MorphItEnabled", false));
            ParmVector morphParms = audioServer.getInsert(1).getParameters();
            for (int m = 0; m < morphParms.size(); m++) {
                if (pref.contains("MorphIt" + m)) {
                    morphParms.get(m).setPlainValue(pref.getFloat("MorphIt" + m, 0.f));
                }
            }
        }
    }

    public void convertOldDSDSetting() {
        // fix old DSD setting
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // This runs only while DSDMode is absent. A legacy value of true becomes DSDMode "1". A
        // legacy value of false writes nothing, so readers of DSDMode use their own default.
        if (pref.contains("DSDoverPCM") && !pref.contains("DSDMode")) {
            if (pref.getBoolean("DSDoverPCM", false)) {
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("DSDMode", "1");
                edit.apply();
            }
        }
    }

    public String getAlbumName() {
        ESDTrackInfo info = queue.getCurrentTrack();
        if (info != null) {
            // An empty album tag falls back to the ESD album name. If neither is present the
            // result is "".
            if (info.getAlbum() != null && info.getAlbum().length() > 0) {
                return info.getAlbum();
            }
            if (info.getESDAlbum() != null && info.getESDAlbum().getName() != null) {
                return info.getESDAlbum().getName();
            }
        }
        return "";
    }

    public int getRepeatMode() {
        return queue.repeatMode;
    }

    void logBattery() {
        try {
            // The idle-mode and battery-optimization queries need API 23. isBackgroundRestricted
            // needs API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                long now = System.currentTimeMillis();
                // Logs at most once per 60000 ms. lastCheckTime starts at 0, so the first call
                // always logs. On failure lastCheckTime is not advanced, so the next call tries
                // again.
                if (now - lastCheckTime > 60000) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    boolean idleMode = pm.isDeviceIdleMode();
                    boolean interactive = pm.isInteractive();
                    boolean isIgnoreBatt = pm.isIgnoringBatteryOptimizations(getPackageName());
                    Progress.appendLog("===> device idle mode = " + idleMode + ", interactive = " + interactive + ", isIgnoringBatteryOptimizations = " + isIgnoreBatt);

                    if (Build.VERSION.SDK_INT >= 28) {
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        if (am != null) {
                            boolean isBackgroundRestricted = am.isBackgroundRestricted();
                            if (isBackgroundRestricted)
                                Progress.appendLog("App is background restricted!");
                        }
                    }

                    lastCheckTime = now;
                }
            }
        }
        catch (Exception ex) {
            Progress.logE("logBattery", ex);
        }
    }

    void setOutputSwitch(boolean b) {
        // While paused, or with no audio server, the call is dropped rather than queued.
        if (this.audioServer != null && !this.paused) {
            this.audioServer.setOutputSwitch(b);
        }
    }

    public int getReplayGainMode() {
        String replayGain = "0";
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        replayGain = p.getString("ReplayGain", "0");
        try
        {
            return Integer.parseInt(replayGain);
        }
        catch (Exception e)
        {
            Logger.logError("Exception in getReplayGainMode");
            return 0;
        }
    }

    public void logMessage(String message) {
        int logMethod = getLogMethod();
        // Method 1 writes to both logs, method 2 only to Logger, and any other value discards the
        // message.
        if (logMethod == 1) {
            Progress.appendLog(message);
            Logger.logMessage(message);
        } else if (logMethod == 2) {
            Logger.logMessage(message);
        }
    }

    void setProcessingSwitch(boolean b) {
        if (this.audioServer != null && !this.paused) {
            this.audioServer.setProcessingSwitch(b);
        }
    }

    public String getArtistName() {
        if (queue.getCurrentTrack() != null)
            return queue.getCurrentTrack().getArtist();
        return "";
    }

    public float getReplayGainOffset() {
        // The offset is stored as an int and widened to float.
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("ReplayGainOffset", 0);
    }

    void setupLastFM() {
        if (preferences.getBoolean("UseLastFM", false))
        {
            // With WiFi-only on (the default), nothing happens unless isNetworkConnected returns
            // true.
            if (!preferences.getBoolean("LastFMWiFiOnly", true) || isNetworkConnected())
            {
                String email = preferences.getString("LastFMLogin", "");
                String password = preferences.getString("LastFMPassword", "");
                String sessionKey = preferences.getString("LastFMSessionKey", "");

                // A stored session key is preferred over logging in again. A login is attempted
                // only when none is stored, both credentials are set, and the database holds no
                // key yet.
                if (sessionKey.length() > 0)
                {
                    ScrobblingDatabase.getInstance().setSessionKey(sessionKey);
                }
                else
                {
                    if (email.length() > 0 && password.length() > 0) {
                        ScrobblingDatabase sdb = ScrobblingDatabase.getInstance();
                        if (sdb.getSessionKey().length() == 0)
                            sdb.login2(email, password, new ScrobblingDatabase.ScrobbleSessionCallback() {
                                @Override
                                public void onSessionKey(String sessionKey) {
                                    // store the session key
                                    SharedPreferences.Editor edit = preferences.edit();
                                    // The key from the login callback is saved, so later calls
                                    // take the session-key branch.
                                    edit.putString("LastFMSessionKey", sessionKey);
                                    edit.apply();
                                }
                            });
                    }
                }
            }
        }
    }

    void setChannelLevel(int n, float n2) {
        if (this.audioServer != null && !this.paused) {
            this.audioServer.getMixer().setChannelLevel(n, n2);
        }
    }

    public int getAudioOutputMethod() {
        if (audioServer != null && !paused) {
            AudioServer.OutputType outputType = audioServer.getOutputType();
            // METHOD_1 and METHOD_1_ALT both report 1. Unknown types give 0.
            if (AudioServer.OutputType.OUTPUT_METHOD_3.equals(outputType))
                return 3;
            if (AudioServer.OutputType.OUTPUT_METHOD_2.equals(outputType))
                return 2;
            if (AudioServer.OutputType.OUTPUT_METHOD_1.equals(outputType))
                return 1;
            if (AudioServer.OutputType.OUTPUT_METHOD_1_ALT.equals(outputType))
                return 1;
            if (AudioServer.OutputType.OUTPUT_METHOD_5.equals(outputType))
                return 5;
            if (AudioServer.OutputType.OUTPUT_METHOD_6.equals(outputType))
                return 6;
            return 0;
        }
        // Also reached while paused, so 0 can mean either no server or paused.
        Progress.appendErrorLog("getAudioOutputMethod called when m_audioServer not present!");
        return 0;
    }

    public boolean getAltSettingZeroAfterStop() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean("AltSettingZeroAfterStop", true);
    }

    public void addToQueue(int trackId, int albumId, boolean playImmediate) {
        queue.add(this, trackId, albumId, playImmediate);
    }

    public void setMasterLevel(float n) {
        if (this.audioServer != null && !this.paused) {
            this.audioServer.getMixer().setLevel(n);
        }
    }

    public boolean isShuffleOn() {
        return queue.shuffleOn;
    }

    public void setQueue(ArrayList<MediaQueue.QueueItem> track_queue, final int position, final boolean shuffle, MediaQueue.PlayOrderAction playOrder) {
        // The now-playing item is picked from the caller's list before setItems runs. With shuffle
        // on, its index in the queue may differ from position.
        queue.reset(this);
        MediaQueue.QueueItem nowPlaying = null;

        if (position >= 0 && position < track_queue.size())
            nowPlaying = track_queue.get(position);
        queue.setItems(this, track_queue, shuffle, playOrder);
        // A negative position leaves the queue position as setItems left it. Playback starts only
        // if that position is not negative.
        if (position >= 0) {
            if (queue.shuffleOn && nowPlaying != null) {  // Adjust queue with respect to nowPlaying-position
                ArrayList<MediaQueue.QueueItem> newQueue = queue.getItems();
                if (newQueue != null) {
                    for (int i = 0; i < newQueue.size(); i++) {
                        // The match is by reference on trackInfo. If no item matches, setPosition
                        // is not called here.
                        if (newQueue.get(i).trackInfo == nowPlaying.trackInfo ) {
                            queue.setPosition(i);
                            break;
                        }
                    }
                }
            }
            else {
                queue.setPosition(position);
            }
        }
        if (queue.getPosition() >= 0) {
            playAtPosition(queue.getPosition(), true);
        }

        // Listeners are notified after playback has started at the chosen position.
        notifyChange("com.talridex.usbaudioplayershared.queuechanged");
    }

    long getIdleStartTime() {
        return idleStartTime;
    }
}
