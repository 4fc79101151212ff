package com.talridex.usbaudioplayershared;

import static com.talridex.usbaudioplayershared.Progress.appendErrorLog;
import static com.talridex.usbaudioplayershared.Progress.appendLog;
import static com.talridex.usbaudioplayershared.Progress.appendVerboseLog;
import static com.talridex.usbaudioplayershared.Progress.logE;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.hardware.usb.UsbDevice;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TransportInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.VolumeProviderCompat;
import app.upnp.UpnpManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.hierynomus.smbj.share.DiskShare;
import com.talridex.usbplayernative.AudioDevice;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.DsdOutputMode;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDPlayList;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.IVolumeController;
import com.talridex.usbplayernative.IVolumeControllerVector;
import com.talridex.usbplayernative.IntVector;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.talridex.usbplayernative.ParmVector;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.acra.ACRA;

/**
 * Provides "background" audio playback capabilities, allowing the
 * user to switch between activities without stopping playback.
 */
/**
 * Service which maintains the state of the playback and a queue of songs that we would like to
 * play
 */
/**
 * Main application Service
 */
/**
 * Media browser service that serves the library, folder, Tidal and Veltabex trees to browser clients.
 * Every node is named by a string media ID. Fixed nodes use one of the constant IDs below.
 * Parameterised nodes use a key followed by fields separated by "||", and onLoadChildren turns
 * that ID back into a query.
 */
/**
 * Service that handles media playback.
 */
