/*
 * Tests the settings screen, opened from the main activity's drawer. The static helpers do three
 * things: start that screen from the intent the drawer action records, tap the row of a visible
 * list by its text (searching the view tree depth-first), and answer the system document picker
 * with a given file. The tests change library tabs, turn on keeping the screen on and check it
 * survives a relaunch, and round-trip the shared preferences through export and import. The import
 * test also feeds a file that is not an export and checks it is refused.
 */
package com.talridex.usbaudioplayerprotrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.talridex.usbaudioplayershared.PrefsActivity;
import com.talridex.usbaudioplayershared.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SettingsTest extends OnThePhone {

    /** Opens the settings from the drawer, as a tap on its item does. */
    static Activity openSettings(Activity activity) {
        ((NavigationView) activity.findViewById(ResourceIds.navigationView)).getMenu().performIdentifierAction(ResourceIds.navSettings, 0);
        // Settling lets the menu action run. Under Robolectric the started activity is only
        // recorded on the shadow, so the next two lines take its intent and Phone.open creates it.
        Phone.settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), started.getComponent().getClassName());
        return Phone.open(started);
    }

    /** Taps the row of the list on the window on top that shows this text. */
    static void tapRow(Activity activity, String text) {
        // Only a shown list whose texts contain the text qualifies, so lists hidden behind a
        // dialog are passed over.
        ListView list = findList(Phone.topWindow(activity), text);
        if (list == null)
            throw new AssertionError("no row " + text + " in\n" + Phone.texts(Phone.topWindow(activity)));
        // A ListView's children are only the laid-out rows, so the adapter position is the first
        // visible position plus the child index: with first visible 3 and child 2, position 5 is
        // clicked.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Phone.texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                Phone.settle();
                return;
            }
    }

    /**
     * Searches depth-first and returns the first shown ListView, in child order, whose texts
     * contain the text, or null if there is none.
     */
    static ListView findList(View view, String text) {
        if (view instanceof ListView && view.isShown() && Phone.texts(view).contains(text))
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Answers the document picker that the activity started, as a user who picks this file. */
    static Intent pickDocument(Activity activity, File file) {
        // Takes the recorded picker request and delivers RESULT_OK with a file URI to the
        // activity's result callback. The request's intent is returned so the test can check its
        // action and extras.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Phone.settle();
        return request.intent;
    }

    @Test
    public void libraryTabsChosenInTheSettingsRebuildTheLibraryPage() {
        Activity activity = Phone.launchPastStartupDialogs();
        // The default library tabs include Composers, which the new choice below must drop.
        assertTrue(Phone.texts(activity.getWindow().getDecorView()).contains("Composers"));

        Activity settings = openSettings(activity);
        assertTrue(Phone.texts(settings.getWindow().getDecorView()).contains("Export settings"));
        // Library tabs sits on the "Library database" sub-screen; the next taps mark the tabs in
        // its multi-choice dialog.
        tapRow(settings, "Library database");
        tapRow(settings, "Library tabs");
        tapRow(settings, "Albums");
        tapRow(settings, "Tracks");
        assertTrue(Phone.click(settings, "OK"));

        // Closing the settings returns to the main activity, which must rebuild its pager with
        // just Albums and Tracks.
        activity = Phone.closeTop();
        String library = Phone.texts(activity.getWindow().getDecorView());
        assertTrue(library, library.contains("Albums") && library.contains("Tracks"));
        assertFalse(library, library.contains("Composers") || library.contains("Artists"));
    }

    @Test
    public void screenKeptOnInTheSettingsStaysOnAfterARestart() {
        Activity activity = Phone.launchPastStartupDialogs();
        // The flag is off by default, so the later checks show the change.
        assertFalse(keepsScreenOn(activity));

        Activity settings = openSettings(activity);
        tapRow(settings, "Interface");
        tapRow(settings, "Keep the screen on");
        // This is checked on returning and again on a fresh launch, which shows the setting is
        // stored and applied at start, not just set on the open window.
        assertTrue(keepsScreenOn(Phone.closeTop()));
        assertTrue(keepsScreenOn(Phone.launch()));
    }

    static boolean keepsScreenOn(Activity activity) {
        // This tests the single bit in the window's flags; other flags may be set too.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void exportedSettingsImportBackAndOtherFilesAreRefused() throws Exception {
        Activity activity = Phone.launchPastStartupDialogs();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // One key of each preference type is set: boolean, float, int, string, string set and
        // long. commit writes at once, so the export sees them.
        prefs.edit().putBoolean("ScanAudioProperties", true).putFloat("Balance", -0.25f).putInt("NetworkBufferSize", 20)
                .putString("FileSorting", "2").putStringSet("LibraryTabs", new HashSet<>(Arrays.asList("Albums", "Tracks")))
                .putLong("LastSleepTimerMinutes", 45).putString("FolderTop", "/storage/emulated/0/Music").commit();

        Activity settings = openSettings(activity);
        // A file in the cache directory plays the picked document; both the export and the import
        // use its file URI.
        File file = new File(activity.getCacheDir(), "picked.txt");
        tapRow(settings, "Export settings");
        Intent picker = pickDocument(settings, file);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("UAPPSettings.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        // The export begins with this header; the file at the end of the test lacks it and is
        // refused.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("UAPPSettings"));

        // Every exported key gets another value and a new key is added, so the import must both
        // restore values and drop keys.
        prefs.edit().putBoolean("ScanAudioProperties", false).putFloat("Balance", 0.5f).putInt("NetworkBufferSize", 3)
                .putString("FileSorting", "1").putStringSet("LibraryTabs", new HashSet<>(Arrays.asList("Genres")))
                .putLong("LastSleepTimerMinutes", 10).putString("AddedLater", "x").commit();
        tapRow(settings, "Import settings");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickDocument(settings, file).getAction());

        assertTrue(prefs.getBoolean("ScanAudioProperties", false));
        assertEquals(-0.25f, prefs.getFloat("Balance", 0), 0);
        assertEquals(20, prefs.getInt("NetworkBufferSize", 0));
        assertEquals(45, prefs.getLong("LastSleepTimerMinutes", 0));
        assertEquals("2", prefs.getString("FileSorting", null));
        assertEquals(new HashSet<>(Arrays.asList("Albums", "Tracks")), prefs.getStringSet("LibraryTabs", null));
        // keys that the file leaves out are gone: the ones export skips and ones set since
        assertFalse(prefs.contains("FolderTop") || prefs.contains("AddedLater"));
        // A successful import finishes the settings activity; a failed one leaves it open, as
        // checked at the end.
        assertTrue(settings.isFinishing());

        // a file that is not a settings export changes nothing, and the user is told
        activity = Phone.closeTop();
        // The settings are opened anew, since the last instance finished after importing.
        settings = openSettings(activity);
        Files.write(file.toPath(), "not settings".getBytes(StandardCharsets.UTF_8));
        tapRow(settings, "Import settings");
        pickDocument(settings, file);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error reading settings file!"));
        // The value from the good import is still there, so the refused file changed nothing.
        assertEquals(20, prefs.getInt("NetworkBufferSize", 0));
        assertFalse(settings.isFinishing());
    }
}
