package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import androidx.media.MediaBrowserServiceCompat;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDPlayList;
import com.talridex.usbplayernative.ESDTrackInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Service which maintains the state of the playback and a queue of songs that we would like to
 * play
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat {
    AudioManager audioManager;
    private ComponentName componentName;
    MediaSessionCompat mediaSession;
    TidalDatabase tidalDatabase = null;

    public MediaQueue queue;

    public LibraryDatabase library;

    /**
     * The multiplayer instance
     */
    public MultiPlayer multiPlayer = null;

    AudioOutput audioOutput = null;

    public boolean isActive = false;

    private long idleStartTime = 0;

    private FinishedCallback callback = null;

    private boolean wasPlaying = false;

    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;

    boolean initialized = false;

    public boolean paused = false;

    public volatile boolean isStopping = false;

    AudioFocus.AudioFocusHelper audioFocusHelper = null;
    private AudioFocusRequest audioFocusRequest = null;

    private RootAccessState playbackSource = RootAccessState.SU_UNKNOWN;

    private boolean autoPlay = false;

    boolean bitPerfect = false;

    AudioServer audioServer = null;

    int clickCount = 0;

    private final Handler handler = new Handler();
    boolean autoPlay2 = false;

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            focusHandler.obtainMessage(4, focusChange, 0).sendToTarget();
        }
    };

    boolean gapless = false;

    private final Vector<BrowseItem> activeLoaders = new Vector<>();

    private final IBinder binder = new LocalBinder(this);

    String emptyItemId = "UAPP_ITEM_EMPTY";

    //create MediaBrowser Service
    String mostPlayedAlbumsRootId = "ROOT_MOST_PLAYED_ALBUMS";
    String albumsRootId = "ROOT_ALBUMS";
    String artistsRootId = "ROOT_ARTISTS";
    String artistIdKey = "ARTIST_ID";
    String trackIdKey = "TRACK_ID";
    String foldersIdKey = "FOLDERS_ID";

    String tidalMyMixesId = "TIDAL_MY_MIXES";

    ArrayList<MediaQueue.QueueItem> currentQueue = new ArrayList<>();

    private void updateQueue(String category, String query, List<FileEntry2> queueTracks) {
        AlbumItem theQueueItem = (AlbumItem) activeLoaders.get(13);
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
            setSessionToken(mediaSession.c());
            mediaSession.j(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            MediaMetadataCompat meta = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentTrackTitle())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getCurrentArtist())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getCurrentAlbum())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, getCurrentAlbumArtist()).build();
            mediaSession.setMetadata(meta);

            if (componentName == null) {
                componentName = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
                audioManager.registerMediaButtonEventReceiver(componentName);
            }
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(componentName);

            PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_MUTABLE);

            mediaSession.k(mbrIntent);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                long lastMediaButtonTime = 0;

                @Override
                public void A() {
                    clearQueue();
                }

                @Override
                public void j(String playFromMediaId, Bundle extras) {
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
                                                    .i(currentQueue.get(j).trackInfo.getTitle())
                                                    .h(currentQueue.get(j).trackInfo.getAlbum())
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
                                                    .i(currentQueue.get(j).trackInfo.getTitle())
                                                    .h(currentQueue.get(j).trackInfo.getAlbum())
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
                public void z() {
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
                                    clearQueue();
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
                public void i() {
                    if (bitPerfect)
                        setPlaybackToRemote();
                    startPlayback();
                }

                @Override
                public void h() {
                    pausePlayback();
                }

                @Override
                public void B(long id) {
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
                public void s(long position) {
                    seekTo(position);
                }

                @Override
                public void m() {
                    try {
                        pausePlayback();
                        updatePlaybackState();
                    } catch (Exception ex) {
                        Progress.logE("onPrepare", ex);
                    }
                }

                @Override
                public void e(String action, Bundle extras) {
                    if ("com.talridex.usbaudioplayerpro.REPEAT_TRACK".equals(action)) {
                        try {
                            int currentRepeatState = getQueueMode();
                            if (currentRepeatState == 0)
                                setQueueMode(2);
                            else if (currentRepeatState == 2) {
                                setQueueMode(1);
                                if (isQueueShuffle())
                                    setQueueShuffle(false);
                            } else
                                setQueueMode(0);
                        } catch (Exception ex) {
                            Progress.logE("onCustomAction", ex);
                        }
                        updatePlaybackState();
                    } else if ("com.talridex.usbaudioplayerpro.SHUFFLE".equals(action)) {
                        try {
                            setQueueShuffle(!isQueueShuffle());

                            if (isQueueShuffle() && getQueueMode() != 0) {
                                setQueueMode(0);
                            }
                        } catch (Exception ex) {
                            Progress.logE("onCustomAction", ex);
                        }

                        updatePlaybackState();
                    }
                }

                @Override
                public void C() {
                    stopService();
                }

                @Override
                public void k(String query, Bundle extras) {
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
                            releaseAudioServer(false);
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

            mediaSession.g(true);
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
        library.getTracksOfPlaylist(playlist, new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> queueItems) {
                queueAndPlayTracks(queueItems);
            }
        }, 0);
    }

    private void queueAndPlayTracks(ArrayList<MediaQueue.QueueItem> queueItems) {
        try {
            if (queueItems.size() > 0) {
                releaseAudioServer(false);
                List<MediaSessionCompat.QueueItem> queueItemsSession = new ArrayList<>();
                ArrayList<MediaQueue.QueueItem> trackItems = new ArrayList<>();
                for (int i = 0; i < queueItems.size(); i++) {
                    if (queueItems.get(i).trackInfo.getDatabaseNr() == 1) {
                        queueItemsSession.add(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder()
                                .i(queueItems.get(i).trackInfo.getTitle())
                                .h(queueItems.get(i).trackInfo.getAlbum())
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

}
