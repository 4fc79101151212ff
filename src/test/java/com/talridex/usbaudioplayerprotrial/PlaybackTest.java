package com.talridex.usbaudioplayerprotrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.media.BrowseResult;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.R;
import com.talridex.usbaudioplayershared.ResourceIds;
import com.talridex.usbaudioplayershared.ViewIds;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Playing the library's tracks: the current song screen, its controls and the queue page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PlaybackTest extends OnThePhone {
    private Activity activity;

    /** The app started with the Music folder in its library, as after LibraryTest's scan. */
    @Before
    public void setUp() throws Exception {
        new LibraryTest().setUp();
        File music = LibraryTest.musicFolder();
        activity = Phone.launchPastStartupDialogs();
        DialogFragment folders = LibraryTest.addFolder(activity, music);
        folders.getDialog().findViewById(ViewIds.closeButton).performClick();
        Phone.settle();
    }

    /**
     * Taps the track in the Tracks tab. Without a USB DAC the app asks how to play: the user
     * chooses playing through Android, and playback starts.
     */
    private void play(String title) {
        LibraryTest.tab(activity, "Tracks");
        LibraryTest.clickRow(activity.findViewById(ResourceIds.resourceIdLowerQ5), title);
        assertTrue(Phone.texts(Phone.topWindow(activity)).contains("Warning"));
        assertTrue(Phone.click(activity, "Play"));
        assertTrue(Phone.click(activity, "OK"));
        assertTrue(Phone.texts(Phone.topWindow(activity)).contains("Playback goes through Android"));
        Phone.click(activity, "OK");
    }

    /** Lets the phone run for this long: the main looper's clock, which the engine plays by, moves on. */
    private static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The title that the current song screen shows first. */
    private String title() {
        return Phone.texts(activity.findViewById(ResourceIds.bottomSheet)).split("\n")[0].trim();
    }

    /**
     * The title once the screen has left this one: the track change runs on the service's threads,
     * in the host's time, so the phone's clock moves on slowly meanwhile.
     */
    private String titleOnceSwitched(String from) {
        for (int i = 0; i < 250 && title().equals(from); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return title();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The current song screen's position in seconds. */
    private int position() {
        String[] t = text(R.id.currentTime).split(":");
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        run(500);
    }

    /** Drags the seek bar's thumb to this fraction of the track, as a finger does. */
    private void drag(int id, float fraction) {
        View bar = activity.findViewById(id);
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 100, y, 0));
        run(500);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        run(500);
    }

    @Test
    public void playingATrackAdvancesItsPositionThenMovesOnToTheNextTrack() {
        play("Morning Tide");
        assertEquals("Morning Tide", title());
        assertEquals("0:10", text(R.id.totalTime));
        int started = position();
        assertTrue(started > 0 && started < 10);
        run(3000);
        assertTrue(position() > started);

        // the queue is the Tracks tab's list; Stone Song follows Morning Tide
        for (int i = 0; i < 5 && title().equals("Morning Tide"); i++)
            Phone.settle();
        assertEquals("Stone Song", title());
        assertEquals("0:06", text(R.id.totalTime));
    }

    @Test
    public void tracksPlayedToTheirEndShowAsRecentlyAndMostPlayedInTheLibraryAndTheMediaBrowser() {
        play("Evening Fog");
        // Evening Fog (7 s) and Morning Tide (10 s) end, Stone Song follows
        for (int i = 0; i < 10 && !title().equals("Stone Song"); i++)
            Phone.settle();
        assertEquals("Stone Song", title());
        String recent = LibraryTest.tab(activity, "Recent");
        // the last played first; Stone Song has not ended
        assertTrue(recent, recent.contains("  Recently played tracks\n  More\n  Morning Tide\n  Ada Lark / Harbour Lights\n  Evening Fog\n"
                + "  Ada Lark / Harbour Lights\n  Recently played albums\n  More\n  Harbour Lights\n  Ada Lark\n  Most played tracks\n"));
        String mostPlayed = recent.substring(recent.indexOf("  Most played tracks\n"));
        assertTrue(mostPlayed, mostPlayed.contains("  Evening Fog\n") && mostPlayed.contains("  Morning Tide\n") && !mostPlayed.contains("Stone Song")
                && mostPlayed.endsWith("  Most played albums\n  More\n  Harbour Lights\n  Ada Lark\n"));

        // the media browser's root, as Android Auto asks for it
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        BrowseResult<List<MediaBrowserCompat.MediaItem>> root = new BrowseResult<>();
        service.onLoadChildren(service.onGetRoot("com.google.android.projection.gearhead", 0, null).getRootId(), root);
        StringBuilder titles = new StringBuilder();
        for (MediaBrowserCompat.MediaItem item : root.sent)
            titles.append(item.getDescription().getTitle()).append('\n');
        assertTrue(titles.toString(), titles.toString().startsWith("Recently added albums\nRecently played albums\nMost played albums\nAlbums\n"));
    }

    @Test
    public void queuePageListsTheQueuedTracksWithTheirLengths() {
        play("Morning Tide");
        assertTrue(Phone.click(activity, "Queue"));
        String queue = Phone.texts(activity.findViewById(ResourceIds.fragmentContainer));
        assertTrue(queue, queue.contains("Tracks: 2 / 3"));
        assertTrue(queue, queue.contains("  Evening Fog\n  Ada Lark / Harbour Lights\n  0:07\n"
                + "  Morning Tide\n  Ada Lark / Harbour Lights\n  Playing\n  0:10\n  Stone Song\n  Ben Moss / Quarry Days\n  0:06\n"));

        // a row's "Play from here" plays that track and keeps the queue whole
        LibraryTest.rowOf(activity.findViewById(ResourceIds.fragmentContainer), "Stone Song").findViewById(ResourceIds.resourceIdLowerW3).performClick();
        Phone.settle();
        FilesTest.clickPopupItem("Play from here");
        assertEquals("Stone Song", titleOnceSwitched("Morning Tide"));
        queue = Phone.texts(activity.findViewById(ResourceIds.fragmentContainer));
        assertTrue(queue, queue.contains("Tracks: 3 / 3") && queue.contains("  Evening Fog\n") && queue.contains("  Morning Tide\n"));
    }

    @Test
    public void artistMenuShufflePlaysTheArtistsTracksInShuffledOrder() {
        LibraryTest.tab(activity, "Artists");
        LibraryTest.rowOf(activity.findViewById(ResourceIds.resourceIdLowerQ5), "Ada Lark").findViewById(ResourceIds.menuButton).performClick();
        Phone.settle();
        FilesTest.clickPopupItem("Shuffle");
        assertTrue(Phone.click(activity, "Play"));
        assertTrue(Phone.click(activity, "OK"));
        Phone.click(activity, "OK");
        MediaPlaybackService service = (MediaPlaybackService) Phone.service();
        assertTrue(service.isQueueShuffle());
        assertEquals(2, service.getQueue().getQueueSize());
        assertTrue(title(), title().equals("Morning Tide") || title().equals("Evening Fog"));
    }

    @Test
    public void currentSongScreenShowsLyricsPausesResumesSeeksAndSkips() throws Exception {
        AudioFile morning = AudioFileIO.read(new File(LibraryTest.musicFolder(), "Harbour/01.wav"));
        morning.getTag().setField(FieldKey.LYRICS, "[00:01.00]The tide comes in");
        morning.commit();
        play("Morning Tide");
        BottomSheetBehavior.from(activity.findViewById(ResourceIds.bottomSheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        run(500);
        // one tap on the lyrics button shows them
        assertTrue(activity.findViewById(R.id.lyricsButton).isShown());
        tap(R.id.lyricsButton);
        assertTrue(activity.findViewById(R.id.lyricsCard).isShown());

        tap(R.id.playPauseButton);
        Phone.settle();
        int paused = position();
        run(3000);
        assertEquals(paused, position());
        tap(R.id.playPauseButton);
        run(2000);
        int resumed = position();
        assertTrue(resumed > paused);
        drag(R.id.seekBar, 0.1f);
        assertTrue(position() <= 2 && position() < resumed);
        // repeat changes the mode only: the track plays on
        tap(R.id.repeatButton);
        assertEquals("Morning Tide", ((MediaPlaybackService) Phone.service()).getQueue().getCurrentAndNext().current.trackInfo.getTitle());
        Phone.settle();

        tap(R.id.nextButton);
        assertEquals("Stone Song", titleOnceSwitched("Morning Tide"));
        // within its first 5 seconds, previous goes back a track
        tap(R.id.prevButton);
        assertEquals("Morning Tide", titleOnceSwitched("Stone Song"));
        assertTrue(position() < 5);
    }
}
