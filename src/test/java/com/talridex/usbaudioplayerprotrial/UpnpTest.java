/*
 * Exercises the app's UPnP/DLNA features end to end under Robolectric by running real jUPnP stacks
 * on loopback beside the app. Those stacks carry a test media server whose content directory
 * points at a local HTTP file server, a test renderer whose transport records what it is sent and
 * fetches the stream's start, and a media router provider offering a remote playback route. Most
 * tests drive the app's screens by finding the RecyclerView whose laid-out row shows a text,
 * tapping the nearest clickable view around it, and advancing the main looper in 100 ms steps
 * until a condition holds. Stacks and the file server a test starts are kept in fields so that
 * stop() can end them after the app has ended. Static fields on MusicFolder and Transport carry
 * data between the jUPnP-created service instances and the tests, so the tests set or clear them
 * before announcing the devices that use them.
 */
package com.talridex.usbaudioplayerprotrial;

import static com.talridex.usbaudioplayerprotrial.FilesTest.openDrawerItem;
import static com.talridex.usbaudioplayerprotrial.NetworkSharesTest.playThroughAndroid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.ResourceIds;
import com.talridex.usbaudioplayershared.ViewIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.upnp.UpnpConfiguration;

/** UPnP/DLNA: browsing a media server, the app's own UPnP service, casting to a renderer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class UpnpTest extends OnThePhone {
    /**
     * A fresh folder per test for the WAV files the local HTTP server serves; JUnit deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each stack started by startStack, so that stop() can shut every one down; copy-on-write, so
     * the loop in stop() walks a fixed snapshot.
     */
    private final List<UpnpService> stacks = new CopyOnWriteArrayList<>();
    /**
     * The server from serveFiles; it stays null in tests that never call it, which is why stop()
     * checks it.
     */
    private HttpServer http;
    /**
     * Paths the file server was asked for, added from the server's handler and read by the test
     * thread, hence a concurrent list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** The phone is on the home Wi-Fi, this machine's loopback (PhoneNetwork): the app's URLs for its own servers use 127.0.0.1. */
    @Before
    public void onHomeWifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        // The shadow WifiManager is the one behind the application context, so the app reads this
        // loopback address as its Wi-Fi address.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void stop() throws Exception {
        // the app ends first, while what it reaches still answers
        Phone.end();
        // Null when the test never started the playback service, and the UPnP service inside it
        // exists only once the app has started it.
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        if (service != null && service.getUPnPService() != null)
            service.getUPnPService().stop();
        // Stacks are shut down only after the app has ended and stopped its own UPnP service.
        for (UpnpService stack : stacks)
            stack.shutdown();
        // A delay of zero closes the server without waiting for exchanges still in progress.
        if (http != null)
            http.stop(0);
        // the app's process ends, and its media router with it (Robolectric resets only the framework's)
        Field router = androidx.mediarouter.media.MediaRouter.class.getDeclaredField("sGlobal");
        router.setAccessible(true);
        router.set(null, null);
    }

    @Test
    public void dlnaServerIsListedBrowsedAndATrackStreams() throws Exception {
        // Two WAV files served over loopback; MusicFolder.base becomes the server's root URL, so
        // each track resource the media server lists points at this server.
        File music = tmp.newFolder("music");
        writeWav(new File(music, "one.wav"));
        writeWav(new File(music, "two.wav"));
        MusicFolder.base = serveFiles(music);
        // The media server is announced from its own stack, so the app finds it the way it would
        // find any device on the network.
        startDevice(mediaServer());

        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navDlna);
        // The server's row appears only after the app has discovered the device, which is why the
        // list is waited for rather than read at once.
        clickRow(waitForRow(activity, "Test Media Server"), "Test Media Server");
        // the folders' grid rows show their menu button's image
        RecyclerView folders = waitForRow(activity, "Album Folder");
        assertNotNull(((ImageView) row(folders, "Album Folder").findViewById(ViewIds.rowMenu)).getDrawable());
        clickRow(folders, "Album Folder");
        // Waiting for the second track means the folder's browse answer has arrived, so the first
        // track can be checked on the same list straight away.
        RecyclerView tracks = waitForRow(activity, "Track Two");
        assertTrue(Phone.texts(tracks).contains("Track One"));
        clickRow(tracks, "Track Two");

        playThroughAndroid(activity);
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        waitFor(service::isPlaying);
        assertEquals("Track Two", service.getCurrentTrackTitle());
        // The recorded request paths show that the app fetched the file from the URL in the media
        // server's listing; the whole list is the failure message.
        assertTrue(requests.toString(), requests.contains("/two.wav"));
    }

    @Test
    public void dlnaFolderLargerThanAPageIsListedWholeAndBackLeadsUp() throws Exception {
        // Big Folder reports 250 children and MusicFolder hands them out only a page at a time, as
        // firstResult and maxResults ask.
        startDevice(mediaServer());
        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navDlna);
        clickRow(waitForRow(activity, "Test Media Server"), "Test Media Server");
        clickRow(waitForRow(activity, "Big Folder"), "Big Folder");
        RecyclerView list = waitForRow(activity, "Piece 0");
        // The adapter's count covers every row, not just the laid-out views, so 250 means the app
        // kept browsing page after page until it had the whole folder.
        waitFor(() -> list.getAdapter().getItemCount() == 250);

        // Seeing Album Folder again after back shows the list returned to the server's root, one
        // level up.
        activity.onBackPressed();
        waitForRow(activity, "Album Folder");
    }

    @Test
    public void upnpServiceServesThePhonesFilesAndItsRendererPlaysOneSentToIt() throws Exception {
        // The folder sits in Robolectric's external storage, where the app's media server browses
        // for the phone's music.
        File folder = new File(Environment.getExternalStorageDirectory(), "My Music");
        // mkdirs returns false when the folder already exists, so the test also fails if storage
        // was not empty.
        assertTrue(folder.mkdirs());
        File song = new File(folder, "a song.wav");
        writeWav(song);

        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navUpnpService);
        // The toast is the app's own confirmation that its service started.
        assertEquals("UPnP service running!", ShadowToast.getTextOfLatestToast());

        // a control point on the network finds the app's media server and renderer
        UpnpService controlPoint = startStack();
        // The test's own stack acts as a control point on the network and sends a search, so the
        // app's devices answer and enter its registry.
        controlPoint.getControlPoint().search();
        // waitForDevice returns the device only once discovery has filled in its details, and the
        // service lookup is by UPnP service type.
        Service directory = waitForDevice(controlPoint, "UAPP Server").findService(new UDAServiceType("ContentDirectory"));
        Service transport = waitForDevice(controlPoint, "UAPP Renderer").findService(new UDAServiceType("AVTransport"));

        // browses the phone's folders to the song and fetches it from the app's file server
        Container storage = browse(controlPoint, directory, "FOLDERS").getContainers().get(0);
        Container music = browse(controlPoint, directory, storage.getId()).getContainers().get(0);
        assertEquals("My Music", music.getTitle());
        MusicTrack track = (MusicTrack) browse(controlPoint, directory, music.getId()).getItems().get(0);
        // The song's first resource is the app's file-server URL for it.
        String url = track.getFirstResource().getValue();
        try (InputStream in = new URL(url).openStream()) {
            // The whole stream must equal the file byte for byte, not just its header.
            assertTrue(Arrays.equals(Files.readAllBytes(song.toPath()), in.readAllBytes()));
        }
        // but not a file of the app's own, outside the shared folders
        File own = new File(activity.getFilesDir(), "own.wav");
        writeWav(own);
        // Keeps everything up to the song URL's last slash and swaps in the URL-encoded absolute
        // path of a file in the app's private files folder, so the request differs from a served
        // one only in which file it names.
        URL ownUrl = new URL(url.substring(0, url.lastIndexOf('/') + 1) + URLEncoder.encode(own.getPath(), "UTF-8"));
        // The 404 shows the app's file server refuses a path outside the shared storage even when
        // it is put in the same form.
        assertEquals(404, ((HttpURLConnection) ownUrl.openConnection()).getResponseCode());

        // and has the app's renderer play it
        DIDLContent didl = new DIDLContent();
        didl.addItem(track);
        // The failure callbacks are empty because execute asserts on the invocation's failure
        // itself.
        execute(controlPoint, new SetAVTransportURI(transport, url, new DIDLParser().generate(didl)) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
            }
        });
        // SetAVTransportURI must complete first, as Play acts on the URI already set.
        execute(controlPoint, new Play(transport) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
            }
        });
        playThroughAndroid(activity);
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        waitFor(service::isPlaying);
        assertEquals(track.getTitle(), service.getCurrentTrackTitle());
        // The queued track holds the song's path on storage rather than the HTTP URL it was sent
        // as.
        assertEquals(song.getPath(), service.getQueue().getCurrentAndNext().current.trackInfo.getFileName());
    }

    @Test
    public void castSelectorListsARendererAndChoosingItSendsTheTrackPlaying() throws Exception {
        File music = tmp.newFolder("music");
        writeWav(new File(music, "one.wav"));
        writeWav(new File(music, "two.wav"));
        MusicFolder.base = serveFiles(music);
        // One stack carries both the media server and the renderer; startRenderer also clears
        // Transport's static record from earlier tests.
        UpnpService devices = startStack();
        devices.getRegistry().addDevice(mediaServer());
        startRenderer(devices);

        // a track plays on the phone
        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navDlna);
        clickRow(waitForRow(activity, "Test Media Server"), "Test Media Server");
        clickRow(waitForRow(activity, "Album Folder"), "Album Folder");
        // Playing a track first gives the cast step something to send once a renderer is chosen.
        clickRow(waitForRow(activity, "Track One"), "Track One");
        playThroughAndroid(activity);
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        waitFor(service::isPlaying);

        openDrawerItem(activity, ResourceIds.navCast);
        RecyclerView renderers = waitForRow(activity, "Test Renderer");
        clickRow(renderers, "Test Renderer");
        assertTrue(Phone.click(activity, "Connect"));
        // the trial offers the purchase once the renderer is chosen, and says why on closing it
        waitFor(() -> Phone.texts(Phone.topWindow(activity)).contains("[Purchase]"));
        assertTrue(Phone.click(activity, "Close"));
        assertTrue(Phone.texts(Phone.topWindow(activity)).contains("Playing to UPnP renderers needs a purchase."));
        assertTrue(Phone.click(activity, "OK"));
        // The output mode the service reports after choosing the renderer; choosing the media
        // router's route instead gives 5.
        assertEquals(6, service.getOutputMode());

        // play on: the renderer is sent the app's own URL for the track and fetches a WAV stream from it
        activity.findViewById(ResourceIds.miniPlayerCard).findViewById(ViewIds.playPause).performClick();
        // Transport.play sets fetched from its own thread once it has read the stream's start, or
        // sets it to an empty array if the read fails, so this wait ends either way.
        waitFor(() -> Transport.fetched != null);
        // Exactly one SetAVTransportURI call reached the renderer during the whole test.
        assertEquals(1, Transport.sent.size());
        assertTrue(Transport.sent.get(0), Transport.sent.get(0).matches("http://.*:\\d+/.+"));
        // its metadata gives the track's length in DLNA's H:MM:SS.mmm form
        assertTrue(Transport.metaData, Transport.metaData.contains("duration=\"0:00:30.000\""));
        // The first four bytes of the fetched stream must be RIFF, the opening of a WAV header.
        assertEquals("RIFF", new String(Transport.fetched, 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void castSelectorListsACastDeviceAndPlayingSendsItTheAddressOfTheAppsStream() throws Exception {
        CastDevice device = new CastDevice(RuntimeEnvironment.getApplication());
        // The provider joins the app's media router singleton, which stop() clears afterwards.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addProvider(device);
        Activity activity = Phone.launchPastStartupDialogs();
        ToolsTest.playTrack(activity, "Song");

        openDrawerItem(activity, ResourceIds.navCast);
        clickRow(waitForRow(activity, "Living Room (Chromecast)"), "Living Room (Chromecast)");
        assertTrue(Phone.click(activity, "Connect"));
        // Connecting to the route switches the service to this output mode, not the 6 that the
        // UPnP renderer gives.
        assertEquals(5, ((MediaPlaybackService) Phone.service()).getOutputMode());

        // play: the engine hands the track to the Cast handler, which sends the device its stream
        activity.findViewById(ResourceIds.miniPlayerCard).findViewById(ViewIds.playPause).performClick();
        // played is set only when the route controller receives a PLAY request.
        waitFor(() -> device.played != null);
        String stream = device.played.getDataString();
        assertTrue(stream, stream.matches("http://127\\.0\\.0\\.1:\\d+/.+\\.wav"));
        try (InputStream in = new URL(stream).openStream()) {
            // Reading only four bytes is enough to check that the app's stream starts with a WAV
            // header.
            assertEquals("RIFF", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void rendererSettingsListEachStereoFormatTheRendererTakesOnce() throws Exception {
        startRenderer(startStack());
        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navCast);
        View row = row(waitForRow(activity, "Test Renderer"), "Test Renderer");
        // Settling before and after the tap lets the row's settings button and then the dialog it
        // opens lay out.
        Phone.settle();
        row.findViewById(ViewIds.entrySettingsButton).performClick();
        Phone.settle();
        // L16 at two rates is one format, x-flac is flac, six-channel L24 is left out
        assertEquals("L16 flac mpeg ", ((TextView) Phone.topWindow(activity).findViewById(ViewIds.codecsText)).getText().toString());
    }

    // --- the user's steps

    /** The list on screen, once a row shows the text. */
    private static RecyclerView waitForRow(Activity activity, String text) {
        // A one-element array holds the lambda's result, since a lambda cannot assign a local
        // variable.
        RecyclerView[] found = new RecyclerView[1];
        // The top window is searched again on every poll because the list on screen may be
        // replaced while waiting.
        waitFor(() -> (found[0] = findList(Phone.topWindow(activity), text)) != null);
        return found[0];
    }

    private static RecyclerView findList(View view, String text) {
        // Invisible views are skipped along with everything under them, so a hidden list with the
        // same text is never matched.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // Depth first; the first visible list with a matching row wins.
        if (view instanceof RecyclerView && row((RecyclerView) view, text) != null)
            return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = findList(((ViewGroup) view).getChildAt(i), text);
                if (list != null)
                    return list;
            }
        return null;
    }

    private static View row(RecyclerView list, String text) {
        // Only laid-out child views are searched, so rows scrolled out of view are not found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Phone.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        return null;
    }

    /** Taps the row's text: the nearest clickable view around it takes the tap. */
    private static void clickRow(RecyclerView list, String text) {
        // The TextView holding the text is found first, so the tap starts from the text itself and
        // not from the row's outer view.
        View view = textView(row(list, text), text);
        // Climbing parents stops at the first clickable view, which may be the row or a container
        // inside it.
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        // Settling lets the tap's effects, such as a new screen, take place before the next step.
        Phone.settle();
    }

    private static View textView(View view, String text) {
        // Matches by containment, so a row reading Track One, Test Artist still matches Track One.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Runs the main looper until the condition holds (at most a minute of the phone's time). */
    private static void waitFor(BooleanSupplier condition) {
        // At most 600 rounds of 100 ms of looper time, which is 60 seconds on the phone's clock;
        // the test ends sooner once the condition holds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep gives background threads time to run, such as the UPnP
                // stacks and the HTTP server, which the looper clock does not move.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt stops the wait early, and the final check then decides the result.
                break;
            }
        }
        // On timeout, the texts of the current top window are printed so the failure shows what
        // the screen held.
        if (!condition.getAsBoolean())
            System.out.println(Phone.texts(Phone.topWindow(Phone.activity())));
        assertTrue(condition.getAsBoolean());
    }

    // --- devices, servers and data

    /** A Cast device on the network, as the phone's media router shows it: a route for remote playback. */
    static class CastDevice extends MediaRouteProvider {
        /**
         * Volatile because the route controller sets it on the media router's side while the
         * test's wait reads it.
         */
        volatile Intent played;

        CastDevice(Context context) {
            super(context);
            // The play filter accepts remote-playback PLAY intents whose data is an http URL with
            // an audio type, which an app's stream request must match to use this route.
            IntentFilter play = new IntentFilter(MediaControlIntent.ACTION_PLAY);
            play.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            play.addDataScheme("http");
            try {
                play.addDataType("audio/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            // The second filter lists the other remote-playback actions with no data constraint,
            // so controls without a URL also reach the route.
            IntentFilter control = new IntentFilter();
            control.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            for (String action : new String[]{MediaControlIntent.ACTION_PLAY, MediaControlIntent.ACTION_SEEK, MediaControlIntent.ACTION_GET_STATUS,
                    MediaControlIntent.ACTION_PAUSE, MediaControlIntent.ACTION_RESUME, MediaControlIntent.ACTION_STOP})
                control.addAction(action);
            // One enabled remote-playback route, with id living-room and name Living Room,
            // carrying both filters.
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("living-room", "Living Room")
                    .addControlFilter(play).addControlFilter(control).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setEnabled(true).build()).build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
                @Override
                public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
                    // Every request gets the same success answer, but only PLAY is recorded.
                    if (MediaControlIntent.ACTION_PLAY.equals(intent.getAction()))
                        played = intent;
                    Bundle result = new Bundle();
                    // Session and item ids of 1 and a PLAYING status give the app a well-formed
                    // answer to every request.
                    result.putString(MediaControlIntent.EXTRA_SESSION_ID, "1");
                    result.putString(MediaControlIntent.EXTRA_ITEM_ID, "1");
                    result.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, new MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_PLAYING).build().asBundle());
                    callback.onResult(result);
                    return true;
                }
            };
        }
    }

    private static <T> LocalService<T> bind(Class<T> type) {
        @SuppressWarnings("unchecked")
        LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
        // The manager builds the implementation from the class, so each bound class needs a public
        // no-argument constructor, which is why the service classes here are public static.
        service.setManager(new DefaultServiceManager<>(service, type));
        return service;
    }

    /** A UPnP stack of its own on this machine. */
    private UpnpService startStack() {
        // Each call builds a separate stack with its own registry, as a separate device on the
        // network would have.
        UpnpService stack = new UpnpServiceImpl(new UpnpConfiguration());
        stack.startup();
        // Recorded at once, so stop() shuts it down even if a later step fails.
        stacks.add(stack);
        return stack;
    }

    /** A stack of its own announcing the device. */
    private void startDevice(LocalDevice device) throws Exception {
        startStack().getRegistry().addDevice(device);
    }

    /** A media server on the network, serving MusicFolder. */
    private static LocalDevice mediaServer() throws Exception {
        // A random UDN makes each call a distinct device, and MusicFolder is its only service.
        return new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())), new UDADeviceType("MediaServer", 1),
                new DeviceDetails("Test Media Server", new ManufacturerDetails("Test"), new ModelDetails("Test server")),
                bind(MusicFolder.class));
    }

    /** A renderer on the network, taking stereo PCM, FLAC and MP3. */
    private static void startRenderer(UpnpService stack) throws Exception {
        // Transport's fields are static and so outlive a test, so they are reset before a new
        // renderer exists.
        Transport.sent.clear();
        Transport.fetched = null;
        // The renderer has three services: transport, volume control and a connection manager
        // listing the formats it takes.
        stack.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails("Test Renderer", new ManufacturerDetails("Test"), new ModelDetails("Test renderer")),
                new LocalService[]{bind(Transport.class), bind(Volume.class), bind(Sink.class)}));
    }

    private static Device waitForDevice(UpnpService stack, String name) {
        Device[] found = new Device[1];
        waitFor(() -> {
            // Only remote devices count, ones found over the network, not ones added to this
            // stack's own registry; if several share the name, the last one seen is kept.
            for (Device device : stack.getRegistry().getRemoteDevices())
                if (name.equals(device.getDetails().getFriendlyName()))
                    found[0] = device;
            return found[0] != null;
        });
        return found[0];
    }

    private static DIDLContent browse(UpnpService stack, Service directory, String id) throws Exception {
        // received runs while the action completes, before execute's wait returns, so the result
        // is in place when it is read.
        DIDLContent[] result = new DIDLContent[1];
        execute(stack, new Browse(directory, id, BrowseFlag.DIRECT_CHILDREN) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                result[0] = didl;
            }

            // Status updates are not needed here.
            @Override
            public void updateStatus(Status status) {
            }

            // Left empty because execute asserts on the invocation's failure after the call.
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
            }
        });
        // Null when no listing arrived.
        return result[0];
    }

    /** Sends the action and waits for the answer, as a control point's user does. */
    private static void execute(UpnpService stack, ActionCallback action) throws Exception {
        // Blocks until the answer arrives or 10 seconds pass; a timeout throws and fails the test.
        stack.getControlPoint().execute(action).get(10, TimeUnit.SECONDS);
        // The failure's text is the assertion message.
        assertNull(String.valueOf(action.getActionInvocation().getFailure()), action.getActionInvocation().getFailure());
    }

    /** Serves the folder's files over HTTP from the requested byte on, recording each request's path. */
    private String serveFiles(File folder) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // The request path without its leading slash names a file inside the folder.
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            String range = exchange.getRequestHeaders().getFirst("Range");
            // A header such as bytes=1000- gives from = 1000, and no header gives 0.
            long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            // Example: a 5000-byte file asked for from 1000 gets Content-Range bytes
            // 1000-4999/5000.
            if (range != null)
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
            // 206 for a range request and 200 for a whole one; the body length is the remaining
            // bytes, 4000 in that example.
            exchange.sendResponseHeaders(range == null ? 200 : 206, file.length() - from);
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                // Skipping moves the stream to the first byte asked for.
                in.skip(from);
                in.transferTo(out);
            } catch (IOException e) {
                // the player closed the connection
            }
        });
        http.start();
        // The trailing slash lets a file name be appended directly to form its URL.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** A media server's content directory: a folder with two tracks, and one with 250. */
    public static class MusicFolder extends AbstractContentDirectoryService {
        /**
         * Static because jUPnP creates the service instance itself; tests that list tracks set it
         * before announcing the server.
         */
        static String base;

        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderby) {
            try {
                DIDLContent didl = new DIDLContent();
                long total = 0;
                // Object 0 is the root: two storage folders with child counts 2 and 250.
                if (objectID.equals("0")) {
                    didl.addContainer(new Container("1", "0", "Album Folder", "Test", new DIDLObject.Class("object.container.storageFolder"), 2));
                    didl.addContainer(new Container("2", "0", "Big Folder", "Test", new DIDLObject.Class("object.container.storageFolder"), 250));
                    total = 2;
                } else if (objectID.equals("1")) {
                    didl.addItem(track("1/1", "Track One", "one.wav"));
                    didl.addItem(track("1/2", "Track Two", "two.wav"));
                    total = 2;
                } else if (objectID.equals("2")) {
                    // a page at a time, as asked
                    total = 250;
                    // A maxResults of 0 means no limit. For example, firstResult 0 with maxResults
                    // 100 gives Piece 0 to 99, firstResult 200 gives Piece 200 to 249, and 0 with
                    // 0 gives all 250.
                    for (long i = firstResult; i < total && (maxResults == 0 || i < firstResult + maxResults); i++)
                        didl.addItem(track("2/" + i, "Piece " + i, "one.wav"));
                }
                // The number returned is this page's count and the total is the folder's full
                // size; an unknown id gives an empty listing with total 0.
                return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), total);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private static MusicTrack track(String id, String title, String file) {
            // Every track gets parent 1, including Big Folder's pieces. The size 5292044 equals 30
            // s × 44100 × 4 bytes plus 44, and the bitrate 1411 equals 44100 × 2 × 16 / 1000
            // rounded down.
            return new MusicTrack(id, "1", title, "Test Artist", "Test Album", "Test Artist",
                    new Res(new MimeType("audio", "wav"), 5292044L, "0:00:30", 1411L, base + file));
        }
    }

    /** A renderer's transport: it keeps the URI it is sent and, told to play, fetches its start. */
    public static class Transport extends AbstractAVTransportService {
        /**
         * Static because jUPnP creates the instance; the tests read these to see what the renderer
         * received.
         */
        static final List<String> sent = new CopyOnWriteArrayList<>();
        static volatile byte[] fetched;
        static volatile String metaData;
        /**
         * Per instance, the URI that play will fetch; empty until one is set.
         */
        private String uri = "";
        /**
         * Starts with no media, so stop does nothing until a URI has been set.
         */
        private TransportState state = TransportState.NO_MEDIA_PRESENT;

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metaData) {
            // Each URI is recorded, so a test can count how many times the app sent one.
            sent.add(uri);
            Transport.metaData = metaData;
            this.uri = uri;
            // Setting a URI leaves the transport stopped until Play.
            state = TransportState.STOPPED;
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metaData) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            return new MediaInfo(uri, "");
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            return new TransportInfo(state);
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            // Fixed answers: track 1, 30 seconds long, with relative and absolute position at
            // zero.
            return new PositionInfo(1, "00:00:30", uri, "00:00:00", "00:00:00");
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) {
            // Stop moves to STOPPED only when media is present.
            if (state != TransportState.NO_MEDIA_PRESENT)
                state = TransportState.STOPPED;
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) {
            state = TransportState.PLAYING;
            // The URI is copied first, so a later SetAVTransportURI does not change what this
            // thread fetches.
            String from = uri;
            new Thread(() -> {
                try (InputStream in = new URL(from).openStream()) {
                    // 44 bytes is a standard WAV header, enough for the test to check the stream's
                    // opening.
                    fetched = in.readNBytes(44);
                } catch (Exception e) {
                    // A failed fetch still sets the field, so the test's wait ends and its check
                    // then fails.
                    fetched = new byte[0];
                }
            }).start();
        }

        @Override
        public void pause(UnsignedIntegerFourBytes id) {
            state = TransportState.PAUSED_PLAYBACK;
        }

        @Override
        public void record(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {
        }

        @Override
        public void next(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String mode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            // The actions the app is told it may send: play, stop, pause and seek.
            return new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            // A single instance, the default one, for the transport.
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }
    }

    /** A renderer's connection manager: the formats it takes. */
    public static class Sink extends ConnectionManagerService {
        public Sink() {
            // The first list is the source side and is empty; the second is the sink side, with
            // the six formats the renderer takes.
            super(new ProtocolInfos(), new ProtocolInfos("http-get:*:audio/L16;rate=44100;channels=2:*,http-get:*:audio/L16;rate=96000;channels=2:*,"
                    + "http-get:*:audio/L24;rate=96000;channels=6:*,http-get:*:audio/x-flac:*,http-get:*:audio/flac:*,http-get:*:audio/mpeg:*"));
        }
    }

    /** A renderer's volume control. */
    public static class Volume extends AbstractAudioRenderingControl {
        /**
         * Volume starts at 50 and keeps whatever setVolume last stored.
         */
        private UnsignedIntegerTwoBytes volume = new UnsignedIntegerTwoBytes(50);

        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) {
            return false;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean mute) {
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
            return volume;
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes volume) {
            this.volume = volume;
        }

        @Override
        protected Channel[] getCurrentChannels() {
            // Only the master channel is offered.
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }
    }

    /** Half a minute of a 44.1 kHz 16-bit stereo tone as a WAV file. */
    static void writeWav(File file) throws Exception {
        Files.write(file.toPath(), LibraryTest.wav(44100, 2, 30));
    }
}
