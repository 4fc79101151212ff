/*
 * Robolectric tests of the app's local library, driven the way a user would drive it on a phone.
 * musicFolder writes tagged WAV files into external storage, and addFolder or openFolders drive
 * the folder dialog, the "Other folder…" chooser and the system folder picker, which starts a
 * scan. tab, find and rowOf then read the library's tabs and rows as text and views, so each test
 * can check what the scan took from the files' tags and lengths. setUp runs before every test, so
 * each one starts after PhoneStorage.install.
 */
package com.talridex.usbaudioplayerprotrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.talridex.usbaudioplayershared.ResourceIds;
import com.talridex.usbaudioplayershared.ViewIds;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/** The local library: folders chosen with the system folder picker, scanned into the library's tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LibraryTest extends OnThePhone {

    @Before
    public void setUp() {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        PhoneStorage.install();
    }

    /** Writes a mono 16-bit WAV of a tone lasting the given seconds, tagged with these texts. */
    static File wav(File folder, String name, int seconds, String title, String artist, String album) throws Exception {
        // mkdirs just returns false when the folder exists, so musicFolder can write two files
        // into "Harbour" through two calls.
        folder.mkdirs();
        File file = new File(folder, name);
        // The bare WAV goes to disk first, because AudioFileIO.read parses a file; commit then
        // writes the tags back into the same file.
        Files.write(file.toPath(), wav(8000, 1, seconds));
        AudioFile audio = AudioFileIO.read(file);
        // The new WAV has no tag yet, so a default one is created and attached before the fields
        // are set.
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        audio.commit();
        return file;
    }

    /** seconds of a 440 Hz tone, 16-bit at this rate and channel count, as WAV bytes. */
    static byte[] wav(int rate, int channels, int seconds) {
        // Each 16-bit sample takes 2 bytes per channel; for example, 8000 Hz, mono and 10 s give
        // 80000 frames and 160000 data bytes.
        int frames = rate * seconds, bytes = frames * channels * 2;
        // 44 is the size of the canonical RIFF/WAVE header written below, and WAV stores its
        // numbers little-endian.
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size, 36 + bytes, is the file length minus the 8 bytes of "RIFF" and the size
        // itself; the fmt chunk of 16 bytes gives PCM (1), channels, rate, byte rate and block
        // align; for 8000 Hz mono these are 16000 and 2.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        // Sample i lies at i / rate seconds, and every channel of a frame gets the same value; the
        // peak 8000 stays well inside the 16-bit range.
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++)
                wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        // The loop fills the buffer exactly: 44 header bytes plus frames × channels × 2.
        return wav.array();
    }

    /**
     * The phone's Music folder: two albums by two artists, whose titles sort as Evening Fog (7 s),
     * Morning Tide (10 s), Stone Song (6 s); the file names say none of it.
     */
    static File musicFolder() throws Exception {
        // The file order (01, 02, track) differs from the title order, so sorted tabs show the
        // scan read the tags.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        wav(new File(music, "Harbour"), "01.wav", 10, "Morning Tide", "Ada Lark", "Harbour Lights");
        wav(new File(music, "Harbour"), "02.wav", 7, "Evening Fog", "Ada Lark", "Harbour Lights");
        wav(new File(music, "Quarry"), "track.wav", 6, "Stone Song", "Ben Moss", "Quarry Days");
        return music;
    }

    /**
     * From the library page, as a user: Scan library in the menu, the folder dialog's add button,
     * "Other folder…", OK, and the folder picked in the system picker. Returns the folder dialog,
     * left open after the scan.
     */
    static DialogFragment addFolder(Activity activity, File folder) {
        DialogFragment folders = openFolders(activity);
        // The scan button opens a chooser list, and "Other folder…" in it leads, after OK, to the
        // system picker.
        folders.getDialog().findViewById(ViewIds.scanButton).performClick();
        Phone.settle();
        clickListItem(Phone.shownDialog(), "Other folder…");
        assertTrue(Phone.click(activity, "OK"));
        // The picked folder is delivered to the activity as the picker's result; the settle that
        // follows lets the scan it starts run before the dialog's texts are read.
        PhoneStorage.pickFolder(activity, folder);
        Phone.settle();
        return folders;
    }

    /** Scan library in the library page's menu; returns the folder dialog it opens. */
    static DialogFragment openFolders(Activity activity) {
        Toolbar toolbar = activity.findViewById(ResourceIds.toolbar);
        // The toolbar menu item is invoked as a tap would invoke it, which opens the folder
        // dialog.
        toolbar.getMenu().performIdentifierAction(ResourceIds.scanDatabaseItem, 0);
        Phone.settle();
        // The fragment is looked up by its tag, so this is null if the dialog did not open.
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("LibraryFoldersSelectionDialog");
    }

    static String texts(DialogFragment dialog) {
        // The whole dialog window's texts, title and folder list included.
        return Phone.texts(dialog.getDialog().getWindow().getDecorView());
    }

    static void clickListItem(Dialog dialog, String text) {
        // Items are matched by String.valueOf of the adapter's item; the row handed to the click
        // is the list child at the same index, which matches the position while the list shows its
        // first item at the top.
        ListView list = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                Phone.settle();
                return;
            }
        // A missing item fails the test rather than returning quietly.
        throw new AssertionError("no item " + text);
    }

    /** Selects the library tab with this title, as a tap on it does, and returns the page's texts. */
    static String tab(Activity activity, String title) {
        // contentEquals compares the tab's CharSequence text to the title without converting it.
        TabLayout tabs = activity.findViewById(ResourceIds.resourceIdC4);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                Phone.settle();
                // After the selected page settles, the texts come from the view with id
                // resourceIdLowerQ5.
                return Phone.texts(activity.findViewById(ResourceIds.resourceIdLowerQ5));
            }
        throw new AssertionError("no tab " + title);
    }

    static View find(View view, String text) {
        // Views that are not VISIBLE are skipped along with all their children, so hidden text
        // never matches.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first: the first matching TextView in child order wins; null means no
                // visible match.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The list row that shows this text. */
    static View rowOf(View root, String text) {
        View row = find(root, text);
        // The climb stops at the view whose parent is a RecyclerView, i.e. the list row; a text
        // that is not found or not inside a RecyclerView ends in an exception.
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        return row;
    }

    /** Taps the list row that shows this text. */
    static void clickRow(View root, String text) {
        rowOf(root, text).performClick();
        Phone.settle();
    }

    @Test
    public void scanningAPickedFolderFillsTheLibraryTabsFromTheFilesTagsAndItsUpdateFollowsTheFiles() throws Exception {
        File music = musicFolder();
        Activity activity = Phone.launchPastStartupDialogs();

        DialogFragment folders = addFolder(activity, music);
        // The folder is listed as a storage volume id and path, "primary:Music", not as a file
        // path.
        assertTrue(texts(folders).contains("primary:Music"));
        assertTrue(texts(folders).contains("Library scan finished"));
        folders.getDialog().findViewById(ViewIds.closeButton).performClick();
        Phone.settle();
        // Closing removes the dialog fragment, so it is no longer added.
        assertFalse(folders.isAdded());

        // Both artists once each, in name order, though Ada Lark has two tracks.
        assertEquals("  Ada Lark\n  Ben Moss\n", tab(activity, "Artists"));
        // Each album row shows its album name followed by its artist.
        assertEquals("  Harbour Lights\n  Ada Lark\n  Quarry Days\n  Ben Moss\n", tab(activity, "Albums"));
        // every title and artist from the tags, the total from the files' lengths (7 + 10 + 6 s)
        assertEquals("  Tracks: 3 / Duration: 0:23\n  Evening Fog\n  Ada Lark / Harbour Lights\n  Morning Tide\n"
                + "  Ada Lark / Harbour Lights\n  Stone Song\n  Ben Moss / Quarry Days\n", tab(activity, "Tracks"));

        // a file deleted, another added: Scan library, the folder's update button and OK
        assertTrue(new File(music, "Quarry/track.wav").delete());
        // The new track lasts 4 s: 7 + 10 + 4 = 21 s, with the count still at 3.
        wav(new File(music, "Harbour"), "03.wav", 4, "Dawn Chorus", "Ada Lark", "Harbour Lights");
        folders = openFolders(activity);
        ((ListView) folders.getDialog().findViewById(ViewIds.folderList)).getChildAt(0).findViewById(ViewIds.updateButton).performClick();
        Phone.settle();
        assertTrue(Phone.click(activity, "OK"));
        folders.getDialog().findViewById(ViewIds.closeButton).performClick();
        Phone.settle();
        // Dawn Chorus sorts first, and Stone Song is gone with its file.
        assertEquals("  Tracks: 3 / Duration: 0:21\n  Dawn Chorus\n  Ada Lark / Harbour Lights\n  Evening Fog\n"
                + "  Ada Lark / Harbour Lights\n  Morning Tide\n  Ada Lark / Harbour Lights\n", tab(activity, "Tracks"));
    }

    @Test
    public void folderRulesAFolderInsideALibraryFolderIsRefusedAndAutoScanFollowsTheFiles() throws Exception {
        File music = musicFolder();
        Activity activity = Phone.launchPastStartupDialogs();
        DialogFragment folders = addFolder(activity, music);

        // the folders already in the library cover it
        folders.getDialog().findViewById(ViewIds.scanButton).performClick();
        Phone.settle();
        clickListItem(Phone.shownDialog(), "Other folder…");
        assertTrue(Phone.click(activity, "OK"));
        // Quarry lies inside Music, which is already in the library.
        PhoneStorage.pickFolder(activity, new File(music, "Quarry"));
        assertEquals("A parent of this folder is already selected", ShadowToast.getTextOfLatestToast());
        // The refused folder is not added: the list still holds only Music.
        assertEquals(1, ((ListView) folders.getDialog().findViewById(ViewIds.folderList)).getCount());

        // a file deleted, another added: the scan drops the one and its artist, and reads the other
        assertTrue(new File(music, "Quarry/track.wav").delete());
        wav(new File(music, "Harbour"), "03.wav", 4, "Dawn Chorus", "Ada Lark", "Harbour Lights");
        // Unlike update, auto scan has no OK step here and rescans as soon as it is tapped.
        folders.getDialog().findViewById(ViewIds.autoScanButton).performClick();
        Phone.settle();
        folders.getDialog().findViewById(ViewIds.closeButton).performClick();
        Phone.settle();
        // Ben Moss goes, since his only track was deleted.
        assertEquals("  Ada Lark\n", tab(activity, "Artists"));
        assertEquals("  Tracks: 3 / Duration: 0:21\n  Dawn Chorus\n  Ada Lark / Harbour Lights\n  Evening Fog\n"
                + "  Ada Lark / Harbour Lights\n  Morning Tide\n  Ada Lark / Harbour Lights\n", tab(activity, "Tracks"));
    }

    @Test
    public void albumTilesShowTheCoverEmbeddedInATrackAndTheCoverFileInAFolder() throws Exception {
        File music = musicFolder();
        File cover = new File(music, "Harbour/cover.jpg");
        // A 64×64 JPEG named cover.jpg in Harbour, which has no embedded art.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", cover);
        AudioFile track = AudioFileIO.read(new File(music, "Quarry/track.wav"));
        // The same image is embedded in Quarry's only track, and Quarry has no cover file, so each
        // album tests one source.
        track.getTag().setField(ArtworkFactory.createArtworkFromFile(cover));
        track.commit();
        Activity activity = Phone.launchPastStartupDialogs();
        addFolder(activity, music).getDialog().findViewById(ViewIds.closeButton).performClick();
        Phone.settle();

        tab(activity, "Albums");
        for (String album : new String[]{"Harbour Lights", "Quarry Days"})
            NetworkSharesTest.waitFor(() -> ((BitmapDrawable) ((ImageView) rowOf(activity.findViewById(ResourceIds.resourceIdLowerQ5), album)
                    .findViewById(ResourceIds.coverImage)).getDrawable()).getBitmap() != null);
    }

    @Test
    public void tagsEditedFromALibraryTracksMetaDataDialogReachTheFileAndTheLibrary() throws Exception {
        File music = musicFolder();
        Activity activity = Phone.launchPastStartupDialogs();
        addFolder(activity, music).getDialog().findViewById(ViewIds.closeButton).performClick();
        Phone.settle();
        tab(activity, "Tracks");
        // The track's menu is opened through the row's view with id trackSharedElementFourth.
        rowOf(activity.findViewById(ResourceIds.resourceIdLowerQ5), "Stone Song").findViewById(ViewIds.trackSharedElementFourth).performClick();
        Phone.settle();
        FilesTest.clickPopupItem("Show metadata");
        assertTrue(Phone.click(activity, "Edit"));
        // Edit is followed by a confirmation dialog, answered here before the editor shows.
        assertTrue(Phone.click(activity, "I understand"));

        // The editor is the topmost window once the confirmation is closed.
        View editor = Phone.topWindow(activity);
        ((TextView) editor.findViewById(ResourceIds.titleEdit)).setText("Granite Song");
        ((TextView) editor.findViewById(ResourceIds.artistEdit)).setText("Cal Moss");
        assertTrue(Phone.click(activity, "OK"));
        // The tag is read back from disk, so this checks the file itself and not only the app's
        // database.
        Tag tag = AudioFileIO.read(new File(music, "Quarry/track.wav")).getTag();
        assertEquals("Granite Song", tag.getFirst(FieldKey.TITLE));
        assertEquals("Cal Moss", tag.getFirst(FieldKey.ARTIST));
        // The tab's texts are the failure message, so a mismatch shows what the Tracks tab held.
        assertTrue(tab(activity, "Tracks"), tab(activity, "Tracks").contains("  Granite Song\n  Cal Moss / Quarry Days\n"));
    }
}
