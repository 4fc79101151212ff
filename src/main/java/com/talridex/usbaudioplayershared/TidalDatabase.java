/*
 * Talks to the TIDAL web API for the player. It keeps the OAuth session (access token, refresh
 * token, expiry, user id and country) in memory and in the default shared preferences, and turns
 * the API's JSON beans into ESDAlbum, ESDArtist, ESDPlayList, ESDGenre and queue items.
 * ensureApiClient must have run before any API call, and restoreSession and handleLoginCode call
 * it; an interceptor then adds the current token and country to each request. List fetches go
 * through enqueueList, which maps each bean and hands a non-null callback a list on every outcome,
 * empty on failure. Pages get ArtistsLoader providers that wrap these fetches with their offset
 * and limit, and favourite changes update the cached favourite ids once the server accepts them.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDGenre;
import com.talridex.usbplayernative.ESDPlayList;
import com.talridex.usbplayernative.ESDTrackInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The TIDAL client: the login session and its tokens, favourites, the providers and fetches of
 * albums, artists, playlists, mixes and tracks that the Tidal pages show, and the stream URLs that
 * DeferredTrack plays. All calls go through TidalApi.
 */
public class TidalDatabase implements LibraryProvider {

    /**
     * The app's registered TIDAL client id is not part of these sources, so it stays empty here.
     */
    static String clientId = "";

    /**
     * Addresses of the TIDAL web API, its token service and its image store.
     */
    static String apiUrl = "https://api.tidal.com/v1/";
    static String authUrl = "https://auth.tidal.com/v1/oauth2/token";
    static String imageUrl = "https://resources.tidal.com/images/";

    /**
     * The redirect address the login pages send the code to (see TidalLoginFragment).
     */
    static final String redirectUri = "https://www.vendor.example/tidal/";

    /**
     * The limit used when a caller passes no positive limit (see pageLimit), and for the genre,
     * mood and favourite id lists, so that one call returns the whole list.
     */
    private static final int ALL_ITEMS = 9999;
    /**
     * Cover edge lengths in pixels. They must stay in ascending order, because getImageUrl takes
     * the first one that is not below the wanted size.
     */
    private static final int[] COVER_SIZES = {80, 160, 320, 640, 1280};
    /**
     * Edge lengths for artist pictures and for playlist and genre images, also ascending and for
     * the same reason.
     */
    private static final int[] PICTURE_SIZES = {160, 320, 480, 750};

    /**
     * Set when favourites change, so My Collection reloads its sections on the next bind.
     */
    public boolean loading = false;

    /**
     * Cap on the stream quality; PlaybackController lowers it when the connection is too slow.
     */
    TidalQuality maxQuality = TidalQuality.QUALITY_HIRES;

    /**
     * Used for the preferences when no context is given, and for the browse service that each
     * queue item is bound to.
     */
    private final MediaPlaybackService service;
    private TidalApi api = null;
    /**
     * volatile because the OkHttp interceptor reads it on network threads while the session
     * threads write it. An empty value sends no Authorization header.
     */
    private volatile String accessToken = "";
    /**
     * Kept in the preferences; restoreSession posts it to get a new access token.
     */
    private String refreshToken = "";
    private String userId = "";
    /**
     * Added as a query parameter to every API request while it is non-empty. It is volatile for
     * the same reason as accessToken.
     */
    private volatile String countryCode = "";
    /**
     * Expiry as wall-clock milliseconds. A value of 0 makes isLoggedIn false.
     */
    private long expiresAt = 0;
    /**
     * Set when restoreSession finishes, whether or not it succeeded, and by a successful
     * handleLoginCode; logout clears it.
     */
    private boolean initialized = false;
    /**
     * The subscription's quality name from getSubscription. It stays empty until that call
     * answers, and getHighestQuality reads the empty value as QUALITY_HIGH.
     */
    private String highestSoundQuality = "";
    /**
     * fetchFavoriteIds replaces this object whole, while sendFavoriteChange edits its lists in
     * place.
     */
    private TidalFavoriteIds favoriteIds = new TidalFavoriteIds();

    public TidalDatabase(MediaPlaybackService service) {
        this.service = service;
    }

    /**
     * Ordered from lowest to highest. getAudioQuality maps the three values to positions 0, 1 and
     * 3 of QUALITY_ORDER.
     */
    public enum TidalQuality {
        QUALITY_LOW,
        QUALITY_HIGH,
        QUALITY_HIRES
    }

    public interface TidalStreamCallback {
        void onStream(String url, long expiry, int bitDepth, int sampleRate);

        void onError();
    }

    public interface MyMixesCallback {
        /**
         * The mixes of the for-you page, by the title of the row they are in.
         */
        void onMixes(HashMap<String, ArrayList<ESDPlayList>> categorizedMixes);
    }

    public interface FavoriteIdsCallback {
        void onFavoriteIds(TidalFavoriteIds favoriteIds);

        void onFailure();
    }

    // --- Beans of the TIDAL API ---

    public static class ListRequest<T> {
        /**
         * Gson fills these by field name from the JSON answer. totalNumberOfItems counts the whole
         * list, not only this page, and addTracksToPlayList reads it.
         */
        int limit;
        int offset;
        int totalNumberOfItems;
        List<T> items;
    }

    /**
     * Favourite albums, tracks and artists: each item wraps the favourite with the date it was
     * added.
     */
    public static class FavoriteListRequest<T> extends ListRequest<FavoriteItem<T>> {
    }

    /**
     * The favorites mapper reads only item; created stays as parsed and is not used further.
     */
    public static class FavoriteItem<T> {
        String created;
        T item;
    }

    public static class TidalArtist {
        String id;
        String name;
        String picture;
    }

    public static class TidalAlbum {
        String id;
        String title;
        String version;
        String cover;
        String releaseDate;
        String audioQuality;
        int numberOfTracks;
        int numberOfVolumes;
        TidalArtist artist;
    }

    public static class TidalTrack {
        String id;
        String title;
        String version;
        String audioQuality;
        String copyright;
        int duration;
        int trackNumber;
        int volumeNumber;
        TidalArtist artist;
        TidalAlbum album;
    }

    public static class TidalPlaylist {
        String uuid;
        String title;
        String description;
        String image;
        String squareImage;
        TidalArtist creator;
    }

    public static class TidalBookmarkedPlaylist {
        String created;
        TidalPlaylist item;
    }

    /**
     * An entry of getUserPlaylistsAndFavorites; fetchMyPlaylists maps only its playlist.
     */
    public static class TidalPlaylistAndFavoritePlaylist {
        String created;
        TidalPlaylist playlist;
    }

    public static class TidalGenre {
        String name;
        /**
         * path serves as the genre's id in toESDGenre, and it is what the genre fetches pass back
         * to the API.
         */
        String path;
        String image;
    }

    public static class TidalArtistBioItem {
        String text;
    }

    public static class TidalSubscription {
        String highestSoundQuality;
    }

    /**
     * A page of the pages API: rows of modules, each module with a title and a list of mixes or
     * albums.
     */
    public static class TidalMyMixes {
        List<Row> rows;

        static class Row {
            List<Module> modules;
        }

        static class Module {
            String type;
            String title;
            PagedList pagedList;
        }

        static class PagedList {
            List<MixItem> items;
        }

        /**
         * A mix (id, title, subTitle, images) or an album (id, title, cover, artists).
         */
        static class MixItem {
            /**
             * Album rows fill cover, releaseDate, audioQuality, numberOfTracks and artists; mix
             * rows fill subTitle and images. The fields a row does not carry stay null or 0.
             */
            String id;
            String title;
            String subTitle;
            String cover;
            String releaseDate;
            String audioQuality;
            int numberOfTracks;
            /**
             * Keyed by size name; toESDPlayList reads only the LARGE and MEDIUM entries.
             */
            Map<String, MixImage> images;
            List<TidalArtist> artists;
        }

        static class MixImage {
            String url;
        }
    }

    public static class TidalMyMixesTrackItem {
        String type;
        TidalTrack item;
    }

    public static class StreamInfo {
        String url;
    }

    /**
     * The fields of the playback answer; bitDepth and sampleRate arrive as text, not numbers.
     */
    public static class TrackPlaybackInfo {
        String manifestMimeType;
        String manifest;
        String bitDepth;
        String sampleRate;
    }

    /**
     * Gson matches these upper-case field names to the answer's keys. Each list starts empty, so
     * lookups made before the first fetch find nothing instead of failing.
     */
    public static class TidalFavoriteIds {
        public List<String> ARTIST = new ArrayList<>();
        public List<String> ALBUM = new ArrayList<>();
        public List<String> TRACK = new ArrayList<>();
        public List<String> PLAYLIST = new ArrayList<>();
    }

    // --- Session ---

