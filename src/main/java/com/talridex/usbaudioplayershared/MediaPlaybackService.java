package com.talridex.usbaudioplayershared;

import static com.talridex.usbaudioplayershared.Progress.appendErrorLog;
import static com.talridex.usbaudioplayershared.Progress.appendLog;
import static com.talridex.usbaudioplayershared.Progress.appendVerboseLog;
import static com.talridex.usbaudioplayershared.Progress.logE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.media.MediaBrowserServiceCompat;
import audiofocus.AudioFocusHelper;
import com.talridex.usbplayernative.AudioServer;
import java.util.HashMap;
import java.util.Map;

public class MediaPlaybackService extends MediaBrowserServiceCompat {
    String rootVeltabex = "ROOT_VELTABEX";
    String tidalNewTrack = "TIDAL_NEW_TRACK";
    String tidalMyTracks = "TIDAL_MY_TRACKS";
    String tidalMyAlbums = "TIDAL_MY_ALBUMS";
    String tidalAlbumId = "TIDAL_ALBUM_ID";
    String tidalPlaylistId = "TIDAL_PLAYLIST_ID";

    private ComponentName componentName = null;
    public SharedPreferences preferences;
    MediaSessionCompat mediaSession;
    public MultiPlayer multiPlayer;
    PlaybackController audioThread;
    TrackInfoFillThread audioOutput;

    public boolean isActive = false;
    private long idleStartTime = 0L;
    private FinishedCallback callback = null;
    private boolean autoPlay = false;
    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;
    boolean initialized = false;
    public boolean paused = false;
    public boolean isInBackground = false;
    /**
     * Volatile because it is read across threads.
     */
    public volatile boolean isStopping = false;
    public boolean isLocked = false;

    boolean startForegroundCalled = false;
    AudioFocusHelper audioFocusHelper = null;
    private AudioFocusRequest audioFocusRequest = null;

    /**
     * Values are used as they stand; this enum types playbackSource.
     */
    enum RootAccessState {SU_UNKNOWN, SU_CANNOT, SU_ALLOWED, SU_USER_REJECTED}

    private RootAccessState playbackSource = RootAccessState.SU_UNKNOWN;

    enum PlaybackType {PT_NONE, PT_ANDROID, PT_ALSA, PT_USB}

    PlaybackType playbackType = PlaybackType.PT_NONE;

    public boolean isMuted = false;
    boolean focusLost = false;
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    private int currentIndex = -1;
    private boolean wasPlaying = false;

    AudioManager audioManager;


    TidalDatabase tidalDatabase;
    public MediaQueue queue;

    private PlaybackStateCompat.d_2 stateBuilder;


    private boolean exclusiveLocked = false;
    private boolean notificationShown = false;
    androidx.media.j_2 volumeProvider = null;


    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;


    public LibraryDatabase library;
    AudioPlayer audioPlayer;

    private final MediaAppWidgetProvider widgetProvider = MediaAppWidgetProvider
            .getInstance();

    private AudioDeviceRemovalCallback deviceCallback = null;

    boolean bitPerfect = false;
    AudioServer audioServer = null;
    UsbDeviceManager usbDeviceManager = null;
    private long lastUpdateTime = 0;
    int clickCount = 0;
    private Map<String, String> metadataMap = new HashMap<>();
    public String currentPath = "";
    Bitmap albumArt = null;

    private long lastCheckTime = 0;
    boolean isSeeking = false;

    private boolean folderScanActive = false;

    private PlaybackStateCompat playbackState = null;
    private FileBrowser currentTrack = null;

    private String currentFolderUri = "";

    private SettingsObserver settingsObserver = null;

    /**
     * Created on the thread that builds the service and runs its posted work there.
     */
    private final Handler handler = new Handler();

