package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.media.MediaBrowserServiceCompat;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.IntVector;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.util.ArrayList;
import java.util.Vector;

public class MediaPlaybackService extends MediaBrowserServiceCompat {

    public SharedPreferences preferences;
    public MultiPlayer multiPlayer;
    PlaybackController audioThread;
    public boolean isActive = false;
    public LibraryDatabase library;
    public MediaQueue queue;
    AudioManager audioManager;
    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;
    public boolean paused = false;
    private AudioFocusRequest audioFocusRequest = null;
    private boolean wasPlaying = false;
    PlaybackType playbackType = PlaybackType.PT_NONE;
    AudioPlayer audioPlayer;
    private int currentIndex = -1;
    private boolean notificationShown = false;
    boolean bitPerfect = false;
    AudioServer audioServer = null;
    private long lastCheckTime = 0;

    public int getBufferSize() {
        String bufferSizeString = PreferenceManager.getDefaultSharedPreferences(this).getString("BufferSize", "-200");
        int bufferSize;
        try {
            bufferSize = Integer.parseInt(bufferSizeString);
        } catch (Exception ex) {
            LogUtil.logError("Exception in getBufferSize()!");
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

    void releaseSession() {
        queue.releaseSession(this);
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
     * Output type 6 always gives mode 3. Without bit-perfect output it is mode 1, or 0 when a
     * bit-perfect mode is set. Otherwise the volume control mode is used, except that 1 becomes 0
     * when a bit-perfect mode is set.
     */
    int getPlayMode() {
        int playMode;

        int val = getVolumeControlMode();

        if (getOutputType() == 6) {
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

        int sampleRateMode = AudioPlayer.getSampleRateMode(preferences, this);
        // Only mode 1 means FIXED; every other value maps to ADAPTIVE.
        if (sampleRateMode == 1) {
            audioServer.setSampleRateMode(AudioServer.SampleRateMode.FIXED);
        } else {
            audioServer.setSampleRateMode(AudioServer.SampleRateMode.ADAPTIVE);
        }

        Vector<Integer> sampleRates = AudioPlayer.getAllowedSampleRates(this, sampleRateMode == 1);
        IntVector sampleRateVector = new IntVector();
        sampleRateVector.addAll(sampleRates);
        audioServer.setAllowedSampleRates(sampleRateVector);
    }

    public int getServerValue() {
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
            logDebug("Play silence");
            audioPlayer.playSilence(true, this, false);
        }

        if (Build.VERSION.SDK_INT >= 26) {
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
        if (multiPlayer != null && multiPlayer.hasDataSource()) {
            long duration = multiPlayer.getDuration();
            // Move on to the next track when playback starts near the end of the current one
            if (queue.repeatMode != 1 && duration > 2000 && multiPlayer.getPosition() >= duration - 2000) {
                playNextTrack(true);
            }
            multiPlayer.play();
        } else if (queue.getQueueSize() > 0 && !isActive) {
            if ((audioServer != null) && (audioServer.getFileQueue() != null) && audioServer.getFileQueue().isLimitReached()) {
                if (AppConfig.instance.isDemo()) {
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
        queue.setQueueAndShuffle(this, trackInfoList, false, MediaQueue.PlayOrderAction.SHUFFLE_ACTION_FOLLOW_PREFS);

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

    enum PlaybackType {
        PT_NONE,
        PT_ANDROID,
        PT_ALSA,
        PT_USB
    }
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Message 4 carries the focus change in arg1, so focus changes are handled on the
            // handler's thread rather than on the caller's.
            focusHandler.obtainMessage(4, focusChange, 0).sendToTarget();
        }
    };
    String rootId = "UAPP_ROOT";
    String searchSupportedKey = "android.media.browse.SEARCH_SUPPORTED";
    String playlistsRootId = "ROOT_PLAYLISTS";
    String artistIdKey = "ARTIST_ID";
    String playlistIdKey = "PLAYLIST_ID";
    String foldersIdKey = "FOLDERS_ID";
    String tidalNewTrackId = "TIDAL_NEW_TRACK";
    String tidalStaffPicksId = "TIDAL_STAFF_PICKS_NEW_TRACKS";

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
        if (library != null && library.isRestorePending()) {
            setPlaybackMessage(getString(StringIds.playbackMessage));
        }

        return new BrowserRoot(rootId, extras);
    }

    void ensureCastHandler() {
        // The handler is created on the first call and reused after that.
        if (castHandler == null)
            castHandler = new CastHandler(this);
    }

    public boolean isServerRunning() {
        return audioServer.isAudioDevicePresentForLinux();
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

}
