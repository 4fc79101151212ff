package com.talridex.usbaudioplayershared;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.media.MediaBrowserServiceCompat;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDPlayList;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Media browser service that serves the library, folder, Tidal and Veltabex trees to browser clients.
 * Every node is named by a string media ID. Fixed nodes use one of the constant IDs below.
 * Parameterised nodes use a key followed by fields separated by "||", and onLoadChildren turns
 * that ID back into a query.
 */
public class MediaPlaybackService extends MediaBrowserServiceCompat {
    TidalDatabase tidalDatabase;
    public MediaQueue mediaQueue;
    public LocalDatabase library;
    private PlaybackStateCompat.Builder stateBuilder;
    PlaybackHelper playbackHelper;
    public boolean serviceInUse = false;
    private long lastActionTime = 0L;
    public CastHandler castHandler = null;
    public UPnPHandler upnpHandler = null;
    boolean initialized = false;
    public boolean supposedToBePlaying = false;
    public boolean pausedByFocusLoss = false;
    private AudioFocusRequest audioFocusRequest = null;
    PlayerType playerType = PlayerType.PT_NONE;
    WifiManager.WifiLock wifiLock = null;
    private final MediaAppWidgetProvider appWidgetProvider = MediaAppWidgetProvider.getInstance();
    boolean foregroundStarted = false;
    boolean stopRequested = false;
    private boolean queueRestored = false;
    private FileBrowser fileBrowser = null;
    private String lastErrorMessage = "";
    boolean queueLoaded = false;
    /**
     * Audio focus changes are not handled here. They are posted to playerHandler as message 4,
     * with the focus change value in arg1, so they are processed on that handler's thread in order
     * with its other messages.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            MediaPlaybackService.this.playerHandler.obtainMessage(4, focusChange, 0).sendToTarget();
        }
    };
    private final Handler handler2 = new Handler();
    boolean browserConnected = false;

    /**
     * The fixed IDs below are matched with equals. The key IDs further down are matched with
     * startsWith, so no new key may be a prefix of an existing one unless its branch is tested
     * first. With the current values none of them overlaps another.
     */
    String rootId = "UAPP_ROOT";
    String emptyRootId = "UAPP_ROOT_EMPTY";
    String emptyItemId = "UAPP_ITEM_EMPTY";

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

    /**
     * Key IDs take the form "KEY||value". Branches that read a single value strip the key plus the
     * two separator characters, so "ALBUM_ID||17" yields "17".
     */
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
    String tidalMixIdKey = "TIDAL_MIX_ID";

    String veltabexMyTracksId = "VELTABEX_MY_TRACKS";
    String veltabexMyAlbumsId = "VELTABEX_MY_ALBUMS";
    String veltabexMyPlaylistsId = "VELTABEX_MY_PLAYLISTS";
    String veltabexPlaylistsId = "VELTABEX_PLAYLISTS";

    String veltabexAlbumIdKey = "VELTABEX_ALBUM_ID";
    String veltabexPlaylistIdKey = "VELTABEX_PLAYLIST_ID";