    /**
     * Handles single, double and triple presses of Play/Pause
     */
    private final Runnable mediaButtonRunnable = new Runnable() {
        public void run() {

            try {

                appendLog("KEYCODE_MEDIA_PLAY_PAUSE run "
                        + "m_mediaClickCount = " + clickCount + ", isPlaying() = "
                        + isEnginePlaying());

                // 1 press toggles play/pause, 2 presses skip to the next track, 3 presses clear
                // the queue; any other count does nothing.
                if (clickCount == 1) {
                    if (isEnginePlaying()) pausePlayback();
                    else {
                        startPlayback();
                    }
                } else if (clickCount == 2) playNextTrack(true);
                else if (clickCount == 3) clearQueue();

                // The count is reset only after a successful dispatch, so the next press starts a
                // new sequence.
                clickCount = 0;
            } catch (Exception e) {
                logE("m_mediaButtonhandlerRunnable", e);
            }
        }
    };

    /**
     * Handles the commands about the USB audio device
     */
    @SuppressLint("HandlerLeak")
    private final Handler commandHandler = new Handler() {

        public void handleMessage(Message msg) {
            try {
                // While paused, every device command is dropped, including detach and init.
                if (paused) return;

                Bundle extras = msg.getData();
                String command = extras.getString("Command");

                appendLog("==> handleMessage, command = " + command);
                boolean wasPlaying = isEnginePlaying();

                // Both checks are needed: without a server there is nothing to act on, and
                // contentEquals below would fail on a null command.
                if (audioServer == null || command == null)
                    return; // can happen as the server has been killed while the callback arrives

                if (command.contentEquals("InitializeUSBDevice")) {
                    // Playback is paused before reinitialising the device; the flag carries the
                    // earlier play state so the controller knows whether to continue.
                    if (wasPlaying) pausePlayback();
                    PlaybackController.DeviceMessage message = new PlaybackController.DeviceMessage();
                    message.type = PlaybackController.MessageType.MESSAGE_TYPE_INIT_USB_DEVICE;
                    message.deviceBundle = extras;
                    message.flag = wasPlaying;
                    getMediaProvider().messageQueue.offer(message);
                } else if (command.contentEquals("USBInitializeFailed")) {
                    if (!bitPerfect)
                        currentPath = getString(StringResources.usbInitializeFailed) + "!\n\n" + getString(StringResources.usbInitializeFailedHint);
                } else if (command.contentEquals("USBInitializeFailedWithError")) {
                    if (!bitPerfect) {
                        String errorMsg = extras.getString("ExtraErrorMsg");

                        // This specific message is not shown to the user; any other error text is.
                        if (errorMsg.compareTo("Android did not find any devices!") != 0)
                            currentPath = getString(StringResources.usbInitializeFailed) + ":\n" + errorMsg + "\n\n" + getString(StringResources.usbInitializeFailedHint);
                    }
                } else if (command.contentEquals("USBOpenFailed")) {
                    if (!bitPerfect) {
                        currentPath = getString(StringResources.usbOpenFailed);
                        // On Android 12 (S) and later the failure is also shown as a dialog, not
                        // only as the status text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            DialogHelper.showErrorDialog(ScreenSlidePagerActivity.m_activity, currentPath);
                    }
                } else if (command.contentEquals("USBNoDevicesFound")) {
						if (!bitPerfect) {
							ScreenSlidePagerActivity localActivity = ScreenSlidePagerActivity.m_activity;
							// The no-devices text is set only when the activity exists, the user
							// has not suppressed it, and the driver method is 0.
							if (localActivity != null && !localActivity.isNoDevicesMessageSuppressed()) {
								String errorMsg = extras.getString("ExtraErrorMsg");
								if (AudioPlayer.getDriverMethod(PreferenceManager.getDefaultSharedPreferences(MediaPlaybackService.this), MediaPlaybackService.this) == 0) {
									currentPath = errorMsg + "\n\n" + getString(StringResources.usbInitializeFailedHint);
								}
							}
						}
                } else if (command.contentEquals("USBDetached")) {
                    Progress.showMessage(getString(StringResources.usbDetached));
                    if (paused)
                        return;

                    // Read the position before pausing and queueing the detach, so the track
                    // restarts where it was; negative values are clamped to 0.
                    long currentPos = Math.max(0,audioServer.getCurrentPosition());

                    if (wasPlaying)
                        pausePlayback();


                    // The detach message is queued before the reroute message, and the controller
                    // takes them in that order.
                    if (audioServer != null) {
                        PlaybackController.PlaybackMessage playbackMessage = new PlaybackController.PlaybackMessage();
                        playbackMessage.type = PlaybackController.MessageType.MESSAGE_TYPE_USB_AUDIO_DEVICE_DETACHED;
                        getMediaProvider().messageQueue.offer(playbackMessage);
                    }
                    bitPerfect = false;
                    if (audioServer != null) {
                        PlaybackController.PlaybackMessage message = new PlaybackController.PlaybackMessage();
                        message.type = PlaybackController.MessageType.MESSAGE_TYPE_SET_OUTPUT_DEVICE_ACCORDING_TO_ANDROID_DRIVER;
                        getMediaProvider().messageQueue.offer(message);
                    }

                    appendVerboseLog("m_useUSBAudio = false (detached)");
                    if (ScreenSlidePagerActivity.m_activity != null) {
                        // The mixer fragment is only popped while the activity is resumed, and
                        // only if it is the one shown and still attached.
                        if (ScreenSlidePagerActivity.m_activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) { // activity is in the foreground
                            FragmentManager fragmentManager = ScreenSlidePagerActivity.m_activity.getSupportFragmentManager();
                            Fragment curFragment = fragmentManager.findFragmentById(ResourceIds.fragmentContainer);
                            if (curFragment != null && curFragment instanceof MixerFragment && !curFragment.isDetached()) {
                                fragmentManager.g1();
                            }
                        }
                    }


                    // Restarts the current track from the saved position on the output chosen
                    // after the detach.
                    queue.playCurrentTrack(MediaPlaybackService.this, false, currentPos, false, false );
                }

                // Reached by every command that did not return early, so any handled device event
                // ends a folder scan.
                folderScanActive = false;
            } catch (Exception e) {
                DialogHelper.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in handleMessage MPS", e, true);
            }
        }
    };