/**
 * Media browser service holding playback state, the queue, the library and Tidal databases and the
 * cast and UPnP handlers. In-process clients reach it through LocalBinder.
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat {
    String rootVeltabex = "ROOT_VELTABEX";
    String tidalNewTrack = "TIDAL_NEW_TRACK";
    String tidalMyTracks = "TIDAL_MY_TRACKS";
    String tidalMyAlbums = "TIDAL_MY_ALBUMS";
    String tidalAlbumId = "TIDAL_ALBUM_ID";
    String tidalPlaylistId = "TIDAL_PLAYLIST_ID";

    private ComponentName componentName = null;
    public SharedPreferences preferences;
    /**
     * Media session used by the notification
     */
    MediaSessionCompat mediaSession;
    /**
     * The multiplayer instance
     */
    public MultiPlayer multiPlayer;
    PlaybackController audioThread;
    TrackInfoFillThread audioOutput;

    public boolean isActive = false;
    private long idleStartTime = 0L;
    private FinishedCallback callback = null;
    private boolean autoPlay = false;
    /**
     * CastHandler for GoogleCast
     */
    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;
    boolean initialized = false;
    public boolean paused = false;
    public boolean isInBackground = false;
    /**
     * Volatile because it is read across threads.
     */
    /**
     * Volatile, so a write on one thread is visible to reads on other threads without locking.
     */
    public volatile boolean isStopping = false;
    public boolean isLocked = false;

    /**
     * Whether startForeground has been called
     */
    boolean startForegroundCalled = false;
    UpnpManager upnpManager = null;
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
    // Wake lock that we'll hold when playing music.
    PowerManager.WakeLock wakeLock = null;
    // Wifi lock, released when the service is destroyed.
    WifiManager.WifiLock wifiLock = null;
    /**
     * Current index into the currentQueue array
     */
    private int currentIndex = -1;
    private boolean wasPlaying = false;

    AudioManager audioManager;

    TidalDatabase tidalDatabase;
    /**
     * current play queue
     */
    public MediaQueue queue;

    private boolean exclusiveLocked = false;
    private boolean notificationShown = false;

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Handle to the library database
     */
    /**
     * local music library
     */
    public LibraryDatabase library;
    AudioPlayer audioPlayer;

    private final MediaAppWidgetProvider widgetProvider = MediaAppWidgetProvider
            .getInstance();

    private AudioDeviceRemovalCallback deviceCallback = null;

    boolean bitPerfect = false;
    /**
     * Audio server for playback
     */
    AudioServer audioServer = null;
    UsbDeviceManager usbDeviceManager = null;
    private long lastUpdateTime = 0;
    int clickCount = 0;
    private Map<String, String> metadataMap = new HashMap<>();
    public String currentPath = "";
    /**
     * Bitmap for large icon in notification
     */
    Bitmap albumArt = null;

    private long lastCheckTime = 0;
    boolean isSeeking = false;

    private boolean folderScanActive = false;

    /**
     * Current playbackstate
     */
    private PlaybackStateCompat playbackState = null;
    private FileBrowser currentTrack = null;

    private String currentFolderUri = "";

    private SettingsObserver settingsObserver = null;

    /**
     * Created on the thread that builds the service and runs its posted work there.
     */
    /**
     * Handler() with no arguments binds to the Looper of the thread running the constructor. This
     * handler, delayedStopHandler and notificationHandler therefore all run their messages on that
     * thread. Constructing the service on a thread without a Looper makes this throw.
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
                else if (clickCount == 3) playPreviousTrack();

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
                            ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity, currentPath);
                    }
                } else if (command.contentEquals("USBNoDevicesFound")) {
						if (!bitPerfect) {
							ScreenSlidePagerActivity localActivity = ScreenSlidePagerActivity.m_activity;
							// The no-devices text is set only when the activity exists, the user
							// has not suppressed it, and the driver method is 0.
							if (localActivity != null && !localActivity.wasRestored()) {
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
                                fragmentManager.popBackStack();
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
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in handleMessage MPS", e, true);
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
                        playPreviousTrack();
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
                    increaseVolume();
                } else if ("com.talridex.usbaudioplayershared.musicservicecommand.volumedown".equals(action)) {
                    appendVerboseLog("VOLUME_DOWN_ACTION");
                    decreaseVolume();
                } else if ("com.talridex.usbaudioplayershared.musicservicecommand.volumeupusb".equals(action)) {
                    // The USB volume actions apply only while bit-perfect output is active;
                    // otherwise they are ignored.
                    if (bitPerfect) increaseVolume();
                } else if ("com.talridex.usbaudioplayershared.musicservicecommand.volumedownusb".equals(action)) {
                    if (bitPerfect) decreaseVolume();
                }
            } catch (Exception e) {
                appendErrorLog("Exception in mIntentReceiver/onReceive "
                        + e.getMessage());
                // The dialog is shown only when the broadcast came through an Activity context;
                // otherwise the error is only logged.
                if (context instanceof Activity) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in mIntentReceiver/onReceive", e, true);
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

                            stopService();
                        }
                        break;
                    case 4:
                        appendVerboseLog("Focus change " + msg.arg1);

                        // Focus is ignored when the helper manages it, when there is no audio
                        // server, or when output goes to UPnP, so a local focus change cannot
                        // pause a remote renderer.
                        if ((upnpManager != null && upnpManager.isStarted()) || (audioServer == null || audioServer.getOutputType() == AudioServer.OutputType.UPNP))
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
                                Logger.logError("Unknown audio focus change code");
                                break;
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in handleMessage", e, true);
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
                Logger.logError("Exception " + e.getMessage() + " in m_delayedDoOngoingNotificationHandlerRunnable");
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


    private static final int NOTIFY_ID = 1;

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
    /**
     * Handler for executing work on the main thread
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
                                            if (upnpManager != null)
                                                upnpManager.searchDevices();
                                            library.refreshLibrary();
                                        }
                                    }
                                }
                            }

                            // A disconnect always returns here, so resetLastCellularQualityCheck
                            // is skipped. Playback is stopped only when the current item is a
                            // SambaTrack or SambaShareProvider and the engine is playing.
                            if (disconnect) {
                                if ((queue.getCurrentModel() != null) &&
                                        ((queue.getCurrentModel() instanceof SambaTrack) || (queue.getCurrentModel() instanceof SambaShareProvider)) &&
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
                    || AppUtils.hasConnections()
                    || focusHandler.hasMessages(1)
                    || bitPerfect
                    || (upnpManager != null && upnpManager.isStarted())) {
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

    /**
     * Created together with the service, so one binder object exists for the service's whole
     * lifetime.
     */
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
    /**
     * The fixed IDs below are matched with equals. The key IDs further down are matched with
     * startsWith, so no new key may be a prefix of an existing one unless its branch is tested
     * first. With the current values none of them overlaps another.
     */
    // Media browser root and item ids
    String rootId = "UAPP_ROOT";
    String emptyRootId = "UAPP_ROOT_EMPTY";
    String emptyItemId = "UAPP_ITEM_EMPTY";

    /**
     * Root-hint extras key telling browse clients that search is supported.
     */
    /**
     * Standard media browser extra key that a browser root uses to announce search support to
     * clients.
     */
    String searchSupportedKey = "android.media.browse.SEARCH_SUPPORTED";

    /**
     * Root ID for "recently added" albums
     */
    String recentlyAddedAlbumsRootId = "ROOT_RECENTLY_ADDED_ALBUMS";
    String recentlyPlayedAlbumsId = "ROOT_RECENTLY_PLAYED_ALBUMS";
    //create MediaBrowser Service
    String mostPlayedAlbumsRootId = "ROOT_MOST_PLAYED_ALBUMS";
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
    String playlistsRootId = "ROOT_PLAYLISTS";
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
    /**
     * Key IDs take the form "KEY||value". Branches that read a single value strip the key plus the
     * two separator characters, so "ALBUM_ID||17" yields "17".
     */
    String albumIdKey = "ALBUM_ID";
    String albumArtistIdKey = "ALBUM_ARTIST_ID";
    /**
     * Media ID prefix for artists
     */
    // browser stuff
    String artistIdKey = "ARTIST_ID";
    /**
     * Media ID prefix for tracks
     */
    String trackIdKey = "TRACK_ID";
    /**
     * Keys are combined with "||" and the item id to form media ids.
     */
    /**
     * Media ID prefix for playlists
     */
    String playlistIdKey = "PLAYLIST_ID";
    String foldersIdKey = "FOLDERS_ID";

    String tidalNewTrackId = "TIDAL_NEW_TRACK";
    String tidalStaffPicksId = "TIDAL_STAFF_PICKS_NEW_TRACKS";
    String tidalTopTracksId = "TIDAL_TOP_TRACKS";
    String tidalMyTracksId = "TIDAL_MY_TRACKS";
    String tidalMyAlbumsId = "TIDAL_MY_ALBUMS";
    String tidalAlbumIdKey = "TIDAL_ALBUM_ID";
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
    String veltabexMyAlbumsId = "VELTABEX_MY_ALBUMS";
    /**
     * ID to get your Veltabex playlists
     */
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
    public static boolean isMediaItem(StreamProviderCallbacks item) {
        if (item != null)
            return ((item instanceof SambaShareProvider) ||
                    (item instanceof RadioStationModel) ||
                    (item instanceof DlnaPlaybackModel) ||
                    (item instanceof DeferredTrack) ||
                    (item instanceof VeltabexPlaybackModel) ||
                    (item instanceof WebDavModel) ||
                    (item instanceof ArtistItem) ||
                    (item instanceof PlaylistUrlResolver) ||
                    (item instanceof DropboxModel) ||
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
            mediaSession.setPlaybackToLocal(3);
            // re-apply the volume provider after a 1500 ms delay on a separate thread
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1500);
                        mediaSession.setPlaybackToRemote(volumeProvider);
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
                            clearAndSaveQueue(true);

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
                                                                    .setTitle(trackResult.get(c).trackInfo.getTitle())
                                                                    .setSubtitle(trackResult.get(c).trackInfo.getAlbum())
                                                                    .setMediaId(trackIdKey + "||" + trackResult.get(c).trackInfo.getID())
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
                                                .setTitle(theResult.get(c).trackInfo.getTitle())
                                                .setSubtitle(theResult.get(c).trackInfo.getAlbum())
                                                .setMediaId(trackIdKey + "||" + theResult.get(c).trackInfo.getID())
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

            mediaStyle.setMediaSession((MediaSession.Token) MediaPlaybackService.this.mediaSession.getSessionToken().getToken());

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

                Notification.Action.Builder nAction1 = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_action_av_skip_previous),
                        "Prev", PendingIntent.getService(MediaPlaybackService.this, 0, previousIntent, PendingIntent.FLAG_MUTABLE));
                Notification.Action action1 = nAction1.build();

                // The icon reflects the engine state when the notification is built. The label
                // stays "Pause" either way, so the icon changes only when the notification is
                // built again.
                Notification.Action.Builder nAction2 = new Notification.Action.Builder(isEnginePlaying() ?
                                Icon.createWithResource(this, R.drawable.ic_action_av_pause) :
                                Icon.createWithResource(this, R.drawable.ic_action_av_play),
                        "Pause", PendingIntent.getService(MediaPlaybackService.this, 0, pauseIntent, PendingIntent.FLAG_MUTABLE));
                Notification.Action action2 = nAction2.build();

                Notification.Action.Builder nAction3 = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_action_av_skip_next),
                        "Next", PendingIntent.getService(MediaPlaybackService.this, 0, nextIntent, PendingIntent.FLAG_MUTABLE));
                Notification.Action action3 = nAction3.build();

                Notification.Action.Builder nAction4 = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_action_navigation_close),
                        "Close", PendingIntent.getService(MediaPlaybackService.this, 0, finishIntent, PendingIntent.FLAG_MUTABLE));
                Notification.Action action4 = nAction4.build();

                Notification.Builder notBuilder = new Notification.Builder(this, channel.getId());

                Notification.Builder buildToUse = notBuilder.
                        setSmallIcon(R.drawable.ic_launcher).
                        setContentTitle("").
                        setContentText(MediaPlaybackService.this.getArtistName() + " - " + MediaPlaybackService.this.getAlbumName()).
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
                        .setContentText(MediaPlaybackService.this.getArtistName() + " - " + MediaPlaybackService.this.getAlbumName())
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

    public boolean serviceActive = false;

    public boolean playbackPending = false;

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
        else if (dataSource instanceof LocalDatabase)
            sourceType = 9;
        else if (dataSource instanceof ShoutcastDatabase)
            sourceType = 6;
        return sourceType;
    }

    /**
     * Stream loaders, indexed by source type
     */
    /**
     * Loaders are looked up by fixed index (1, 3, 13, 14, 15) and cast to a specific type.
     * Vector.get throws if the vector holds too few entries, and a wrong type there throws
     * ClassCastException.
     */
    /**
     * Loaders are addressed by fixed position and cast to a specific type: 1, 3, 13, 14 and 15
     * must hold the types the search methods expect. Only addTrackFromSource range-checks the
     * index.
     */
    private final Vector<StreamProviderCallbacks> activeLoaders = new Vector<StreamProviderCallbacks>();
    
    /**
     * Root ID for recently played albums
     */
    String mostPlayedAlbumsId = "ROOT_RECENTLY_PLAYED_ALBUMS";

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
            library.searchTracks(searchString, new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> resultTracks) {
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
                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setTitle(resultAlbums.get(i).getTitle()).setSubtitle(resultAlbums.get(i).getArtist()).setExtras(extrasForGrouping).setMediaId(albumIdKey + "||" + resultAlbums.get(i).getID()).build();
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
                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setTitle(resultArtists.get(i).getName()).setExtras(extrasForGrouping).setMediaId(artistIdKey + "||" + resultArtists.get(i).getID()).build();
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
                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setTitle(resultPlaylists.get(i).getTitle()).setExtras(extrasForGrouping).setMediaId(playlistIdKey + "||" + resultPlaylists.get(i).getID() + "||" + resultPlaylists.get(i).getTitle() + "||" + resultPlaylists.get(i).getPlayListType()).build();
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
            Logger.logError("Exception in ensureDirectory");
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
            if (!hasAuAudioUtils && AppConfig.listener.getDeviceType() != ProductType.DeviceType.FLUVIUS) {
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
        return Build.MODEL.contentEquals("Pixel 6a") && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Initialize the stream loaders; the index in the vector is the source type, null where there is none
     */
    private void initServiceHandlers()
    {
        // The position in this vector is the source type, so entries must never be reordered,
        // inserted or removed. Index 0, 11 and 12 stay null, giving 18 slots (0 to 17).
        // updateQueue reads slot 14 and casts it to ArtistItem, so that slot must keep
        // holding one.
        activeLoaders.add(null);
        activeLoaders.add(new FileQueueLoader(this));
        activeLoaders.add(new RadioStationModel(this));
        activeLoaders.add(new SambaShareProvider(this));
        activeLoaders.add(new DlnaPlaybackModel(this));
        activeLoaders.add(new DeferredTrack(this));
        activeLoaders.add(new PlaylistUrlResolver(this));
        activeLoaders.add(new UpnpRendererPlaybackModel(this));
        activeLoaders.add(new ServiceStreamProvider(this));
        activeLoaders.add(new VeltabexPlaybackModel(this));
        activeLoaders.add(new SafMediaSource(this));
        activeLoaders.add(null);
        activeLoaders.add(null);
        activeLoaders.add(new WebDavModel(this));
        activeLoaders.add(new ArtistItem(this));
        activeLoaders.add(new SambaTrack(this));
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
            Logger.logError("FAIL getAppSpecificPrivateFolder");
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
            if (binder.isBitPerfect())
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
            ((ArtistItem) activeLoaders.get(14)).setupSongs(info, queue, btFileData);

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

    /**
     * Holds the queue items behind the last listing that contained playable entries. Its order
     * follows the playable items of that listing. Branches either clear and refill it or replace
     * it with the list their callback received.
     */
    ArrayList<MediaQueue.QueueItem> currentQueue = new ArrayList<>();

    private void updateQueue(String category, String query, List<TrackItem> queueTracks) {
        WebDavModel theQueueItem = (WebDavModel) activeLoaders.get(13);
        theQueueItem.setSongs(category, query, queueTracks);
        notifyChange("com.talridex.usbaudioplayershared.queuechanged");
    }

    private boolean isUsbEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("UseUSB", true);
    }

    @SuppressLint("NewApi")
    private void initMediaSession() {
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(this, "UAPP MediaSession");
            setSessionToken(mediaSession.getSessionToken());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            MediaMetadataCompat meta = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentTrackTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbumName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, getAlbumArtist()).build();
            mediaSession.setMetadata(meta);

            if (componentName == null) {
                componentName = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
                audioManager.registerMediaButtonEventReceiver(componentName);
            }
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(componentName);

            PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_MUTABLE);

            mediaSession.setMediaButtonReceiver(mbrIntent);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                long lastMediaButtonTime = 0;

                @Override
                public void onSkipToPrevious() {
                    playPreviousTrack();
                }

                @Override
                public void onPlayFromMediaId(String playFromMediaId, Bundle extras) {
                    try {

                        Progress.appendVerboseLog("onPlayFromMediaId");
                        if (currentQueue != null) {
                            String[] queryParts = playFromMediaId.split(Pattern.quote("||"));

                            if (queryParts[0].contentEquals(foldersIdKey)) {
                                String trackID = queryParts[2];
                                List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
                                queue.clearQueue(MediaPlaybackService.this);

                                // let's start playback at the track of interest
                                for (int i = 0; i < currentQueue.size(); i++) {
                                    if (currentQueue.get(i).trackInfo.getFileName().contentEquals(trackID)) {
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MediaPlaybackService.this);
                                        boolean playOneTrack = prefs.getBoolean("QueueAlbum", true);
                                        if (bitPerfect)
                                            setPlaybackToRemote();
                                        TrackListAdapter.playTrackAt(i, currentQueue, false, !playOneTrack, (LocalBinder) binder);

                                        for (int j = 0; j < currentQueue.size(); j++) {
                                            queueItems.add(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder()
                                                    .setTitle(currentQueue.get(j).trackInfo.getTitle())
                                                    .setSubtitle(currentQueue.get(j).trackInfo.getAlbum())
                                                    .setMediaId(foldersIdKey + "||" + queryParts[1] + "||" + currentQueue.get(j).trackInfo.getFileName())
                                                    .build(), j));
                                        }

                                        mediaSession.setQueue(queueItems);
                                        mediaSession.setQueueTitle("Queue");
                                        break;
                                    }
                                }
                            } else if (queryParts.length == 2) {
                                String trackID = queryParts[1];
                                List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();

                                // let's start playback at the track of interest
                                for (int i = 0; i < currentQueue.size(); i++) {

                                    if (currentQueue.get(i).trackInfo.getID().contentEquals(trackID)) {
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MediaPlaybackService.this);
                                        boolean playOneTrack = prefs.getBoolean("QueueAlbum", true);

                                        if (bitPerfect)
                                            setPlaybackToRemote();
                                        TrackListAdapter.playTrackAt(i, currentQueue, false, !playOneTrack, (LocalBinder) binder);

                                        for (int j = 0; j < currentQueue.size(); j++) {
                                            queueItems.add(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder()
                                                    .setTitle(currentQueue.get(j).trackInfo.getTitle())
                                                    .setSubtitle(currentQueue.get(j).trackInfo.getAlbum())
                                                    .setMediaId(trackIdKey + "||" + currentQueue.get(j).trackInfo.getID())
                                                    .build(), Long.parseLong(currentQueue.get(j).trackInfo.getID())));
                                        }

                                        mediaSession.setQueue(queueItems);
                                        mediaSession.setQueueTitle("Queue");
                                        break;
                                    }
                                }
                            }
                        }
                        Progress.appendVerboseLog("onPlayFromMediaId done");
                    } catch (Exception ex) {
                        Progress.logE("onPlayFromMediaId", ex);
                    }
                }

                @Override
                public void onSkipToNext() {
                    playNextTrack(true);
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    Progress.appendVerboseLog("onMediaButtonEvent " + mediaButtonEvent.getAction());

                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                        KeyEvent key = (KeyEvent)mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (key == null)
                            return false;

                        if (key.getAction() != KeyEvent.ACTION_DOWN)
                            return true;

                        int keycode = key.getKeyCode();
                        Progress.appendLog("ACTION_MEDIA_BUTTON, keycode " + keycode);

                        switch (keycode) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                if (isEnginePlaying()) {
                                    if (System.currentTimeMillis() - lastMediaButtonTime > 1000) {
                                        pausePlayback();
                                        autoPlay = false;
                                    }
                                } else {
                                    startPlayback();
                                }

                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                pausePlayback();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                stopService();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                                long newpos = getPlaybackPosition() - 10000;
                                if (newpos >= 0) {
                                    seekTo(newpos);
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                long pos = getPlaybackPosition();
                                if (pos + 12000 < getDuration()) {
                                    seekTo(pos + 10000);
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                playNextTrack(true);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                pos = getPlaybackPosition();
                                if (pos < 5000) {
                                    playPreviousTrack();
                                } else {
                                    seekTo(0);
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                // Clicks are counted and handled together after a short delay
                                if (key.getAction() == KeyEvent.ACTION_DOWN) {
                                    if (++clickCount == 1) {
                                        handler.removeCallbacks(mediaButtonRunnable);
                                        handler.postDelayed(mediaButtonRunnable, 500);
                                    }
                                }
                                return true;
                        }
                    }

                    lastMediaButtonTime = System.currentTimeMillis();
                    return true; // indicate we succeeded.
                }

                @Override
                public void onPlay() {
                    if (bitPerfect)
                        setPlaybackToRemote();
                    startPlayback();
                }

                @Override
                public void onPause() {
                    pausePlayback();
                }

                @Override
                public void onSkipToQueueItem(long id) {
                    try {
                        ArrayList<MediaQueue.QueueItem> queueItems = queue.getQueueList();
                        if (queueItems != null) {
                            // let's start playback at the track of interest
                            String queueItemID = Long.toString(id);
                            for (int i = 0; i < queueItems.size(); i++) {
                                if (queueItems.get(i).trackInfo.getID().contentEquals(queueItemID)) {
                                    if (bitPerfect)
                                        setPlaybackToRemote();
                                    playAtPosition(i, true);
                                    return;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Progress.logE("onSkipToQueueItem", ex);
                    }
                }

                @Override
                public void onSeekTo(long position) {
                    seekTo(position);
                }

                @Override
                public void onPrepare() {
                    try {
                        pausePlayback();
                        updatePlaybackState();
                    } catch (Exception ex) {
                        Progress.logE("onPrepare", ex);
                    }
                }

                @Override
                public void onCustomAction(String action, Bundle extras) {
                    if ("com.talridex.usbaudioplayerpro.REPEAT_TRACK".equals(action)) {
                        try {
                            int currentRepeatState = getRepeatMode();
                            if (currentRepeatState == 0)
                                setRepeatMode(2);
                            else if (currentRepeatState == 2) {
                                setRepeatMode(1);
                                if (isQueueShuffle())
                                    setQueueShuffle(false);
                            } else
                                setRepeatMode(0);
                        } catch (Exception ex) {
                            Progress.logE("onCustomAction", ex);
                        }
                        updatePlaybackState();
                    } else if ("com.talridex.usbaudioplayerpro.SHUFFLE".equals(action)) {
                        try {
                            setQueueShuffle(!isQueueShuffle());

                            if (isQueueShuffle() && getRepeatMode() != 0) {
                                setRepeatMode(0);
                            }
                        } catch (Exception ex) {
                            Progress.logE("onCustomAction", ex);
                        }

                        updatePlaybackState();
                    }
                }

                @Override
                public void onStop() {
                    stopService();
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    try {
                        Progress.appendVerboseLog("onPlayFromSearch " + query + ", extras = " + extras);

                        if (query.isEmpty()) {
                            if (queue.getQueueSize() > 0) {
                                Progress.appendVerboseLog("Empty query, playing existing queue");
                                if (bitPerfect)
                                    setPlaybackToRemote();
                                startPlayback();
                            } else {
                                library.loadAlbums(new ResultCallback<ESDAlbum>() {
                                    @Override
                                    public void onResult(ArrayList<ESDAlbum> esdAlbums) {
                                        if (esdAlbums.size() > 0)
                                            playAlbum(esdAlbums.get(0));
                                    }
                                }, 5);
                            }
                            Progress.appendVerboseLog("onPlayFromSearch done, was empty");
                            return;
                        } else {
                            if (query.endsWith("on USB audio player pro")) {
                                query = query.substring(0, query.indexOf("on USB audio player pro")).trim();
                            } else if (query.endsWith("on USB Audi player pro")) {
                                query = query.substring(0, query.indexOf("on USB Audi player pro")).trim();
                            }
                        }

                        if (extras != null) {
                            clearAndSaveQueue(false);
                            String focus = (String) extras.get(MediaStore.EXTRA_MEDIA_FOCUS);
                            if ((focus != null) && (focus.contentEquals("vnd.android.cursor.item/artist"))) {
                                String artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                                searchAndPlayArtist(artist, true);
                            } else if ((focus != null) && (focus.contentEquals("vnd.android.cursor.item/album"))) {
                                String album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
                                searchAndPlayAlbum(album);
                            } else if ((focus != null) && (focus.contentEquals("vnd.android.cursor.item/playlist"))) {
                                String playListName = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);
                                searchAndPlayPlaylist(playListName);
                            } else {
                                searchAndPlayTrack(query, true);
                            }
                        } else {
                            searchAndPlayArtist(query, true);
                        }

                        Progress.appendVerboseLog("onPlayFromSearch done");
                    } catch (Exception ex) {
                        Progress.logE("onPlayFromSearch", ex);
                    }
                }
            });

            mediaSession.setActive(true);
            updatePlaybackState();
        }
    }

    public static boolean isAndroid12VolumeFixEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Enable the fix by default for some brands when it has not been set yet
        if (!prefs.contains("Android12VolumeFix") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Build.BRAND.toLowerCase().contentEquals("") ||
                    Build.BRAND.toLowerCase().contentEquals("poco")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("Android12VolumeFix", true);
                editor.apply();
            }
        }

        return prefs.getBoolean("Android12VolumeFix", false);
    }

    public static float getVolumeStep(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString("VolumeSteps", "20");

        float volumeStep = 0.05f;
        int nrSteps;
        try {
            nrSteps = Integer.parseInt(json);
        } catch (Exception ex) {
            Logger.logError("Exception in getVolumeSteps()!");
            return volumeStep;
        }

        if (nrSteps == 40)
            volumeStep = 0.025f;
        else if (nrSteps == 50)
            volumeStep = 0.02f;
        else if (nrSteps == 100)
            volumeStep = 0.01f;
        else if (nrSteps == 250)
            volumeStep = 0.004f;

        return volumeStep;
    }

    private void autoPlayTidalTrack(ESDTrackInfo trackInfo) {
        if (tidalDatabase != null) {
            tidalDatabase.fetchTrackRadio(trackInfo.getID(), new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> queueItems) {
                    try {
                        playListAt(queueItems, 1);
                    } catch (Exception ex) {
                        Progress.logE("autoPlayTidal", ex);
                    }
                }
            });
        }
    }

    private void playAlbum(ESDAlbum album) {
        library.getTracksOfAlbum(album.getID(), new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> queueItems) {
                queueAndPlayTracks(queueItems);
            }
        }, 0, 0);
    }

    private void initSdCardMount() {
        try {
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(StorageFileUtils.xorString("",(char)16))), 1024);
            String line = "";
            final String key = StorageFileUtils.xorString("",(char)16);

            while ((line = inputReader.readLine()) != null) {
                if (line.length()>key.length()) {
                    if (line.substring(0, key.length()).equalsIgnoreCase(key)) {
                        int boot = Integer.decode(line.substring(key.length() + 1).trim());
                        if (boot > 0) {
                            audioServer.setBaseDirectory("/mnt/sdcard/UAPP");
                        }
                        break;
                    }
                }
            }
            inputReader.close();
        } catch (Exception ex) {
            Logger.logError("");
        }
    }

    private void playPlaylist(ESDPlayList playlist) {
        library.getTracksOfPlayList(playlist, new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> queueItems) {
                queueAndPlayTracks(queueItems);
            }
        }, 0);
    }

    private void queueAndPlayTracks(ArrayList<MediaQueue.QueueItem> queueItems) {
        try {
            if (queueItems.size() > 0) {
                clearAndSaveQueue(false);
                List<MediaSessionCompat.QueueItem> queueItemsSession = new ArrayList<>();
                ArrayList<MediaQueue.QueueItem> trackItems = new ArrayList<>();
                for (int i = 0; i < queueItems.size(); i++) {
                    if (queueItems.get(i).trackInfo.getDatabaseNr() == 1) {
                        queueItemsSession.add(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder()
                                .setTitle(queueItems.get(i).trackInfo.getTitle())
                                .setSubtitle(queueItems.get(i).trackInfo.getAlbum())
                                .setMediaId(trackIdKey + "||" + queueItems.get(i).trackInfo.getID())
                                .build(), Long.parseLong(queueItems.get(i).trackInfo.getID())));

                        trackItems.add(queueItems.get(i));
                    }
                }

                queue.addTracksToQueue(this, trackItems, false, false);
                mediaSession.setQueue(queueItemsSession);
                mediaSession.setQueueTitle("Queue");

                if (bitPerfect)
                    setPlaybackToRemote();
                playAtPosition(0, true);
                updatePlaybackState();
            }
        } catch (Exception ex) {
            Progress.logE("queueAndPlayTracks", ex);
        }
    }

    private PlaybackStateCompat.Builder stateBuilder;

    VolumeProviderCompat volumeProvider = null;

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

            UsbDeviceManager mediaPlayer = getVolumeController();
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
                            if (allControllers.get(i).hasVolume())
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

    /**
     * Warns the user, once per DAC, that its own volume is at the maximum while bit-perfect
     * playback sends full-scale audio to it
     */
    private void reportExcessiveVolume(int vendorId, int productId) {
        ErrorReporter.showTextBlockOnce(ScreenSlidePagerActivity.m_activity, "ExcessiveVolume_" + vendorId + "_" + productId, getString(R.string.usbVolumeAtMaximum));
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
     * held. lastUpdateTime moves only after the licence check (applySkin) returns without
     * throwing, so a failed attempt is retried on the next call.
     */
    private void checkActivityState(){
        try {
            if (audioServer != null && !audioServer.isLG() && System.currentTimeMillis() - lastUpdateTime > 30 * 1000
                    && ScreenSlidePagerActivity.m_activity == null) {
                AppConfig.listener.applySkin(this, new WeakReference<>((LocalBinder) binder), 1712568490396L);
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
    public void decreaseVolume()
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
                if ((playMode == 1 || playMode == 2) && volumeProvider != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        getPlaybackStatus() == PlaybackStateCompat.STATE_PLAYING)
                    volumeProvider.setCurrentVolume((int) (getVolumeFraction() * 100));
            }
        }
    }

    /**
     * Retrieve the volume level of the Graphic EQ
     * @return volume level
     */
    float getEqPeakLevel(){
        // Returns 0 while paused or without an audio server.
        if (audioServer != null && !paused) {
            return audioServer.getGraphicEQ().getLastMaxValue();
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
     * Create or update the notification of the current playing song on a background thread
     */
    @SuppressLint("NewApi")
    public void updateNotification2(){
        // Every call starts a new thread, so several notification updates may run at the same
        // time. Thread creation can fail with OutOfMemoryError, which is caught separately.
        try {
            boolean huaweiLollipop = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei");
            Thread t = new Thread(new UpdateNotificationTask(this, huaweiLollipop), "updateNotification");
            t.start();
        } catch (OutOfMemoryError e) {
            Progress.appendErrorLog("Out of memory in updateNotification()! " + e.getMessage());
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in updateNotification() " + e + ", " + e.getMessage());
        }
    }

    /**
     * Tells the screens (ServiceFragment, ScreenSlidePagerActivity) that the queue, the current
     * track or the play state changed; what is one of the "com.talridex.usbaudioplayershared.*changed"
     * actions they listen for; the home-screen widgets show the change too.
     */
    public void notifyChange(String what) {
        Intent intent = new Intent(what);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        widgetProvider.performUpdate(this, AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, MediaAppWidgetProvider.class)), -1, -1);
    }

    public boolean isMonoEnabled() {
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
            setMonoEnabled(preferences.getBoolean("MonoEnabled", false));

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
            audioServer.setUseBalance(enabled);
    }

    public float getBalance() {
        if (audioServer != null && !paused)
            return audioServer.getBalance();
        else
            return 0;
    }

    public boolean isBalanceEnabled() {
        if (audioServer != null && !paused)
            return audioServer.getUseBalance();
        else
            return false;
    }

    /**
     * Mono output of the Graphic EQ (stored as "MonoEnabled")
     */
    void setMonoEnabled(boolean mono) {
        if (audioServer != null && !paused)
            audioServer.setUseMono(mono);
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
    public StreamProviderCallbacks getBrowseService(int id) {
        // Throws if id is outside the loaded entries.
        return activeLoaders.get(id);
    }

    /**
     * Load and shuffle the tracks of a specific album artist
     * @param parentId album artist name
     * @param limit max number of songs
     * @param showAlbum show the album or not
     */
    public void shuffleWebDavFolder(String parentId, int limit, boolean showAlbum, com.thegrizzlylabs.sardineandroid.Sardine webDavClient){
        // The queue is cleared before the loader lookup, so it is left empty even if the lookup
        // throws.
        queue.clearQueue(this);
        WebDavModel item = (WebDavModel) activeLoaders.get(13);
        item.updateAutoShuffleList(parentId, limit, showAlbum, webDavClient);
    }

    /**
     * Load and shuffle the tracks inside a specific artist folder that can contain albums
     * @param parentId album folder
     * @param limit max number of songs
     * @param showAlbum show the album or not
     * @param folderClient FTP client that browsed to the album folder or null if in the same folder
     */
    public void shuffleFtpFolder(String parentId, int limit, boolean showAlbum, org.apache.commons.net.ftp.FTPClient folderClient){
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
    public void shuffleSambaFolder(String parentId, int limit, boolean showAlbum){
        queue.clearQueue(this);
        SambaShareProvider item = (SambaShareProvider) activeLoaders.get(3);
        item.refreshAutoShuffleList(parentId, limit, showAlbum);
    }

    /**
     * Load and shuffle the tracks from a SMB/CIFS share
     * @param diskShare SMB/CIFS diskshare
     * @param parentId Browse path
     * @param limit max number of songs
     * @param showAlbum show the album or not
     */
    public void shuffleSambaV2Folder(DiskShare diskShare, String parentId, int limit, boolean showAlbum){
        queue.clearQueue(this);
        SambaTrack item = (SambaTrack) activeLoaders.get(15);
        item.queueShuffledFolder(diskShare, parentId, limit, showAlbum);
    }

    /**
     * Enqueue a folder of a SMB/CIFS favourite
     * @param favoriteIndex index of the favourite share
     * @param networkAddress full address of the folder
     * @param networkShortAddress folder path within the share
     */
    public void addFromSource(int favoriteIndex, String networkAddress, String networkShortAddress){
        SambaShareProvider item = (SambaShareProvider) activeLoaders.get(3);
        item.setCurrentFolderAndEnqueue(favoriteIndex, networkAddress, networkShortAddress);
    }

    /**
     * Play an item
     * @param path item to play
     * @param recursive play all songs in a folder or not
     */
    public void playItem(String path, boolean recursive){
        queue.clearQueue(this);
        FileQueueLoader item = (FileQueueLoader) activeLoaders.get(1);
        item.playAllTracksInFolder(path, recursive);
    }

    /**
     * Plays fileName from a source: a cue sheet or ISO image in folder (source 1, as the file
     * browser opens them), otherwise a queue of that one entry, e.g. a radio station's address
     * (source 2)
     */
    public void playFileFromSource(String folder, String fileName, int sourceIndex) {
        if (sourceIndex == 1) {
            ((FileQueueLoader) activeLoaders.get(1)).setupSongsFromPath(folder, fileName, true);
        } else {
            ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
            trackInfo.setFileName(fileName);
            trackInfo.setTitle(folder);
            ArrayList<MediaQueue.QueueItem> items = new ArrayList<>();
            items.add(new MediaQueue.QueueItem(trackInfo, activeLoaders.get(sourceIndex)));
            playListAt(items, 0);
        }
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

    /**
     * Hands the LogMethod preference to the native engine
     */
    void setLogMethod() {
        NativeProviderFactory.setLogMethod(getLogMethod());
    }

    /**
     * Has the native engine write its crash trace to NativeCrashLog.txt, which
     * ScreenSlidePagerActivity.checkCrashAndStart reads at the next start
     */
    void writeNativeCrashLog() {
        File dir = getStorageFile(this);
        if (dir != null)
            NativeProviderFactory.setLogFileName(new File(dir, "NativeCrashLog.txt").getAbsolutePath(), "NativeCrashLog");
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

    public boolean isPlaying(){
        return multiPlayer == null ? false : multiPlayer.isPlaying3();
    }

    /**
     * Whether Wi-Fi or Ethernet is connected
     * @return connection status
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // From API 23 the capabilities are cross-checked against the legacy NetworkInfo, which
            // can veto a reported transport. A null NetworkInfo does not veto. For a network with
            // both transports only the Wi-Fi info is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
    public long seekTo(long position) {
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

            if (isQueueShuffle()) {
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
     * The state last published to the media session, or STATE_NONE before the first one
     */
    int getPlaybackStatus()
    {
        return playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE;
    }

    /**
     * The queue is cleared before the controller flag changes.
     */
    public void playAllTracks(boolean controllerFlag) {
        queue.clearQueue(this);
        library.playAllTracks(controllerFlag);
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
            Logger.logError("Error in lastKnownPosition, no audioServer");
        }

        return -1;
    }

    /**
     * The output type is applied later on the playback thread; the result of offer is not checked.
     */
    public void setOutputType(AudioServer.OutputType outputType)
    {
        PlaybackController.OutputTypeMessage message = new PlaybackController.OutputTypeMessage();
        message.type = PlaybackController.MessageType.MESSAGE_TYPE_SET_OUTPUT_TYPE;
        message.outputType = outputType;
        getMediaProvider().messageQueue.offer(message);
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

    /**
     * The mode stored by setBitPerfectMode: "BitPerfect2" in bit-perfect mode, "BitPerfectHiRes"
     * when the driver method is 1, 0 otherwise.
     */
    int getBitPerfectMode()
    {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        if (bitPerfect)
            return Integer.parseInt(preferences.getString("BitPerfect2", "0"));
        else if (AudioPlayer.getDriverMethod(preferences, this) == 1)
            return Integer.parseInt(preferences.getString("BitPerfectHiRes", "0"));
        return 0;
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

    protected void loadHardwareControlPreferences(int hardWareFreq, int buffSize){
        try
        {
            IVolumeControllerVector volumeControllers = audioServer.getAllVolumeControllers();
            if (volumeControllers != null) {
                // Only available controllers are refreshed. The same isAvailable check guards
                // every later read or write of a controller.
                for (int i=0; i < volumeControllers.size(); i++) {
                    if (volumeControllers.get(i).hasVolume())
                        volumeControllers.get(i).initializeMinMaxValues();
                }
            }

            // Hardware volume
            String backendDevice = audioServer.getDeviceString();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean forceReset = false;
            if (pref.contains(backendDevice)) {
                String prefsString = pref.getString(backendDevice, "");
                if(!prefsString.isEmpty()) {
                    Progress.appendLog("Load volume: prefsString = " + prefsString);
                    // The stored string holds one integer per volume controller, joined by
                    // underscores, in controller order. Index i is applied to controller i.
                    String[] volumes = prefsString.split("_");
                    IVolumeControllerVector volumeControllerVector = audioServer.getAllVolumeControllers();
                    // If the count differs from the current controller count, none of the stored
                    // values are applied. forceReset then sends the code into the default-volume
                    // path below.
                    if (volumes.length == volumeControllerVector.size()) {
                        for (int i = 0; i < volumeControllerVector.size(); i++) {
                            if (volumeControllerVector.get(i).hasVolume()) {
                                // Each controller has its own try, so a bad number or a failing
                                // write skips only that controller. The rest are still restored.
                                try{
                                    boolean[] isMuted = {false};
                                    int maxVolume = volumeControllerVector.get(i).getMaxVolume(isMuted);
                                    Progress.appendLog("LOAD: setCurrentVolume for control " + i + " to " + Integer.parseInt(volumes[i]));
                                    volumeControllerVector.get(i).setCurrentVolume(Integer.parseInt(volumes[i]));

                                    try
                                    {
                                        UsbDeviceManager player = getVolumeController();
                                        if (player != null) {
                                            UsbDevice device = player.getDevice();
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
                UsbDeviceManager player = getVolumeController();
                if (player != null) {
                    UsbDevice device = player.getDevice();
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
                                IVolumeControllerVector volumeControllerVector = audioServer.getAllVolumeControllers();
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
                                        if (volumeControllerVector.get(i).hasVolume()) {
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

    public void setCrossFeedLevel(int i) {
        audioServer.setCrossFeedLevel(i);
    }

    public MediaQueue getQueue() {
        return queue;
    }

    /**
     * Prices of the store's products by product id, for the purchase dialogs. The billing service
     * gives no prices, so this is null and the dialogs show no price line.
     */
    public Map<String, String> getPriceMap() {
        return null;
    }

    public void setCrossFeedEnabled(boolean enabled) {
        audioServer.setCrossFeedState(enabled);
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
            audioServer.setSoftwareVolume(volume);
        }
    }

    public void setCrossFeedCutLevel(int distance) {
        audioServer.setCrossFeedCutLevel(distance);
    }

    Map<String, String> getMetadataMap() {
        return metadataMap;
    }

    void loadEQPreferences(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        audioServer.setUseEQ10(pref.getBoolean("TBEQ10Enabled", false));

        // The presence of TBEQEnabled means EQ settings were saved before. That one flag enables
        // or disables both insert 0 and insert 2. Each parameter is restored only if its own key
        // exists.
        if (pref.contains("TBEQEnabled")) {
            audioServer.getInsert(0).setMute(pref.getBoolean("TBEQEnabled", false));
            audioServer.getInsert(2).setMute(pref.getBoolean("TBEQEnabled", false));
            ParmVector EQParms = audioServer.getInsert(0).getParms();
            for (int m = 0; m < EQParms.size(); m++) {
                if (pref.contains("TBEQParm" + m)) {
                    EQParms.get(m).setValueWithFlags4(pref.getFloat("TBEQParm" + m, 0.f), false, false, false, false);
                }
            }
            // Insert 2 stores its values under the TBEQ10Parm keys. Insert 0 uses the TBEQParm
            // keys.
            ParmVector EQ10Parms = audioServer.getInsert(2).getParms();
            for (int m = 0; m < EQ10Parms.size(); m++) {
                if (pref.contains("TBEQ10Parm" + m)) {
                    EQ10Parms.get(m).setValueWithFlags4(pref.getFloat("TBEQ10Parm" + m, 0.f), false, false, false, false);
                }
            }
            // we also have a TBEQAutoGain preference
            setTBEQAutoGain(pref.getBoolean("TBEQAutoGain", true));
        }
        else {
            // On a first run auto gain is switched on, and that choice is saved. TBEQEnabled
            // itself is not written here.
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("TBEQAutoGain", true);
            setTBEQAutoGain(true);
            edit.apply();
        }
    }

    public void playUpnpItems(final String[] values) {
        ((DlnaPlaybackModel)activeLoaders.get(4)).setupSongs(values);
    }

    public String getAlbumArtist()
    {
        if (queue.getCurrentTrackInfo() != null)
            return queue.getCurrentTrackInfo().getAlbumArtist();
        return "";
    }

    public int getQueuePosition() {
        return queue.getCurrentPosition();
    }

    void loadMorphItPreferences(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // If MorphItEnabled was never saved, insert 1 keeps its current state and parameters.
        if (pref.contains("MorphItEnabled")) {
            audioServer.getInsert(1).setMute(pref.getBoolean("MorphItEnabled", false));
            ParmVector morphParms = audioServer.getInsert(1).getParms();
            for (int m = 0; m < morphParms.size(); m++) {
                if (pref.contains("MorphIt" + m)) {
                    morphParms.get(m).setValue(pref.getFloat("MorphIt" + m, 0.f));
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
        ESDTrackInfo info = queue.getCurrentTrackInfo();
        if (info != null) {
            // An empty album tag falls back to the ESD album name. If neither is present the
            // result is "".
            if (info.getAlbum() != null && info.getAlbum().length() > 0) {
                return info.getAlbum();
            }
            if (info.getESDAlbum() != null && info.getESDAlbum().getTitle() != null) {
                return info.getESDAlbum().getTitle();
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

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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

    void setEqEnabled(boolean b) {
        // While paused, or with no audio server, the call is dropped rather than queued.
        if (this.audioServer != null && !this.paused) {
            this.audioServer.setUseGraphicEQ(b);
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

    public void logState(String message) {
        int logMethod = getLogMethod();
        // Method 1 writes to both logs, method 2 only to Logger, and any other value discards the
        // message.
        if (logMethod == 1) {
            Progress.appendLog(message);
            Logger.logVerbose(message);
        } else if (logMethod == 2) {
            Logger.logVerbose(message);
        }
    }

    void setEqAutoGain(boolean b) {
        if (this.audioServer != null && !this.paused) {
            this.audioServer.setEQAutoGain(b);
        }
    }

    public String getArtistName() {
        if (queue.getCurrentTrackInfo() != null)
            return queue.getCurrentTrackInfo().getArtist();
        return "";
    }

    public String getCurrentTrackTitle() {
        if (queue.getCurrentTrackInfo() != null)
            return queue.getCurrentTrackInfo().getTitle();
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
                            sdb.login(email, password, new ScrobblingDatabase.LoginCallback() {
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

    void setEqGain(int n, float n2) {
        if (this.audioServer != null && !this.paused) {
            this.audioServer.getGraphicEQ().setGain(n, n2);
        }
    }

    public int getOutputMode() {
        if (audioServer != null && !paused) {
            AudioServer.OutputType outputType = audioServer.getOutputType();
            // METHOD_1 and METHOD_1_ALT both report 1. Unknown types give 0.
            if (AudioServer.OutputType.USB.equals(outputType))
                return 3;
            if (AudioServer.OutputType.TINY_ALSA.equals(outputType))
                return 2;
            if (AudioServer.OutputType.ANDROID.equals(outputType))
                return 1;
            if (AudioServer.OutputType.AUDIO_TRACK_NATIVE.equals(outputType))
                return 1;
            if (AudioServer.OutputType.CAST.equals(outputType))
                return 5;
            if (AudioServer.OutputType.UPNP.equals(outputType))
                return 6;
            return 0;
        }
        // Also reached while paused, so 0 can mean either no server or paused.
        Progress.appendErrorLog("getAudioOutputMethod called when audioServer not present!");
        return 0;
    }

    public boolean getAltSettingZeroAfterStop() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean("AltSettingZeroAfterStop", true);
    }

    public void moveQueueItem(int fromPosition, int toPosition, boolean notify) {
        queue.moveQueueItem(this, fromPosition, toPosition, notify);
    }

    public void setEqVolume(float n) {
        if (this.audioServer != null && !this.paused) {
            this.audioServer.getGraphicEQ().setEQVolume(n);
        }
    }

    public boolean isQueueShuffle() {
        return queue.shuffleOn;
    }

    public void setQueue(ArrayList<MediaQueue.QueueItem> track_queue, final int position, final boolean shuffle, MediaQueue.ShuffleAction playOrder) {
        // The now-playing item is picked from the caller's list before setItems runs. With shuffle
        // on, its index in the queue may differ from position.
        queue.clearQueue(this);
        MediaQueue.QueueItem nowPlaying = null;

        if (position >= 0 && position < track_queue.size())
            nowPlaying = track_queue.get(position);
        queue.setQueueAndShuffle(this, track_queue, shuffle, playOrder);
        // A negative position leaves the queue position as setItems left it. Playback starts only
        // if that position is not negative.
        if (position >= 0) {
            if (queue.shuffleOn && nowPlaying != null) {  // Adjust queue with respect to nowPlaying-position
                ArrayList<MediaQueue.QueueItem> newQueue = queue.getQueueList();
                if (newQueue != null) {
                    for (int i = 0; i < newQueue.size(); i++) {
                        // The match is by reference on trackInfo. If no item matches, setPosition
                        // is not called here.
                        if (newQueue.get(i).trackInfo == nowPlaying.trackInfo ) {
                            queue.setCurrentPlayPosition(i);
                            break;
                        }
                    }
                }
            }
            else {
                queue.setCurrentPlayPosition(position);
            }
        }
        if (queue.getCurrentPosition() >= 0) {
            playAtPosition(queue.getCurrentPosition(), true);
        }

        // Listeners are notified after playback has started at the chosen position.
        notifyChange("com.talridex.usbaudioplayershared.queuechanged");
    }

    long getIdleStartTime() {
        return idleStartTime;
    }

    public int getBufferSize() {
        String bufferSizeString = PreferenceManager.getDefaultSharedPreferences(this).getString("BufferSize", "-200");
        int bufferSize;
        try {
            bufferSize = Integer.parseInt(bufferSizeString);
        } catch (Exception ex) {
            Logger.logError("Exception in getBufferSize()!");
            // An unparseable value returns the same -200 as a missing key, and it skips the clamp.
            return -200;
        }

        // Keep the buffer size within the supported range
        if (bufferSize < -800) {
            // Example: "-1000" gives -800, and "40000" gives 32768.
            bufferSize = -800;
        } else if (bufferSize > 32768) {
            bufferSize = 32768;
        }
        return bufferSize;
    }

    public void playPreviousTrack() {
        queue.playPreviousTrack(this);
    }

    /**
     * Returns 0 when the key is missing or the stored text is not an integer.
     */
    public int getBusSpeedEstimation() {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (defaultPreferences.contains("BusSpeedEstimation")) {
            String latLong = defaultPreferences.getString("BusSpeedEstimation", "0");
            int speedInKBitPerSecond;
            try {
                speedInKBitPerSecond = Integer.parseInt(latLong);
            } catch (Exception ex) {
                speedInKBitPerSecond = 0;
            }
            return speedInKBitPerSecond;
        } else
            return 0;
    }

    public boolean isTweak2Enabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Tweak2", true);
    }

    public boolean isTweak3Enabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Tweak3", false);
    }

    /**
     * The fixed number of USB transfers that Tweak3 asks for (the last value of
     * setUSBAudioOptions); 0 leaves the number to the driver.
     */
    public int getUsbAudioOptionFlags() {
        return 0;
    }

    /**
     * Output type 6 always gives mode 3. Without bit-perfect output it is mode 1, or 0 when a
     * bit-perfect mode is set. Otherwise the volume control mode is used, except that 1 becomes 0
     * when a bit-perfect mode is set.
     */
    int getPlayMode() {
        int playMode;

        int val = getVolumeControlMode();

        if (getOutputMode() == 6) {
            playMode = 3;
        } else if (!bitPerfect) {
            playMode = 1;
            if (getBitPerfectMode() > 0) {
                playMode = 0;
            }
        } else {
            playMode = val;
            if (getBitPerfectMode() > 0 && playMode == 1) {
                playMode = 0;
            }
        }

        return playMode;
    }

    public void pausePlayback() {
        synchronized (this) {
            if (isEnginePlaying() && multiPlayer != null) {
                // Passing true makes pause release the player, and the service then leaves the
                // foreground. Nothing happens unless the engine is playing.
                boolean releasePlayer = true;

                multiPlayer.pause(releasePlayer);

                stopForegroundService();
            }
        }
    }

    // Passes the sample rate mode and the allowed sample rates from the settings to the audio server
    void applySampleRateSettings() {
        if (audioServer == null)
            return;

        int sampleRateMode = AudioPlayer.getDriverMethod(preferences, this);
        // Only mode 1 means FIXED; every other value maps to ADAPTIVE.
        if (sampleRateMode == 1) {
            audioServer.setSampleRateMode(AudioServer.SampleRateMode.FIXED);
        } else {
            audioServer.setSampleRateMode(AudioServer.SampleRateMode.ADAPTIVE);
        }

        Vector<Integer> sampleRates = AudioPlayer.getAvailableSampleRates(this, sampleRateMode == 1);
        IntVector sampleRateVector = new IntVector();
        sampleRateVector.addAll(sampleRates);
        audioServer.updateAndroidSampleRates(sampleRateVector);
    }

    public int getCrossFeedCutLevel() {
        // This requires audioServer to be set. Unlike applySampleRateSettings, there is no null
        // check.
        return audioServer.getCrossFeedCutLevel();
    }

    public void resumePlayback() {
        synchronized (this) {
            if (isEnginePlaying() && multiPlayer != null) {
                // Passing false keeps the player. This method takes the same lock as
                // pausePlayback.
                multiPlayer.pause(false);
            }
        }
    }

    public void startPlayback() {
        if (paused)
            return;

        if (!isEnginePlaying() && playbackType == PlaybackType.PT_ANDROID && notificationShown) {
            // On the Android output path, silence is started while the notification is shown and
            // the engine is idle.
            logState("Play silence");
            audioPlayer.playSilence(true, this, false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(audioFocusListener)
                            .build();

            // The request is kept in a field, because releasing focus on API 26+ needs the same
            // AudioFocusRequest.
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // Start playback by resume
        if (multiPlayer != null && multiPlayer.isInitialized()) {
            long duration = multiPlayer.duration();
            // Move on to the next track when playback starts near the end of the current one
            if (queue.repeatMode != 1 && duration > 2000 && multiPlayer.getPosition() >= duration - 2000) {
                playNextTrack(true);
            }
            multiPlayer.play();
        } else if (queue.getQueueSize() > 0 && !isActive) {
            if ((audioServer != null) && (audioServer.getFileQueue() != null) && audioServer.getFileQueue().isLimitReached()) {
                if (AppConfig.listener.isDemoVersion()) {
                    ErrorReporter.showShortToast(Progress.m_activity, "Demo limit reached!");
                }

            }
        }
    }

    public void playListAt(ArrayList<MediaQueue.QueueItem> trackInfoList, int pos) {
        // The selected item is taken before setQueueAndShuffle because shuffling can reorder the
        // list. If pos is out of range the item stays null.
        MediaQueue.QueueItem playedQueueItem = null;

        if (pos >= 0 && pos < trackInfoList.size())
            playedQueueItem = trackInfoList.get(pos);
        queue.setQueueAndShuffle(this, trackInfoList, false, MediaQueue.ShuffleAction.SHUFFLE_ACTION_FOLLOW_PREFS);

        if (pos >= 0) {
            // With shuffle on, look up where the selected track ended up in the queue
            if (queue.shuffleOn && playedQueueItem != null) {
                ArrayList<MediaQueue.QueueItem> allQueueItems = queue.getQueueList();
                if (allQueueItems != null) {
                    for (int i = 0; i < allQueueItems.size(); i++) {
                        // This compares trackInfo by reference, and the first match wins. If
                        // nothing matches, the previous play position is kept.
                        if (allQueueItems.get(i).trackInfo == playedQueueItem.trackInfo) {
                            queue.setCurrentPlayPosition(i);
                            break;
                        }
                    }
                }
            } else
                queue.setCurrentPlayPosition(pos);
        }

        if (ScreenSlidePagerActivity.m_activity != null &&
                TrackListAdapter.isDisplayCurrentTrackAfterSelection(ScreenSlidePagerActivity.m_activity)) {
            BottomSheetBehavior.from(ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.bottomSheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        notifyChange("com.talridex.usbaudioplayershared.queuechanged");
        boolean newTrack = true;
        boolean cancelIfPreloadHit = false;
        queue.playCurrentTrack(this, true, -1L, newTrack, cancelIfPreloadHit);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only Android Auto is allowed to browse
        if (!clientPackageName.contentEquals("com.google.android.projection.gearhead"))
            return null;

        Progress.appendLog("onGetRoot: clientPackageName = " + clientPackageName);

        Bundle extras = new Bundle();
        // This tells browsing clients that search is supported.
        extras.putBoolean(searchSupportedKey, true);

        checkActivityState();
        if (library != null && !library.isReady()) {
            setPlaybackMessage(getString(StringIds.playbackMessage));
        }

        return new BrowserRoot(rootId, extras);
    }

    void ensureCastHandler() {
        // The handler is created on the first call and reused after that.
        if (castHandler == null)
            castHandler = new CastHandler(this);
    }

    public boolean isCrossFeedEnabled() {
        return audioServer.getCrossFeedState();
    }

    public UPnPHandler getUpnpHandler() {
        return upnpHandler;
    }

    public void startUpnpPlayback() {
        if (paused)
            return;

        PlaybackController.PlaybackMessage playbackMsg = new PlaybackController.PlaybackMessage();
        playbackMsg.type = PlaybackController.MessageType.MESSAGE_TYPE_START_BY_UPNP;
        // The message is only queued and not waited for. It is skipped while paused.
        getMediaProvider().messageQueue.offer(playbackMsg);
    }

    public void playAtPosition(int pos, boolean i_play) {
        synchronized (this) {
            if (!queue.isAsyncInProgress()) {
                // Playback is stopped before the position changes. A pos of -1 is turned into 0
                // only when shuffle is on.
                stopPlayback(false, true);
                if (pos == -1 && queue.isShuffleOn())
                    pos = 0;

                queue.setCurrentPlayPosition(pos);

                queue.playCurrentTrack(this, i_play, -1, true, false);
            } else {
                Progress.appendErrorLog("Return because isAsyncInProgress, pos = " + pos + ", i_play = " + i_play);
                // The Cancel action only clears the async flag. It does not retry this request.
                Progress.showSnackBar("Async in progress", 0, getString(StringIds.cancel), new FinishedCallback() {
                    @Override
                    public void onFinished() {
                        queue.clearAsyncInProgress();
                    }
                });
            }
        }
    }

    public boolean serviceInUse = false;
    private long lastActionTime = 0L;
    public boolean supposedToBePlaying = false;
    public boolean pausedByFocusLoss = false;
    boolean stopRequested = false;
    private boolean queueRestored = false;
    private FileBrowser fileBrowser = null;
    private String lastErrorMessage = "";
    boolean queueLoaded = false;
    boolean browserConnected = false;

    /**
     * Answers a browse request for parentMediaId. Two placeholder IDs are answered at once. Every
     * other request detaches the result, and from then on it must be sent exactly once: either by
     * the shared send at the end, or by the callback of a branch that sets answeredByCallback. The
     * busy check sends an empty list so the client gets an answer instead of waiting.
     */
    @Override
    public void onLoadChildren(String parentMediaId, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        final List<MediaBrowserCompat.MediaItem> mediaItems;
        try {
            // The placeholder root returns a single browsable "Empty" node. Opening that node
            // leads to the emptyItemId branch, which returns no children.
            if (parentMediaId.equals(emptyRootId)) {
                List<MediaBrowserCompat.MediaItem> emptyItems = new ArrayList<>();

                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setTitle("Empty")
                        .setMediaId(emptyItemId)
                        .build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                emptyItems.add(item);

                result.detach();
                result.sendResult(emptyItems);
                return;
            } else if (parentMediaId.equals(emptyItemId)) {
                // This branch does not detach, so the result has to be sent before the method
                // returns, as it is here.
                result.sendResult(new ArrayList<>());
                return;
            }

            checkActivityState();

            // After detach the framework no longer expects the result when this method returns.
            // Every path below has to send it, or the client keeps waiting for it.
            result.detach();

            mediaItems = new ArrayList<>();

            // While the library is busy, the client gets an empty list plus a status message
            // instead of a partial query result.
            if (library != null && !library.isReady()) {
                setPlaybackMessage(getString(R.string.database_busy));
                result.sendResult(mediaItems);
                return;
            }
        } catch (Exception e) {
            Progress.logE("onLoadChildren", e);
            return;
        }

        // Set for requests whose callbacks send the result themselves; on errors nothing is sent for them here
        boolean answeredByCallback = false;
        // Branches that leave answeredByCallback false rely on the final sendResult below. Their
        // items reach the client only if their callbacks have added them to mediaItems before that
        // send runs.
        try {
            // The root lists the recently added, recently played and most played entries first,
            // then the fixed library entries, then Tidal and Veltabex when they are available. The
            // order is the order in which the items are added to mediaItems.
            if (rootId.equals(parentMediaId)) {
                Progress.appendVerboseLog("onLoadChildren root");
                // initialized is set here only when no activity instance exists. When one exists,
                // this call leaves the flag as it is.
                if (ScreenSlidePagerActivity.m_activity == null) {
                    initialized = true;
                }

                // In the root, the 25 albums fetched here only decide whether the entry appears.
                // Nothing but the emptiness of the result is checked.
                library.getRecentlyAddedAlbums(new ResultCallback<ESDAlbum>() {
                    @Override
                    public void onResult(ArrayList<ESDAlbum> esdAlbums) {
                        try {
                            // An empty result adds no entry, so an empty history shows no
                            // "recently added" node at all.
                            if (esdAlbums.size() > 0) {
                                Bundle bundle = new Bundle();
                                // Let it appear as grid
                                bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 4);

                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(getString(R.string.recently_added_albums))
                                        .setExtras(bundle)
                                        .setMediaId(recentlyAddedAlbumsRootId)
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                mediaItems.add(item);
                            }
                        } catch (Exception e) {
                            Progress.logE("getRecentlyAddedAlbums", e);
                        }
                    }
                }, 25, 0);

                library.getRecentlyPlayedAlbums(new ResultCallback<ESDAlbum>() {
                    @Override
                    public void onResult(ArrayList<ESDAlbum> esdAlbums) {
                        try {
                            if (esdAlbums.size() > 0) {
                                Bundle bundle = new Bundle();
                                // Let it appear as grid
                                bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 4);

                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(getString(R.string.recently_played_albums))
                                        .setExtras(bundle)
                                        .setMediaId(recentlyPlayedAlbumsId)
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                mediaItems.add(item);
                            }
                        } catch (Exception e) {
                            Progress.logE("getRecentlyPlayedAlbums", e);
                        }
                    }
                }, 25);

                library.getMostPlayedAlbums(new ResultCallback<ESDAlbum>() {
                    @Override
                    public void onResult(ArrayList<ESDAlbum> esdAlbums) {
                        try {
                            if (esdAlbums.size() > 0) {
                                Bundle bundle = new Bundle();
                                // Let it appear as grid
                                bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 4);

                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(getString(R.string.most_played_albums))
                                        .setExtras(bundle)
                                        .setMediaId(mostPlayedAlbumsRootId)
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                mediaItems.add(item);
                            }
                        } catch (Exception e) {
                            Progress.logE("getMostPlayedAlbums", e);
                        }
                    }
                }, 25);

                // These five library entries are always added, whatever the library holds. Only
                // the Albums entry carries the grid hint.
                Bundle bundle = new Bundle();
                // Let it appear as grid
                bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 4);
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.albums))
                        .setExtras(bundle)
                        .setMediaId(albumsRootId)
                        .build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.album_artists))
                        .setMediaId(albumArtistsRootId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.artists))
                        .setMediaId(artistsRootId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.playlists))
                        .setMediaId(playlistsRootId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.folders))
                        .setMediaId(foldersId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                // The Tidal entry appears only while a session is stored. All Tidal branches below
                // use tidalDatabase without a null check, so they are only reached through this
                // entry.
                if (tidalDatabase != null && tidalDatabase.isSessionStored(this)) {
                    description = new MediaDescriptionCompat.Builder()
                            .setTitle(getString(R.string.tidal))
                            .setMediaId(tidalRootId)
                            .build();
                    item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    mediaItems.add(item);
                }

                // The Veltabex entry appears only when an auth token is present.
                LocalDatabase qm = LocalDatabase.getInstance(this);
                if (qm.hasAuthToken()) {
                    description = new MediaDescriptionCompat.Builder()
                            .setTitle(getString(R.string.veltabex))
                            .setMediaId(veltabexRootId)
                            .build();
                    item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    mediaItems.add(item);
                }

            } else if (parentMediaId.equals(recentlyAddedAlbumsRootId)) {
                // The opened sub-lists fetch 50 albums, whereas the root check fetched 25. Each
                // album becomes an ALBUM_ID node handled further down.
                library.getRecentlyAddedAlbums(new AlbumListCallback(mediaItems), 50, 0);
            } else if (parentMediaId.equals(recentlyPlayedAlbumsId)) {
                library.getRecentlyPlayedAlbums(new AlbumListCallback(mediaItems), 50);
            } else if (parentMediaId.equals(mostPlayedAlbumsRootId)) {
                library.getMostPlayedAlbums(new AlbumListCallback(mediaItems), 50);
            } else if (parentMediaId.equals(albumsRootId)) {
                library.searchAlbums("", new AlbumListCallback(mediaItems), 0, 5000, 0);
            } else if (parentMediaId.equals(albumArtistsRootId)) {
                // Album artists and plain artists share the same search. They differ only in the
                // final flag and in the key put into their child IDs. That key later picks the
                // matching flag for getAlbumsOfArtist.
                library.searchArtists("", new ResultCallback<ESDArtist>() {
                    @Override
                    public void onResult(ArrayList<ESDArtist> esdArtists) {
                        try {
                            for(int i=0; i<esdArtists.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(esdArtists.get(i).getName())
                                        .setMediaId(albumArtistIdKey + "||" + esdArtists.get(i).getID())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                mediaItems.add(item);
                            }
                        } catch (Exception e) {
                            Progress.logE("searchArtists", e);
                        }
                    }
                }, 0, 0, true);
            } else if (parentMediaId.equals(artistsRootId)) {
                    // Same query as album artists, but the flag is false and the child IDs use
                    // ARTIST_ID.
                    library.searchArtists("", new ResultCallback<ESDArtist>() {
                        @Override
                        public void onResult(ArrayList<ESDArtist> esdArtists) {
                            try {
                                for(int i=0; i<esdArtists.size(); i++) {
                                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                            .setTitle(esdArtists.get(i).getName())
                                            .setMediaId(artistIdKey + "||" + esdArtists.get(i).getID())
                                            .build();
                                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                    mediaItems.add(item);
                                }
                            } catch (Exception e) {
                                Progress.logE("searchArtists", e);
                            }
                        }
                    }, 0, 0, false);
            } else if (parentMediaId.equals(playlistsRootId)) {
                library.searchPlayLists("", new ResultCallback<ESDPlayList>() {
                    @Override
                    public void onResult(ArrayList<ESDPlayList> esdPlayLists) {
                        try {
                            for(int i=0; i<esdPlayLists.size(); i++) {
                                String title = esdPlayLists.get(i).getTitle();
                                // A trailing ".xml" is dropped from the shown title, so
                                // "Party.xml" is listed as "Party". The shortened title is also
                                // the one written into the media ID.
                                if (title.endsWith(".xml"))
                                    title = title.substring(0, title.length()-4);
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(title)
                                        .setMediaId(playlistIdKey + "||" + esdPlayLists.get(i).getID() + "||" + title + "||" + esdPlayLists.get(i).getPlayListType())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                mediaItems.add(item);
                            }
                        } catch (Exception e) {
                            Progress.logE("searchPlayLists", e);
                        }
                    }
                }, 30, 0,0);
            } else if (parentMediaId.equals(foldersId)) {
                // A new FileBrowser is created every time the folder root is opened. The
                // FOLDERS_ID child branch uses this instance and sends an empty list while it is
                // still null.
                fileBrowser = new FileBrowser(this, true);

                // Top-level folder entries produce no queue items, so the queue is left empty for
                // this listing.
                currentQueue.clear();
                ArrayList<TrackItem> folders = fileBrowser.getTopLevelEntries();
                for (int i = 0; i < folders.size(); i++) {
                    // Only directories are listed at the top level; plain files at this level are
                    // skipped.
                    if (!folders.get(i).isLocal)
                        continue;

                    // The ID layout is FOLDERS_ID||FILE||path for plain paths and
                    // FOLDERS_ID||SAF||path||documentId||treeUri for storage-framework folders.
                    // The child branch reads these fields back by position.
                    String uriStr = foldersIdKey + "||" + (folders.get(i).isPlaying ? "SAF": "FILE") + "||" + folders.get(i).mimeType;
                    if (folders.get(i).isPlaying) {
                        uriStr += "||" + folders.get(i).searchKey;
                        uriStr += "||" + folders.get(i).artworkUri.toString();
                    }

                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                            .setTitle(folders.get(i).title)
                            .setIconBitmap(fileBrowser.getFolderIcon())
                            .setMediaId(uriStr)
                            .build();
                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    mediaItems.add(item);
                }
            } else if (parentMediaId.equals(tidalRootId)) {
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.new_tracks))
                        .setMediaId(tidalNewTrackId)
                        .build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.staff_picks))
                        .setMediaId(tidalStaffPicksId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.top_tracks))
                        .setMediaId(tidalTopTracksId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.my_tracks))
                        .setMediaId(tidalMyTracksId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.my_albums))
                        .setMediaId(tidalMyAlbumsId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.my_playlists))
                        .setMediaId(tidalMyPlaylistsId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.my_mixes))
                        .setMediaId(tidalMyMixesId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);
            }
            else if (parentMediaId.equals(veltabexRootId)) {
                LocalDatabase qm = LocalDatabase.getInstance(this);
                // VeltabexManager is handed only a weak reference, so it does not keep this service
                // alive.
                qm.setPlaybackService(new WeakReference<>(this));

                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.my_tracks))
                        .setMediaId(veltabexMyTracksId)
                        .build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.my_albums))
                        .setMediaId(veltabexMyAlbumsId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle(getString(R.string.my_playlists))
                        .setMediaId(veltabexMyPlaylistsId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

                description = new MediaDescriptionCompat.Builder()
                        .setTitle("Veltabex playlists")
                        .setMediaId(veltabexPlaylistsId)
                        .build();
                item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);

            } else if (parentMediaId.startsWith(albumIdKey)) {
                // "ALBUM_ID||17" gives idStr "17". The same key is used for local albums reached
                // from artists and from the album lists.
                String idStr = parentMediaId.substring(albumIdKey.length() + 2);
                library.getTracksOfAlbum(idStr, new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> esdTrackInfos) {
                        try {
                            // The callback's list itself becomes currentQueue, so the queue order
                            // matches the listed tracks one for one.
                            currentQueue = esdTrackInfos;
                            for (int i = 0; i < esdTrackInfos.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(esdTrackInfos.get(i).trackInfo.getTitle())
                                        .setSubtitle(esdTrackInfos.get(i).trackInfo.getAlbum())
                                        .setMediaId(trackIdKey + "||" + esdTrackInfos.get(i).trackInfo.getID())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                mediaItems.add(item);
                            }
                        } catch (Exception e) {
                            Progress.logE("getTracksOfAlbum", e);
                        }
                    }
                }, 0, 0);
            } else if (parentMediaId.startsWith(albumArtistIdKey)) {
                // Album-artist IDs lead to getAlbumsOfArtist with the flag set to true, matching
                // the searchArtists call that produced them.
                String idStr = parentMediaId.substring(albumArtistIdKey.length() + 2);
                library.getAlbumsOfArtist(idStr, new ResultCallback<ESDAlbum>() {
                    @Override
                    public void onResult(ArrayList<ESDAlbum> esdAlbums) {
                        try {
                            for (int i = 0; i < esdAlbums.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(esdAlbums.get(i).getTitle())
                                        .setSubtitle(esdAlbums.get(i).getArtist())
                                        .setMediaId(albumIdKey + "||" + esdAlbums.get(i).getID())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                mediaItems.add(item);
                            }
                        } catch (Exception e) {
                            Progress.logE("getAlbumsOfArtist", e);
                        }
                    }
                }, 0, true, "", 0);
            } else if (parentMediaId.startsWith(artistIdKey)) {
                // Plain artist IDs lead to the same query with the flag set to false.
                String idStr = parentMediaId.substring(artistIdKey.length() + 2);
                library.getAlbumsOfArtist(idStr, new ResultCallback<ESDAlbum>() {
                    @Override
                    public void onResult(ArrayList<ESDAlbum> esdAlbums) {
                        try {
                            for (int i = 0; i < esdAlbums.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(esdAlbums.get(i).getTitle())
                                        .setSubtitle(esdAlbums.get(i).getArtist())
                                        .setMediaId(albumIdKey + "||" + esdAlbums.get(i).getID())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                mediaItems.add(item);
                            }
                        } catch (Exception e) {
                            Progress.logE("getAlbumsOfArtist", e);
                        }
                    }
                }, 0, false, "", 0);
            } else if (parentMediaId.startsWith(playlistIdKey)) {
                // From here on only the callback sends the result. An exception before
                // getTracksOfPlayList starts leaves this request unanswered.
                answeredByCallback = true;
                Progress.appendVerboseLog("onLoadChildren PLAYLIST_ID");
                String id = parentMediaId;

                // Pattern.quote is needed because a bare "||" in a regex means empty alternatives,
                // which would split between every character. Field 1 is the ID, field 2 the name
                // and field 3 the type written by the playlists branch.
                String[] splits = id.split(Pattern.quote("||"));
                ESDPlayList esdPlayList = ESDPlayList.createNew();
                esdPlayList.setTitle(splits[2]);
                esdPlayList.setID(splits[1]);
                // A type field of "1" marks the playlist as a file playlist. Any other value is
                // treated as not a file playlist.
                esdPlayList.setFilePlayList(splits[3].contentEquals("1"));
                library.getTracksOfPlayList(esdPlayList, new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> esdTrackInfos) {
                        try {
                            // The queue is rebuilt in the same order as the playable items.
                            // Entries that are skipped below end up in neither list.
                            currentQueue.clear();
                            int i_tracks = 0;
                            for (int i = 0; i < esdTrackInfos.size(); i++) {
                                int dbNr = esdTrackInfos.get(i).trackInfo.getDatabaseNr();
                                // Tracks with database number 1 are listed by track ID, the same
                                // way as album tracks.
                                if (dbNr == 1) {
                                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                            .setTitle(esdTrackInfos.get(i).trackInfo.getTitle())
                                            .setSubtitle(esdTrackInfos.get(i).trackInfo.getAlbum())
                                            .setMediaId(trackIdKey + "||" + esdTrackInfos.get(i).trackInfo.getID())
                                            .build();
                                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                    mediaItems.add(item);

                                    currentQueue.add(esdTrackInfos.get(i));
                                    i_tracks++;
                                } else {
                                    int modelNr = esdTrackInfos.get(i).trackInfo.getModelNr();
                                    // Other tracks are kept only for model numbers 1 and 10. These
                                    // are listed by file name under a FOLDERS_ID||FILE ID and
                                    // queued with browse service 1. Any other model is dropped
                                    // silently.
                                    if (modelNr == 1 || modelNr == 10) {
                                        String uriStr = foldersIdKey + "||FILE" + "||" + esdTrackInfos.get(i).trackInfo.getFileName();

                                        ESDTrackInfo esdTrackInfo = esdTrackInfos.get(i).trackInfo;
                                        esdTrackInfo.setFileName(esdTrackInfos.get(i).trackInfo.getFileName());
                                        currentQueue.add(new MediaQueue.QueueItem(esdTrackInfo, getBrowseService(1)));

                                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                                .setTitle(esdTrackInfo.getTitle())
                                                .setSubtitle(esdTrackInfos.get(i).trackInfo.getAlbum())
                                                .setMediaId(uriStr)
                                                .build();
                                        MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                        mediaItems.add(item);

                                        i_tracks++;
                                    }
                                }

                                // Only accepted entries count toward the limit. The loop stops
                                // once the count reaches 1001, so at most 1001 items are sent.
                                if (i_tracks > 1000)
                                    break;
                            }
                            // The result is sent from inside the callback because this branch set
                            // answeredByCallback.
                            result.sendResult(mediaItems);
                        } catch (Exception e) {
                            Progress.logE("getTracksOfPlayList", e);
                        }

                    }
                }, 0);
            } else if (parentMediaId.startsWith(foldersIdKey)) {
                // Without a FileBrowser from the folder root, nothing is requested and
                // answeredByCallback stays false. The final send then delivers an empty list.
                if (fileBrowser != null) {
                    // Field 1 is "SAF" or "FILE" and field 2 is the path. Only SAF IDs carry
                    // fields 3 and 4.
                    String[] splits = parentMediaId.split(Pattern.quote("||"));
                    boolean isSaf = splits[1].contentEquals("SAF");

                    String path = splits[2];
                    answeredByCallback = true;
                    if (!isSaf) {
                        fileBrowser.browseTo(new File(path), new ResultCallback<TrackItem>() {
                            @Override
                            public void onResult(ArrayList<TrackItem> files) {
                                try {
                                    // Only files are added to the queue and directories are not.
                                    // When a folder mixes both, a position in currentQueue does
                                    // not match the same position in mediaItems.
                                    currentQueue.clear();
                                    for (int i = 0; i < files.size(); i++) {
                                        // Child entries keep the FOLDERS_ID||FILE layout, so
                                        // opening a subfolder runs this branch again with that
                                        // subfolder's path.
                                        String finalUriStr = foldersIdKey + "||FILE" + "||" + files.get(i).mimeType;

                                        if (files.get(i).isLocal) {
                                            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                                    .setTitle(files.get(i).title)
                                                    .setIconBitmap(fileBrowser.getFolderIcon())
                                                    .setMediaId(finalUriStr)
                                                    .build();
                                            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                            mediaItems.add(item);
                                        } else {
                                            // Each file gets a fresh track info that is filled in
                                            // from the file itself. The listing still shows the
                                            // file entry's title, not a tag from the file.
                                            ESDTrackInfo esdTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                            esdTrackInfo.setFileName(files.get(i).mimeType);
                                            AvCodecDecoderUtils.fillTrackInfoWithOptions(esdTrackInfo, null, false, false, 0, 0);
                                            currentQueue.add(new MediaQueue.QueueItem(esdTrackInfo, getBrowseService(1)));

                                            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                                    .setTitle(files.get(i).title)
                                                    .setMediaId(finalUriStr)
                                                    .build();
                                            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                            mediaItems.add(item);
                                        }
                                    }
                                    result.sendResult(mediaItems);
                                } catch (Exception e) {
                                    Progress.logE("FOLDERS_ID Folders", e);
                                }
                            }
                        });
                    } else {
                        // Field 3 is the document ID and field 4 the tree URI written when the
                        // entry was listed. They are passed on to browseToSaf as the name and the
                        // URI.
                        String name = splits[3];
                        Uri uri = Uri.parse(splits[4]);
                        fileBrowser.browseToSaf(path, name, uri, new ResultCallback<TrackItem>() {
                            @Override
                            public void onResult(ArrayList<TrackItem> files) {
                                try {
                                    currentQueue.clear();
                                    for (int i = 0; i < files.size(); i++) {
                                        // The ID layout for SAF children is
                                        // FOLDERS_ID||SAF||path||documentId||treeUri. This keeps
                                        // child folders inside this branch when they are opened.
                                        String finalUriStr = foldersIdKey + "||SAF" + "||" + files.get(i).mimeType;
                                        finalUriStr += "||" + files.get(i).searchKey;

                                        // When there is no tree URI, the ID ends with an empty
                                        // last field.
                                        if (files.get(i).artworkUri != null)
                                            finalUriStr += "||" + files.get(i).artworkUri.toString();
                                        else
                                            finalUriStr += "||";

                                        if (files.get(i).isLocal) {
                                            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                                    .setTitle(files.get(i).title)
                                                    .setIconBitmap(fileBrowser.getFolderIcon())
                                                    .setMediaId(finalUriStr)
                                                    .build();
                                            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                            mediaItems.add(item);
                                        } else {
                                            ESDTrackInfo esdTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                            esdTrackInfo.setFileName(files.get(i).mimeType);
                                            // The stream provider from browse service 10 is
                                            // attached to the track info and then passed to
                                            // fillTrackInfoWithOptions, so the metadata is read
                                            // through the storage framework instead of from a
                                            // plain file path.
                                            IStreamProvider streamProvider = getBrowseService(10).createStreamProvider(MediaPlaybackService.this, esdTrackInfo.getFileName(), "");
                                            esdTrackInfo.setMetaStreamProvider(streamProvider);

                                            AvCodecDecoderUtils.fillTrackInfoWithOptions(esdTrackInfo, streamProvider, false, false, 0, 0);

                                            // The SAF queue items belong to browse service 10,
                                            // whereas plain-file items use service 1. Their
                                            // service has to match the one that created the stream
                                            // provider.
                                            currentQueue.add(new MediaQueue.QueueItem(esdTrackInfo, getBrowseService(10)));

                                            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                                    .setTitle(files.get(i).title)
                                                    .setMediaId(finalUriStr)
                                                    .build();
                                            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                            mediaItems.add(item);
                                        }
                                    }
                                    result.sendResult(mediaItems);
                                } catch (Exception e) {
                                    Progress.logE("FOLDERS_ID SAF", e);
                                }
                            }
                        });
                    }
                }
            } else if (parentMediaId.startsWith(tidalNewTrackId) || parentMediaId.startsWith(tidalStaffPicksId) || parentMediaId.startsWith(tidalTopTracksId) || parentMediaId.startsWith(tidalMyTracksId)) {
                // The four Tidal track lists share one loader path. Only the provider differs:
                // query "new", "recommended" or "top", or the sorted list of the user's own
                // tracks.
                answeredByCallback = true;
                ArtistsLoader<MediaQueue.QueueItem> loader = null;
                if (parentMediaId.startsWith(tidalNewTrackId))
                    loader = tidalDatabase.featuredTracksProvider("new", TrackListAdapter.getTrackImageWidth(this));
                else if (parentMediaId.startsWith(tidalStaffPicksId))
                    loader = tidalDatabase.featuredTracksProvider("recommended", TrackListAdapter.getTrackImageWidth(this));
                else if (parentMediaId.startsWith(tidalTopTracksId))
                    loader = tidalDatabase.featuredTracksProvider("top", TrackListAdapter.getTrackImageWidth(this));
                else if (parentMediaId.startsWith(tidalMyTracksId))
                    loader = tidalDatabase.favoriteTracksProvider();

                // Only the first page is loaded, starting at 0 with a count of 50. The tracks
                // replace currentQueue in listed order.
                if (loader != null) {
                    loader.load(new ResultCallback<MediaQueue.QueueItem>() {
                        @Override
                        protected void onResult(ArrayList<MediaQueue.QueueItem> results) {
                            try {
                                currentQueue = results;
                                for(int i=0; i<results.size(); i++) {
                                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                            .setTitle(results.get(i).trackInfo.getTitle())
                                            .setSubtitle(results.get(i).trackInfo.getAlbum())
                                            .setMediaId(trackIdKey + "||" + results.get(i).trackInfo.getID())
                                            .build();
                                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                    mediaItems.add(item);
                                }
                                result.sendResult(mediaItems);
                            } catch (Exception e) {
                                Progress.logE("getNewTracksProvider Tidal", e);
                            }
                        }
                    }, 0, 50);
                }
            } else if (parentMediaId.startsWith(tidalAlbumIdKey)) {
                answeredByCallback = true;
                // "TIDAL_ALBUM_ID||abc" gives idStr "abc". Its tracks become playable TRACK_ID
                // items.
                String idStr = parentMediaId.substring(tidalAlbumIdKey.length() + 2);
                tidalDatabase.getTracksOfAlbum(idStr, new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> esdTrackInfos) {
                        try {
                            currentQueue = esdTrackInfos;
                            for (int i = 0; i < esdTrackInfos.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(esdTrackInfos.get(i).trackInfo.getTitle())
                                        .setSubtitle(esdTrackInfos.get(i).trackInfo.getAlbum())
                                        .setMediaId(trackIdKey + "||" + esdTrackInfos.get(i).trackInfo.getID())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                mediaItems.add(item);
                            }
                            result.sendResult(mediaItems);
                        } catch (Exception e) {
                            Progress.logE("TIDAL_ALBUM_ID", e);
                        }
                    }
                }, 0, 0);
            } else if (parentMediaId.startsWith(tidalMyAlbumsId)) {
                answeredByCallback = true;
                // Albums are loaded from position 0 with a count of 50. Each one is listed under
                // TIDAL_ALBUM_ID so that opening it runs the branch above.
                ArtistsLoader<ESDAlbum> loader = tidalDatabase.favoriteAlbumsProvider(-1);
                if (loader != null) {
                    loader.load(new ResultCallback<ESDAlbum>() {
                        @Override
                        protected void onResult(ArrayList<ESDAlbum> results) {
                            try {
                                for (int i = 0; i < results.size(); i++) {
                                    ESDAlbum esdAlbum = results.get(i);
                                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                            .setTitle(esdAlbum.getTitle())
                                            .setSubtitle(esdAlbum.getArtist())
                                            .setMediaId(tidalAlbumIdKey + "||" + esdAlbum.getID())
                                            .build();
                                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                    mediaItems.add(item);
                                }
                                result.sendResult(mediaItems);
                            } catch (Exception e) {
                                Progress.logE("TIDAL_MY_ALBUMS", e);
                            }
                        }
                    }, 0, 50);
                }
            } else if (parentMediaId.startsWith(tidalPlaylistIdKey)) {
                answeredByCallback = true;
                // Only field 1, the playlist ID, is read back. The name stored after it is not
                // used here.
                String idStr = parentMediaId.split(Pattern.quote("||"))[1];
                ESDPlayList esdPlaylist = ESDPlayList.createNew();
                esdPlaylist.setID(idStr);

                // The track list becomes currentQueue in listed order.
                tidalDatabase.fetchPlaylistTracks(esdPlaylist, new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> esdTrackInfos) {
                        try {
                            currentQueue = esdTrackInfos;
                            for (int i = 0; i < esdTrackInfos.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(esdTrackInfos.get(i).trackInfo.getTitle())
                                        .setSubtitle(esdTrackInfos.get(i).trackInfo.getAlbum())
                                        .setMediaId(trackIdKey + "||" + esdTrackInfos.get(i).trackInfo.getID())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                mediaItems.add(item);
                            }
                            result.sendResult(mediaItems);
                        } catch (Exception e) {
                            Progress.logE("TIDAL_PLAYLIST_ID", e);
                        }
                    }
                }, 0, 0);
            } else if (parentMediaId.startsWith(tidalMyPlaylistsId)) {
                answeredByCallback = true;
                // Playlists are loaded from position 0 with a count of 50. They are listed as
                // TIDAL_PLAYLIST_ID||id||name, which the branch above parses.
                ArtistsLoader<ESDPlayList> loader = tidalDatabase.myPlaylistsProvider(-1);
                if (loader != null) {
                    loader.load(new ResultCallback<ESDPlayList>() {
                        @Override
                        protected void onResult(ArrayList<ESDPlayList> results) {
                            try {
                                for (int i = 0; i < results.size(); i++) {
                                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                            .setTitle(results.get(i).getTitle())
                                            .setMediaId(tidalPlaylistIdKey + "||" + results.get(i).getID() + "||" + results.get(i).getTitle())
                                            .build();
                                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                    mediaItems.add(item);
                                }
                                result.sendResult(mediaItems);
                            } catch (Exception e) {
                                Progress.logE("TIDAL_MY_PLAYLISTS", e);
                            }
                        }
                    }, 0, 50);
                }
            } else if (parentMediaId.startsWith(tidalMyMixesId)) {
                answeredByCallback = true;
                // Mixes are listed as TIDAL_MIX_ID||id||name. The mix branch below reads back only
                // the ID.
                tidalDatabase.fetchMyMixes(new ResultCallback<ESDPlayList>() {
                    @Override
                    protected void onResult(ArrayList<ESDPlayList> results) {
                        try {
                            for (int i = 0; i < results.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(results.get(i).getTitle())
                                        .setMediaId(tidalMixIdKey + "||" + results.get(i).getID() + "||" + results.get(i).getTitle())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                mediaItems.add(item);
                            }
                            result.sendResult(mediaItems);
                        } catch (Exception e) {
                            Progress.logE("TIDAL_MY_MIXES", e);
                        }
                    }
                }, -1);
            } else if (parentMediaId.startsWith(tidalMixIdKey)) {
                answeredByCallback = true;
                // Field 1 is the mix ID written by the mixes listing.
                String idStr = parentMediaId.split(Pattern.quote("||"))[1];
                tidalDatabase.fetchMyMixTracks(idStr, new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> esdTrackInfos) {
                        try {
                            currentQueue = esdTrackInfos;
                            for (int i = 0; i < esdTrackInfos.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(esdTrackInfos.get(i).trackInfo.getTitle())
                                        .setSubtitle(esdTrackInfos.get(i).trackInfo.getAlbum())
                                        .setMediaId(trackIdKey + "||" + esdTrackInfos.get(i).trackInfo.getID())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                mediaItems.add(item);
                            }
                            result.sendResult(mediaItems);
                        } catch (Exception e) {
                            Progress.logE("TIDAL_MIX_ID", e);
                        }
                    }
                });
            } else if (parentMediaId.startsWith(veltabexMyTracksId)) {
                answeredByCallback = true;
                // Veltabex favourite tracks are loaded from position 0 with a count of 500.
                ArtistsLoader<MediaQueue.QueueItem> loader = LocalDatabase.getInstance(this).favoriteTracksProvider();
                Logger.logVerbose("getFavouriteElementsProvider");
                if (loader != null) {
                    loader.load(new ResultCallback<MediaQueue.QueueItem>() {
                        @Override
                        protected void onResult(ArrayList<MediaQueue.QueueItem> results) {
                            try {
                                // The list is sorted in place before currentQueue is set and the
                                // items are built. This way the queue order matches the order the
                                // client shows.
                                if (loader.sortDecorator != null) {
                                    loader.sortDecorator.setItems(results);
                                    loader.sortDecorator.sort();
                                }
                                currentQueue = results;
                                Logger.logVerbose("getFavouriteElementsProvider i_tracks = " + results.size());
                                for (int i = 0; i < results.size(); i++) {
                                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                            .setTitle(results.get(i).trackInfo.getTitle())
                                            .setSubtitle(results.get(i).trackInfo.getAlbum())
                                            .setMediaId(trackIdKey + "||" + results.get(i).trackInfo.getID())
                                            .build();
                                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                    mediaItems.add(item);
                                }
                                result.sendResult(mediaItems);
                            } catch (Exception e) {
                                Progress.logE("VELTABEX_MY_TRACKS", e);
                            }
                        }
                    }, 0, 500);
                }
            } else if (parentMediaId.startsWith(veltabexMyAlbumsId)) {
                answeredByCallback = true;
                // Favourite albums are loaded from position 0 with a count of 500.
                ArtistsLoader<ESDAlbum> loader = LocalDatabase.getInstance(this).favoriteAlbumsProvider();
                if (loader != null) {
                    loader.load(new ResultCallback<ESDAlbum>() {
                        @Override
                        protected void onResult(ArrayList<ESDAlbum> results) {
                            try {
                                // Each load installs a new album sort decorator over the results
                                // and sorts them in place, so the listed order is the sorted
                                // order.
                                loader.sortDecorator = new AlbumSortDecorator("VeltabexAlbumSort", results, true, false);
                                loader.sortDecorator.sort();

                                for (int i = 0; i < results.size(); i++) {
                                    ESDAlbum esdAlbum = results.get(i);
                                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                            .setTitle(esdAlbum.getTitle())
                                            .setSubtitle(esdAlbum.getArtist())
                                            .setMediaId(veltabexAlbumIdKey + "||" + esdAlbum.getID())
                                            .build();
                                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                    mediaItems.add(item);
                                }
                                result.sendResult(mediaItems);
                            } catch (Exception e) {
                                Progress.logE("VELTABEX_MY_ALBUMS", e);
                            }
                        }
                    }, 0, 500);
                }
            } else if (parentMediaId.startsWith(veltabexAlbumIdKey)) {
                answeredByCallback = true;
                // "VELTABEX_ALBUM_ID||123" gives idStr "123". Its tracks replace currentQueue in
                // listed order.
                String idStr = parentMediaId.substring(veltabexAlbumIdKey.length() + 2);
                LocalDatabase.getInstance(this).getTracksOfAlbum(idStr, new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> esdTrackInfos) {
                        try {
                            currentQueue = esdTrackInfos;
                            for (int i = 0; i < esdTrackInfos.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(esdTrackInfos.get(i).trackInfo.getTitle())
                                        .setSubtitle(esdTrackInfos.get(i).trackInfo.getAlbum())
                                        .setMediaId(trackIdKey + "||" + esdTrackInfos.get(i).trackInfo.getID())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                mediaItems.add(item);
                            }
                            result.sendResult(mediaItems);
                        } catch (Exception e) {
                            Progress.logE("VELTABEX_ALBUM_ID", e);
                        }
                    }
                }, 0, 0);
            } else if (parentMediaId.startsWith(veltabexMyPlaylistsId)) {
                answeredByCallback = true;
                // User playlists are requested from offset 0 with an empty list passed in. Each
                // playlist is listed as VELTABEX_PLAYLIST_ID||id||name.
                LocalDatabase.getInstance(this).fetchUserPlaylists(0,  new ArrayList<ESDPlayList>(), new ResultCallback<ESDPlayList>() {
                    @Override
                    protected void onResult(ArrayList<ESDPlayList> results) {
                        try {
                            for (int i = 0; i < results.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(results.get(i).getTitle())
                                        .setMediaId(veltabexPlaylistIdKey + "||" + results.get(i).getID() + "||" + results.get(i).getTitle())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                mediaItems.add(item);
                            }
                            result.sendResult(mediaItems);
                        } catch (Exception e) {
                            Progress.logE("VELTABEX_MY_PLAYLISTS", e);
                        }
                    }
                });
            } else if (parentMediaId.startsWith(veltabexPlaylistIdKey)) {
                answeredByCallback = true;
                // Only field 1, the playlist ID, is read back. The name field is not used here.
                String idStr = parentMediaId.split(Pattern.quote("||"))[1];
                ESDPlayList esdPlaylist = ESDPlayList.createNew();
                esdPlaylist.setID(idStr);

                LocalDatabase.getInstance(this).fetchPlaylistTracks(esdPlaylist, new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> esdTrackInfos) {
                        try {
                            currentQueue = esdTrackInfos;
                            for (int i = 0; i < esdTrackInfos.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(esdTrackInfos.get(i).trackInfo.getTitle())
                                        .setSubtitle(esdTrackInfos.get(i).trackInfo.getAlbum())
                                        .setMediaId(trackIdKey + "||" + esdTrackInfos.get(i).trackInfo.getID())
                                        .build();
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                mediaItems.add(item);
                            }
                            result.sendResult(mediaItems);
                        } catch (Exception e) {
                            Progress.logE("VELTABEX_PLAYLIST_ID", e);
                        }
                    }
                }, 0);
            } else if (parentMediaId.startsWith(veltabexPlaylistsId)) {
                answeredByCallback = true;
                // The favourite playlists reuse the VELTABEX_PLAYLIST_ID key, so they open through
                // the same branch as the user's own playlists. They are loaded from position 0
                // with a count of 50.
                ArtistsLoader<ESDPlayList> loader = LocalDatabase.getInstance(this).featuredPlaylistsProvider();
                if (loader != null) {
                    loader.load(new ResultCallback<ESDPlayList>() {
                        @Override
                        protected void onResult(ArrayList<ESDPlayList> results) {
                            try {
                                for (int i = 0; i < results.size(); i++) {
                                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                            .setTitle(results.get(i).getTitle())
                                            .setMediaId(veltabexPlaylistIdKey + "||" + results.get(i).getID() + "||" + results.get(i).getTitle())
                                            .build();
                                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                    mediaItems.add(item);
                                }
                                result.sendResult(mediaItems);
                            } catch (Exception e) {
                                Progress.logE("VELTABEX_PLAYLISTS", e);
                            }
                        }
                    }, 0, 50);
                }
            }
        } catch (Exception e) {
            // Exceptions from the branch setup end up here. Execution then continues to the
            // answeredByCallback check below.
            Progress.logE("onLoadChildren", e);
        }

        // Flagged branches leave sending to their callback. Sending again here would make a second
        // sendResult call on the same result, which the library rejects.
        if (answeredByCallback)
            return;

        try {
            // Unflagged branches reach this even after an exception above. They send whatever
            // items have been collected so far, which may be none.
            result.sendResult(mediaItems);
        } catch (Exception e) {
            Progress.logE("onLoadChildren", e);
        }
    }

    private boolean serviceStarted = false;

    public int getVolumeControlMode() {
        // The default is "2" on FLUVIUS devices and "1" otherwise. An unparsable stored value is
        // logged and treated as 1.
        String volumeControlModeString = PreferenceManager
                .getDefaultSharedPreferences(this).getString("VolumeControl",  AppConfig.listener.getDeviceType() == ProductType.DeviceType.FLUVIUS ? "2" : "1");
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

    public boolean isVolumeButtonForTrackSwitching() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("UseVolumeButtonForTrackSwitching", false);
    }

    public boolean isVolumeRockerEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("VolumeRocker", true);
    }

    public void addLocalFolderToQueue(String searchString, boolean break_hier, String target) {
        ((FileQueueLoader) activeLoaders.get(1)).addFolderToQueue(searchString, break_hier, target);
    }

    public void addSambaFolderToQueue(String searchString, boolean break_hier, String target, boolean recursive) {
        ((SambaShareProvider) activeLoaders.get(3)).addFolderToQueue(searchString, break_hier, target, recursive);
    }

    public void addFtpFolderToQueue(String searchString, int target, boolean first, String startAt, boolean searchFiles, org.apache.commons.net.ftp.FTPClient client) {
        ((ArtistItem) activeLoaders.get(14)).addFolderToQueue(searchString, target, first, startAt, searchFiles, client);
    }

    public void addWebDavFolderToQueue(String searchString, boolean break_hier, String target, boolean searchFiles, com.thegrizzlylabs.sardineandroid.Sardine client) {
        ((WebDavModel) activeLoaders.get(13)).addFolderToQueue(searchString, break_hier, target, searchFiles, client);
    }
    
    public void addSambaV2FolderToQueue(DiskShare share, String target, boolean end, String extensions, boolean searchSubfolders) {

        ((SambaTrack) activeLoaders.get(15)).addFolderToQueue(share, target, end, extensions, searchSubfolders);
    }

    public void updateQueueItems(int target, String pattern, ArrayList<SambaFileBrowserFragment2.SambaFileEntry> items) {
        ((SambaTrack) activeLoaders.get(15)).setupSongs(target, pattern, items);
        notifyChange("com.talridex.usbaudioplayershared.queuechanged");
    }

    public UpnpManager getUPnPService() {return upnpManager;}

    void startUPnP() {
        // This acts only when the helper exists and is not started yet. Local playback is stopped
        // and shuffle turned off before the service is created.
        if (upnpManager != null && !upnpManager.isStarted()) {
            if (multiPlayer != null && isPlaying())
                multiPlayer.stop(false, false);
            setQueueShuffle(false);
            com.talridex.usbaudioplayershared.Progress.appendVerboseLog("Create m_DLNAUPNPService from startUPnP");
            upnpManager.addLocalDevices();
            updateNotification2();
            ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
            if (activity != null) {
                ErrorReporter.showTextBlockOnce(activity, "UPnPKeepAppAliveFirstTime", getString(R.string.upnp_keep_app_alive));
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

    public int getCrossFeedLevel() {
        return audioServer.getCrossFeedLevel();
    }

    public boolean isEqEnabled() {
        // Reports false while paused or without an audio server.
        if (audioServer != null && !paused)
            return audioServer.getUseGraphicEQ();
        else
            return false;
    }

    void setTBEQAutoGain(boolean requestEffect) {
        if (audioServer != null && !paused)
            audioServer.setTBEQAutoGain(requestEffect);
    }

    boolean isTBEQAutoGain() {
        if (audioServer != null && !paused)
            return audioServer.getTBEQAutoGain();
        else
            return false;
    }

    boolean isEqAutoGain() {
        if (audioServer != null && !paused)
            return audioServer.getEQAutoGain();
        else
            return false;
    }

    public int getDsdRate() {
        if (audioServer != null)
            return audioServer.getDSDRate();
        else
            return 0;
    }

    public void setRepeatMode(int mode) {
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
            if (!AudioPlayer.isLGV30() && !AudioPlayer.isLGG8() || !audioManager.isWiredHeadsetOn() || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                String model = Build.MODEL;
                if (((model.startsWith("X5") || model.startsWith("X7")) && Build.BRAND.contentEquals("FiiO")) || AudioPlayer.isTempotecMQA() || (nativeDSDForHiby && (AudioPlayer.isHibyRs8Family() || AudioPlayer.isCayinModel()))) {
                    com.talridex.usbaudioplayershared.Progress.appendErrorLog("DSD mode is native for Hiby, Fiio or Cayin");
                    return 2;
                } else if (AudioPlayer.isiBassoModel()) {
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
                return LocalDatabase.getInstance(this);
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
            return LocalDatabase.getInstance(this);
        else if (item instanceof PlaylistUrlResolver)
            return ShoutcastDatabase.getSingleInstance(this);

        return null;
    }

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
                        // Wi-Fi-only selects isNetworkConnected, otherwise isActiveNetworkConnected.
                        // When the check fails, the scrobble is saved offline instead of dropped.
                        boolean doAdd =
                                (!onWiFiOnly && isActiveNetworkConnected()) || (onWiFiOnly && isNetworkConnected());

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
                        (!onWiFiOnly && isActiveNetworkConnected()) || (onWiFiOnly && isNetworkConnected());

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
                upnpHandler.queryVolume(null);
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
                if (volumeProvider != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getOutputMode() == 3) {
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
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in setVolumeFromHardwareControls()", ex, true);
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getVolumeControlMode() > 0 && isVolumeRockerEnabled()) {
            // absolute volume control, range 0..100
            volumeProvider = new VolumeProviderCompat(2, 100, (int) (getVolumeFraction() * 100.0f)) {
                @Override
                public void onAdjustVolume(int direction) {
                    try {
                        // The conditions are checked again on each press because output mode and
                        // preferences can change after the provider is created. Directions other
                        // than 1 and -1 are ignored.
                        if (MediaPlaybackService.this.getOutputMode() == 3 && MediaPlaybackService.this.getVolumeControlMode() > 0
                                && MediaPlaybackService.this.isVolumeRockerEnabled()) {
                            if (direction == 1) {
                                MediaPlaybackService.this.increaseVolume();
                            } else if (direction == -1) {
                                MediaPlaybackService.this.decreaseVolume();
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
        queue.reloadQueue(this);
    }

    public void resumeQueueItem(MediaQueue.QueueItem trackInfo) {
        // Shuffle is turned off even when the item is null. Only a non-null item is prepared.
        queue.setShuffleMode(this, false);
        if (trackInfo != null)
            trackInfo.model.playContainingFolder(trackInfo.trackInfo);
    }

    public MediaQueue.QueueItem getCurrentQueueItem() {
        return queue.getCurrentQueueItem();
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
                        Logger.logError("NOO! Track never present!");
                }
            });
            playWaitThread.start();
        } else {
            startPlayback();
        }
    }

    /**
     * A UPnP control point set this renderer's URI (next: the one after the current track). The
     * track is queued, a current one is loaded, and AvTransportService's play starts it. A URL of
     * the app's own file server stands for that local file (as AvTransportService.urlToFileName
     * reads it); other URLs play through the UPnP renderer model (source 7).
     */
    public void openUri(String uri, String metaData, boolean next) {
        ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
        StreamProviderCallbacks model = activeLoaders.get(7);
        trackInfo.setFileName(uri);
        try {
            String urlStart = "http://" + AppUtils.getWifiIpAddress(this) + ":" + getUPnPService().getPort() + "/";
            if (uri.startsWith(urlStart)) {
                trackInfo.setFileName(java.net.URLDecoder.decode(uri, "UTF-8").substring(urlStart.length()));
                model = activeLoaders.get(1);
            }
            List<org.jupnp.support.model.item.Item> items = new org.jupnp.support.contentdirectory.DIDLParser().parse(metaData).getItems();
            if (items.size() > 0) {
                trackInfo.setTitle(items.get(0).getTitle());
                trackInfo.setArtist(items.get(0).getCreator());
            }
        } catch (Exception e) {
            Progress.logE("openUri", e);
        }
        ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();
        tracks.add(new MediaQueue.QueueItem(trackInfo, model));
        if (!next)
            queue.clearQueue(this);
        queue.addTracksToQueue(this, tracks, false, false);
        if (!next)
            playAtPosition(0, false);
        notifyChange("com.talridex.usbaudioplayershared.queuechanged");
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

    public long getPlaybackPosition() {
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
                    if (MediaPlaybackService.this.doSearch(searchString, extras, items)) {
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
        if (!ScreenSlidePagerActivity.hasStoragePermission(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.logError("No permission to read storage in onBind! " + isCarUiMode());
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
            initMediaSession();
            return super.onBind(intent);
        }
        return binder;
    }

    private boolean initDone = false;
    boolean pendingStart = false;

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
            ACRA.getConfig().setApplicationLogFile(getUappDirectory(this) + "/UAPP.txt");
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
            Logger.logError("");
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
        applySampleRateSettings();
        multiPlayer.registerCompletionListener();

        tidalDatabase = new TidalDatabase(this);
        if (!tidalDatabase.ensureApiClient()) {
            Progress.appendErrorLog("Initializing TIDAL failed!");
        }

        String infoString = "Logmethod = " + getLogMethod();
        Progress.appendLog(infoString);

        ProductType.DeviceType type = AppConfig.listener.getDeviceType();
        boolean valid = AppConfig.listener.isLicensed();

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
        AppConfig.listener.applySkin(this, weakBinder, 1712568490396L);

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
                    if ((AppConfig.listener.getDeviceType() == ProductType.DeviceType.ORIGINAL ||
                            AppConfig.listener.getDeviceType() == ProductType.DeviceType.SAMSUNG ||
                            AppConfig.listener.getDeviceType() == ProductType.DeviceType.FLUVIUS) &&
                            isUsbEnabled())
                    {
                        usbDeviceManager = new UsbDeviceManager(this, commandHandler, logFileName, getLogMethod() == 1, audioServer, getBusSpeedEstimation());
                        Progress.appendLog("Calling getUSBAudioDevices()");
                        usbDeviceManager.scanDevices();
                    }
                } else {
                    if ((AppConfig.listener.getDeviceType() == ProductType.DeviceType.ORIGINAL ||
                            AppConfig.listener.getDeviceType() == ProductType.DeviceType.SAMSUNG) &&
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
        if (AppConfig.listener.getDeviceType() != ProductType.DeviceType.FLUVIUS) {
            loadEQPreferences();
            loadMorphItPreferences();
        }

        loadVolume();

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
            if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.FLUVIUS)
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
                        audioServer.getFileQueue().clearAll();
                        if (queue.getCurrentPosition() >= 0) {
                            queue.setCurrentOrNextPosition(MediaPlaybackService.this,
                                    queue.getCurrentPosition(), false,
                                    true, false, -1, true, false);
                        }
                    } else if (key.contentEquals("BitPerfect2")) {
                        Progress.appendLog("Switching bitperfect mode");
                        stopService();
                        Progress.appendLog("Switching bitperfect mode2");
                        audioServer.getFileQueue().clearAll();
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
                        if (bitPerfectMode > 0 && getVolumeControlMode() == 1 && getVolume() < 0.8 && ScreenSlidePagerActivity.m_activity != null) {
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
                        audioServer.getFileQueue().clearAll();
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
                        supportedSampleRates.addAll(AudioPlayer.getAvailableSampleRates(MediaPlaybackService.this, false));
                        audioServer.updateAndroidSampleRates(supportedSampleRates);
                    } else if (key.contentEquals("LastFMLogin") || key.contentEquals("LastFMPassword") || key.contentEquals("UseLastFM"))
                    {
                        // Only a changed login or password drops the saved scrobbling session.
                        // Toggling UseLastFM keeps it.
                        if (key.contentEquals("LastFMLogin") || key.contentEquals("LastFMPassword"))
                            ScrobblingDatabase.getInstance().resetSessionKey();
                        MediaPlaybackService.this.setupLastFM();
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
            upnpManager = new UpnpManager(this);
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
        setupVolumeProvider();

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
                AppConfig.listener.getDeviceType() != ProductType.DeviceType.FLUVIUS &&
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
        setupLastFM();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            mainHandler.postDelayed(mediaSessionUpdater, 1000);

        updateNotification2();

        Progress.appendLog("Service created");
    }

    boolean started = false;

    private long lastCommandTime = 0;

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
                    playPreviousTrack();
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
                        Logger.logError("Was car ui mode!");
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
                if (upnpManager == null || !upnpManager.isStarted()) {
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
        unregisterReceiver(shutdownReceiver);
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

            PlaybackController.DeleteServerMessage dsm = new PlaybackController.DeleteServerMessage();
            dsm.type = PlaybackController.MessageType.MESSAGE_TYPE_EXIT;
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

        if (upnpManager != null) {
            try {
                upnpManager.stop();
            } catch (Exception e) {
                Progress.logE("m_DLNAUPNPService.unBindService", e);
            }
            upnpManager = null;
        }

        if (library != null) {
            library.close();
            library = null;
        }

        AppConfig.listener.release();

        SafFileEntry.clearCaches();

        super.onDestroy();

        // Marking the service paused makes getEqGain and getEqVolume return 0 instead of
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            res = audioServer.initUSBDeviceByName(m_usbFileDescriptor, deviceName, productId,
                    vendorId, forceUSB2, i_deviceDescriptor, i_deviceDescriptor.length, maxPacketSize);
        } else {
            res = audioServer.initUSBDevice(m_usbFileDescriptor, productId, vendorId, forceUSB2);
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
                            ErrorReporter.showTextBlockOnce(ScreenSlidePagerActivity.m_activity, "LGBOHiFi", "Due to a bug in the B&O adapter, the hardware volume may be at full volume. Please make sure to set the volume control to 'Hardware volume' in the settings and reduce the volume before initial playback. After that, the app will use a work-around to make sure the volume you set is used on next start.");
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
                        ErrorReporter.showTextBlockOnce(ScreenSlidePagerActivity.m_activity,
                                "TempotecFirmware", "Your TempoTec DAC is flashed with a 48kHz-only firmware. To obtain full quality, please flash the pure sound firmware: http://www.tempotec.com.cn/en/2-Product/Sonata/SonataHD/firmware.htm");
                    }

                    File syncVolumeFile = new File("/storage/emulated/0/UAPP/ForceVolumeSync.txt");
                    if (forceVolumeSyncing || syncVolumeFile.exists()) {
                        if (audioServer != null) {
                            IVolumeControllerVector vec = audioServer.getAllVolumeControllers();
                            if (vec != null) {
                                Progress.appendLog("vec size = " + vec.size());

                                // The forced sync applies to every volume controller of the
                                // device.
                                for (int i = 0; i < vec.size(); ++i) {
                                    vec.get(i).setUseSync(true);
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
                                    AudioServer.associateName("handleInitUSBDeviceFromTransportThread fetchData");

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

                                    AudioServer.removeTidFromLogStack();
                                } catch (Exception ex) {
                                    Progress.appendErrorLog("Exception in thread USBInitialized! " + ex);
                                    AudioServer.removeTidFromLogStack();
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

    public float getEqGain(int channel) {
        float res = 0;
        // Returns 0 when there is no audio server or playback is paused, including after
        // onDestroy.
        if (audioServer != null && !paused) {
            res = audioServer.getGraphicEQ().getGain(channel);
        }
        return res;
    }

    public float getEqVolume() {
        float res = 0;
        if (audioServer != null && !paused) {
            res = audioServer.getGraphicEQ().getEQVolume();
        }
        return res;
    }

    /**
     * The software volume, 0..1
     */
    public float getVolume() {
        float res = 0;
        if (audioServer != null && !paused) {
            res = audioServer.getSoftwareVolume();
        }
        return res;
    }

    public void playNextTrack(boolean userInitiated) {
        queue.gotoNextTrack(this, userInitiated);
    }

    /**
     * A track has ended: it counts as played (addScrobbleRequest), then focusHandler repeats it or
     * moves on to the next one (message 1)
     */
    public void onCompletionImpl(ESDTrackInfo current, ESDTrackInfo next, String lastRequestedUri, boolean remote) {
        addScrobbleRequest(current);
        focusHandler.sendEmptyMessage(1);
    }

    /**
     * A track has ended and the output has to stop before the next one: it counts as played, then
     * focusHandler moves on while still playing, otherwise stops (message 3)
     */
    public void onCompletionWithStopAndGoImpl(ESDTrackInfo current, ESDTrackInfo next, String lastRequestedUri, String lastRequestedType, boolean remote) {
        addScrobbleRequest(current);
        focusHandler.sendEmptyMessage(3);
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
                        LocalDatabase.getInstance(this).reportStreamingEnd(trackInfo, duration / 1000.0);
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
        scrobbleTrack(trackInfo);
        try {
            if (trackInfo != null && trackInfo.getModelNr() == 9) {
                trackInfo.putInVariousMap("startTime", Long.toString(System.currentTimeMillis()));
                LocalDatabase.getInstance(this).reportStreamingStart(trackInfo);
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in publishStreamStart " + e);
        }
    }

    public void stopService() {
        stopPlayback(true, true);
    }

    /**
     * Plays the queue from its current position: what the play-all and shuffle-play actions call
     * once they have replaced the queue and set the position
     */
    public void playCurrentTrack() {
        playAtPosition(queue.getCurrentPosition(), true);
    }

    /**
     * The player is stopped only if it has a data source. Without stopService, only the wake lock
     * is released. Below API 26, stopForeground(false) then leaves the foreground but keeps the
     * notification.
     */
    void stopPlayback(boolean stopService, boolean abandonFocus) {
        if (multiPlayer != null)
            if (multiPlayer.isInitialized()) {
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

    void playPreviousAlbum() {
        MediaQueue.QueueItem currentQueueItem = queue.getCurrentQueueItem();

        if (currentQueueItem != null) {
            if (currentQueueItem.trackInfo.getDatabaseNr() == 1) {
                library.playPreviousAlbum(currentQueueItem.trackInfo);
            } else {
                if (currentQueueItem.trackInfo != null) {
                    if (currentQueueItem.model != null)
                        currentQueueItem.model.playPreviousAlbum(currentQueueItem.trackInfo);
                }
            }
        }
    }

    /**
     * The counterpart of playPreviousAlbum: the current track's source plays its next album or
     * folder (library.playNextAlbum or model.playNextAlbum)
     */
    void playNextAlbum() {
        MediaQueue.QueueItem currentQueueItem = queue.getCurrentQueueItem();

        if (currentQueueItem != null && currentQueueItem.trackInfo != null) {
            if (currentQueueItem.trackInfo.getDatabaseNr() == 1)
                library.playNextAlbum(currentQueueItem.trackInfo);
            else if (currentQueueItem.model != null)
                currentQueueItem.model.playNextAlbum(currentQueueItem.trackInfo);
        }
    }

    public TrackInfoFillThread getTransportHandler()
    {
        return audioOutput;
    }

    public PlaybackController getMediaProvider()
    {
        return audioThread;
    }


    /**
     * Returns -1 when the track rate is unknown (0 or less), 1 when the rate is supported, and 0
     * otherwise. In the bit-perfect path audioServer must be non-null.
     */
    public int getSampleRateSupport(ESDTrackInfo trackInfo)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int supportType = AudioPlayer.getDriverMethod(settings, this);
        if (trackInfo.getSampleRate() > 0)
        {
            if (bitPerfect)
            {
                if (trackInfo.getSampleRate() > 0 && audioServer.isBitPerfectPossibleForUSBAudio(trackInfo.getSampleRate()))
                    return 1;
                else
                    return 0;
            }
            else
            {
                // Outside bit-perfect mode a rate counts as supported only when supportType is 1.
                if (supportType == 1 && trackInfo.getSampleRate() > 0 && AudioPlayer.supportsSampleRate(trackInfo.getSampleRate(), this, true))
                    return 1;
                else
                    return 0;
            }
        } else
            return -1;
    }

    public String getFeedbackLog()
    {
        if (audioServer != null)
            return audioServer.getFeedbackLog();
        else
            return "";
    }

    public int getFileSampleRate()
    {
        if (audioServer != null)
            return audioServer.getFileSampleRate();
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

    boolean isActiveNetworkConnected()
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
        int supportType = AudioPlayer.getDriverMethod(settings, this);

        boolean bitPerfectMode = getBitPerfectMode() > 0;
        if (bitPerfectMode)
        {
            if (bitPerfect)
            {
                if (getBitPerfectMode() == 2 && trackInfo.getSampleRate() > 0 && !audioServer.isBitPerfectPossibleForUSBAudio(trackInfo.getSampleRate()))
                    return false;
            }
            else
            {
                if (supportType != 1)
                    return false;

                if (getBitPerfectMode() == 2 && trackInfo.getSampleRate() > 0 && !AudioPlayer.supportsSampleRate(trackInfo.getSampleRate(), this, true))
                {
                    // An MQA track whose own rate fails may still play at the track rate if 96000
                    // passes the same check.
                    if (trackInfo.getM_MQA() && AudioPlayer.supportsSampleRate(96000, this, true))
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
            if (audioServer == null)
            {
                Progress.appendErrorLog("Couldn't store volume because audioServer is null");
                return;
            }
            String sCardName = audioServer.getDeviceString();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String sControlNames = "";

            IVolumeControllerVector vecEngine = audioServer.getAllVolumeControllers();
            for (int i = 0; i < vecEngine.size(); i++) {
                if (vecEngine.get(i).hasVolume()) {
                    boolean[] valid = new boolean[1];
                    int volume_value = vecEngine.get(i).getCurrentVolume(valid);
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
        logState("storeVolumePreferences: getVolumeControlMode() = "+getVolumeControlMode());

        if (this.getPlayMode() == 1)
        {
            // Nothing is saved while paused or before the audio server exists.
            if (audioServer == null || paused)
                return;

            logState("storeVolumePreferences software: " + audioServer.getSoftwareVolume());

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();

            editor.putFloat("Volume", audioServer.getSoftwareVolume());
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
    public int removeQueueItemAt(long value)
    {
        int pos = (int)value;
        return removeQueueRange(pos, pos);
    }

    public int removeQueueRange(int first, int last)
    {
        int count = queue.removeQueueRange(this, first, last);
        // Listeners are notified only when at least one item was added.
        if (count > 0)
            notifyChange("com.talridex.usbaudioplayershared.queuechanged");
        return count;
    }

    /**
     * Requires audioServer to be non-null.
     */
    boolean isCastServer()
    {
        return audioServer.getOutputType() == AudioServer.OutputType.CAST;
    }

    public boolean isUpnpReadyToPlay()
    {
        if (getOutputMode() == 6 && upnpHandler != null)
            return upnpHandler.getSelectedRenderer().isVolumeSupported();
        else
            return true;
    }

    java.util.TimerTask backgroundTask = null;

    /**
     * Cast and UPnP outputs delegate to their handler and return before the volume provider is
     * updated. A null handler leaves the volume unchanged.
     */
    public void increaseVolume()
    {
        if (audioServer != null)
        {
            int volumeMode = getPlayMode();
            if (audioServer.getOutputType() == AudioServer.OutputType.CAST)
            {
                if (castHandler != null)
                    castHandler.increaseVolume();
                return;
            }
            else if (audioServer.getOutputType() == AudioServer.OutputType.UPNP) {
                if (upnpHandler != null)
                    upnpHandler.increaseVolume();
                return;
            } else {
                if (volumeMode == 1)
                {
                    audioServer.increaseVolume(true, getVolumeStep(MediaPlaybackService.this));
                    storeVolumePreferences();
                } else if (volumeMode == 2) {
                    audioServer.increaseVolume(false, getVolumeStep(MediaPlaybackService.this));
                    storeHardwareControlPreferences();
                }
            }

            if ((volumeMode == 1 || volumeMode == 2) && volumeProvider != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The fraction is scaled by 100 before being passed, e.g. 0.35 gives 35. The cast
                // truncates, so 0.999 gives 99.
                if (getOutputMode() == 3)
                    volumeProvider.setCurrentVolume((int) (getVolumeFraction() * 100.0f));
            }
        }
    }

    public boolean isDsdFile()
    {
        if (audioServer != null)
            return audioServer.isDSDFile();
        return false;
    }

    public void resetLastKnownPosition()
    {
        PlaybackController.PlaybackMessage msg = new PlaybackController.PlaybackMessage();
        msg.type = PlaybackController.MessageType.MESSAGE_TYPE_RESET_LAST_KNOWN_POSITION;
        getMediaProvider().messageQueue.offer(msg);
    }

    public void clearQueueAfterCurrentTrack()
    {
        queue.clearQueueAfterCurrentTrack(MediaPlaybackService.this);
        notifyChange("com.talridex.usbaudioplayershared.queuechanged");
        notifyChange("com.talridex.usbaudioplayershared.metachanged");
    }

    /**
     * Does nothing unless the queue, server and server file queue all exist. The queue is saved
     * after clearing, so the persisted queue becomes empty.
     */
    public void clearAndSaveQueue(boolean doNotify)
    {
        if (queue != null && audioServer != null && audioServer.getFileQueue() != null)
        {
            queue.clearQueue(MediaPlaybackService.this);
            queue.saveQueue(MediaPlaybackService.this);

            audioServer.getFileQueue().clearAll();
            if (doNotify)
            {
                notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                notifyChange("com.talridex.usbaudioplayershared.metachanged");
            }
        }
    }

    public void stopIfIdle()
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

    public boolean isDsdEncoded()
    {
        if (audioServer != null) {
            return audioServer.isDSDEncoded();
        } else
            return false;
    }

    /**
     * The builder is created once and reused. Each call publishes an error state with code 3 and
     * the given text at position 0, speed 1. Nothing is built or published without a media
     * session.
     */
    void setPlaybackError(String message) {
        if (stateBuilder == null)
            stateBuilder = new PlaybackStateCompat.Builder().setActions(7991L);
        stateBuilder.setErrorMessage(3, message);

        float play_speed = 1;

        stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0, play_speed);

        if (mediaSession != null)
        {
            playbackState = stateBuilder.build();
            mediaSession.setPlaybackState(playbackState);
        }
    }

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

            if (audioServer != null && audioThread != null && b)
            {
                PlaybackController.PlaybackMessage msg = new PlaybackController.PlaybackMessage();
                msg.type = PlaybackController.MessageType.MESSAGE_TYPE_CLOSE_USB_AUDIO;
                audioThread.messageQueue.offer(msg);
            }
        }
        else
        {
            if (AudioPlayer.supportsHiResDriver() && !isCastServer() && audioServer != null && audioThread != null)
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
        if (isSeeking)
        {
            isSeeking = false;
            Progress.appendVerboseLog("reopenUSBOnUserReturn " + logMsg);

            if (usbDeviceManager != null)
            {
                usbDeviceManager.scanDevices();
                folderScanActive = false;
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
                if (audioServer == null || paused || isActive || (!bitPerfect && audioServer.getOutputType() != AudioServer.OutputType.UPNP))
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
                        if (isVolumeRockerEnabled() && getVolumeControlMode() > 0)
                            increaseVolume();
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
                        if (isVolumeRockerEnabled() && getVolumeControlMode() > 0)
                            decreaseVolume();
                    }
                    else
                    {
                        long timeDiff = (System.currentTimeMillis() - lastChangeTime);
                        if (timeDiff > 800)
                            playPreviousTrack();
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
                if (audioServer == null)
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

                // The generic pause is skipped when AudioPlayer.keepsPlayingOnOutputRemoval() is true or on NVIDIA-branded
                // devices.
                if (!AudioPlayer.keepsPlayingOnOutputRemoval() && !Build.BRAND.contentEquals("NVIDIA"))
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

    private ComponentName mediaButtonReceiver;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    public MultiPlayer player;
    PlaybackController playbackController;
    TrackInfoFillThread trackInfoFillThread;
    private boolean pausedByTransientLoss = false;
    public boolean resumeAfterCall = false;
    public boolean autoStarted = false;
    boolean mediaButtonReceived = false;
    private RootAccessState hasRootAccessState = RootAccessState.SU_UNKNOWN;
    public boolean usbDeviceAttached = false;
    private int serviceStartId = -1;
    private boolean receiversRegistered = false;
    private boolean deviceCallbackRegistered = false;
    private boolean observerRegistered = false;
    private AudioDeviceRemovalCallback audioDeviceCallback = null;
    int retryCount = 0;
    public String currentMediaId = "";
    private long lastNotificationTime = 0L;
    private PlaybackStateCompat lastPlaybackState = null;
    private String lastTitle = "";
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
    private final Handler notificationHandler = new Handler();
    private long lastSeekTime = 0L;
    long positionAtPause = 0L;
    boolean positionRestored = false;
    private final Vector<StreamProviderCallbacks> browseItems = new Vector<>();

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

        public int getDsdMode() {
            // -1 is passed through unchanged as getDsdMode's argument.
            return serviceRef.get().getDsdMode(-1);
        }

        public void playPreviousTrack() {
            serviceRef.get().playPreviousTrack();
        }

        public int getDsdRate() {
            return serviceRef.get().getDsdRate();
        }

        public void playPreviousAlbum() {
            serviceRef.get().playPreviousAlbum();
        }

        public LibraryProvider getSourceDatabase(StreamProviderCallbacks item) {
            return serviceRef.get().getSourceDatabase(item);
        }

        public int removeQueueItemAt(long position) {
            return serviceRef.get().removeQueueItemAt(position);
        }

        public LibraryProvider getSourceByIndex(int index) {
            return serviceRef.get().getSourceByIndex(index);
        }

        public int removeQueueRange(int first, int last) {
            return serviceRef.get().removeQueueRange(first, last);
        }

        public boolean isEqAutoGain() {
            return serviceRef.get().isEqAutoGain();
        }

        public long seekTo(long ms) {
            return serviceRef.get().seekTo(ms);
        }

        public boolean isEqEnabled() {
            return serviceRef.get().isEqEnabled();
        }

        public void setBalance(float balance) {
            serviceRef.get().setBalance(balance);
        }

        public float getEqGain(int channel) {
            return serviceRef.get().getEqGain(channel);
        }

        public void setBalanceEnabled(boolean enabled) {
            serviceRef.get().setBalanceEnabled(enabled);
        }

        public float getEqVolume() {
            return serviceRef.get().getEqVolume();
        }

        void setBitPerfectMode(int modeIndex) {
            serviceRef.get().setBitPerfectMode(modeIndex);
        }

        public String getFeedbackLog() {
            return serviceRef.get().getFeedbackLog();
        }

        public void setCrossFeedCutLevel(int mode) {
            serviceRef.get().setCrossFeedCutLevel(mode);
        }

        public int getFileSampleRate() {
            return serviceRef.get().getFileSampleRate();
        }

        public void setCrossFeedEnabled(boolean b) {
            serviceRef.get().setCrossFeedEnabled(b);
        }

        public int getShuffledIndex(int index) {
            // Goes straight to the queue field instead of through a service method, so this
            // assumes the queue has already been set.
            return serviceRef.get().queue.getShuffledIndex(index);
        }

        public void setCrossFeedLevel(int mode) {
            serviceRef.get().setCrossFeedLevel(mode);
        }

        public float getEqPeakLevel() {
            return serviceRef.get().getEqPeakLevel();
        }

        public void setEqAutoGain(boolean b) {
            serviceRef.get().setEqAutoGain(b);
        }

        public String getMetaDataEncoding() {
            return serviceRef.get().getMetaDataEncoding();
        }

        public String getAlbumName() {
            return serviceRef.get().getAlbumName();
        }

        public void setEqEnabled(boolean scanning) {
            serviceRef.get().setEqEnabled(scanning);
        }

        public StreamProviderCallbacks getBrowseService(int position) {
            return serviceRef.get().getBrowseService(position);
        }

        public void setEqGain(int channel, float level) {
            serviceRef.get().setEqGain(channel, level);
        }

        public boolean isMonoEnabled() {
            return serviceRef.get().isMonoEnabled();
        }

        public void setVolume(float level) {
            serviceRef.get().setBalance(level);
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

        public void playList(ArrayList<MediaQueue.QueueItem> items, int startPos, boolean verbose, MediaQueue.ShuffleAction action) {
            serviceRef.get().setQueue(items, startPos, verbose, action);
        }

        public MediaQueue getPlaylist() {
            return serviceRef.get().queue;
        }

        public void playFileFromSource(String albumId, String name, int position) {
            serviceRef.get().playFileFromSource(albumId, name, position);
        }

        public int getCurrentIndex() {
            return serviceRef.get().getQueuePosition();
        }

        public void setMonoEnabled(boolean enabled) {
            serviceRef.get().setMonoEnabled(enabled);
        }

        public int getRepeatMode() {
            return serviceRef.get().getRepeatMode();
        }

        public void playTrack(int id, String path, String source) {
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

        public boolean isQueueShuffle() {
            return serviceRef.get().isQueueShuffle();
        }

        public void insertToQueue(ArrayList<MediaQueue.QueueItem> items, int startPos) {
            serviceRef.get().playListAt(items, startPos);
        }

        public long getIdleStartTime() {
            return serviceRef.get().getIdleStartTime();
        }

        public void playAtPosition(int pos) {
            serviceRef.get().playAtPosition(pos, true);
        }

        /**
         * Any exception from the service's getVolume propagates unchanged to the caller.
         */
        public float getVolume() throws Exception {
            return serviceRef.get().getVolume();
        }

        public void setRepeatMode(int index) {
            serviceRef.get().setRepeatMode(index);
        }

        public boolean isTBEQAutoGain() {
            return serviceRef.get().isTBEQAutoGain();
        }

        public void setQueueShuffle(boolean enabled) {
            serviceRef.get().setQueueShuffle(enabled);
        }

        public TidalDatabase getTidalDatabase() {
            return serviceRef.get().tidalDatabase;
        }

        public void startSleepTimer(int mode) {
            serviceRef.get().startSleepTimer(mode);
        }

        public int getPlayMode() {
            return serviceRef.get().getPlayMode();
        }

        public void setTBEQAutoGain(boolean enabled) {
            serviceRef.get().setTBEQAutoGain(enabled);
        }

        public void cancelIdleTimer() {
            serviceRef.get().cancelIdleTimer();
        }

        public LibraryDatabase getLibrary() {
            return serviceRef.get().library;
        }

        public void setVolumeLevel(float pitch) {
            // Clamps to the range 0 to 1 before forwarding. For example, -0.2 becomes 0.0 and 1.5
            // becomes 1.0. NaN fails both comparisons and is forwarded as is.
            if (pitch < 0) pitch = 0.0f;
            if (pitch > 1.0f) pitch = 1.0f;
            serviceRef.get().setVolumeLevel(pitch);
        }

        public void addFtpFolderToQueue(String path, int position, boolean shuffle, String mediaId, boolean verbose, org.apache.commons.net.ftp.FTPClient ftpClient) {
            serviceRef.get().addFtpFolderToQueue(path, position, shuffle, mediaId, verbose, ftpClient);
        }

        public boolean isVolumeButtonForTrackSwitching() {
            return serviceRef.get().isVolumeButtonForTrackSwitching();
        }

        public void reset() {
            serviceRef.get().resetPlayback();
        }

        public void addLocalFolderToQueue(String path, boolean immediate, String source) {
            serviceRef.get().addLocalFolderToQueue(path, immediate, source);
        }

        public boolean isVolumeRockerEnabled() {
            return serviceRef.get().isVolumeRockerEnabled();
        }

        public void startUPnP() {
            serviceRef.get().startUPnP();
        }

        public void addSambaFolderToQueue(String path, boolean shuffle, String mediaId, boolean verbose) {
            serviceRef.get().addSambaFolderToQueue(path, shuffle, mediaId, verbose);
        }

        public int getVolumeControlMode() {
            return serviceRef.get().getVolumeControlMode();
        }

        public void clearAndSaveQueue(boolean enabled) {
            serviceRef.get().clearAndSaveQueue(enabled);
        }

        public void addSambaV2FolderToQueue(DiskShare diskShare, String searchString, boolean immediate, String src, boolean checkPlayable) {
            serviceRef.get().addSambaV2FolderToQueue(diskShare, searchString, immediate, src, checkPlayable);
        }

        public void increaseVolume() {
            serviceRef.get().increaseVolume();
        }

        public void stopIfIdle() {
            serviceRef.get().stopIfIdle();
        }

        public void addQueueItem(MediaQueue.QueueItem item, boolean immediate) {
            serviceRef.get().addQueueItem(item, immediate);
        }

        public boolean isActiveNetworkConnected() {
            return serviceRef.get().isActiveNetworkConnected();
        }

        public void storeHardwareControlPreferences() {
            serviceRef.get().storeHardwareControlPreferences();
        }

        public void playInfo(ESDTrackInfo esdTrackInfo, int srcIndex, boolean immediate) {
            serviceRef.get().addTrackFromSource(esdTrackInfo, srcIndex, immediate);
        }

        public boolean canPlayAtTrackRate(ESDTrackInfo esdTrackInfo) {
            return serviceRef.get().canPlayAtTrackRate(esdTrackInfo);
        }

        public void storeVolumePreferences() {
            serviceRef.get().storeVolumePreferences();
        }

        public void addWebDavFolderToQueue(String searchString, boolean immediate, String src, boolean checkPlayable, com.thegrizzlylabs.sardineandroid.Sardine webDavClient) {
            serviceRef.get().addWebDavFolderToQueue(searchString, immediate, src, checkPlayable, webDavClient);
        }

        public boolean isDsdEncoded() {
            return serviceRef.get().isDsdEncoded();
        }

        public boolean isUpnpReadyToPlay() {
            return serviceRef.get().isUpnpReadyToPlay();
        }

        public void playNext() {
            serviceRef.get().playNextTrack(true);
        }

        public boolean isDsdFile() {
            return serviceRef.get().isDsdFile();
        }

        public void clearQueueAfterCurrentTrack() {
            serviceRef.get().clearQueueAfterCurrentTrack();
        }

        public boolean isEnginePlaying() {
            return serviceRef.get().isEnginePlaying();
        }

        public void decreaseVolume() {
            serviceRef.get().decreaseVolume();
        }

        public boolean isPlaying() {
            return serviceRef.get().isPlaying();
        }

        public void setSource(String path, boolean playNow) {
            serviceRef.get().playItem(path, playNow);
        }

        public boolean isBitPerfect() {
            return serviceRef.get().bitPerfect;
        }

        public void shuffleFtpFolder(String mediaId, int sourceType, boolean enqueue, org.apache.commons.net.ftp.FTPClient client) {
            serviceRef.get().shuffleFtpFolder(mediaId, sourceType, enqueue, client);
        }

        public boolean isNetworkConnected() {
            return serviceRef.get().isNetworkConnected();
        }

        public void shuffleSambaFolder(String path, int position, boolean shuffle) {
            serviceRef.get().shuffleSambaFolder(path, position, shuffle);
        }

        public void notifyChange(String what) {
            serviceRef.get().notifyChange(what);
        }

        public void shuffleSambaV2Folder(DiskShare diskShare, String path, int position, boolean shuffle) {
            serviceRef.get().shuffleSambaV2Folder(diskShare, path, position, shuffle);
        }

        public void moveQueueItem(int fromPosition, int toPosition, boolean notify) {
            serviceRef.get().moveQueueItem(fromPosition, toPosition, notify);
        }

        public void shuffleWebDavFolder(String path, int position, boolean shuffle, com.thegrizzlylabs.sardineandroid.Sardine webDavClient) {
            serviceRef.get().shuffleWebDavFolder(path, position, shuffle, webDavClient);
        }

        public void playNextTrack() {
            serviceRef.get().playNextTrack(true);
        }

        public void playAllTracks(boolean enabled) {
            serviceRef.get().playAllTracks(enabled);
        }

        public void playNextAlbum() {
            serviceRef.get().playNextAlbum();
        }

        public long getTrackDuration() {
            return serviceRef.get().getDuration();
        }

        public void logState(String message) {
            serviceRef.get().logState(message);
        }

        public int getOutputMode() {
            return serviceRef.get().getOutputMode();
        }

        public void pausePlayback() {
            serviceRef.get().pausePlayback();
        }

        public AudioServer getAudioServer() {
            return serviceRef.get().audioServer;
        }

        public void startPlayback() {
            serviceRef.get().startPlayback();
        }

        public float getBalance() {
            return serviceRef.get().getBalance();
        }

        /**
         * Exceptions from resumeQueueItem propagate to the caller; nothing is caught here.
         */
        public void addItem(MediaQueue.QueueItem item) throws Exception {
            serviceRef.get().resumeQueueItem(item);
        }

        public boolean isBalanceEnabled() {
            return serviceRef.get().isBalanceEnabled();
        }

        public void addItemsFromDevice(NetworkShareConfig config, String playlistName, String currentFolder, List<TrackItem> tracks) {
            serviceRef.get().updateQueue(config, playlistName, currentFolder, tracks);
        }

        public int getCrossFeedCutLevel() {
            return serviceRef.get().getCrossFeedCutLevel();
        }

        public void addItemsFromServer(String playlistName, String currentFolder, List<TrackItem> tracks) {
            serviceRef.get().updateQueue(playlistName, currentFolder, tracks);
        }

        public boolean isCrossFeedEnabled() {
            return serviceRef.get().isCrossFeedEnabled();
        }

        public void addWithIds(int type, String artistId, ArrayList<SambaFileBrowserFragment2.SambaFileEntry> ids) {
            serviceRef.get().updateQueueItems(type, artistId, ids);
        }

        public int getCrossFeedLevel() {
            // While in the background this reports 0 without calling the service at all, so a 0
            // here does not mean the service itself returned 0.
            if (MediaPlaybackService.this.isInBackground) {
                return 0;
            }
            return serviceRef.get().getCrossFeedLevel();
        }

        public void playQueueItemNow(MediaQueue.QueueItem item) {
            serviceRef.get().playQueueItemNow(item);
        }

        public MediaQueue.QueueItem getCurrentItem() {
            return serviceRef.get().getCurrentQueueItem();
        }

        public long getPlaybackPosition() {
            return serviceRef.get().getPlaybackPosition();
        }
    }

    String albumIdPrefix = "ALBUM_ID";
    String tidalAlbumIdPrefix = "TIDAL_ALBUM_ID";

    class MultiPlayer {

        // On completion listener
        ExtraOnCompletionListener listener = new ExtraOnCompletionListener();

        WeakReference<MediaPlaybackService> serviceRef;

        /**
         * The player holds the service only weakly, so serviceRef.get() can return null and is
         * checked before use.
         */
        public MultiPlayer(MediaPlaybackService svc) {
            serviceRef = new WeakReference<>(svc);
        }

        class ExtraOnCompletionListener {
            int retries = 0;
            int maxRetries = 20;

            public void onCompletion(ESDTrackInfo current, ESDTrackInfo next, String lastRequestedUri, String lastRequestedType) {
                try {
                    // Each completed track starts the retry budget over.
                    retries = 0; // reset here
                    onCompletionImpl(current, next, lastRequestedUri, false);
                } catch (Exception e) {
                    Logger.logError("Exception in onCompletion: " + e);
                }
            }

            public void onCompletionWithStopAndGo(ESDTrackInfo current, ESDTrackInfo next, String lastRequestedUri, String lastRequestedType) {
                try {
                    retries = 0; // reset here
                    onCompletionWithStopAndGoImpl(current, next, lastRequestedUri, lastRequestedType, false);
                } catch (Exception e) {
                    Logger.logError("Exception in onCompletionWithStopAndGoImpl: " + e);
                }
            }

            public void onRetry() {
                Runnable retry = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AudioServer.associateName("onRetry");
                            final Runnable retryPlay = new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        AudioServer.associateName("onRetry2");
                                        Progress.appendErrorLog("Retrying: isPlaying() = " + isEnginePlaying());
                                        if (!isEnginePlaying()) {
                                            play(); // and play again
                                        } else {
                                            Logger.logVerbose("Was playing in retry, so stop trying");
                                            retries = 0;
                                        }
                                        AudioServer.removeTidFromLogStack();
                                    } catch (Exception e) {
                                        Progress.appendErrorLog("Exception in onRetry2 " + e);
                                    }
                                }
                            };

                            MediaQueue.QueueItem current = queue.getCurrentQueueItem();
                            if (current != null) {
                                long currentTime = System.currentTimeMillis();
                                // Retries stop after 20 attempts, 5 seconds apart. The counter
                                // goes back to 0 on every completion callback and when the engine
                                // is found already playing.
                                if (retries < maxRetries) {
                                    Progress.appendErrorLog("Retry play in thread! " + retries);

                                    // Tell the user that playback is being retried
                                    ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, StringRes.retryingPlayback);

                                    // Pause playback
                                    if (serviceRef.get() != null) serviceRef.get().pausePlayback();

                                    // Try again after 5 seconds
                                    current.trackInfo.setLastRetry(currentTime);
                                    focusHandler.postDelayed(retryPlay, 5000);
                                    retries++;
                                }
                            }
                            AudioServer.removeTidFromLogStack();
                        } catch (Exception e) {
                            Progress.appendErrorLog("Exception in onRetry " + e);
                        }
                    }
                };

                // The retry decision and the delayed replay both run on focusHandler, not on the
                // thread that reported the failure.
                focusHandler.post(retry);
            }

            public void onStop() {
                Progress.appendLog("onStop! call pause");
                pausePlayback();
            }
        }

        /**
         * Starts playback of a previously-specified data source.
         */
        public boolean play() {
            // The volume check runs before the start message is queued.
            checkExcessiveVolume();
            PlaybackController.PlaybackMessage m = new PlaybackController.PlaybackMessage();
            m.type = PlaybackController.MessageType.MESSAGE_TYPE_START;

            // Returns true as soon as the start message is offered, without waiting for the
            // controller to act on it.
            getMediaProvider().messageQueue.offer(m);

            return true;
        }

        /**
         * Sends a stop message to the playback controller.
         */
        public void stop(boolean releaseExclusiveMode, boolean realStop) {
            PlaybackController.PlaybackMessage m = new PlaybackController.PlaybackMessage();
            m.type = PlaybackController.MessageType.MESSAGE_TYPE_STOP;
            m.releaseLocks = releaseExclusiveMode;
            m.keepOutput = realStop;

            getMediaProvider().messageQueue.offer(m);

        }

        /**
         * Sends a pause message to the playback controller.
         */
        public void pause(boolean releaseLocks) {
            PlaybackController.PlaybackMessage m = new PlaybackController.PlaybackMessage();
            m.type = PlaybackController.MessageType.MESSAGE_TYPE_PAUSE;
            m.releaseLocks = releaseLocks;

            getMediaProvider().messageQueue.offer(m);
        }

        /**
         * Returns whether the playback controller is playing
         */
        public boolean isPlaying3() {
            if (audioThread != null)
                return audioThread.isPlaying();
            else
                return false;
        }

        /**
         * Returns the current playback position in milliseconds.
         */
        public long getPosition() {
            // Returns 0 whenever the service is active or there is no audio server. The engine
            // position is used only while the server reports playing.
            if (audioServer != null && !isActive) {
                if (audioServer.isPlaying())
                    return audioServer.getCurrentPosition();
                else
                    return audioThread.getPosition();
            } else
                return 0;
        }

        /**
         * Moves the media to specified time position in milliseconds.
         */
        public long seek(long whereto) {
            PlaybackController.PlaybackMessage m = new PlaybackController.PlaybackMessage();
            m.type = PlaybackController.MessageType.MESSAGE_TYPE_SEEK;
            m.seekPosition = whereto;
            isInBackground = true;
            getMediaProvider().messageQueue.offer(m);

            return whereto;
        }

        /**
         * Sets the playback position in milliseconds.
         */
        void setPosition(long position) {
            audioThread.setPosition(position);
        }

        /**
         * Returns the duration of the file.
         */
        public long duration() {
            if (audioServer != null && !isActive) {
                if (getOutputMode() == 6) {
                    // For this playback type the duration comes from the current queue item
                    ESDTrackInfo ti = queue.getCurrentTrackInfo();
                    // The track duration is in seconds and is converted to milliseconds, so 245.5
                    // becomes 245500. The cast truncates any remaining fraction.
                    if (ti != null)
                        return (long) (ti.getDuration() * 1000.0);
                    else
                        return 0;

                } else
                    return audioServer.getTotalLengthMillisecondsOfCurrentTrack();
            } else
                return 0;
        }

        /**
         * Registers the completion listener
         */
        public void registerCompletionListener() {
            // The listener is not attached while paused or while the service is active, so
            // completions in those states are not delivered here.
            if (audioServer != null && !paused && !isActive) { // don't register when paused
                audioServer.setOnCompletionListener(listener);
            }
        }

        /**
         * Set the data source
         *
         * @return True if successful, otherwise false
         */
        public boolean openTrack(MediaQueue.QueueItem item, IStreamProvider streamProvider, boolean restart) {
            try {

                boolean start = false;
                // The position is reset even when the method then returns false, for example
                // because the service is active or paused.
                if (restart) {
                    setPosition(0);
                }

                if (isActive) {
                    return false;
                }

                // A paused player never loads a new source. The caller has to clear paused first.
                if (audioServer == null || item == null || paused) {
                    Logger.logError("setDataSource: audioServer was null, path = " + item.trackInfo.getFileName());
                    return false;
                }

                // isStopping stays true from here until the song message has been queued, which
                // covers the abort of the active decoder below.
                isStopping = true;

                // The active decode is aborted only on restart, and only then does the message
                // carry start = true.
                if (restart) {
                    if (!isActive) {
                        // Abort current decoding
                        Progress.appendLog("setDataSource: abortDecodeOfActiveDecoder");
                        audioServer.getFileQueue().abortDecodeOfActiveDecoder();
                        Progress.appendLog("abortDecodeOfActiveDecoder done");
                        start = true;
                    }
                }

                boolean gapless = false;

                boolean crossfade = false;

                DsdOutputMode fileLoader = DsdOutputMode.LLLL_RRRR;

                int midx = AudioPlayer.getDriverMethod(PreferenceManager.getDefaultSharedPreferences(MediaPlaybackService.this), MediaPlaybackService.this);
                int dsdMode = getDsdMode(item.trackInfo.getSampleRate());

                // Gapless is on for any DSD mode above 0 when bitPerfect, or when output method 1
                // is used without bitPerfect.
                if (dsdMode > 0 && bitPerfect)
                    gapless = true;

                AudioManager myAudioManager = audioManager;
                {
                    if (midx == 1 && !bitPerfect) {
                        if (dsdMode > 0) {
                            gapless = true;
                        }
                    }
                }
                boolean replayGain = canPlayAtTrackRate(item.trackInfo);

                if (bitPerfect || midx == 1) {

                    // Pick the native DSD output mode for devices that support it
                    if (dsdMode == 2) {
                        crossfade = true;

                        if (midx == 1) {

                            if (gapless && !bitPerfect) {
                                String model = android.os.Build.MODEL;
                                if ((model.startsWith("X5") || model.startsWith("X7")) && android.os.Build.BRAND.contentEquals("FiiO"))
                                    fileLoader = DsdOutputMode.LRLR_LRLR;
                                else if (AudioPlayer.isFiiOM() || AudioPlayer.hasVendorNativeDsd() || AudioPlayer.isShanling() || AudioPlayer.isTempotecMQA())
                                    fileLoader = DsdOutputMode.LRLR_LRLR;
                                // Checked after the model and vendor tests so that its output mode
                                // overrides theirs.
                                if (AudioPlayer.isQtiFiiO()) {
                                    Progress.appendLog("Native DSD new FiiO");
                                    fileLoader = DsdOutputMode.LLRR_LLRR;
                                }
                            }
                        }

                    }
                }

                // Update options if necessary
                if (gapless && bitPerfect)
                    audioServer.setUSBAudioOptions(isForce1PPT(), isForce16BitUsbAudio(), getVolumeControlMode() == 1,
                            isNoFeedbackTransfers(), isTweak2Enabled(), false, getAltSettingZeroAfterStop(), 0, isTweak3Enabled(), getUsbAudioOptionFlags());

                if (!isActive) {
                    // DoP is set from the local crossfade flag, which is true only for dsdMode 2
                    // with bitPerfect or output method 1. The message's own crossfade field comes
                    // from isHqDsdConversion instead.
                    audioServer.getFileQueue().setNativeDSD(crossfade);
                    PlaybackController.QueueSongMessage m = new PlaybackController.QueueSongMessage();
                    m.type = PlaybackController.MessageType.MESSAGE_TYPE_QUEUE_SONG;
                    m.trackInfo = item.trackInfo;
                    m.gapless = gapless;
                    m.crossfade = isHqDsdConversion();
                    m.replayGain = replayGain;
                    m.streamProvider = streamProvider;
                    m.preload = myAudioManager.isWiredHeadsetOn();
                    m.fileLoader = fileLoader;
                    // This is the thread that will wait on resultQueue below.
                    m.loaderThread = Thread.currentThread();
                    m.resultQueue = new LinkedBlockingQueue<Boolean>();
                    m.reset = restart;
                    m.start = start;
                    m.local = library.isLocal();
                    // The network chunk size is the default. Samba share and wifi stream sources
                    // always get 512. Radio station and playlist URL sources are capped at 64, so 128
                    // becomes 64 and 32 stays 32. The first matching instanceof branch wins.
                    int retryCount = getNetworkChunkSize();
                    if (item.model instanceof SambaShareProvider || item.model instanceof WifiStreamProvider)
                        retryCount = 512;
                    else if (item.model instanceof RadioStationModel || item.model instanceof PlaylistUrlResolver) {
                        if (retryCount > 64)
                            retryCount = 64;
                    }

                    m.retryCount = retryCount;

                    // Check for LG V30/G8 on Android 10 so we can warn the user
                    try {

                        String path = item.trackInfo.getFileName();

                        // The warning applies only to the two models checked, on SDK levels above
                        // 28, with output method 1 and without bitPerfect. The extension test is
                        // case-insensitive and covers .dff, .dsf and .iso.
                        if (((AudioPlayer.isLGV30() || AudioPlayer.isLGG8()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.P && midx == 1 && !bitPerfect &&
                                (path.toLowerCase().endsWith(".dff") || path.toLowerCase().endsWith(".dsf") || path.toLowerCase().endsWith(".iso")))) {
                        {
                                ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
                                if (activity != null)
                                    ErrorReporter.showTitledTextBlockOnce(activity, "DSDLGAndroid10", getString(StringRes.dsdLgAndroid10Message), "Info");
                            }
                        }
                    } catch (Exception ex) {
                        Progress.logE("DSD msg on LG with Android 10 exception", ex);
                    }

                    getMediaProvider().messageQueue.offer(m);
                    isStopping = false;
                    // Blocks the calling thread for up to 20 seconds waiting for the controller's
                    // answer. A null result means no answer came in time, and the method reports
                    // failure. The message is not taken back off the queue.
                    Boolean result = m.resultQueue.poll(20, TimeUnit.SECONDS);
                    if (result == null) {
                        Progress.appendErrorLog("Result was null in poll! " + m.type);
                        return false;
                    } else {
                        // The user is told about the failure only when the activity exists and the
                        // source is a RadioStationModel or PlaylistUrlResolver.
                        if (result == Boolean.FALSE) {
                            if (ScreenSlidePagerActivity.m_activity != null) {
                                if (item.model instanceof RadioStationModel || item.model instanceof PlaylistUrlResolver)
                                    Progress.showMessage(getString(StringRes.playbackFailedMessage));
                            }
                        }
                        return result.booleanValue();
                    }

                } else {
                    isStopping = false;
                }
                return false;
            } catch (Exception ex) {
                Progress.logMessage("Exception in setDataSource " + ex);
            }
            return false;
        }

        /**
         * Returns whether the given file is the current file player or not
         */
        public boolean isCurrentFile(String path) {
            if (!isActive && audioServer != null) {
                // The file name has to match the given path exactly, including case.
                if (audioServer.getFileQueue() != null && audioServer.getFileQueue().getCurrent() != null && audioServer.getFileQueue().getCurrent().getFileName().contentEquals(path))
                    return true;
                else
                    return false;
            } else
                return false;
        }

        /**
         * Returns whether the media player currently has a data source
         * that was set at some point in the past
         */
        public boolean isInitialized() {
            if (!isActive && audioServer != null) {
                if (audioServer.getFileQueue() != null && audioServer.getFileQueue().getCurrent() != null)
                    return true;
                else
                    return false;
            } else
                return false;
        }
    }

    private class AlbumListCallback extends ResultCallback<ESDAlbum> {
        List<MediaBrowserCompat.MediaItem> items;

        AlbumListCallback(List<MediaBrowserCompat.MediaItem> items) {
            this.items = items;
        }

        @Override
        public void onResult(ArrayList<ESDAlbum> list) {
            try {
                for (int i = 0; i < list.size(); i++) {
                    final ESDAlbum album = list.get(i);
                    // Add a browsable item once the album art is loaded
                    ImageLoadTask.loadAlbumCover(library, list.get(i).getID(), MediaPlaybackService.this, new AppUtils.ArtworkCallback() {
                        @Override
                        public void onArtworkReady(Bitmap bitmap) {
                            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                                    .setTitle(album.getTitle()).setSubtitle(album.getArtist()).setIconBitmap(bitmap).setMediaId(albumIdPrefix + "||" + album.getID()).build(), 1);
                            items.add(item);
                        }
                    });
                }
            } catch (Exception ex) {
                Progress.logE("MediaAlbumCallback", ex);
            }
        }
    }
}
