package com.talridex.usbaudioplayerprotrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.talridex.usbaudioplayershared.DatabaseViewPagerFragment;
import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.ResourceIds;
import com.talridex.usbaudioplayershared.ResourceIdsGlobal;
import com.talridex.usbaudioplayershared.SambaShareProvider;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The drawer's network shares: a share added in the app's own dialog, browsed and played. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class NetworkSharesTest extends OnThePhone {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer ftp;
    private Tomcat tomcat;
    private Process smbd;

    @Before
    public void newProcess() throws Exception {
        // The tests share one process, where the app keeps its share list in a static cache: a
        // phone starts the app in a new process, with the list read from the settings.
        Field stale = SambaShareProvider.class.getDeclaredField("sharesStale");
        stale.setAccessible(true);
        stale.set(null, true);
    }

    @After
    public void stopServers() throws Exception {
        // the app ends first, while what it reaches still answers
        Phone.end();
        if (ftp != null)
            ftp.stop();
        if (smbd != null) {
            smbd.descendants().forEach(ProcessHandle::destroy);
            smbd.destroy();
            smbd.waitFor();
        }
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @Test
    public void ftpShareIsAddedBrowsedAndPlayed() throws Exception {
        File root = album(tmp.newFolder("ftp"));
        int port = startFtp(root, "user", "secret");

        // the address names the server's port
        playFromNewShare(0, "ftp://127.0.0.1:" + port, "user", "secret", null, ResourceIds.fileList);
    }

    @Test
    public void smbV1ShareIsAddedBrowsedAndPlayed() throws Exception {
        int port = startSamba(album(tmp.newFolder("smb1")), "secret");

        // jcifs takes the port from the address
        playFromNewShare(1, "smb://127.0.0.1:" + port + "/music/", System.getProperty("user.name"), "secret", null, ResourceIds.fileList);
    }

    @Test
    public void smbV2ShareIsAddedBrowsedAndPlayed() throws Exception {
        startSamba(album(tmp.newFolder("smb2")), "secret");

        // smbj always connects to port 445; the share is named in its own field
        playFromNewShare(2, "smb://127.0.0.1", System.getProperty("user.name"), "secret", "music", ResourceIds.fileList);
    }

    @Test
    public void webDavShareIsAddedBrowsedAndPlayed() throws Exception {
        int port = startWebDav(album(tmp.newFolder("dav")), "user", "secret");

        playFromNewShare(3, "http://127.0.0.1:" + port + "/dav", "user", "secret", null, ResourceIds.resourceIdLowerA5);
    }

    @Test
    public void dropboxInTheTrialAsksForThePurchase() {
        Activity activity = Phone.launchPastStartupDialogs();
        ((NavigationView) activity.findViewById(ResourceIds.navigationView)).getMenu()
                .performIdentifierAction(ResourceIds.navDropbox, 0);
        Phone.settle();

        String dialog = Phone.texts(Phone.topWindow(activity));
        assertTrue(dialog, dialog.contains("[Purchase]"));
        // no Dropbox page behind it
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(ResourceIds.fragmentContainer) instanceof DatabaseViewPagerFragment);
    }

    // --- the user's steps

    /**
     * From the drawer's network shares: adds a share of the spinner's type in the app's dialog,
     * opens it, opens the folder "Album" and taps its song; the song plays.
     */
    private static void playFromNewShare(int type, String address, String user, String password, String shareName, int listId) {
        Activity activity = Phone.launchPastStartupDialogs();
        ((NavigationView) activity.findViewById(ResourceIds.navigationView)).getMenu()
                .performIdentifierAction(ResourceIds.navNetworkShares, 0);
        Phone.settle();

        // the share list's menu item "Add network share"
        shadowOf(activity).clickMenuItem(ResourceIdsGlobal.resourceIdLowerH);
        Phone.settle();
        Dialog dialog = Phone.shownDialog();
        assertNotNull(dialog);
        ((Spinner) dialog.findViewById(ResourceIdsGlobal.resourceIdLowerB3)).setSelection(type);
        Phone.settle();
        ((EditText) dialog.findViewById(ResourceIdsGlobal.resourceIdX2)).setText("My share");
        ((EditText) dialog.findViewById(ResourceIdsGlobal.resourceIdLowerT0)).setText(address);
        ((EditText) dialog.findViewById(ResourceIdsGlobal.resourceIdLowerM5)).setText(user);
        ((EditText) dialog.findViewById(ResourceIdsGlobal.resourceIdLowerQ3)).setText(password);
        if (shareName != null)
            ((EditText) dialog.findViewById(ResourceIdsGlobal.resourceIdLowerM4)).setText(shareName);
        assertTrue(Phone.click(activity, "OK"));

        ListView shares = activity.findViewById(ResourceIdsGlobal.resourceIdLowerA3);
        assertEquals(1, shares.getCount());
        clickRow(shares, 0);
        ListView files = waitForList(activity, listId, "Album");
        clickRow(files, indexOf(files, "Album"));
        files = waitForList(activity, listId, "01 Song.wav");
        clickRow(files, indexOf(files, "01 Song.wav"));
        playThroughAndroid(activity);

        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        waitFor(service::isPlaying);
        assertEquals("01 Song.wav", service.getCurrentTrackTitle());
        // the length comes from the file's header, read from the server through the app's stream
        assertEquals(30000, service.getDuration());
    }

    /** With no USB DAC the app asks how to play: the user picks the phone's own output. */
    static void playThroughAndroid(Activity activity) {
        waitFor(() -> Phone.texts(Phone.topWindow(activity)).contains("[Play]"));
        assertTrue(Phone.click(activity, "Play"));
        assertTrue(Phone.click(activity, "OK"));
        assertTrue(Phone.click(activity, "OK"));
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Phone.settle();
    }

    private static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++)
            if (Phone.texts(list.getAdapter().getView(i, null, list)).contains(text))
                return i;
        return -1;
    }

    /** The file list of the browser on screen, once it shows text. */
    private static ListView waitForList(Activity activity, int listId, String text) {
        waitFor(() -> {
            ListView list = activity.findViewById(listId);
            return list != null && indexOf(list, text) >= 0;
        });
        return activity.findViewById(listId);
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++)
            Phone.settle();
        assertTrue(Phone.texts(Phone.topWindow(Phone.activity())), condition.getAsBoolean());
    }

    // --- servers and data

    /** A local FTP server (Apache FtpServer) with one account whose home is the folder. */
    private int startFtp(File home, String user, String password) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        factory.getUserManager().save(account);
        ftp = factory.createServer();
        ftp.start();
        return factory.getListener("default").getPort();
    }

    /** A WebDAV folder at /dav that asks for a user name and password (basic authentication). */
    private int startWebDav(File home, String user, String password) throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(tmp.newFolder("tomcat").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.addUser(user, password);
        tomcat.addRole(user, "dav");
        Context context = tomcat.addContext("/dav", home.getAbsolutePath());
        // folder listings (PROPFIND) are off by default
        Tomcat.addServlet(context, "webdav", new WebdavServlet()).addInitParameter("listings", "true");
        context.addServletMappingDecoded("/*", "webdav");
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        context.setLoginConfig(login);
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("dav");
        SecurityCollection all = new SecurityCollection();
        all.addPattern("/*");
        constraint.addCollection(all);
        context.addConstraint(constraint);
        context.addSecurityRole("dav");
        context.getPipeline().addValve(new BasicAuthenticator());
        tomcat.start();
        return tomcat.getConnector().getLocalPort();
    }

    /**
     * Debian's Samba server (smbd, from the samba package) sharing the folder as "music" to the
     * user running the tests, on 127.0.0.1: port 445 (SMB's own, which smbj always uses) and a
     * free port (returned) for a client that takes the port from the address.
     */
    private int startSamba(File share, String password) throws Exception {
        File dir = tmp.newFolder("samba");
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        StringBuilder conf = new StringBuilder("[global]\n")
                .append("interfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = 445 ").append(port).append('\n')
                // jcifs speaks SMB1 only
                .append("server min protocol = NT1\ndisable netbios = yes\nload printers = no\ndisable spoolss = yes\n");
        for (String d : new String[]{"private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir"}) {
            File sub = new File(dir, d.replace(' ', '-'));
            assertTrue(sub.mkdir());
            conf.append(d).append(" = ").append(sub).append('\n');
        }
        conf.append("log file = ").append(new File(dir, "smbd.log")).append('\n')
                .append("passdb backend = tdbsam:").append(new File(dir, "passdb.tdb")).append('\n')
                .append("[music]\npath = ").append(share).append("\nread only = yes\n");
        File confFile = new File(dir, "smb.conf");
        Files.write(confFile.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
        Process passwd = new ProcessBuilder(program("smbpasswd"), "-c", confFile.getPath(), "-s", "-a", System.getProperty("user.name"))
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbpasswd.out")).start();
        passwd.getOutputStream().write((password + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
        passwd.getOutputStream().close();
        assertEquals(0, passwd.waitFor());
        // smbd makes its own process group, which its shutdown signals: not the test's
        smbd = new ProcessBuilder(program("smbd"), "--foreground", "-s", confFile.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), 445)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("smbd did not start: " + new String(Files.readAllBytes(new File(dir, "smbd.out").toPath()), StandardCharsets.UTF_8));
    }

    /** The program's file on the PATH, or in an sbin folder, which a user's PATH may leave out. */
    private static String program(String name) {
        for (String dir : (System.getenv("PATH") + ":/usr/local/sbin:/usr/sbin:/sbin").split(":"))
            if (new File(dir, name).canExecute())
                return new File(dir, name).getPath();
        throw new AssertionError(name + " not found: the samba package installs it");
    }

    /** The folder with an "Album" holding "01 Song.wav": thirty seconds of an 8 kHz 16-bit mono tone. */
    private static File album(File root) throws IOException {
        File album = new File(root, "Album");
        assertTrue(album.mkdir());
        File file = new File(album, "01 Song.wav");
        Files.write(file.toPath(), LibraryTest.wav(8000, 1, 30));
        return root;
    }
}
