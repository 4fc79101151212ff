package com.talridex.usbaudioplayershared;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import androidx.media.MediaBrowserServiceCompat;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.DsdOutputMode;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MediaPlaybackService extends MediaBrowserServiceCompat {

    AudioManager audioManager;

    public MediaQueue queue;
    public LibraryDatabase library;

    public MultiPlayer player;

    PlaybackController audioThread;

    public boolean isActive = false;

    private long idleStartTime = 0;

    private FinishedCallback callback = null;

    private boolean started = false;

    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;

    boolean initialized = false;

    public boolean paused = false;

    public boolean isInBackground = false;

    public volatile boolean isStopping = false;

    PowerManager.WakeLock wakeLock = null;

    private boolean exclusiveLocked = false;

    private final MediaAppWidgetProvider widgetProvider = MediaAppWidgetProvider.getInstance();

    private AudioDeviceRemovalCallback deviceCallback = null;

    boolean bitPerfect = false;

    /**
     * Audio server for playback
     */
    AudioServer audioServer = null;

    UsbDeviceManager usbDeviceManager = null;

    private long lastUpdateTime = 0;

    private SettingsObserver settingsObserver = null;

    private long lastCheckTime = 0;

    String emptyRootId = "UAPP_ROOT_EMPTY";
    String albumArtistsRootId = "ROOT_ALBUM_ARTISTS";
    String playlistsRootId = "ROOT_PLAYLISTS";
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
                    DebugLog.logError("Exception in onCompletion: " + e);
                }
            }

            public void onCompletionWithStopAndGo(ESDTrackInfo current, ESDTrackInfo next, String lastRequestedUri, String lastRequestedType) {
                try {
                    retries = 0; // reset here
                    onCompletionWithStopAndGoImpl(current, next, lastRequestedUri, lastRequestedType, false);
                } catch (Exception e) {
                    DebugLog.logError("Exception in onCompletionWithStopAndGoImpl: " + e);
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
                                            DebugLog.logVerbose("Was playing in retry, so stop trying");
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
                                    DialogHelper.showMessage(ScreenSlidePagerActivity.m_activity, StringRes.retryingPlayback);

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
        public long getDuration() {
            if (audioServer != null && !isActive) {
                if (getPlaybackType() == 6) {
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
        public boolean setDataSource(MediaQueue.QueueItem item, IStreamProvider streamProvider, boolean restart) {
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
                    DebugLog.logError("setDataSource: m_audioServer was null, path = " + item.trackInfo.getFileName());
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

                DsdOutputMode fileLoader = DsdOutputMode.DEFAULT;

                int midx = AudioPlayer.getOutputMethod(PreferenceManager.getDefaultSharedPreferences(MediaPlaybackService.this), MediaPlaybackService.this);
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
                                    fileLoader = DsdOutputMode.NATIVE_DSD;
                                else if (AudioPlayer.hasFiiONativeDsd() || AudioPlayer.hasVendorNativeDsd() || AudioPlayer.isShanling() || AudioPlayer.isTempotecMQA())
                                    fileLoader = DsdOutputMode.NATIVE_DSD;
                                // Checked after the model and vendor tests so that its output mode
                                // overrides theirs.
                                if (AudioPlayer.isNewFiiO()) {
                                    Progress.appendLog("Native DSD new FiiO");
                                    fileLoader = DsdOutputMode.NATIVE_DSD_FIIO;
                                }
                            }
                        }

                    }
                }

                // Update options if necessary
                if (gapless && bitPerfect)
                    audioServer.setUSBAudioOptions(isForce1PPT(), isForce16BitUsbAudio(), getVolumeControlMode2() == 1,
                            isNoFeedbackTransfers(), isTweak2Enabled(), false, isLowLatencyMode(), 0, isTweak3Enabled(), getBufferDepth());

                if (!isActive) {
                    // DoP is set from the local crossfade flag, which is true only for dsdMode 2
                    // with bitPerfect or output method 1. The message's own crossfade field comes
                    // from isHqDsdConversion instead.
                    audioServer.getFileQueue().setDoP(crossfade);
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
                    // The network chunk size is the default. Local file and wifi stream sources
                    // always get 512. FileItem and FolderItem sources are capped at 64, so 128
                    // becomes 64 and 32 stays 32. The first matching instanceof branch wins.
                    int retryCount = getNetworkChunkSize();
                    if (item.source instanceof LocalFileItem || item.source instanceof WifiStreamProvider)
                        retryCount = 512;
                    else if (item.source instanceof FileItem || item.source instanceof FolderItem) {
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
                        if (((AudioPlayer.isLGV30() || AudioPlayer.isLGG8()) && Build.VERSION.SDK_INT > 28 && midx == 1 && !bitPerfect &&
                                (path.toLowerCase().endsWith(".dff") || path.toLowerCase().endsWith(".dsf") || path.toLowerCase().endsWith(".iso")))) {
                        {
                                ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
                                if (activity != null)
                                    DialogHelper.showInfoDialog(activity, "DSDLGAndroid10", getString(StringRes.dsdLgAndroid10Message), "Info");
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
                        // source is a FileItem or FolderItem.
                        if (result == Boolean.FALSE) {
                            if (ScreenSlidePagerActivity.m_activity != null) {
                                if (item.source instanceof FileItem || item.source instanceof FolderItem)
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
                if (audioServer.getFileQueue() != null && audioServer.getFileQueue().getCurrentTrack() != null && audioServer.getFileQueue().getCurrentTrack().getFileName().contentEquals(path))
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
        public boolean hasDataSource() {
            if (!isActive && audioServer != null) {
                if (audioServer.getFileQueue() != null && audioServer.getFileQueue().getCurrentTrack() != null)
                    return true;
                else
                    return false;
            } else
                return false;
        }
    }

    private class MediaAlbumCallback extends ResultCallback<ESDAlbum> {
        List<MediaBrowserCompat.MediaItem> items;

        MediaAlbumCallback(List<MediaBrowserCompat.MediaItem> items) {
            this.items = items;
        }

        @Override
        public void onResult(ArrayList<ESDAlbum> list) {
            try {
                for (int i = 0; i < list.size(); i++) {
                    final ESDAlbum album = list.get(i);
                    // Add a browsable item once the album art is loaded
                    AlbumArtLoader.loadArt(library, list.get(i).getId(), MediaPlaybackService.this, new ImageCache.BitmapListener() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                                    .i(album.getTitle()).h(album.getArtist()).setIconBitmap(bitmap).setMediaId(albumIdPrefix + "||" + album.getId()).build(), 1);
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