    /**
     * Receiver for:
     * Service commands such as:
     * -- pause/resume (toggle)
     * -- next track
     * -- previous track
     * -- widget updates
     * Intents such as:
     * -- EXIT app
     * -- volume up/down
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                String cmd = intent.getStringExtra("command");

                if ("next".equals(cmd)
                        || "com.talridex.usbaudioplayershared.musicservicecommand.next".equals(action)) {
                    playNextTrack(true);
                } else if ("previous".equals(cmd)
                        || "com.talridex.usbaudioplayershared.musicservicecommand.previous".equals(action)) {

                    long currentPosition = getPlaybackPosition();
                    // Early in the track, "previous" clears the queue; later, it restarts the
                    // current track at 0.
                    if (currentPosition < 5000) {
                        clearQueue();
                    } else {
                        seekTo(0);
                    }
                } else if ("togglepause".equals(cmd)
                        || "com.talridex.usbaudioplayershared.musicservicecommand.togglepause".equals(action)) {
                    if (isEnginePlaying()) {
                        pausePlayback();
                        // Clearing wasPlaying on a user pause stops a later focus gain from
                        // restarting playback.
                        wasPlaying = false;
                    } else {
                        // Starts playback only when reopenUsbOnUserReturn did not already handle
                        // the request.
                        if (!reopenUsbOnUserReturn("CMD toggle pause")) {
                            startPlayback();
                        }
                    }

                } else if ("pause".equals(cmd)
                        || "com.talridex.usbaudioplayershared.musicservicecommand.pause".equals(action)) {
                    pausePlayback();
                    wasPlaying = false;

                } else if ("play".equals(cmd)) {
                    if (!reopenUsbOnUserReturn("CMD PLAY")) {
                        startPlayback();
                    }
                } else if ("stop".equals(cmd)) {
                    pausePlayback();
                    wasPlaying = false;
                    // "stop" is a pause plus a rewind to 0; the engine is not shut down.
                    seekTo(0);
                } else if ("appwidgetupdate".equals(cmd)) {
                    final int[] appWidgetIds = intent
                            .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    // Missing size extras arrive as -1.
                    final int width = intent.getIntExtra("minWidth", -1);
                    final int height = intent.getIntExtra("minHeight", -1);
                    widgetProvider.performUpdate(MediaPlaybackService.this,
                            appWidgetIds, width, height);
                } else if ("com.talridex.usbaudioplayershared.musicservicecommand.exit".equals(action)) {
                    appendErrorLog("onReceive EXIT_ACTION");
                    exitApp();
                } else if ("com.talridex.usbaudioplayershared.musicservicecommand.volumeup".equals(action)) {
                    appendVerboseLog("VOLUME_UP_ACTION");
                    syncVolume();
                } else if ("com.talridex.usbaudioplayershared.musicservicecommand.volumedown".equals(action)) {
                    appendVerboseLog("VOLUME_DOWN_ACTION");
                    applyPlayState();
                } else if ("com.talridex.usbaudioplayershared.musicservicecommand.volumeupusb".equals(action)) {
                    // The USB volume actions apply only while bit-perfect output is active;
                    // otherwise they are ignored.
                    if (bitPerfect) syncVolume();
                } else if ("com.talridex.usbaudioplayershared.musicservicecommand.volumedownusb".equals(action)) {
                    if (bitPerfect) applyPlayState();
                }
            } catch (Exception e) {
                appendErrorLog("Exception in mIntentReceiver/onReceive "
                        + e.getMessage());
                // The dialog is shown only when the broadcast came through an Activity context;
                // otherwise the error is only logged.
                if (context instanceof Activity) {
                    DialogHelper.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in mIntentReceiver/onReceive", e, true);
                }
            }
        }
    };

    boolean autoPlay2 = false;
    /**
     * This class receives broadcasts for headset insert/removal to auto-start/-stop
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null) {
                String action = intent.getAction();

                // Headset events are ignored while bit-perfect, since output then does not go to
                // the headset jack.
                if (action.equals(Intent.ACTION_HEADSET_PLUG) && !bitPerfect) {
                    // A missing state extra gives -1, which matches no case and does nothing.
                    int status = intent.getIntExtra("state", -1);

                    appendLog("Headset action " + status);

                    switch (status) {
                        case 0:
                            // "Headset is unplugged";
                            // pause playback
                            if (isEnginePlaying()) {
                                pausePlayback();
                                onNoOp();
                            }
                            break;
                        // Plugging in never starts a paused player; it only cycles playback that
                        // is already running, so it restarts on the new route.
                        case 1:
                            // "Headset is plugged";
                            if (isEnginePlaying()) {
                                pausePlayback();
                                onNoOp();
                                startPlayback();
                            }
                            break;

                    }
                }
            }
        }
    };

    /**
     * Audio focus listener; forwards focus changes to focusHandler
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        public void onAudioFocusChange(int focusChange) {

            // Focus changes are posted as message 4 with the change code in arg1, so they are
            // handled on focusHandler's thread.
            focusHandler.obtainMessage(4, focusChange, 0).sendToTarget();
        }
    };

    public Handler focusHandler = new Handler() {
        float m_duckingVolume = 1.0f;

        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(final Message msg) {
            try {
                // Preferences are read on each message, so changes apply without restarting the
                // service.
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(MediaPlaybackService.this);
                final boolean pauseOnNotification = prefs.getBoolean(
                        "PauseOnNotification", false);

                final boolean pauseOnAudioFocusLoss = prefs.getBoolean(
                        "PauseOnAudioFocusLoss", true);

                switch (msg.what) {
                    case 1:

                        // Repeat mode 1 replays the current track from 0 instead of advancing.
                        if (queue.repeatMode == 1) {
                            seekTo(0);
                            startPlayback();
                        } else
                            playNextTrack(false);
                        break;

                    case 2:
                        if (wakeLock != null)
                            wakeLock.release();
                        break;

                    case 3:

                        // Message 3 advances only if the controller is still playing; otherwise
                        // playback is stopped.
                        if (audioThread.isPlaying()) {

                            playNextTrack(true);
                        } else {

                            stopPlayback();
                        }
                        break;
                    case 4:
                        appendVerboseLog("Focus change " + msg.arg1);

                        // Focus is ignored when the helper manages it, when there is no audio
                        // server, or when output goes to UPnP, so a local focus change cannot
                        // pause a remote renderer.
                        if ((audioFocusHelper != null && audioFocusHelper.handlesAudioFocus()) || (audioServer == null || audioServer.getOutputType() == AudioServer.OutputType.UPNP))
                            break;

                        switch (msg.arg1) {
                            case AudioManager.AUDIOFOCUS_LOSS:
                                appendLog("===> AudioFocus: received AUDIOFOCUS_LOSS");
                                exclusiveLocked = false;
                                if (pauseOnAudioFocusLoss) {
                                    notificationShown = true;

                                    if (isEnginePlaying()) {
                                        // A permanent loss clears wasPlaying, so a later
                                        // AUDIOFOCUS_GAIN never resumes on its own.
                                        wasPlaying = false;
                                        if (bitPerfect) exclusiveLocked = true;
                                    }

                                    pausePlayback();

                                }
                                break;

                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                appendLog("===> AudioFocus: " + ((msg.arg1 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) ? "duck" : "transient") + ", pauseOnNotification = "
                                        + pauseOnNotification);

                                // Java binds && tighter than ||, so a plain transient loss always
                                // pauses, while a duckable loss pauses only when
                                // PauseOnNotification is on.
                                if (pauseOnNotification
                                        && msg.arg1 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                                        || msg.arg1 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                                    if (isEnginePlaying()) {
                                        // Setting wasPlaying to true here is what lets the later
                                        // AUDIOFOCUS_GAIN resume playback; when paused without
                                        // focus loss, it stays as it was.
                                        wasPlaying = true;
                                        if (bitPerfect) exclusiveLocked = true;
                                    }

                                    appendErrorLog("Pause due to focus loss transient");
                                    pausePlayback();
                                }
                                break;

                            // Resumes only if nothing is playing and a transient loss recorded
                            // that it was playing.
                            case AudioManager.AUDIOFOCUS_GAIN:
                                if (!isEnginePlaying() && wasPlaying) {
                                    wasPlaying = false;
                                    notificationShown = false;

                                    // Loss happened while bit-perfect, but bit-perfect is now off,
                                    // so resuming would play through a different output; drop the
                                    // resume instead.
                                    if (exclusiveLocked && !bitPerfect) {
                                        appendErrorLog("Focus gain, but USB audio removed");
                                        exclusiveLocked = false;
                                        break;
                                    }
                                    exclusiveLocked = false;
                                    appendErrorLog("Play due to focus gain");
                                    startPlayback();
                                }
                                break;
                            default:
                                DebugLog.logError("Unknown audio focus change code");
                                break;
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                DialogHelper.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in handleMessage", e, true);
            }
        }
    };

    private final Handler handler2 = new Handler();

    /**
     * Runs delayed to show the ongoing notification
     */
    private final Runnable delayedNotificationRunnable = new Runnable() {

        public void run() {
            try {
                appendLog("m_delayedDoOngoingNotificationHandlerRunnable");

                // Any failure here is only logged; the service continues without the notification.
                startOngoingNotification();

            } catch (Exception e) {
                DebugLog.logError("Exception " + e.getMessage() + " in m_delayedDoOngoingNotificationHandlerRunnable");
            }
        }
    };

    /**
     * Wi-Fi receiver that starts the UPnP server once Wi-Fi is connected, if that is enabled
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action != null) {

                    if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                        appendLog("Network state changed");

                        NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (netInfo != null) {
                            boolean connected = netInfo.isConnected();
                            appendLog(netInfo.getTypeName() + ": connected = " + connected + ", connecting = " + (!connected && netInfo.isConnectedOrConnecting()) + ", state = " + netInfo.getState() + ", avail = " + netInfo.isAvailable());

                            // Runs on every connected broadcast, so startUPnP may be called more
                            // than once per session.
                            if (connected && isAutoStartUPnPServer()) {
                                appendVerboseLog("Starting upnp server due to wifi connected");
                                startUPnP();
                            }
                        }
                    } else if (!action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                        appendVerboseLog("---> Other wifi action: " + action);
                    }
                }
            } catch (Exception e) {
                appendErrorLog("Exception in onReceive NETWORK_STATE_CHANGED_ACTION " + e);
            }
        }
    };

}
