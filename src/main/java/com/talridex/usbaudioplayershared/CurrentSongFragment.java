/*
 * Shows the playback service's current track full screen and controls playback from it.
 * onCreateView inflates the layout and wires the transport buttons, the seek bar, the rating,
 * playlist, menu and lyrics buttons, and a gesture detector on the album art. Service callbacks
 * (onServiceBound, onMetaChanged, onDecoderStateChanged, onPlayStateChanged) lead into
 * updateTrackInfo. That method fills the texts and times and starts the album-art and lyrics
 * loaders, which work on their own threads and post view changes back with runOnUiThread. Elapsed
 * time is refreshed by a self-reposting message 1 on uiHandler, started by onResume and
 * onMetaChanged and stopped by onStop or when the fragment stops being visible. The seek bar
 * listener and updatePosition share pendingSeekMs, so a dragged target is shown instead of the
 * engine position until the drag ends.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.GestureDetectorCompat;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.OutputDevice;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.palette.graphics.Palette;
import org.apache.commons.io.IOUtils;

/**
 * Most handlers check the inherited service field and do nothing until it is set. loadLyrics,
 * updateLyricsButton, updateTimeDisplay and onDecoderStateChanged use it without a check, so they
 * must only run once a service is bound.
 */
public class CurrentSongFragment extends ServiceFragment  {
    /**
     * Album art view, or null when the inflated layout has none. toggleLyricsView swaps it with
     * the lyrics card, and updateAlbumArt fills it and anchors the hi-res badge to it.
     */
    private ImageView m_albumArt;
    /**
     * Lyrics view inside the lyrics card. toggleLyricsView gives it parsed lines, and
     * updateTimeDisplay gives it the playback time on each refresh tick.
     */
    private LrcView m_lyricsView;

