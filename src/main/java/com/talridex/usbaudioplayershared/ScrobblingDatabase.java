/*
 * Talks to the Audioscrobbler web service through one shared instance: it logs in to get a session
 * key, reports the track now playing and scrobbles played tracks. Every request is signed by sign
 * and sent asynchronously through Retrofit, which parses the XML replies. Played tracks can also
 * be appended to an offline file of T=, A=, L=, S= line groups; sendOfflineData reads and deletes
 * that file, submitScrobbles uploads it in batches of 50, and failed batches are written back by
 * requeueScrobbles. A reply asking to re-authenticate, on a now-playing or scrobble request,
 * clears the stored key.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.ESDTrackInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

import static com.talridex.usbaudioplayershared.Progress.ShowErrorDialog;
import static com.talridex.usbaudioplayershared.Progress.appendErrorLog;
import static com.talridex.usbaudioplayershared.Progress.appendVerboseLog;

public class ScrobblingDatabase {

    /**
     * Receives the session key after login, or an empty string when the server rejects the
     * credentials.
     */
    public interface LoginCallback {
        void onSessionKey(String s);
    }

    private static final String AUDIOSCROBBLER_KEY = "YOUR_LASTFM_API_KEY";
    private static final String AUDIOSCROBBLER_SECRET = "YOUR_LASTFM_API_SECRET";

    private static ScrobblingDatabase instance;
    /**
     * An empty key means not logged in: updateNowPlaying and addScrobbleRequest return at once.
     */
    private String sessionKey = "";
    public MediaPlaybackService service = null;
    /**
     * File name last seen by updateNowPlaying or saveOfflineScrobble; both methods share it to
     * skip a repeat of the same file.
     */
    private String lastFileName = "";
    /**
     * File name of the first track of the last scrobble request, used to drop a repeated request.
     */
    private String lastQueuedFileName = "";
    /**
     * Guards sendOfflineData against reading the offline file again while it is already doing so.
     */
    private boolean sendingOffline = false;

    /**
     * Builds the Retrofit client: an OkHttp client with the logging interceptor, the service base
     * URL, and a Simple XML converter that turns replies into LFM objects.
     */
    private ScrobblingDatabase() {
        if (apiService == null) {

            OkHttpClient okClient = new OkHttpClient.Builder()
                    .addInterceptor(new LoggingInterceptor(ScrobblingDatabase.this))
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://ws.audioscrobbler.com/")
                    .addConverterFactory(retrofit2.converter.simplexml.SimpleXmlConverterFactory.create())
                    .client(okClient)
                    .build();

            apiService = retrofit.create(ApiInterface.class);
        }
    }

    private ApiInterface apiService;

    /**
     * One stored scrobble; the timestamp stays a string of Unix seconds, as read from or written
     * to the offline file.
     */
    private class OfflineScrobble {
        String title;
        String artist;
        String album;
        String timestamp;

        public OfflineScrobble(String title, String artist, String album, String timestamp) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.timestamp = timestamp;
        }
    }

    public interface ScrobbleListener {

    }

    /**
     * Builds the request signature. The parameters are copied into a TreeMap, so the caller's map
     * is untouched and keys come out sorted, and method is added. Then each key and its value are
     * concatenated, the secret is appended, and the MD5 of the whole string is returned. For
     * example, a=1 and b=2 with method m give a1b2methodm followed by the secret. Callers sign
     * exactly the parameters they send, apart from api_sig, which is added afterwards.
     */
    static String sign(String method, Map<String, String> params, String secret) {
        params = new TreeMap<String, String>(params);
        params.put("method", method);
        StringBuilder stringBuilder = new StringBuilder(100);

        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        for (Map.Entry<String, String> param : entrySet)
            stringBuilder.append(param.getKey()).append(param.getValue());

        stringBuilder.append(secret);
        return StorageFileUtils.md5(stringBuilder.toString());
    }

    /**
     * Passes each request through unchanged; it only logs an exception raised while sending and
     * rethrows it, so the call's onFailure still runs.
     */
    class LoggingInterceptor implements Interceptor {

        ScrobblingDatabase owner;

        public LoggingInterceptor(ScrobblingDatabase owner) {
            this.owner = owner;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            try {

                okhttp3.Request request = chain.request();
                okhttp3.Response response2 = chain.proceed(request);
                return response2;
            } catch (Exception e) {
                appendErrorLog("CAUGHT EXCEPTION in intercept scrobbling! " + e);
                throw e;
            }
        }
    }

    /**
     * Creates the single instance on first use; the second null check inside the class lock stops
     * a thread that waited on the lock from building another.
     */
    public static ScrobblingDatabase getInstance() {
        if (instance == null) {
            synchronized (ScrobblingDatabase.class) {
                if (instance == null) {
                    instance = new ScrobblingDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Pairs up alternating keys and values: buildParams("a", "1", "b", "2") gives {a=1, b=2}. The
     * count must be even, since an odd last key makes params[i + 1] throw
     * ArrayIndexOutOfBoundsException; a repeated key keeps its last value.
     */
    public static Map<String, String> buildParams(String... params) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        return map;
    }

    /**
     * Clears the key both in the default shared preferences and in memory, then has the service
     * set up scrobbling again; without a service nothing changes.
     */
    private void clearSavedSessionKey() {
        if (service != null) {
            appendVerboseLog("Clearing FM key");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("LastFMSessionKey", "");
            ed.apply();

            resetSessionKey();
            service.setupLastFM();
        }
    }

    /**
     * Appends the given scrobbles to the offline file in the same four-line group format that
     * sendOfflineData parses, so they are retried on its next run. It is synchronized on this
     * object like sendOfflineData and saveOfflineScrobble, so these file writes never run at the
     * same time as those methods.
     */
    private synchronized void requeueScrobbles(List<OfflineScrobble> failed) {
        try {
            java.io.BufferedWriter bw = new java.io.BufferedWriter(new java.io.FileWriter(MediaPlaybackService.getUappDirectory(service) + "/LastFMOffline2.txt", true));
            for (OfflineScrobble s : failed) {
                bw.append("T=" + s.title);
                bw.newLine();
                bw.append("A=" + s.artist);
                bw.newLine();
                bw.append("L=" + s.album);
                bw.newLine();
                bw.append("S=" + s.timestamp);
                bw.newLine();
            }
            bw.close();
        } catch (Exception e) {
            appendErrorLog("Exception in requeueScrobbles ScrobblingDatabase: " + e);
        }
    }

    /**
     * Uploads the list in batches. It moves up to 50 entries from the front of scrobbles into
     * batch, adds them as indexed track[i], artist[i], album[i] and timestamp[i] parameters, then
     * signs and queues the request. On an ok reply it calls itself with what remains; on any other
     * reply, or a failure, the batch and all remaining entries go back to the offline file. For
     * 120 entries, 50 are sent, then 50, then 20, each batch only after the previous one
     * succeeded.
     */
    private void submitScrobbles(final ArrayList<OfflineScrobble> scrobbles) {
        try {
            Map<String, String> params = new HashMap<>();

            params.put("api_key", AUDIOSCROBBLER_KEY);
            params.put("sk", sessionKey);

            // at most 50 scrobbles per request, the rest is sent after a successful response
            int total = scrobbles.size();
            final ArrayList<OfflineScrobble> batch = new ArrayList<OfflineScrobble>();
            for (int i = 0; i < Math.min(50, total); i++) {
                // Always reads index 0 because the remove(0) below shifts the next entry to the
                // front.
                params.put("track[" + i + "]", scrobbles.get(0).title);
                params.put("artist[" + i + "]", scrobbles.get(0).artist);
                params.put("album[" + i + "]", scrobbles.get(0).album);
                params.put("timestamp[" + i + "]", scrobbles.get(0).timestamp);

                batch.add(scrobbles.remove(0));
            }
            // method is both sent and signed; sign would add it to the signed set anyway.
            params.put("method", "track.scrobble");
            String sig = sign("track.scrobble", params, AUDIOSCROBBLER_SECRET);
            // api_sig is added after signing, so it is not part of the signed string.
            params.put("api_sig", sig);
            Call<LFM> call = apiService.addTrack(params);
            call.enqueue(new Callback<LFM>() {
                @Override
                public void onResponse(Call<LFM> call, retrofit2.Response<LFM> response) {
                    try {
                        if (response.isSuccessful()) {
                            // request successful (status code 2xx)
                            LFM result = response.body();
                            if (result.status.equalsIgnoreCase("ok")) {
                                appendErrorLog("onResponse ok in sendOfflineScrobbles");

                                // scrobbles now holds only the entries not yet sent, so the
                                // recursion ends when it is empty.
                                if (scrobbles != null && scrobbles.size() > 0)
                                    submitScrobbles(scrobbles);
                            } else {
                                appendErrorLog("onResponse not ok in sendOfflineScrobbles");
                                // Putting the rest back with the batch keeps unsent entries, since
                                // the offline file was already deleted before the upload.
                                batch.addAll(scrobbles);
                                requeueScrobbles(batch);
                            }
                        } else {
                            // request not successful (like 400,401,403 etc)
                            batch.addAll(scrobbles);
                            requeueScrobbles(batch);
                            try {
                                ResponseBody responseBody = response.errorBody();
                                if (responseBody != null) {
                                    String response2 = responseBody.string();

                                    appendErrorLog("onResponse no success in sendOfflineScrobbles: " + response2);
                                    // This error text clears the stored session key and has
                                    // scrobbling set up again.
                                    if (response2.contains("Please re-authenticate")) {
                                        appendErrorLog("Re-authenticating..");
                                        clearSavedSessionKey();
                                    }
                                }
                            } catch (Exception e2) {
                                appendErrorLog("sendOfflineScrobbles: Odd err 2: " + e2);
                            }
                        }

                    } catch (Exception e3) {
                        appendErrorLog("sendOfflineScrobbles: Odd err 3: " + e3);
                    }
                }

                @Override
                public void onFailure(Call<LFM> call, Throwable t) {
                    appendErrorLog("onFailure in sendOfflineScrobbles: " + call);
                    batch.addAll(scrobbles);
                    requeueScrobbles(batch);
                }
            });

        } catch (Exception e) {
            appendErrorLog("Exception in sendOfflineScrobbles: " + e);
        }
    }

    /**
     * Every method POSTs to 2.0/ with its data as query parameters and expects an LFM reply.
     */
    public interface ApiInterface {

        @retrofit2.http.POST("2.0/")
        Call<LFM> addNowPlaying(@retrofit2.http.Query("api_key") String apiKey, @retrofit2.http.Query("sk") String sk, @retrofit2.http.Query("method") String method, @retrofit2.http.Query("artist") String artist, @retrofit2.http.Query("track") String track, @retrofit2.http.Query("album") String album, @retrofit2.http.Query("api_sig") String api_sig);

        @retrofit2.http.POST("2.0/")
        Call<LFM> addNowPlayingWithAlbumArtist(@retrofit2.http.Query("api_key") String apiKey, @retrofit2.http.Query("sk") String sk, @retrofit2.http.Query("method") String method, @retrofit2.http.Query("artist") String artist, @retrofit2.http.Query("track") String track, @retrofit2.http.Query("album") String album, @retrofit2.http.Query("albumArtist") String albumArtist, @retrofit2.http.Query("api_sig") String api_sig);

        /**
         * Takes a whole map so that batched, indexed parameters and the signature go out in one
         * call.
         */
        @retrofit2.http.POST("2.0/")
        Call<LFM> addTrack(@retrofit2.http.QueryMap Map<String, String> queryString);

        @retrofit2.http.POST("2.0/")
        Call<LFM> login(@retrofit2.http.Query("api_key") String apiKey, @retrofit2.http.Query("method") String method, @retrofit2.http.Query("username") String user, @retrofit2.http.Query("authToken") String authToken, @retrofit2.http.Query("api_sig") String api_sig);

    }

    /**
     * Reports the current track as now playing, only with a session key and at most once per file
     * name in a row. The album artist is sent only when it is non-empty and differs from the
     * artist. In both cases the signed parameters are the ones passed to the chosen request. A
     * reply asking to re-authenticate clears the key.
     */
    public void updateNowPlaying(ESDTrackInfo track, ScrobbleListener scrobbleListener) {
        try {
            if (sessionKey.length() == 0)
                return;

            // String.contentEquals throws on a null argument, so a track without a file name ends
            // in the catch below.
            if (lastFileName.contentEquals(track.getFileName()))
                return; // don't submit the same file twice for 'nowPlaying'

            // Recorded before the request is sent, so a failed update is not retried for the same
            // file.
            lastFileName = track.getFileName();

            Call<LFM> call;

            if (track.getAlbumArtist() != null && track.getAlbumArtist().length() > 0 && !track.getAlbumArtist().contentEquals(track.getArtist())) {
                String sig = sign("track.updateNowPlaying", buildParams("api_key", AUDIOSCROBBLER_KEY, "sk", sessionKey, "track", track.getTitle(), "album", track.getAlbum(), "albumArtist", track.getAlbumArtist(), "artist", track.getArtist()), AUDIOSCROBBLER_SECRET);
                call = apiService.addNowPlayingWithAlbumArtist(AUDIOSCROBBLER_KEY, sessionKey, "track.updateNowPlaying", track.getArtist(), track.getTitle(), track.getAlbum(), track.getAlbumArtist(), sig);
            } else {
                String sig = sign("track.updateNowPlaying", buildParams("api_key", AUDIOSCROBBLER_KEY, "sk", sessionKey, "artist", track.getArtist(), "track", track.getTitle(), "album", track.getAlbum()), AUDIOSCROBBLER_SECRET);
                call = apiService.addNowPlaying(AUDIOSCROBBLER_KEY, sessionKey, "track.updateNowPlaying", track.getArtist(), track.getTitle(), track.getAlbum(), sig);
            }
            call.enqueue(new Callback<LFM>() {
                @Override
                public void onResponse(Call<LFM> call, retrofit2.Response<LFM> response) {
                    try {
                        if (response.isSuccessful()) {
                            // request successful (status code 2xx)
                            LFM result = response.body();

                            if (result.status.equalsIgnoreCase("ok")) {

                            } else
                                appendErrorLog("onResponse in addNowPlaying not ok");
                        } else {
                            // request not successful (like 400,401,403 etc)
                            ResponseBody responseBody = response.errorBody();
                            if (responseBody != null) {
                                String response2 = responseBody.string();

                                appendErrorLog("Failed to add to nowplaying : " + response2);
                                if (response2.contains("Please re-authenticate")) {
                                    appendErrorLog("Re-authenticating..");

                                    clearSavedSessionKey();
                                }
                            }
                        }

                    } catch (Exception e) {
                        appendErrorLog("Exception in addNowPlaying onResponse ScrobblingDatabase: " + e + ", title = " + track.getTitle() + ", artist = " + track.getArtist());
                    }
                }

                @Override
                public void onFailure(Call<LFM> call, Throwable t) {
                    appendErrorLog("onFailure in addNowPlaying: " + call);
                }
            });

        } catch (Exception e) {
            appendErrorLog("Exception in addNowPlaying ScrobblingDatabase: " + e + ", title = " + track.getTitle() + ", artist = " + track.getArtist());
        }
    }

    /**
     * Appends the track to the offline file, stamped with the current time in Unix seconds. It
     * skips a track with the same file name as the last one seen, and one whose title or artist
     * contains a brace. The file is created first when absent.
     */
    public synchronized void saveOfflineScrobble(ESDTrackInfo track) {
        try {
            if (lastFileName.contentEquals(track.getFileName()))
                return;

            lastFileName = track.getFileName();

            if (track.getTitle().contains("{") || track.getArtist().contains("{"))
                return;

            java.io.File offlineFile = new java.io.File(MediaPlaybackService.getUappDirectory(service) + "/LastFMOffline2.txt");
            if (!offlineFile.exists()) {
                if (!offlineFile.createNewFile()) {
                    appendErrorLog("Error creating offline scrobbling file!");
                    return;
                }
            }

            java.io.BufferedWriter bw = new java.io.BufferedWriter(new java.io.FileWriter(offlineFile, true));
            bw.append("T=" + track.getTitle());
            bw.newLine();
            bw.append("A=" + track.getArtist());
            bw.newLine();
            bw.append("L=" + track.getAlbum());
            bw.newLine();
            // Integer division by 1000 turns milliseconds into seconds, e.g. 5123 becomes 5.
            bw.append("S=" + Long.valueOf(System.currentTimeMillis() / 1000).toString());
            bw.newLine();
            bw.close();
        } catch (Exception e) {
            appendErrorLog("Exception in addNowPlaying ScrobblingDatabase: " + e + ", title = " + track.getTitle() + ", artist = " + track.getArtist());
        }

    }

    /**
     * Scrobbles the given tracks in one signed request, each stamped with the current time in
     * seconds. An albumArtist[i] entry is added only when it differs from the artist. The list
     * must be non-empty, since tracks.get(0) is read first, and a request whose first file matches
     * the previous request's is dropped. A failure is only logged, and the tracks are not saved
     * offline.
     */
    public void addScrobbleRequest(List<ESDTrackInfo> tracks, ScrobbleListener scrobbleListener) {

        if (sessionKey.length() == 0)
            return;

        if (lastQueuedFileName.contentEquals(tracks.get(0).getFileName()))
            return;
        lastQueuedFileName = tracks.get(0).getFileName();

        // Runs before the new request is built, so stored plays are queued ahead of it.
        sendOfflineData(); // try to send any offline data first

        Map<String, String> params = new HashMap<>();

        params.put("api_key", AUDIOSCROBBLER_KEY);
        params.put("sk", sessionKey);

        for (int i = 0; i < tracks.size(); i++) {

            appendErrorLog("addScrobbleRequest title " + tracks.get(i).getTitle());

            params.put("track[" + i + "]", tracks.get(i).getTitle());
            params.put("artist[" + i + "]", tracks.get(i).getArtist());
            params.put("album[" + i + "]", tracks.get(i).getAlbum());

            if (tracks.get(i).getAlbumArtist() != null && tracks.get(i).getAlbumArtist().length() > 0 && !tracks.get(i).getAlbumArtist().contentEquals(tracks.get(i).getArtist()))
                params.put("albumArtist[" + i + "]", tracks.get(i).getAlbumArtist());

            // Taken inside the loop, so tracks in one request get the same or consecutive seconds.
            String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
            params.put("timestamp[" + i + "]", timestamp);
        }
        params.put("method", "track.scrobble");
        String sig = sign("track.scrobble", params, AUDIOSCROBBLER_SECRET);
        params.put("api_sig", sig);

        appendErrorLog("addScrobbleRequest send");

        Call<LFM> call = apiService.addTrack(params);
        call.enqueue(new Callback<LFM>() {
            @Override
            public void onResponse(Call<LFM> call, retrofit2.Response<LFM> response) {
                if (response.isSuccessful()) {
                    // request successful (status code 2xx)
                    LFM result = response.body();
                    if (result.status.equalsIgnoreCase("ok")) {

                    } else
                        appendErrorLog("onResponse not ok in addScrobbleRequest");
                } else {
                    // request not successful (like 400,401,403 etc)
                    try {
                        ResponseBody responseBody = response.errorBody();
                        if (responseBody != null) {
                            String response2 = responseBody.string();

                            appendErrorLog("onResponse no success in addScrobbleRequest: " + response2);
                            if (response2.contains("Please re-authenticate")) {
                                appendErrorLog("Re-authenticating..");

                                clearSavedSessionKey();
                            }
                        }
                    } catch (Exception e) {
                        appendErrorLog("Odd err 2");
                    }
                }
            }

            @Override
            public void onFailure(Call<LFM> call, Throwable t) {
                appendErrorLog("onFailure in addScrobbleRequest: " + call);
            }
        });


    }

    /**
     * Only clears the in-memory key; the saved preference is cleared by clearSavedSessionKey.
     */
    public void resetSessionKey() {
        sessionKey = "";
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Logs in for a mobile session: the token is the MD5 of the user name followed by the MD5 of
     * the password. The signed parameters are api_key, username, authToken and method, matching
     * what is sent. On success the key is stored, given to the callback, and offline scrobbles are
     * sent. On an error reply an error dialog is shown and the callback gets an empty string; on a
     * transport failure the error is only logged.
     */
    public void login(String lastfmuser, String lastfmpwd, final LoginCallback loginCallback) {
        String pwrHash = StorageFileUtils.md5(lastfmpwd);

        // For user u and password p this is md5("u" + md5("p")).
        String authToken = StorageFileUtils.md5(lastfmuser + pwrHash);
        String sig = sign("auth.getMobileSession", ScrobblingDatabase.buildParams("api_key", AUDIOSCROBBLER_KEY, "username", lastfmuser, "authToken", authToken), AUDIOSCROBBLER_SECRET);
        Call<LFM> call = apiService.login(AUDIOSCROBBLER_KEY, "auth.getMobileSession", lastfmuser, authToken, sig);
        call.enqueue(new Callback<LFM>() {
            @Override
            public void onResponse(Call<LFM> call, retrofit2.Response<LFM> response) {
                if (response.isSuccessful()) {
                    // request successful (status code 2xx)
                    appendErrorLog("Login to last.fm ok");

                    sessionKey = response.body().session.key;

                    loginCallback.onSessionKey(response.body().session.key);
                    sendOfflineData();

                } else {
                    try {
                        String errText = response.errorBody().string();

                        appendErrorLog("Failed to login to last.fm : " + errText);
                        ShowErrorDialog("Error logging into last.fm! Please verify your user name and password.");

                        loginCallback.onSessionKey("");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<LFM> call, Throwable t) {
                appendErrorLog("onFailure logging into last.fm: " + t);
            }
        });

    }

    /**
     * Reads every complete T=, A=, L=, S= group from the offline file into a list, deletes the
     * file and hands the list to submitScrobbles. A group whose lines are out of order is dropped
     * from the point where it breaks, and a group cut short by the end of the file is lost.
     * Nothing happens when the file is absent.
     */
    public synchronized void sendOfflineData() {

        if (sendingOffline) {
            appendErrorLog("Was sending offline scrobble data");
            return;
        }

        try {

            ArrayList<OfflineScrobble> scrobbles = new ArrayList<OfflineScrobble>();

            java.io.File offlineFile = new java.io.File(MediaPlaybackService.getUappDirectory(service) + "/LastFMOffline2.txt");
            if (offlineFile.exists()) {
                sendingOffline = true;

                // entries are groups of T=, A=, L= and S= lines
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(offlineFile));
                String line = "";
                String title = "";
                String artist = "";
                String album = "";
                String timestamp = "";
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("T=")) {
                        title = line.substring(2);
                    } else {
                        // Lines before the next T= are skipped, so a group always starts with a
                        // title.
                        continue;
                    }

                    line = br.readLine();
                    if (line == null)
                        break;
                    else if (line.startsWith("A=")) {
                        artist = line.substring(2);
                    } else {
                        // The unexpected line is dropped and scanning resumes with the next line,
                        // looking for T= again.
                        continue;
                    }

                    line = br.readLine();
                    if (line == null)
                        break;
                    else if (line.startsWith("L=")) {
                        album = line.substring(2);
                    } else {
                        continue;
                    }

                    line = br.readLine();
                    if (line == null)
                        break;
                    else if (line.startsWith("S=")) {
                        timestamp = line.substring(2);
                        // Only a group with all four lines in order produces an entry.
                        scrobbles.add(new OfflineScrobble(title, artist, album, timestamp));
                    }
                }
                br.close();
                // The file is removed before the upload. Failed batches are written back to it.
                if (!offlineFile.delete()) {
                    appendErrorLog("Failed deleting offline scrobbling file!");
                }
                submitScrobbles(scrobbles);
            }
        } catch (Exception e2) {
            appendErrorLog("Exception in sendOfflineData ScrobblingDatabase: " + e2);
        }
        // Reset once submitScrobbles has queued the request, not when its reply arrives, since
        // enqueue does not wait.
        sendingOffline = false;

    }

    /**
     * An empty string counts as logged out.
     */
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