    /**
     * Holds the queue items behind the last listing that contained playable entries. Its order
     * follows the playable items of that listing. Branches either clear and refill it or replace
     * it with the list their callback received.
     */
    ArrayList<MediaQueue.QueueItem> currentQueue = new ArrayList<>();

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
            if (library != null && library.isBusy()) {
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
                VeltabexManager qm = VeltabexManager.getInstance(this);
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
                                String title = esdPlayLists.get(i).getName();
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
                ArrayList<FileEntry2> folders = fileBrowser.getTopLevelEntries2();
                for (int i = 0; i < folders.size(); i++) {
                    // Only directories are listed at the top level; plain files at this level are
                    // skipped.
                    if (!folders.get(i).isDirectory)
                        continue;

                    // The ID layout is FOLDERS_ID||FILE||path for plain paths and
                    // FOLDERS_ID||SAF||path||documentId||treeUri for storage-framework folders.
                    // The child branch reads these fields back by position.
                    String uriStr = foldersIdKey + "||" + (folders.get(i).isSaf ? "SAF": "FILE") + "||" + folders.get(i).path;
                    if (folders.get(i).isSaf) {
                        uriStr += "||" + folders.get(i).documentId;
                        uriStr += "||" + folders.get(i).treeUri.toString();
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
                VeltabexManager qm = VeltabexManager.getInstance(this);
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
                esdPlayList.setName(splits[2]);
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
                        fileBrowser.browseTo(new File(path), new ResultCallback<FileEntry2>() {
                            @Override
                            public void onResult(ArrayList<FileEntry2> files) {
                                try {
                                    // Only files are added to the queue and directories are not.
                                    // When a folder mixes both, a position in currentQueue does
                                    // not match the same position in mediaItems.
                                    currentQueue.clear();
                                    for (int i = 0; i < files.size(); i++) {
                                        // Child entries keep the FOLDERS_ID||FILE layout, so
                                        // opening a subfolder runs this branch again with that
                                        // subfolder's path.
                                        String finalUriStr = foldersIdKey + "||FILE" + "||" + files.get(i).path;

                                        if (files.get(i).isDirectory) {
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
                                            esdTrackInfo.setFileName(files.get(i).path);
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
                        fileBrowser.browseToSaf(path, name, uri, new ResultCallback<FileEntry2>() {
                            @Override
                            public void onResult(ArrayList<FileEntry2> files) {
                                try {
                                    currentQueue.clear();
                                    for (int i = 0; i < files.size(); i++) {
                                        // The ID layout for SAF children is
                                        // FOLDERS_ID||SAF||path||documentId||treeUri. This keeps
                                        // child folders inside this branch when they are opened.
                                        String finalUriStr = foldersIdKey + "||SAF" + "||" + files.get(i).path;
                                        finalUriStr += "||" + files.get(i).documentId;

                                        // When there is no tree URI, the ID ends with an empty
                                        // last field.
                                        if (files.get(i).treeUri != null)
                                            finalUriStr += "||" + files.get(i).treeUri.toString();
                                        else
                                            finalUriStr += "||";

                                        if (files.get(i).isDirectory) {
                                            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                                    .setTitle(files.get(i).title)
                                                    .setIconBitmap(fileBrowser.getFolderIcon())
                                                    .setMediaId(finalUriStr)
                                                    .build();
                                            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                            mediaItems.add(item);
                                        } else {
                                            ESDTrackInfo esdTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                            esdTrackInfo.setFileName(files.get(i).path);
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
                ListProvider<MediaQueue.QueueItem> loader = null;
                if (parentMediaId.startsWith(tidalNewTrackId))
                    loader = tidalDatabase.trackProviderByQuery("new", TrackListAdapter.getTrackImageWidth(this));
                else if (parentMediaId.startsWith(tidalStaffPicksId))
                    loader = tidalDatabase.trackProviderByQuery("recommended", TrackListAdapter.getTrackImageWidth(this));
                else if (parentMediaId.startsWith(tidalTopTracksId))
                    loader = tidalDatabase.trackProviderByQuery("top", TrackListAdapter.getTrackImageWidth(this));
                else if (parentMediaId.startsWith(tidalMyTracksId))
                    loader = tidalDatabase.getTrackSortProvider();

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
                ListProvider<ESDAlbum> loader = tidalDatabase.getAlbumSortProvider(-1);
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
                ListProvider<ESDPlayList> loader = tidalDatabase.getPlaylistSortProvider(-1);
                if (loader != null) {
                    loader.load(new ResultCallback<ESDPlayList>() {
                        @Override
                        protected void onResult(ArrayList<ESDPlayList> results) {
                            try {
                                for (int i = 0; i < results.size(); i++) {
                                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                            .setTitle(results.get(i).getName())
                                            .setMediaId(tidalPlaylistIdKey + "||" + results.get(i).getID() + "||" + results.get(i).getName())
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
                                        .setTitle(results.get(i).getName())
                                        .setMediaId(tidalMixIdKey + "||" + results.get(i).getID() + "||" + results.get(i).getName())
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
                tidalDatabase.getTracksOfMix(idStr, new ResultCallback<MediaQueue.QueueItem>() {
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
                ListProvider<MediaQueue.QueueItem> loader = VeltabexManager.getInstance(this).getFavouriteElementsProvider();
                DebugLog.logVerbose("getFavouriteElementsProvider");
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
                                DebugLog.logVerbose("getFavouriteElementsProvider i_tracks = " + results.size());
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
                ListProvider<ESDAlbum> loader = VeltabexManager.getInstance(this).getFavouriteAlbumsProvider();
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
                VeltabexManager.getInstance(this).getTracksOfAlbum(idStr, new ResultCallback<MediaQueue.QueueItem>() {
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
                VeltabexManager.getInstance(this).getUserPlaylists(0,  new ArrayList<ESDPlayList>(), new ResultCallback<ESDPlayList>() {
                    @Override
                    protected void onResult(ArrayList<ESDPlayList> results) {
                        try {
                            for (int i = 0; i < results.size(); i++) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(results.get(i).getName())
                                        .setMediaId(veltabexPlaylistIdKey + "||" + results.get(i).getID() + "||" + results.get(i).getName())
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

                VeltabexManager.getInstance(this).fetchPlaylistTracks(esdPlaylist, new ResultCallback<MediaQueue.QueueItem>() {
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
                ListProvider<ESDPlayList> loader = VeltabexManager.getInstance(this).getFavoritePlaylistsLoader();
                if (loader != null) {
                    loader.load(new ResultCallback<ESDPlayList>() {
                        @Override
                        protected void onResult(ArrayList<ESDPlayList> results) {
                            try {
                                for (int i = 0; i < results.size(); i++) {
                                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                            .setTitle(results.get(i).getName())
                                            .setMediaId(veltabexPlaylistIdKey + "||" + results.get(i).getID() + "||" + results.get(i).getName())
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

}
