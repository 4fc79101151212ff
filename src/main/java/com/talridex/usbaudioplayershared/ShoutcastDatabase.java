/*
 * Serves Shoutcast radio as a LibraryProvider by sending form-encoded POST requests through one
 * lazily built Retrofit client that parses XML bodies with Simple XML. Legacy endpoints return a
 * ShoutcastStationlist directly and go through enqueQueryTop. Station endpoints return the
 * Shoutcast envelope and go through enqueQueryNow. Both paths feed the station list and tune-in
 * base into fillESDTrackInfoWithOptions, which turns each station into a MediaQueue.QueueItem
 * whose file name is a tune-in URL. Requests are asynchronous, and results arrive through
 * ResultCallback or GenreListListener on Retrofit's callback executor. The public query methods
 * can be called in any order and share only the single ApiInterface.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDGenre;
import com.talridex.usbplayernative.ESDPlayList;
import com.talridex.usbplayernative.ESDTrackInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class ShoutcastDatabase implements LibraryProvider
{
    private static final String BASE_URL = "http://api.shoutcast.com";
    /**
     * Host placed in front of the tune-in base path and station id to build each item's playable
     * file name.
     */
    private static final String BASE_URL_TUNNING = "http://yp.shoutcast.com";

    private final String DEV_ID = "YOUR_SHOUTCAST_DEV_ID";
    /**
     * Sent as the "limit" form field on every station query; it is separate from the 50 returned
     * by getBatchSize.
     */
    private final String LIMIT = "100";

    private static final String TOP_STATIONS = "/legacy/Top500";
    private static final String STATIONS_SEARCH = "/legacy/stationsearch";
    private static final String STATIONS_SEARCH_GENRE = "/legacy/genresearch";
    private static final String RANDOM_STATIONS = "/station/randomstations";
    private static final String SEARCH_NOW_PLAYING = "/station/nowplaying";
    private static final String GENRES = "/legacy/genrelist";

    /**
     * Created lazily by getSingleInstance with a double-checked lock on the class.
     */
    static private ShoutcastDatabase s_Database = null;

    /**
     * Handles envelope responses by unwrapping body().data.stationlist. A non-2xx reply gives the
     * callback an empty list, and onFailure does the same. An exception in this path is reported
     * through ErrorReporter's dialog, and the callback is not called.
     */
    private void enqueQueryNow(retrofit2.Call<Shoutcast> call, final ResultCallback<MediaQueue.QueueItem> callback)
    {
        call.enqueue(new retrofit2.Callback<Shoutcast>() {
            @Override
            public void onResponse(retrofit2.Call<Shoutcast> call, retrofit2.Response<Shoutcast> response) {

                try {
                    ArrayList<MediaQueue.QueueItem> results = new ArrayList<>();
                    // data and stationlist are optional in the XML, so a reply without them throws
                    // here and lands in the catch.
                    if (response.isSuccessful()) {
                        results = fillESDTrackInfoWithOptions(response.body().data.stationlist.station, response.body().data.stationlist.tunein.base);
                    } else {
                        Logger.logError("response received but request not successful");
                    }

                    callback.onResult(results);
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onResponse enqueQueryNow Shoutcast", e, true);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Shoutcast> call, Throwable t) {
                // Network or conversion failures still answer the callback, with an empty list.
                Logger.logError("onFailure : "+t.toString());
                callback.onResult(new ArrayList<MediaQueue.QueueItem>());
            }
        }
        );

    }

    /**
     * Handles legacy endpoints whose body is the station list itself. Success, a non-2xx reply, an
     * exception and a failure all end with exactly one callback.onResult call.
     */
    private void enqueQueryTop(retrofit2.Call<ShoutcastStationlist> call, final ResultCallback<MediaQueue.QueueItem> callback)
    {
        call.enqueue(new retrofit2.Callback<ShoutcastStationlist>() {
            @Override
            public void onResponse(retrofit2.Call<ShoutcastStationlist> call, retrofit2.Response<ShoutcastStationlist> response) {
                try{
                    ArrayList<MediaQueue.QueueItem> results = new ArrayList<>();
                    if(response.isSuccessful()) {
                        // tunein is optional, so a body without it throws here and is turned into
                        // an empty result by the catch.
                        results = fillESDTrackInfoWithOptions(response.body().station, response.body().tunein.base);
                    } else {
                        Logger.logError("response received but request not successful");
                    }
                    callback.onResult(results);
                } catch (Exception e) {
                    // The exception is logged and an empty list is still delivered, so callers are
                    // not left waiting.
                    Progress.appendErrorLog("Exception in onResponse enqueQueryTop " +e.getMessage());
                    callback.onResult(new ArrayList<MediaQueue.QueueItem>());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ShoutcastStationlist> call, Throwable t) {
                Logger.logError("onFailure : "+t.toString());
                callback.onResult(new ArrayList<MediaQueue.QueueItem>());
            }
        }
        );

    }

    /**
     * Maps each parsed station to an ESDTrackInfo wrapped in a QueueItem with browse service 6
     * from the playback binder. It returns an empty list when the station list or the binder is
     * null. Blank fields keep the item's defaults or fall back to "Unknown".
     */
    private ArrayList<MediaQueue.QueueItem> fillESDTrackInfoWithOptions(List<ShoutcastStationlist.Station> stations, String baseUrl) {
        ArrayList<MediaQueue.QueueItem> newList = new ArrayList<MediaQueue.QueueItem>();
        if (stations != null && AppUtils.playbackBinder != null) {
            for (ShoutcastStationlist.Station st : stations) {
                ESDTrackInfo newItem = ESDTrackInfo.getNewESDTrackInfo();
                String name = st.name;
                String bitrate = st.br;
                String genre1 = st.genre;
                String genre2 = st.genre2;
                String genre3 = st.genre3;
                String genre4 = st.genre4;
                String genre5 = st.genre5;
                String id = st.id;
                String artURL = st.logo;
                String mt = st.mt;

                // A missing or whitespace-only name becomes "Unknown".
                if (org.apache.commons.lang3.StringUtils.isNotBlank(name))
                    newItem.setTitle(name);
                else
                    newItem.setTitle("Unknown");

                String oldDescription = "";
                if (org.apache.commons.lang3.StringUtils.isNotBlank(bitrate)){
                    // br is trimmed and parsed as an int. A non-numeric value throws
                    // NumberFormatException, which the enqueue callers' catch blocks receive.
                    newItem.setBitRate(Integer.parseInt(bitrate.trim()));
                    // The description joins its parts with two spaces; br "128" and mt "X" give
                    // "Bitrate = 128  Type = X".
                    oldDescription = "Bitrate = " + bitrate;
                }

                if (org.apache.commons.lang3.StringUtils.isNotBlank(mt)) {
                    if (oldDescription.length() > 0)
                        oldDescription += "  ";
                    oldDescription += "Type = " + mt;
                }

                // Genres are joined with commas, skipping blanks: genre "Rock", blank genre2 and
                // genre3 "Pop" give "Rock,Pop". A blank first genre starts the string with
                // "Unknown", as in "Unknown,Jazz".
                String fullGenre = "";
                if (org.apache.commons.lang3.StringUtils.isNotBlank(genre1))
                    fullGenre = genre1;
                else
                    fullGenre = "Unknown";

                if (org.apache.commons.lang3.StringUtils.isNotBlank(genre2))
                    fullGenre += "," + genre2;

                if (org.apache.commons.lang3.StringUtils.isNotBlank(genre3))
                    fullGenre += "," + genre3;

                if (org.apache.commons.lang3.StringUtils.isNotBlank(genre4))
                    fullGenre += "," + genre4;

                if (org.apache.commons.lang3.StringUtils.isNotBlank(genre5))
                    fullGenre += "," + genre5;

                if (org.apache.commons.lang3.StringUtils.isNotBlank(id))
                    newItem.setID(id);

                if (org.apache.commons.lang3.StringUtils.isNotBlank(artURL))
                    newItem.setArtURL(artURL);

                if (oldDescription.length() > 0)
                    newItem.setExtraDescription(oldDescription);

                newItem.setGenre(fullGenre);
                newItem.setContainsEmbeddedAlbumArt(false);

                newItem.setDecodeByAVCodec(false);

                newItem.setDelayedAVCodecInit(false);
                // The file name is the tuning host, then the tunein base, then "?id=" and the
                // station id; base B and id 42 give host + B + "?id=42".
                newItem.setFileName(BASE_URL_TUNNING + baseUrl+"?id="+id);
                newItem.setModelNr(6);
                // The binder is checked again for each station, and a station is skipped when it
                // is null.
                if (AppUtils.playbackBinder != null) {
                    newItem.setDatabaseNr(4);
                    newList.add(new MediaQueue.QueueItem(newItem, AppUtils.playbackBinder.getBrowseService(6)));
                }
            }
        }  else {
            Logger.logVerbose("Shoutcast fillESDTrackInfo called with null station list or null service!");
        }

        return newList;
    }

    private ApiInterface m_ApiInterface;

    /**
     * Builds the Retrofit service on the first getService call and returns the same instance
     * afterwards.
     */
    private static class ShoutcastApiHolder {
        private static ApiInterface service;
        public static ApiInterface getService() {
            if (service == null) {
                OkHttpClient client = new OkHttpClient.Builder()
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                // Forwards each request unchanged.
                                return chain.proceed(chain.request());
                            }
                        })
                        .build();

                // The Simple XML converter maps reply bodies onto Shoutcast, ShoutcastStationlist
                // and Genres according to each method's return type.
                service = new retrofit2.Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .addConverterFactory(retrofit2.converter.simplexml.SimpleXmlConverterFactory.create())
                        .client(client)
                        .build()
                        .create(ApiInterface.class);
            }
            return service;
        }
    }

    /**
     * Every call is a form-encoded POST with DEV_ID in field "k". The paired variants with and
     * without "br" let callers omit the bitrate field when none is chosen, and callers pass "xml"
     * as "f" so the XML converter can parse the reply.
     */
    private interface ApiInterface {

        @retrofit2.http.POST(TOP_STATIONS)
        @retrofit2.http.FormUrlEncoded
        retrofit2.Call<ShoutcastStationlist> topStations(@retrofit2.http.Field("k") String id, @retrofit2.http.Field("limit") String limit, @retrofit2.http.Field("br") String br);

        @retrofit2.http.POST(STATIONS_SEARCH)
        @retrofit2.http.FormUrlEncoded
        retrofit2.Call<ShoutcastStationlist> searchStations(@retrofit2.http.Field("k") String id, @retrofit2.http.Field("search") String search, @retrofit2.http.Field("limit") String limit, @retrofit2.http.Field("br") String br);

        @retrofit2.http.POST(STATIONS_SEARCH_GENRE)
        @retrofit2.http.FormUrlEncoded
        retrofit2.Call<ShoutcastStationlist> searchStationsByGenre(@retrofit2.http.Field("k") String id, @retrofit2.http.Field("genre") String genre, @retrofit2.http.Field("limit") String limit, @retrofit2.http.Field("br") String br);

        @retrofit2.http.POST(RANDOM_STATIONS)
        @retrofit2.http.FormUrlEncoded
        retrofit2.Call<Shoutcast> randomStationsBitrate(@retrofit2.http.Field("k") String id, @retrofit2.http.Field("f") String f, @retrofit2.http.Field("limit") String limit, @retrofit2.http.Field("br") String br);

        @retrofit2.http.POST(RANDOM_STATIONS)
        @retrofit2.http.FormUrlEncoded
        retrofit2.Call<Shoutcast> randomStations(@retrofit2.http.Field("k") String id, @retrofit2.http.Field("f") String f, @retrofit2.http.Field("limit") String limit);

        @retrofit2.http.POST(SEARCH_NOW_PLAYING)
        @retrofit2.http.FormUrlEncoded
        retrofit2.Call<Shoutcast> searchStationsNowPlayingBitrate(@retrofit2.http.Field("k") String id, @retrofit2.http.Field("ct") String ct, @retrofit2.http.Field("f") String f, @retrofit2.http.Field("limit") String limit, @retrofit2.http.Field("br") String br);

        @retrofit2.http.POST(SEARCH_NOW_PLAYING)
        @retrofit2.http.FormUrlEncoded
        retrofit2.Call<Shoutcast> searchStationsNowPlaying(@retrofit2.http.Field("k") String id, @retrofit2.http.Field("ct") String ct, @retrofit2.http.Field("f") String f, @retrofit2.http.Field("limit") String limit);

        @retrofit2.http.POST(GENRES)
        @retrofit2.http.FormUrlEncoded
        retrofit2.Call<Genres> getGenres(@retrofit2.http.Field("k") String id);

    }

    /**
     * Every ShoutcastDatabase shares the one ApiInterface from ShoutcastApiHolder.
     */
    private ShoutcastDatabase() {
        m_ApiInterface = ShoutcastApiHolder.getService();
    }

    /**
     * A double-checked lock so concurrent first calls create one instance.
     */
    public static ShoutcastDatabase getSingleInstance(Context context) {
        if (s_Database == null) {
            synchronized (ShoutcastDatabase.class) {
                if (s_Database == null) {
                    s_Database = new ShoutcastDatabase();
                }
            }
        }

        return s_Database;
    }

    @Override
    public int getBatchSize() {
        return 50;
    }

    /**
     * The bitrate is sent as "br" even when empty, since the legacy calls have no variant without
     * it.
     */
    public void topStations(final ResultCallback<MediaQueue.QueueItem> callback, String bitrate){
        enqueQueryTop(m_ApiInterface.topStations(DEV_ID, LIMIT, bitrate), callback);
    }

    public void searchStationsKeyword(String keyword, final ResultCallback<MediaQueue.QueueItem> callback, String bitrate){
        enqueQueryTop(m_ApiInterface.searchStations(DEV_ID, keyword, LIMIT, bitrate), callback);
    }

    public void searchStationsGenre(String genre, final ResultCallback<MediaQueue.QueueItem> callback, String bitrate){
        enqueQueryTop(m_ApiInterface.searchStationsByGenre(DEV_ID, genre, LIMIT, bitrate), callback);
    }

    /**
     * An empty bitrate selects the request without a "br" field; bitrate must be non-null because
     * length() is called on it.
     */
    public void getRandom(final ResultCallback<MediaQueue.QueueItem> callback, String bitrate){
        if (bitrate.length() > 0)
            enqueQueryNow(m_ApiInterface.randomStationsBitrate(DEV_ID, "xml", LIMIT, bitrate), callback);
        else
            enqueQueryNow(m_ApiInterface.randomStations(DEV_ID, "xml", LIMIT), callback);
    }

    /**
     * The keyword is sent as "ct", and an empty bitrate selects the variant without "br", the same
     * choice as in getRandom.
     */
    public void searchNowPlaying(String keyword, final ResultCallback<MediaQueue.QueueItem> callback, String bitrate){
        if (bitrate.length() > 0)
            enqueQueryNow(m_ApiInterface.searchStationsNowPlayingBitrate(DEV_ID, keyword, "xml", LIMIT, bitrate), callback);
        else
            enqueQueryNow(m_ApiInterface.searchStationsNowPlaying(DEV_ID, keyword, "xml", LIMIT), callback);
    }

    /**
     * Turns each returned genre name into an ESDGenre titled with that name. Every path, including
     * errors and failures, ends in one onGenresLoaded call.
     */
    @Override
    public void getGenres(final GenreListListener listener) {
        m_ApiInterface.getGenres(DEV_ID).enqueue(new retrofit2.Callback<Genres>() {
            @Override


            public void onResponse(retrofit2.Call<Genres> call, retrofit2.Response<Genres> response) {

                try {
                    ArrayList<ESDGenre> result = new ArrayList<>();
                    if (response.isSuccessful()) {
                        // A reply without a genre list throws on iteration, and the catch delivers
                        // an empty list.
                        List<Genres.Genre> genres = response.body().genresList;
                        for (Genres.Genre g : genres) {
                            ESDGenre n = ESDGenre.createNew();
                            n.setTitle(g.name);
                            result.add(n);
                        }
                    } else {
                        Logger.logError("response received but request not successful");
                    }
                    listener.onGenresLoaded(result);
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in onResponse getGenres shoutcast " + e.getMessage());
                    listener.onGenresLoaded(new ArrayList<ESDGenre>());
                }

            }

            @Override
            public void onFailure(retrofit2.Call<Genres> call, Throwable t) {
                Logger.logError("onFailure : "+t.toString());
                listener.onGenresLoaded(new ArrayList<ESDGenre>());
            }
        }
        );
    }


    public void getPlaylistsForGenre(String genre, ResultCallback<ESDPlayList> callback, int option, int generaloption, int detailsoption)  {

    }

    @Override
    public void getTracksOfAlbum(String albumID, ResultCallback<MediaQueue.QueueItem> callback, int paging, int generaloption)  {

    }

    public ArtistsLoader<MediaQueue.QueueItem> getTracksOfPlayListProvider(ESDPlayList pl)  {
        return null;
    }
    public void getTracksOfPlayList(ESDPlayList pl, ResultCallback<MediaQueue.QueueItem> callback, int detailsoption) {}


    @Override
    public void getTracksOfArtist(String artistID, final ResultCallback<MediaQueue.QueueItem> callback)  {

    }

    @Override
    public void getTracksOfComposer(String composerID, final ResultCallback<MediaQueue.QueueItem> callback)  {

    }

    @Override
    public ArtistsLoader<ESDAlbum> getMoreAlbumsByProvider(String id, String queryType, int paging) {
        return null;
    }

    @Override
    public void getAlbumsOfArtist(String artistID, ResultCallback<ESDAlbum> callback, int generalOption, boolean fromTrack, String queryType, int paging)  {

    }

    @Override
    public void getAlbumsOfComposer(String composerID, ResultCallback<ESDAlbum> callback)  {

    }

    @Override
    public void getTracksOfGenre(ESDGenre genre, final ResultCallback<MediaQueue.QueueItem> callback, int option, int generalOption)  {

    }

    @Override
    public void getAlbumsOfGenre(ESDGenre genre, ResultCallback<ESDAlbum> callback, int option, int generaloption, int detailsoption)  {

    }

    public void addAlbumToFavorites(String albumID) {}

    public void addArtistToFavorites(String artistID) {}

    public void addTrackToFavorites(String trackID) {}

    public void addPlaylistToFavorites(String playlistID) {}

    public void removeAlbumFromFavorites(String albumID) {}

    public void removeArtistFromFavorites(String albumID) {}

    public void removeTrackFromFavorites(String albumID) {}

    public void removePlaylistFromFavorites(String playlistID) {}

    public void searchTracks(String trackNameToSearchFor, ResultCallback<MediaQueue.QueueItem> callback, int option, int generalOption, int detailsoption, boolean queueTracks)  {};

    public void searchArtists(String artistNameToSearchFor, ResultCallback<ESDArtist> callback, int option, int generalOption, boolean generalBoolean)  {};

    public void searchPlayLists(String playListNameToSearchFor, ResultCallback<ESDPlayList> callback, int option, int generalOption, int detailsoption)  {};

    public void searchAlbums(String albumNameToSearchFor, ResultCallback<ESDAlbum> callback, int option, int generalOption, int detailsoption)  {};

    public void searchComposers(String composrNameToSearchFor, ResultCallback<ESDArtist> callback)  {};

    public void isAlbumFavorite(ESDAlbum album, BooleanResultCallback callback) {}

    public void isArtistFavorite(String artistID, BooleanResultCallback callback) {}

    public void isTrackFavorite(ESDTrackInfo t, BooleanResultCallback callback) {}

    public void isPlaylistFavorite(ESDPlayList t, BooleanResultCallback callback) {}

}
