/*
 * Robolectric tests that drive the app the way a user would and check the resulting playback
 * queue, playing state or on-screen text. Before each test an album is written: two tagged WAV
 * files plus a Bonus subfolder holding a third. Each test then either walks the file browser from
 * the drawer or delivers an ACTION_VIEW intent, answers the output dialog by choosing playback
 * through Android, and inspects MediaPlaybackService or the rendered text. The helpers find views
 * by walking the view tree recursively and matching text as Phone.texts renders it, perform the
 * tap, then call Phone.settle so posted work finishes before the next step. The calls must follow
 * the order a user would take: launch first, and playThroughAndroid only after an action that
 * brings up the output choice.
 */
package com.talridex.usbaudioplayerprotrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.MediaQueue;
import com.talridex.usbaudioplayershared.R;
import com.talridex.usbaudioplayershared.ResourceIds;
import com.talridex.usbaudioplayershared.ViewIds;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FilesTest extends OnThePhone {
    static {
        // Turns off jaudiotagger's java.util.logging output for the whole test JVM, since writeWav
        // reads and commits tags for several files before every test.
        java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(java.util.logging.Level.OFF);
    }

    /**
     * Music/Blue Album on external storage. The view-intent tests reuse it, and the cue and
     * Storage Access Framework tests reach Music through getParentFile.
     */
    private File album;

    /** Music/Blue Album: two tagged tracks and a subfolder with a third; the phone's storage provider. */
    @Before
    public void writeAlbum() throws Exception {
        // Installed before any file is written; the content-URI test takes its AUTHORITY and the
        // Storage Access Framework test uses its pickFolder.
        PhoneStorage.install();
        album = new File(Environment.getExternalStorageDirectory(), "Music/Blue Album");
        writeWav(album, "01 first.wav", "First Song", 1);
        writeWav(album, "02 second.wav", "Second Song", 2);
        // writeWav creates the Bonus subfolder itself through mkdirs, so the album ends up with
        // two files at the top and one nested track.
        writeWav(new File(album, "Bonus"), "03 bonus.wav", "Bonus Song", 3);
    }

    @Test
    public void fileBrowserListsAFolderAndPlaysTheTappedFileWithTheFolder() {
        Activity activity = openFolder("Music", "Blue Album");
        String screen = Phone.texts(activity.getWindow().getDecorView());
        // The expected text pins the row order: the Bonus folder comes first, and the first file's
        // size line sits between the two file names.
        assertTrue(screen, screen.contains("Bonus\n  01 first.wav\n  468.9 KB\n  02 second.wav"));

        clickRow(activity, "02 second.wav");
        playThroughAndroid(activity);

        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        // Two, not three: tapping a file queues the files of its own folder, and the Bonus
        // subfolder's track is left out.
        assertEquals(2, service.getQueue().getQueueSize());
        assertTrue(current(service), current(service).endsWith("/02 second.wav"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void folderMenuPlayQueuesTheFolderAndPlaysIt() {
        Activity activity = openFolder("Music");
        clickRowMenu(activity, "Blue Album");
        clickPopupItem("Play");
        playThroughAndroid(activity);

        // the subfolder's track too
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        // Three, because playing a folder from its menu also takes in the Bonus subfolder's track,
        // unlike tapping a file.
        assertEquals(3, service.getQueue().getQueueSize());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFolderOfUntaggedFilesIsQueuedInTheNumberOrderOfTheirNames() throws Exception {
        // plain name order puts 10 before 2, and the folder's listing order is the file system's
        File loose = new File(Environment.getExternalStorageDirectory(), "Music/Loose");
        assertTrue(loose.mkdirs());
        // These files are untagged and written through LibraryTest.wav directly, so only their
        // names can decide the order.
        for (String name : new String[]{"track2.wav", "track10.wav", "track1.wav", "track20.wav", "track3.wav"})
            Files.write(new File(loose, name).toPath(), LibraryTest.wav(8000, 1, 30));
        Activity activity = Phone.launchPastStartupDialogs();
        // The intent names track2 as a file URI, which queues the whole Loose folder.
        Phone.deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(loose, "track2.wav")), "audio/wav"));
        playThroughAndroid(activity);

        Phone.click(activity, "Queue");
        String queue = Phone.texts(activity.findViewById(ResourceIds.fragmentContainer));
        // Pulls the digits out of every trackN.wav in the queue page's text, in display order.
        // Plain string order would give "1 10 2 20 3 ", while the expected "1 2 3 10 20 " is
        // numeric order; the trailing space comes from each append.
        StringBuilder order = new StringBuilder();
        for (Matcher name = Pattern.compile("track(\\d+)\\.wav").matcher(queue); name.find(); )
            order.append(name.group(1)).append(' ');
        assertEquals(queue, "1 2 3 10 20 ", order.toString());
    }

    @Test
    public void fileMenuAddToQueuePutsTheFileOnTheQueuePage() {
        Activity activity = openFolder("Music", "Blue Album");
        clickRowMenu(activity, "02 second.wav");
        clickPopupItem("Add to queue");

        Phone.click(activity, "Queue");
        String queue = Phone.texts(activity.findViewById(ResourceIds.fragmentContainer));
        // Only the one added file may be on the queue.
        assertTrue(queue, queue.contains("Tracks: 1\n"));
        // The queue row shows the title, then "artist / album", both taken from the tags writeWav
        // wrote.
        assertTrue(queue, queue.contains("Second Song\n  The Band / Blue Album\n"));
    }

    @Test
    public void fileMenuShowMetaDataShowsTheTags() {
        Activity activity = openFolder("Music", "Blue Album");
        clickRowMenu(activity, "02 second.wav");
        clickPopupItem("Show metadata");

        String dialog = Phone.texts(Phone.topWindow(activity));
        // The metadata dialog lists one "Name: value" line per tag, each ending in a newline.
        assertTrue(dialog, dialog.contains("Title: Second Song\nArtist: The Band\n"));
        assertTrue(dialog, dialog.contains("Album: Blue Album\n"));
        assertTrue(dialog, dialog.contains("Track number: 2\n"));
    }

    @Test
    public void playNowOnASelectedFolderAndFilePlaysBoth() {
        Activity activity = openFolder("Music", "Blue Album");
        // The long press starts the selection with the Bonus folder; the following tap is expected
        // to add the file to that selection rather than play it.
        longClickRow(activity, "Bonus");
        clickRow(activity, "02 second.wav");
        clickActionModeItem(activity, "Play now");
        playThroughAndroid(activity);

        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        // Two tracks: the one inside Bonus plus 02 second.wav.
        assertEquals(2, service.getQueue().getQueueSize());
        assertTrue(service.isPlaying());
    }

    @Test
    public void searchInAFolderListsTheMatchingFilesBelowItAndKeepsTheQuery() {
        Activity activity = openFolder("Music");
        Phone.click(activity, "Search");
        ((SearchView) activity.findViewById(ResourceIds.searchView)).setQuery("bonus", true);
        Phone.settle();

        String screen = Phone.texts(activity.findViewById(ResourceIds.fragmentContainer));
        assertTrue(screen, screen.contains("03 bonus.wav"));
        assertFalse(screen, screen.contains("01 first.wav"));
        // the query is offered again as a suggestion
        try (Cursor suggestions = activity.getContentResolver().query(
                Uri.parse("content://com.talridex.UAPPSuggestionProviderTrial/search_suggest_query"), null, " ?", new String[]{"bon"}, null)) {
            assertTrue(suggestions.moveToFirst());
            assertEquals("bonus", suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
    }

    @Test
    public void viewIntentOfAFileFromAnotherAppPlaysItWithItsFolder() {
        Activity activity = Phone.launchPastStartupDialogs();
        Phone.deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(album, "02 second.wav")), "audio/wav"));
        playThroughAndroid(activity);

        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        // A file URI behaves like a tap in the file browser: both files of Blue Album are queued,
        // with the named one current.
        assertEquals(2, service.getQueue().getQueueSize());
        assertTrue(current(service), current(service).endsWith("/Blue Album/02 second.wav"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void viewIntentOfAContentUriFromAnotherAppPlaysTheTrackAlone() {
        Activity activity = Phone.launchPastStartupDialogs();
        // The document ID "primary:" plus the path addresses the file through PhoneStorage's
        // provider, so the app sees a content URI rather than a file path.
        Uri document = DocumentsContract.buildDocumentUri(PhoneStorage.AUTHORITY, "primary:Music/Blue Album/02 second.wav");
        Phone.deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(document, "audio/wav"));
        playThroughAndroid(activity);

        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        // A content URI gives no folder to list, so only the one track is queued; its title still
        // comes from the file's tags.
        assertEquals(1, service.getQueue().getQueueSize());
        assertEquals("Second Song", service.getQueue().getCurrentAndNext().current.trackInfo.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFolderPickedThroughTheStorageAccessFrameworkIsListedBrowsedAndPlayed() {
        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navFileBrowser);
        clickRow(activity, "Storage Access Framework");
        // the phone's folder picker: the user picks Music
        PhoneStorage.pickFolder(activity, album.getParentFile());

        clickRow(activity, "Music");
        clickRow(activity, "Blue Album");
        String screen = Phone.texts(activity.findViewById(ResourceIds.fragmentContainer));
        assertTrue(screen, screen.contains("Bonus\n  01 first.wav\n  468.9 KB\n  02 second.wav"));

        clickRow(activity, "02 second.wav");
        playThroughAndroid(activity);
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        assertEquals(2, service.getQueue().getQueueSize());
        assertEquals("Second Song", service.getQueue().getCurrentAndNext().current.trackInfo.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aCueSheetsTrackPlaysWithItsOwnTitleAndLength() throws Exception {
        File live = new File(album.getParentFile(), "Live");
        writeWav(live, "concert.wav", "Whole Concert", 1);
        // Two cue tracks share the 30 s file. INDEX values are minutes:seconds:frames, so Finale
        // starts at 00:25:00 and Ballad lasts from 0 to 25 s.
        Files.write(new File(live, "concert.cue").toPath(), ("FILE \"concert.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"Ballad\"\n"
                + "    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Finale\"\n    INDEX 01 00:25:00\n").getBytes(StandardCharsets.UTF_8));
        Activity activity = openFolder("Music", "Live");
        clickRow(activity, "concert.cue");
        playThroughAndroid(activity);

        // the current song screen reads the playing track's details again
        BottomSheetBehavior.from(activity.findViewById(ResourceIds.bottomSheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        Phone.settle();
        assertEquals("Ballad", ((MediaPlaybackService) Phone.service()).getCurrentTrackTitle());
        assertEquals("0:25", ((TextView) activity.findViewById(R.id.totalTime)).getText().toString());
    }

    // -- helpers: what a user does on the phone --

    /** Starts the app, opens the file browser and walks from internal storage into the folders. */
    static Activity openFolder(String... names) {
        Activity activity = Phone.launchPastStartupDialogs();
        openDrawerItem(activity, ResourceIds.navFileBrowser);
        clickRow(activity, "Internal storage");
        // the note that Android shows only the folders the user picks
        Phone.click(activity, "OK");
        for (String name : names)
            clickRow(activity, name);
        return activity;
    }

    static void openDrawerItem(Activity activity, int id) {
        ((NavigationView) activity.findViewById(ResourceIds.navigationView)).getMenu().performIdentifierAction(id, 0);
        Phone.settle();
    }

    /** The file of the queue's current track. */
    static String current(MediaPlaybackService service) {
        MediaQueue.CurrentAndNext now = service.getQueue().getCurrentAndNext();
        // Null when the queue has no current track, so callers can pass the result straight into
        // an assertion message.
        return now.current == null ? null : now.current.trackInfo.getFileName();
    }

    /** Without a USB DAC the app asks how to play; the user picks playing through Android. */
    static void playThroughAndroid(Activity activity) {
        ((RadioButton) Phone.topWindow(activity).findViewById(ResourceIds.thirdOptionRadio)).setChecked(true);
        Phone.click(activity, "OK");
        // the note that playback through Android is on
        Phone.click(activity, "OK");
    }

    /** Taps the list row that shows this text. */
    static void clickRow(Activity activity, String text) {
        View row = row(activity.getWindow().getDecorView(), text);
        // ListView rows go through performItemClick so the list's OnItemClickListener gets the
        // position and id. Other rows, such as RecyclerView ones, rely on a click listener set on
        // the row itself.
        if (row.getParent() instanceof ListView) {
            ListView list = (ListView) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else
            row.performClick();
        Phone.settle();
    }

    /** Long-presses the list row that shows this text. */
    static void longClickRow(Activity activity, String text) {
        View row = row(activity.getWindow().getDecorView(), text);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // Calls the list's long-click listener directly with the row's position and id, so the row
        // must sit in a ListView.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        Phone.settle();
    }

    /** Taps an item of the selection bar: its overflow button, then the item. */
    static void clickActionModeItem(Activity activity, String title) {
        View bar = activity.findViewById(androidx.appcompat.R.id.action_mode_bar);
        View overflow = findOverflow(bar);
        overflow.performClick();
        Phone.settle();
        clickPopupItem(title);
    }

    private static View findOverflow(View view) {
        // The overflow button is an action-menu child that is not an item view. The search is
        // depth first and returns the first one found.
        if (view instanceof androidx.appcompat.widget.ActionMenuView.ActionMenuChildView && !(view instanceof androidx.appcompat.view.menu.ActionMenuItemView))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findOverflow(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the menu button of the list row that shows this text. */
    static void clickRowMenu(Activity activity, String text) {
        row(activity.getWindow().getDecorView(), text).findViewById(ViewIds.rowMenuButton).performClick();
        Phone.settle();
    }

    /** The shown row of a list (ListView or RecyclerView) with this text. */
    static View row(View root, String text) {
        View found = findRow(root, text);
        if (found == null)
            throw new AssertionError("no row \"" + text + "\" on\n" + Phone.texts(root));
        return found;
    }

    private static View findRow(View view, String text) {
        // isShown is false when the view or any ancestor is not visible, so rows of hidden screens
        // are never matched.
        if (!view.isShown())
            return null;
        // A row is a direct child of a list whose rendered text contains the wanted line,
        // two-space indent and newline included. That way "Bonus" does not match a line reading
        // "Bonus Song".
        if ((view.getParent() instanceof ListView || view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)
                && Phone.texts(view).contains("  " + text + "\n"))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the item with this title in the popup menu on top. */
    static void clickPopupItem(String title) {
        // Popup menus live in windows of their own, outside the activity's decor view, so every
        // window root is fetched from WindowManagerGlobal through reflection.
        Object windows = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
        List<View> roots = ReflectionHelpers.callInstanceMethod(windows, "getWindowViews");
        // Searched from the last root to the first, so the most recently added window, the popup
        // on top, is tried before the screens below it.
        for (int r = roots.size() - 1; r >= 0; r--) {
            View item = findRow(roots.get(r), title);
            if (item != null) {
                ListView list = (ListView) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                Phone.settle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** Taps an entry of the list dialog on top. */
    static void clickDialogItem(String text) {
        // Only dialogs built as an AlertDialog with a list can be used here.
        ListView list = ((AlertDialog) Phone.shownDialog()).getListView();
        View item = row(list, text);
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        Phone.settle();
    }

    /** Types into the text field of the dialog on top. */
    static void typeInDialog(Activity activity, String text) {
        // Sets the text of the first EditText found, depth first, in the top window.
        findEdit(Phone.topWindow(activity)).setText(text);
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Writes a 30 s 16-bit mono WAV tone and tags it as a track of The Band's Blue Album. */
    static File writeWav(File dir, String name, String title, int track) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // The tone is written first; jaudiotagger then reads it, adds a default tag if none
        // exists, and commit writes the four fields back into the same file.
        Files.write(file.toPath(), LibraryTest.wav(8000, 1, 30));
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.ARTIST, "The Band");
        tag.setField(FieldKey.ALBUM, "Blue Album");
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.TRACK, String.valueOf(track));
        audio.commit();
        return file;
    }
}
