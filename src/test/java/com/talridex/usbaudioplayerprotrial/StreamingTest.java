/*
 * Drives the app's radio-station, Shoutcast, TIDAL and Last.fm screens on a simulated phone while
 * a MockWebServer on the loopback address answers their network calls. Each test that needs the
 * network first starts the server with one dispatcher: startServer for radio and the streaming
 * services, startLastFm for scrobbling. It then sends the app there, through proxy system
 * properties for hosts the app fixes or through reflection on TIDAL's address fields. Both
 * dispatchers record every request into one synchronized list, and the assertions search that list
 * by request line or by query parameter. The After method ends the app before shutting the server
 * down, and it clears the proxy and trust-store properties so the next test connects directly.
 */
package com.talridex.usbaudioplayerprotrial;

import static com.talridex.usbaudioplayerprotrial.FilesTest.openDrawerItem;
import static com.talridex.usbaudioplayerprotrial.NetworkSharesTest.playThroughAndroid;
import static com.talridex.usbaudioplayerprotrial.NetworkSharesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.ResourceIds;
import com.talridex.usbaudioplayershared.ScrobblingDatabase;
import com.talridex.usbaudioplayershared.ViewIds;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * Internet radio and the streaming services, answered by a server on this machine: the user's
 * radio stations, Shoutcast (its fixed address reached through the phone's HTTP proxy setting),
 * TIDAL (its addresses in TidalDatabase's fields) and Last.fm's scrobbling (its fixed https address
 * reached through the HTTPS proxy setting). Veltabex has no test: its client hides the service's
 * address, and opening it stops there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StreamingTest extends OnThePhone {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; it holds the exported and
     * imported station files and the Last.fm key store.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One server per test instance; startServer or startLastFm sets its dispatcher before starting
     * it, because the dispatcher must be in place before the first request arrives.
     */
    private final MockWebServer server = new MockWebServer();
    /** What the server got, in order; the request lines name the whole address when sent through the proxy. */
    private final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Root address of the running server, the loopback host plus the chosen port; set only by
     * startServer after the server starts, because the port is picked then. The dispatcher reads
     * it at request time and pointTidalAtServer copies it.
     */
    private String base;

    /**
     * Runs even when a test fails, so a proxy or trust-store property set by one test never leaks
     * into the next test in the same JVM.
     */
    @After
    public void stopServer() throws IOException {
        // the app ends first, while what it reaches still answers
        Phone.end();
        // Without clearing, later tests would keep routing plain HTTP to a closed port; clearing a
        // property that was never set has no effect, so tests that used no proxy also pass through
        // here.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Only startLastFm sets these four, but they are cleared after every test all the same.
        for (String property : new String[]{"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"})
            System.clearProperty(property);
        server.shutdown();
    }

    @Test
    public void radioStationIsAddedPlayedThroughItsPlaylistAndDeleted() throws Exception {
        // The server must run before the station is saved, because the station's playlist address
        // is built from base.
        startServer();
        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navRadioStations);

        // The toolbar menu opens the add-station dialog; settling lets the dialog appear before
        // shownDialog looks it up.
        shadowOf(activity).clickMenuItem(ResourceIds.addStation);
        Phone.settle();
        Dialog dialog = Phone.shownDialog();
        ((EditText) dialog.findViewById(R.id.titleInput)).setText("Local Radio");
        ((EditText) dialog.findViewById(R.id.fileNameInput)).setText(base + "/radio.pls");
        // Save must find its button; the new station then shows its title in the list.
        assertTrue(Phone.click(activity, "Save"));
        RecyclerView stations = activity.findViewById(ResourceIds.stationList);
        assertTrue(Phone.texts(stations).contains("Local Radio"));

        // Tapping the only row opens the station's playlist and asks where to play, which
        // playThroughAndroid answers with the phone's own output.
        stations.getChildAt(0).performClick();
        Phone.settle();
        playThroughAndroid(activity);
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        // The request list is filled on the server's thread while this thread polls, which is why
        // the list is synchronized.
        waitFor(service::isPlaying);
        // the playlist is read first, then the stream it names
        assertEquals("/radio.pls", requests.get(0).getPath());
        // The trailing space stops the match at the path's end: "GET /stream " matches the request
        // line of the plain stream but not that of "/stream?track=101".
        waitFor(() -> requested("GET /stream "));

        // A long press opens the row's item menu; choosing position 1 and confirming with OK
        // removes the station, which both the empty adapter and the stored preference confirm.
        stations.getChildAt(0).performLongClick();
        Phone.settle();
        ((AlertDialog) Phone.shownDialog()).getListView().performItemClick(null, 1, 1);
        Phone.settle();
        assertTrue(Phone.click(activity, "OK"));
        assertEquals(0, stations.getAdapter().getItemCount());
        // Deleting the last station leaves an empty JSON array under the key, not a missing key.
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(activity).getString("RadioStations", ""));
    }

    @Test
    public void radioStationsAreExportedToAFileAndNewOnesImported() throws Exception {
        // Seeds one station in the JSON form the app stores, before launch, so the station page
        // reads it on opening.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("RadioStations", "[{\"Name\":\"Jazz\",\"Address\":\"http://jazz.example/live\"}]").commit();
        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navRadioStations);

        // Export first shows an OK dialog and then asks the system document picker for a new file;
        // the test plays the picker by answering with a file URI.
        shadowOf(activity).clickMenuItem(ResourceIds.exportStations);
        Phone.settle();
        assertTrue(Phone.click(activity, "OK"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The file takes the title the app suggested, so it lands in the temporary folder whatever
        // that name is.
        File exported = tmp.newFile(picker.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        Phone.settle();
        // ISO-8859-1 maps each byte to one character, so writing the edited text back keeps every
        // byte outside the inserted element unchanged.
        String xml = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.ISO_8859_1);
        // The exporter writes Address before Name; the message shows the whole file when the check
        // fails.
        assertTrue(xml, xml.contains("<Station Address=\"http://jazz.example/live\" Name=\"Jazz\"/>"));

        // a file with the exported station and a new one: the new one is added once
        File imported = tmp.newFile("more.xml");
        // Inserting just before the closing tag keeps the file well formed; the new element puts
        // Name first, so the importer must not depend on attribute order.
        Files.write(imported.toPath(), xml.replace("</RadioStations>",
                "<Station Name=\"Blues\" Address=\"http://blues.example/live\"/></RadioStations>").getBytes(StandardCharsets.ISO_8859_1));
        shadowOf(activity).clickMenuItem(ResourceIds.importStations);
        Phone.settle();
        assertTrue(Phone.click(activity, "OK"));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imported)));
        Phone.settle();

        RecyclerView stations = activity.findViewById(ResourceIds.stationList);
        // Two stations, not three: the Jazz entry already present is skipped and only the new
        // address is added.
        assertEquals(2, stations.getAdapter().getItemCount());
        assertTrue(Phone.texts(stations).contains("http://blues.example/live"));
    }

    @Test
    public void shoutcastGenreListsItsStationsAndOnePlays() throws Exception {
        // Shoutcast's hosts are fixed in the app, so the HTTP proxy setting is what routes its
        // calls here; through a proxy the request line carries the absolute address, which the
        // dispatcher matches on.
        startServer();
        useServerAsProxy();
        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navShoutcast);

        // Each tap first waits for its text, since the directory's answers arrive on a background
        // thread.
        clickText(activity, "Genres");
        clickText(activity, "Jazz");
        // The row's detail line is built from the station's br and mt attributes, 1411 and
        // audio/wav.
        waitFor(() -> Phone.texts(activity.getWindow().getDecorView()).contains("Bitrate = 1411  Type = audio/wav"));
        // The genre search is a POST whose form body carries the chosen genre.
        assertTrue(find("POST http://api.shoutcast.com/legacy/genresearch ").getBody().readUtf8().contains("genre=Jazz"));

        clickText(activity, "Local Jazz FM");
        playThroughAndroid(activity);
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        waitFor(service::isPlaying);
        // The service takes the title from the directory's station name, not from the playlist's
        // Title1 entry.
        assertEquals("Local Jazz FM", service.getCurrentTrackTitle());
        // the station's tune-in playlist comes from the directory's tune-in address
        assertNotNull(find("GET http://yp.shoutcast.com/sbin/tunein-station.pls?id=7 "));
        // After the tune-in playlist the player fetches the stream that playlist names, on the
        // local server.
        waitFor(() -> requested("GET /stream "));
    }

    @Test
    public void shoutcastSearchNowPlayingListsTheStationsFound() throws Exception {
        startServer();
        useServerAsProxy();
        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navShoutcast);

        // Opens the now-playing search, whose query box is the toolbar search item's action view.
        clickText(activity, "Search now playing");
        Toolbar toolbar = activity.findViewById(ResourceIds.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.searchMenuItem).getActionView();
        // Passing true submits the query, as pressing search on the keyboard does.
        search.setQuery("Miles", true);
        Phone.settle();

        waitFor(() -> Phone.texts(activity.getWindow().getDecorView()).contains("Now Playing Radio"));
        // The query goes in the ct form field; the answer wraps the station list in a status
        // envelope that the app must unwrap to show the renamed station.
        assertTrue(find("POST http://api.shoutcast.com/station/nowplaying ").getBody().readUtf8().contains("ct=Miles"));
    }

    @Test
    public void tidalLoginInTheBrowserLoadsTheHomePageAndATrackPlays() throws Exception {
        startServer();
        // Needs base, so it comes after startServer, and it must run before launch so that the
        // app's first TIDAL call already reaches the server.
        pointTidalAtServer();
        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navTidal);
        // With no stored session the page shows the login prompt instead of content.
        assertTrue(Phone.texts(activity.getWindow().getDecorView()).contains("Log in to TIDAL to use this."));

        // The login opens an external browser rather than an in-app page.
        assertTrue(Phone.click(activity, "Log in with browser"));
        // the browser gets the login address after url=, as it is
        String browser = shadowOf(activity).getNextStartedActivity().getDataString();
        // The login address follows "url=" unencoded, so everything after those four characters is
        // parsed as it stands.
        Uri login = Uri.parse(browser.substring(browser.indexOf("url=") + 4));
        // the sign-in page sends the browser back to the app with a code; the manifest routes it here
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(login.getQueryParameter("redirect_uri") + "?code=C0DE"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the redirect through the package manager proves the manifest has a browsable
        // filter for the redirect address that reaches this activity.
        assertEquals(activity.getClass().getName(), activity.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        // Hands the redirect to the running activity, as the browser would.
        Phone.deliver(redirect);

        // the code goes to the token service with the verifier whose challenge the login page got
        waitFor(() -> requested("POST /oauth2/token "));
        // The token request body is a form, read as UTF-8.
        String token = find("POST /oauth2/token ").getBody().readUtf8();
        assertTrue(token.contains("grant_type=authorization_code") && token.contains("code=C0DE"));
        // Prefixing "?" lets Uri parse the form body as a query string, so the verifier can be
        // pulled out.
        String verifier = Uri.parse("?" + token).getQueryParameter("code_verifier");
        // PKCE check: the challenge sent to the login page must equal SHA-256 of the verifier's
        // ASCII bytes, base64url-encoded without padding, so a verifier that does not belong to
        // that challenge fails here.
        assertEquals(login.getQueryParameter("code_challenge"), Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))));

        // The song appears only after the token exchange and the home page's new-tracks request
        // have both succeeded.
        waitFor(() -> Phone.texts(activity.getWindow().getDecorView()).contains("Local Tidal Song"));
        // the home page's requests carry the session
        assertEquals("Bearer T0KEN", find("GET /v1/featured/new/tracks?").getHeader("Authorization"));
        clickText(activity, "Local Tidal Song");
        playThroughAndroid(activity);
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        waitFor(service::isPlaying);
        assertEquals("Local Tidal Song", service.getCurrentTrackTitle());
        // The playback info's manifest is base64 JSON naming this address, so this request proves
        // the app decoded the manifest.
        waitFor(() -> requested("GET /stream?track=101 "));
    }

    @Test
    public void tidalStoredSessionWithAnExpiredTokenIsRenewedAndAnAlbumPlaysFromItsMenu() throws Exception {
        startServer();
        pointTidalAtServer();
        // A stored session whose expiry of 1 is long past forces a refresh before the first
        // content call.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("TidalAccessToken", "OLD").putLong("TidalTokenExpiry", 1)
                .putString("TidalRefreshToken", "REFRESH").putString("TidalUserId", "77").commit();
        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navTidal);

        waitFor(() -> Phone.texts(activity.getWindow().getDecorView()).contains("Local Tidal Song"));
        // The only token call in this test uses the refresh grant with the stored refresh token.
        String token = find("POST /oauth2/token ").getBody().readUtf8();
        assertTrue(token.contains("grant_type=refresh_token") && token.contains("refresh_token=REFRESH"));
        // Content calls carry the token from the refresh answer, not the stored old one.
        assertEquals("Bearer T0KEN", find("GET /v1/featured/new/tracks?").getHeader("Authorization"));

        // Tapping the album opens its popup menu; Play now must load the album's track list and
        // play its track.
        clickText(activity, "Local Album");
        FilesTest.clickPopupItem("Play now");
        playThroughAndroid(activity);
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        waitFor(service::isPlaying);
        assertEquals("Local Tidal Song", service.getCurrentTrackTitle());
    }

    @Test
    public void lastFmLoginGetsTheNowPlayingAndTheScrobbleOfATrackPlayedToItsEnd() throws Exception {
        // Sets up the HTTPS server and routes the app's Last.fm calls to it before the library
        // track is played.
        startLastFm();
        // With the password the dispatcher expects, the login gets session key SK.
        playLibraryTrackToItsEnd("ada", "secret");

        // The scrobble goes out only after the track ends, so waiting for it also covers the
        // earlier login and now-playing calls.
        waitFor(() -> lastFm("track.scrobble") != null);
        assertEquals("ada", lastFm("auth.getMobileSession").queryParameter("username"));
        // The now-playing call uses plain parameter names while the scrobble numbers them, so the
        // first pair adds no suffix and the second adds [0].
        for (String[] call : new String[][]{{"track.updateNowPlaying", ""}, {"track.scrobble", "[0]"}}) {
            HttpUrl sent = lastFm(call[0]);
            assertEquals("SK", sent.queryParameter("sk"));
            assertEquals("Long Tide", sent.queryParameter("track" + call[1]));
            assertEquals("Ada Lark", sent.queryParameter("artist" + call[1]));
            assertEquals("Harbour Lights", sent.queryParameter("album" + call[1]));
        }
    }

    @Test
    public void withoutALastFmLoginNothingIsSent() throws Exception {
        startLastFm();
        // Scrobbling is switched on but the login and password are empty.
        playLibraryTrackToItsEnd("", "");
        Phone.settle();
        // Zero requests means that not even a proxy CONNECT was made.
        assertEquals(0, requests.size());
    }

    // --- the user's steps

    /**
     * Last.fm turned on in the settings with this login, also off Wi-Fi (the phone is on mobile
     * data); a track of 31 s, long enough to be scrobbled, is scanned into the library, played
     * through Android, and plays to its end.
     */
    private static void playLibraryTrackToItsEnd(String login, String password) throws Exception {
        // Runs the library tests' own setup on a new instance before the folder is written.
        new LibraryTest().setUp();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // The three strings come back as the track, artist and album parameters of the Last.fm
        // calls.
        LibraryTest.wav(music, "long.wav", 31, "Long Tide", "Ada Lark", "Harbour Lights");
        // Written before launch so the scrobbling client starts with these settings;
        // LastFMWiFiOnly off lets it send over mobile data.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("UseLastFM", true)
                .putBoolean("LastFMWiFiOnly", false).putString("LastFMLogin", login).putString("LastFMPassword", password).commit();
        Activity activity = Phone.launchPastStartupDialogs();
        // Adding the folder scans it and shows a dialog, which is closed at once.
        LibraryTest.addFolder(activity, music).getDialog().findViewById(ViewIds.closeButton).performClick();
        LibraryTest.tab(activity, "Tracks");
        LibraryTest.clickRow(activity.findViewById(ResourceIds.resourceIdLowerQ5), "Long Tide");
        playThroughAndroid(activity);
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        waitFor(service::isPlaying);
        // Waits first for playing and then for stopped, so the second wait cannot pass before
        // playback has begun.
        waitFor(() -> !service.isPlaying());
    }

    /** Taps the shown text: the clickable view that holds it. */
    private static void clickText(Activity activity, String text) {
        // Waits because rows can appear only after a network answer.
        waitFor(() -> LibraryTest.find(activity.getWindow().getDecorView(), text) != null);
        View view = LibraryTest.find(activity.getWindow().getDecorView(), text);
        // Climbs to the nearest clickable ancestor, since text sits in a label inside a clickable
        // row; the climb ends at the root, whose parent is not a View, and that root is clicked if
        // nothing below it was clickable.
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        Phone.settle();
    }

    // --- the server

    /** The phone's HTTP proxy setting points at the local server, which then answers for every host. */
    private void useServerAsProxy() {
        // Works only after startServer, since the port exists only once the server runs.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** TidalDatabase's addresses of the service (fields left open for this) point at the local server. */
    private void pointTidalAtServer() throws Exception {
        // The class is loaded by name and its fields are set through reflection.
        Class<?> tidal = Class.forName("com.talridex.usbaudioplayershared.TidalDatabase");
        for (String[] field : new String[][]{{"apiUrl", "/v1/"}, {"authUrl", "/oauth2/token"}, {"imageUrl", "/images/"}}) {
            java.lang.reflect.Field f = tidal.getDeclaredField(field[0]);
            f.setAccessible(true);
            // The null target works because the fields are static; each one becomes base followed
            // by its path, such as base plus /oauth2/token.
            f.set(null, base + field[1]);
        }
    }

    /**
     * The stand-in of Last.fm's web service (https://ws.audioscrobbler.com/2.0/), reached through the
     * phone's HTTPS proxy setting as a tunnel, with a certificate made for this run that the run's
     * trust store setting names. As the service does, it gives a session to a login whose token is
     * made from the password, and takes that session's now-playing updates and scrobbles.
     */
    private void startLastFm() throws Exception {
        // A fresh key pair for each run, with the service's host name as subject and alternative
        // name, so the host name check on the tunnelled connection passes.
        File store = new File(tmp.getRoot(), "lastfm.p12");
        // keytool must exit with 0; any other status fails the test before the server is set up.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=ws.audioscrobbler.com", "-ext", "SAN=dns:ws.audioscrobbler.com")
                .start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, "changeit".toCharArray());
        }
        // The key managers present the generated certificate; no trust managers are given, since
        // the server asks for no client certificate.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // true makes the server a tunnelling proxy: it answers a plain CONNECT first and then
        // switches the socket to TLS.
        server.useHttps(tls.getSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Records every request, the CONNECT included, so a test counting requests also
                // sees a tunnel being opened.
                requests.add(request);
                if (request.getMethod().equals("CONNECT"))
                    return peek();
                HttpUrl url = request.getRequestUrl();
                // A login is accepted only when authToken equals md5 of the user name followed by
                // md5 of the expected password; any other password falls through to the 403.
                if ("auth.getMobileSession".equals(url.queryParameter("method"))
                        && md5(url.queryParameter("username") + md5("secret")).equals(url.queryParameter("authToken")))
                    return new MockResponse().setBody("<lfm status=\"ok\"><session><name>ada</name><key>SK</key><subscriber>0</subscriber></session></lfm>");
                // Any later call carrying the issued session key gets a bare ok answer.
                if ("SK".equals(url.queryParameter("sk")))
                    return new MockResponse().setBody("<lfm status=\"ok\"/>");
                // Everything else fails with error code 4, in the service's XML form.
                return new MockResponse().setResponseCode(403).setBody("<lfm status=\"failed\"><error code=\"4\">Authentication Failed</error></lfm>");
            }
        });
        // The dispatcher is already in place; the port chosen here is read next for the proxy
        // properties.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // The client trusts the generated certificate through this store and its password.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // the program starts as a new process on the phone: no scrobbling client left by an earlier test in this JVM
        Field instance = ScrobblingDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The null target works for a static field; clearing it makes the app build a new client
        // with this run's settings.
        instance.set(null, null);
    }

    private static String md5(String text) {
        try {
            // Signum 1 keeps the digest's number non-negative and %032x restores leading zeros, so
            // a digest beginning with a zero byte still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Last.fm call of this API method that the stand-in got, as its address: the calls pass their values in it. */
    private HttpUrl lastFm(String method) {
        // Locks the list while iterating, since the server thread may add to it at the same time.
        synchronized (requests) {
            for (RecordedRequest r : requests)
                if (r.getRequestUrl() != null && method.equals(r.getRequestUrl().queryParameter("method")))
                    return r.getRequestUrl();
        }
        // Null when no such call came yet, which lets waitFor keep polling.
        return null;
    }

    private boolean requested(String start) {
        return find(start) != null;
    }

    /**
     * Returns the earliest request whose request line begins with start; for example "POST
     * /oauth2/token " matches "POST /oauth2/token HTTP/1.1".
     */
    private RecordedRequest find(String start) {
        synchronized (requests) {
            for (RecordedRequest r : requests)
                if (r.getRequestLine().startsWith(start))
                    return r;
        }
        return null;
    }

    /**
     * A stream of WAV audio, a radio playlist naming it, the Shoutcast directory's answers (its
     * XML) and TIDAL's (its JSON, the stream's address in a base64 manifest as the service sends
     * it).
     */
    private void startServer() throws IOException {
        // Five seconds of 44.1 kHz stereo audio, served whole for each stream request.
        byte[] audio = LibraryTest.wav(44100, 2, 5);
        String track = "{\"id\":\"101\",\"title\":\"Local Tidal Song\",\"duration\":5,\"trackNumber\":1,\"volumeNumber\":1,"
                + "\"audioQuality\":\"LOSSLESS\",\"artist\":{\"id\":\"9\",\"name\":\"Local Artist\"},\"album\":{\"id\":\"55\",\"title\":\"Local Album\"}}";
        // The tune-in base and the station id 7 are what the app joins into the playlist address
        // that the Shoutcast test checks.
        String stations = "<tunein base=\"/sbin/tunein-station.pls\"/><station name=\"Local Jazz FM\" mt=\"audio/wav\" id=\"7\" br=\"1411\" genre=\"Jazz\"/>";
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // The second word of the request line is the path, or the whole address when the
                // request came through the proxy, so one match serves both direct and proxied
                // calls.
                String path = request.getRequestLine().split(" ")[1];
                // Both the radio playlist and the Shoutcast tune-in playlist name the same local
                // stream.
                if (path.startsWith("/radio.pls") || path.startsWith("http://yp.shoutcast.com/sbin/tunein-station.pls?id=7"))
                    return new MockResponse().setBody("[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1=Local\n");
                if (path.startsWith("/stream"))
                    return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(audio));
                if (path.startsWith("http://api.shoutcast.com/legacy/genrelist"))
                    return new MockResponse().setBody("<genrelist><genre name=\"Blues\"/><genre name=\"Jazz\"/></genrelist>");
                if (path.startsWith("http://api.shoutcast.com/legacy/genresearch"))
                    return new MockResponse().setBody("<stationlist>" + stations + "</stationlist>");
                if (path.startsWith("http://api.shoutcast.com/station/nowplaying"))
                    return new MockResponse().setBody("<response><statusCode>200</statusCode><statusText>Ok</statusText><data><stationlist>"
                            + stations.replace("Local Jazz FM", "Now Playing Radio") + "</stationlist></data></response>");
                // One answer serves both the code exchange and the refresh; it names user 77, the
                // id in the user paths below.
                if (path.startsWith("/oauth2/token"))
                    return json("{\"access_token\":\"T0KEN\",\"refresh_token\":\"REFRESH\",\"expires_in\":3600,\"user_id\":77,"
                            + "\"user\":{\"userId\":77,\"countryCode\":\"NL\"}}");
                if (path.startsWith("/v1/users/77/favorites/ids"))
                    return json("{\"ARTIST\":[],\"ALBUM\":[],\"TRACK\":[],\"PLAYLIST\":[]}");
                if (path.startsWith("/v1/users/77/subscription"))
                    return json("{\"highestSoundQuality\":\"LOSSLESS\"}");
                if (path.startsWith("/v1/pages/"))
                    return json("{\"rows\":[]}");
                // Only this exact limit and offset get the track; other new-track requests fall
                // through to the /v1/ fallback.
                if (path.startsWith("/v1/featured/new/tracks?limit=5&offset=0"))
                    return json("{\"limit\":5,\"offset\":0,\"totalNumberOfItems\":1,\"items\":[" + track + "]}");
                if (path.startsWith("/v1/featured/new/albums?"))
                    return json("{\"limit\":15,\"offset\":0,\"totalNumberOfItems\":1,\"items\":[{\"id\":\"55\",\"title\":\"Local Album\","
                            + "\"numberOfTracks\":1,\"artist\":{\"id\":\"9\",\"name\":\"Local Artist\"}}]}");
                if (path.startsWith("/v1/albums/55/tracks?"))
                    return json("{\"limit\":50,\"offset\":0,\"totalNumberOfItems\":1,\"items\":[" + track + "]}");
                // The manifest is base64 of a JSON object whose urls list names the local stream
                // with track=101.
                if (path.startsWith("/v1/tracks/101/playbackinfopostpaywall"))
                    return json("{\"manifestMimeType\":\"application/vnd.tidal.bts\",\"bitDepth\":\"16\",\"sampleRate\":\"44100\",\"manifest\":\""
                            + Base64.getEncoder().encodeToString(("{\"urls\":[\"" + base + "/stream?track=101\"]}").getBytes()) + "\"}");
                // Checked last, so every other /v1/ call gets an empty page; the specific handlers
                // above must stay before it or they would never be reached.
                if (path.startsWith("/v1/"))
                    return json("{\"limit\":50,\"offset\":0,\"totalNumberOfItems\":0,\"items\":[]}");
                // Unknown paths, proxied calls to other hosts among them, get 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Set after start because the port is chosen at start.
        base = "http://127.0.0.1:" + server.getPort();
    }

    /**
     * Marks the body as JSON.
     */
    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