    /**
     * Builds the API client. Every request carries the access token and the user's country.
     */
    public boolean ensureApiClient() {
        // The client is built only once; later calls return true at once. A failure is logged and
        // returns false, which leaves api null.
        try {
            if (api == null) {
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .addInterceptor(new Interceptor() {
                            @Override
                            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                                // The interceptor reads countryCode and accessToken on each
                                // request, so a refreshed token takes effect without rebuilding
                                // the client.
                                Request request = chain.request();
                                HttpUrl.Builder url = request.url().newBuilder();
                                if (countryCode.length() > 0)
                                    url.addQueryParameter("countryCode", countryCode);
                                Request.Builder builder = request.newBuilder().url(url.build());
                                // Without a token the request goes out with no Authorization
                                // header.
                                if (accessToken.length() > 0)
                                    builder.header("Authorization", "Bearer " + accessToken);
                                return chain.proceed(builder.build());
                            }
                        }).build();

                // Relative paths in TidalApi resolve against apiUrl, and Gson turns the JSON
                // bodies into the beans above.
                api = new Retrofit.Builder()
                        .baseUrl(apiUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(httpClient)
                        .build()
                        .create(TidalApi.class);
            }
            return true;
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in ensureApiClient TIDAL " + ex);
            return false;
        }
    }

    private SharedPreferences getPreferences(Context context) {
        // A null context falls back to the service, so callers without a context still reach the
        // same preferences.
        return PreferenceManager.getDefaultSharedPreferences(context != null ? context : service);
    }

    public boolean isSessionStored(Context context) {
        // Only the refresh token counts, because an expired access token can be renewed with it.
        return getPreferences(context).getString("TidalRefreshToken", "").length() > 0;
    }

