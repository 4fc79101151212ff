package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.talridex.qobuzapi.beans.Album;
import com.talridex.qobuzapi.beans.AlbumDetails;
import com.talridex.qobuzapi.beans.Albums;
import com.talridex.qobuzapi.beans.Artist;
import com.talridex.qobuzapi.beans.ArtistDetails;
import com.talridex.qobuzapi.beans.Genre;
import com.talridex.qobuzapi.beans.PlaylistTracks;
import com.talridex.qobuzapi.beans.VeltabexPlaylist;
import com.talridex.qobuzapi.beans.VeltabexResponse;
import com.talridex.qobuzapi.beans.Track;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDGenre;
import com.talridex.usbplayernative.ESDPlayList;
import com.talridex.usbplayernative.ESDTrackInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/** Data source backed by the Veltabex web API.
 */
public class LocalDatabase implements LibraryProvider {

    private static LocalDatabase instance = null;

    private static Context context = null;
    private final String unusedText = "";
    protected static final String appId = StorageFileUtils.xorString("", '\u000b');
    protected static final String requestSecret = StorageFileUtils.xorString("", '\u0011');

    private final String authTokenKey = "veltabex_user_auth_token";

    private static boolean logResponses = false;

    private VeltabexApi api = null;
    private WeakReference<MediaPlaybackService> playbackServiceRef;

    private int pageSize = 50;

    private String userId = "", credentialId = "", deviceId = "";
    private List<Track> purchasedTracks = new ArrayList<>();
    private long lastPurchaseRefresh = 0;
    public boolean streamingReportsEnabled = false;

    private String getSelectedGenreIds() {
        if (context == null)
            return "";

        String ids = "";
        SharedPreferences settingsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedItems = settingsSharedPreferences.getString("", "");

        String[] splits = selectedItems.split("\\|");
        if (splits.length > 0) {
            for (String str : splits) {
                try {
                    int i = str.length();
                    if (i > 0) {
                        if (ids.length() > 0)
                            ids += ",";
                        int id = Integer.parseInt(str);
                        ids += id;
                    }
                } catch (Exception e) {
                    Logger.logError("Fout " + e);
                }
            }
        }

        return ids;
    }

    /**
     * Get the instance of this class
     * 
     * @return an instance of this class
     */
    public static LocalDatabase getInstance(Context ctx) {
        context = ctx;
        if (instance == null) {
            synchronized (LocalDatabase.class) {
                if (instance == null) {
                    instance = new LocalDatabase();
                }
            }
        }

        instance.refreshPurchasedIds();

        return instance;
    }

    /**
     * private constructor
     */
    private LocalDatabase() {
        clearApi();
        api = ApiHolder.createApi(getAuthToken());
        loadPageSizeFromPrefs();
    }

    /**
     * Retrieve the stored authorization token
     * @return authToken
     */
    private String getAuthToken() {
        String authToken = "";
        if (context != null) {
            final SharedPreferences settings = context.getSharedPreferences(unusedText, Context.MODE_PRIVATE);
            authToken = settings.getString(authTokenKey, unusedText);
        }

        return authToken;
    }

    /**
     * Generate a hash for a string
     * @return hex string of the hash of input
     */
    private String digestHex(String input) {
        try {
            MessageDigest msgDigest = MessageDigest.getInstance(unusedText);
            msgDigest.update(input.getBytes());
            byte[] digest = msgDigest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return unusedText;
    }

    /**
     * Clear internal VeltabexAPI
     */
    private void clearApi() {
        ApiHolder.resetApi();
        api = null;
    }

    /**
     * Update page size / limit from preferences
     */
    private void loadPageSizeFromPrefs() {
        try {
            if (context != null) {
                SharedPreferences settingsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                pageSize = settingsSharedPreferences.getInt("VeltabexPageSize", 50);
            }
        } catch (Exception ex) {
            Progress.logE("updateLimitFromPrefs", ex);
        }

    }

    /**
     * Transform a Veltabex Album to an ESDAlbum
     */
    private ESDAlbum toESDAlbum(Album album) {
        ESDAlbum albumData = ESDAlbum.createNew();

        String albumArtist = "";
        try {
            albumArtist = album.artist.name;
        } catch (Exception e) {
            Logger.logVerbose("Exception in VeltabexDatabase fillAlbum " + e);
        }
        if (albumArtist == null)
            albumArtist = "";
        albumData.setArtist(albumArtist);

        try {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(album.image.large)) {
                albumData.setArtURL(album.image.large);
            } else if (org.apache.commons.lang3.StringUtils.isNotBlank(album.image.medium)) {
                albumData.setArtURL(album.image.medium);
            } else if (org.apache.commons.lang3.StringUtils.isNotBlank(album.image.small)) {
                albumData.setArtURL(album.image.small);
            }
            if (album.artist != null && album.artist.id != null)
                albumData.setArtistID(album.artist.id);
        } catch (NullPointerException e) {
        }

        try {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(album.genre.name))
                albumData.setGenre(album.genre.name);
        } catch (NullPointerException e) {
        }