    /**
     * Picks where the current item's lyrics come from and ends in updateLyricsState. Lyrics
     * already in trackInfo are applied at once on the calling thread. Otherwise a sibling .lrc
     * file is read on a thread named Lyrics. Without such a file, a thread named Lyrics 2 fills
     * SAF or FileQueueLoader items and tries the .lrc path again, while other sources only hide
     * the button and card. The worker routes post their result back through runOnUiThread and drop
     * it once the fragment has no activity.
     */
    private void loadLyrics() {
        MediaQueue.QueueItem currentItem = service.getCurrentItem();
        if (currentItem != null) {
            final ESDTrackInfo trackInfo = currentItem.trackInfo;
            if (trackInfo != null) {
                // getLyrics() is read without a null check, and an empty string counts as no
                // lyrics yet.
                boolean bLyrics = trackInfo.getLyrics().length() > 0;
                if (!bLyrics)
                {
                    // Check if there is a lyrics file (.lrc)
                    if (trackInfo.getDatabaseNr() == 1 || currentItem.model instanceof FileQueueLoader || currentItem.model instanceof SafMediaSource) {
                        // Only library entries (database 1), FileQueueLoader and SafMediaSource
                        // items are probed here. The name is the track's file name with its
                        // extension removed by stripFileExtension, plus .lrc, looked up through
                        // the same model with getFileEntry.
                        final String lrcFileName = AppUtils.stripFileExtension(currentItem.trackInfo.getFileName()) + ".lrc";
                        FileEntry imgFile = currentItem.model.getFileEntry(lrcFileName, false);
                        if (imgFile != null && imgFile.isFile())
                        {
                            // The file read runs off the UI thread. The callback ignores its
                            // boolean and re-reads trackInfo, where loadLyricsFromFile stores the
                            // text on success, before it updates the button and card on the UI
                            // thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        loadLyricsFromFile(currentItem, new BooleanResultCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                                // getActivity() returns null once the fragment is
                                                // detached. The result is then dropped instead of
                                                // touching views that are gone.
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                // Reading the lyrics again, rather than trusting the
                                                                // callback flag, means any text stored in trackInfo
                                                                // by then counts.
                                                                boolean bLyrics =  currentItem.trackInfo.getLyrics().length() > 0;
                                                                updateLyricsState(bLyrics, currentItem);
                                                            } catch (Exception e) {
                                                                Progress.logE("runOnUiThread lyrics", e);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception e)
                                    {
                                        Progress.logE("CSFa", e);
                                    }
                                }
                            }
                            , "Lyrics").start();
                            // Returning here means an existing .lrc file is the only source tried
                            // for this item. If it turns out empty or unreadable,
                            // updateLyricsState(false) hides the button and the Lyrics 2 thread
                            // never runs.
                            return;
                        }
                    }
                }

                // Reached with no lyrics when the item is not one of the probed sources, or when
                // no .lrc file sits beside it.
                if (!bLyrics) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                if (getActivity() == null)
                                    return;

                                // Only SAF and FileQueueLoader items do any work in this thread.
                                // For every other source it only hides the lyrics button and
                                // card, since there are no lyrics to show.
                                if (currentItem.model instanceof SafMediaSource || currentItem.model instanceof FileQueueLoader) {
                                    SafMediaSource.fillTrackInfo(currentItem, service.getServiceRef().get(), service.getLibrary());

                                    // Lyrics are checked again after fillTrackInfo. The .lrc
                                    // file is only tried when they are still empty.
                                    boolean bLyrics = currentItem.trackInfo.getLyrics().length() > 0;
                                    if (bLyrics) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    updateLyricsState(true, currentItem);
                                                } catch (Exception e) {
                                                    Logger.logError("Exception in ImageDownloaderTask2 " + e);
                                                }
                                            }
                                        });
                                    } else {
                                        // Try to load from file
                                        loadLyricsFromFile(currentItem, new BooleanResultCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                boolean bLyrics =  currentItem.trackInfo.getLyrics().length() > 0;
                                                                updateLyricsState(bLyrics, currentItem);
                                                            } catch (Exception e) {
                                                                Progress.logE("runOnUiThread lyrics", e);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                updateLyricsState(false, currentItem);
                                            } catch (Exception e) {
                                                Progress.logE("runOnUiThread lyrics", e);
                                            }
                                        }
                                    });
                                }
                            }
                            catch (Exception e)
                            {
                                Progress.logE("CSFb", e);
                            }
                        }
                    }, "Lyrics 2").start();
                }
                else
                    updateLyricsState(bLyrics, currentItem);
            }
        }
    }

    /**
     * Returns {left, top, width, height} of the drawable as drawn inside the ImageView, in the
     * view's pixels. The size comes from the intrinsic size times the image matrix scale, and the
     * position assumes the image is centred. Example: a 1000x500 drawable at scale 0.5 in a
     * 600x600 view gives width 500, height 250, left 50 and top 175. With no view or no drawable,
     * all four values stay 0.
     */
    public static int[] getImageRect(ImageView iv) {
        int[] res = new int[4];

        if (iv == null || iv.getDrawable() == null) {
            return res;
        }

        // Get image matrix values and place them in an array
        float[] f = new float[9];
        // getValues fills the nine entries of the 3x3 matrix. Only the two scale entries are read,
        // so any translation held in the matrix plays no part in the result.
        iv.getImageMatrix().getValues(f);

        // Extract the scale values using the constants (if aspect ratio maintained, scaleX == scaleY)
        final float scaleX = f[Matrix.MSCALE_X];
        final float scaleY = f[Matrix.MSCALE_Y];

        // Get the drawable (could also get the bitmap behind the drawable and getWidth/getHeight)
        final Drawable d = iv.getDrawable();
        final int origW = d.getIntrinsicWidth();
        final int origH = d.getIntrinsicHeight();

        // Calculate the actual dimensions
        final int actW = Math.round(origW * scaleX);
        final int actH = Math.round(origH * scaleY);

        res[2] = actW;
        res[3] = actH;

        // Get image position
        // We assume that the image is centered into ImageView
        int imgViewW = iv.getWidth();
        int imgViewH = iv.getHeight();

        // The offsets halve the spare space with integer division. A 600 px tall view with a 250
        // px image gives top 175. An image larger than the view gives a negative offset.
        int top = (imgViewH - actH)/2;
        int left = (imgViewW - actW)/2;

        res[0] = left;
        res[1] = top;

        return res;
    }

    /**
     * Reads the .lrc file through the item's model. When the file holds text, stores it with
     * trackInfo.setLyrics and calls callback.onResult(true). A missing entry, a null stream, empty
     * text or an exception reports false. The callback runs on whichever thread delivers
     * onStreamReady, so callers move to the UI thread themselves before touching views.
     */
    static void loadLyricsFromFile(final MediaQueue.QueueItem item, final BooleanResultCallback callback)
    {
        try {
            final String lyricsFileName = AppUtils.stripFileExtension(item.trackInfo.getFileName()) + ".lrc";
            // isFile() rules out an absent entry or a directory of that name before a stream is
            // opened.
            FileEntry imgFile = item.model.getFileEntry(lyricsFileName, false);
            if (imgFile != null && imgFile.isFile()) {
                item.model.openFileStream(lyricsFileName, new StreamCallback() {
                    @Override
                    public void onStreamReady(InputStream is) {
                        try {
                            if (is != null) {
                                // IOUtils.toString reads the whole stream into one string using
                                // the platform default charset.
                                String lyrics = IOUtils.toString(is);
                                if (lyrics != null && lyrics.length() > 0) {
                                    Progress.appendLog("Set lyrics from lrc file " + lyricsFileName);
                                    item.trackInfo.setLyrics(lyrics);
                                    callback.onResult(true);
                                    // The finally block still runs on this return, so the stream
                                    // is closed, and the code after the try block is not reached
                                    // for the success case.
                                    return;
                                } else
                                    callback.onResult(false);

                                is.close();
                            } else
                                callback.onResult(false);
                        }
                        catch (Exception e)
                        {
                            Progress.logE("CSFc", e);
                        }
                        finally
                        {
                            // closeQuietly ignores errors on close and accepts a null stream, so
                            // the stream is released whichever branch was taken.
                            IOUtils.closeQuietly(is);
                        }
                        callback.onResult(false);
                    }
                });
            } else callback.onResult(false);
        } catch (Exception e) {
            Progress.logE("getLyricsFromFile", e);
            callback.onResult(false);
        }
    }

    /**
     * Root view, kept across onCreateView calls so the same inflated layout is reattached instead
     * of rebuilt. This also keeps the switchers' existing children.
     */
    private View currentSongView;
    /**
     * Fed every touch on the album art by its OnTouchListener. Recognised gestures go to
     * GestureListener.
     */
    private GestureDetectorCompat gestureDetector;

    private SeekBar seekBar;
    private TextView positionText, durationText, line1Text, line2Text;
    private ImageButton repeatButton, playPauseButton, shuffleButton, ratingButton, addToPlaylistButton, menuButton, lyricsButton;
    private ImageView shoppingCartView;
    private RelativeLayout layoutBottom;
    private LinearLayout layoutTop;
    private Runnable miniPlayerUpdater;
    /**
     * Position in ms to show while a seek is pending, or -1 for none. Written by the seek bar
     * listener and read by updatePosition in place of the engine position.
     */
    private long pendingSeekMs = -1;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, a live seek
     * neither refreshes the display at once nor clears pendingSeekMs.
     */
    private boolean seeking = false;
    /**
     * Set in onStop and cleared in onStart. scheduleRefresh posts nothing while it is true, which
     * ends the refresh loop while the fragment is stopped.
     */
    private boolean stopped;
    /**
     * Track length in ms, set by updateTrackInfo. A value of 1 or less makes updateTimeDisplay
     * show dashes and a full bar.
     */
    private long durationMs;
    /**
     * elapsedRealtime of the last live seek. It is reset to 0 when a drag starts and feeds the 400
     * ms throttle in onProgressChanged.
     */
    private long lastSeekTime;
    /**
     * Bar fraction (0 to 1) of the last live seek, or -1 before the first live seek of a drag.
     */
    private float lastSeekFraction = -1f;
    /**
     * Each switcher holds two TextViews built by the factories in onCreateView and slides between
     * them on every setText.
     */
    private TextSwitcher titleSwitcher, albumSwitcher, artistSwitcher;
    /**
     * Title and album joined together for the last art found in a track cache. updateAlbumArt is
     * written on a worker thread and stops early when the key repeats.
     */
    String lastArtKey = "";

    int lyricsRetryCount = 0;

    /**
     * A single instance, so onDecoderStateChanged can cancel a pending deferred onMetaChanged with
     * removeCallbacks before posting it again.
     */
    private final Runnable updateRunnable = new Runnable() {
        public void run() {
            try {
                onMetaChanged();
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in m_updateDecoderStateRunnable " + e);
            }
        }
    };

    /**
     * Holds the fragment only through a WeakReference, so a queued message does not keep a
     * destroyed fragment reachable. Message 1 refreshes the position and reposts itself with the
     * delay updatePosition returns. A -1 from updatePosition ends the loop through
     * scheduleRefresh.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<CurrentSongFragment> fragment;

        UiHandler(CurrentSongFragment f) {
            fragment = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Message 1 refreshes the position display
                if (msg.what == 1 && fragment.get() != null) {
                    long next = fragment.get().updatePosition();
                    fragment.get().scheduleRefresh(next);
                }
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in handler CSF " + e.getMessage());
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * refresh messages and the deferred updateRunnable run on that thread.
     */
    private UiHandler uiHandler = new UiHandler(this);

    /**
     * Only a rating of exactly 5 shows the selected icon. The 3 set by the rating toggle, and any
     * other value, show the unselected one.
     */
    private void setRatingImage(int rating) {
        if (rating == 5) {
            ratingButton.setImageResource(DrawableIds.ratingSelected);
        } else {
            ratingButton.setImageResource(DrawableIds.ratingUnselected);
        }
    }

    /**
     * With no service bound the play icon is shown. After that, service.isEnginePlaying() true shows
     * the pause icon and false shows the play icon.
     */
    private void updatePauseButton() {
        try {
            if (playPauseButton == null)
                return;

            if (service == null || !service.isEnginePlaying()) {
                playPauseButton.setImageResource(DrawableIds.playIcon);
            } else {
                playPauseButton.setImageResource(DrawableIds.pauseIcon);
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in setPauseButtonImage CSF " + e);
        }
    }

    /**
     * The view is looked up afresh rather than taken from the lyricsButton field. GONE instead of
     * INVISIBLE means the hidden button takes no room in the layout.
     */
    private void setLyricsButtonVisible(boolean visible)
    {
        ImageButton lyricsButton = ((ImageButton) currentSongView.findViewById(R.id.lyricsButton));
        if (visible) {
            lyricsButton.setVisibility(View.VISIBLE);
        } else {
            lyricsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the lyrics card in place of the album art and hi-res badge when visible is true or the
     * card is currently INVISIBLE. Otherwise it hides the card and restores the art and badge. So
     * the flag only forces the card to show, and both the album art and the card must exist or
     * nothing changes. Calling it again with true re-parses the current lyrics, which is how
     * updateLyricsState refreshes an open card.
     */
    private void toggleLyricsView(boolean visible, ESDTrackInfo trackInfo)
    {
        CardView lyricsView = ((CardView) currentSongView.findViewById(R.id.lyricsCard));
        if (m_albumArt != null && lyricsView != null) {
            if (lyricsView.getVisibility() == View.INVISIBLE || visible) {
                m_albumArt.setVisibility(View.INVISIBLE);
                ImageView badgeView = ((ImageView) currentSongView.findViewById(R.id.hiResBadge));
                if (badgeView != null)
                    badgeView.setVisibility(View.INVISIBLE);
                if (m_lyricsView != null) {
                    // With empty lyrics the card is still made visible, showing whatever lines
                    // m_lyricsView already holds.
                    if (trackInfo.getLyrics().length() > 0) {

                        // The lrc flag tells LrcView whether the lines come from the timed parse.
                        // If parse yields no lines, the text is parsed again with parseFallback
                        // and passed with lrc false. Each parse gets its own stream built from the
                        // string, because the first one has already been read.
                        boolean lrc = true;
                        List<LrcLine> lrcLines = LrcParser.parse(IOUtils.toInputStream(trackInfo.getLyrics()), service.getAlbumName());
                        if (lrcLines.size() == 0) {
                            lrcLines = LrcParser.parseFallback(IOUtils.toInputStream(trackInfo.getLyrics()), service.getAlbumName());
                            lrc = false;
                        }

                        if (lrcLines != null) {
                            // LrcView reports a chosen time through onSeek, and playback jumps
                            // there through service.seekTo. Failures are only logged.
                            m_lyricsView.setLines(lrcLines, lrc, new LrcView.SeekListener() {
                                @Override
                                public void onSeek(long positionMs) {
                                    try {
                                        service.seekTo(positionMs);
                                    } catch (Exception e) {
                                        Progress.logE("selectedTime", e);
                                    }
                                }
                            });
                        }
                    }
                    lyricsView.setVisibility(View.VISIBLE);
                }
            } else {
                lyricsView.setVisibility(View.INVISIBLE);
                m_albumArt.setVisibility(View.VISIBLE);
                ImageView badgeView = ((ImageView) currentSongView.findViewById(R.id.hiResBadge));
                if (badgeView != null) {
                    // When the card closes, the badge returns only for hi-res tracks that are not
                    // flagged MQA and only while the hi-res logo setting is on. Otherwise it is
                    // GONE.
                    if (trackInfo != null && AppUtils.isHighResolution(trackInfo) && !trackInfo.getM_MQA() && ImageLoadTask.isHiResLogoEnabled(getContext()))
                        badgeView.setVisibility(View.VISIBLE);
                    else
                        badgeView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Turns a position in ms into seek bar progress, elapsed text and the lyrics time. A negative
     * position or a duration of 1 ms or less pins the bar at its maximum and shows dashes. Radio
     * and playlist-URL items then use the stream title and artist in place of the track texts.
     * Example: pos 30000 with durationMs 120000 and max 1000 gives progress 250.
     */
    private void updateTimeDisplay(long pos) {
        if (pos < 0 || durationMs <= 1) {
            // Show just dashes if no duration is available
            int progress = (int) (seekBar.getMax() * 1.0);
            // Progress and text are written only when they differ, so the 500 ms ticks do not
            // redraw unchanged views.
            if (seekBar.getProgress() != progress) {
                seekBar.setProgress(progress);
            }
            if (!positionText.getText().toString().contentEquals("--:--")) {
                positionText.setText("--:--");
            }
            MediaQueue.QueueItem currentItem = service.getCurrentItem();
            if (currentItem != null) {
                // For these live sources the title switcher shows getStreamTitle and the album
                // switcher shows getArtist. The artist switcher is cleared on every such tick.
                if (currentItem.model instanceof RadioStationModel || currentItem.model instanceof PlaylistUrlResolver) {
                    String title = currentItem.trackInfo.getStreamTitle();
                    // The contentEquals guard stops the switcher from sliding again when the
                    // stream title has not changed.
                    if (!(((TextView) titleSwitcher.getCurrentView()).getText().toString().contentEquals(title)))
                        titleSwitcher.setText(title);
                    String album = currentItem.trackInfo.getArtist();
                    if (!(((TextView) albumSwitcher.getCurrentView()).getText().toString().contentEquals(album)))
                        albumSwitcher.setText(album);
                    artistSwitcher.setText("");
                }
            }
        } else {
            String elapsed = AppUtils.formatDuration(getContext(), pos / 1000);
            // Float division keeps the fraction exact before scaling. For example, 45000 / 180000
            // * 1000 gives 250, where integer division would give 0.
            int progress = (int) (pos / (float) durationMs * seekBar.getMax());
            if (seekBar.getProgress() != progress) {
                seekBar.setProgress(progress);
            }
            if (!elapsed.contentEquals(positionText.getText()))
                positionText.setText(elapsed);
            // Inform LRC View of time
            if (m_lyricsView != null) {
                // The lyrics view follows the time only while positionText is VISIBLE.
                if (positionText.getVisibility() == View.VISIBLE) {
                    m_lyricsView.setTime(pos);
                }
            }
        }
    }

    /**
     * @return the delay in milliseconds until the next refresh, or -1 when the fragment is not visible
     */
    private long updatePosition() {
        if (!isVisible()) {
            return -1;
        }

        // Every path below returns 500, so only invisibility stops the loop. A missing or
        // backgrounded service keeps polling every 500 ms without touching the display.
        if (service == null) {
            // Service not bound yet
            return 500;
        }

        if (service.getServiceRef() != null && service.getServiceRef().get() != null
                && service.getServiceRef().get().isInBackground) {
            return 500;
        }

        try {
            // With CAST output and the service's isActive false, the position arrives through a
            // notifyPosition listener. The display is updated inside that listener, not on this
            // pass.
            if (service.getAudioServer() != null && !service.getServiceRef().get().isActive && service.getAudioServer().getOutputType() == AudioServer.OutputType.CAST)
            {
                service.serviceRef.get().castHandler.notifyPosition(new CastHandler.PositionListener() {
                    @Override
                    public void onPositionChanged(long positionMs) {
                        try {
                            updateTimeDisplay(positionMs);
                        }
                        catch (Exception e)
                        {
                            Progress.logE("cb cast pos", e);
                        }
                    }
                });
                return 500;
            }
            else if (service.getAudioServer() != null && !service.getServiceRef().get().isActive && service.getAudioServer().getOutputType() == AudioServer.OutputType.UPNP)
            {
                // UPNP output in the same state is read synchronously from
                // upnpHandler.getPosition().
                updateTimeDisplay(service.serviceRef.get().upnpHandler.getPosition());
                return 500;
            }

            // Use the pending seek position while there is one
            long pos = pendingSeekMs;
            // No pending seek, so pendingSeekMs is reset and the value from
            // service.getPlaybackPosition() is shown.
            if (pos < 0) {
                pendingSeekMs = -1;
                pos = service.getPlaybackPosition();
            }

            updateTimeDisplay(pos);

            return 500;

        } catch (Exception e) {
            Progress.logE("refreshNow", e);
            return 500;
        }
    }

    // Schedule a refresh of the UI to see if the current song has changed yet
    void scheduleRefresh(long delay) {
        // A delay of 0 or less cancels the pending refresh, and this is how updatePosition's -1
        // ends the loop. Otherwise any queued message 1 is removed first, so this method never
        // leaves two refreshes queued, and nothing is posted after onStop. onMetaChanged passes 1
        // to refresh almost at once.
        if (delay <= 0)
            uiHandler.removeMessages(1);
        else if (!stopped) {
            Message msg = uiHandler.obtainMessage(1);
            uiHandler.removeMessages(1);
            uiHandler.sendMessageDelayed(msg, delay);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root kept from an earlier onCreateView is detached from its old parent first, because
        // an Android view can have only one parent and the new container would reject it.
        if (currentSongView != null) {
            ViewGroup parent = (ViewGroup) currentSongView.getParent();
            if (parent != null)
                parent.removeView(currentSongView);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Phones always get the default layout, whatever the setting.
            if (getActivity() != null && !StorageFileUtils.isPhone(getActivity()) && sharedPref.getBoolean("ForceAlbumArtOnTopOfCSF", false)) {
                currentSongView = inflater.inflate(LayoutIds.albumOnTopLayout, container, false);
            }
            else
                currentSongView = inflater.inflate(LayoutIds.defaultLayout, container, false);
        }

        // A new detector is created on every onCreateView, even for a reused root, so it is tied
        // to the current activity.
        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureListener());
        m_albumArt = currentSongView.findViewById(R.id.albumArt);
        m_lyricsView = currentSongView.findViewById(R.id.lrcView);

        if (m_albumArt != null) {
            m_albumArt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every ACTION_UP calls setDraggable(true) on the bottom sheet behaviour, whether or not
                    // a gesture is recognised. The gesture callbacks below call it again.
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        try {
                            BottomSheetBehavior.from(ScreenSlidePagerActivity.m_activity.findViewById(R.id.standard_bottom_sheet)).setDraggable(true);
                        }
                        catch(Exception e)
                        {
                            Progress.logE("m_albumArt.setOnTouchListener", e);
                        }
                    }
                    // The detector's result is returned as the touch result. For ACTION_DOWN that
                    // is onDown's true, which keeps this view receiving the rest of the gesture.
                    if (gestureDetector.onTouchEvent(event))
                        return true;
                    else
                        return false;
                }
            });

            // The arguments carry the track and album titles, so art from the default cache
            // appears as soon as the view exists, ahead of the background loader in
            // updateAlbumArt.
            Bundle args = getArguments();
            if (args != null) {
                String title = args.getString("CurrentTrackTitle");
                String album = args.getString("CurrentAlbumTitle", "");

                if (title != null  && title.length() > 0) {
                    // Show the cached album art right away
                    OneImageCache defaultCache = AppUtils.findDefaultCache(title, album);
                    if (defaultCache != null) {
                        Bitmap bm = defaultCache.findLargerOrScaled(defaultCache.getFullSize(), false);
                        if (bm != null) {
                            Drawable drawable = new BitmapDrawable(getResources(), bm);
                            m_albumArt.setImageDrawable(drawable);
                        }
                    }
                }
            }
        }

        titleSwitcher = currentSongView.findViewById(R.id.titleSwitcher);
        albumSwitcher = currentSongView.findViewById(R.id.albumSwitcher);
        artistSwitcher = currentSongView.findViewById(R.id.artistSwitcher);

        // A ViewSwitcher holds two children. The factory is installed only while none exist yet,
        // so a reused root keeps its TextViews instead of gaining more.
        if (titleSwitcher.getCurrentView() == null) {
            titleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    // makeView runs once for each of the switcher's two TextViews, so the margin
                    // changes below are applied twice with the same values.
                    TextView textView = new TextView(getActivity());
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    textView.setLayoutParams(params);
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // ScrollTitleText, on by default, makes the title a single-line marquee that
                    // repeats forever (limit -1). setSelected(true) is what lets a marquee move
                    // without focus.
                    if (sharedPref.getBoolean("ScrollTitleText", true)) {
                        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        textView.setMarqueeRepeatLimit(-1);
                        textView.setFocusableInTouchMode(true);
                        textView.setSingleLine(true);
                        textView.setSelected(true);
                    } else {
                        textView.setMaxLines(1);
                    }

                    // MaximizeAlbumArt gives the top, bottom, seek bar and controls layouts 16 dp
                    // side margins, plus 8 dp below the controls, and a normal title weight.
                    // Without it the title is 24 sp bold. Example: at density 2.0, 16 dp becomes
                    // 32 px.
                    if (sharedPref.getBoolean("MaximizeAlbumArt", false))
                    {
                        final float pixelScaleFactor = getResources().getDisplayMetrics().density;

                        layoutTop = currentSongView.findViewById(R.id.topLayout);
                        if (layoutTop != null)
                        {
                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) layoutTop.getLayoutParams();
                            int margins = (int)(16 * pixelScaleFactor);
                            params2.setMargins(margins, 0, margins, 0);
                            layoutTop.setLayoutParams(params2);
                        }
                        layoutBottom = currentSongView.findViewById(R.id.bottomLayout);
                        if (layoutBottom != null)
                        {
                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) layoutBottom.getLayoutParams();
                            int margins = (int)(16 * pixelScaleFactor);
                            params2.setMargins(margins, 0, margins, 0);
                            layoutBottom.setLayoutParams(params2);
                        }

                        // The seekBar field is set here only in this branch. It is assigned again
                        // after the factories, so it is set whichever branch ran.
                        seekBar = currentSongView.findViewById(R.id.seekBar);
                        if (seekBar != null)
                        {
                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
                            int margins = (int)(16 * pixelScaleFactor);
                            params2.setMargins(margins, 0, margins, 0);
                            seekBar.setLayoutParams(params2);
                        }

                        RelativeLayout bottomLayout = currentSongView.findViewById(R.id.controlsLayout);
                        if (bottomLayout != null)
                        {
                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                            int horzMargins = (int)(16 * pixelScaleFactor);
                            int vertMargins = (int)(8 * pixelScaleFactor);
                            params2.setMargins(horzMargins, 0, horzMargins, vertMargins);
                            bottomLayout.setLayoutParams(params2);
                        }

                        textView.setTypeface(null, Typeface.NORMAL);
                    }
                    else
                    {
                        textView.setTextSize(24);
                        textView.setTypeface(null, Typeface.BOLD);
                    }
                    return textView;
                }
            });
        }
        if (albumSwitcher.getCurrentView() == null) {
            albumSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView textView = new TextView(getActivity());
                    textView.setMaxLines(1);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    textView.setLayoutParams(params);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    return textView;
                }
            });
        }
        if (artistSwitcher.getCurrentView() == null) {
            artistSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView textView = new TextView(getActivity());
                    textView.setMaxLines(1);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    textView.setLayoutParams(params);
                    return textView;
                }
            });
        }

        // Every switcher slides the old text out and the new one in on each setText.
        titleSwitcher.setInAnimation(getActivity(), AnimResources.slideIn);
        titleSwitcher.setOutAnimation(getActivity(), AnimResources.slideOut);
        albumSwitcher.setInAnimation(getActivity(), AnimResources.slideIn);
        albumSwitcher.setOutAnimation(getActivity(), AnimResources.slideOut);
        artistSwitcher.setInAnimation(getActivity(), AnimResources.slideIn);
        artistSwitcher.setOutAnimation(getActivity(), AnimResources.slideOut);

        // Mini player
        line1Text = (TextView) currentSongView.findViewById(R.id.miniPlayerLine1);
        // The mini-player lines receive the sample-rate and track-format texts from
        // updateTrackInfo. Either view may be absent from a layout, so later writes check them for
        // null.
        line2Text = (TextView) currentSongView.findViewById(R.id.miniPlayerLine2);

        seekBar = currentSongView.findViewById(R.id.seekBar);

        // Works in two modes. For media items and for CAST or UPNP output, a drag only records the
        // target, and the seek happens on release. For other items, seeks are sent live during the
        // drag but throttled.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Target in ms computed during a drag for deferred seeks, or -1 when there is none. It
            // lives in the listener, apart from the shared pendingSeekMs.
            long pendingSeek = -1;

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Progress set by updateTimeDisplay arrives with fromUser false and is ignored, so
                // the refresh loop never starts a seek.
                if (service == null || !fromUser) {
                    return;
                }

                MediaQueue.QueueItem currentItem = service.getCurrentItem();

                boolean isCast = service.getAudioServer().getOutputType() == AudioServer.OutputType.CAST;
                boolean isUpnp = service.getAudioServer().getOutputType() == AudioServer.OutputType.UPNP;

                if (currentItem != null && (MediaPlaybackService.isMediaItem(currentItem.model) || isCast || isUpnp)) {

                    // Immediate feedback, but don't seek yet
                    pendingSeek = (long) (durationMs * (progress / (float) seekBar.getMax()));
                    // Example: durationMs 240000 at progress 500 of max 1000 gives 120000. Copying
                    // it into pendingSeekMs makes the next updatePosition display that position,
                    // while the engine keeps playing where it was.
                    pendingSeekMs = pendingSeek;
                    return; // let onStopTrackingTouch handle the actual seek
                }

                // Throttle seeks
                long now = SystemClock.elapsedRealtime();
                // A live seek goes out when more than 400 ms have passed and it moves at least
                // 1000 ms, when it jumps more than 20000 ms, or whenever service.isPlaying() is
                // true. After onStartTrackingTouch lastSeekFraction is -1, so prevPos is minus the
                // duration, and the first move passes for tracks longer than 20 s. Example:
                // duration 200000, last fraction 0.5 and progress 520 of 1000 compare 104000 with
                // 100000, a 4000 ms move that is sent only after 400 ms.
                float prevPos = durationMs * lastSeekFraction;
                float newPos = durationMs * (progress / (float) seekBar.getMax());
                float seekDiff = Math.abs(newPos - prevPos);
                if ((now - lastSeekTime > 400 && seekDiff >= 1000) || seekDiff > 20000 || service.isPlaying()) {
                    lastSeekTime = now;
                    lastSeekFraction = progress / (float) seekBar.getMax();
                    pendingSeekMs = (long) newPos;
                    service.seekTo(pendingSeekMs);
                    // Outside a drag the display is refreshed at once and the pending value
                    // dropped. During a drag the value stays for the refresh ticks to show until
                    // the touch ends.
                    if (!seeking) {
                        updatePosition();
                        pendingSeekMs = -1;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Clearing the time and fraction makes the first live seek of a new drag pass the
                // throttle.
                lastSeekTime = 0;
                lastSeekFraction = -1;
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                try {
                    if (service == null) return;

                    MediaQueue.QueueItem currentItem = service.getCurrentItem();
                    boolean isCast = service.getAudioServer().getOutputType() == AudioServer.OutputType.CAST;
                    boolean isUpnp = service.getAudioServer().getOutputType() == AudioServer.OutputType.UPNP;

                    // The same item and output test as onProgressChanged decides whether the
                    // recorded target is sent now.
                    if (currentItem != null && (MediaPlaybackService.isMediaItem(currentItem.model) || isCast || isUpnp)) {
                        pendingSeekMs = pendingSeek;

                        service.seekTo(pendingSeekMs);
                        updatePosition();
                    } else if (lastSeekFraction >= 0 && bar.getProgress() / (float) bar.getMax() != lastSeekFraction) {
                        // For live-seek items a final seek is sent only if at least one live seek
                        // happened in this drag and the bar came to rest at a different fraction.
                        service.seekTo((long) (durationMs * (bar.getProgress() / (float) bar.getMax())));
                    }

                    // All three are cleared on every release, so updatePosition goes back to the
                    // engine position.
                    pendingSeekMs = -1;
                    pendingSeek = -1;
                    seeking = false;
                }
                catch(Exception e)
                {
                    Progress.logE("onStopTrackingTouch", e);
                }
            }
        });

        positionText = currentSongView.findViewById(R.id.currentTime);
        durationText = currentSongView.findViewById(R.id.totalTime);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        repeatButton = (ImageButton) currentSongView.findViewById(R.id.repeatButton);
        // With ShuffleAndRepeat off, the repeat button, like the shuffle button below, stays
        // INVISIBLE, keeping its space, and gets no click handler.
        if (!sharedPref.getBoolean("ShuffleAndRepeat", true))
        {
            repeatButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (service != null)
                            cycleRepeatMode();
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(getActivity(), "in repeat press CSF", e, true);
                    }
                }
            });
        }

        // Each transport click does nothing until the service is bound. Exceptions are shown to
        // the user through ErrorReporter.
        View button = currentSongView.findViewById(R.id.prevButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (service != null)
                        doPrevious();
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in doPrev press CSF", e, true);
                }
            }
        });
        button = currentSongView.findViewById(R.id.nextButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (service != null) {
                        doNext();
                    }
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in doNext press CSF", e, true);
                }
            }
        });
        playPauseButton = (ImageButton) currentSongView.findViewById(R.id.playPauseButton);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (service != null)
                        doPlayPause();
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in doPlayPause press CSF", e, true);
                }
            }
        });
        shuffleButton = (ImageButton) currentSongView.findViewById(R.id.shuffleButton);
        if (!sharedPref.getBoolean("ShuffleAndRepeat", true))
        {
            shuffleButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (service != null)
                            toggleShuffle();
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(getActivity(), "in shuffle press CSF", e, true);
                    }
                }
            });
        }
        ratingButton = (ImageButton) currentSongView.findViewById(R.id.ratingButton);
        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (service == null)
                        return;
                    MediaQueue.QueueItem currentItem = service.getCurrentItem();
                    if (currentItem == null)
                        return;
                    final ESDTrackInfo trackInfo = currentItem.trackInfo;
                    if (trackInfo == null || currentItem.model == null)
                        return;

                    // Toggle the rating between 3 and 5
                    if (trackInfo.getRating() == 5)
                        trackInfo.setRating(3);
                    else
                        trackInfo.setRating(5);

                    // Database 1 items also store the rating in the library. The ID must parse as
                    // a long, otherwise the exception dialog below is shown after the in-memory
                    // rating has already changed.
                    if (trackInfo.getDatabaseNr() == 1) {
                        // Update the rating in the library as well
                        if (trackInfo.getID() != null && service.getLibrary() != null)
                            service.getLibrary().setTrackRating(Long.parseLong(trackInfo.getID()), trackInfo.getRating());
                    } else if (currentItem.model instanceof DeferredTrack || currentItem.model instanceof VeltabexPlaybackModel)
                    {
                        // DeferredTrack uses the service's Tidal database and
                        // VeltabexPlaybackModel uses the LocalDatabase instance. FileQueueLoader
                        // and SAF items outside the library only change the in-memory rating.
                        LibraryProvider provider = null;
                        if (currentItem.model instanceof DeferredTrack)
                        {
                            provider = service.getTidalDatabase();

                        }
                        else if (currentItem.model instanceof VeltabexPlaybackModel)
                        {
                            provider = LocalDatabase.getInstance(getContext());
                        }

                        // For DeferredTrack and VeltabexPlaybackModel items, rating 5 means
                        // favourite. The toggle adds or removes the track from the provider's
                        // favourites.
                        if (provider != null && trackInfo.getID() != null)
                        {
                            if (trackInfo.getRating() == 5)
                                provider.addTrackToFavorites(trackInfo.getID());
                            else
                                provider.removeTrackFromFavorites(trackInfo.getID());
                        }
                    }
                    // Update the image
                    setRatingImage(trackInfo.getRating());
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick rating button", e, true);
                }
            }
        });
        addToPlaylistButton = (ImageButton) currentSongView.findViewById(R.id.addToPlaylistButton);
        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (service == null) {
                        Progress.appendErrorLog("Service is null in onClick play");
                        return;
                    }

                    MediaQueue.QueueItem currentItem = service.getCurrentItem();
                    if (currentItem == null || currentItem.trackInfo == null || currentItem.model == null)
                        return;

                    if (service == null || getActivity() == null)
                        return;

                    // A final copy lets the menu listener act on the item that was current when
                    // the menu opened, even if playback moves on.
                    final MediaQueue.QueueItem item = currentItem;

                    // The popup always has "add to playlists" plus one extra entry for
                    // DeferredTrack or VeltabexPlaybackModel items. Items are told apart by title, so
                    // these localised strings must all differ.
                    PopupMenu menu = new PopupMenu(getActivity(), v);
                    menu.getMenu().add(getString(StringResources.addToPlaylists)).setIcon(DrawableIds.playlistIcon);

                    if (currentItem.model instanceof DeferredTrack)
                    {
                        menu.getMenu().add(getString(StringResources.addToTidalFavorites)).setIcon(DrawableIds.playlistIcon);
                    }
                    else
                    if (currentItem.model instanceof VeltabexPlaybackModel)
                    {
                        menu.getMenu().add(getString(StringResources.addToVeltabexFavorites)).setIcon(DrawableIds.playlistIcon);
                    }

                    // MenuPopupHelper with setForceShowIcon(true) is used so the menu icons are
                    // drawn. show() is called on it after the icon flag is set.
                    final MenuPopupHelper menuHelper = new MenuPopupHelper(getActivity(), (MenuBuilder) menu.getMenu(), v);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();

                    // The chosen title is compared with freshly loaded strings to tell the entries
                    // apart. Only the branch matching the item's source can be chosen, because
                    // only its entry was added.
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem option) {
                            try {
                                String title = option.getTitle().toString();
                                if (title.compareTo(getString(StringResources.addToPlaylists)) == 0) {
                                    // Add current track(s) to playlist
                                    final ArrayList<MediaQueue.QueueItem> selTracks = new ArrayList<MediaQueue.QueueItem>();
                                    selTracks.add(item);
                                    PlayListStorage.askToAddToPlayList(getActivity(), selTracks, service.getServiceRef().get(), false);
                                } else if (title.compareTo(getString(StringResources.addToTidalFavorites)) == 0) {
                                    // getSourceDatabase's result is cast to TidalDatabase. A null
                                    // result skips the dialog.
                                    TidalDatabase tidalDatabase = (TidalDatabase) service.getSourceDatabase(item.model);
                                    if (tidalDatabase != null)
                                    {
                                        final List<MediaQueue.QueueItem> selTracks = new ArrayList<MediaQueue.QueueItem>();
                                        selTracks.add(item);
                                        tidalDatabase.askToAddToPlayList(getActivity(), selTracks);
                                    }
                                }
                                else if (title.compareTo(getString(StringResources.addToVeltabexFavorites)) == 0)
                                {
                                    LocalDatabase veltabexManager = (LocalDatabase) service.getSourceDatabase(item.model);
                                    if (veltabexManager != null)
                                    {
                                        final ArrayList<MediaQueue.QueueItem> selTracks = new ArrayList<MediaQueue.QueueItem>();
                                        selTracks.add(item);
                                        veltabexManager.askToAddToPlaylist(getActivity(), selTracks);
                                    }
                                }
                            } catch (Exception e) {
                                ErrorReporter.showExceptionDialog(getActivity(), "onMenuItemClick add to playlist csf", e, true);
                            }
                            return true;
                        }
                    });
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick add to playlist button", e, true);
                }
            }
        });

        menuButton = (ImageButton) currentSongView.findViewById(R.id.menuButton);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onClick(View v) {
                try {
                    if (service == null)
                        return;
                    MediaQueue.QueueItem currentItem = service.getCurrentItem();
                    if (currentItem == null || currentItem.trackInfo == null || currentItem.model == null)
                        return;

                    if (service == null)
                        return;

                    // Entries depend on the source. Library tracks get artist and album pages.
                    // File-like sources get "remove from playlist". DeferredTrack and
                    // VeltabexPlaybackModel get artist or album pages only when the IDs exist. Delete
                    // is offered only for deletable local or SAF files.
                    final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                    // moreOptions is the first entry for every source. The delete entry added
                    // further down also needs getDeletableFromStorage to be true, so even library
                    // and file items lack it when the track cannot be removed.
                    popupMenu.getMenu().add(getString(StringResources.moreOptions)).setIcon(DrawableIds.moreIcon);

                    StreamProviderCallbacks model = currentItem.model;

                    // Add the menu based on source
                    if (currentItem.trackInfo.getDatabaseNr() == 1) {
                        // Local library track
                        popupMenu.getMenu().add(getString(StringResources.artistPage)).setIcon(DrawableIds.menuIcon);
                        popupMenu.getMenu().add(getString(StringResources.albumPage)).setIcon(DrawableIds.menuIcon);
                    }
                    else {
                        if (model instanceof FileQueueLoader || model instanceof SambaShareProvider || model instanceof SambaTrack) {
                            // Remove from playlist option
                            popupMenu.getMenu().add(getString(StringResources.removeFromPlaylist)).setIcon(DrawableIds.removeIcon);
                        }
                        else if (model instanceof PlaylistUrlResolver) {
                            popupMenu.getMenu().add(getString(StringResources.playlistUrlAction)).setIcon(DrawableIds.actionIcon);
                        } else if (model instanceof DeferredTrack) {
                            popupMenu.getMenu().add(getString(StringResources.tidalAction)).setIcon(DrawableIds.actionIcon);

                            if (currentItem.trackInfo.getESDArtist() != null && currentItem.trackInfo.getESDArtist().getID() != null)
                                popupMenu.getMenu().add(getString(StringResources.artistPage)).setIcon(DrawableIds.menuIcon);

                            if (currentItem.trackInfo.getESDAlbum() != null && currentItem.trackInfo.getESDAlbum().getID() != null)
                                popupMenu.getMenu().add(getString(StringResources.albumPage)).setIcon(DrawableIds.menuIcon);
                        } else if (model instanceof VeltabexPlaybackModel) {
                            if (currentItem.trackInfo.getESDArtist() != null && currentItem.trackInfo.getESDArtist().getID() != null) {
                                popupMenu.getMenu().add(getString(StringResources.artistPage)).setIcon(DrawableIds.menuIcon);
                            }
                            if (currentItem.trackInfo.getESDAlbum() != null && currentItem.trackInfo.getESDAlbum().getID() != null) {
                                popupMenu.getMenu().add(getString(StringResources.albumPage)).setIcon(DrawableIds.menuIcon);
                            }
                        }
                    }

                    // Delete from device option
                    if ((currentItem.trackInfo.getDatabaseNr() == 1 || model instanceof FileQueueLoader || model instanceof SafMediaSource) && currentItem.trackInfo.getDeletableFromStorage())
                        popupMenu.getMenu().add(getString(StringResources.deleteFromDevice)).setIcon(DrawableIds.deleteIcon);

                    final MenuPopupHelper menuHelper = new MenuPopupHelper(v.getContext(), (MenuBuilder) popupMenu.getMenu(), v);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem option) {
                            try {
                                if (service == null)
                                    return true;

                                // The current item is read again at click time rather than reusing
                                // the one from when the menu opened.
                                MediaQueue.QueueItem currentItem1 = service.getCurrentItem();

                                if (currentItem1 == null || currentItem1.trackInfo == null || currentItem1.model == null)
                                    return true;

                                if (service == null)
                                    return true;

                                service.isEnginePlaying();

                                // Deleting pauses playback first and refreshes the position
                                // display before the title is handed to TrackPopupMenu.
                                if (option.getTitle().toString().contentEquals(getString(StringResources.deleteFromDevice))) {
                                    service.pausePlayback();
                                    updatePosition();
                                }

                                // The title selects the action inside handlePopupMenuSelection. A
                                // deleted track is removed from the service playlist, and the
                                // finished callback redraws everything through onMetaChanged.
                                TrackPopupMenu.handlePopupMenuSelection(currentItem1, getActivity(), -1, option.getTitle().toString(), new TrackDeleteListener() {
                                    @Override
                                    public void onTrackDeleted(MediaQueue.QueueItem item) {
                                        if (service != null && service.getPlaylist() != null)
                                            service.getPlaylist().removeQueueItem(service.getServiceRef().get(), item);
                                    }
                                },
                                new FinishedCallback() {
                                    @Override
                                    public void onFinished() {
                                        onMetaChanged();
                                    }
                                }
                                );


                            } catch (Exception e) {
                                ErrorReporter.showExceptionDialog(getActivity(), "onMenuItemClick popup csf2", e, true);
                            }
                            return true;
                        }
                    });
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick m_menuButton button", e, true);
                }
            }
        });

        lyricsButton = (ImageButton) currentSongView.findViewById(R.id.lyricsButton);

        lyricsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (service == null)
                        return;
                    MediaQueue.QueueItem currentItem = service.getCurrentItem();
                    if (currentItem == null || currentItem.trackInfo == null || currentItem.model == null)
                        return;

                    if (service == null)
                        return;

                    // Show/hide lyrics
                    CardView lyricsView = ((CardView) currentSongView.findViewById(R.id.lyricsCard));
                    // An INVISIBLE card passes true and is shown. A visible card passes false and
                    // is hidden, because toggleLyricsView shows the card whenever it is INVISIBLE
                    // or the flag is true.
                    toggleLyricsView(lyricsView.getVisibility() == View.INVISIBLE, currentItem.trackInfo);

                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick m_menuButton button", e, true);
                }
            }
        });

        // The top layout, bottom layout and shopping cart view are kept in fields and handed to
        // the swipe hint runnable in onServiceBound.
        layoutTop = ((LinearLayout) currentSongView.findViewById(R.id.topLayout));
        layoutBottom = ((RelativeLayout) currentSongView.findViewById(R.id.bottomLayout));
        shoppingCartView = ((ImageView) currentSongView.findViewById(R.id.shoppingCart));

        // Without AppConfig.animationsEnabled, the cart and the bottom layout get no click
        // listeners.
        if (AppConfig.animationsEnabled)
        {
            // Opens the MQA purchase flow with the service instance from getServiceRef.
            shoppingCartView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (service.getServiceRef() != null)
                            MiniPlayerFragment.startMqaPurchase(getActivity(), (MediaPlaybackService) service.getServiceRef().get());
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(getActivity(), "in m_shoppingCartView click", e, true);
                    }
                }
            });

            layoutBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Without a current output device, a tap on the bottom layout does
                        // nothing.
                        OutputDevice outputDevice = service.getAudioServer().getCurrentOutputDevice();
                        if (outputDevice != null)
                        {
                            // The one-element array carries a flag back from
                            // isDecoderPurchaseNeeded. Its value decides whether showMqaDialog
                            // offers the shopping cart.
                            boolean[] showShoppingCart = new boolean[] {false};
                            MiniPlayerFragment.isDecoderPurchaseNeeded(outputDevice, getContext(), showShoppingCart);
                            MiniPlayerFragment.showMqaDialog(showShoppingCart[0], getActivity(), (MediaPlaybackService) service.getServiceRef().get(), true);
                        }
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in askDecoderPurchase", e, true);
                    }
                }
            });
        }

        return currentSongView;
    }

    /**
     * Refreshes the pause icon, clears the action bar title and shows the current position, then
     * restarts the 500 ms refresh loop that onStop cancelled.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Update UI
            updatePauseButton();
            if (getActivity() != null)
            {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null)
                    actionBar.setTitle("");
            }

            updatePosition();

            // Start the refresher again for elapsed time
            scheduleRefresh(500);
        } catch (Exception e) {
            Progress.logE("onResume CSF", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared here, before onResume's scheduleRefresh, because scheduleRefresh posts nothing
        // while stopped is true.
        stopped = false;
    }

    @Override
    public void onStop() {
        // The flag is set before the queue is cleared, so no later scheduleRefresh call posts a
        // refresh until onStart.
        stopped = true;
        uiHandler.removeMessages(1);
        super.onStop();
    }

    @Override
    protected void onMetaChanged() {
        // Redraws texts, art and lyrics, rebuilds the options menu, and schedules a position
        // refresh 1 ms later that replaces any pending one.
        updateTrackInfo();
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();

        // Schedule the position update
        scheduleRefresh(1);
    }

    /**
     * Shows the lyrics button only when the current track already holds lyrics text. It loads
     * nothing itself.
     */
    void updateLyricsButton()
    {
        MediaQueue.QueueItem currentItem = service.getCurrentItem();
        if (currentItem != null) {
            final ESDTrackInfo trackInfo = currentItem.trackInfo;
            if (trackInfo != null) {
                if (trackInfo.getLyrics().length() > 0) {
                    setLyricsButtonVisible(true);
                }
                else
                {
                    setLyricsButtonVisible(false);
                }
            }
        }
    }

    /**
     * Examples: "42" gives true; "0" and "-3" give false; "abc" gives false through the caught
     * NumberFormatException; null gives false.
     */
    private static boolean isPositiveNumericId(String id) {
        try {
            return id != null && Long.parseLong(id) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Copies the current item into the view: title, album, artist, total and elapsed time, the two
     * mini-player lines, the MQA icons and the rating button. It then starts the art loader and
     * the lyrics lookup. With no item, track info or model, the texts are cleared, the time shows
     * dashes and the provider, bit-depth and rating views are hidden. Any exception is only
     * logged, leaving the view as far as it got.
     */
    private void updateTrackInfo()
    {
        if (service == null)
            return;
        try {
            MediaQueue.QueueItem currentItem = service.getCurrentItem();
            if (currentItem != null) {
                final ESDTrackInfo trackInfo = currentItem.trackInfo;
                if (trackInfo != null && currentItem.model != null) {

                    String title = trackInfo.getTitle();

                    if (title != null && title.length() > 0) {
                        // With track numbers enabled, a multi-disc album shows disc 2, track 5 as
                        // "2.5. Title", and other albums show "5. Title". A track number of 0
                        // leaves the bare title.
                        if (TrackListAdapter.isShowTrackNumbers(getActivity()) && trackInfo.getTrackNr() > 0) {
                            if (trackInfo.getDiscNr() > 0 && trackInfo.getESDAlbum() != null && trackInfo.getESDAlbum().isMultiDisc())
                                title = trackInfo.getDiscNr() + "." + trackInfo.getTrackNr() + ". " + trackInfo.getTitle();
                            else
                                title = trackInfo.getTrackNr() + ". " + title;
                        }
                        if (!(((TextView) titleSwitcher.getCurrentView()).getText().toString().contentEquals(title)))
                            titleSwitcher.setText(title);
                    }
                    // An empty album string with no ESD album clears the text. A non-empty string
                    // is shown as is. Otherwise the ESD album's title is used. A null album string
                    // with no ESD album leaves the previous text in place.
                    if (trackInfo.getAlbum() != null && trackInfo.getAlbum().length() == 0 && trackInfo.getESDAlbum() == null) {
                        if (!(((TextView) albumSwitcher.getCurrentView()).getText().toString().contentEquals("")))
                            albumSwitcher.setText("");
                    } else if (trackInfo.getAlbum() != null && trackInfo.getAlbum().length() > 0) {
                        if (!(((TextView) albumSwitcher.getCurrentView()).getText().toString().contentEquals(trackInfo.getAlbum())))
                            albumSwitcher.setText(trackInfo.getAlbum());
                    } else if (trackInfo.getESDAlbum() != null) {
                        if (!(((TextView) albumSwitcher.getCurrentView()).getText().toString().contentEquals(trackInfo.getESDAlbum().getTitle())))
                            albumSwitcher.setText(trackInfo.getESDAlbum().getTitle());
                    }
                    String artist = trackInfo.getArtist();
                    if (artist != null && artist.length() > 0) {
                        if (!(((TextView) artistSwitcher.getCurrentView()).getText().toString().contentEquals(artist)))
                            artistSwitcher.setText(artist);
                    } else {
                        artistSwitcher.setText("");
                    }

                    if (trackInfo.getDuration() > 0)
                    {
                        // getDuration is in seconds. For example, 215.5 becomes 215500 ms, and
                        // formatDuration receives 215 whole seconds.
                        long dur = (long) (trackInfo.getDuration() * 1000.0);
                        String totalTime = AppUtils.formatDuration(getActivity(), dur / 1000);
                        durationText.setText(totalTime);
                    }
                    else
                    {
                        durationText.setText("--:--");
                    }

                    durationMs = (long) (trackInfo.getDuration() * 1000.0);
                    // Without a track duration, durationMs falls back to service.getTrackDuration(). A
                    // value of 1 ms or less later shows dashes.
                    if (durationMs <= 0.01)
                        durationMs = service.getTrackDuration();
                    // The engine position is shown at once, so the elapsed text is right before
                    // the first refresh tick.
                    long dur2 = service.getPlaybackPosition();
                    String totalTime = AppUtils.formatDuration(getActivity(), dur2 / 1000);
                    positionText.setText(totalTime);

                    int mode = service.getFileSampleRate();
                    // The output device's format mode is used when there is a device, otherwise
                    // service.getFileSampleRate().
                    int outputMode = service.getAudioServer() != null && service.getAudioServer().getCurrentOutputDevice() != null
                            ? service.getAudioServer().getCurrentOutputDevice().getAudioDataFormat().getValue() : mode;
                    String line1Txt = MiniPlayerFragment.buildSampleRateText(AudioServer.getSampleRate(),  service.isDsdFile(), service.isDsdEncoded(), outputMode, trackInfo, service);
                    if (line1Text != null)
                        line1Text.setText(line1Txt);

                    String txt2 = MiniPlayerFragment.buildTrackInfoText(service.getFileSampleRate(), service.isDsdFile(), service.getDsdRate(), trackInfo, service);
                    if (line2Text != null)
                        line2Text.setText(txt2);

                    // updateMqaIcons receives uiHandler and the runnable that onServiceBound
                    // stores in miniPlayerUpdater.
                    if (AppConfig.animationsEnabled)
                        MiniPlayerFragment.updateMqaIcons(trackInfo, currentSongView.findViewById(R.id.miniPlayerInfo), service, uiHandler, miniPlayerUpdater);

                    // Only library, DeferredTrack, VeltabexPlaybackModel, FileQueueLoader and SAF
                    // items show the rating button. All others have it GONE.
                    if (currentItem.trackInfo.getDatabaseNr() == 1 || currentItem.model instanceof DeferredTrack || currentItem.model instanceof VeltabexPlaybackModel || currentItem.model instanceof FileQueueLoader || currentItem.model instanceof SafMediaSource)
                    {
                        // Adjust track rating
                        if (currentItem.model instanceof DeferredTrack)
                        {
                            // The rating is reset to 3 before the check, so only a track ID found
                            // in the cached Tidal favourites shows as 5.
                            trackInfo.setRating(3);

                            // Check favorite status
                            TidalDatabase tidalDatabase = service.getTidalDatabase();
                            if (tidalDatabase != null)
                            {
                                TidalDatabase.TidalFavoriteIds tidalFavoriteIds = tidalDatabase.getCachedFavoriteIds();
                                if (tidalFavoriteIds != null) {
                                    List<String> trackIds = tidalFavoriteIds.TRACK;
                                    if (trackIds != null && trackIds.contains(trackInfo.getID()))
                                        trackInfo.setRating(5);
                                }
                           }
                        }
                        else if (currentItem.model instanceof VeltabexPlaybackModel)
                        {
                            trackInfo.setRating(3);
                            LocalDatabase veltabexManager = LocalDatabase.getInstance(getContext());
                            if (veltabexManager != null)
                            {
                                // The favourite check answers through a callback. Only a positive
                                // answer raises the rating to 5 and redraws the icon; otherwise
                                // the 3 set above stays.
                                veltabexManager.checkTrackFavorite(trackInfo, new BooleanResultCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            trackInfo.setRating(5);
                                            setRatingImage(trackInfo.getRating());
                                        }
                                    }
                                });
                            }
                        }
                        else if ((currentItem.model instanceof SafMediaSource || currentItem.model instanceof FileQueueLoader) && isPositiveNumericId(currentItem.trackInfo.getID()))
                        {
                            // SAF and file items with a positive numeric ID take their rating from
                            // the library entry. Other IDs keep the current rating.
                            MediaQueue.QueueItem foundItem = service.getLibrary().findTrackById(currentItem.trackInfo.getID());
                            if (foundItem != null)
                                trackInfo.setRating(foundItem.trackInfo.getRating());
                        }

                        setRatingImage(trackInfo.getRating());
                        ratingButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ratingButton.setVisibility(View.GONE);
                    }

                    // Load album art
                    updateAlbumArt(currentItem);

                    // Load lyrics
                    loadLyrics();
                    return;
                }
            }

            // Fallback when there is no usable item: texts are emptied and the mini-player icons
            // and rating button are hidden.
            titleSwitcher.setText("");
            albumSwitcher.setText("");
            artistSwitcher.setText("");
            durationText.setText("--:--");
            try {
                ImageView providerView = ((ImageView) currentSongView.findViewById(R.id.miniPlayerInfo).findViewById(R.id.providerIcon));
                ImageView bitDepthView = ((ImageView) currentSongView.findViewById(R.id.miniPlayerInfo).findViewById(R.id.bitDepthIcon));
                if (providerView != null)
                    providerView.setVisibility(View.GONE);
                if (bitDepthView != null)
                    bitDepthView.setVisibility(View.GONE);
                ratingButton.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                Logger.logError("Imageviews not found");
            }
        }
        catch (Exception e)
        {
            Logger.logError("Exception in updateTrackInfo " + e);
        }
    }

    /**
     * Steps service.getRepeatMode() through 0, then 2, then 1, then back to 0 via setRepeatMode.
     * Going to 1 also ends the isQueueShuffle() state when it is on.
     */
    public void cycleRepeatMode() {
        if (service == null)
            return;

        try {
            int mode = service.getRepeatMode();
            if (mode == 0) {
                service.setRepeatMode(2);
            } else if (mode == 2) {
                service.setRepeatMode(1);
                // Moving to mode 1 turns shuffle off, and toggleShuffle clears repeat when shuffle
                // turns on, so these two methods never leave mode 1 and shuffle on together.
                if (service.isQueueShuffle()) {
                    service.setQueueShuffle(false);
                    updateShuffleButton();
                }
            } else {
                // Mode 1 and any unexpected value both go back to 0.
                service.setRepeatMode(0);
            }
            updateRepeatButton();
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "Exception in cycleRepeat()", e, true);
        }
    }

    void doNext() {
        if (service != null)
            service.playNextTrack();
    }

    void doNextAlbum() {
        if (service != null)
            service.playNextAlbum();
    }

    /**
     * Picks pause or start from isEnginePlaying() and shows the position at once. The icon is
     * changed by updatePauseButton through onPlayStateChanged, not here.
     */
    void doPlayPause()
    {
        if (service != null) {
            // Decide whether to play or pause
            if (service.isEnginePlaying())
                service.pausePlayback();
            else
            {
                service.startPlayback();
            }

            updatePosition();
        }
    }

    /**
     * Under 5000 ms from service.getPlaybackPosition(), playPreviousTrack() is called; otherwise it seeks to 0.
     */
    void doPrevious() {
        if (service == null)
            return;

        // Example: at 3000 ms the previous track starts; at 8000 ms the current track restarts
        // from 0.
        if (service.getPlaybackPosition() < 5000)
            service.playPreviousTrack();
        else
            service.seekTo(0);
    }

    void doPreviousAlbum() {
        if (service != null)
            service.playPreviousAlbum();
    }

    /**
     * Full opacity marks shuffle on and half opacity marks it off. The icon itself never changes.
     */
    void setShuffleAlpha(boolean enable)
    {
        if (shuffleButton != null)
        {
            if (enable)
                shuffleButton.setAlpha((float)1.0);
            else
                shuffleButton.setAlpha((float)0.5);
        }
    }

    /**
     * Mode 0 shows the repeat icon dimmed to 0.5, mode 1 shows the repeat-one icon, and any other
     * mode shows the repeat icon at full opacity.
     */
    public void updateRepeatButton() {
        if (service == null)
            return;

        try {
            if (repeatButton == null)
                return;
            int mode = service.getRepeatMode();
            if (mode == 0) {
                repeatButton.setImageResource(DrawableIds.repeatIcon);
                repeatButton.setAlpha((float)0.5);
            } else if (mode == 1) {
                repeatButton.setImageResource(DrawableIds.repeatOneIcon);
                repeatButton.setAlpha((float)1.0);
            } else {
                repeatButton.setImageResource(DrawableIds.repeatIcon);
                repeatButton.setAlpha((float)1.0);
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "Exception in setRepeatButtonImage()", e, true);
        }
    }

    public void updateShuffleButton() {
        // Does nothing while ScreenSlidePagerActivity holds no current activity.
        if (ScreenSlidePagerActivity.m_activity == null)
            return;
        if (service == null)
            return;
        try {
            setShuffleAlpha(service.isQueueShuffle());
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in setShuffleButtonImage CSF " + e);
        }
    }

    /**
     * If isQueueShuffle() is on, it is switched off. If it is off, it is switched on, and any non-zero
     * getRepeatMode() value is first reset to 0.
     */
    public void toggleShuffle() {
        if (service == null)
            return;
        try {
            if (service.isQueueShuffle()) {
                service.setQueueShuffle(false);
                updateShuffleButton();
            } else {
                // Repeat is switched off when shuffle is switched on
                if (service.getRepeatMode() != 0) {
                    service.setRepeatMode(0);
                    updateRepeatButton();
                }
                service.setQueueShuffle(true);
                updateShuffleButton();
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "Exception in toggleShuffle()", e, true);
        }
    }

    @Override
    protected void onDecoderStateChanged() {
        // With animations enabled and a complete item, a run of decoder changes collapses into one
        // update: the pending deferred call is cancelled and posted again 300 ms out. An MQA
        // output device instead updates at once. In every other case onMetaChanged runs
        // immediately.
        MediaQueue.QueueItem currentItem = service.getCurrentItem();
        if (currentItem != null && currentItem.trackInfo != null && currentItem.model != null)
        {
            if (AppConfig.animationsEnabled && updateRunnable != null) {
                uiHandler.removeCallbacks(updateRunnable);

                if (service.getAudioServer().getCurrentOutputDevice() != null && service.getAudioServer().getCurrentOutputDevice().isMQA()) {
                    // Do this now
                    onMetaChanged();
                } else {
                    // Do this 300 msec from now
                    uiHandler.postDelayed(updateRunnable, 300);
                }
            }
            else
            {
                onMetaChanged();
            }
        } else
            onMetaChanged();
    }

    /**
     * Looks up the art on a new thread named CSF update album art and applies it on the UI thread.
     * It takes the bitmap and Palette from the track's cache, or from the generic art cache, and
     * fades or crossfades them into the album art view. It then places the hi-res badge and
     * recolours texts, the seek bar and the backgrounds from the palette, as ColouredBackground2
     * selects.
     */
    void updateAlbumArt(MediaQueue.QueueItem item)
    {
        Thread imageThread = new Thread(new Runnable() {
            public void run() {
                try {
                    ImageView albumArt2 = m_albumArt;
                    final ESDTrackInfo trackInfo = item.trackInfo;

                    // Example: title Song and album Album give the key SongAlbum, and a second
                    // call for that track ends here. The key is stored only when a track cache
                    // exists, so tracks shown with generic art are looked up again each time.
                    if (lastArtKey.contentEquals(trackInfo.getTitle() + trackInfo.getAlbum()))
                        return;

                    // Load the bitmap in the background
                    OneImageCache cache = AppUtils.findDefaultCache(trackInfo.getTitle(), trackInfo.getAlbum());
                    Bitmap bm = null;

                    boolean loading = false;
                    Palette primaryColorProfile = null;
                    if (cache != null) {
                        bm = cache.findLargerOrScaled(cache.getFullSize(), true);
                        lastArtKey = trackInfo.getTitle() + trackInfo.getAlbum();
                        loading = cache.busy.get();
                        primaryColorProfile = cache.getPalette();
                        // While the cache is busy and has no palette yet, the thread polls up to
                        // 10 times at 50 ms, about 500 ms at most, and takes the palette as soon
                        // as busy clears.
                        if (primaryColorProfile == null && loading) {
                            for (int i = 0; i < 10; i++) {
                                Thread.sleep(50); // wait
                                if (cache.busy.get() == false) {
                                    primaryColorProfile = cache.getPalette();
                                    break;
                                }
                            }
                        }
                        // loading is then replaced by the cache's loading field. When set, it
                        // forces the dark grey theme below.
                        loading = cache.loading;
                    }
                    if (bm == null) {
                        // With no track bitmap, the generic art is skipped when
                        // AppUtils.currentArtTitle already equals this title.
                        if (AppUtils.currentArtTitle.contentEquals(trackInfo.getTitle()))
                            return;

                        // Fall back to the default art cache
                        OneImageCache artCache = AppUtils.getArtCache(getContext());
                        bm = artCache.findLargerOrScaled(artCache.getFullSize(), true);
                        primaryColorProfile = artCache.getPalette();
                        loading = artCache.loading;
                    }
                    if (bm != null && albumArt2 != null) {
                        // drawableOne is used only by the crossfade. It gets 8 dp corners while
                        // RoundedCorners is on (the default) and square corners otherwise.
                        final RoundedBitmapDrawable drawableOne = RoundedBitmapDrawableFactory.create(getResources(), bm);

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                        boolean roundedCorners = sharedPref.getBoolean("RoundedCorners", true);
                        if (roundedCorners) {
                            float pixelScaleFactor = getResources().getDisplayMetrics().density;
                            drawableOne.setCornerRadius(8 * pixelScaleFactor);
                        } else
                            drawableOne.setCornerRadius(0);

                        // Set album cover
                        if (getActivity() == null)
                            return;

                        // Final copies let the UI runnable read the values picked on this thread.
                        // The getActivity() check just above drops the result once the fragment is
                        // detached.
                        final Palette primaryColorProfile2 = primaryColorProfile;
                        final boolean loading2 = loading;
                        final Bitmap bm2 = bm;
                        getActivity().runOnUiThread(new Runnable() {

                            /**
                             * Sets all texts to white
                             */
                            public void applyLightTheme() {
                                ((TextView) titleSwitcher.getCurrentView()).setTextColor(0xffffffff);
                                ((TextView) albumSwitcher.getCurrentView()).setTextColor(0xffffffff);
                                ((TextView) artistSwitcher.getCurrentView()).setTextColor(0xffffffff);
                                ((TextView) titleSwitcher.getNextView()).setTextColor(0xffffffff);
                                ((TextView) albumSwitcher.getNextView()).setTextColor(0xffffffff);
                                ((TextView) artistSwitcher.getNextView()).setTextColor(0xffffffff);
                                // Together with the switcher texts above, which cover both
                                // TextViews each switcher alternates between, the mini-player
                                // lines turn white.
                                line1Text.setTextColor(0xffffffff);
                                line2Text.setTextColor(0xffffffff);

                                // The time texts are looked up inside layoutBottom, and each may
                                // be missing from a layout.
                                if (layoutBottom != null)
                                {
                                    TextView curPosTextView = (TextView) layoutBottom.findViewById(R.id.curPosText);
                                    TextView totTimeTextView = (TextView) layoutBottom.findViewById(R.id.totTimeText);
                                    TextView elapsedTextView = (TextView) layoutBottom.findViewById(R.id.elapsedText);
                                    if (curPosTextView != null)
                                        curPosTextView.setTextColor(0xffffffff);
                                    if (totTimeTextView != null)
                                        totTimeTextView.setTextColor(0xffffffff);
                                    if (elapsedTextView != null)
                                        elapsedTextView.setTextColor(0xffffffff);
                                }

                                // Adjust the HD icon colour
                                ImageView providerView = ((ImageView) currentSongView.findViewById(R.id.miniPlayerInfo).findViewById(R.id.providerIcon));
                                if (providerView != null && providerView.getVisibility() == View.VISIBLE && AppConfig.animationsEnabled)
                                {
                                    providerView.setImageResource(DrawableIds.badgeLight);
                                }
                            }

                            @Override
                            public void run() {
                                try {
                                    // The drawable currently shown decides between a fresh fade-in
                                    // and a crossfade.
                                    Drawable drawable = albumArt2.getDrawable();
                                    float aspectRatio = 1.0f;
                                    // A bitmap of zero height keeps the ratio at 1.0 to avoid
                                    // dividing by zero.
                                    if (bm2.getHeight() > 0)
                                        aspectRatio = (float) bm2.getWidth() / bm2.getHeight();
                                    // True when the shown image has about the same aspect ratio as the new one
                                    boolean sameImage;
                                    // Aspect ratios within 0.2 of each other get a crossfade, and
                                    // a bigger difference gets a fade-in. From a running
                                    // transition, the target layer at index 1 is compared and
                                    // becomes the crossfade start. Example: a new 1000x1000 image
                                    // (1.0) over a shown 1600x900 (about 1.78) differs by 0.78, so
                                    // the new art fades in. A shown bitmap that is null or has
                                    // zero height counts as the same shape.
                                    if (drawable instanceof TransitionDrawable) {
                                        // Image is in the middle of a transition
                                        drawable = ((TransitionDrawable) drawable).getDrawable(1);
                                        if (drawable instanceof RoundedBitmapDrawable) {
                                            Bitmap bm1 = ((RoundedBitmapDrawable) drawable).getBitmap();
                                            sameImage = !(bm1 != null && bm1.getHeight() > 0
                                                    && Math.abs(aspectRatio - (float) bm1.getWidth() / bm1.getHeight()) > 0.2);
                                        } else {
                                            sameImage = true;
                                        }
                                    } else if (!(drawable instanceof RoundedBitmapDrawable)) {
                                        // Any other drawable, such as the BitmapDrawable set from
                                        // the arguments in onCreateView, is not used as a
                                        // crossfade start, so the new art fades in over it.
                                        drawable = null;
                                        sameImage = false;
                                    } else {
                                        Bitmap bm1 = ((RoundedBitmapDrawable) drawable).getBitmap();
                                        sameImage = !(bm1 != null && bm1.getHeight() > 0
                                                && Math.abs(aspectRatio - (float) bm1.getWidth() / bm1.getHeight()) > 0.2);
                                    }

                                    if (sameImage == false) {
                                        // Fade in the new album image
                                        RoundedBitmapDrawable drawableRounded = RoundedBitmapDrawableFactory.create(getResources(), bm2);
                                        float pixelScaleFactor = getResources().getDisplayMetrics().density;
                                        drawableRounded.setCornerRadius(8 * pixelScaleFactor);
                                        // The fade-in animates alpha from 0 to 1 over 800 ms on
                                        // the view.
                                        Animation alphaAnimation = new AlphaAnimation(0f, 1f);
                                        alphaAnimation.setDuration(800);
                                        albumArt2.setAnimation(alphaAnimation);
                                        albumArt2.setImageDrawable(drawableRounded);
                                    } else {
                                        // Crossfade to the new album image
                                        Drawable[] d = {drawable, drawableOne};
                                        // The crossfade starts from the shown drawable and runs
                                        // for 500 ms.
                                        TransitionDrawable drawable2 = new TransitionDrawable(d);
                                        albumArt2.setImageDrawable(drawable2);
                                        drawable2.startTransition(500);
                                    }
                                    albumArt2.setVisibility(View.VISIBLE);

                                    // Set hi-res badge
                                    ImageView badgeView = ((ImageView) currentSongView.findViewById(R.id.hiResBadge));
                                    if (AppUtils.isHighResolution(trackInfo) && !trackInfo.getM_MQA() && ImageLoadTask.isHiResLogoEnabled(getContext())) {
                                        badgeView.setVisibility(View.VISIBLE);
                                        // The badge position is only known after layout, so a
                                        // one-shot layout listener moves it to the bottom-right
                                        // corner of the drawn image and then removes itself.
                                        // Example: view at left 20 and top 100, image rect {50,
                                        // 175, 500, 250} and a 40x40 badge give x 530 and y 485.
                                        m_albumArt.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                            @Override
                                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                                // Place the badge at the bottom right corner of the shown image
                                                int actualLeft = m_albumArt.getLeft();
                                                int actualTop = m_albumArt.getTop();

                                                int[] imgRect = getImageRect(m_albumArt);
                                                actualLeft += imgRect[0];
                                                actualTop += imgRect[1];

                                                int actImageW = imgRect[2];
                                                int actImageH = imgRect[3];
                                                badgeView.setX(actualLeft + actImageW - badgeView.getWidth());
                                                badgeView.setY(actualTop + actImageH - badgeView.getHeight());
                                                m_albumArt.removeOnLayoutChangeListener(this);
                                            }
                                        });
                                    }
                                    else
                                        badgeView.setVisibility(View.GONE);

                                    // Seekbar color
                                    seekBar.getThumb().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);

                                    // Change colours if changing background
                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    // ColouredBackground2 defaults to "0", which uses the palette
                                    // colours. "2" gives black. Any other value, including the "3"
                                    // forced while the art is still loading, gives the dark grey
                                    // theme.
                                    String coloredBackground = sharedPref.getString("ColouredBackground2", "0");
                                    if (loading2) {
                                        // Fall back to generic coloring for loading view
                                        coloredBackground = "3";
                                    }
                                    // Set background colour based on dominant artwork colours
                                    if (getView() == null)
                                        return;
                                    if (coloredBackground.contentEquals("0")) {
                                        // Colored background
                                        if (primaryColorProfile2 != null) {
                                            // Swatches are tried in order: vibrant, then muted,
                                            // then dominant. With none of them, the dark grey
                                            // theme is applied instead.
                                            Palette.Swatch appliedSwatch = primaryColorProfile2.getVibrantSwatch();
                                            if (appliedSwatch == null)
                                                appliedSwatch = primaryColorProfile2.getMutedSwatch();
                                            if (appliedSwatch == null)
                                                appliedSwatch = primaryColorProfile2.getDominantSwatch();

                                            if (appliedSwatch != null && getView() != null) {
                                                int foundColorInt = appliedSwatch.getRgb();
                                                // The fragment view is first made transparent. A
                                                // gradient replaces that below when a second colour
                                                // is found; otherwise it stays transparent.
                                                getView().setBackgroundColor(Color.TRANSPARENT);

                                                ((TextView) titleSwitcher.getCurrentView()).setTextColor(appliedSwatch.getTitleTextColor());
                                                ((TextView) albumSwitcher.getCurrentView()).setTextColor(appliedSwatch.getTitleTextColor());
                                                ((TextView) artistSwitcher.getCurrentView()).setTextColor(appliedSwatch.getTitleTextColor());
                                                ((TextView) titleSwitcher.getNextView()).setTextColor(appliedSwatch.getTitleTextColor());
                                                ((TextView) albumSwitcher.getNextView()).setTextColor(appliedSwatch.getTitleTextColor());
                                                ((TextView) artistSwitcher.getNextView()).setTextColor(appliedSwatch.getTitleTextColor());
                                                float[] hsvFound = new float[3];
                                                // hsvFound holds the swatch's title text colour in
                                                // HSV. A value above 0.5, a light text colour, picks
                                                // badgeLight, and otherwise badgeDark.
                                                Color.colorToHSV(appliedSwatch.getTitleTextColor(), hsvFound);
                                                // Set text color to white on colored background
                                                ((TextView) titleSwitcher.getCurrentView()).setTextColor(0xffffffff);
                                                ((TextView) titleSwitcher.getNextView()).setTextColor(0xffffffff);
                                                ((TextView) albumSwitcher.getCurrentView()).setTextColor(0xffffffff);
                                                ((TextView) artistSwitcher.getCurrentView()).setTextColor(0xffffffff);
                                                ((TextView) albumSwitcher.getNextView()).setTextColor(0xffffffff);
                                                ((TextView) artistSwitcher.getNextView()).setTextColor(0xffffffff);

                                                // Adjust the HD icon colour
                                                ImageView providerView = ((ImageView) currentSongView.findViewById(R.id.miniPlayerInfo).findViewById(R.id.providerIcon));
                                                if (providerView != null && providerView.getVisibility() == View.VISIBLE && AppConfig.animationsEnabled) {

                                                    if (hsvFound[2] > 0.5) {
                                                        providerView.setImageResource(DrawableIds.badgeLight);
                                                    } else {
                                                        providerView.setImageResource(DrawableIds.badgeDark);
                                                    }
                                                }

                                                // Colorize seekbar
                                                seekBar.getProgressDrawable().setColorFilter(appliedSwatch.getTitleTextColor(), PorterDuff.Mode.SRC_IN);

                                                // Gradient colors
                                                Palette.Swatch colorSwatch1 = primaryColorProfile2.getLightVibrantSwatch();
                                                Palette.Swatch colorSwatch2 = primaryColorProfile2.getDarkMutedSwatch();
                                                Palette.Swatch colorSwatch3 = primaryColorProfile2.getLightMutedSwatch();

                                                // The gradient runs left to right, from the applied
                                                // swatch colour to a second colour taken from light
                                                // vibrant, dark muted or light muted in that order.
                                                // The second colour is darkened to 70% brightness,
                                                // so a value of 0.8 becomes 0.56. With none of the
                                                // three, the method returns with texts and seek bar
                                                // already recoloured and the background still
                                                // transparent.
                                                int firstColor = foundColorInt;
                                                int secondColor = firstColor;

                                                if (colorSwatch1 != null)
                                                    secondColor = colorSwatch1.getRgb();
                                                else if (colorSwatch2 != null)
                                                    secondColor = colorSwatch2.getRgb();
                                                else if (colorSwatch3 == null)
                                                    return;
                                                else
                                                    secondColor = colorSwatch3.getRgb();

                                                float[] hsv = new float[3];
                                                Color.colorToHSV(secondColor, hsv);
                                                hsv[2] *= 0.7;
                                                secondColor = Color.HSVToColor(hsv);
                                                GradientDrawable gd = null;

                                                int[] colors = {firstColor, secondColor};
                                                // Create a GradientDrawable
                                                // using the colors
                                                // and orientation
                                                gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                                        colors);

                                                // Set the corner radius to 0
                                                // for a rectangular shape
                                                gd.setCornerRadius(0.0f);

                                                // The same GradientDrawable object is set on the
                                                // activity's bottom sheet and on this fragment's
                                                // view.
                                                AppCompatActivity act = ScreenSlidePagerActivity.m_activity;
                                                if (act != null) {
                                                    View standard_bottom_sheet = act.findViewById(R.id.standard_bottom_sheet);
                                                    if (standard_bottom_sheet != null) {
                                                        standard_bottom_sheet.setBackgroundDrawable(gd);
                                                    }
                                                }

                                                getView().setBackgroundDrawable(gd);
                                            }
                                            else if (getView() != null) {
                                                // Make CSF background similar to background via Color.rgb(32,33,37)
                                                getView().setBackgroundColor(Color.rgb(32, 33, 37));

                                                applyLightTheme();
                                            }
                                        }
                                    } else if (coloredBackground.contentEquals("2")) // Black background
                                    {
                                        // The black background keeps the current text colours and
                                        // only switches the provider badge to its light form.
                                        getView().setBackgroundColor(0xff000000);

                                        ImageView providerView = ((ImageView) currentSongView.findViewById(R.id.miniPlayerInfo).findViewById(R.id.providerIcon));
                                        if (providerView != null && providerView.getVisibility() == View.VISIBLE && AppConfig.animationsEnabled) {
                                            providerView.setImageResource(DrawableIds.badgeLight);
                                        }
                                    } else {
                                        // Make CSF background similar to background via Color.rgb(32,33,37)
                                        getView().setBackgroundColor(Color.rgb(32, 33, 37));

                                        applyLightTheme();

                                    }
                                } catch (Exception e) {
                                    Logger.logError("Exception in uithread updateAlbumArt CSF getting album art! " + e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.logError("Exception in thread updateAlbumArt CSF2 getting album art! " + e);
                }
            }
        }, "CSF update album art");

        try {
            // start() can throw OutOfMemoryError. It is only logged, and the art shown stays as it
            // was.
            imageThread.start();
        } catch (OutOfMemoryError e) {
            Progress.appendLog("OOM currentsong thread creation");
        }
    }

    @Override
    protected void onPlayStateChanged() {
        // Refreshes only the play/pause icon and the shuffle opacity. Times follow through the
        // refresh loop.
        updatePauseButton();
        updateShuffleButton();
    }

    /**
     * The button always follows bLyrics, but the card is touched only while it is VISIBLE: no
     * lyrics hides it, and present lyrics reload its lines. A hidden card stays hidden.
     */
    void updateLyricsState(boolean bLyrics, MediaQueue.QueueItem currentItem)
    {
        setLyricsButtonVisible(bLyrics);

        // Show updated lyrics in the lyrics view if it is visible
        CardView lyricsView = ((CardView) currentSongView.findViewById(R.id.lyricsCard));
        if (!bLyrics && lyricsView.getVisibility() == View.VISIBLE)
        {
            // No lyrics but view is visible
            toggleLyricsView(false, currentItem.trackInfo);
        }
        else if (bLyrics && lyricsView.getVisibility() == View.VISIBLE)
        {
            // Lyrics available and view is visible
            toggleLyricsView(true, currentItem.trackInfo);
        }
    }

    @Override
    protected void onServiceBound() {
        try {
            // The first fill happens only when there is a view and something to show
            // (isEnginePlaying() or a file path). Otherwise onMetaChanged does it later.
            if (service != null && getView() != null && ( service.isEnginePlaying() || service.getPath() != null)) {

                // Show the currently playing song
                updateTrackInfo();

                updateRepeatButton();
                updateShuffleButton();
                updatePauseButton();

                // Swipe hint
                if (AppConfig.animationsEnabled) {
                    // The swipe hint runnable receives the layouts found in onCreateView, this
                    // fragment, the service and uiHandler. updateTrackInfo later passes it to
                    // updateMqaIcons.
                    miniPlayerUpdater = new MiniPlayerFragment.SwipeHintRunnable(layoutTop, layoutBottom, shoppingCartView, this, service, uiHandler);
                }
            }
            // The options menu is rebuilt whenever a view and activity exist, even when nothing is
            // playing.
            if (service != null && getView() != null && getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        } catch (Exception e) {
            Progress.appendErrorLog("MediaPlaybackActivity exception conn " + e.getMessage());
        }
    }

    /**
     * Maps album-art gestures to playback actions according to the Gestures string set, which
     * defaults to every value in R.array.gestureValues. The single tap, double tap and fling
     * handlers leave the event untouched while the lyrics card is visible. Otherwise they
     * re-enable bottom sheet dragging when done.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            try {
                String[] gv = getActivity().getResources().getStringArray(R.array.gestureValues);
                Set<String> defaultValues = new HashSet<>(Arrays.asList(gv));

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                Set<String> gestureArray = sharedPref.getStringSet("Gestures", defaultValues);
                // With fling gestures enabled, setDraggable(false) is called on the bottom sheet behaviour
                // at each touch start.
                if (gestureArray.contains("2") || gestureArray.contains("4")) {
                    BottomSheetBehavior.from(ScreenSlidePagerActivity.m_activity.findViewById(R.id.standard_bottom_sheet)).setDraggable(false);
                }
            }
            catch(Exception ex)
            {
                Progress.logE("MyGestureListener onDown", ex);
            }
            // Returning true here makes the detector's result for ACTION_DOWN true, so the touch
            // listener keeps receiving the rest of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            try {
                View lyricsView = ((CardView) currentSongView.findViewById(R.id.lyricsCard));
                if (lyricsView != null && lyricsView.getVisibility() == View.VISIBLE) {
                    // Lyrics are shown, leave the event
                    return false;
                }

                String[] gv = getActivity().getResources().getStringArray(R.array.gestureValues);
                Set<String> defaultValues = new HashSet<>(Arrays.asList(gv));

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                Set<String> gestureArray = sharedPref.getStringSet("Gestures", defaultValues);
                // Value "1" enables the tap gestures: a single tap here toggles play and pause,
                // and onDoubleTap uses the same value for its edge jumps.
                if (gestureArray != null && gestureArray.contains("1"))
                    doPlayPause();
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(getActivity(), "onSingleTapConfirmed", ex, true);
            }


            // Dragging is re-enabled even after a failed action. The early return for a visible
            // lyrics card skips this line, and the ACTION_UP branch of the album art touch
            // listener covers that case.
            try {
                BottomSheetBehavior.from(ScreenSlidePagerActivity.m_activity.findViewById(R.id.standard_bottom_sheet)).setDraggable(true);
            }
            catch(Exception ex)
            {
                Progress.logE("onSingleTapConfirmed", ex);
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            try {
                View lyricsView = ((CardView) currentSongView.findViewById(R.id.lyricsCard));
                if (lyricsView != null && lyricsView.getVisibility() == View.VISIBLE) {
                    // Lyrics are shown, leave the event
                    return false;
                }

                String[] gv = getActivity().getResources().getStringArray(R.array.gestureValues);
                Set<String> defaultValues = new HashSet<>(Arrays.asList(gv));

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                Set<String> gestureArray = sharedPref.getStringSet("Gestures", defaultValues);
                if (gestureArray != null && gestureArray.contains("1")) {
                    DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

                    if (displaymetrics != null && service != null) {
                        // Left or right 1/5 of the screen width
                        long durationMs = service.getPlaybackPosition();
                        long curPosMs = service.getTrackDuration();

                        // Only taps in the outer fifths act: on a 1080 px wide screen, x above 864
                        // or below 216. Here the local durationMs holds the playback position and
                        // curPosMs the track duration. A 10 s forward jump needs more than 2 s
                        // left afterwards, so 40000 of 60000 goes to 50000 but 50000 stays put. A
                        // 10 s backward jump needs at least 10 s played.
                        if (e.getX() > 0.8 * displaymetrics.widthPixels) {
                            if (durationMs + 10000 + 2000 < curPosMs) {
                                service.seekTo(service.seekTo(durationMs + 10000));
                            }
                        } else if (e.getX() < 0.2 * displaymetrics.widthPixels) {
                            if (durationMs - 10000 >= 0) {
                                service.seekTo(service.seekTo(durationMs - 10000));
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(getActivity(), "onDoubleTap", ex, true);
            }
            try {
                BottomSheetBehavior.from(ScreenSlidePagerActivity.m_activity.findViewById(R.id.standard_bottom_sheet)).setDraggable(true);
            }
            catch(Exception ex)
            {
                Progress.logE("onDoubleTap", ex);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                View lyricsView = ((CardView) currentSongView.findViewById(R.id.lyricsCard));
                if (lyricsView != null && lyricsView.getVisibility() == View.VISIBLE) {
                    // Lyrics are shown, leave the event
                    return false;
                }

                if (service == null)
                    return false;

                String[] gv = getResources().getStringArray(R.array.gestureValues);
                Set<String> defaultValues = new HashSet<>(Arrays.asList(gv));

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                Set<String> gestureArray = sharedPref.getStringSet("Gestures", defaultValues);
                // The larger axis decides. Horizontal flings go through doPrevious/doNext,
                // vertical ones through doPreviousAlbum/doNextAlbum.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    // Horizontal flings act only when the set contains "2"; vertical flings below
                    // need "4".
                    if (gestureArray.contains("2")) {
                        // Speeds must exceed 1000 px per second. A rightward fling (positive
                        // velocityX) goes back a track and a leftward one goes forward. A downward
                        // fling goes to the previous album and an upward one to the next. Example:
                        // velocityX 1500 with velocityY 300 counts as horizontal and calls
                        // doPrevious.
                        if (velocityX > 1000) {
                            doPrevious();
                        } else if (velocityX < -1000) {
                            doNext();
                        }
                    }
                } else {
                    if (gestureArray.contains("4")) {
                        if (velocityY > 1000) {
                            doPreviousAlbum();
                        } else if (velocityY < -1000) {
                            doNextAlbum();
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(getActivity(), "in onFling" , ex, true);
            }
            try {
                BottomSheetBehavior.from(ScreenSlidePagerActivity.m_activity.findViewById(R.id.standard_bottom_sheet)).setDraggable(true);
            }
            catch(Exception ex)
            {
                Progress.logE("onFling", ex);
            }

            return true;
        }

        /**
         * A long press triggers no action. It only calls setDraggable(true) on the bottom sheet behaviour.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            try {
                BottomSheetBehavior.from(ScreenSlidePagerActivity.m_activity.findViewById(R.id.standard_bottom_sheet)).setDraggable(true);
            }
            catch(Exception ex)
            {
                Progress.logE("onLongPress", ex);
            }

            super.onLongPress(e);
        }
    }
}