    /**
     * True while an access token that has not expired is held.
     */
    public boolean isLoggedIn() {
        // All three conditions must hold. For example, a token with an empty userId, or with
        // expiresAt 0, counts as logged out.
        return accessToken.length() > 0 && userId.length() > 0 && System.currentTimeMillis() < expiresAt;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize(MediaPlaybackService playbackService, ActionListener callback) {
        // No forced refresh here, so a token that is still valid is kept.
        restoreSession(playbackService, callback, false);
    }

    /**
     * Restores the stored session for a queue that holds TIDAL tracks; the listener hears whether
     * the user is logged in afterwards.
     */
    public void goOnline(final MediaPlaybackService playbackService, final PlaybackListener listener) {
        // The listener is called on the background thread of restoreSession, not on the UI thread.
        restoreSession(playbackService, new ActionListener() {
            @Override
            public void onAction() {
                if (isLoggedIn())
                    listener.onReady();
                else
                    listener.onFailure();
            }
        }, false);
    }

    /**
     * Reads the stored session, gets a new access token when the old one has expired (or always
     * with forceRefresh), then loads the favourite ids and the subscription. The callback runs on
     * a background thread once this is done, also when it failed.
     */
    public void restoreSession(final MediaPlaybackService playbackService, final ActionListener callback, final boolean forceRefresh) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ensureApiClient();
                    SharedPreferences prefs = getPreferences(playbackService);
                    // A token already in memory is not overwritten by the stored one. The refresh
                    // token, user id and country are always reloaded from the preferences.
                    if (accessToken.length() == 0) {
                        accessToken = prefs.getString("TidalAccessToken", "");
                        expiresAt = prefs.getLong("TidalTokenExpiry", 0);
                    }
                    refreshToken = prefs.getString("TidalRefreshToken", "");
                    userId = prefs.getString("TidalUserId", "");
                    countryCode = prefs.getString("TidalCountryCode", "");

                    // Example: with a stored refresh token and expiresAt already past, isLoggedIn
                    // is false, so a refresh request is posted. With no refresh token nothing is
                    // requested and the session stays as it was loaded.
                    if (refreshToken.length() > 0 && (forceRefresh || !isLoggedIn()))
                        requestToken(new FormBody.Builder()
                                .add("grant_type", "refresh_token")
                                .add("refresh_token", refreshToken)
                                .add("client_id", clientId)
                                .build());

                    // Both fetches are only enqueued and answer later, so the callback below can
                    // run before the favourites or the subscription arrive.
                    if (isLoggedIn()) {
                        fetchFavoriteIds(null);
                        ensureSubscription(null);
                    }
                } catch (Exception ex) {
                    // A refused refresh throws from requestToken and ends up here; the code still
                    // marks the client initialized and calls back.
                    Progress.appendErrorLog("Exception in restoreSession TIDAL " + ex);
                }
                // Set after any outcome, so isInitialized means the attempt has finished, not that
                // it succeeded.
                initialized = true;
                if (callback != null)
                    callback.onAction();
            }
        }).start();
    }

    /**
     * Trades the code of the login redirect, with the verifier whose challenge the login page
     * got, for the session tokens.
     */
    public void handleLoginCode(final String code, final String verifier, final ActionListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ensureApiClient();
                    // requestToken runs synchronously on this thread. If it throws, the lines
                    // below are skipped, so initialized is not set and the callback is not called.
                    requestToken(new FormBody.Builder()
                            .add("grant_type", "authorization_code")
                            .add("code", code)
                            .add("code_verifier", verifier)
                            .add("redirect_uri", redirectUri)
                            .add("client_id", clientId)
                            .build());
                    initialized = true;
                    fetchFavoriteIds(null);
                    ensureSubscription(null);
                    if (callback != null)
                        callback.onAction();
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in handleLoginCode TIDAL " + ex);
                    // For a refused token the message carries the HTTP code and the server's text
                    // that requestToken put into it.
                    ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "TIDAL login failed: " + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Posts a token request and keeps the session it answers with, in memory and in the
     * preferences.
     */
    private void requestToken(FormBody body) throws Exception {
        // The token service is called with a plain OkHttpClient rather than the API client, so the
        // interceptor's Bearer header and country parameter are not added here.
        Request request = new Request.Builder().url(authUrl).post(body).build();
        // execute blocks until the answer arrives, so this must run off the UI thread; both
        // callers run it on a thread of their own.
        okhttp3.Response response = new OkHttpClient().newCall(request).execute();
        // The body is read before the status check so that the error text can go into the
        // exception.
        String text = response.body() != null ? response.body().string() : "";
        if (!response.isSuccessful())
            throw new IOException("token request answered " + response.code() + " " + text);

        JSONObject token = new JSONObject(text);
        JSONObject user = token.optJSONObject("user");
        accessToken = token.getString("access_token");
        // A refresh answer without a new refresh token keeps the old one.
        refreshToken = token.optString("refresh_token", refreshToken);
        // expires_in is in seconds: 3600 gives now plus 3,600,000 ms. A missing value gives 0, so
        // the new token counts as expired at once.
        expiresAt = System.currentTimeMillis() + token.optLong("expires_in", 0) * 1000;
        // Takes user_id from the top level first, then user.userId, and otherwise keeps the
        // previous id.
        userId = token.optString("user_id", user != null ? user.optString("userId", userId) : userId);
        if (user != null)
            countryCode = user.optString("countryCode", countryCode);

        // apply writes the preferences in the background; the in-memory fields above are already
        // current when this returns.
        getPreferences(service).edit()
                .putString("TidalAccessToken", accessToken)
                .putString("TidalRefreshToken", refreshToken)
                .putLong("TidalTokenExpiry", expiresAt)
                .putString("TidalUserId", userId)
                .putString("TidalCountryCode", countryCode)
                .apply();
    }

    /**
     * The Tidal page: the home page with a stored session, otherwise the login page, whose
     * listener runs once the login has finished.
     */
    public Fragment createLoginFragment(ScreenSlidePagerActivity activity, ActionListener listener) {
        // A stored refresh token is enough to choose the home page, even if restoring the session
        // fails later.
        if (isSessionStored(activity))
            return new TidalHomeFragment();

        TidalLoginFragment loginFragment = new TidalLoginFragment();
        loginFragment.setMessage(activity.getString(StringResources.tidalLoginMessage));
        loginFragment.setLoginListener(listener);
        return loginFragment;
    }

    /**
     * Ends the session held in memory. The stored refresh token stays, so the next start restores
     * the session.
     */
    public void logout() {
        try {
            // The server logout is only tried with a live session, and its answer is ignored. The
            // in-memory token is cleared below whatever the outcome.
            if (api != null && isLoggedIn()) {
                api.logout().enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Logger.logError("TIDAL logout onFailure : " + t);
                    }
                });
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in logout TIDAL " + ex);
        }
        // With accessToken empty, isLoggedIn is false, and the next restoreSession reloads the
        // stored token because the in-memory one is empty.
        accessToken = "";
        initialized = false;
    }

    /**
     * Reads the account's subscription, which gives the highest quality it may stream.
     */
    public void ensureSubscription(final ActionListener callback) {
        // Uses api and userId, so it needs ensureApiClient and a session first. The callback runs
        // after any answer, but not when the call itself fails.
        api.getSubscription(userId).enqueue(new Callback<TidalSubscription>() {
            @Override
            public void onResponse(Call<TidalSubscription> call, Response<TidalSubscription> response) {
                // A successful answer without a quality is logged like an error and keeps the
                // previous value.
                if (response.isSuccessful() && response.body() != null && response.body().highestSoundQuality != null)
                    highestSoundQuality = response.body().highestSoundQuality;
                else
                    showResponseError(response, "getSubscription");
                if (callback != null)
                    callback.onAction();
            }

            @Override
            public void onFailure(Call<TidalSubscription> call, Throwable t) {
                Progress.appendErrorLog("getSubscription onFailure : " + t);
            }
        });
    }

    /**
     * HI_RES subscriptions give QUALITY_HIRES, LOW gives QUALITY_LOW, any other or unknown
     * QUALITY_HIGH.
     */
    public TidalQuality getHighestQuality() {
        // This is a prefix match, so any name starting with HI_RES counts. The empty value held
        // before the subscription arrives gives QUALITY_HIGH.
        if (highestSoundQuality.startsWith("HI_RES"))
            return TidalQuality.QUALITY_HIRES;
        if (highestSoundQuality.contentEquals("LOW"))
            return TidalQuality.QUALITY_LOW;
        return TidalQuality.QUALITY_HIGH;
    }

    public void setMaxQuality(TidalQuality quality) {
        maxQuality = quality;
    }

    /**
     * The cell quality setting applies while there is no Wi-Fi or Ethernet connection.
     */
    public boolean shouldUseLowCellQuality(MediaPlaybackService playbackService) {
        // A null service counts as connected, so the Wi-Fi setting applies.
        return playbackService != null && !playbackService.isNetworkConnected();
    }

    public void showResponseError(Response<?> response, String where) {
        try {
            // Reading errorBody consumes it, so this is its only read.
            String errorText = response.errorBody() != null ? response.errorBody().string() : "";
            Progress.appendErrorLog("TIDAL " + where + " failed: " + response.code() + " " + response.message() + " " + errorText);
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in showResponseError " + ex);
        }
    }

    // --- Streams ---

    private static final String[] QUALITY_ORDER = {"LOW", "HIGH", "LOSSLESS", "HI_RES"};

    /**
     * The quality set in the Tidal quality dialog for the current connection, capped by
     * maxQuality. Wi-Fi: 0 lossless, 2 low, 3 high, other hi-res. Cell: 0, 1 and 3 lossless, 2
     * high, 4 low.
     */
    private String getAudioQuality(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String quality;
        if (shouldUseLowCellQuality(service)) {
            // The default is 4, which gives LOW on cell. A setting of 2 gives HIGH, and 0, 1, 3 or
            // any other value gives LOSSLESS.
            int cellQuality = preferences.getInt("TidalCellQuality", 4);
            quality = cellQuality == 2 ? "HIGH" : cellQuality == 4 ? "LOW" : "LOSSLESS";
        } else {
            // The default is 2, which gives LOW on Wi-Fi. Values other than 0, 2 and 3, such as 1
            // or 4, fall through to HI_RES.
            int wifiQuality = preferences.getInt("TidalQuality", 2);
            quality = wifiQuality == 0 ? "LOSSLESS" : wifiQuality == 2 ? "LOW" : wifiQuality == 3 ? "HIGH" : "HI_RES";
        }

        // This is the index in QUALITY_ORDER of the highest allowed quality: 0 for QUALITY_LOW, 1
        // for QUALITY_HIGH and 3 for QUALITY_HIRES.
        int cap = maxQuality == TidalQuality.QUALITY_LOW ? 0 : maxQuality == TidalQuality.QUALITY_HIGH ? 1 : 3;
        // Any quality above the cap is lowered to the cap. Example: the Wi-Fi setting 1 gives
        // HI_RES; with maxQuality QUALITY_HIGH the cap is 1, the loop finds HI_RES at index 3 and
        // returns HIGH. With QUALITY_HIRES the loop starts at 4 and never runs.
        for (int i = cap + 1; i < QUALITY_ORDER.length; i++) {
            if (QUALITY_ORDER[i].contentEquals(quality))
                return QUALITY_ORDER[cap];
        }
        return quality;
    }

    public void fetchStreamUrl(String trackId, Context context, boolean allowRetry, TidalStreamCallback callback) {
        // The answer goes to StreamUrlCallback together with the track id, the retry flag and the
        // context, and that callback reports to callback.
        api.getTrackPlaybackInfo(trackId, "STREAM", "FULL", getAudioQuality(context))
                .enqueue(new StreamUrlCallback(this, callback, allowRetry, trackId, context));
    }

    /**
     * Blocking form of fetchStreamUrl for the HTTP client's URL refresh; null when no URL came.
     */
    public String fetchStreamUrlSync(String trackId, MediaPlaybackService playbackService) {
        // A one-element array, so that the anonymous callback can write the result back into this
        // method.
        final String[] url = {null};
        try {
            // call.execute blocks, so this method must not run on the UI thread.
            Call<TrackPlaybackInfo> call = api.getTrackPlaybackInfo(trackId, "STREAM", "FULL", getAudioQuality(playbackService));
            // The answer is fed into StreamUrlCallback by hand. url[0] holds the stream only if
            // onStream has run by the time onResponse returns.
            new StreamUrlCallback(this, new TidalStreamCallback() {
                @Override
                public void onStream(String streamUrl, long expiry, int bitDepth, int sampleRate) {
                    url[0] = streamUrl;
                }

                @Override
                public void onError() {
                }
            }, true, trackId, playbackService).onResponse(call, call.execute());
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in fetchStreamUrlSync " + ex);
        }
        // Also null when an exception was logged above.
        return url[0];
    }

    // --- Converting the API's items ---

    private interface ItemMapper<B, T> {
        T map(B bean);
    }

    /**
     * The image of the given id in the smallest stored size of at least size pixels.
     */
    private static String getImageUrl(String imageId, int size, int[] sizes) {
        // No image id gives an empty URL rather than a broken address.
        if (imageId == null || imageId.length() == 0)
            return "";
        // Sizes of 0 or below, which the providers pass as -1, mean 320.
        if (size <= 0)
            size = 320;
        // Starting from the largest size means a request above every stored size still gets one.
        // Example with COVER_SIZES: 200 picks 320, 320 picks 320 and 2000 picks 1280.
        int chosen = sizes[sizes.length - 1];
        for (int s : sizes) {
            if (s >= size) {
                chosen = s;
                break;
            }
        }
        // Dashes in the image id become path separators: id ab-cd at size 320 gives
        // ab/cd/320x320.jpg after imageUrl.
        return imageUrl + imageId.replace('-', '/') + "/" + chosen + "x" + chosen + ".jpg";
    }

    private ESDAlbum toESDAlbum(TidalAlbum album, int size) {
        ESDAlbum esdAlbum = ESDAlbum.createNew();
        if (album.id != null)
            esdAlbum.setID(album.id);
        if (album.title != null)
            esdAlbum.setTitle(album.version != null && album.version.length() > 0 ? album.title + " (" + album.version + ")" : album.title);
        if (album.artist != null) {
            if (album.artist.name != null)
                esdAlbum.setArtist(album.artist.name);
            if (album.artist.id != null)
                esdAlbum.setArtistID(album.artist.id);
        }
        esdAlbum.setNrOfTracks(album.numberOfTracks);
        // More than one volume marks the album as multi-disc.
        esdAlbum.setMultiDisc(album.numberOfVolumes > 1);
        if (album.audioQuality != null) {
            esdAlbum.setAudioQuality(album.audioQuality);
            // The MQA flag follows the HI_RES quality name.
            esdAlbum.setMQA(album.audioQuality.contentEquals("HI_RES"));
        }
        try {
            // The year is taken from the first four characters of the release date, so 2019-05-03
            // gives 2019. If those characters are not a number, the year stays unset.
            if (album.releaseDate != null && album.releaseDate.length() >= 4)
                esdAlbum.setYear(Integer.parseInt(album.releaseDate.substring(0, 4)));
        } catch (NumberFormatException e) {
        }
        // The full art always asks for 1280, the largest cover size; only the thumbnail follows
        // size.
        esdAlbum.setArtURL(getImageUrl(album.cover, 1280, COVER_SIZES));
        esdAlbum.setThumbnailArtURL(getImageUrl(album.cover, size, COVER_SIZES));
        return esdAlbum;
    }

    private ESDArtist toESDArtist(TidalArtist artist, int size) {
        ESDArtist esdArtist = ESDArtist.createNew();
        if (artist.id != null)
            esdArtist.setID(artist.id);
        if (artist.name != null)
            esdArtist.setName(artist.name);
        // The full picture asks for 750, the largest picture size; only the thumbnail follows
        // size.
        esdArtist.setArtURL(getImageUrl(artist.picture, 750, PICTURE_SIZES));
        esdArtist.setThumbnailArtURL(getImageUrl(artist.picture, size, PICTURE_SIZES));
        return esdArtist;
    }

    /**
     * A playlist that someone else made is a bookmark: removing it removes the favourite.
     */
    private ESDPlayList toESDPlayList(TidalPlaylist playlist, int size) {
        ESDPlayList esdPlayList = ESDPlayList.createNew();
        if (playlist.uuid != null)
            esdPlayList.setID(playlist.uuid);
        if (playlist.title != null)
            esdPlayList.setTitle(playlist.title);
        if (playlist.description != null)
            esdPlayList.setDescription(playlist.description);
        // The square image is used when there is one, otherwise the wide one.
        String image = playlist.squareImage != null ? playlist.squareImage : playlist.image;
        esdPlayList.setArtURL(getImageUrl(image, 750, PICTURE_SIZES));
        esdPlayList.setThumbnailArtURL(getImageUrl(image, size, PICTURE_SIZES));
        // The playlist counts as the user's own only when the creator's id equals userId; a
        // playlist with no creator counts as a bookmark.
        esdPlayList.setIsBookmark(playlist.creator == null || !userId.equals(playlist.creator.id));
        return esdPlayList;
    }

    /**
     * Tidal tracks belong to database 2 (getSourceByIndex) and are played by model 5,
     * DeferredTrack, which gets their stream URL when playback reaches them.
     */
    private MediaQueue.QueueItem toQueueItem(TidalTrack track, int size) {
        ESDTrackInfo ti = ESDTrackInfo.getNewESDTrackInfo();
        ti.setDatabaseNr(2);
        ti.setModelNr(5);
        // Marked as having no embedded art, so the art comes from the album URLs set below.
        ti.setContainsEmbeddedAlbumArt(false);
        if (track.id != null)
            ti.setID(track.id);
        if (track.title != null)
            ti.setTitle(track.version != null && track.version.length() > 0 ? track.title + " (" + track.version + ")" : track.title);
        ti.setDuration(track.duration);
        ti.setTrackNr(track.trackNumber);
        ti.setDiscNr(track.volumeNumber);
        ti.setM_MQA(track.audioQuality != null && track.audioQuality.contentEquals("HI_RES"));
        if (track.copyright != null)
            ti.setAdditionalMeta("Copyright: " + track.copyright + "\r\n");
        if (track.artist != null) {
            // The full artist object is stored on the track, together with its name and id, and
            // the album below is stored the same way.
            ESDArtist artist = toESDArtist(track.artist, size);
            ti.setArtist(artist.getName());
            ti.setArtistID(artist.getID());
            ti.setESDArtist(artist);
        }
        if (track.album != null) {
            ESDAlbum album = toESDAlbum(track.album, size);
            ti.setAlbum(album.getTitle());
            ti.setAlbumID(album.getID());
            ti.setThumbnailArtURL(album.getThumbnailArtURL());
            ti.setArtURL(album.getArtURL());
            ti.setESDAlbum(album);
        }
        // Each item is bound to browse service 5, the same number as the model set above.
        return new MediaQueue.QueueItem(ti, service.getBrowseService(5));
    }

    private ESDGenre toESDGenre(TidalGenre genre) {
        ESDGenre esdGenre = ESDGenre.createNew();
        if (genre.path != null)
            esdGenre.setID(genre.path);
        if (genre.name != null)
            esdGenre.setTitle(genre.name);
        // Genre images use the picture sizes: 320 for the full art and 160 for thumbnails.
        esdGenre.setArtURL(getImageUrl(genre.image, 320, PICTURE_SIZES));
        esdGenre.setThumbnailArtURL(getImageUrl(genre.image, 160, PICTURE_SIZES));
        return esdGenre;
    }

    private ESDPlayList toESDPlayList(TidalMyMixes.MixItem mix) {
        ESDPlayList esdPlayList = ESDPlayList.createNew();
        if (mix.id != null)
            esdPlayList.setID(mix.id);
        if (mix.title != null)
            esdPlayList.setTitle(mix.title);
        if (mix.subTitle != null)
            esdPlayList.setDescription(mix.subTitle);
        // Mix images come as ready-made URLs, so getImageUrl is not used. A missing size leaves
        // that art unset.
        if (mix.images != null) {
            TidalMyMixes.MixImage large = mix.images.get("LARGE");
            TidalMyMixes.MixImage medium = mix.images.get("MEDIUM");
            if (large != null && large.url != null)
                esdPlayList.setArtURL(large.url);
            if (medium != null && medium.url != null)
                esdPlayList.setThumbnailArtURL(medium.url);
        }
        return esdPlayList;
    }

    private ItemMapper<TidalAlbum, ESDAlbum> albums(final int size) {
        // Binds the image size once, so that enqueueList can call a mapper that takes one
        // argument.
        return album -> toESDAlbum(album, size);
    }

    private ItemMapper<TidalArtist, ESDArtist> artists(final int size) {
        return artist -> toESDArtist(artist, size);
    }

    private ItemMapper<TidalPlaylist, ESDPlayList> playlists(final int size) {
        return playlist -> toESDPlayList(playlist, size);
    }

    private ItemMapper<TidalTrack, MediaQueue.QueueItem> tracks(final int size) {
        return track -> toQueueItem(track, size);
    }

    private <B, T> ItemMapper<FavoriteItem<B>, T> favorites(final ItemMapper<B, T> mapper) {
        // Unwraps the favourite entry and maps its item; the date it was added is dropped.
        return favorite -> mapper.map(favorite.item);
    }

    private static int pageLimit(int limit) {
        // A limit of 0 or below means the whole list: pageLimit(0) is 9999, while pageLimit(20)
        // stays 20.
        return limit > 0 ? limit : ALL_ITEMS;
    }

    /**
     * Runs a list call and hands the mapped items to callback; a failed call hands on an empty
     * list.
     */
    private <B, T, R extends ListRequest<B>> void enqueueList(final String name, Call<R> call, final ItemMapper<B, T> mapper, final ResultCallback<T> callback) {
        call.enqueue(new Callback<R>() {
            @Override
            public void onResponse(Call<R> call, Response<R> response) {
                // A new list is built for each answer, so each callback owns its list.
                ArrayList<T> items = new ArrayList<>();
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().items != null) {
                        for (B bean : response.body().items) {
                            // Null entries in the answer are skipped.
                            if (bean != null)
                                items.add(mapper.map(bean));
                        }
                    } else
                        showResponseError(response, name);
                } catch (Exception ex) {
                    // A mapping error is logged, and the items mapped before it are still handed
                    // on.
                    Progress.appendErrorLog("Exception in onResponse " + name + " TIDAL " + ex);
                }
                // Called after every answer, including an error status, so the caller is never
                // left waiting; a null callback just drops the result.
                if (callback != null)
                    callback.onResult(items);
            }

            @Override
            public void onFailure(Call<R> call, Throwable t) {
                Logger.logError(name + ": onFailure : " + t);
                // A network failure hands on an empty list, the same as an empty result.
                if (callback != null)
                    callback.onResult(new ArrayList<T>());
            }
        });
    }

    private void sendGenres(final String name, Call<List<TidalGenre>> call, final boolean sorted, final GenreListListener listener) {
        call.enqueue(new Callback<List<TidalGenre>>() {
            @Override
            public void onResponse(Call<List<TidalGenre>> call, Response<List<TidalGenre>> response) {
                ArrayList<ESDGenre> genres = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null) {
                    for (TidalGenre genre : response.body())
                        genres.add(toESDGenre(genre));
                    // Only the mood list asks for sorting, by title and ignoring case; genres keep
                    // the server's order.
                    if (sorted) {
                        Collections.sort(genres, new Comparator<ESDGenre>() {
                            @Override
                            public int compare(ESDGenre g1, ESDGenre g2) {
                                return g1.getTitle().compareToIgnoreCase(g2.getTitle());
                            }
                        });
                    }
                } else
                    showResponseError(response, name);
                // There is no null check, so listener must not be null. It is called on success,
                // on an error status and, below, on failure.
                listener.onGenresLoaded(genres);
            }

            @Override
            public void onFailure(Call<List<TidalGenre>> call, Throwable t) {
                Logger.logError(name + ": onFailure : " + t);
                listener.onGenresLoaded(new ArrayList<ESDGenre>());
            }
        });
    }

    // --- Providers for the sections and list pages ---

    /**
     * Featured tracks of a category: "new", "recommended" or "top".
     */
    public ArtistsLoader<MediaQueue.QueueItem> featuredTracksProvider(final String category, final int size) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                // The argument order differs from the other fetches: limit comes before size, and
                // offset comes last.
                fetchFeaturedTracks(category, callback, limit, size, offset);
            }
        };
    }

    /**
     * Featured albums of a category: "new", "recommended" or "top".
     */
    public ArtistsLoader<ESDAlbum> featuredAlbumsProvider(final String category, final int size) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                // The loader's offset goes straight to the API, and its limit goes through
                // pageLimit, so 0 asks for the whole list.
                enqueueList("getFeaturedAlbums", api.getFeaturedAlbums(category, pageLimit(limit), offset), albums(size), callback);
            }
        };
    }

    /**
     * Featured playlists of a category: "new" or "recommended".
     */
    public ArtistsLoader<ESDPlayList> featuredPlaylistsProvider(final String category, final int size) {
        return new ArtistsLoader<ESDPlayList>() {
            @Override
            public void load(ResultCallback<ESDPlayList> callback, int offset, int limit) {
                enqueueList("getFeaturedPlaylists", api.getFeaturedPlaylists(category, pageLimit(limit), offset), playlists(size), callback);
            }
        };
    }

    /**
     * The recommended master-quality (MQA) albums.
     */
    public ArtistsLoader<ESDAlbum> recommendedAlbumsProvider(final int size) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                enqueueList("getRecommendedAlbums", api.getRecommendedAlbums(pageLimit(limit), offset), albums(size), callback);
            }
        };
    }

    /**
     * The recommended master-quality (MQA) playlists.
     */
    public ArtistsLoader<ESDPlayList> recommendedPlaylistsProvider(final int size) {
        return new ArtistsLoader<ESDPlayList>() {
            @Override
            public void load(ResultCallback<ESDPlayList> callback, int offset, int limit) {
                enqueueList("getRecommendedPlaylists", api.getRecommendedPlaylists(pageLimit(limit), offset), playlists(size), callback);
            }
        };
    }

    public ArtistsLoader<MediaQueue.QueueItem> getRisingNewTracks(final int size) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                enqueueList("getRisingNewTracks", api.getRisingNewTracks(pageLimit(limit), offset), tracks(size), callback);
            }
        };
    }

    public ArtistsLoader<ESDAlbum> getRisingNewAlbums(final int size) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                enqueueList("getRisingNewAlbums", api.getRisingNewAlbums(pageLimit(limit), offset), albums(size), callback);
            }
        };
    }

    public ArtistsLoader<MediaQueue.QueueItem> getDiscoveryNewTracks(final int size) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                enqueueList("getDiscoveryNewTracks", api.getDiscoveryNewTracks(pageLimit(limit), offset), tracks(size), callback);
            }
        };
    }

    public ArtistsLoader<ESDAlbum> getDiscoveryNewAlbums(final int size) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                enqueueList("getDiscoveryNewAlbums", api.getDiscoveryNewAlbums(pageLimit(limit), offset), albums(size), callback);
            }
        };
    }

    public ArtistsLoader<MediaQueue.QueueItem> getGenreTracks(final String genre, final int size) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                enqueueList("getGenreTracks", api.getGenreTracks(genre, pageLimit(limit), offset), tracks(size), callback);
            }
        };
    }

    public ArtistsLoader<ESDAlbum> getGenreAlbums(final String genre, final int size) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                enqueueList("getGenreAlbums", api.getGenreAlbums(genre, pageLimit(limit), offset), albums(size), callback);
            }
        };
    }

    public ArtistsLoader<ESDPlayList> getGenrePlaylists(final String genre, final int size) {
        return new ArtistsLoader<ESDPlayList>() {
            @Override
            public void load(ResultCallback<ESDPlayList> callback, int offset, int limit) {
                enqueueList("getGenrePlaylists", api.getGenrePlaylists(genre, pageLimit(limit), offset), playlists(size), callback);
            }
        };
    }

    public ArtistsLoader<MediaQueue.QueueItem> trackSearchProvider(final String query, final int size) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                // searchTracks does not read its last argument.
                searchTracks(query, callback, limit, offset, size, false);
            }
        };
    }

    public ArtistsLoader<ESDAlbum> albumSearchProvider(final String query, final int size) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                searchAlbums(query, callback, size, limit, offset);
            }
        };
    }

    public ArtistsLoader<ESDArtist> artistSearchProvider(final String query) {
        return new ArtistsLoader<ESDArtist>() {
            @Override
            public void load(ResultCallback<ESDArtist> callback, int offset, int limit) {
                // Artist search maps with size -1, so the thumbnails use the default 320 pixels.
                searchArtists(query, callback, limit, offset, false);
            }
        };
    }

    public ArtistsLoader<ESDPlayList> playlistSearchProvider(final String query, final int size) {
        return new ArtistsLoader<ESDPlayList>() {
            @Override
            public void load(ResultCallback<ESDPlayList> callback, int offset, int limit) {
                searchPlayLists(query, callback, limit, offset, size);
            }
        };
    }

    public ArtistsLoader<MediaQueue.QueueItem> artistTopTrackProvider(final String artistId) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                // The top tracks map with size -1, so their thumbnails use the default 320 pixels.
                enqueueList("getArtistTopTracks", api.getArtistTopTracks(artistId, pageLimit(limit), offset), tracks(-1), callback);
            }
        };
    }

    /**
     * The artist's albums; filter "EPSANDSINGLES" or "COMPILATIONS" selects those, "" the albums.
     */
    public ArtistsLoader<ESDAlbum> artistAlbumsProvider(final String artistId, final int size, final String filter) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                // limit is not used here: getAlbumsOfArtist always asks for getBatchSize, which is
                // 50 albums per page, and size serves as its typeId.
                getAlbumsOfArtist(artistId, callback, size, false, filter, offset);
            }
        };
    }

    /**
     * Artists similar to the given one.
     */
    public ArtistsLoader<ESDArtist> similarArtistsProvider(final String artistId) {
        return new ArtistsLoader<ESDArtist>() {
            @Override
            public void load(ResultCallback<ESDArtist> callback, int offset, int limit) {
                enqueueList("getSimilarArtists", api.getSimilarArtists(artistId, pageLimit(limit), offset), artists(-1), callback);
            }
        };
    }

    /**
     * The artists the given artist is followed by.
     */
    public ArtistsLoader<ESDArtist> artistFollowersProvider(final String artistId) {
        return new ArtistsLoader<ESDArtist>() {
            @Override
            public void load(ResultCallback<ESDArtist> callback, int offset, int limit) {
                enqueueList("getArtistFollowers", api.getArtistFollowers(artistId, pageLimit(limit), offset), artists(-1), callback);
            }
        };
    }

    // --- The user's collection ---

    public ArtistsLoader<MediaQueue.QueueItem> favoriteTracksProvider() {
        ArtistsLoader<MediaQueue.QueueItem> loader = new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                // The favourite lists are wrapped in FavoriteItem, so the track mapper is applied
                // through favorites. The two nulls send no order and no direction.
                enqueueList("getFavoriteTracks", api.getFavoriteTracks(userId, pageLimit(limit), offset, null, null), favorites(tracks(-1)), callback);
            }
        };
        loader.sortDecorator = new TrackSortDecorator("TidalTrackSort", null);
        return loader;
    }

    public ArtistsLoader<ESDAlbum> favoriteAlbumsProvider(final int size) {
        ArtistsLoader<ESDAlbum> loader = new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int limit) {
                enqueueList("getFavoriteAlbums", api.getFavoriteAlbums(userId, pageLimit(limit), offset, null, null), favorites(albums(size)), callback);
            }
        };
        loader.sortDecorator = new AlbumSortDecorator("TidalAlbumSort", null, false, true);
        return loader;
    }

    public ArtistsLoader<ESDArtist> favoriteArtistsProvider() {
        ArtistsLoader<ESDArtist> loader = new ArtistsLoader<ESDArtist>() {
            @Override
            public void load(ResultCallback<ESDArtist> callback, int offset, int limit) {
                enqueueList("getFavoriteArtists", api.getFavoriteArtists(userId, pageLimit(limit), offset, null, null), favorites(artists(-1)), callback);
            }
        };
        loader.sortDecorator = new ArtistSortDecorator("TidalArtistSort", null, true);
        return loader;
    }

    /**
     * The user's own playlists and the ones they bookmarked.
     */
    public ArtistsLoader<ESDPlayList> myPlaylistsProvider(final int size) {
        ArtistsLoader<ESDPlayList> loader = new ArtistsLoader<ESDPlayList>() {
            @Override
            public void load(ResultCallback<ESDPlayList> callback, int offset, int limit) {
                // Always with bookmarks, because only that call takes an offset and a limit for
                // paging.
                fetchMyPlaylists(callback, offset, limit, size, true, null, null);
            }
        };
        loader.sortDecorator = new PlayListSortDecorator("TidalPlaylistSort", null);
        return loader;
    }

    /**
     * The user's playlists; with withFavorites also the bookmarked ones, one page at a time.
     * Without, all own playlists in one call, so offset and limit do not apply.
     */
    public void fetchMyPlaylists(ResultCallback<ESDPlayList> callback, int offset, int limit, int size, boolean withFavorites, String order, String orderDirection) {
        // Only the call with favourites takes offset and limit; the other returns the whole list
        // in one answer.
        if (withFavorites)
            enqueueList("getUserPlaylistsAndFavorites", api.getUserPlaylistsAndFavorites(userId, pageLimit(limit), offset, order, orderDirection),
                    (TidalPlaylistAndFavoritePlaylist entry) -> toESDPlayList(entry.playlist, size), callback);
        else
            enqueueList("getUserPlaylists", api.getUserPlaylists(userId, order, orderDirection), playlists(size), callback);
    }

    /**
     * The user's mixes, followed by the mixes imported from shared TIDAL links.
     */
    public void fetchMyMixes(final ResultCallback<ESDPlayList> callback, int size) {
        // callback must not be null; it is called on every outcome.
        api.getMyMixes().enqueue(new Callback<TidalMyMixes>() {
            @Override
            public void onResponse(Call<TidalMyMixes> call, Response<TidalMyMixes> response) {
                ArrayList<ESDPlayList> mixes = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null) {
                    for (TidalMyMixes.Module module : getModules(response.body())) {
                        // getModules has already dropped modules without items, so items is never
                        // null here.
                        for (TidalMyMixes.MixItem mix : module.pagedList.items)
                            mixes.add(toESDPlayList(mix));
                    }
                } else
                    showResponseError(response, "getMyMixes");

                int i = 0;
                // Imported mix ids come from the preferences and are added even when the API call
                // failed. They only get an id and a numbered title, such as Imported mix 1, and
                // the numbering follows the set's iteration order, which is not fixed.
                for (String mixId : getPreferences(service).getStringSet("ExtraTIDALMixes", new HashSet<String>())) {
                    ESDPlayList mix = ESDPlayList.createNew();
                    mix.setID(mixId);
                    mix.setTitle("Imported mix " + (++i));
                    mixes.add(mix);
                }
                callback.onResult(mixes);
            }

            @Override
            public void onFailure(Call<TidalMyMixes> call, Throwable t) {
                Logger.logError("getMyMixes: onFailure : " + t);
                callback.onResult(new ArrayList<ESDPlayList>());
            }
        });
    }

    /**
     * Flattens the page's rows into one list of modules that have items. Rows without modules and
     * modules without a list are skipped, so callers need no null checks.
     */
    private static ArrayList<TidalMyMixes.Module> getModules(TidalMyMixes page) {
        ArrayList<TidalMyMixes.Module> modules = new ArrayList<>();
        if (page.rows != null) {
            for (TidalMyMixes.Row row : page.rows) {
                if (row.modules == null)
                    continue;
                for (TidalMyMixes.Module module : row.modules) {
                    if (module.pagedList != null && module.pagedList.items != null)
                        modules.add(module);
                }
            }
        }
        return modules;
    }

    /**
     * The for-you page: its mix rows go to mixesCallback by row title, the albums of its first
     * album row to albumsCallback.
     */
    public void fetchMyMixesWithAlbums(final MyMixesCallback mixesCallback, final ResultCallback<ESDAlbum> albumsCallback, final int size) {
        api.getForYouMixes("BROWSER").enqueue(new Callback<TidalMyMixes>() {
            @Override
            public void onResponse(Call<TidalMyMixes> call, Response<TidalMyMixes> response) {
                HashMap<String, ArrayList<ESDPlayList>> categorizedMixes = new HashMap<>();
                ArrayList<ESDAlbum> albums = null;
                if (response.isSuccessful() && response.body() != null) {
                    for (TidalMyMixes.Module module : getModules(response.body())) {
                        // Rows are told apart by module type; modules of other types are ignored.
                        if ("MIX_LIST".equals(module.type)) {
                            ArrayList<ESDPlayList> mixes = new ArrayList<>();
                            for (TidalMyMixes.MixItem mix : module.pagedList.items)
                                mixes.add(toESDPlayList(mix));
                            // If two mix rows have the same title, the later one replaces the
                            // earlier one in the map.
                            categorizedMixes.put(module.title, mixes);
                        } else if ("ALBUM_LIST".equals(module.type) && albums == null) {
                            albums = new ArrayList<>();
                            for (TidalMyMixes.MixItem item : module.pagedList.items) {
                                // Each album item is copied into a TidalAlbum so that toESDAlbum
                                // can be reused. The first listed artist becomes the album artist,
                                // and numberOfVolumes stays 0, so these albums are never marked
                                // multi-disc.
                                TidalAlbum album = new TidalAlbum();
                                album.id = item.id;
                                album.title = item.title;
                                album.cover = item.cover;
                                album.releaseDate = item.releaseDate;
                                album.audioQuality = item.audioQuality;
                                album.numberOfTracks = item.numberOfTracks;
                                if (item.artists != null && item.artists.size() > 0)
                                    album.artist = item.artists.get(0);
                                albums.add(toESDAlbum(album, size));
                            }
                        }
                    }
                } else
                    showResponseError(response, "getForYouMixes");
                // Both callbacks are called on every outcome, with empty results on an error.
                mixesCallback.onMixes(categorizedMixes);
                albumsCallback.onResult(albums != null ? albums : new ArrayList<ESDAlbum>());
            }

            @Override
            public void onFailure(Call<TidalMyMixes> call, Throwable t) {
                Logger.logError("getForYouMixes: onFailure : " + t);
                mixesCallback.onMixes(new HashMap<String, ArrayList<ESDPlayList>>());
                albumsCallback.onResult(new ArrayList<ESDAlbum>());
            }
        });
    }

    public void fetchMyMixTracks(String mixId, ResultCallback<MediaQueue.QueueItem> callback) {
        // Mix entries wrap the track. Thumbnails use the default size, and the call takes no limit
        // or offset.
        enqueueList("getMixItems", api.getMixItems(mixId), (TidalMyMixesTrackItem entry) -> toQueueItem(entry.item, -1), callback);
    }

    // --- Fetches ---

    /**
     * Searches tracks.
     */
    public void searchTracks(String query, ResultCallback<MediaQueue.QueueItem> callback, int limit, int offset, int size, boolean unused) {
        enqueueList("searchTracks", api.searchTracks(query, pageLimit(limit), offset), tracks(size), callback);
    }

    /**
     * Searches albums.
     */
    public void searchAlbums(String query, ResultCallback<ESDAlbum> callback, int size, int limit, int offset) {
        enqueueList("searchAlbums", api.searchAlbums(query, pageLimit(limit), offset), albums(size), callback);
    }

    public void searchArtists(String query, ResultCallback<ESDArtist> callback, int limit, int offset, boolean unused) {
        enqueueList("searchArtists", api.searchArtists(query, pageLimit(limit), offset), artists(-1), callback);
    }

    /**
     * Featured tracks of a category.
     */
    public void fetchFeaturedTracks(String category, ResultCallback<MediaQueue.QueueItem> callback, int limit, int size, int offset) {
        enqueueList("getFeaturedTracks", api.getFeaturedTracks(category, pageLimit(limit), offset), tracks(size), callback);
    }

    public void fetchArtistRadio(String artistId, ResultCallback<MediaQueue.QueueItem> callback) {
        // An artist radio is one batch of getBatchSize tracks, 50 with the value below.
        enqueueList("getArtistRadio", api.getArtistRadio(artistId, 0, getBatchSize()), tracks(-1), callback);
    }

    public void fetchTrackRadio(String trackId, ResultCallback<MediaQueue.QueueItem> callback) {
        // A track radio is one batch of getBatchSize tracks as well.
        enqueueList("getTrackRadio", api.getTrackRadio(trackId, getBatchSize(), 0), tracks(-1), callback);
    }

    /**
     * The playlists of a mood. The call takes no limit or offset, so those arguments do not apply.
     */
    public void fetchMoodPlaylists(String mood, ResultCallback<ESDPlayList> callback, int limit, int offset, int size) {
        enqueueList("getMoodPlaylists", api.getMoodPlaylists(mood), playlists(size), callback);
    }

    public void fetchMoodsSorted(GenreListListener listener) {
        // Moods come through the genre path, with limit 9999, and are sorted by title.
        sendGenres("getMoods", api.getMoods(ALL_ITEMS, 0), true, listener);
    }

    public void fetchPlaylistTracks(ESDPlayList playList, ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
        enqueueList("getPlaylistTracks", api.getPlaylistTracks(playList.getID(), pageLimit(limit), offset), tracks(-1), callback);
    }

    public void fetchArtist(String artistId, final ArtistSelectionListener listener) {
        api.getArtist(artistId).enqueue(new Callback<TidalArtist>() {
            @Override
            public void onResponse(Call<TidalArtist> call, Response<TidalArtist> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The artist page asks for the 750-pixel thumbnail, the largest picture size.
                    listener.onArtistChosen(toESDArtist(response.body(), 750));
                } else {
                    showResponseError(response, "getArtist");
                    // An error status or a failure hands on null, so the listener must handle
                    // null.
                    listener.onArtistChosen(null);
                }
            }

            @Override
            public void onFailure(Call<TidalArtist> call, Throwable t) {
                Logger.logError("getArtist: onFailure : " + t);
                listener.onArtistChosen(null);
            }
        });
    }

    /**
     * Hands on the biography only when there is one.
     */
    public void fetchArtistBio(String artistId, final StringListener listener) {
        api.getArtistBio(artistId).enqueue(new Callback<TidalArtistBioItem>() {
            @Override
            public void onResponse(Call<TidalArtistBioItem> call, Response<TidalArtistBioItem> response) {
                // An empty or missing biography calls nothing; only an error status is logged.
                if (response.isSuccessful() && response.body() != null && response.body().text != null && response.body().text.length() > 0)
                    listener.accept(response.body().text);
                else if (!response.isSuccessful())
                    showResponseError(response, "getArtistBio");
            }

            @Override
            public void onFailure(Call<TidalArtistBioItem> call, Throwable t) {
                Logger.logError("getArtistBio: onFailure : " + t);
            }
        });
    }

    public void fetchAlbum(String albumId, final AlbumCallback callback) {
        api.getAlbum(albumId).enqueue(new Callback<TidalAlbum>() {
            @Override
            public void onResponse(Call<TidalAlbum> call, Response<TidalAlbum> response) {
                // Only a success reaches the callback. Errors and failures are only logged, so in
                // those cases the caller gets no answer.
                if (response.isSuccessful() && response.body() != null)
                    callback.onAlbum(toESDAlbum(response.body(), -1));
                else
                    showResponseError(response, "getAlbum");
            }

            @Override
            public void onFailure(Call<TidalAlbum> call, Throwable t) {
                Logger.logError("getAlbum: onFailure : " + t);
            }
        });
    }

    // --- Favourites ---

    /**
     * The favourite ids as last loaded; empty lists until then.
     */
    public TidalFavoriteIds getCachedFavoriteIds() {
        // Returns the live object, so the lists that sendFavoriteChange changes show up here.
        return favoriteIds;
    }

    public void fetchFavoriteIds(final FavoriteIdsCallback callback) {
        // Fetches all ids in one call, with limit 9999. The cache is replaced only on success, and
        // the callback may be null, as it is from restoreSession.
        api.getFavoriteIds(userId, ALL_ITEMS, 0).enqueue(new Callback<TidalFavoriteIds>() {
            @Override
            public void onResponse(Call<TidalFavoriteIds> call, Response<TidalFavoriteIds> response) {
                if (response.isSuccessful() && response.body() != null) {
                    favoriteIds = response.body();
                    if (callback != null)
                        callback.onFavoriteIds(favoriteIds);
                } else {
                    showResponseError(response, "getFavoriteIds");
                    if (callback != null)
                        callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<TidalFavoriteIds> call, Throwable t) {
                Logger.logError("getFavoriteIds: onFailure : " + t);
                if (callback != null)
                    callback.onFailure();
            }
        });
    }

    /**
     * Sends a favourite change and, once it is accepted, updates the cached ids and tells the user.
     */
    private void sendFavoriteChange(final String name, Call<Void> call, final List<String> ids, final String id, final boolean add) {
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // ids is the cache list that was read when the change was sent. It is null for
                    // deletePlaylist, and then no cache changes.
                    if (ids != null) {
                        if (add) {
                            // No duplicates: adding an id that is already present leaves the list
                            // as it is.
                            if (!ids.contains(id))
                                ids.add(id);
                        } else
                            ids.remove(id);
                    }
                    // The toast is shown only after the server accepted the change; a refused
                    // change is only logged.
                    ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, add ? R.string.favorite_added_message : R.string.items_removed_message);
                } else
                    showResponseError(response, name);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Logger.logError(name + " onFailure : " + t);
            }
        });
    }

    @Override
    public void addAlbumToFavorites(String albumId) {
        sendFavoriteChange("addFavoriteAlbum", api.addFavoriteAlbum(userId, albumId), favoriteIds.ALBUM, albumId, true);
    }

    @Override
    public void removeAlbumFromFavorites(String albumId) {
        sendFavoriteChange("removeFavoriteAlbum", api.removeFavoriteAlbum(userId, albumId), favoriteIds.ALBUM, albumId, false);
    }

    @Override
    public void addArtistToFavorites(String artistId) {
        sendFavoriteChange("addFavoriteArtist", api.addFavoriteArtist(userId, artistId), favoriteIds.ARTIST, artistId, true);
    }

    @Override
    public void removeArtistFromFavorites(String artistId) {
        sendFavoriteChange("removeFavoriteArtist", api.removeFavoriteArtist(userId, artistId), favoriteIds.ARTIST, artistId, false);
    }

    @Override
    public void addTrackToFavorites(String trackId) {
        sendFavoriteChange("addFavoriteTrack", api.addFavoriteTrack(userId, trackId), favoriteIds.TRACK, trackId, true);
    }

    @Override
    public void removeTrackFromFavorites(String trackId) {
        sendFavoriteChange("removeFavoriteTrack", api.removeFavoriteTrack(userId, trackId), favoriteIds.TRACK, trackId, false);
    }

    public void addPlaylistToFavorites(String uuid) {
        sendFavoriteChange("addFavoritePlaylist", api.addFavoritePlaylist(userId, uuid), favoriteIds.PLAYLIST, uuid, true);
    }

    /**
     * Removes a bookmarked playlist from the favourites.
     */
    public void removeFavoritePlaylist(String uuid) {
        sendFavoriteChange("removeFavoritePlaylist", api.removeFavoritePlaylist(userId, uuid), favoriteIds.PLAYLIST, uuid, false);
    }

    /**
     * Removes one of the user's own playlists, which deletes it.
     */
    public void deletePlaylist(String uuid) {
        // Deleting goes through the favourite path with no cache list, and on success the removal
        // toast is shown.
        sendFavoriteChange("deletePlaylist", api.deletePlaylist(uuid), null, uuid, false);
    }

    @Override
    public void isAlbumFavorite(final ESDAlbum album, final BooleanResultCallback callback) {
        fetchFavoriteIds(new FavoriteIdsCallback() {
            @Override
            public void onFavoriteIds(TidalFavoriteIds ids) {
                // The server is asked again on every check; if that fails, the cached ids answer
                // instead.
                callback.onResult(ids.ALBUM.contains(album.getID()));
            }

            @Override
            public void onFailure() {
                // This fallback reads the cache as it stands, so it can be stale or still empty.
                callback.onResult(favoriteIds.ALBUM.contains(album.getID()));
            }
        });
    }

    @Override
    public void isArtistFavorite(final String artistId, final BooleanResultCallback callback) {
        fetchFavoriteIds(new FavoriteIdsCallback() {
            @Override
            public void onFavoriteIds(TidalFavoriteIds ids) {
                callback.onResult(ids.ARTIST.contains(artistId));
            }

            @Override
            public void onFailure() {
                callback.onResult(favoriteIds.ARTIST.contains(artistId));
            }
        });
    }

    // --- Editing playlists ---

    /**
     * Lets the user pick one of their playlists, or a new one, for the tracks.
     */
    public void askToAddToPlayList(Activity activity, List<MediaQueue.QueueItem> tracks) {
        // Only the user's own playlists, all in one call and sorted by name ascending. The track
        // list is copied, so later changes by the caller do not reach the picker.
        fetchMyPlaylists(new PlaylistPickerCallback(this, activity, new ArrayList<>(tracks)), 0, 0, -1, false, "NAME", "ASC");
    }

    public void createPlayList(Activity activity, String name, ArrayList tracks) {
        // The new playlist gets an empty description; CreatePlaylistCallback handles the answer.
        api.createPlaylist(userId, name, "").enqueue(new CreatePlaylistCallback(this, name, activity, tracks));
    }

    /**
     * Asks first, because some of the tracks are already in the playlist.
     */
    public void askAddTracksToPlaylist(final Activity activity, final String uuid, final ArrayList tracks) {
        ErrorReporter.askYesNo(activity, activity.getString(R.string.stringItemsAlreadyInPlayList), activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel), new PlaybackListener() {
            @Override
            public void onReady() {
            }

            @Override
            public void onFailure() {
                // The tracks are added only from this onFailure; onReady does nothing.
                addTracksToPlayList(activity, uuid, tracks);
            }
        });
    }

    /**
     * Appends the tracks to the playlist. Edits need the playlist's current ETag, so the playlist
     * is read first.
     */
    public void addTracksToPlayList(final Activity activity, final String uuid, final ArrayList tracks) {
        String ids = "";
        // Joins the ids with commas, so tracks 11 and 22 give 11,22. Every element must be a
        // QueueItem, or the cast throws.
        for (Object track : tracks)
            ids += (ids.length() > 0 ? "," : "") + ((MediaQueue.QueueItem) track).trackInfo.getID();
        final String trackIds = ids;
        // A one-item page is enough: it brings the ETag header and totalNumberOfItems, which are
        // both sent with the edit.
        api.getPlaylistTracks(uuid, 1, 0).enqueue(new Callback<ListRequest<TidalTrack>>() {
            @Override
            public void onResponse(Call<ListRequest<TidalTrack>> call, Response<ListRequest<TidalTrack>> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    showResponseError(response, "addTracksToPlayList2");
                    return;
                }
                // If the answer has no ETag header, null is sent in its place.
                sendPlaylistEdit("addPlaylistItems", activity, api.addPlaylistItems(uuid, trackIds, response.body().totalNumberOfItems, response.headers().get("ETag")), R.string.playlist_updated_message);
            }

            @Override
            public void onFailure(Call<ListRequest<TidalTrack>> call, Throwable t) {
                Logger.logError("addTracksToPlayList2 onFailure : " + t);
            }
        });
    }

    /**
     * Removes the track at index from the playlist.
     */
    public void removePlaylistItemAt(final Activity activity, final String uuid, final int index) {
        api.getPlaylist(uuid).enqueue(new Callback<TidalPlaylist>() {
            @Override
            public void onResponse(Call<TidalPlaylist> call, Response<TidalPlaylist> response) {
                if (!response.isSuccessful()) {
                    showResponseError(response, "deleteItemFromPlaylist2");
                    return;
                }
                // The ETag comes from this fresh read, so the removal is sent against the
                // playlist's current version.
                sendPlaylistEdit("removePlaylistItems", activity, api.removePlaylistItems(uuid, String.valueOf(index), response.headers().get("ETag")), R.string.items_removed_message);
            }

            @Override
            public void onFailure(Call<TidalPlaylist> call, Throwable t) {
                Logger.logError("deleteItemFromPlaylist2 onFailure : " + t);
            }
        });
    }

    /**
     * Common ending of the playlist edits: a toast on success and a log entry otherwise.
     */
    private void sendPlaylistEdit(final String name, final Activity activity, Call<Void> call, final int doneMessage) {
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful())
                    ErrorReporter.showShortToast(activity, doneMessage);
                else
                    showResponseError(response, name);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Logger.logError(name + " onFailure : " + t);
            }
        });
    }

    /**
     * Gathers the track ids of a playlist page by page into ids, then hands them on.
     */
    public void collectPlaylistTrackIds(final String uuid, final ResultCallback<String> callback, final int offset, final int limit, final ArrayList<String> ids) {
        api.getPlaylistTracks(uuid, limit, offset).enqueue(new Callback<ListRequest<TidalTrack>>() {
            @Override
            public void onResponse(Call<ListRequest<TidalTrack>> call, Response<ListRequest<TidalTrack>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().items != null) {
                    for (TidalTrack track : response.body().items)
                        ids.add(track.id);
                    // A full page means there may be more, so the next page starts at offset plus
                    // limit. Example: limit 100 and 250 tracks make three requests, of 100, 100
                    // and 50 items, and the page of 50 ends the walk.
                    if (response.body().items.size() >= limit) {
                        // The same ids list is passed on, so every page collects into one list.
                        collectPlaylistTrackIds(uuid, callback, offset + limit, limit, ids);
                        return;
                    }
                } else
                    showResponseError(response, "collectPlaylistTrackIds");
                // After an error, the ids gathered so far are handed on.
                callback.onResult(ids);
            }

            @Override
            public void onFailure(Call<ListRequest<TidalTrack>> call, Throwable t) {
                Logger.logError("collectPlaylistTrackIds onFailure : " + t);
                callback.onResult(ids);
            }
        });
    }

    // --- LibraryProvider ---

    /**
     * typeId is the image size; a non-empty searchTerm is the album filter of the artist page.
     */
    @Override
    public void getAlbumsOfArtist(String artistId, ResultCallback<ESDAlbum> callback, int typeId, boolean loadBySyncFirst, String searchTerm, int offset) {
        Map<String, String> filters = new HashMap<>();
        // Without a filter the map stays empty, so no filter parameter is sent.
        if (searchTerm != null && searchTerm.length() > 0)
            filters.put("filter", searchTerm);
        // Pages are always getBatchSize, 50 albums, whatever limit the caller had, and typeId is
        // the thumbnail size.
        enqueueList("getArtistAlbums", api.getArtistAlbums(artistId, filters, getBatchSize(), offset), albums(typeId), callback);
    }

    /**
     * The other albums of the artist, without the one given.
     */
    @Override
    public ArtistsLoader<ESDAlbum> getMoreAlbumsByProvider(final String artistId, final String excludedAlbumId, final int maxNumRows) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(final ResultCallback<ESDAlbum> callback, int offset, int limit) {
                getAlbumsOfArtist(artistId, new ResultCallback<ESDAlbum>() {
                    @Override
                    protected void onResult(ArrayList<ESDAlbum> albums) {
                        ArrayList<ESDAlbum> others = new ArrayList<>();
                        for (ESDAlbum album : albums) {
                            // Drops the excluded album by its id; the other albums keep their
                            // order.
                            if (!album.getID().equals(excludedAlbumId))
                                others.add(album);
                        }
                        callback.onResult(others);
                    }
                }, maxNumRows, false, "", offset);
            }
        };
    }

    @Override
    public ArtistsLoader<MediaQueue.QueueItem> getTracksOfPlayListProvider(final ESDPlayList playListItem) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
                fetchPlaylistTracks(playListItem, callback, offset, limit);
            }
        };
    }

    /**
     * The callers pass the limit first, then the offset, then the image size.
     */
    @Override
    public void searchPlayLists(String searchTerm, ResultCallback<ESDPlayList> callback, int limit, int offset, int size) {
        enqueueList("searchPlaylists", api.searchPlaylists(searchTerm, pageLimit(limit), offset), playlists(size), callback);
    }

    /**
     * The artist's top tracks.
     */
    @Override
    public void getTracksOfArtist(String artistId, ResultCallback<MediaQueue.QueueItem> callback) {
        // One batch of 50 top tracks, starting from the first.
        enqueueList("getArtistTopTracks", api.getArtistTopTracks(artistId, getBatchSize(), 0), tracks(-1), callback);
    }

    @Override
    public void getTracksOfAlbum(String albumId, ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
        enqueueList("getAlbumTracks", api.getAlbumTracks(albumId, pageLimit(limit), offset), tracks(-1), callback);
    }

    @Override
    public void getTracksOfGenre(ESDGenre genre, ResultCallback<MediaQueue.QueueItem> callback, int offset, int limit) {
        enqueueList("getGenreTracks", api.getGenreTracks(genre.getID(), pageLimit(limit), offset), tracks(-1), callback);
    }

    @Override
    public void getAlbumsOfGenre(ESDGenre genre, ResultCallback<ESDAlbum> callback, int typeId, int offset, int limit) {
        // typeId is not used here, so the thumbnails get the default size.
        enqueueList("getGenreAlbums", api.getGenreAlbums(genre.getID(), pageLimit(limit), offset), albums(-1), callback);
    }

    /**
     * TIDAL has no composers: the answer is an empty list.
     */
    @Override
    public void getTracksOfComposer(String composer, ResultCallback<MediaQueue.QueueItem> callback) {
        // Answers at once, on the caller's thread.
        callback.onResult(new ArrayList<MediaQueue.QueueItem>());
    }

    @Override
    public void getAlbumsOfComposer(String composer, ResultCallback<ESDAlbum> callback) {
        callback.onResult(new ArrayList<ESDAlbum>());
    }

    @Override
    public void getGenres(GenreListListener listener) {
        // Genres keep the server's order.
        sendGenres("getGenres", api.getGenres(ALL_ITEMS, 0), false, listener);
    }

    @Override
    public int getBatchSize() {
        // The page size for artist albums, top tracks and both kinds of radio.
        return 50;
    }
}