        try {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(album.id))
                albumData.setID(album.id);
        } catch (NullPointerException e) {
        }

        try {
            albumData.setNrOfTracks(album.media_count);
        } catch (NullPointerException e) {
        }

        try {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(album.image.medium)) {
                albumData.setThumbnailArtURL(album.image.medium);
            } else if (org.apache.commons.lang3.StringUtils.isNotBlank(album.image.small)) {
                albumData.setThumbnailArtURL(album.image.small);
            } else if (org.apache.commons.lang3.StringUtils.isNotBlank(album.image.thumbnail)) {
                albumData.setThumbnailArtURL(album.image.thumbnail);
            }
        } catch (NullPointerException e) {
        }

        try {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(album.title))
                albumData.setTitle(album.title);
        } catch (NullPointerException e) {
        }

        try {
            if (album.hires_streamable)
                albumData.setAudioQuality("HI_RES");
        } catch (NullPointerException e) {
        }

        try {
            int favS = album.favorited_at;
            if (favS > 0)
                albumData.setAddedAt(Long.toString(favS));

            String year = album.released_at;
            if (year != null && year.length() > 0) {
                long date = Long.parseLong(album.released_at);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(date * 1000);

                albumData.setYear(cal.get(Calendar.YEAR));
            }

        } catch (NullPointerException | NumberFormatException e) {
        }

        return albumData;
    }

    /**
     * Transform a list of Artist to a sorted list of ESDArtist 
     */
    private ArrayList<ESDArtist> toESDArtists(List<Artist> artists) {
        ArrayList<ESDArtist> esds = new ArrayList<ESDArtist>();
        for (Artist artist : artists) {
            ESDArtist esdArtist = ESDArtist.createNew();

            if (org.apache.commons.lang3.StringUtils.isNotEmpty(artist.picture)) {
                esdArtist.setArtURL(artist.picture);
            } else if (artist.image != null) {
                if (artist.image.large != null) {
                    esdArtist.setArtURL(artist.image.large);
                } else if (artist.image.extralarge != null) {
                    esdArtist.setArtURL(artist.image.extralarge);
                } else if (artist.image.medium != null) {
                    esdArtist.setArtURL(artist.image.medium);
                }
            }
            esdArtist.setID(artist.id);

            if (artist.favorited_at > 0)
                esdArtist.setAddedAt(Long.toString(artist.favorited_at));

            if (org.apache.commons.lang3.StringUtils.isNotEmpty(artist.name))
                esdArtist.setName(artist.name);

            if (org.apache.commons.lang3.StringUtils.isNotEmpty(artist.picture)) {
                esdArtist.setThumbnailArtURL(artist.picture);
            } else if (artist.image != null) {
                if (artist.image.thumbnail != null) {
                    esdArtist.setThumbnailArtURL(artist.image.thumbnail);
                } else if (artist.image.small != null) {
                    esdArtist.setThumbnailArtURL(artist.image.small);
                } else if (artist.image.medium != null) {
                    esdArtist.setThumbnailArtURL(artist.image.medium);
                }
            }

            esds.add(esdArtist);
        }

        Collections.sort(esds, new Comparator<ESDArtist>() {
            @Override
            public int compare(final ESDArtist entry1, final ESDArtist entry2) {
                String s1 = entry1.getName().toUpperCase();
                String s2 = entry2.getName().toUpperCase();

                // Strip prefix "the "
                if (s1.startsWith("THE ")) {
                    s1 = s1.substring(4);
                }

                if (s2.startsWith("THE ")) {
                    s2 = s2.substring(4);
                }

                return s1.toUpperCase().compareTo(s2);
            }
        });

        return esds;
    }

    /**
     * Transform a VeltabexPlaylist object to an ESDPlayList
     */
    private ESDPlayList toESDPlaylist(VeltabexPlaylist.Items items) {
        ESDPlayList esdPlayList = ESDPlayList.createNew();
        try {
            if (items.images150 != null && items.images150.length > 0) {
                esdPlayList.setArtURL(items.images150[0]);
                esdPlayList.setThumbnailArtURL(items.images150[0]);
            } else if (items.images300 != null && items.images300.length > 0) {
                esdPlayList.setArtURL(items.images300[0]);
                esdPlayList.setThumbnailArtURL(items.images300[0]);
            } else if (items.images != null && items.images.length > 0) {
                esdPlayList.setArtURL(items.images[0]);
                esdPlayList.setThumbnailArtURL(items.images[0]);
            }

            if (items.images300 != null && items.images300.length > 0) {
                esdPlayList.setArtURL(items.images300[0]);
            }
        } catch (NullPointerException e) {
        }

        if (items.description != null)
            esdPlayList.setDescription(items.description);
        if (items.id != null)
            esdPlayList.setID(items.id);
        if (items.name != null)
            esdPlayList.setTitle(items.name);

        return esdPlayList;
    }

    /**
     * Transform a list of Track to a list of QueueItems
     */
    private ArrayList<MediaQueue.QueueItem> toTrackInfos(List<Track> tracks, AlbumDetails album) {
        ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<>();
        for (Track track : tracks) {

            ESDTrackInfo ti = ESDTrackInfo.getNewESDTrackInfo();
            ti.setDatabaseNr(3);
            ti.setContainsEmbeddedAlbumArt(false);
            String albumArtist = unusedText;
            try {
                if (track.album != null) {
                    ti.setAlbum(track.album.title);
                    albumArtist = track.album.artist != null ? track.album.artist.name : unusedText;
                    ti.setESDAlbum(toESDAlbum(track.album));
                    ESDArtist artist = ESDArtist.createNew();
                    if (artist != null) {
                        artist.setID(track.performer.id);
                        artist.setName(track.performer.name);
                        ti.setESDArtist(artist);
                    }
                } else if (album != null) {
                    ti.setAlbum(album.title);
                    albumArtist = album.artist != null ? album.artist.name : unusedText;
                    ESDArtist artist = ESDArtist.createNew();
                    if (artist != null) {
                        artist.setID(album.artist.id);
                        artist.setName(album.artist.name);
                        ti.setESDArtist(artist);
                    }

                }
            } catch (Exception ex) {
                Progress.logE("", ex);
            }

            if (org.apache.commons.lang3.StringUtils.isNotBlank(albumArtist))
                ti.setAlbumArtist(albumArtist);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(track.id)) {
                ti.setID(track.id);
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(track.playlist_track_id))
                ti.setExternalID(track.playlist_track_id);

            // Set sampling rate
            float samplingRate = track.maximum_sampling_rate;
            if (samplingRate < 1000) {
                ti.setSampleRate((int) (samplingRate * 1000 + 0.5)); // rounding
            } else {
                ti.setSampleRate((int) samplingRate);
            }

            // Set title
            if (org.apache.commons.lang3.StringUtils.isNotBlank(track.title)) {
                if (track.version != null && track.version.length() > 0) {
                    ti.setTitle(track.title + " (" + track.version + ")");
                } else {
                    ti.setTitle(track.title);
                }
            }

            if (org.apache.commons.lang3.StringUtils.isNotBlank(String.valueOf(track.media_number)))
                ti.setDiscNr(track.media_number);

            if (org.apache.commons.lang3.StringUtils.isNotBlank(String.valueOf(track.track_number)))
                ti.setTrackNr(track.track_number);

            // Set album art url
            if (track.album != null && track.album.image != null) {
                if (org.apache.commons.lang3.StringUtils.isNotBlank(track.album.image.small)) {
                    ti.setThumbnailArtURL(track.album.image.small);
                } else if (org.apache.commons.lang3.StringUtils.isNotBlank(track.album.image.medium)) {
                    ti.setThumbnailArtURL(track.album.image.medium);
                } else if (org.apache.commons.lang3.StringUtils.isNotBlank(track.album.image.large)) {
                    ti.setThumbnailArtURL(track.album.image.large);
                }

                if (org.apache.commons.lang3.StringUtils.isNotBlank(track.album.image.large)) {
                    ti.setArtURL(track.album.image.large);
                }
            } else if (album != null && album.image != null) {
                if (org.apache.commons.lang3.StringUtils.isNotBlank(album.image.small)) {
                    ti.setThumbnailArtURL(album.image.small);
                } else if (org.apache.commons.lang3.StringUtils.isNotBlank(album.image.medium)) {
                    ti.setThumbnailArtURL(album.image.medium);
                } else if (org.apache.commons.lang3.StringUtils.isNotBlank(album.image.large)) {
                    ti.setThumbnailArtURL(album.image.large);
                }

                if (org.apache.commons.lang3.StringUtils.isNotBlank(album.image.large)) {
                    ti.setArtURL(album.image.large);
                }
            }

            long favS = track.favorited_at;
            if (favS > 0)
                ti.setAddedAt(Long.toString(favS));

            // Set artist
            try {
                if (track.performer.name != null)
                    ti.setArtist(track.performer.name);
            } catch (NullPointerException e) {
            }

            try {
                ti.setComposer(track.composer.name);
            } catch (NullPointerException e) {
            }

            // Hires
            if (track.hires)
                ti.setExtraDescription("(HIRES)");

            // Set duration ESDTrackInfo (in seconds)
            int duration = track.duration;
            if (duration > 0)
                ti.setDuration(duration);

            if (album != null) {
                // album specific entries
                long date = album.created_at;
                if (date > 0) {
                    try {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(date * 1000);
                        String dateStr = Long.toString(cal.getTimeInMillis());

                        ti.setAddedAt(dateStr);
                    } catch (Exception ex) {
                    }
                }

                String currentAdditionalMeta = unusedText;

                String releaseDate = album.released_at;
                if (releaseDate != null && releaseDate.length() > 0 && !releaseDate.contentEquals("false")) {
                    try {
                        long date2 = Long.parseLong(releaseDate);
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTimeInMillis(date2 * 1000);
                    } catch (Exception ex) {
                    }
                }

                String copyright = album.copyright;
                if (copyright != null && copyright.length() > 0)
                    currentAdditionalMeta += "Copyright: " + album.copyright + "\r" + "\n";

                ti.setAdditionalMeta(currentAdditionalMeta);

                if (org.apache.commons.lang3.StringUtils.isNotBlank(track.work) && !track.work.contentEquals("null")) {
                    ti.setWork(track.work);
                }

                try {
                    String g = album.genre != null && album.genre.name != null ? album.genre.name : unusedText;
                    if (g != null && org.apache.commons.lang3.StringUtils.isNotBlank(g))
                        ti.setGenre(album.genre.name);
                } catch (NullPointerException e) {
                }
            }

            ti.setModelNr(9);

            // Create QueueItem
            if (AppUtils.playbackBinder != null) {
                MediaQueue.QueueItem qi = new MediaQueue.QueueItem(ti, AppUtils.playbackBinder.getBrowseService(9));
                queueItems.add(qi);
            } else if (playbackServiceRef != null && playbackServiceRef.get() != null) {
                MediaQueue.QueueItem qi = new MediaQueue.QueueItem(ti, playbackServiceRef.get().getBrowseService(9));
                queueItems.add(qi);
            }

        }
        return queueItems;
    }

    /**
     * Retrieves a list of favorite albums, tracks or artists of the user.
     *
     * @param type    To retrieve all user's favorites ('albums', 'artists' or 'tracks');
     * @param offset  The offset to use in retrieving the favorites
     * @param callback    ResultCallback with the favorites
     */
    public void fetchFavorites(final String type, int offset, final Object callback) {
        api.getUserFavorites(appId, getAuthToken(), type, 500, offset).enqueue(new Callback<VeltabexResponse>() {
            @Override
            public void onFailure(Call<VeltabexResponse> call, Throwable t) {
                Logger.logError("onFailure : " + t + ", resp = " + call);
            }

            @Override
            public void onResponse(Call<VeltabexResponse> call, Response<VeltabexResponse> resp) {
                if (resp.isSuccessful()) {
                    if (type.equals("albums")) {
                        try {
                            ArrayList<ESDAlbum> esds = new ArrayList<>();
                            for (Album album : resp.body().albums.items)
                                esds.add(toESDAlbum(album));
                            ((ResultCallback<ESDAlbum>) callback).onResult(esds);
                        } catch (Exception ex) {
                            Progress.appendErrorLog("Exception in onResponse getFavourite albums Veltabex " + ex);
                        }
                    } else if (type.equals("artists")) {
                        try {
                            List<Artist> items = resp.body().artists.items;
                            ArrayList<ESDArtist> esds = toESDArtists(items);
                            ((ResultCallback<ESDArtist>) callback).onResult(esds);
                        } catch (Exception ex) {
                            Progress.appendErrorLog("Exception in onResponse getFavourite artists Veltabex " + ex);
                        }
                    } else if (type.equals("tracks")) {
                        try {
                            List<Track> items = (resp.body().tracks).items;
                            ArrayList<MediaQueue.QueueItem> esds = toTrackInfos(items, null);
                            ((ResultCallback<MediaQueue.QueueItem>) callback).onResult(esds);
                        } catch (Exception ex) {
                            Progress.appendErrorLog("Exception in onResponse getFavourite tracks Veltabex " + ex);
                        }
                    }
                } else {
                    Logger.logError("Failed to getFavourite " + resp.message());
                    Logger.logError("" + resp.isSuccessful());
                    Logger.logError("" + resp.headers());
                }
            }
        });
    }


    /**
     * Returns a album provider for the favorite albums of the user if logged in
     *
     * @return The album provider
     */
    public ArtistsLoader<ESDAlbum> favoriteAlbumsProvider() {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                fetchFavorites("albums", offset, callback);
            }
        };
    }

    /**
     * Returns a artist provider for the favorite artists of the user if logged in
     *
     * @return The artist provider
     */
    public ArtistsLoader<ESDArtist> favoriteArtistsProvider() {
        ArtistsLoader<ESDArtist> loader = new ArtistsLoader<ESDArtist>() {
            @Override
            public void load(ResultCallback<ESDArtist> callback, int offset, int limit) {
                fetchFavorites("artists", offset, callback);
            }
        };
        loader.sortDecorator = new ArtistSortDecorator("VeltabexArtistSort", null, true);
        return loader;
    }

    /**
     * Returns a track provider for the favorite tracks of the user if logged in
     *
     * @return The track provider
     */
    public ArtistsLoader<MediaQueue.QueueItem> favoriteTracksProvider() {
        ArtistsLoader<MediaQueue.QueueItem> loader = new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                fetchFavorites("tracks", offset, callback);
            }
        };
        loader.sortDecorator = new TrackSortDecorator("VeltabexTrackSort", null);
        return loader;
    }

    /**
     * Retrieves a list of featured albums, filtered by the selected genres.
     * @param type        The type of featured albums
     * @param offset      The offset to use in retrieving the albums
     * @param limit       The maximum number of albums to return (capped by the page size)
     * @param callback        ResultCallback with list of featured albums
     */
    public void fetchFeaturedAlbums(String type, int offset, int limit, final ResultCallback<ESDAlbum> callback) {
        Map<String,String> options = new HashMap<String, String>();
        String genreIds = getSelectedGenreIds();
        if (genreIds.length() > 0)
            options.put("genre_ids", genreIds);
        api.getFeaturedAlbums(appId, type, Math.min(limit, pageSize), offset, options).enqueue(new Callback<VeltabexResponse>() {
            @Override
            public void onFailure(Call<VeltabexResponse> call, Throwable t) {
                Progress.appendErrorLog("getFeaturedAlbums: onFailure : " + t);
            }

            @Override
            public void onResponse(Call<VeltabexResponse> call, Response<VeltabexResponse> resp) {
                try {
                    if (resp.isSuccessful()) {
                        ArrayList<ESDAlbum> items = new ArrayList<>();
                        for (Album album : resp.body().albums.items)
                            items.add(toESDAlbum(album));
                        callback.onResult(items);
                    } else {
                        Progress.appendErrorLog("Failed to getFeaturedAlbums" + resp.message());
                        Logger.logError("" + resp.isSuccessful());
                        Logger.logError("" + resp.headers());
                        Logger.logError("" + resp.code());
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in onResponse getFeaturedAlbums Veltabex " + ex);
                }
            }
        });
    }

    /**
     * Returns a album provider for the featured albums
     *
     * @param type The type of featured albums
     * @return The album provider
     */
    public ArtistsLoader<ESDAlbum> featuredAlbumsProvider(final String type) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                fetchFeaturedAlbums(type, offset, limit, callback);
            }
        };
    }

    /**
     * Retrieves a list of featured playlists, filtered by the selected genres.
     * @param offset      The offset to use in retrieving the playlists
     * @param callback        ResultCallback with list of featured playlists
     */
    public void fetchFeaturedPlaylists(int offset, final ResultCallback<ESDPlayList> callback) {
        Map<String,String> options = new HashMap<String, String>();
        String genreIds = getSelectedGenreIds();
        if (genreIds.length() > 0)
            options.put("genre_ids", genreIds);
        api.getFeaturedPlaylists(appId, "editor-picks", this.pageSize, offset, options).enqueue(new Callback<VeltabexResponse>() {

            @Override
            public void onFailure(Call<VeltabexResponse> call, Throwable t) {
                Logger.logError("getFeaturedPlaylist: onFailure : " + call);
            }

            @Override
            public void onResponse(Call<VeltabexResponse> call, Response<VeltabexResponse> resp) {
                try {
                    if (resp.isSuccessful()) {
                        ArrayList<ESDPlayList> items = new ArrayList<>();
                        if (resp.body() != null && resp.body().playlists != null) {
                            for (VeltabexPlaylist.Items item : resp.body().playlists.items) {
                                if (item != null)
                                    items.add(toESDPlaylist(item));
                            }
                            callback.onResult(items);
                        }
                    } else {
                        Logger.logError("Failed to getFeaturedPlaylist" + resp.message());
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in getFeaturedPlaylist " + ex);
                }
            }
        });
    }

    /**
     * Returns a playlist provider for the featured playlists
     *
     * @return The playlist provider
     */
    public ArtistsLoader<ESDPlayList> featuredPlaylistsProvider() {
        return new ArtistsLoader<ESDPlayList>() {
            @Override
            public void load(ResultCallback<ESDPlayList> callback, int offset, int limit) {
                fetchFeaturedPlaylists(offset, callback);
            }
        };
    }


    /**
     * Returns a list of purchased tracks or albums by the user.
     *
     * @param type  Filters results by type            ("Albums" or "Tracks")
     * @param offset  The offset to use in retrieving the purchases
     * @param menu ResultCallback with the purchases
     */
    public void fetchPurchases(final String type, int offset, final Object menu) {
        api.getUserPurchases(appId, getAuthToken(), pageSize, offset).enqueue(new Callback<VeltabexResponse>() {
            @Override
            public void onFailure(Call<VeltabexResponse> call, Throwable t) {
                Logger.logError("getPurchased: onFailure : " + t);
            }

            @Override
            public void onResponse(Call<VeltabexResponse> call, Response<VeltabexResponse> resp) {
                try {
                    if (resp.isSuccessful()) {
                        if (type.equals("Albums")) {
                            ArrayList<ESDAlbum> esds = new ArrayList<>();
                            for (Album album : resp.body().albums.items)
                                esds.add(toESDAlbum(album));
                            ((ResultCallback<ESDAlbum>) menu).onResult(esds);
                        } else if (type.equals("Tracks")) {
                            ArrayList<ESDAlbum> esds = new ArrayList<>();
                            List<Track> tracks = (resp.body().tracks).items;
                            ArrayList<MediaQueue.QueueItem> items = toTrackInfos(tracks, null);
                            ((ResultCallback<MediaQueue.QueueItem>) menu).onResult(items);
                        }
                    } else {
                        Logger.logError("Failed to getPurchased" + resp.message());
                        Logger.logError("" + resp.isSuccessful());
                        Logger.logError("" + resp.headers());
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in onResponse getPurchased Veltabex " + ex);
                }
            }
        });
    }

    /**
     * Returns an album provider for the purchases if logged in
     *
     * @param type Type of purchases
     * @return The album provider
     */
    public ArtistsLoader<ESDAlbum> purchasedAlbumsProvider(final String type) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                fetchPurchases(type, offset, callback);
            }
        };
    }

    /**
     * Returns a track provider for the purchased tracks if logged in
     *
     * @return The track provider
     */
    public ArtistsLoader<MediaQueue.QueueItem> purchasedTracksProvider() {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                fetchPurchases("Tracks", offset, callback);
            }
        };
    }

    /**
     * Returns an album provider for a search query
     */
    public ArtistsLoader<ESDAlbum> searchAlbumsProvider(final String query, final int searchType) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                if (query.length() == 0) {
                    callback.onResult(new ArrayList<ESDAlbum>());
                    return;
                }
                searchAlbums(query, callback, searchType, limit, offset);
            }
        };
    }

    /**
     * Returns an artist provider for a search query
     */
    public ArtistsLoader<ESDArtist> searchArtistsProvider(final String query, int searchType_UNUSED) {
        return new ArtistsLoader<ESDArtist>() {
            @Override
            public void load(ResultCallback<ESDArtist> callback, int offset, int limit) {
                if (query.length() == 0) {
                    callback.onResult(new ArrayList<ESDArtist>());
                    return;
                }
                searchArtists(query, callback, limit, offset, false);
            }
        };
    }

    /**
     * Returns a track provider for a search query
     */
    public ArtistsLoader<MediaQueue.QueueItem> searchTracksProvider(final String query) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                if (query.length() == 0) {
                    callback.onResult(new ArrayList<MediaQueue.QueueItem>());
                    return;
                }
                searchTracks(query, callback, 100000, offset, 0, false);
            }
        };
    }

    /**
     * Returns a playlist provider for a search query
     */
    public ArtistsLoader<ESDPlayList> searchPlaylistsProvider(final String query, final int searchType) {
        return new ArtistsLoader<ESDPlayList>() {
            @Override
            public void load(ResultCallback<ESDPlayList> callback, int offset, int limit) {
                if (query.length() == 0) {
                    callback.onResult(new ArrayList<ESDPlayList>());
                    return;
                }
                searchPlayLists(query, callback, limit, offset, searchType);
            }
        };
    }

    /**
     * Searches for albums given a query.
     *
     * @param query  The query to search for
     * @param callback The ResultCallback that receives the results
     * @param limit  The maximum number of albums to return (capped by the page size)
     * @param offset The offset with which to query the albums
     */
    public void searchAlbums(String query, final ResultCallback<ESDAlbum> callback, int searchType_UNUSED, int limit, int offset) {
        api.searchAlbumsCall(appId, query, Math.min(limit, pageSize), offset).enqueue(new Callback<VeltabexResponse>() {
            @Override
            public void onFailure(Call<VeltabexResponse> call, Throwable t) {
                Logger.logError("searchAlbums: onFailure : " + t);
            }

            @Override
            public void onResponse(Call<VeltabexResponse> call, Response<VeltabexResponse> resp) {
                try {
                    if (resp.isSuccessful()) {
                        ArrayList<ESDAlbum> esds = new ArrayList<>();
                        for (Album album : resp.body().albums.items)
                            esds.add(toESDAlbum(album));
                        callback.onResult(esds);
                    } else {
                        Logger.logError("Failed to searchAlbums " + resp.message());
                        Logger.logError("" + resp.isSuccessful());
                        Logger.logError("" + resp.headers());
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in onResponse searchAlbums Veltabex " + ex);
                }
            }
        });
    }

    @Override
    public void addAlbumToFavorites(String id) {
        try {
            if (id.length() == 0)
                return;

            api.addAlbumFavorite(appId, getAuthToken(), id).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.logError("addAlbumToFavorites onFailure : " + call);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                    try {
                        if (resp.isSuccessful()) {
                            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(R.string.favorite_added_message));
                        } else {
                            Logger.logError("Failed to addAlbumToFavorites " + resp.message());
                        }
                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception in addAlbumToFavorites " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in addAlbumToFavorites: " + ex);
        }
    }

    @Override
    public void addArtistToFavorites(String id) {
        try {
            if (id.length() == 0)
                return;

            api.addArtistFavorite(appId, getAuthToken(), id).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.logError("addArtistToFavorites onFailure : " + call);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                    try {
                        if (resp.isSuccessful()) {
                            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(R.string.favorite_added_message));
                        } else {
                            Logger.logError("Failed to addArtistToFavorites " + resp.message());
                        }
                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception in addArtistToFavorites " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in addArtistToFavorites: " + ex);
        }

    }

    @Override
    public void addTrackToFavorites(String track) {
        try {
            String trackId = "" + track;
            if (trackId.length() == 0)
                return;

            api.addTrackFavorite(appId, getAuthToken(), trackId).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.logError("addTracksToFavorites onFailure : " + call);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                    try {
                        if (resp.isSuccessful()) {
                            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(R.string.favorite_added_message));
                        } else {
                            Logger.logError("Failed to addTracksToFavorites " + resp.message());
                        }
                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception in addTracksToFavorites " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in addTrackToFavorites: " + ex);
        }
    }

    public boolean logout() {
        final SharedPreferences settings = context.getSharedPreferences(unusedText, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.remove(authTokenKey);
        editor.apply();
        clearApi();
        api = ApiHolder.createApi(unusedText);
        return !settings.contains(authTokenKey);
    }

    public interface LoginCallback {
        void onResult(boolean success);
    }

    /**
     * Authenticates a user with his/her Veltabex username and password.
     *
     * @param username     The user's Veltabex username
     * @param password     The user's password
     */
    public void login(String username, String password, final LoginCallback loginCallback) {
        clearApi();
        api = ApiHolder.createApi(unusedText);
        String deviceId = UUID.randomUUID().toString();
        api.loginCall(appId, username, password, deviceId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                if (resp.isSuccessful()) {
                    try {
                        JSONObject json_resp = new JSONObject(resp.body().string());
                        String authToken = (String) json_resp.get("user_auth_token");
                        JSONObject user = json_resp.getJSONObject("user");
                        userId = user.getString("");
                        JSONObject credential = user.getJSONObject("credential");
                        if (credential != null)
                            credentialId = credential.getString("");
                        JSONObject device = user.getJSONObject("device");
                        if (device != null)
                            LocalDatabase.this.deviceId = device.getString("");
                        final SharedPreferences settings = context.getSharedPreferences(unusedText, Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putString(authTokenKey, authToken);
                        editor.apply();
                        clearApi();
                        api = ApiHolder.createApi(getAuthToken());
                        instance.getGenres(null);

                        refreshPurchasedIds();

                        loginCallback.onResult(true);
                    } catch (IOException | JSONException e1) {
                        loginCallback.onResult(false);
                    }
                } else {
                    Logger.logError("Failed to login");
                    loginCallback.onResult(false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Progress.appendErrorLog("Failed to login: " + t);
                loginCallback.onResult(false);
            }
        });
    }

    public void refreshPurchasedIds() {
        if (api == null || getAuthToken() == null || getAuthToken().isEmpty())
            return;

        if ((System.currentTimeMillis() - lastPurchaseRefresh) < (1000 * 120)) {
            // No refresh if last one happened less than 2 minutes ago
            return;
        }

        lastPurchaseRefresh = System.currentTimeMillis();

        api.getUserPurchaseIds(appId, getAuthToken()).enqueue(new Callback<VeltabexResponse>() {
            @Override
            public void onFailure(Call<VeltabexResponse> call, Throwable t) {
                Logger.logError("getUserPurchasesIds: onFailure : " + t);
            }

            @Override
            public void onResponse(Call<VeltabexResponse> call, Response<VeltabexResponse> resp) {
                try {
                    if (resp.isSuccessful()) {
                        purchasedTracks.clear();
                        try {
                            purchasedTracks = resp.body().tracks.items;
                        } catch (Exception e) {
                            Progress.appendErrorLog("Exception in onResponse getUserPurchasesIds Veltabex " + e);
                        }
                    } else {
                        Logger.logError("Failure in getUserPurchasesIds " + resp.message());
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in onResponse getUserPurchasesIds " + e);
                }
            }
        });
    }

    public boolean hasAuthToken() {
        String authToken = getAuthToken();
        if (authToken.trim().equals("") || authToken.trim().length() <= 2) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Get a list of all genres
     */
    @Override
    public void getGenres(final GenreListListener genreListCallback) {
        api.getGenres(appId).enqueue(new retrofit2.Callback<VeltabexResponse>() {
            @Override
            public void onFailure(Call<VeltabexResponse> call, Throwable t) {
                Logger.logError("getAllGenres onFailure : " + call);
            }

            @Override
            public void onResponse(Call<VeltabexResponse> call, Response<VeltabexResponse> resp) {
                try {
                    if (resp.isSuccessful() && resp.body().genres != null) {
                        ArrayList<ESDGenre> genres = new ArrayList<ESDGenre>();
                        for (Genre genre : resp.body().genres.items) {
                            ESDGenre esdGenre = ESDGenre.createNew();
                            if (esdGenre != null) {
                                esdGenre.setTitle(genre.name);
                                esdGenre.setID(genre.id);
                                genres.add(esdGenre);
                            }
                        }

                        if (genreListCallback != null)
                            genreListCallback.onGenresLoaded(genres);
                    } else
                        Logger.logError("Failed to getAllGenres" + resp.message());
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in getAllGenres " + ex);
                }
            }
        });
    }

    /**
     * Check the favorite status of an album
     */
    @Override
    public void isAlbumFavorite(final ESDAlbum album, final BooleanResultCallback booleanCallback) {
        this.fetchFavorites("albums", 0, new ResultCallback<ESDAlbum>() {
            @Override
            public void onResult(final ArrayList<ESDAlbum> albums) {
                if (albums == null)
                    return;
                try {
                    for (ESDAlbum favoriteAlbum : albums) {
                        if (favoriteAlbum.getID().contentEquals(album.getID())) {
                            booleanCallback.onResult(true);
                            return;
                        }
                    }

                    booleanCallback.onResult(false);
                } catch (Exception ex) {
                    Progress.logE("isAlbumFavorite", ex);
                }
            }
        });
    }

    /**
     * Retrieves the albums of an artist, page by page, sorted by title.
     * @param artist_id
     * @param callback
     * @param offset
     */
    @Override
    public void getAlbumsOfArtist(final String artist_id, final ResultCallback<ESDAlbum> callback, final int limit_UNUSED, final boolean simple_UNUSED, final String extra_UNUSED, final int offset) {
        api.getArtistDetails(appId, artist_id, "albums", 100, offset).enqueue(new Callback<ArtistDetails>() {
            @Override
            public void onFailure(Call<ArtistDetails> call, Throwable t) {
                Logger.logError("getAlbumsOfArtist: onFailure : " + t);
            }

            @Override
            public void onResponse(Call<ArtistDetails> call, Response<ArtistDetails> resp) {
                try {
                    if (resp.isSuccessful()) {

                        ArtistDetails artist = resp.body();       // Details

                        Albums albums = artist.albums;      // The list of Albums
                        int total = albums.total;           // The total number albums can retrieve
                        int albumsOffset = albums.offset;   // The requested offset
                        int limit = albums.limit;           // The requested limit

                        ArrayList<ESDAlbum> esdalbums = new ArrayList<>();

                        for (Album album : artist.albums.items) {
                            String artistToCompare = album.artist != null ? album.artist.id : unusedText;
                            if (artistToCompare.contentEquals(artist_id)) {
                                ESDAlbum esdAlbum = toESDAlbum(album);
                                esdalbums.add(esdAlbum);
                            }
                        }

                        if (esdalbums.size() == 0 && offset == 0) {
                            for (Album album : artist.albums.items) {
                                ESDAlbum esdAlbum = toESDAlbum(album);
                                esdalbums.add(esdAlbum);
                            }
                        }

                        callback.results.addAll(esdalbums);
                        if (albumsOffset + limit >= total) {
                            Collections.sort(callback.results, new Comparator<ESDAlbum>() {
                                                @Override
                                                public int compare(final ESDAlbum entry1, final ESDAlbum entry2) {
                                                    try {
                                                        if (entry1 == null || entry2 == null)
                                                            return 0;

                                                        return entry1.getTitle().compareTo(entry2.getTitle());
                                                    } catch (Exception ex) {
                                                        Progress.logE("compare", ex);
                                                        return 0;
                                                    }
                                                }
                                            }
                            );
                            callback.onResult(callback.results);

                        } else {
                            getAlbumsOfArtist(artist_id, callback, limit_UNUSED, simple_UNUSED, extra_UNUSED, albumsOffset + limit);
                        }


                    } else {
                        Logger.logError("Failed to getArtistDetails" + resp.message());
                        Logger.logError("" + resp.isSuccessful());
                        Logger.logError("" + resp.headers());
                        Logger.logError("" + resp.code());
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in onResponse getAlbumsOfArtist Veltabex " + ex);
                }
            }
        });
    }

    /**
     * Returns an album provider for the albums of an artist, leaving out the given album
     */
    @Override
    public ArtistsLoader<ESDAlbum> getMoreAlbumsByProvider(final String artistId, final String excludedAlbumId, final int limit) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(final ResultCallback<ESDAlbum> callback, int offset, int pageLimit) {
                getAlbumsOfArtist(artistId, new ResultCallback<ESDAlbum>() {
                    @Override
                    public void onResult(ArrayList<ESDAlbum> albums) {
                        for (int i = 0; i < albums.size(); i++) {
                            if (albums.get(i).getID().equals(excludedAlbumId)) {
                                albums.remove(i);
                                break;
                            }
                        }
                        callback.onResult(albums);
                    }
                }, limit, false, "", 0);
            }
        };
    }

    @Override
    public void getAlbumsOfComposer(String composer, ResultCallback<ESDAlbum> callback) {
    }

    /**
     * Not implemented
     */
    @Override
    public void getAlbumsOfGenre(ESDGenre genre, ResultCallback<ESDAlbum> callback, int pagingOffset, int limit, int repetitionType) {
    }

    /**
     * Get the batch size for this musicdatabase
     */
    @Override
    public int getBatchSize() {
        return 50;
    }

    /**
     * Retrieves the tracks of an album
     *
     * @param ids
     * @param callback
     * @param limit_UNUSED
     * @param offset_UNUSED
     */
    @Override
    public void getTracksOfAlbum(final String ids, final ResultCallback<MediaQueue.QueueItem> callback,
                                 int limit_UNUSED, int offset_UNUSED) {
        api.getAlbumDetails(appId, ids).enqueue(new Callback<AlbumDetails>() {
            @Override
            public void onFailure(Call<AlbumDetails> call, Throwable t) {
                Logger.logError("getTracksOfAlbum: onFailure : " + t);
                if (callback != null)
                    callback.onResult(new ArrayList<MediaQueue.QueueItem>());
            }

            @Override
            public void onResponse(Call<AlbumDetails> call, Response<AlbumDetails> resp) {
                try {
                    if (resp.isSuccessful()) {
                        ArrayList<MediaQueue.QueueItem> infoList = toTrackInfos(resp.body().tracks.items, resp.body());
                        callback.onResult(infoList);
                    } else {
                        Logger.logError("Failed to getAlbumDetails " + resp.message());
                        Logger.logError("" + resp.headers());
                        Logger.logError("" + resp.code());
                        callback.onResult(new ArrayList<MediaQueue.QueueItem>());
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in onResponse getTracksOfAlbum Veltabex " + ex);
                    callback.onResult(new ArrayList<MediaQueue.QueueItem>());
                }
            }
        });
    }

    /**
     * Returns a track provider for a playlist; all tracks are delivered on the first load
     */
    @Override
    public ArtistsLoader<MediaQueue.QueueItem> getTracksOfPlayListProvider(final ESDPlayList esdPlayList) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                if (offset == 0) {
                    fetchPlaylistTracks(esdPlayList, callback, offset);
                }
            }
        };
    }

    /**
     * Not implemented
     */
    @Override
    public void getTracksOfArtist(String artist, ResultCallback<MediaQueue.QueueItem> callback) {
    }

    /**
     * Not implemented
     */
    @Override
    public void getTracksOfComposer(String composer, ResultCallback<MediaQueue.QueueItem> callback) {
    }

    /**
     * Not implemented
     */
    @Override
    public void getTracksOfGenre(ESDGenre genre, ResultCallback<MediaQueue.QueueItem> callback, int limit, int repetitionType) {
    }

    public interface PageCallback<T> {
        void onPage(ArrayList<T> list, int nextOffset);
    }

    /**
     * Fetch one page of tracks of a playlist
     */
    private void fetchPlaylistTracksPage(final ArrayList<MediaQueue.QueueItem> list, final ESDPlayList esdPlayList, final PageCallback<MediaQueue.QueueItem> callback, final int nextPageToken) {
        api.getPlaylist(appId, esdPlayList.getID(), "tracks", 500, nextPageToken).enqueue(new Callback<PlaylistTracks>() {
            @Override
            public void onFailure(Call<PlaylistTracks> call, Throwable t) {
                Logger.logError("getTracksOfPlayList: onFailure : " + t);
                // An empty page ends the load with the tracks of the pages before it.
                callback.onPage(new ArrayList<MediaQueue.QueueItem>(), 0);
            }

            @Override
            public void onResponse(Call<PlaylistTracks> call, Response<PlaylistTracks> resp) {
                try {
                    if (resp.isSuccessful()) {

                        List<Track> items = resp.body().tracks.items;

                        ArrayList<MediaQueue.QueueItem> infoList = toTrackInfos(items, null);

                        int maxResults = 500;
                        int newOffset = items.size() < maxResults ? 0 : nextPageToken + maxResults;
                        callback.onPage(infoList, newOffset);

                    } else {
                        Logger.logError("Failed to getTracksOfPlayList" + resp.message());
                        Logger.logError("" + resp.isSuccessful());
                        Logger.logError("" + resp.headers());
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in onResponse getTracksOfPlayList Veltabex " + ex);
                }
            }
        });
    }


    /**
     * Fetch all tracks of a playlist, starting at the given offset
     */
    public void fetchPlaylistTracks(final ESDPlayList esdPlayList, final ResultCallback<MediaQueue.QueueItem> callback, int offset) {
        final ArrayList<MediaQueue.QueueItem> list = new ArrayList<>();
        fetchPlaylistTracksPage(list, esdPlayList, new PageCallback<MediaQueue.QueueItem>() {
            @Override
            public void onPage(ArrayList<MediaQueue.QueueItem> playqueueitems, int nextPageToken) {
                if (playqueueitems.size() == 0) {
                    callback.onResult(list);
                } else {
                    list.addAll(playqueueitems);
                    if (nextPageToken == 0)
                        callback.onResult(list);
                    else
                        fetchPlaylistTracksPage(list, esdPlayList, this, nextPageToken);
                }
            }
        }, offset);
    }

    public void fetchUserPlaylists(final int offset, final ArrayList<ESDPlayList> allPlaylists, final ResultCallback<ESDPlayList> callback) {
        api.getUserPlaylists(appId, pageSize, offset).enqueue(new Callback<VeltabexResponse>() {
            @Override
            public void onFailure(Call<VeltabexResponse> call, Throwable t) {
                Logger.logError("getUserPlaylist: onFailure : " + call);
            }

            @Override
            public void onResponse(Call<VeltabexResponse> call, Response<VeltabexResponse> resp) {
                try {
                    if (resp.isSuccessful() && resp.body().playlists != null) {
                        for (VeltabexPlaylist.Items item : resp.body().playlists.items) {
                            ESDPlayList esdPlayList = toESDPlaylist(item);

                            allPlaylists.add(esdPlayList);
                        }

                        if (resp.body().playlists.items.size() == pageSize) {
                            // More pages, fetch the next page
                            fetchUserPlaylists(allPlaylists.size(), allPlaylists, callback);
                        } else {
                            // No more pages, sort and return the full list
                            Collections.sort(allPlaylists, new Comparator<ESDPlayList>() {
                                @Override
                                public int compare(final ESDPlayList playlist1, final ESDPlayList playlist2) {
                                    return (playlist1.getTitle().toUpperCase().compareTo(playlist2.getTitle().toUpperCase()));
                                }
                            });
                            callback.onResult(allPlaylists);
                        }
                    } else {
                        Logger.logError("Failed to getFavourites" + resp.message());
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in getUserPlaylist " + ex);
                }
            }
        });
    }

    void createPlaylist(final Activity activity, final String name, final ArrayList<MediaQueue.QueueItem> infos) {
        try {
            if (context == null)
                return;

            String items = "";
            for (MediaQueue.QueueItem qi : infos) {
                items += qi.trackInfo.getID();
                items += ",";
            }

            if (items.length() == 0)
                return;

            items = items.substring(0, items.length() - 1);

            api.createPlaylistCall(appId, getAuthToken(), name, items).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.logError("createPlayList onFailure : " + call);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                    try {
                        if (resp.isSuccessful()) {
                            ErrorReporter.showShortToast(activity, activity.getString(R.string.playlist_updated_message));
                        } else {
                            Logger.logError("Failed to createPlayList" + resp.message());
                        }
                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception in createPlayList " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in createPlayList: " + ex);
        }
    }

    void addTracksToPlaylist(final Activity activity, final String playlistId, final ArrayList<MediaQueue.QueueItem> infos) {
        try {
            if (context == null)
                return;

            String items = "";
            for (MediaQueue.QueueItem qi : infos) {
                items += qi.trackInfo.getID();
                items += ",";
            }

            if (items.length() == 0)
                return;

            items = items.substring(0, items.length() - 1);

            api.addTracksToPlaylistCall(appId, getAuthToken(), playlistId, items).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.logError("addTracksToPlayList onFailure : " + call);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                    try {
                        if (resp.isSuccessful()) {
                            ErrorReporter.showShortToast(activity, activity.getString(R.string.playlist_updated_message));
                        } else {
                            Logger.logError("Failed to addTracksToPlayList " + resp.message());
                        }
                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception in addTracksToPlayList " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in addTracksToPlayList: " + ex);
        }
    }

    void deleteTracksFromPlaylist(final Activity activity, final String playlistId, final ArrayList<MediaQueue.QueueItem> infos) {
        try {
            if (context == null)
                return;

            String items = "";
            for (MediaQueue.QueueItem qi : infos) {
                if (qi.trackInfo.getExternalID() != null && qi.trackInfo.getExternalID().length() > 0) {
                    items += qi.trackInfo.getExternalID();
                    items += ",";
                } else {
                    Progress.appendErrorLog("Wrong external ID in deleteTracksFromPlaylist Veltabex");
                }
            }

            if (items.length() == 0)
                return;

            items = items.substring(0, items.length() - 1);

            api.deleteTracksFromPlaylistCall(appId, getAuthToken(), playlistId, items).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.logError("deleteTracksFromPlaylist onFailure : " + call);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                    try {
                        if (resp.isSuccessful()) {
                            ErrorReporter.showShortToast(activity, activity.getString(R.string.items_removed_message));
                        } else {
                            Logger.logError("Failed to deleteTracksFromPlaylist " + resp.message());
                            ErrorReporter.showShortToast(activity, "Failed to remove track(s)!");
                        }
                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception in deleteTracksFromPlaylist " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in deleteTracksFromPlaylist: " + ex);
        }
    }

    void removeFromFavorites(ArrayList<ESDArtist> selectedArtists, ArrayList<ESDAlbum> selectedAlbums, ArrayList<String> selectedTracks) {
        try {
            if (context == null)
                return;


            String artistIds = "";
            for (ESDArtist artist : selectedArtists) {
                if (artist.getID() != null && artist.getID().length() > 0) {
                    artistIds += artist.getID();
                    artistIds += ",";
                }
            }

            if (artistIds.length() > 0)
                artistIds = artistIds.substring(0, artistIds.length() - 1);

            String albumIds = "";
            for (ESDAlbum album : selectedAlbums) {
                if (album.getID() != null && album.getID().length() > 0) {
                    albumIds += album.getID();
                    albumIds += ",";
                }
            }

            if (albumIds.length() > 0)
                albumIds = albumIds.substring(0, albumIds.length() - 1);

            String trackIds = "";
            for (String track : selectedTracks) {
                if (track != null && track.length() > 0) {
                    trackIds += track;
                    trackIds += ",";
                }
            }

            if (trackIds.length() > 0)
                trackIds = trackIds.substring(0, trackIds.length() - 1);

            api.deleteFavorites(appId, getAuthToken(), artistIds, albumIds, trackIds).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Progress.appendErrorLog("deleteFromFavourites onFailure : " + call);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                    try {
                        if (resp.isSuccessful()) {
                            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(R.string.items_removed_message));
                        } else {
                            Progress.appendErrorLog("Failed to deleteFromFavourites " + resp.message());
                            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "Failed to remove track(s)!");
                        }
                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception in deleteFromFavourites " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in deleteFromFavourites: " + ex);
        }
    }

    void askToAddToPlaylist(final Activity activity, final ArrayList<MediaQueue.QueueItem> infos) {
        if (activity == null) {
            Progress.appendErrorLog("askToAddToPlayList called with null activity");
            return;
        }
        ArrayList<ESDPlayList> playlists = new ArrayList<>();
        this.fetchUserPlaylists(0, playlists, new PlaylistFetchCallback(this, activity, infos));
    }

    /**
     * Searches for Artists given a query.
     *
     * @param query  The query to search for
     * @param callback The ResultCallback that receives the results
     * @param limit  The maximum number of artists to return (capped by the page size)
     * @param offset The offset with which to query the Artists
     */
    public void searchArtists(String query, final ResultCallback<ESDArtist> callback, int limit, int offset, boolean albumArtistsOnly_UNUSED) {
        api.searchArtistsCall(appId, query, Math.min(limit, pageSize), offset).enqueue(new Callback<VeltabexResponse>() {
            @Override
            public void onFailure(Call<VeltabexResponse> call, Throwable t) {
                Logger.logError("searchArtists: onFailure : " + t);
            }

            @Override
            public void onResponse(Call<VeltabexResponse> call, Response<VeltabexResponse> resp) {
                try {
                    if (resp.isSuccessful()) {
                        List<Artist> items = resp.body().artists.items;
                        ArrayList<ESDArtist> esds = toESDArtists(items);
                        callback.onResult(esds);
                    } else {
                        Logger.logError("Failed to searchArtists " + resp.message());
                        Logger.logError("" + resp.isSuccessful());
                        Logger.logError("" + resp.headers());
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in onResponse searchArtists Veltabex " + e);
                }
            }
        });
    }

    /**
     * Searches for tracks given a query.
     *
     * @param query  The query to search for
     * @param callback The ResultCallback that receives the results
     * @param limit  The maximum number of tracks to return (capped by the page size)
     * @param offset The offset with which to query the tracks
     */
    public void searchTracks(String query, final ResultCallback<MediaQueue.QueueItem> callback, int limit, int offset, int genre_id, boolean classical_UNUSED) {
        api.searchTracksCall(appId, query, Math.min(limit, pageSize), offset).enqueue(new Callback<VeltabexResponse>() {
            @Override
            public void onFailure(Call<VeltabexResponse> call, Throwable t) {
                Logger.logError("searchTracks: onFailure : " + t);
            }

            @Override
            public void onResponse(Call<VeltabexResponse> call, Response<VeltabexResponse> resp) {
                try {
                    if (resp.isSuccessful()) {
                        List<Track> items = resp.body().tracks.items;
                        ArrayList<MediaQueue.QueueItem> infos = toTrackInfos(items, null);
                        callback.onResult(infos);
                    } else {
                        Logger.logError("Failed to searchTracks " + resp.message());
                        Logger.logError("" + resp.isSuccessful());
                        Logger.logError("" + resp.headers());
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in onResponse searchTracks Veltabex " + e);
                }
            }
        });
    }

    /**
     * Check whether an artist is marked as a favorite
     */
    @Override
    public void isArtistFavorite(final String artistId, final BooleanResultCallback booleanCallback) {
        this.fetchFavorites("artists", 0, new ResultCallback<ESDArtist>() {
            @Override
            public void onResult(final ArrayList<ESDArtist> artists) {
                if (artists == null)
                    return;
                try {
                    for (ESDArtist artist : artists) {
                        if (artist.getID().contentEquals(artistId)) {
                            booleanCallback.onResult(true);
                            return;
                        }
                    }

                    booleanCallback.onResult(false);
                } catch (Exception ex) {
                    Progress.logE("isArtistFavorite", ex);
                }
            }
        });
    }

    /**
     * Check whether a track is marked as a favorite
     */
    public void checkTrackFavorite(final ESDTrackInfo trackInfo, final BooleanResultCallback booleanCallback) {
        this.fetchFavorites("tracks", 0, new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(final ArrayList<MediaQueue.QueueItem> tracks) {
                if (tracks == null)
                    return;
                try {
                    for (MediaQueue.QueueItem track : tracks) {
                        if (track.trackInfo.getID().contentEquals(trackInfo.getID())) {
                            booleanCallback.onResult(true);
                            return;
                        }
                    }

                    booleanCallback.onResult(false);
                } catch (Exception ex) {
                    Progress.logE("isArtistFavorite", ex);
                }
            }
        });
    }

    /**
     * Remove a given album from the favorites list
     */
    @Override
    public void removeAlbumFromFavorites(String albumId) {
        ArrayList<ESDArtist> artists = new ArrayList<ESDArtist>();
        ArrayList<ESDAlbum> albums = new ArrayList<ESDAlbum>();
        ESDAlbum album = ESDAlbum.createNew();
        album.setID(albumId);
        albums.add(album);
        ArrayList<String> tracks = new ArrayList<String>();
        this.removeFromFavorites(artists, albums, tracks);
    }

    /**
     * Remove a given artist from the favorites list
     */
    @Override
    public void removeArtistFromFavorites(String artistId) {
        ArrayList<ESDArtist> artists = new ArrayList<ESDArtist>();
        ArrayList<ESDAlbum> albums = new ArrayList<ESDAlbum>();
        ESDArtist artist = ESDArtist.createNew();
        artist.setID(artistId);
        artists.add(artist);
        ArrayList<String> tracks = new ArrayList<String>();
        this.removeFromFavorites(artists, albums, tracks);
    }

    /**
     * Remove a given track from the favorites list
     */
    @Override
    public void removeTrackFromFavorites(String trackId) {
        ArrayList<ESDArtist> artists = new ArrayList<ESDArtist>();
        ArrayList<ESDAlbum> albums = new ArrayList<ESDAlbum>();
        ArrayList<String> tracks = new ArrayList<String>();
        tracks.add(trackId);
        this.removeFromFavorites(artists, albums, tracks);
    }

    /**
     * Search for playlists
     */
    @Override
    public void searchPlayLists(String query, final ResultCallback<ESDPlayList> callback,
                                int limit, int offset, int dataSourceSearchType_UNUSED) {
        api.searchPlaylistsCall(appId, query, Math.min(limit, pageSize), offset).enqueue(new Callback<VeltabexResponse>() {
            @Override
            public void onFailure(Call<VeltabexResponse> call, Throwable t) {
                Logger.logError("onFailure : " + t);
            }

            @Override
            public void onResponse(Call<VeltabexResponse> call, Response<VeltabexResponse> resp) {
                try {
                    if (resp.isSuccessful() && resp.body().playlists != null) {
                        ArrayList<ESDPlayList> lists = new ArrayList<>();
                        for (VeltabexPlaylist.Items item : resp.body().playlists.items) {
                            ESDPlayList esdPlayList = toESDPlaylist(item);
                            lists.add(esdPlayList);
                        }
                        callback.onResult(lists);
                    } else {
                        Logger.logError("Failed to searchPlayLists " + resp.message());
                        Logger.logError("" + resp.isSuccessful());
                        Logger.logError("" + resp.headers());
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in onResponse searchPlayLists Veltabex " + ex);
                }
            }
        });
    }


    /**
     * Set the internal reference to the playbackservice
     * @param pbs A reference to the MediaPlaybackService
     */
    public void setPlaybackService(WeakReference<MediaPlaybackService> pbs) {
        playbackServiceRef = pbs;
    }

    /**
     * Log start of streaming with Veltabex
     * @param trackInfo (ESDTrackInfo representing the stream)
     */
    public void reportStreamingStart(ESDTrackInfo trackInfo) {
        HashMap<String, String> params = new HashMap<>();
        String format_id = trackInfo.getFromVariousMap("format_id");
        boolean isPurchased = this.purchasedTracks.contains(trackInfo.getID());
        boolean isSample = this.getAuthToken().length() > 0 ? false : true;
        params.put("user_id", userId);
        params.put("date", Long.toString(System.currentTimeMillis() / 1000));
        params.put("duration", "0");
        params.put("online", "true");
        // Access rights
        params.put("intent", "streaming");
        params.put("sample", isSample ? "true" : "false");
        params.put("device_id", deviceId);
        params.put("track_id", trackInfo.getID());
        params.put("purchase", isPurchased ? "true" : "false");
        params.put("local", "false");
        // Credential info
        params.put("credential_id", credentialId);
        // Format info
        params.put("format_id", format_id);

        api.reportStreamingStartCall(appId, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.logError("reportStreamingStart: onFailure : " + t);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                try {
                    JSONObject json_resp = new JSONObject(resp.body().string());
                    String status = (String) json_resp.get("status");
                    if (!resp.isSuccessful()) {
                        Logger.logError("Failed " + resp.isSuccessful());
                        Logger.logError("Failed " + resp.headers());
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in onResponse reportStreamingStart Veltabex " + ex);
                }
            }
        });
    }

    /**
     * Log end of streaming with Veltabex
     * @param trackInfo (ESDTrackInfo representing the stream)
     * @param duration (duration of stream)
     */
    public void reportStreamingEnd(ESDTrackInfo trackInfo, double duration) {
        HashMap<String, String> params = new HashMap<>();
        String format_id = trackInfo.getFromVariousMap("format_id");
        boolean isPurchased = this.purchasedTracks.contains(trackInfo.getID());
        boolean isSample = this.getAuthToken().length() > 0 ? false : true;
        params.put("user_id", userId);
        params.put("date", Long.toString(System.currentTimeMillis() / 1000));
        params.put("duration", Double.toString(duration));
        params.put("online", "true");
        // Access rights
        params.put("intent", "streaming");
        params.put("sample", isSample ? "true" : "false");
        params.put("device_id", deviceId);
        params.put("track_id", trackInfo.getID());
        params.put("purchase", isPurchased ? "true" : "false");
        params.put("local", "false");
        // Credential info
        params.put("credential_id", credentialId);
        // Format info
        params.put("format_id", format_id);

        api.reportStreamingEndCall(appId, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.logError("onFailure : " + t);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                try {
                    JSONObject json_resp = new JSONObject(resp.body().string());
                    String status = (String) json_resp.get("status");
                    if (!resp.isSuccessful()) {
                        Logger.logError("Failed " + resp.isSuccessful());
                        Logger.logError("Failed " + resp.headers());
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in onResponse reportStreamingStart Veltabex " + ex);
                }

            }
        });
    }

    /**
     * Get stream URL for a given track synchronously
     * @param id
     * @param preferredFormat
     * @return the stream URL, or an empty string on failure
     */
    String getStreamUrlSync(final String id, final int preferredFormat) {
        try {
            String trackURLString = "";

            // Signature for file url request
            Long reqTs = System.currentTimeMillis() / 1000;
            String reqSig = digestHex("track" + "getFileUrl" + "format_id" + preferredFormat + "intent" + "stream" + "track_id" + id + reqTs + requestSecret);

            String reqTsString = String.valueOf(reqTs);

            Call<ResponseBody> call = api.getTrackFileUrl(appId, reqTsString, reqSig, id, preferredFormat, "stream");
            Response<ResponseBody> resp = call.execute();
            if (resp.isSuccessful()) {
                try {
                    JSONObject json_resp = new JSONObject(resp.body().string());
                    if (json_resp.has("url")) {
                        // Get expire time, from query parameter etsp
                        String etsVal = Uri.parse(json_resp.getString("url")).getQueryParameter("etsp");
                        long endTime = 0;
                        if (etsVal != null && etsVal.length() > 0) {
                            endTime = Long.parseLong(etsVal);
                        }

                        // Retrieve the actual stream URL
                        trackURLString = json_resp.getString("url");
                    } else {
                        Progress.showMessage("Access to this track is not allowed!");
                    }

                } catch (JSONException e) {
                    Progress.appendErrorLog("JSONException in getTrackURL " + e);
                } catch (IOException e) {
                    Progress.appendErrorLog("IOException in getTrackURL " + e);
                }
            }
            return trackURLString;
        } catch (final UnknownHostException e) {
            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "Unable to resolve host!");
        } catch (final NoRouteToHostException e) {
            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "No route to host!");
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in getStreamURLSync", ex, true);
        }

        return unusedText;
    }

    /**
     * Get stream URL for a given track
     * @param trackInfo
     * @param id
     * @param preferredFormat
     * @param callback
     */
    public void getTrackUrl(final ESDTrackInfo trackInfo, String id, int preferredFormat, final TidalDatabase.TidalStreamCallback callback) {
        // Signature for file url request
        Long reqTs = System.currentTimeMillis() / 1000;
        String reqSig = digestHex("track" + "getFileUrl" + "format_id" + preferredFormat + "intent" + "stream" + "track_id" + id + reqTs + requestSecret);

        String reqTsString = String.valueOf(reqTs);

        api.getTrackFileUrl(appId, reqTsString, reqSig, id, preferredFormat, "stream").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.logError("getTrackUrl: onFailure : " + t);
                callback.onStream("", 0, 0, 0);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                if (resp.isSuccessful()) {
                    try {
                        JSONObject json_resp = new JSONObject(resp.body().string());
                        if (json_resp.has("url")) {
                            String format_id = json_resp.getString("format_id");
                            trackInfo.putInVariousMap("format_id", format_id);

                            // Get expire time, from query parameter etsp
                            String etsVal = Uri.parse(json_resp.getString("url")).getQueryParameter("etsp");
                            long endTime = 0;
                            if (etsVal != null && etsVal.length() > 0) {
                                endTime = Long.parseLong(etsVal) * 1000;
                            }

                            if (json_resp.has("sampling_rate")) {
                                int samplingRate = json_resp.getInt("sampling_rate"); // Either in kHz or Hz
                                if (samplingRate > 0) {
                                    if (samplingRate < 1000)
                                        trackInfo.setSampleRate(samplingRate * 1000); // kHz
                                    else
                                        trackInfo.setSampleRate(samplingRate); // Hz
                                }
                            }

                            if (json_resp.has("bit_depth")) {
                                int bitDepth = json_resp.getInt("bit_depth");
                                if (bitDepth > 0 && bitDepth <= 64) {
                                    trackInfo.setResolution(bitDepth);
                                }
                            }

                            String trackURLString = json_resp.getString("url");
                            callback.onStream(trackURLString, endTime, 0, 0);
                        } else {
                            Progress.showMessage("Access to this track is not allowed!");
                            callback.onError();
                        }
                    } catch (JSONException e) {
                        Progress.appendErrorLog("JSONException in getTrackURL " + e);
                        callback.onError();
                    } catch (IOException e) {
                        Progress.appendErrorLog("IOException in getTrackURL " + e);
                        callback.onError();
                    }
                } else {
                    Logger.logError("Failed to getTrackUrl" + resp.message());
                    Logger.logError("" + resp.isSuccessful());
                    Logger.logError("" + resp.headers());
                    callback.onError();
                }
            }
        });
    }

    /**
     * Veltabex API
     */
    public interface VeltabexApi {

        @GET("api.json/0.2/user/login")
        Call<ResponseBody> loginCall(
                @Query("app_id") String appId,
                @Query("username") String username,
                @Query("password") String password,
                @Query("device_manufacturer_id") String deviceId
        );

        @GET("api.json/0.2/purchase/getUserPurchases")
        Call<VeltabexResponse> getUserPurchases(
                @Query("app_id") String appId,
                @Query("user_auth_token") String authToken,
                @Query("limit") int limit,
                @Query("offset") int offset);

        @GET("api.json/0.2/purchase/getUserPurchasesIds")
        Call<VeltabexResponse> getUserPurchaseIds(@Query("app_id") String appId,
                                      @Query("user_auth_token") String authToken);

        @GET("api.json/0.2/album/search")
        Call<VeltabexResponse> searchAlbumsCall(@Query("app_id") String appId,
                                    @Query("query") String query,
                                    @Query("limit") int limit,
                                    @Query("offset") int offset);

        @GET("api.json/0.2/playlist/getUserPlaylists")
        Call<VeltabexResponse> getUserPlaylists(@Query("app_id") String appId,
                                    @Query("limit") int limit,
                                    @Query("offset") int offset);

        @GET("api.json/0.2/track/search")
        Call<VeltabexResponse> searchTracksCall(@Query("app_id") String appId,
                                    @Query("query") String query,
                                    @Query("limit") int limit,
                                    @Query("offset") int offset);

        @GET("api.json/0.2/playlist/search")
        Call<VeltabexResponse> searchPlaylistsCall(@Query("app_id") String appId,
                                    @Query("query") String query,
                                    @Query("limit") int limit,
                                    @Query("offset") int offset);

        @GET("api.json/0.2/artist/search")
        Call<VeltabexResponse> searchArtistsCall(@Query("app_id") String appId,
                                    @Query("query") String query,
                                    @Query("limit") int limit,
                                    @Query("offset") int offset);

        @GET("api.json/0.2/album/get")
        Call<AlbumDetails> getAlbumDetails(@Query("app_id") String appId,
                                   @Query("album_id") String albumId);

        @GET("api.json/0.2/artist/get")
        Call<ArtistDetails> getArtistDetails(@Query("app_id") String appId,
                                     @Query("artist_id") String artistId,
                                     @Query("extra") String extra,
                                     @Query("limit") int limit,
                                     @Query("offset") int offset);

        @GET("api.json/0.2/playlist/get")
        Call<PlaylistTracks> getPlaylist(@Query("app_id") String appId,
                                  @Query("playlist_id") String playlistId,
                                  @Query("extra") String extraTypeStr,
                                  @Query("limit") int limitStr,
                                  @Query("offset") int offset);

        @GET("api.json/0.2/playlist/deleteTracks")
        Call<ResponseBody> deleteTracksFromPlaylistCall(
                @Query("app_id") String app_id,
                @Query("user_auth_token") String access_token,
                @Query("playlist_id") String playlistId,
                @Query("playlist_track_ids") String playlistTrackIds
        );

        @GET("api.json/0.2/favorite/create")
        Call<ResponseBody> addArtistFavorite(
                @Query("app_id") String appId,
                @Query("user_auth_token") String userAuthToken,
                @Query("artist_ids") String artistIds
        );

        @GET("api.json/0.2/favorite/create")
        Call<ResponseBody> addAlbumFavorite(
                @Query("app_id") String appId,
                @Query("user_auth_token") String userAuthToken,
                @Query("album_ids") String albumIds
        );

        @GET("api.json/0.2/favorite/create")
        Call<ResponseBody> addTrackFavorite(
                @Query("app_id") String appId,
                @Query("user_auth_token") String userAuthToken,
                @Query("track_ids") String trackIds
        );

        @GET("api.json/0.2/album/getFeatured")
        Call<VeltabexResponse> getFeaturedAlbums(
                @Query("app_id") String appId,
                @Query("type") String type,
                @Query("limit") int limit,
                @Query("offset") int offset,
                @QueryMap Map<String,String> options
        );

        @GET("api.json/0.2/playlist/getFeatured")
        Call<VeltabexResponse> getFeaturedPlaylists(
                @Query("app_id") String appId,
                @Query("type") String type,
                @Query("limit") int limit,
                @Query("offset") int offset,
                @QueryMap Map<String,String> options
        );

        @GET("api.json/0.2/favorite/getUserFavorites")
        Call<VeltabexResponse> getUserFavorites(
                @Query("app_id") String app_id,
                @Query("user_auth_token") String user_auth_token,
                @Query("type") String type,
                @Query("limit") int limit,
                @Query("offset") int offset
        );

        @GET("api.json/0.2/favorite/delete")
        Call<ResponseBody> deleteFavorites(
                @Query("app_id") String app_id,
                @Query("user_auth_token") String user_auth_token,
                @Query("artist_ids") String artist_ids,
                @Query("album_ids") String album_ids,
                @Query("track_ids") String track_ids
        );

        @GET("api.json/0.2/genre/list")
        Call<VeltabexResponse> getGenres(@Query("app_id") String appId);

        @GET("api.json/0.2/playlist/addTracks")
        Call<ResponseBody> addTracksToPlaylistCall(
                @Query("app_id") String app_id,
                @Query("user_auth_token") String auth_token,
                @Query("playlist_id") String playlistId,
                @Query("track_ids") String trackIds
        );

        @GET("api.json/0.2/playlist/create")
        Call<ResponseBody> createPlaylistCall(
                @Query("app_id") String app_id,
                @Query("user_auth_token") String auth_token,
                @Query("name") String name,
                @Query("track_ids") String trackIds
        );

        @FormUrlEncoded
        @POST("api.json/0.2/track/reportStreamingEnd")
        Call<ResponseBody> reportStreamingEndCall(
                @Field("app_id") String app_id,
                @FieldMap Map<String, String> params
        );

        @FormUrlEncoded
        @POST("api.json/0.2/track/reportStreamingStart")
        Call<ResponseBody> reportStreamingStartCall(
                @Field("app_id") String app_id,
                @FieldMap Map<String, String> params
        );

        @GET("api.json/0.2/track/getFileUrl")
        Call<ResponseBody> getTrackFileUrl(
                @Query("app_id") String app_id,
                @Query("request_ts") String request_ts,
                @Query("request_sig") String request_sig,
                @Query("track_id") String track_id,
                @Query("format_id") int format_id,
                @Query("intent") String intent
        );
    }

    private static class ApiHolder {
        private static LocalDatabase.VeltabexApi service;

        private static String legacyBaseUrl = "";

        public static LocalDatabase.VeltabexApi createApi(final String authToken) {
            if (service == null) {
                final OkHttpClient httpClient
                        = new OkHttpClient.Builder()
                        .addInterceptor(new Interceptor() {
                            @Override
                            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                                try {
                                    Request request = chain.request();

                                    request = request.newBuilder()
                                            .addHeader("X-User-Auth-Token", authToken)
                                            .addHeader("X-App-Id", appId)
                                            .build();

                                    okhttp3.Response response = chain.proceed(request);

                                    if (!logResponses) {
                                        return response;
                                    }

                                    if (response.body().contentLength() < 1000 * 1000) {
                                        String string = new String(response.body().bytes());

                                        // to split it in the log
                                        if (string.length() > 1000) {
                                            boolean lastOne = false;
                                            int start = 0;
                                            int end = 1000;
                                            while (!lastOne) {
                                                Progress.appendVerboseLog(string.substring(start, end));
                                                if (end == string.length() - 1)
                                                    break;

                                                start += 1000;
                                                end += 1000;
                                                if (end >= string.length())
                                                    lastOne = true;
                                                start = Math.min(start, string.length() - 1);
                                                end = Math.min(end, string.length() - 1);
                                            }
                                        } else {
                                            Progress.appendErrorLog("Response: " + string);
                                        }

                                        return response.newBuilder().body(ResponseBody.create(response.body().contentType(), string)).build();
                                    }

                                    Progress.appendErrorLog("Just returning response");
                                    return response;
                                } catch (Exception ex) {
                                    Progress.appendErrorLog("Exception in intercept Veltabex: " + ex);
                                    throw new IOException();
                                }
                            }
                        }).build();

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    legacyBaseUrl = "";

                service = new Retrofit.Builder()
                        .baseUrl(legacyBaseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(httpClient)
                        .build()
                        .create(LocalDatabase.VeltabexApi.class);
            }

            return service;
        }

        public static void resetApi() {
            service = null;
        }
    }
}
