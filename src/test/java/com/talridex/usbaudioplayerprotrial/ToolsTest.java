/*
 * Exercises the player's tools on a simulated phone: the sleep timer, the trial's playback limit,
 * notification, media-button and widget controls, the info and debug pages, log sending, the
 * decoder purchase, the effect pages and USB DAC attachment. Static helpers at the top drive the
 * interface the way a user would. nav and menu fire drawer and toolbar items, and tapTrack and
 * playTrack write a tagged WAV into Music/Album and open it from the file browser. openEffect
 * reaches an effect page through the volume button. The assertions read engine state through the
 * service's local binder after each step settles the main looper, and several tests relaunch the
 * app to check that the settings come back.
 */
package com.talridex.usbaudioplayerprotrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.talridex.usbaudioplayershared.AboutFragment;
import com.talridex.usbaudioplayershared.AppContext;
import com.talridex.usbaudioplayershared.BalanceFragment;
import com.talridex.usbaudioplayershared.DiskBufferView;
import com.talridex.usbaudioplayershared.EqualizerFragment;
import com.talridex.usbaudioplayershared.LayoutIds2;
import com.talridex.usbaudioplayershared.MediaAppWidgetProvider;
import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.NetworkSpeedFragment;
import com.talridex.usbaudioplayershared.R;
import com.talridex.usbaudioplayershared.ResourceIds;
import com.talridex.usbaudioplayershared.ScreenSlidePagerActivity;
import com.talridex.usbaudioplayershared.TenBandEqFragment;
import com.talridex.usbaudioplayershared.ViewIds;
import com.talridex.usbaudioplayershared.VolumeFragment;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ToolsTest extends OnThePhone {

    /**
     * Fires the drawer item as if tapped, without opening the drawer, then settles so the
     * resulting page or dialog exists before anything looks for it.
     */
    static void nav(Activity activity, int id) {
        ((NavigationView) activity.findViewById(ResourceIds.navigationView)).getMenu().performIdentifierAction(id, 0);
        Phone.settle();
    }

    /**
     * The fragment now in the main container, used to check which page a step opened.
     */
    static Object page(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(ResourceIds.fragmentContainer);
    }

    /**
     * Binds with an empty intent to get the service's local binder, which gives direct access to
     * the engine's state; the service must already be running.
     */
    static MediaPlaybackService.LocalBinder binder() {
        return (MediaPlaybackService.LocalBinder) Phone.service().onBind(new Intent());
    }

    /** Writes a 16-bit mono WAV tone of this length, tagged with this title. */
    static File writeWav(File dir, String name, String title, int seconds) throws Exception {
        // Creates missing folders, so the helper also works on a fresh storage tree.
        dir.mkdirs();
        File file = new File(dir, name);
        // 8000 Hz mono keeps long tracks small: a 12-minute track is 8000 × 720 = 5,760,000
        // samples.
        Files.write(file.toPath(), LibraryTest.wav(8000, 1, seconds));
        AudioFile audio = AudioFileIO.read(file);
        // A bare WAV has no tag, so one is created and the title set, and commit rewrites the file
        // in place before the app scans it.
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        audio.commit();
        return file;
    }

    /** Taps a track in the file browser; with no USB DAC attached the app asks what to do. */
    static void tapTrack(Activity activity, String title, int seconds) throws Exception {
        // Always writes 01.wav, so a second call in one test replaces the first track.
        writeWav(new File(Environment.getExternalStorageDirectory(), "Music/Album"), "01.wav", title, seconds);
        nav(activity, ResourceIds.navFileBrowser);
        SettingsTest.tapRow(activity, "Internal storage");
        // Its result is not checked, so the step passes whether or not a dialog follows opening
        // the storage.
        Phone.click(activity, "OK");
        SettingsTest.tapRow(activity, "Music");
        SettingsTest.tapRow(activity, "Album");
        // With no USB DAC attached, tapping the file leads to a dialog that the callers answer.
        SettingsTest.tapRow(activity, "01.wav");
    }

    /**
     * Plays a track from the file browser as a user does: no USB DAC is attached, so the user
     * chooses to play through Android's output.
     */
    static void playTrack(Activity activity, String title) throws Exception {
        // Defaults to a 300-second track.
        playTrack(activity, title, 300);
    }

    static void playTrack(Activity activity, String title, int seconds) throws Exception {
        tapTrack(activity, title, seconds);
        // Each click must find its button, and the middle message confirms the no-DAC path before
        // playback through Android is accepted.
        assertTrue(Phone.click(activity, "Play"));
        assertTrue(Phone.click(activity, "OK"));
        assertTrue(Phone.texts(Phone.topWindow(activity)).contains("no USB DAC is connected"));
        assertTrue(Phone.click(activity, "OK"));
        // Playback must already be running once the last dialog closes.
        assertTrue(binder().isEnginePlaying());
    }

    /** Opens the volume page with the bottom bar's volume button, then one of its effect cards. */
    static void openEffect(Activity activity, int card) {
        // The volume page opens first, and the effect card is then found on it.
        activity.findViewById(ResourceIds.volumeImageButton).performClick();
        Phone.settle();
        activity.findViewById(card).performClick();
        Phone.settle();
    }

    /** A tap on the toolbar's menu item. */
    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(ResourceIds.toolbar)).getMenu().performIdentifierAction(id, 0);
        Phone.settle();
    }

    /**
     * Depth-first: returns the view itself if it is an EditText, otherwise the first one found in
     * child order, or null when there is none below it.
     */
    static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        // Down time 0 and meta state 0; the event time is now, so the move and up events of a
        // gesture come after its down.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, so the event is not reused while the view still holds it.
        event.recycle();
    }

    /** A USB DAC as the phone describes it in its attach intent. */
    static UsbDevice dac() {
        // The serial reader is a proxy that does nothing, so no real device backs the attach
        // intent.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x20b1, 0x3008, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "Maker", "USB DAC", "1.0", new UsbConfiguration[0], "1", true, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    @Test
    public void sleepTimerSetInItsDialogStopsThePlaybackAndTheAppWhenItFires() throws Exception {
        Activity activity = Phone.launchPastStartupDialogs();
        playTrack(activity, "Evening Song");
        nav(activity, ResourceIds.navSleepTimer);
        // A progress of 2 is two minutes, shown as 0:02:00.
        Dialog dialog = Phone.shownDialog();
        ((SeekBar) dialog.findViewById(ResourceIds.sleepTimerMinutesSeekBar)).setProgress(2);
        assertTrue(Phone.texts(Phone.topWindow(activity)).contains("Time remaining: 0:02:00"));
        assertTrue(Phone.click(activity, "Start"));
        // Start closes the dialog.
        assertNull(Phone.shownDialog());

        // the running timer offers to stop it, its time within the time set
        nav(activity, ResourceIds.navSleepTimer);
        assertTrue(Phone.texts(Phone.topWindow(activity)).contains("[Stop]"));
        // On the next open the remaining time is already below two minutes, 0:00:xx or 0:01:xx.
        assertTrue(Phone.texts(Phone.topWindow(activity)).matches("(?s).*Time remaining: 0:0[01]:\\d\\d\n.*"));
        assertTrue(Phone.click(activity, "Cancel"));

        // 100 of the 120 seconds pass with playback still on; 30 more, 130 in all, pass the end,
        // so the timer must stop the engine, finish the activity and stop the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertFalse(activity.isFinishing());
        assertTrue(binder().isEnginePlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Phone.settle();
        assertFalse(binder().isEnginePlaying());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(Phone.service()).isStoppedBySelf());
    }

    @Test
    public void theTrialsTwentyMinutesOfPlaybackRunOutAndPlaybackStopsWithTheDemoLimitMessage() throws Exception {
        Activity activity = Phone.launchPastStartupDialogs();
        // A second track in the same folder follows the first in the queue.
        writeWav(new File(Environment.getExternalStorageDirectory(), "Music/Album"), "02.wav", "Second Song", 12 * 60);
        playTrack(activity, "First Song", 12 * 60);
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        // 5 seconds past the end of the 12-minute first track, so the queue has moved on to the
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12 * 60 + 5));
        Phone.settle();
        assertEquals("Second Song", service.getQueue().getCurrentAndNext().current.trackInfo.getTitle());
        assertTrue(binder().isEnginePlaying());
        // 20 minutes in all, across the track change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        Phone.settle();
        // 12:05 of the first track plus 8:00 of the second is 20:05 of playback, past the limit,
        // so the engine has stopped and the toast has shown.
        assertEquals("Demo limit reached!", ShadowToast.getTextOfLatestToast());
        assertFalse(binder().isEnginePlaying());
        // play again: the engine refuses
        activity.findViewById(ResourceIds.miniPlayerCard).findViewById(ViewIds.playPause).performClick();
        Phone.settle();
        // After the limit even a press of play leaves the engine stopped.
        assertFalse(binder().isEnginePlaying());
    }

    @Test
    public void notificationButtonsMediaButtonsAndWidgetControlThePlayback() throws Exception {
        Activity activity = Phone.launchPastStartupDialogs();
        // A second track gives the notification's next action somewhere to go.
        writeWav(new File(Environment.getExternalStorageDirectory(), "Music/Album"), "02.wav", "Dawn Song", 300);
        playTrack(activity, "Night Song");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is the playback one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Night Song", notification.extras.getString(Notification.EXTRA_TITLE));

        // the notification's pause button
        assertEquals("Pause", notification.actions[1].title.toString());
        // Sending the action's pending intent acts like a tap on the button.
        notification.actions[1].actionIntent.send();
        Phone.settle();
        assertFalse(binder().isEnginePlaying());

        // a headset's play/pause key
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(activity.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // A media button broadcast aimed at the app's package; the key resumes the paused
        // playback.
        activity.sendBroadcast(press);
        Phone.settle();
        assertTrue(binder().isEnginePlaying());

        // a home screen widget shows the playing track
        AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        // Creating the widget runs the provider's update, which fills it with the current track.
        int widget = shadowOf(widgets).createWidget(MediaAppWidgetProvider.class, LayoutIds2.notificationLayout);
        Phone.settle();
        assertTrue(Phone.texts(shadowOf(widgets).getViewFor(widget)).contains("Night Song"));
        // and follows it to the next track
        notification.actions[2].actionIntent.send();
        Phone.settle();
        // The next action moves to the second track, and the widget's view follows it.
        assertTrue(Phone.texts(shadowOf(widgets).getViewFor(widget)).contains("Dawn Song"));

        // the notification's close button ends the app
        notification.actions[3].actionIntent.send();
        Phone.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoAndNetworkDebugPagesOpenFromTheDrawerAndTheDebugPageShowsTheAudioBuffer() throws Exception {
        Activity activity = Phone.launchPastStartupDialogs();
        nav(activity, ResourceIds.navInfo);
        assertTrue(page(activity) instanceof AboutFragment);
        assertTrue(Phone.texts(activity.getWindow().getDecorView()).contains("Version: v7.0.2.2"));

        playTrack(activity, "Buffered");
        nav(activity, ResourceIds.navNetworkDebug);
        assertTrue(page(activity) instanceof NetworkSpeedFragment);
        assertTrue(Phone.texts(activity.getWindow().getDecorView()).contains("Network speed"));
        assertTrue(activity.findViewById(ViewIds.speedChart).isShown());
        // The buffer view is the second child in the speed chart's parent.
        View buffer = ((ViewGroup) activity.findViewById(ViewIds.speedChart).getParent()).getChildAt(1);
        assertTrue(buffer instanceof DiskBufferView && buffer.isShown());
        StringBuilder drawn = new StringBuilder();
        // The Canvas subclass records every text the view draws, in order, onto a bitmap the size
        // of the view.
        buffer.draw(new Canvas(Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text).append(' ');
            }
        });
        // The labels drawn must read like "Audio buffer, 6x 4096 frames R W ", with any frame
        // count.
        assertTrue(drawn.toString(), drawn.toString().matches("Audio buffer, 6x \\d+ frames R W "));
    }

    @Test
    public void sendLogStartsAnEmailWithTheLogAttached() throws Exception {
        // A new app process: FileProvider keeps the storage roots of the first test's phone
        // (each test has its own folders) in a static cache, which a phone's process never outlives.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Activity activity = Phone.launchPastStartupDialogs();
        // Drains the activities started during launch, so the next one read is the chooser.
        while (shadowOf(activity).getNextStartedActivity() != null)
            ;
        nav(activity, ResourceIds.navSendLog);
        assertTrue(Phone.click(activity, "OK"));
        assertTrue(Phone.click(activity, "Send by e-mail"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the e-mail intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // the app's FileProvider hands out the log in the app's own folder
        assertEquals(FileProvider.getUriForFile(activity, "com.talridex.usbaudioplayerprotrial.provider",
                new File(activity.getExternalFilesDir(null), "UAPP/UAPP.txt")), log);
        // The same URI is also carried in the clip data.
        assertEquals(log, email.getClipData().getItemAt(0).getUri());
        // and the file holds the app's log lines
        assertTrue(new String(activity.getContentResolver().openInputStream(log).readAllBytes()).contains(": Service created"));
    }

    @Test
    public void decoderEntryShowsTheMqaPurchaseWhichEndsUnpaid() {
        // a phone whose hi-res output driver the app uses by default
        ShadowBuild.setBrand("essential");
        // This brand makes the decoder entry show its purchase offer.
        Activity activity = Phone.launchPastStartupDialogs();
        nav(activity, ResourceIds.navDecoder);
        assertTrue(Phone.texts(Phone.topWindow(activity)).contains("The MQA decoder plays MQA files at their full resolution."));
        // The purchase cannot complete: a failure toast shows and no dialog is left open.
        assertTrue(Phone.click(activity, "Purchase"));
        assertEquals("The purchase failed", ShadowToast.getTextOfLatestToast());
        assertNull(Phone.shownDialog());
    }

    @Test
    public void equalizerBandDraggedReachesTheEngineAndPresetsSaveLoadAndSurviveARestart() {
        Activity activity = Phone.launchPastStartupDialogs();
        openEffect(activity, R.id.eq_button);
        assertTrue(page(activity) instanceof EqualizerFragment);

        // drag band 4's knob to the top of its slider
        View eq = activity.findViewById(ViewIds.eqGfxView);
        float density = activity.getResources().getDisplayMetrics().density;
        // Ten equal columns; 3.5 tenths of the width is the middle of the fourth, band index 3, so
        // on a 1000-pixel view x = 350.
        float x = eq.getWidth() / 10f * 3.5f;
        // 127 dp is the slider's top; the drag starts at mid-height and ends there.
        float top = 127 * density;
        touch(eq, MotionEvent.ACTION_DOWN, x, eq.getHeight() / 2f);
        touch(eq, MotionEvent.ACTION_MOVE, x, top);
        touch(eq, MotionEvent.ACTION_UP, x, top);
        Phone.settle();
        float gain = binder().getEqGain(3);
        // At the top the gain exceeds 6, which shows the drag reached the engine.
        assertTrue(gain > 6);

        menu(activity, ViewIds.actionSavePreset);
        SettingsTest.tapRow(activity, "New preset");
        editText(Phone.topWindow(activity)).setText("Loud");
        assertTrue(Phone.click(activity, "OK"));
        menu(activity, ViewIds.actionReset);
        // Reset brings band 3 back to 0.
        assertEquals(0, binder().getEqGain(3), 0);
        menu(activity, ViewIds.actionLoadPreset);
        SettingsTest.tapRow(activity, "Loud");
        // Loading the preset restores exactly the dragged gain.
        assertEquals(gain, binder().getEqGain(3), 0);

        // leaving the page stores the equalizer; a new start hands it to the engine again
        activity.onBackPressed();
        Phone.settle();
        // A fresh launch reads the stored equalizer and hands it to the engine.
        Phone.launch();
        assertEquals(gain, binder().getEqGain(3), 0);
    }

    @Test
    public void volumeMorphItBalanceAndCrossfeedSetOnTheirPagesReachTheEngineAndSurviveARestart() {
        Activity activity = Phone.launchPastStartupDialogs();
        float density = activity.getResources().getDisplayMetrics().density;
        activity.findViewById(ResourceIds.volumeImageButton).performClick();
        Phone.settle();
        assertTrue(page(activity) instanceof VolumeFragment);
        // One tap on minus lowers the software volume, and the label then shows -0.4dB.
        float before = binder().getAudioServer().getSoftwareVolume();
        activity.findViewById(R.id.minus_volume_button).performClick();
        Phone.settle();
        float volume = binder().getAudioServer().getSoftwareVolume();
        assertTrue(volume < before);
        assertTrue(Phone.texts(activity.findViewById(ResourceIds.fragmentContainer)).contains("Software volume -0.4dB"));
        // MorphIt off
        activity.findViewById(R.id.editSwitchMorphIt).performClick();
        Phone.settle();
        // Turning the switch off mutes insert 1.
        assertTrue(binder().getAudioServer().getInsert(1).getMute());

        activity.findViewById(R.id.balance_button).performClick();
        Phone.settle();
        assertTrue(page(activity) instanceof BalanceFragment);
        View balance = activity.findViewById(ViewIds.balanceGfxView);
        // The starting state is read first, so the test only expects the switch to flip.
        boolean balanceOn = binder().isBalanceEnabled();
        // A tap near the right edge, 32 dp in and at 92 dp height, toggles balance.
        touch(balance, MotionEvent.ACTION_DOWN, balance.getWidth() - 32 * density, 92 * density);
        touch(balance, MotionEvent.ACTION_UP, balance.getWidth() - 32 * density, 92 * density);
        // The slider runs 22 dp in from each side, and three quarters along it gives balance 0.5;
        // on a 1000-pixel view at density 3 that is 66 + 868 × 0.75 = 717 pixels.
        float quarter = 22 * density + (balance.getWidth() - 44 * density) * 0.75f;
        touch(balance, MotionEvent.ACTION_DOWN, quarter, 155 * density);
        touch(balance, MotionEvent.ACTION_UP, quarter, 155 * density);
        Phone.settle();
        assertEquals(!balanceOn, binder().isBalanceEnabled());
        assertEquals(0.5f, binder().getBalance(), 0.01f);
        activity.onBackPressed();
        Phone.settle();

        activity.findViewById(R.id.crossfeed_button).performClick();
        Phone.settle();
        assertTrue(page(activity) instanceof AppContext);
        View crossfeed = activity.findViewById(ResourceIds.crossFeedGfxView);
        boolean crossfeedOn = binder().isCrossFeedEnabled();
        // Same pattern as balance: the switch near the right edge at 30 dp, then the middle of the
        // level slider at 93 dp.
        touch(crossfeed, MotionEvent.ACTION_DOWN, crossfeed.getWidth() - 32 * density, 30 * density);
        touch(crossfeed, MotionEvent.ACTION_UP, crossfeed.getWidth() - 32 * density, 30 * density);
        float middle = crossfeed.getWidth() / 2f;
        touch(crossfeed, MotionEvent.ACTION_DOWN, middle, 93 * density);
        touch(crossfeed, MotionEvent.ACTION_UP, middle, 93 * density);
        Phone.settle();
        assertEquals(!crossfeedOn, binder().isCrossFeedEnabled());
        // the middle of the level slider is 8 dB, held in tenths
        int level = binder().getCrossFeedLevel();
        // One tenth either way allows for rounding of the touch position.
        assertEquals(80, level, 1);
        activity.onBackPressed();
        Phone.settle();
        // Two back presses return past the crossfeed and volume pages before the relaunch.
        activity.onBackPressed();
        Phone.settle();

        Phone.launch();
        // After the new launch each value set above must come back exactly.
        assertEquals(volume, binder().getAudioServer().getSoftwareVolume(), 0);
        assertTrue(binder().getAudioServer().getInsert(1).getMute());
        assertEquals(!balanceOn, binder().isBalanceEnabled());
        assertEquals(0.5f, binder().getBalance(), 0.01f);
        assertEquals(!crossfeedOn, binder().isCrossFeedEnabled());
        assertEquals(level, binder().getCrossFeedLevel());
    }

    @Test
    public void usbDacAttachmentStartsTheAppWhichFindsNoUsbHostUnlessAutoStartIsOff() throws Exception {
        // The attach intent is aimed at the main activity, as when the DAC is plugged in.
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dac())
                .setClassName(RuntimeEnvironment.getApplication(), ScreenSlidePagerActivity.class.getName());
        Activity activity = Phone.launch(attached);
        // Dismisses the startup dialogs; the results are not checked, so a button that never shows
        // does no harm.
        for (String button : new String[]{"OK", "Not now", "OK"})
            Phone.click(activity, button);
        assertFalse(activity.isFinishing());
        // the phone also broadcasts the attachment; with no USB host the app finds no USB audio device
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dac()));
        Phone.settle();
        tapTrack(activity, "Morning Song", 300);
        // This time Convert rather than Play, after which the info reports that no USB DAC is
        // connected.
        assertTrue(Phone.click(activity, "Convert"));
        assertTrue(Phone.click(activity, "OK"));
        String info = Phone.texts(Phone.topWindow(activity));
        assertTrue(info, info.contains("No USB DAC connected") && info.contains("No USB audio device was found."));

        // With auto start off, the attach intent's activity finishes at once.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("AutoStartOnUSBDACAttachment", false).commit();
        assertTrue(Phone.launch(attached).isFinishing());
    }

    @Test
    public void parametricEqSetOnItsPageReachesTheEngineSavesPresetsAndIsStoredByExit() {
        Activity activity = Phone.launchPastStartupDialogs();
        openEffect(activity, R.id.parm_eq_button);
        assertTrue(page(activity) instanceof TenBandEqFragment);

        // band 1's gain, typed into its field
        RecyclerView bands = activity.findViewById(ResourceIds.bandList);
        ((EditText) bands.getChildAt(0).findViewById(ResourceIds.bandGainEdit)).setText("0.75");
        Phone.settle();
        // The gain field in row 0 maps to parameter 1 of insert 0, and the value reaches the
        // engine as typed.
        assertEquals(0.75, binder().getAudioServer().getInsert(0).getParms().get(1).getValue(), 0.001);

        menu(activity, ResourceIds.menuSavePreset);
        SettingsTest.tapRow(activity, "New preset");
        editText(Phone.topWindow(activity)).setText("Bass");
        assertTrue(Phone.click(activity, "OK"));
        menu(activity, ResourceIds.menuReset);
        // Reset puts the parameter back to 0.5.
        assertEquals(0.5, binder().getAudioServer().getInsert(0).getParms().get(1).getValue(), 0.001);
        menu(activity, ResourceIds.menuLoadPreset);
        SettingsTest.tapRow(activity, "Bass");
        assertEquals(0.75, binder().getAudioServer().getInsert(0).getParms().get(1).getValue(), 0.001);

        // Exit closes the app, stops the service and stores the parametric EQ for the next start
        nav(activity, ResourceIds.navExit);
        // Exit finishes the activity and the service stops itself.
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(Phone.service()).isStoppedBySelf());
        Phone.launch();
        // The value loaded from the preset survives into the next launch.
        assertEquals(0.75, binder().getAudioServer().getInsert(0).getParms().get(1).getValue(), 0.001);
    }
}
