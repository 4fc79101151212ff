package com.talridex.usbaudioplayershared;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.media.MediaBrowserServiceCompat;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IVolumeControllerVector;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public class MediaPlaybackService extends MediaBrowserServiceCompat
{

    MediaSessionCompat mediaSession;
    public MultiPlayer multiPlayer;
    private PlaybackStateCompat m_playbackState = null;
    private PlaybackStateCompat.Builder m_stateBuilder;

    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Returns -1 when the track rate is unknown (0 or less), 1 when the rate is supported, and 0
     * otherwise. In the bit-perfect path m_audioServer must be non-null.
     */
    public int getSampleRateSupport(ESDTrackInfo trackInfo)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int supportType = AudioPlayer.n(settings, this);
        if (trackInfo.getSampleRate() > 0)
        {
            if (bitPerfect)
            {
                if (trackInfo.getSampleRate() > 0 && m_audioServer.isBitPerfectPossibleForUSBAudio(trackInfo.getSampleRate()))
                    return 1;
                else
                    return 0;
            }
            else
            {
                // Outside bit-perfect mode a rate counts as supported only when supportType is 1.
                if (supportType == 1 && trackInfo.getSampleRate() > 0 && AudioPlayer.x0(trackInfo.getSampleRate(), this, true))
                    return 1;
                else
                    return 0;
            }
        } else
            return -1;
    }

    public String getServerName()
    {
        if (m_audioServer != null)
            return m_audioServer.getFeedbackLog();
        else
            return "";
    }

    AudioManager audioManager;

    public int getServerState()
    {
        if (m_audioServer != null)
            return m_audioServer.getFileSampleRate();
        return -1;
    }

    public void onNoOp()
    {
    }

    public boolean isForce16BitUsbAudio()
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("Force16BitUSBAudio", false);
    }

    public boolean isForce16BitAndroid()
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("Force16BitAndroid", false);
    }

    public boolean isForce1PPT()
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("Force1PPT", false);    }

    public boolean isHqDsdConversion()
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("HQDSDConversion", false);    }

    public void disableVolumeRocker()
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("VolumeRocker", false);
        editor.apply();
    }

    boolean isCarUiMode() {
        // Mode type 3 is UI_MODE_TYPE_CAR.
        UiModeManager uiModeManager = (UiModeManager) getSystemService("uimode");
        return uiModeManager != null && uiModeManager.getCurrentModeType() == 3;
    }

    boolean isNetworkConnected2()
    {
        // Reports false when no connectivity service or no active network is available.
        ConnectivityManager cm = (ConnectivityManager) getSystemService("connectivity");
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    public int getHiResBufferSize2()
    {
        // This model always gets 32768, whatever the preference says.
        if (Build.MODEL.contentEquals("FiiO M11 Plus LTD"))
            return 32768;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string. Values are clamped from below only: "-800" gives
        // -600 and "1024" stays 1024. Non-numeric text is logged and yields -400.
        String sSize = preferences.getString("HiResBufferSize", "-400");
        try
        {
            int minSize = -600;
            int size = Integer.parseInt(sSize);
            if (size < minSize)
                size = minSize;
            return size;
        }
        catch (Exception ex)
        {
            Logger.logError("Exception in getHiResBufferSize()! " + ex);
        }
        // Return default of -400
        return -400;
    }

    public int getHttpClientType()
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String sType = preferences.getString("HTTPClient", "2");
        // A non-numeric stored value makes parseInt throw NumberFormatException, which is not
        // caught here.
        int type = Integer.parseInt(sType);
        return type;
    }

    /**
     * Always false when getBitPerfectMode() is 0 or less. Mode 2 also requires the track rate to
     * be supported. A rate of 0 or less passes that check, and mode 1 skips it.
     */
    public boolean canPlayAtTrackRate(ESDTrackInfo trackInfo)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int supportType = AudioPlayer.n(settings, this);

        boolean bitPerfectMode = getBitPerfectMode() > 0;
        if (bitPerfectMode)
        {
            if (bitPerfect)
            {
                if (getBitPerfectMode() == 2 && trackInfo.getSampleRate() > 0 && !m_audioServer.isBitPerfectPossibleForUSBAudio(trackInfo.getSampleRate()))
                    return false;
            }
            else
            {
                if (supportType != 1)
                    return false;

                if (getBitPerfectMode() == 2 && trackInfo.getSampleRate() > 0 && !AudioPlayer.x0(trackInfo.getSampleRate(), this, true))
                {
                    // An MQA track whose own rate fails may still play at the track rate if 96000
                    // passes the same check.
                    if (trackInfo.getM_MQA() && AudioPlayer.x0(96000, this, true))
                        return true;

                    return false;
                }
            }
        }

        return bitPerfectMode;
    }

    /**
     * Stores one value per controller, joined by "_": the integer level for hardware controls and
     * "#" for others. For example, hw 42, software, hw 7 gives "42_#_7", saved under the device
     * string as key. One invalid reading aborts the whole write, so the previously stored entry
     * stays. An empty controller list writes nothing.
     */
    void storeHardwareControlPreferences()
    {
        try
        {
            if (m_audioServer == null)
            {
                Progress.appendErrorLog("Couldn't store volume because m_audioServer is null");
                return;
            }
            String sCardName = m_audioServer.getDeviceString();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String sControlNames = "";

            IVolumeControllerVector vecEngine = m_audioServer.getAllVolumeControllers();
            for (int i = 0; i < vecEngine.size(); i++) {
                if (vecEngine.get(i).isHardwareControl()) {
                    boolean[] valid = new boolean[1];
                    int volume_value = vecEngine.get(i).getVolumeValue(valid);
                    if (!valid[0]) {
                        Progress.appendErrorLog("Did not write hw volume control prefs because the value was invalid!");
                        return;
                    }
                    sControlNames += Integer.toString(volume_value);
                } else
                    sControlNames += "#";
                if (i != vecEngine.size() - 1)
                    sControlNames += "_";
            }

            if (!sControlNames.isEmpty())
            {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(sCardName, sControlNames);

                Progress.appendLog("Storing volume " + sControlNames);
                editor.apply();
            }
        }
        catch (Exception ex)
        {
            if (ScreenSlidePagerActivity.m_activity != null)
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in storeHardwareControlPreferences", ex, true);
        }
    }

    /**
     * Play mode 1 saves the software volume as the float "Volume". Mode 2 saves per-controller
     * hardware values. Any other mode stores nothing.
     */
    void storeVolumePreferences()
    {
        Context context = this;
        logMessage("storeVolumePreferences: getVolumeControlMode() = "+getVolumeControlMode2());

        if (this.getPlayMode() == 1)
        {
            // Nothing is saved while paused or before the audio server exists.
            if (m_audioServer == null || paused)
                return;

            logMessage("storeVolumePreferences software: " + m_audioServer.getSoftwareVolume());

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();

            editor.putFloat("Volume", m_audioServer.getSoftwareVolume());
            editor.apply();
        } else if (this.getPlayMode() == 2)
        {
            storeHardwareControlPreferences();
        }
    }

    /**
     * The long is cast to int, so values outside int range lose their high bits. The position
     * becomes a one-item range, pos to pos.
     */
    public int updateSampleRate(long value)
    {
        int pos = (int)value;
        return addToQueue(pos, pos);
    }

    public int addToQueue(int first, int last)
    {
        int count = queue.addRange(this, first, last);
        // Listeners are notified only when at least one item was added.
        if (count > 0)
            notifyChange("com.talridex.usbaudioplayershared.queuechanged");
        return count;
    }

    /**
     * Requires m_audioServer to be non-null.
     */
    boolean isCastServer()
    {
        return m_audioServer.getOutputType() == AudioServer.OutputType.CAST;
    }

    public boolean isUpnpReadyToPlay()
    {
        if (getPlaybackType() == 6 && upnpHandler != null)
            return upnpHandler.getPlaybackControl().isReadyToPlay();
        else
            return true;
    }

    BackgroundTasks.Task backgroundTask = null;

    enum PlayerType
    {
        PT_NONE,
        PT_ANDROID,
        PT_ALSA,
        PT_USB
    }

    private int currentIndex = -1;

    private final Handler mainHandler = new Handler();
    androidx.media.VolumeProviderCompat volumeProvider = null;

    /**
     * Cast and UPnP outputs delegate to their handler and return before the volume provider is
     * updated. A null handler leaves the volume unchanged.
     */
    public void syncVolume()
    {
        if (m_audioServer != null)
        {
            int volumeMode = getPlayMode();
            if (m_audioServer.getOutputType() == AudioServer.OutputType.CAST)
            {
                if (castHandler != null)
                    castHandler.increaseVolume();
                return;
            }
            else if (m_audioServer.getOutputType() == AudioServer.OutputType.UPNP) {
                if (upnpHandler != null)
                    upnpHandler.increaseVolume();
                return;
            } else {
                if (volumeMode == 1)
                {
                    m_audioServer.increaseVolume(true, getVolumeStep(MediaPlaybackService.this));
                    storeVolumePreferences();
                } else if (volumeMode == 2) {
                    m_audioServer.increaseVolume(false, getVolumeStep(MediaPlaybackService.this));
                    storeHardwareControlPreferences();
                }
            }

            if ((volumeMode == 1 || volumeMode == 2) && volumeProvider != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The fraction is scaled by 100 before being passed, e.g. 0.35 gives 35. The cast
                // truncates, so 0.999 gives 99.
                if (getPlaybackType() == 3)
                    volumeProvider.f((int) (getVolumeFraction() * 100.0f));
            }
        }
    }

    public boolean isActive = false;
    public boolean paused = false;
    PlaybackController audioThread;
    public SharedPreferences preferences;
    public MediaQueue queue;
    public LibraryDatabase library;

    public boolean isUsbReady()
    {
        if (m_audioServer != null)
            return m_audioServer.isDSDFile();
        return false;
    }

    public void resetLastKnownPosition()
    {
        PlaybackController.PlaybackMessage msg = new PlaybackController.PlaybackMessage();
        msg.type = PlaybackController.MessageType.MESSAGE_TYPE_RESET_LAST_KNOWN_POSITION;
        getMediaProvider().messageQueue.offer(msg);
    }

    public void refreshQueue()
    {
        queue.clearQueueAfterCurrentTrack(MediaPlaybackService.this);
        notifyChange("com.talridex.usbaudioplayershared.queuechanged");
        notifyChange("com.talridex.usbaudioplayershared.metachanged");
    }

    /**
     * Does nothing unless the queue, server and server file queue all exist. The queue is saved
     * after clearing, so the persisted queue becomes empty.
     */
    public void releaseAudioServer(boolean doNotify)
    {
        if (queue != null && m_audioServer != null && m_audioServer.getFileQueue() != null)
        {
            queue.clearQueue(MediaPlaybackService.this);
            queue.saveQueue(MediaPlaybackService.this);

            m_audioServer.getFileQueue().clear();
            if (doNotify)
            {
                notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                notifyChange("com.talridex.usbaudioplayershared.metachanged");
            }
        }
    }

    public void stopPlaybackService()
    {
        if (multiPlayer != null && multiPlayer.isInitialized())
            multiPlayer.stop(true, true);

        // queue must be non-null here; it is used unconditionally.
        queue.saveQueue(this);

        if (backgroundTask != null)
        {
            backgroundTask.cancel();
            backgroundTask = null;
        }

        // The service is stopped only when the database is ready, or when an auto scan is running
        // and stops successfully. In every other state it keeps running.
        if (LibraryDatabase.databaseState == LibraryDatabase.DatabaseState.DB_READY)
        {
            Progress.appendLog("Stopself, m_startForegroundCalled = " + startForegroundCalled);
            // stopSelf(int) stops the service only if the id matches the most recent start
            // request.
            stopSelf(currentIndex);
        }
        else if (library != null && LibraryDatabase.databaseState == LibraryDatabase.DatabaseState.DB_AUTO_SCANNING)
        {
            if (!library.stopScan())
            {
                Progress.appendLog("Did not stop service because scan couldn't be stopped!");
            }
            else
            {
                Progress.appendLog("Stopself after stopping scan");
                stopSelf(currentIndex);
            }
        }
        else
        {
            Progress.appendLog("Did not stop service because db was not ready! " + LibraryDatabase.databaseState);
        }
    }

    public boolean isUsbStreamActive()
    {
        if (m_audioServer != null) {
            return m_audioServer.isDSDEncoded();
        } else
            return false;
    }

    boolean startForegroundCalled = false;

    /**
     * The builder is created once and reused. Each call publishes an error state with code 3 and
     * the given text at position 0, speed 1. Nothing is built or published without a media
     * session.
     */
    void updatePlaybackState(String artistName) {
        if (m_stateBuilder == null)
            m_stateBuilder = new PlaybackStateCompat.Builder().c(7991L);
        m_stateBuilder.setErrorMessage(3, artistName);

        float play_speed = 1;

        m_stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0, play_speed);

        if (mediaSession != null)
        {
            m_playbackState = m_stateBuilder.build();
            mediaSession.setPlaybackState(m_playbackState);
        }
    }

    boolean focusLost = false;

    enum RootAccessState
    {
        SU_UNKNOWN,
        SU_CANNOT,
        SU_ALLOWED,
        SU_USER_REJECTED
    };

    private RootAccessState playbackSource = RootAccessState.SU_UNKNOWN;

    /**
     * Only SU_CANNOT is cached; after a grant or a rejection, every call runs su again. readLine
     * blocks until su writes a line or closes its output.
     */
    public boolean checkRootAccess()
    {
        if (playbackSource == RootAccessState.SU_CANNOT)
        {
            // su could not be run before, don't try again
            return false;
        }

        try
        {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            DataInputStream is = new DataInputStream(process.getInputStream());
            os.writeBytes("id\n");
            os.flush();

            String currUid = is.readLine();
            boolean exitSu = false;
            boolean granted = false;
            // If su closes its output without a line, root is treated as permanently unavailable,
            // as is any exception, such as su not being found.
            if (currUid == null)
            {
                playbackSource = RootAccessState.SU_CANNOT;
                return false;
            }
            else
            {
                exitSu = true;
                // Root is recognised only by "uid=0" in the output of the id command.
                boolean result = currUid.contains("uid=0");
                if (true == result)
                {
                    focusLost = true;
                    Progress.appendLog("Root access granted by user!");
                    playbackSource = RootAccessState.SU_ALLOWED;
                    granted = true;
                }
                else
                {
                    Progress.appendLog("Root access rejected by user?");
                    playbackSource = RootAccessState.SU_USER_REJECTED;
                }
            }

            // Sends exit so the su shell terminates after answering.
            if (exitSu) {
                os.writeBytes("exit\n");
                os.flush();
            }

            return granted;
        }
        catch (Exception ex)
        {
            playbackSource = RootAccessState.SU_CANNOT;
            return false;
        }
    }

    private boolean notificationShown = false;
    boolean bitPerfect = false;
    AudioServer m_audioServer = null;
    UsbDeviceManager usbDeviceManager = null;
    boolean m_isSeeking = false;
    private boolean m_folderScanActive = false;

    /**
     * Closing is requested as a message to the playback thread rather than done here.
     */
    void requestUsbClose()
    {
        if (bitPerfect)
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean b = settings.getBoolean("CloseUSBAudioWhenTemporarilyLeavingTheApp", false);

            // Do not close it if we played in the past 3 seconds
            long lPlayTime = System.currentTimeMillis() - startTime;
            // Keeps the device open when startTime is less than 3 s ago. For example, with
            // startTime 2000 ms ago the preference is overridden and nothing is sent.
            if (lPlayTime < 1000 * 3)
                b = false;

            if (m_audioServer != null && audioThread != null && b)
            {
                PlaybackController.PlaybackMessage msg = new PlaybackController.PlaybackMessage();
                msg.type = PlaybackController.MessageType.MESSAGE_TYPE_CLOSE_USB_AUDIO;
                audioThread.messageQueue.offer(msg);
            }
        }
        else
        {
            if (AudioPlayer.F0() && !isCastServer() && m_audioServer != null && audioThread != null)
            {
                PlaybackController.PlaybackMessage msg = new PlaybackController.PlaybackMessage();
                msg.type = PlaybackController.MessageType.MESSAGE_TYPE_CLOSE_ATN;
                audioThread.messageQueue.offer(msg);
            }
        }
    }

    /**
     * The flag is consumed on the first call even when usbDeviceManager is null. True is returned
     * only when a device scan was started.
     */
    boolean reopenUsbOnUserReturn(String logMsg)
    {
        if (m_isSeeking)
        {
            m_isSeeking = false;
            Progress.appendVerboseLog("reopenUSBOnUserReturn " + logMsg);

            if (usbDeviceManager != null)
            {
                usbDeviceManager.scanDevices();
                m_folderScanActive = false;
                return true;
            }
        }
        return false;
    }

    void closeUsbIfNotPlaying() throws InterruptedException
    {
        if (!isEnginePlaying())
        {
            requestUsbClose();
        }
    }
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            // Focus changes are forwarded as a FOCUSCHANGE message with the change code in arg1,
            // so they are handled on focusHandler's thread rather than inside the callback.
            focusHandler.obtainMessage(FOCUSCHANGE, change, 0).sendToTarget();
        }
    };

    private final Handler handler2 = new Handler();
    private static final int FOCUSCHANGE = 4;

    // browser stuff
    String artistIdKey = "ARTIST_ID";

    String albumArtistsRootId = "ROOT_ALBUM_ARTISTS";
    String playlistsRootId = "ROOT_PLAYLISTS";
    String veltabexPlaylistIdKey = "VELTABEX_PLAYLIST_ID";
    ArrayList<MediaQueue.QueueItem> currentQueue = new ArrayList<>();

    private class SettingsObserver extends ContentObserver
    {
        private long lastChangeTime = 0;
        /**
         * This initializer reads the outer audioManager, so audioManager must be set before a
         * SettingsObserver is constructed.
         */
        private int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        public SettingsObserver()
        {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange)
        {
            try {
                // The stored level is only compared while a server exists, playback is not paused,
                // isActive is false, and output is either bit-perfect or UPnP. Changes in any
                // other state are ignored and do not update volumeLevel.
                if (m_audioServer == null || paused || isActive || (!bitPerfect && m_audioServer.getOutputType() != AudioServer.OutputType.UPNP))
                    return;

                int systemLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // Self-caused changes return before volumeLevel is updated.
                if (selfChange)
                    return;

                if (systemLevel == this.volumeLevel)
                    return;

                if (systemLevel > this.volumeLevel)
                {
                    if (!isVolumeButtonForTrackSwitching())
                    {
                        if (isVolumeRockerEnabled() && getVolumeControlMode2() > 0)
                            syncVolume();
                    }
                    else
                    {
                        // Changes within 800 ms of the previous handled change do not switch
                        // tracks. lastChangeTime is updated on every handled change, so a held key
                        // keeps suppressing switches.
                        long timeDiff = (System.currentTimeMillis() - lastChangeTime);
                        if (timeDiff > 800)
                            playNextTrack(true);
                    }
                }
                else
                {
                    if (!isVolumeButtonForTrackSwitching())
                    {
                        if (isVolumeRockerEnabled() && getVolumeControlMode2() > 0)
                            applyPlayState();
                    }
                    else
                    {
                        long timeDiff = (System.currentTimeMillis() - lastChangeTime);
                        if (timeDiff > 800)
                            clearQueue();
                    }
                }

                this.volumeLevel = systemLevel;
                this.lastChangeTime = System.currentTimeMillis();

                // Pinning the system level back to 7 at either end keeps volume keys producing
                // changes in both directions, so key presses can still be detected. volumeLevel is
                // set to the same 7, so the change this call causes compares equal and is ignored.
                // Flag 0 sets the level without showing system volume UI.
                if (this.volumeLevel==0){
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
                    this.volumeLevel=7;
                }
                else if (this.volumeLevel==audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)){
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
                    this.volumeLevel=7;
                }
            }
            catch (Exception ex)
            {
                Progress.logE("onChange", ex);
            }
        }
    }

    private class AudioDeviceRemovalCallback extends AudioDeviceCallback
    {
        @Override
        public void onAudioDevicesRemoved(final AudioDeviceInfo[] addedDevices)
        {
            super.onAudioDevicesRemoved(addedDevices);
            try
            {
                if (m_audioServer == null)
                {
                    Progress.appendLog("onAudioDevicesRemoved called when AS is null!");
                    return;
                }
                Progress.appendLog("onAudioDevicesRemoved");
                if (addedDevices != null)
                {
                    // Pausing on Bluetooth disconnect is on unless the preference is set to false.
                    boolean pauseForBluetooth = preferences.getBoolean("PauseOnBluetoothDisconnected", true);

                    // The first Bluetooth, HDMI, or (while bit-perfect) built-in speaker entry
                    // decides the outcome and returns, so later entries are never examined. Other
                    // device types, and a null array, fall through to the generic pause below.
                    for(AudioDeviceInfo di : addedDevices)
                    {
                        Progress.appendVerboseLog("Removed device " + di.getProductName() + ", type = " + di.getType());
                        if (di.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || di.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                        {
                            if (pauseForBluetooth) {
                                if (bitPerfect)
                                {
                                    Progress.appendVerboseLog("Ignored calling pause on BT disconnect because playing througn USB audio");
                                }
                                else
                                {
                                    Progress.appendVerboseLog("Calling pause on BT disconnect");
                                    pausePlayback();
                                }
                                return;
                            }
                            else
                            {
                                Progress.appendVerboseLog("Ignored device removed message for BT");
                                return;
                            }
                        }
                        else if (di.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && bitPerfect)
                        {
                            Progress.appendVerboseLog("Ignored removal of speaker due to USB audio playing");
                            return;
                        }
                        else if (di.getType() == AudioDeviceInfo.TYPE_HDMI)
                        {
                            Progress.appendVerboseLog("Ignored removal of HDMI");
                            return;
                        }
                    }
                }

                // The generic pause is skipped when AudioPlayer.R0() is true or on NVIDIA-branded
                // devices.
                if (!AudioPlayer.R0() && !Build.BRAND.contentEquals("NVIDIA"))
                {
                    Progress.appendVerboseLog("Calling pause on device disconnect");
                    pausePlayback();
                }
                else
                {
                    Progress.appendVerboseLog("Ignored device removed message");
                }
                Progress.appendLog("onAudioDevicesRemoved done");
            }
            catch (Exception ex)
            {
                Progress.appendErrorLog("Exception in onAudioDevicesRemoved " + ex);
            }
        }
    }

    long startTime = 0;
}
