/*
 * Tests the app's playlists, starting from the file browser. Before each test, two WAV files are
 * written into Music/Blue Album. Each test opens that folder through FilesTest's helpers and
 * builds playlists from a file's popup menu or from a multi-file selection. It then checks either
 * the page texts under the fragment container or the queue and state of the running
 * MediaPlaybackService. The helpers are static and package-visible so other tests can use them.
 * They only drive the UI through Phone and FilesTest and keep no state between calls.
 */
package com.talridex.usbaudioplayerprotrial;

import static com.talridex.usbaudioplayerprotrial.FilesTest.clickActionModeItem;
import static com.talridex.usbaudioplayerprotrial.FilesTest.clickDialogItem;
import static com.talridex.usbaudioplayerprotrial.FilesTest.clickPopupItem;
import static com.talridex.usbaudioplayerprotrial.FilesTest.clickRow;
import static com.talridex.usbaudioplayerprotrial.FilesTest.clickRowMenu;
import static com.talridex.usbaudioplayerprotrial.FilesTest.current;
import static com.talridex.usbaudioplayerprotrial.FilesTest.longClickRow;
import static com.talridex.usbaudioplayerprotrial.FilesTest.openDrawerItem;
import static com.talridex.usbaudioplayerprotrial.FilesTest.openFolder;
import static com.talridex.usbaudioplayerprotrial.FilesTest.playThroughAndroid;
import static com.talridex.usbaudioplayerprotrial.FilesTest.row;
import static com.talridex.usbaudioplayerprotrial.FilesTest.typeInDialog;
import static com.talridex.usbaudioplayerprotrial.FilesTest.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.ResourceIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PlaylistsTest extends OnThePhone {

    /**
     * Runs before each test in the fresh external storage, so openFolder("Music", "Blue Album")
     * finds both files.
     */
    @Before
    public void writeAlbum() throws Exception {
        File album = new File(Environment.getExternalStorageDirectory(), "Music/Blue Album");
        // The file name and the tag title differ on purpose: folder rows are found by file name,
        // while playlist and queue pages show the title, so each assertion can tell which list it
        // reads.
        writeWav(album, "01 first.wav", "First Song", 1);
        writeWav(album, "02 second.wav", "Second Song", 2);
    }

    @Test
    public void addToPlaylistFromTheFileBrowserMakesAPlaylistThatOpensAndPlays() {
        // openFolder returns the activity with this folder on screen, and every later step of the
        // test uses that activity.
        Activity activity = openFolder("Music", "Blue Album");
        // A playlist that does not exist yet is made through the chooser's "New playlist…" entry,
        // which asks for a name; the OK after typing creates it holding this file.
        addFileToPlaylist(activity, "01 first.wav", "New playlist…");
        typeInDialog(activity, "Road Trip");
        Phone.click(activity, "OK");
        // The second file picks the existing playlist by name in the same chooser, so it is
        // appended rather than put in a new playlist.
        addFileToPlaylist(activity, "02 second.wav", "Road Trip");

        openDrawerItem(activity, ResourceIds.navPlaylists);
        clickRow(activity, "Road Trip");
        // The page text is read once and used for the count, the duration and the order; First
        // Song before Second Song shows that the order of adding is kept.
        String screen = page(activity);
        assertTrue(screen, screen.contains("Tracks: 2 / Duration: 1:00\n"));
        assertTrue(screen, screen.indexOf("First Song") < screen.indexOf("Second Song"));

        // Tapping a playlist row and answering the no-DAC dialogs queues the whole playlist, two
        // tracks, with the tapped one current.
        clickRow(activity, "Second Song");
        playThroughAndroid(activity);
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        assertEquals(2, service.getQueue().getQueueSize());
        // Only the end of the path is compared, because the part before it is the emulated storage
        // directory.
        assertTrue(current(service), current(service).endsWith("/02 second.wav"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void addingATrackThatIsAlreadyInThePlaylistAsksAndOkAddsItAgain() {
        Activity activity = openFolder("Music", "Blue Album");
        // The playlist already holds the first file, so adding it again triggers the question
        // instead of a silent append.
        makePlaylist(activity, "Road Trip", "01 first.wav");
        addFileToPlaylist(activity, "01 first.wav", "Road Trip");
        String question = Phone.texts(Phone.topWindow(activity));
        assertTrue(question, question.contains("already in this playlist"));
        Phone.click(activity, "OK");

        openDrawerItem(activity, ResourceIds.navPlaylists);
        clickRow(activity, "Road Trip");
        // Two tracks after confirming means the duplicate was stored, not merged.
        assertTrue(page(activity), page(activity).contains("Tracks: 2 /"));
    }

    @Test
    public void removingATrackFromAPlaylistKeepsTheOthers() {
        Activity activity = openFolder("Music", "Blue Album");
        makePlaylist(activity, "Road Trip", "01 first.wav", "02 second.wav");
        openDrawerItem(activity, ResourceIds.navPlaylists);
        clickRow(activity, "Road Trip");

        // A long press starts the selection action mode with this row selected; the row is
        // searched in the whole decor view, not just the page.
        row(activity.getWindow().getDecorView(), "First Song").performLongClick();
        Phone.settle();
        clickActionModeItem(activity, "Remove");
        // This checks the list on screen right after Remove.
        assertFalse(page(activity), page(activity).contains("First Song"));

        // the playlist as stored
        openDrawerItem(activity, ResourceIds.navPlaylists);
        // Reopening from the drawer reloads the playlist, so this checks what was stored rather
        // than the adapter's copy.
        clickRow(activity, "Road Trip");
        String screen = page(activity);
        assertTrue(screen, screen.contains("Tracks: 1 /"));
        assertTrue(screen, screen.contains("Second Song"));
    }

    @Test
    public void renamingAPlaylistShowsItUnderTheNewName() {
        Activity activity = openFolder("Music", "Blue Album");
        makePlaylist(activity, "Road Trip", "01 first.wav");
        openDrawerItem(activity, ResourceIds.navPlaylists);
        // Rename from the row's popup opens a name dialog, filled and confirmed by the next two
        // lines.
        clickPlaylistMenu(activity, "Road Trip", "Rename");
        typeInDialog(activity, "Night Drive");
        Phone.click(activity, "OK");

        // The playlists page is checked without reopening it, so the list refreshes in place after
        // a rename.
        assertTrue(page(activity), page(activity).contains("Night Drive"));
        assertFalse(page(activity), page(activity).contains("Road Trip"));
        clickRow(activity, "Night Drive");
        assertTrue(page(activity), page(activity).contains("First Song"));
    }

    @Test
    public void deletingAPlaylistRemovesIt() {
        Activity activity = openFolder("Music", "Blue Album");
        makePlaylist(activity, "Road Trip", "01 first.wav");
        // A second playlist is made so the test can show that deleting one leaves the other.
        makePlaylist(activity, "Morning", "02 second.wav");
        openDrawerItem(activity, ResourceIds.navPlaylists);
        clickPlaylistMenu(activity, "Road Trip", "Delete");
        // Delete asks first; OK confirms it.
        Phone.click(activity, "OK");

        assertFalse(page(activity), page(activity).contains("Road Trip"));
        assertTrue(page(activity), page(activity).contains("Morning"));
    }

    @Test
    public void shufflePlayOfAPlaylistPlaysItsTracks() {
        Activity activity = openFolder("Music", "Blue Album");
        makePlaylist(activity, "Road Trip", "01 first.wav", "02 second.wav");
        openDrawerItem(activity, ResourceIds.navPlaylists);
        // Shuffle play starts playback from the popup with no track chosen, so the same no-DAC
        // dialogs follow.
        clickPlaylistMenu(activity, "Road Trip", "Shuffle play");
        playThroughAndroid(activity);

        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        assertEquals(2, service.getQueue().getQueueSize());
        // Both tracks are queued and shuffle is on in the queue itself.
        assertTrue(service.getQueue().isShuffleOn());
        assertTrue(service.isPlaying());
    }

    @Test
    public void clearQueueEmptiesTheQueuePage() {
        Activity activity = openFolder("Music", "Blue Album");
        // Tapping a file in the folder queues the folder's two files with this one current, hence
        // "2 / 2".
        clickRow(activity, "02 second.wav");
        playThroughAndroid(activity);
        Phone.click(activity, "Queue");
        assertTrue(page(activity), page(activity).contains("Tracks: 2 / 2\n"));

        // The drawer item empties the service's queue at once; the queue page is then opened again
        // to show that neither title remains.
        openDrawerItem(activity, ResourceIds.navClearQueue);
        assertEquals(0, ((MediaPlaybackService) Phone.service()).getQueue().getQueueSize());
        Phone.click(activity, "Queue");
        assertFalse(page(activity), page(activity).contains("First Song"));
        assertFalse(page(activity), page(activity).contains("Second Song"));
    }

    // -- helpers --

    /** Selects the files in the folder on screen and puts them in a new playlist. */
    static void makePlaylist(Activity activity, String name, String... files) {
        // The long press starts selection with the first file, and later taps add files to it.
        // files must hold at least one name, or files[0] throws.
        longClickRow(activity, files[0]);
        for (int i = 1; i < files.length; i++)
            clickRow(activity, files[i]);
        // With a selection, "Add to playlist" comes from the action mode rather than a row's
        // popup; the chooser and name dialog then run as for one file.
        clickActionModeItem(activity, "Add to playlist");
        clickDialogItem("New playlist…");
        typeInDialog(activity, name);
        Phone.click(activity, "OK");
    }

    /** Taps the menu button of a playlist's row, then the item. */
    static void clickPlaylistMenu(Activity activity, String playlist, String item) {
        // The menu button is looked up inside the playlist's own row, so rows with equal button
        // ids are told apart by their text.
        View menu = row(activity.getWindow().getDecorView(), playlist).findViewById(ResourceIds.resourceIdMenu);
        menu.performClick();
        Phone.settle();
        clickPopupItem(item);
    }

    /** The file's popup menu: Add to playlist, then the entry of the playlist chooser. */
    static void addFileToPlaylist(Activity activity, String file, String choice) {
        // Opens this file row's popup menu; choice is then either an existing playlist's name or
        // the new-playlist entry.
        clickRowMenu(activity, file);
        clickPopupItem("Add to playlist");
        clickDialogItem(choice);
    }

    /** The texts of the page on screen. */
    static String page(Activity activity) {
        // Only the fragment container is read, so the toolbar and the mini player do not add their
        // texts.
        return Phone.texts(activity.findViewById(ResourceIds.fragmentContainer));
    }
}
