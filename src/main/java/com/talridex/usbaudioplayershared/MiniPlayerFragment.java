/*
 * Drives the compact now-playing bar: it shows the current track's title, artist, output-path
 * line, format line and album art, toggles playback on the button, changes tracks on horizontal
 * flings and expands the bottom sheet on a tap. The ServiceFragment callbacks (onServiceBound,
 * onMetaChanged, onPlayStateChanged, onBufferingStateChanged, onDecoderStateChanged) read state
 * from the bound service and write it into views looked up in onCreateView, so those views must
 * exist before the callbacks fire. Static helpers build the two text lines and decide the MQA
 * icons, hints and dialogs. updateMqaIcons may post the SwipeHintRunnable on the shared handler,
 * which then swaps the swipe hint for an MQA overlay and back. Palette colours from the album art
 * set the background gradient and text colours, and resetTextColorsWhite is the fallback.
 */
package com.talridex.usbaudioplayershared;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.OutputDevice;
import com.talridex.usbplayernative.UPnPStreamOutputDevice;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Map;

public class MiniPlayerFragment extends ServiceFragment {
	/**
	 * Shared by all instances and read by dpToPx. It starts at 2.0 and onCreateView overwrites it
	 * with the real display density when that is positive, so conversions made before the first
	 * view is created use 2.0.
	 */
	public static float m_pixelDensity = 2.0f;
	private ImageButton m_playPause;
    private TextSwitcher m_title;
    private TextSwitcher m_artist;
    private TextView m_format;
    private TextView m_sampleRate;
    private ImageView m_albumArt;
    /**
     * Title plus album of the art shown last. onMetaChanged reloads art only when the current key
     * differs, and resets this to empty when the bitmap or palette was incomplete, so the next
     * call tries again.
     */
    private String m_lastAlbumKey = "";
    /**
     * Fed every touch event on the root view by the listener set in onCreateView and dispatches to
     * GestureListener.
     */
    private GestureDetectorCompat mDetector;
    private RelativeLayout m_bottomPanel;
    private ImageView m_mqaImage;

    /**
     * Toggles playback through the bound service and does nothing while unbound. The first press
     * also stores MPFSwipeHint as false, and it stays false from then on. Exceptions are shown in
     * an error dialog instead of propagating into the click dispatch.
     */
    private final View.OnClickListener m_playPauseListener = new View.OnClickListener()
    {

        public void onClick(View v)
        {
            try {
                // The id check keeps the listener inert if it is attached to any view other than
                // the play/pause button.
                if (v != null &&
                        v.getId() == ViewIds.playPause)
                    if (service != null) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                        boolean swipeHint = sharedPref.getBoolean("MPFSwipeHint", true);
                        if (swipeHint) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean("MPFSwipeHint", false);
                            // apply() writes the preference asynchronously, so the click is not
                            // held up by disk I/O.
                            editor.apply();
                        }
                        if (service.isEnginePlaying())
                            service.pausePlayback();
                        else service.startPlayback();
                    }
            }catch (Exception e) {
                ErrorReporter.showExceptionDialog(getActivity(), "in onClick play/pause MPF", e, true);
            }
        }
    };

    /**
     * Builds the output-path line as "<driver>: <rate>". When shuffle and repeat are both true and
     * outBps is positive, the multiplied-rate branch is used. onMetaChanged passes isDsdFile and
     * isDsdEncoded for those two flags and the output device's data-format value as outBps. UPnP
     * output takes its rate from the stream device or the handler. Every other output shows the
     * MQA estimate when one is available, else sampleRate in kHz. Returns empty when the service
     * is unbound, sampleRate is not positive, there is no audio server, or an exception occurs;
     * exceptions are logged.
     */
    public static String buildSampleRateText(int sampleRate, boolean shuffle, boolean repeat, int outBps, ESDTrackInfo trackInfo, MediaPlaybackService.LocalBinder service)
    {
        if (service == null)
            return "";

        String result = "";

        try {
            if (sampleRate <= 0 || service.getAudioServer() == null)
                return result;

            // Any output type not matched below keeps the "Android" label.
            String driver = "Android";
            AudioServer.OutputType outputType = service.getAudioServer().getOutputType();
            if (outputType == AudioServer.OutputType.AUDIO_TRACK_NATIVE)
                driver = "Direct";
            else if (outputType == AudioServer.OutputType.USB)
                driver = "";
            else if (outputType == AudioServer.OutputType.CAST)
                driver = "Cast";
            else  if (outputType == AudioServer.OutputType.UPNP) {
                // UPnP starts with an empty label and may gain " (stream)". The suffix is added
                // whenever a stream output device exists or the handler is not bit-perfect. With
                // no device and bit-perfect on, it is added only when served-file info exists and
                // its serveFile flag is false.
                driver = "";

                UPnPStreamOutputDevice streamOutputDevice = null;
                streamOutputDevice = service.serviceRef.get().getUpnpHandler().getStreamOutputDevice();
                if (streamOutputDevice == null && service.serviceRef.get().getUpnpHandler().isBitPerfect()) {
                    if (streamOutputDevice == null) {
                        UPnPFileServer.ServeInfo serveInfo = service.serviceRef.get().getUpnpHandler().getServedFile(trackInfo);
                        if (serveInfo != null && !serveInfo.serveFile)
                            driver = driver + " (stream)";
                    }
                } else
                    driver = driver + " (stream)";
            }

            // One-element array used as an out-parameter for getEstimatedMqaRate; it stays 0
            // unless that call writes it.
            int mqaRate[] = new int[]{0};
            boolean isMQA = false;
            if (trackInfo != null) {
                // check on whether we can show MQA
                int originalSampleRate = trackInfo.getOriginalSampleRate();
                // Only tracks flagged MQA that have an encoder and a positive original rate are
                // asked for an estimate. isMQA becomes true only when getEstimatedMqaRate returns
                // true.
                if (trackInfo.getEncoder() != null && trackInfo.getM_MQA() && trackInfo.getOriginalSampleRate() > 0) {

                    if (AudioPlayer.getEstimatedMqaRate((MediaPlaybackService) service.getServiceRef().get(), originalSampleRate, mqaRate, service.getAudioServer()))
                        isMQA = true;
                }
            }

            // The label and separator come first and the rate is appended by one of the three
            // branches below, e.g. "Direct: 44.1".
            result = driver + ": ";

            // The rate is sampleRate times 16 when outBps is 1 and times 32 otherwise, shown in
            // MHz with one digit. For example, 176400 with outBps 1 gives 2822400, shown as "2.8";
            // with outBps 2 it gives 5644800, shown as "5.6".
            if (shuffle && repeat && outBps > 0) {
                int dsdRate = sampleRate * 16;
                if (outBps != 1)
                    dsdRate = sampleRate * 32;

                String rateMHzString = "" + dsdRate / 1000000;
                // Integer division truncates rather than rounds: for 2822400 the major part is 2
                // and 822400 / 100000 is 8.
                int kHz2 = (dsdRate % 1000000) / 100000;
                String rateMinorString = "" + kHz2;

                result = result + rateMHzString + "." + rateMinorString + "";
            } else if (outputType == AudioServer.OutputType.UPNP)
            {
                // The stream output device's own rate is preferred. The handler's getCurrentRate
                // for the track is used only when there is no device or its rate is not positive.
                boolean foundUpnpRate = false;
                UPnPStreamOutputDevice streamOutputDevice = service.serviceRef.get().getUpnpHandler().getStreamOutputDevice();
                if (streamOutputDevice != null)
                {
                    int sRate = streamOutputDevice.getSampleRate();
                    if (sRate > 0)
                    {
                        // Rates at or above 2882400 go to MHz only when shuffle is set. For
                        // example, 5644800 gives "5.6", while 192000 always gives "192".
                        if (shuffle && sRate >= 2882400)
                            result = result + formatMegahertz(sRate);
                        else result = result + formatKilohertz(sRate);
                        foundUpnpRate = true;
                    }
                }

                if (!foundUpnpRate) {
                    // getCurrentRate is queried once for the threshold test and again for the
                    // text.
                    if (shuffle && service.serviceRef.get().getUpnpHandler().getCurrentRate(trackInfo) >= 2882400)
                        result = result + formatMegahertz(service.serviceRef.get().getUpnpHandler().getCurrentRate(trackInfo));
                    else
                        result = result + formatKilohertz(service.serviceRef.get().getUpnpHandler().getCurrentRate(trackInfo));
                }
            }
            else
            {
                // The MQA estimate replaces sampleRate only when the estimate call succeeded and
                // wrote a positive rate, e.g. an estimate of 352800 shows "352.8".
                if (isMQA && mqaRate[0] > 0)
                    result = result + formatKilohertz(mqaRate[0]);
                else result = result + formatKilohertz(sampleRate);
            }

            return result;
        } catch (Exception ex) {
            // Any failure in the lookups above ends here and yields the empty string, so callers
            // always get a displayable value.
            Progress.appendErrorLog("Exception in drawSampleRates: " + ex);
        }

        return "";
    }

    /**
     * Shows whole MHz plus one truncated tenth, without rounding. For example, 2822400 gives
     * "2.8", 11289600 gives "11.2", and any value below 100000 gives "0.0".
     */
    public static String formatMegahertz(int hz)
    {
        String rateMHzString = "" + hz / 1000000;
        int kHz2 = (hz % 1000000) / 100000;
        String rateMinorString = "" + kHz2;

        return rateMHzString + "." + rateMinorString + "";
    }

    /**
     * Shows whole kHz plus one truncated tenth, and drops the decimal when that tenth is 0. For
     * example, 44100 gives "44.1", 88200 gives "88.2", 48000 gives "48", and 22050 gives "22"
     * because 50 / 100 is 0.
     */
    public static String formatKilohertz(int hz)
    {
        String rateKHzString = "" + hz / 1000;
        int minorPart = (hz % 1000) / 100;
        String rateMinorString = "" + minorPart;

        if (minorPart <= 0)
            rateMinorString = "";
        else
            rateMinorString = "." + rateMinorString;

        return rateKHzString + rateMinorString + "";
    }

    /**
     * Restores white text on both children of each TextSwitcher, on the two format lines, on any
     * MQA panel lines that exist and on formatV. Both the current and the next switcher child are
     * coloured because setText shows the next child; colouring only the current one would bring
     * the old colour back on the next title change. sampleRate is only tested for null: when it is
     * present, the connect icon goes back to the light variant.
     */
    private void resetTextColorsWhite(TextView sampleRate, TextView formatV)
    {
        ((TextView) m_title.getCurrentView()).setTextColor(Color.WHITE);
        ((TextView) m_artist.getCurrentView()).setTextColor(Color.WHITE);

        ((TextView) m_title.getNextView()).setTextColor(Color.WHITE);
        ((TextView) m_artist.getNextView()).setTextColor(Color.WHITE);

        m_format.setTextColor(Color.WHITE);
        m_sampleRate.setTextColor(Color.WHITE);

        // The panel and its three lines may be absent, so each lookup is null-checked before use.
        if (m_bottomPanel != null)
        {
            TextView mqaTextView = m_bottomPanel.findViewById(ViewIds.mqaText);
            TextView top1 = m_bottomPanel.findViewById(ViewIds.mqaLine1);
            TextView top2 = m_bottomPanel.findViewById(ViewIds.mqaLine2);
            if (mqaTextView != null)
                mqaTextView.setTextColor(Color.WHITE);

            if (top1 != null)
                top1.setTextColor(Color.WHITE);

            if (top2 != null)
                top2.setTextColor(Color.WHITE);
        }

        if (formatV != null)
            formatV.setTextColor(Color.WHITE);
        if (sampleRate != null)
        {
            ImageView connectToAudio = (ImageView) rootView.findViewById(ViewIds.connectToAudio);
            if (connectToAudio != null && AppConfig.animationsEnabled)
                connectToAudio.setImageResource(DrawableIds.lightIcon);
        }
    }

    /**
     * Asks the device about MQA decoding through isDecodingMQA out-parameters and returns true
     * when the user still lacks a usable decoder. priceInfo[0] is reset first, then set true only
     * when there is neither a hardware decoder nor MQA identification; that case returns true at
     * once. With a hardware decoder on isLGV30 or isLGG8MQA devices, it returns true when the
     * hi-res driver is off and the stored flags lack the full MQA flag. All other cases return
     * whether no software decoder is present. priceInfo needs at least one element.
     */
    public static boolean isDecoderPurchaseNeeded(OutputDevice dev, Context context, boolean priceInfo[])
    {
        boolean[] hasSoftwareDecoder = new boolean[]{false};
        boolean[] needsSoftware = new boolean[]{false};
        boolean[] hasHardwareDecoder = new boolean[]{false};
        boolean[] hasSoftwareReady = new boolean[]{false};
        boolean[] isMQAID = new boolean[]{false};
        // Each out-parameter stays false unless isDecodingMQA writes it. hasSoftwareDecoder is the
        // only one read after the hardware branch.
        dev.isDecodingMQA(hasSoftwareDecoder, needsSoftware, hasHardwareDecoder, hasSoftwareReady, isMQAID);

        priceInfo[0] = false;

        // Without a hardware decoder but with MQA identification, control falls through to the
        // software-decoder test at the end.
        if (!hasHardwareDecoder[0])
        {
            if (!isMQAID[0])
            {
                priceInfo[0] = true;
                return true;
            }
        }
        else
        {
            // there is hardware presence
            if (AudioPlayer.isLGV30() || AudioPlayer.isLGG8MQA())
            {
                // is it enabled?
                if (!AudioPlayer.usesHiResDriver(PreferenceManager.getDefaultSharedPreferences(context), context))
                {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    int audioQuality = AudioPlayer.getHiResDriverFlagsSetting(preferences, 0, context);
                    // Every bit of getMqaFlagForSdk must be set; a partial match still counts as
                    // disabled and reports a purchase need.
                    if ((audioQuality & AudioPlayer.getMqaFlagForSdk()) != AudioPlayer.getMqaFlagForSdk())
                        return true;
                }
            }
        }

        return !hasSoftwareDecoder[0];
    }

	/**
	 * Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example, 5
	 * dp at density 2.75 is 13.75, plus 0.5 is 14.25, which casts to 14.
	 */
	public static int dpToPx(float dp) {
	    return (int) (dp * m_pixelDensity + 0.5);
	}

    /**
     * Alternates the swipe hint with the MQA overlay, one cycle per posting. A run that finds the
     * hint visible fills the overlay with decoder hints, cross-fades to it and reposts itself
     * after 4000 ms. That next run finds the hint INVISIBLE, because the hint's 1000 ms fade-out
     * ends by setting INVISIBLE, so it fades the hint back in and does not repost. Every run exits
     * early when the fragment is detached, either layout is null, animations are off, or the
     * service is missing or paused. Exceptions are logged rather than thrown.
     */
    public static class SwipeHintRunnable implements Runnable
    {
        LinearLayout hintLayout;
        Fragment fragment;
        /**
         * The bound service binder, not a reference wrapper; its own serviceRef field reaches the
         * service itself.
         */
        protected MediaPlaybackService.LocalBinder serviceRef;
        private Handler handler;
        private RelativeLayout overlayLayout;
        private ImageView badge;

        SwipeHintRunnable(LinearLayout hintLayout, RelativeLayout overlayLayout, ImageView badge, Fragment fragment, MediaPlaybackService.LocalBinder service, Handler handler)
        {
            this.hintLayout = hintLayout;
            this.overlayLayout = overlayLayout;
            this.fragment = fragment;
            this.serviceRef = service;
            this.handler = handler;
            this.badge = badge;
        }

        @Override
        public void run() {
            try {
                if (!fragment.isDetached() && hintLayout != null && overlayLayout != null && AppConfig.animationsEnabled) {
                    if (serviceRef == null ||
                            serviceRef.getAudioServer() == null ||
                            serviceRef.getServiceRef() == null ||
                            serviceRef.getServiceRef().get() == null ||
                            serviceRef.getServiceRef().get().paused)
                        return;

                    if (hintLayout.getVisibility() == View.VISIBLE) {
                        // No overlay is shown once getElapsedSeconds exceeds 4. The hint then
                        // stays up and the cycle ends without reposting.
                        long idle = serviceRef.serviceRef.get().getMediaProvider().getElapsedSeconds();
                        if (idle > 4)
                            return;

                        OutputDevice dev = serviceRef.getAudioServer().getCurrentOutputDevice();
                        MediaQueue.QueueItem item = serviceRef.getCurrentItem();
                        // The overlay needs a complete queue item, active playback, an output
                        // device and an MQA-flagged track. Any missing piece ends the run quietly.
                        if (item == null || item.trackInfo == null || item.model == null)
                            return;

                        if (!serviceRef.isEnginePlaying())
                            return;

                        ESDTrackInfo trackInfo = item.trackInfo;
                        if (dev == null || !trackInfo.getM_MQA())
                            return;

                        TextView mqaTextView = overlayLayout.findViewById(ViewIds.mqaLine1);
                        TextView top2 = overlayLayout.findViewById(ViewIds.mqaLine2);
                        // Both overlay lines are cleared first, so a line left unfilled below
                        // shows nothing instead of the previous cycle's text.
                        mqaTextView.setText("");
                        top2.setText("");
                        boolean[] isMQAID = new boolean[]{false};
                        boolean showTemp = false;
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
                        // showTemp marks the case where driver method 0 is selected and the
                        // service is not bit-perfect; only the driver hint applies then.
                        if (AudioPlayer.getDriverMethod(sharedPref, fragment.getContext()) == 0 && !serviceRef.isBitPerfect())
                            showTemp = true;

                        // Decoder hints are computed unless showTemp is set; output mode 6 forces
                        // this path even when it is.
                        if (!showTemp || serviceRef.getOutputMode() == 6 ) {
                            boolean[] hasSoftwareDecoder = new boolean[]{false};
                            boolean[] needsSoftware = new boolean[]{false};
                            boolean[] hasHardwareDecoder = new boolean[]{false};
                            dev.isDecodingMQA(hasSoftwareDecoder, needsSoftware, hasHardwareDecoder, new boolean[]{false}, isMQAID);
                            // txtIndex counts the lines filled so far: the first message goes to
                            // mqaLine1 and a later one to mqaLine2. The purchase hint needs no
                            // hardware decoder and the enable-hardware hint needs one, so at most
                            // two messages appear together.
                            int txtIndex = 0;
                            if (!hasSoftwareDecoder[0])
                            {
                                mqaTextView.setText(fragment.getString(StringIds.mqaDecoderMissing));
                                ++txtIndex;
                            }
                            if (!hasHardwareDecoder[0])
                            {
                                if (!isMQAID[0])
                                {
                                    // no hardware decoder and not identified as MQA
                                    TextView txtV = txtIndex != 0 ? top2 : mqaTextView;
                                    txtV.setText(fragment.getString(StringIds.mqaDecoderPurchaseHint));
                                    ++txtIndex;
                                }
                            }
                            else
                            {
                                // there is hardware presence
                                isMQAID[0] = true;
                                if (AudioPlayer.isLGV30() || AudioPlayer.isLGG8MQA())
                                {
                                    // is it enabled?
                                    if (!AudioPlayer.usesHiResDriver(PreferenceManager.getDefaultSharedPreferences(fragment.getContext()), fragment.getContext()))
                                    {
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
                                        int audioQuality = AudioPlayer.getHiResDriverFlagsSetting(preferences, 0, fragment.getContext());
                                        if ((audioQuality & AudioPlayer.getMqaFlagForSdk()) != AudioPlayer.getMqaFlagForSdk())
                                        {
                                            TextView txtV = txtIndex != 0 ? top2 : mqaTextView;
                                            txtV.setText(fragment.getString(StringIds.mqaEnableHardwareHint));
                                            ++txtIndex;
                                        }
                                    }
                                }
                            }
                            // With nothing to say, the hint stays as it is and no repost happens,
                            // so this posting's cycle ends here.
                            if (txtIndex <= 0)
                                return;
                        }
                        else
                        {
                            // Driver-hint path: both overlay lines get fixed texts regardless of
                            // the device's decoder state.
                            mqaTextView.setText(fragment.getString(StringIds.mqaDriverHint));
                            top2.setText(fragment.getString(StringIds.mqaDecoderMissing));
                        }

                        // The badge is hidden when the stream is identified or the driver hint
                        // shows; otherwise its visibility is left untouched.
                        if (isMQAID[0] || showTemp)
                            badge.setVisibility(View.GONE);

                        // show overlay
                        overlayLayout.setAlpha(0f);

                        // fade in overlay
                        overlayLayout.setVisibility(View.VISIBLE);
                        // setListener(null) clears an end listener an earlier run may have left on
                        // this view's animator, since ViewPropertyAnimator keeps its listener
                        // across animations.
                        overlayLayout.animate()
                                .alpha(1f)
                                .setDuration(1000)
                                .setListener(null);

                        // fade out swipe hint
                        hintLayout.animate()
                                .alpha(0f)
                                .setDuration(1000)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // INVISIBLE keeps the hint's layout space and is the state
                                        // the next run tests to choose the fade-back branch.
                                        hintLayout.setVisibility(View.INVISIBLE);
                                    }
                                });

                        // Removing before posting keeps a single pending run, even if
                        // updateMqaIcons has also posted this runnable.
                        handler.removeCallbacks(this);
                        handler.postDelayed(this, 4000);
                    }
                    else
                    {
                        // show swipe hint
                        handler.removeCallbacks(this);

                        hintLayout.setAlpha(0f);

                        // fade in swipe hint
                        hintLayout.setVisibility(View.VISIBLE);
                        hintLayout.animate()
                                .alpha(1f)
                                .setDuration(1000)
                                .setListener(null);

                        // fade out overlay
                        overlayLayout.animate()
                                .alpha(0f)
                                .setDuration(1000)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        overlayLayout.setVisibility(View.INVISIBLE);
                                    }
                                });
                    }
                }
            }catch (Exception ex) {
                Progress.appendErrorLog("Exception in StateRunnable " + ex);}
        }
    }

    /**
     * Starts the decoder purchase after a series of checks. Already purchased stops with a notice,
     * animations off returns silently, and a device whose server sample rates lack 96000 gets the
     * unsupported notice. Playback is paused before handing off to AppConfig.listener.purchase.
     * Any exception is shown in the exception dialog.
     */
    public static void startMqaPurchase(FragmentActivity activity, MediaPlaybackService service)
    {
        try {
            if (AppConfig.listener.isPurchased())
            {
                ErrorReporter.showTextBlock(activity, "MQA decoder", activity.getString(StringIds.mqaAlreadyPurchased));
                return;
            }

            // The driver method only matters as the driverMethod == 1 flag passed to
            // getServerSampleRates.
            int driverMethod = AudioPlayer.getDriverMethod(PreferenceManager.getDefaultSharedPreferences(activity), activity);
            if (!AppConfig.animationsEnabled)
                return;

            boolean canDecode = false;
            // Decoding counts as possible when any reported server rate equals 96000; the loop
            // keeps scanning after a match, which has no effect on the result.
            for (Integer mappedRate : AudioPlayer.getServerSampleRates(service, driverMethod == 1)) {
                if (mappedRate == 96000)
                    canDecode = true;
            }

            if (!canDecode)
            {
                ErrorReporter.showTextBlock(activity, "MQA decoder", activity.getString(StringIds.mqaUnsupportedDevice));
                return;
            }

            // Pausing first stops playback from continuing while the purchase flow is in front.
            if (service.isEnginePlaying())
                service.pausePlayback();

            AppConfig.listener.purchase(activity, StorageFileUtils.xorString("", (char) 23));
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(activity, "in onShoppingCart", e, true);
        }
    }

    /**
     * Shows one of three notices, or the full decoder dialog, checked in this order: bit-perfect
     * required (driver method 0 with a non-bit-perfect service), already purchased, then
     * unsupported when 96000 is not among the server rates. Otherwise the message is built from
     * the purchase info and price (only when showPriceInformation), the dialog text and an
     * optional bit-perfect hint, and four buttons are wired. Nothing is shown when animations are
     * off. Exceptions outside the button handlers propagate to the caller.
     */
    public static void showMqaDialog(boolean showPriceInformation, Activity activity, MediaPlaybackService service, boolean showBitperfectWarning)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        int driverMethod = AudioPlayer.getDriverMethod(sharedPref, activity);

        // This is computed before the animations check, so service must be non-null even when the
        // method then returns.
        final boolean bitPerfectWarningNeeded = driverMethod == 0 && !service.bitPerfect;

        if (!AppConfig.animationsEnabled)
            return;

        boolean canDecode = false;
        for (Integer mappedRate : AudioPlayer.getServerSampleRates(service, driverMethod == 1)) {
            if (mappedRate == 96000)
                canDecode = true;
        }

        if (bitPerfectWarningNeeded)
        {
            ErrorReporter.showTextBlock(activity, "MQA decoder", activity.getString(StringIds.mqaBitPerfectRequired));
        }
        else if (AppConfig.listener.isPurchased())
        {
            ErrorReporter.showTextBlock(activity, "MQA decoder", activity.getString(StringIds.mqaAlreadyPurchased));
        }
        else if (!canDecode)
        {
            ErrorReporter.showTextBlock(activity, "MQA decoder", activity.getString(StringIds.mqaUnsupportedDevice));
        }
        else {
            Map<String, String> priceMap = service.getPriceMap();

            String msg = "";
            if (showPriceInformation) {
                msg = activity.getString(StringIds.mqaPurchaseInfo);

                // A price is appended only when the map exists and has an entry for key. With
                // price information, the message always gets a newline before the dialog text.
                if (priceMap != null) {
                    String key = "";
                    key = StorageFileUtils.xorString(key, (char) 23);
                    if (priceMap.containsKey(key))
                        msg = msg + "\nPrice: " + priceMap.get(key);
                }
                msg = msg + "\n";
            }

            msg = msg + activity.getString(StringIds.mqaDialogText);

            if (showBitperfectWarning)
            {
                msg = msg + "\n\n" + activity.getString(StringIds.mqaBitPerfectHint);
            }

            // Inflating with a null parent means the root layout parameters in the layout file are
            // not applied; the dialog's setView supplies the container.
            View mqaDialogLayout = LayoutInflater.from(activity).inflate(LayoutIds2.mqaDialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(StringIds.mqaDialogTitle));
            builder.setView(mqaDialogLayout);
            // The dialog is created before the listeners so each handler can capture and dismiss
            // it.
            final AlertDialog mqaDialog = builder.create();

            Button purchaseButton = mqaDialogLayout.findViewById(ViewIds.purchaseButton);
            Button close = mqaDialogLayout.findViewById(ViewIds.closeButton);
            Button returns = mqaDialogLayout.findViewById(ViewIds.returnsButton);
            Button moreInfo = mqaDialogLayout.findViewById(ViewIds.moreInfoButton);

            TextView tv = mqaDialogLayout.findViewById(ViewIds.mqaText);
            tv.setText(msg);

            // Only the button is hidden without price information; its listener is still attached.
            if (!showPriceInformation)
                purchaseButton.setVisibility(View.GONE);

            // Pauses playback, starts the purchase and always dismisses the dialog, even when the
            // purchase call throws and its error dialog is shown.
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (service.isEnginePlaying())
                            service.pausePlayback();

                        AppConfig.listener.purchase(activity, StorageFileUtils.xorString("", (char) 23));
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(activity, "in purchaseButton click", e, true);
                    }
                    mqaDialog.dismiss();
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mqaDialog.dismiss();
                }
            });

            // Opens an ACTION_VIEW intent without dismissing the dialog; a failure to start an
            // activity is reported through ErrorReporter.
            returns.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                        activity.startActivity(i);
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(activity, "in more info", e, true);
                    }
                }
            });

            // Opens the information page in a viewer activity; the dialog stays open behind it.
            moreInfo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.player-vendor.example/index.php/mqa"));
                        activity.startActivity(i);
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(activity, "in more info2", e, true);
                    }
                }
            });

            mqaDialog.show();
        }
    }

    /**
     * Shows or hides the connect and MQA icons under rootView and sets the sample-rate line's left
     * padding. Icons appear only for MQA-flagged tracks with a decoder. For UPnP the stream output
     * device is preferred, otherwise the current output device is used. When
     * isDecoderPurchaseNeeded is true and playback runs, any pending stateRunnable is replaced by
     * one posted after 3000 ms, unless ShowMQAWarning is false. Returns early when trackInfo, the
     * service or the audio server is missing, or animations are off.
     */
    public static void updateMqaIcons(ESDTrackInfo trackInfo, View rootView, MediaPlaybackService.LocalBinder service, Handler handler, Runnable stateRunnable)
    {
        if (trackInfo == null || !AppConfig.animationsEnabled)
            return;

        if (service == null) return;
        if (service.getAudioServer() == null) return;

        ImageView connectToAudio = (ImageView) rootView.findViewById(ViewIds.connectToAudio);
        ImageView mqaIcon = (ImageView) rootView.findViewById(ViewIds.mqaIcon);
        TextView sampleRate = (TextView)rootView.findViewById(ViewIds.sampleRateText);
        OutputDevice decoder = null;
        if (service.getAudioServer().getOutputType() == AudioServer.OutputType.UPNP)
            decoder = service.serviceRef.get().getUpnpHandler().getStreamOutputDevice();

        if (decoder == null)
            decoder = service.getAudioServer().getCurrentOutputDevice();
        if (decoder != null && trackInfo.getM_MQA()) // only check when it's MQA
        {
            boolean[] hasSoftwareDecoder = new boolean[]{false};
            boolean[] needsSoftware = new boolean[]{false};
            boolean[] hasHardwareDecoder = new boolean[]{false};
            boolean[] hasSoftwareReady = new boolean[]{false};
            boolean[] isMQAID = new boolean[]{false};
            decoder.isDecodingMQA(hasSoftwareDecoder, needsSoftware, hasHardwareDecoder, hasSoftwareReady, isMQAID);
            boolean[] priceInfo = new boolean[]{false};
            // The service itself serves as the Context for the preference lookups inside
            // isDecoderPurchaseNeeded.
            if (isDecoderPurchaseNeeded(decoder, service.serviceRef.get(), priceInfo))
            {
                if (stateRunnable != null && service.isEnginePlaying())
                {
                    // Removing first means repeated metadata changes keep a single pending hint,
                    // timed 3000 ms from the latest call; with the warning disabled the pending
                    // one is cancelled and nothing is posted.
                    handler.removeCallbacks(stateRunnable);
                    // show swipe hint
                    SharedPreferences sharedPrefsCurrent = PreferenceManager.getDefaultSharedPreferences(service.serviceRef.get());
                    boolean showMQAWarning = sharedPrefsCurrent.getBoolean("ShowMQAWarning", true);
                    if (showMQAWarning)
                        handler.postDelayed(stateRunnable, 3000);
                }
            }

            boolean authored = decoder.isAuthoredMQA();
            connectToAudio.setVisibility(View.VISIBLE);
            mqaIcon.setVisibility(View.VISIBLE);

            boolean isAndroid = service.getAudioServer().getOutputType() == AudioServer.OutputType.ANDROID;

            // Padding is 0 when the MQA icon shows and 5 dp when it is hidden, so the text sits
            // flush against the icon or slightly indented.
            int padding = 0;
            // The MQA icon needs a device that is not itself an MQA_DECODER, an identified stream
            // and non-ANDROID output. Authored streams get the authored icon, isMQA devices the
            // standard one, and others hide it.
            if (decoder.getDeviceType() != OutputDevice.DeviceType.MQA_DECODER && isMQAID[0] && !isAndroid) {
                if (authored) {
                    mqaIcon.setVisibility(View.VISIBLE);
                    mqaIcon.setImageResource(DrawableIds.mqaAuthoredIcon);
                } else if (!decoder.isMQA()) {
                    mqaIcon.setVisibility(View.GONE);
                    padding = 5;
                } else {
                    mqaIcon.setVisibility(View.VISIBLE);
                    mqaIcon.setImageResource(DrawableIds.mqaIcon1);
                }
            } else {
                mqaIcon.setVisibility(View.GONE);
                padding = 5;
            }

            // For example, 5 dp at the default density of 2.0 is 10.5 before the cast, so 10
            // pixels.
            int paddPixels = dpToPx((float)padding);
            sampleRate.setPadding(paddPixels, 0, 0, 0);
        } else
        {
            // Non-MQA tracks or no decoder: both icons go away and the text keeps the 5 dp indent.
            connectToAudio.setVisibility(View.GONE);
            mqaIcon.setVisibility(View.GONE);
            int paddPixels = dpToPx((float)5);
            sampleRate.setPadding(paddPixels, 0, 0, 0);
        }
    }

    /**
     * Created once in onServiceBound and cleared in onServiceUnbound. It is passed to
     * updateMqaIcons, which schedules nothing while it is null.
     */
    private Runnable hintTask;

    /**
     * Derives a short format label from the file name. An extension of 3 or 4 characters is
     * upper-cased, with iso mapped to SACD. An extension over 10 characters in a name containing
     * "?token=" is checked for ".flac". Names matching none of these checks, or an exception
     * (which is logged), fall back to the localized unknown-type string.
     */
    static String fileNameToTypeString(Context context, String fileName)
    {
        try {
            String ext = AppUtils.getFileExtension(fileName);
            if (ext.length() >= 3 && ext.length() <= 4) {
                if (ext.toLowerCase().contentEquals("iso"))
                    return "SACD";
                if (ext.toLowerCase().contentEquals(""))
                    return "AIFF";

                return ext.toUpperCase();
            }
            if (ext.toLowerCase().contentEquals(""))
                return "";
            else if (ext.length() > 10 && fileName.contains("?token=")) {
                if (fileName.toLowerCase().contains(".flac"))
                    return "FLAC";
                else if (fileName.toLowerCase().contains(""))
                    return "";
                else if (fileName.toLowerCase().contains(""))
                    return "";
            }
        }catch (Exception ex)
        {
            Progress.logE("fileNameToTypeString", ex);
        }
        return context.getString(StringIds.unknownType);
    }

    /**
     * Builds the format line "<type>: <rate>  <bits>bit   <kbps>". A buffering current item
     * short-circuits to the buffering string. For MQA tracks the rate is the original-rate string,
     * else the original rate in kHz, else sampleRate; when the output device reports isMQA and
     * nothing is purchased, the device's own original values take precedence. For other tracks,
     * shuffle (isDsdFile from the callers) replaces the rate with outBps in MHz. Returns empty for
     * an unbound service, non-positive sampleRate, missing server or track, or an exception.
     */
    public static String buildTrackInfoText(int sampleRate, boolean shuffle, int outBps, ESDTrackInfo trackInfo, MediaPlaybackService.LocalBinder service) {
        if (service == null)
            return "";

        try {
            String result = "";

            MediaQueue.QueueItem item = service.getCurrentItem();
            if (item != null) {
                ESDTrackInfo metadataTrackInfo = item.trackInfo;
                // Buffering is checked before the rate checks, so the buffering text shows even
                // while sampleRate is still 0.
                if (metadataTrackInfo != null && metadataTrackInfo.getBuffering()) {
                    return service.serviceRef.get().getString(StringIds.buffering);
                }
            }

            if (sampleRate <= 0 || service.getAudioServer() == null || trackInfo == null)
                return result;

            // This starts as sampleRate, and the non-MQA branch formats it unchanged.
            int originalSampleRate = sampleRate;
            if (trackInfo.getM_MQA()) {
                String mqaString2 = "";
                OutputDevice outputDevice = service.getAudioServer().getCurrentOutputDevice();
                String originalSampleRateString = trackInfo.getOriginalSampleRateString();
                originalSampleRate = trackInfo.getOriginalSampleRate();

                // Device values override the track's only when the string is non-empty or the rate
                // is positive; either can be replaced on its own.
                if (outputDevice != null && outputDevice.isMQA() &&
                        !AppConfig.listener.isPurchased())
                {
                    // show original rate from the decoder
                    if (outputDevice.getOriginalSampleRateString() != null && outputDevice.getOriginalSampleRateString().length() > 0)
                        originalSampleRateString = outputDevice.getOriginalSampleRateString();
                    if (outputDevice.getOriginalSampleRate() > 0)
                        originalSampleRate = outputDevice.getOriginalSampleRate();
                }

                // The track's original-rate string is used verbatim, so it carries whatever units
                // it already has.
                if (originalSampleRateString.length() > 0) {
                    mqaString2 = originalSampleRateString;
                    mqaString2 = fileNameToTypeString(service.serviceRef.get(), trackInfo.getFileName()) + ": " + mqaString2;
                    result = mqaString2;
                } else if (originalSampleRate > 0) {
                    mqaString2 = formatKilohertz(originalSampleRate);

                    mqaString2 = fileNameToTypeString(service.serviceRef.get(), trackInfo.getFileName()) + ": " + mqaString2;
                    result = mqaString2;
                } else {
                    result = formatKilohertz(sampleRate);
                    result = fileNameToTypeString(service.serviceRef.get(), trackInfo.getFileName()) + ": " + result;
                }
            } else {
                result = formatKilohertz(originalSampleRate);
                result = fileNameToTypeString(service.serviceRef.get(), trackInfo.getFileName()) + ": " + result;

                if (shuffle) {
                    // outBps carries the rate here (callers pass getDsdRate), e.g. 2822400 gives
                    // "2.8" placed right after the type label.
                    int dsdRate = outBps;
                    String rateMHzString = "" + dsdRate / 1000000;
                    int kHz2 = (dsdRate % 1000000) / 100000;
                    String rateMinorString = "" + kHz2;

                    result = fileNameToTypeString(service.serviceRef.get(), trackInfo.getFileName()) + "" + rateMHzString + "." + rateMinorString + "";
                }
            }

            // Resolution and bitrate follow the rate. For example, 24 and 1411000 give "24bit
            // 1411". A getBitRate below 21000 is omitted, since 20999 / 1000 is 20, which is not
            // above 20.
            int bitRes = trackInfo.getResolution();
            String bitResStr = "";
            if (bitRes > 0) {
                bitResStr = "" + bitRes + "bit";
            }
            int bitRate = trackInfo.getBitRate() / 1000;
            if (bitRate > 20) {
                if (bitResStr.length() > 0)
                    bitResStr = bitResStr + "   ";
                bitResStr = bitResStr + bitRate + "";
            }
            // The two-space separator is added even when both parts are empty.
            result = result + "  " + bitResStr;

            return result;
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in drawSampleRates: " + ex);
        }

        return "";
    }

    /**
     * Refreshes only the format line. A locked service shows the locked text; otherwise the line
     * is rebuilt through buildTrackInfoText, which gives the buffering text while buffering. The
     * contentEquals checks skip setText when the text is unchanged, avoiding redundant relayouts
     * on repeated callbacks.
     */
    @Override
    protected void onBufferingStateChanged() {
        // update buffering state
        if (service == null) return;
        MediaQueue.QueueItem item = service.getCurrentItem();
        if (item != null) {
            ESDTrackInfo trackInfo = item.trackInfo;
            if (trackInfo != null) {
                if (item.model != null) {
                    if (m_format != null) {
                        if (service.getServiceRef() != null &&
                                service.getServiceRef().get() != null &&
                                service.getServiceRef().get().isLocked &&
                                m_sampleRate != null &&
                                !m_sampleRate.getText().toString().contentEquals(service.serviceRef.get().getString(StringIds.locked))) {
                            m_format.setText("");
                            m_sampleRate.setText(service.serviceRef.get().getString(StringIds.locked));
                        } else {
                            String result = buildTrackInfoText(service.getFileSampleRate(), service.isDsdFile(), service.getDsdRate(), trackInfo, service);

                            if (m_sampleRate != null && !m_sampleRate.getText().toString().contentEquals(result))
                                m_sampleRate.setText(result);
                        }

                        // Returning here after a complete item means the locked fallback below
                        // runs only when no such item exists.
                        return;
                    }
                }
            }
        }

        // Without a complete item, only the locked state is reflected; other text is left as it
        // was.
        if (service.getServiceRef() != null &&
                service.getServiceRef().get() != null &&
                service.getServiceRef().get().isLocked &&
                m_sampleRate != null &&
                !m_sampleRate.getText().toString().contentEquals(service.serviceRef.get().getString(StringIds.locked))) {
            m_format.setText("");
            m_sampleRate.setText(service.serviceRef.get().getString(StringIds.locked));
        }
    }

    /**
     * Reloads metadata when the decoder changes. For a device already reporting isMQA the reload
     * is immediate; otherwise it runs 300 ms after the last change, because removeCallbacks drops
     * any pending run first. Without a complete item, animations or a server, it reloads at once.
     */
    @Override
    protected void onDecoderStateChanged() {
        MediaQueue.QueueItem item = service.getCurrentItem();
        if (item != null && item.trackInfo != null && item.model != null && AppConfig.animationsEnabled && service != null && service.getAudioServer() != null) {
            // update MQA state
            handler.removeCallbacks(m_updateDecoderStateRunnable);

            // if it's already an MQA decoder, update it immediately
            if (service.getAudioServer().getCurrentOutputDevice() != null && service.getAudioServer().getCurrentOutputDevice().isMQA())
            {
                onMetaChanged();
            }
            else {
                // otherwise update it after a short delay
                handler.postDelayed(m_updateDecoderStateRunnable, 300);
            }
        } else // update metadata state
            onMetaChanged();
    }

    /**
     * Deferred reload posted by onDecoderStateChanged; exceptions are logged so a failure doesn't
     * crash the handler's thread.
     */
    private final Runnable m_updateDecoderStateRunnable = new Runnable() {
        public void run() {
            try {
                onMetaChanged(); // when decoder state changes -> reload metadata
            }
            catch (Exception ex) {Progress.appendErrorLog("Exception in m_updateDecoderStateRunnable " + ex);}
        }
    };

    /**
     * Reuses the cached rootView across view re-creation and detaches it from its old parent
     * first, since a View can have only one parent and adding it again would throw. It then
     * updates the shared density, binds the views, sets up the switcher factories and animations,
     * installs the gesture handling and, when animations are enabled, the MQA click handlers.
     */
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        else {

            rootView = inflater.inflate(
                    LayoutIds2.miniPlayer, container, false);
        }

        // The density is taken from this fragment's resources so dpToPx matches the current
        // display.
        DisplayMetrics dMetrics = getResources().getDisplayMetrics();
        if (dMetrics != null)
        {
            if (getResources().getDisplayMetrics().density > 0)
                m_pixelDensity = getResources().getDisplayMetrics().density;
        }

        m_playPause = (ImageButton) rootView.findViewById(ViewIds.playPause);
        m_playPause.setEnabled(true);
        m_playPause.setOnClickListener(m_playPauseListener);
        m_title = (TextSwitcher) rootView.findViewById(ViewIds.titleSwitcher);
        m_artist = (TextSwitcher) rootView.findViewById(ViewIds.artistSwitcher);
        m_format = (TextView) rootView.findViewById(ViewIds.formatText);
        m_sampleRate = (TextView) rootView.findViewById(ViewIds.sampleRateText);
        m_albumArt = (ImageView) rootView.findViewById(ViewIds.albumArt);
        m_swipeHint = (LinearLayout) rootView.findViewById(ViewIds.swipeHint);
        m_bottomPanel = (RelativeLayout) rootView.findViewById(ViewIds.mqaPanel);
        m_mqaImage = rootView.findViewById(ViewIds.mqaImage);

        // The TextSwitcher calls this factory for each of its two children. With ScrollTitleText
        // on (the default), each child scrolls as a single-line marquee; setSelected(true) is what
        // lets the marquee run without focus.
        m_title.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView tv = new TextView(getActivity());

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                boolean scrollTitle = sharedPref.getBoolean("ScrollTitleText", true);
                if (scrollTitle) {
                    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);

                    // -1 makes the marquee repeat indefinitely.
                    tv.setMarqueeRepeatLimit(-1);
                    tv.setFocusableInTouchMode(true);
                    tv.setSingleLine(true);
                    tv.setSelected(true);
                }
                else
                    tv.setMaxLines(1);
                return tv;
            }
        });

        // Factory for the text artist
        m_artist.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView tv = new TextView(getActivity());
                tv.setMaxLines(1);
                return tv;
            }
        });

        // Declare the in and out animations and initialize them
        m_title.setInAnimation(getActivity(), AnimResources.slideInAnimRes);
        m_title.setOutAnimation(getActivity(), AnimResources.slideOutAnimRes);
        m_artist.setInAnimation(getActivity(), AnimResources.slideInAnimRes);
        m_artist.setOutAnimation(getActivity(), AnimResources.slideOutAnimRes);

        mDetector = new GestureDetectorCompat(getActivity(), new GestureListener());

        // Hides the soft keyboard, then feeds the event to the gesture detector. Returning true
        // consumes ACTION_DOWN, which is what makes the rest of the gesture reach this listener
        // and thus the detector's fling and tap detection.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Get input manager
                    if (getActivity() != null) {
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                        if (inputManager != null) {
                            if (getView() != null &&
                                    inputManager.isActive())
                                inputManager.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);
                        }
                    }
                }catch (Exception ex) { Logger.logError("Exception in tearing down keyboard");}


                mDetector.onTouchEvent(event);
                return true;
            }
        });

        if (AppConfig.animationsEnabled) {
            // Tapping the MQA image goes straight to startMqaPurchase with the service behind the
            // binder.
            m_mqaImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startMqaPurchase(getActivity(), ((MediaPlaybackService)service.getServiceRef().get()));
                }
            });

            // Tapping the panel computes priceInfo via isDecoderPurchaseNeeded, ignoring its
            // return value, and opens the dialog with the bit-perfect hint; price and purchase
            // button appear only when priceInfo[0] was set.
            m_bottomPanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (service == null || service.getAudioServer() == null)
                            return;

                        OutputDevice dev = service.getAudioServer().getCurrentOutputDevice();
                        if (dev == null)
                            return;

                        boolean[] priceInfo = new boolean[]{false};
                        isDecoderPurchaseNeeded(dev, getContext(), priceInfo);

                        showMqaDialog(priceInfo[0], getActivity(), ((MediaPlaybackService)service.getServiceRef().get()), true);
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in askDecoderPurchase", e, true);
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Once the view exists, it asks the activity to hide the mini player when the full player is
     * expanded; failures are logged.
     */
    public void onViewCreated(View view,
                              Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (ScreenSlidePagerActivity.m_activity != null)
                ScreenSlidePagerActivity.m_activity.hideMiniPlayerIfExpanded();
        }catch (Exception ex) { Progress.logE("onViewCreated MPF", ex); }
    }

    /**
     * Central refresh. While the queue is loading, only the loading text shows. A complete item
     * updates the title, artist and both format lines, the MQA icons and the art-driven colours.
     * Otherwise everything is cleared and a plain background is set. Switcher text is set only
     * when it differs, because TextSwitcher.setText animates a swap even for identical text.
     */
    @Override
    protected void onMetaChanged() {

        if (service == null)
            return;

        // The loading text is written straight onto the current artist view, with no switch
        // animation, and everything else is left as it was.
        if (service.getPlaylist() != null && service.getPlaylist().loadingQueue)
        {
            ((TextView) m_artist.getCurrentView()).setText(getString(StringIds.loadingPlaylist));
            return;
        }

        MediaQueue.QueueItem currentItem = service.getCurrentItem();
        if (currentItem != null) {

            ESDTrackInfo trackInfo = currentItem.trackInfo;
            if (trackInfo != null && currentItem.model != null) {
                // we seem to have a valid file

                if (trackInfo.getStreamTitle() != null && trackInfo.getStreamTitle().length() > 0) {
                    String str = trackInfo.getStreamTitle();
                    if (!((TextView) m_title.getCurrentView()).getText().toString().contentEquals(str)) {
                        m_title.setText(str);
                    }
                } else if (trackInfo.getTitle() != null) {
                    String newTitle = trackInfo.getTitle();
                    // With track numbers enabled, a multi-disc album shows disc 2, track 5 as
                    // "2.5. Title"; otherwise it shows "5. Title".
                    if (TrackListAdapter.isShowTrackNumbers(getActivity()) && trackInfo.getTrackNr() > 0) {
                        if (trackInfo.getDiscNr() > 0 && trackInfo.getESDAlbum()!= null && trackInfo.getESDAlbum().isMultiDisc())
                            newTitle = trackInfo.getDiscNr() + "." + trackInfo.getTrackNr() + ". " + trackInfo.getTitle();
                        else
                            newTitle = trackInfo.getTrackNr() + ". " + trackInfo.getTitle();
                    }
                    if (!((TextView) m_title.getCurrentView()).getText().toString().contentEquals(newTitle)) {
                        m_title.setText(newTitle);
                    }
                }
                if (trackInfo.getArtist() != null && !((TextView) m_artist.getCurrentView()).getText().toString().contentEquals(trackInfo.getArtist()))
                    m_artist.setText(trackInfo.getArtist());

                if (m_format != null) {
                    String result = "";
                    // getDsdMode is the fallback; a present output device's data-format value
                    // replaces it.
                    int bps = service.getDsdMode();
                    if (service.getAudioServer() != null) {
                        OutputDevice device = service.getAudioServer().getCurrentOutputDevice();
                        if (device != null) {
                            bps = device.getAudioDataFormat().getValue();
                        }
                    }
                    // The static AudioServer rate is the output rate, and isDsdFile and
                    // isDsdEncoded fill the shuffle and repeat flags of buildSampleRateText.
                    result = buildSampleRateText(AudioServer.getSampleRate(), service.isDsdFile(), service.isDsdEncoded(), bps, trackInfo, service);

                    if (!m_format.getText().toString().contentEquals(result)) {
                        m_format.setText(result);
                        result = buildSampleRateText(AudioServer.getSampleRate(), service.isDsdFile(), service.isDsdEncoded(), bps, trackInfo, service);
                    }
                    String result2 = "";
                    result2 = buildTrackInfoText(service.getFileSampleRate(), service.isDsdFile(), service.getDsdRate(), trackInfo, service);

                    if (m_sampleRate != null && !m_sampleRate.getText().toString().contentEquals(result2)) {
                        m_sampleRate.setText(result2);
                    }
                }

                // The key combines title and album, so each new track title triggers a fresh art
                // and colour pass even within one album.
                String currentAlbumKey = currentItem.trackInfo.getTitle();
                if (currentItem.trackInfo.getAlbum() != null)
                    currentAlbumKey = currentAlbumKey + currentItem.trackInfo.getAlbum();

                if (AppConfig.animationsEnabled) {
                    // hintTask may be null here, in which case updateMqaIcons only updates the
                    // icons.
                    updateMqaIcons(trackInfo, rootView, service, handler, hintTask);
                }

                if (!m_lastAlbumKey.contentEquals(currentAlbumKey)) {

                    try {
                        m_albumArt.setVisibility(View.VISIBLE);

                        boolean loading = false;
                        Bitmap bm = null;
                        androidx.palette.graphics.Palette palette = null;
                        {
                            // first look for a pre-existing decoded version to save time
                            OneImageCache lru = AppUtils.findDefaultCache(currentItem.trackInfo.getTitle(), currentItem.trackInfo.getAlbum());
                            boolean busy = false;
                            if (lru != null) {
                                bm = lru.findLargerOrScaled(lru.getFullSize(), false);
                                busy = lru.busy.get();
                                palette = lru.getPalette();
                                // When the cache is busy and has no palette yet, this polls up to
                                // 10 times at 50 ms, blocking the calling thread for at most about
                                // 500 ms.
                                if (palette == null && busy) {
                                    for (int i = 0; i < 10; ++i) {
                                        // if it's still busy, we need to wait a bit to get the
                                        // texture
                                        Thread.sleep(50);
                                        if (!lru.busy.get()) {
                                            palette = lru.getPalette();
                                            break;
                                        }
                                    }
                                }
                                loading = lru.loading;

                                // The key is stored only when both bitmap and palette were found.
                                // If there is no cache entry at all the old key stays, so in every
                                // incomplete case the art is looked up again on the next call.
                                if (bm != null && palette != null) {
                                    m_lastAlbumKey = currentItem.trackInfo.getTitle();
                                    if (currentItem.trackInfo.getAlbum() != null)
                                        m_lastAlbumKey = m_lastAlbumKey + currentItem.trackInfo.getAlbum();
                                } else
                                    m_lastAlbumKey = "";
                            }
                        }

                        // Default artwork comes with its own palette and loading flag and never
                        // updates m_lastAlbumKey.
                        if (bm == null)
                        {
                            // fallback to default cache for default album art image
                            OneImageCache defaultCache = AppUtils.getArtCache(getContext());
                            bm = defaultCache.findLargerOrScaled(defaultCache.getFullSize(), false);
                            palette = defaultCache.getPalette();
                            loading = defaultCache.loading;
                        }

                        if (bm != null) {
                            // The cross-fade starts from what is on screen. If the current
                            // drawable is an earlier TransitionDrawable, its layer 1 (the image it
                            // faded to) is reused, which avoids nesting transitions.
                            Drawable existingDrawableTemp = m_albumArt.getDrawable();
                            BitmapDrawable existingDrawable = null;
                            if (existingDrawableTemp instanceof TransitionDrawable)
                                existingDrawable = (BitmapDrawable) ((TransitionDrawable) existingDrawableTemp).getDrawable(1);
                            else if (existingDrawableTemp instanceof BitmapDrawable)
                                existingDrawable = (BitmapDrawable) existingDrawableTemp;
                            Drawable[] arrayDrawable = {existingDrawable, new BitmapDrawable(getResources(), bm)};
                            TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
                            m_albumArt.setImageDrawable(transitionDrawable);
                            transitionDrawable.startTransition(500);

                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            // ColouredBackground2 selects the colour method, defaulting to "0";
                            // while the cache is still loading, "3" forces the default grey
                            // branch.
                            String case2 = sharedPref.getString("ColouredBackground2", "0");

                            TextView connectToAudio = (TextView) rootView.findViewById(ViewIds.sampleRateText);
                            TextView formatV = (TextView) rootView.findViewById(ViewIds.formatText);
                            String method = "0";
                            if (loading)
                                method = "3";
                            else
                                method = case2;
                            if (method.contentEquals("0")) {
                                if (palette != null) {
                                    // Swatch fallback order is vibrant, then dark vibrant, then
                                    // dark muted; if none exist, the black-and-white branch below
                                    // runs.
                                    androidx.palette.graphics.Palette.Swatch swatch = palette.getVibrantSwatch();
                                    if (swatch == null)
                                        swatch = palette.getDarkVibrantSwatch();
                                    if (swatch == null)
                                        swatch = palette.getDarkMutedSwatch();
                                    if (swatch != null) {
                                        // The player background turns transparent first and gets
                                        // the gradient later; if the method returns early below,
                                        // it stays transparent.
                                        ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.playerBackground).setBackgroundColor(Color.TRANSPARENT);
                                        int newBackground = swatch.getRgb();
                                        androidx.palette.graphics.Palette.Swatch darkMuted = palette.getDominantSwatch();
                                        ((TextView) m_title.getCurrentView()).setTextColor(swatch.getTitleTextColor());
                                        ((TextView) m_artist.getCurrentView()).setTextColor(swatch.getTitleTextColor());

                                        ((TextView) m_title.getNextView()).setTextColor(swatch.getTitleTextColor());
                                        ((TextView) m_artist.getNextView()).setTextColor(swatch.getTitleTextColor());

                                        m_format.setTextColor(swatch.getTitleTextColor());
                                        m_sampleRate.setTextColor(swatch.getTitleTextColor());

                                        if (m_bottomPanel != null) {
                                            TextView mqaTextView = m_bottomPanel.findViewById(ViewIds.mqaText);
                                            TextView top1 = m_bottomPanel.findViewById(ViewIds.mqaLine1);
                                            TextView top2 = m_bottomPanel.findViewById(ViewIds.mqaLine2);
                                            if (mqaTextView != null)
                                                mqaTextView.setTextColor(swatch.getTitleTextColor());

                                            if (top1 != null)
                                                top1.setTextColor(swatch.getTitleTextColor());

                                            if (top2 != null)
                                                top2.setTextColor(swatch.getTitleTextColor());
                                        }

                                        if (connectToAudio != null) {
                                            connectToAudio.setTextColor(swatch.getTitleTextColor());

                                            ImageView connectToAudio2 = (ImageView) rootView.findViewById(ViewIds.connectToAudio);
                                            if (connectToAudio2 != null && AppConfig.animationsEnabled) {
                                                // The icon variant follows the brightness of the
                                                // text colour: an HSV value above 0.5 picks the
                                                // light icon, otherwise the dark one.
                                                float[] hsvCurrent = new float[3];
                                                Color.colorToHSV(swatch.getTitleTextColor(), hsvCurrent);
                                                float brightVal = hsvCurrent[2];
                                                if (brightVal > 0.5)
                                                    connectToAudio2.setImageResource(DrawableIds.lightIcon);
                                                else
                                                    connectToAudio2.setImageResource(DrawableIds.darkIcon);
                                            }
                                        }

                                        if (formatV != null) {
                                            formatV.setTextColor(swatch.getTitleTextColor());
                                        }

                                        int startColor = newBackground;

                                        // The gradient's end colour prefers light vibrant, then
                                        // light muted, then the dominant swatch. With none of
                                        // them, the method returns with text colours already
                                        // applied and the root background unchanged.
                                        androidx.palette.graphics.Palette.Swatch muted2 = palette.getLightVibrantSwatch();
                                        if (muted2 == null)
                                            muted2 = palette.getLightMutedSwatch();

                                        if (muted2 != null)
                                            startColor = muted2.getRgb();
                                        else if (darkMuted != null)
                                            startColor = darkMuted.getRgb();
                                        else return;

                                        int[] originalColors = {newBackground, startColor};

                                        // The end colour is darkened to 90 % of its HSV value,
                                        // e.g. a value of 0.8 becomes 0.72, while hue and
                                        // saturation are kept.
                                        float[] hsv = new float[3];
                                        Color.colorToHSV(originalColors[1], hsv);
                                        hsv[2] = (float) (hsv[2] * 0.9); // value component
                                        originalColors[1] = Color.HSVToColor(hsv);

                                        // Two separate gradients are built because a Drawable
                                        // holds one set of bounds and one callback, so one
                                        // instance can't serve two views.
                                        GradientDrawable gradientMiddle = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, originalColors);
                                        gradientMiddle.setCornerRadius(0f);

                                        if (rootView != null) {
                                            rootView.setBackground(gradientMiddle);

                                            GradientDrawable gradientTop = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, originalColors);
                                            gradientTop.setCornerRadius(0f);
                                            ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.playerBackground).setBackground(gradientTop);
                                        }
                                    } else {
                                        // With no usable swatch, both backgrounds turn black and
                                        // text reverts to white, but only while the fragment still
                                        // has a view.
                                        if (getView() != null) {
                                            rootView.setBackgroundColor(Color.BLACK);
                                            ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.playerBackground).setBackgroundColor(Color.BLACK);
                                            resetTextColorsWhite(connectToAudio, formatV);
                                        }
                                    }
                                }
                            } else if (method.contentEquals("2")) {
                                rootView.setBackgroundColor(Color.BLACK);
                                ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.playerBackground).setBackgroundColor(Color.BLACK);

                                if (connectToAudio != null) {
                                    ImageView connectToAudio2 = (ImageView) rootView.findViewById(ViewIds.connectToAudio);
                                    if (connectToAudio2 != null && AppConfig.animationsEnabled)
                                        connectToAudio2.setImageResource(DrawableIds.lightIcon);
                                }
                            } else {
                                // default
                                rootView.setBackgroundColor(Color.rgb(32, 33, 37));
                                ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.playerBackground).setBackgroundColor(Color.rgb(32, 33, 37));

                                resetTextColorsWhite(connectToAudio, formatV);
                            }
                        }
                    } catch (Exception ex) {
                        Logger.logError("Error getting album art in onMetaChanged MiniPlayer! "+ex);
                    }
                }
                return;
            }
        }

        // No complete item: all text is cleared, the art hidden and the key reset so the next
        // valid track loads its art.
        m_title.setText("");
        m_artist.setText("");
        m_format.setText("");
        m_sampleRate.setText("");
        m_albumArt.setVisibility(View.INVISIBLE);
        m_lastAlbumKey = "";

        try {
            ImageView connectToAudio = (ImageView) rootView.findViewById(ViewIds.connectToAudio);
            ImageView mqaIcon = (ImageView) rootView.findViewById(ViewIds.mqaIcon);
            connectToAudio.setVisibility(View.GONE);
            mqaIcon.setVisibility(View.GONE);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            String case2 = sharedPref.getString("ColouredBackground2", "0");
            // Here "1" selects the dark grey and every other value, including "0", selects black.
            if (case2.contentEquals("1")) {
                rootView.setBackgroundColor(Color.rgb(32,33,37));
                ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.playerBackground).setBackgroundColor(Color.rgb(32,33,37));
            }
            else
            {
                rootView.setBackgroundColor(Color.BLACK);
                ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.playerBackground).setBackgroundColor(Color.BLACK);
            }
        }catch (Exception ex) { Logger.logError("Exception in setting bg color"); }
    }

    /**
     * Shows the pause icon while the engine plays and the play icon otherwise; unbound means no
     * change.
     */
    @Override
    protected void onPlayStateChanged() {
        if (service == null)
            return;

        if (service.isEnginePlaying())
            m_playPause.setImageResource(DrawableIds.pauseIcon);
        else m_playPause.setImageResource(DrawableIds.playIcon);
    }

    /**
     * Refreshes the button and metadata as soon as the binder arrives, then creates the hint
     * runnable once with the views found in onCreateView.
     */
    @Override
    protected void onServiceBound() {
        onPlayStateChanged();
        onMetaChanged();
        // Show swipe hint to user
        if (hintTask == null && AppConfig.animationsEnabled)
            hintTask = new SwipeHintRunnable(m_swipeHint, m_bottomPanel, m_mqaImage, this, service, handler);
    }

    @Override
    protected void onServiceUnbound() {
        // Clearing the task stops updateMqaIcons from scheduling hints while unbound.
        hintTask = null;
    }

    /**
     * Swipe-hint layout found in onCreateView and handed to SwipeHintRunnable, which fades it in
     * and out.
     */
    private LinearLayout m_swipeHint;

    /**
     * Translates gestures on the mini player: fast horizontal flings change tracks and a single
     * tap expands the bottom sheet.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            try{
            if (service == null)
                return false;

            // Only flings faster horizontally than vertically count, and only beyond 2000 pixels
            // per second in either direction; slower ones return false.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                // horizontal swipe is more wide than vertical swipe
                if (velocityX > 2000) {
                    // A rightward fling restarts the track when the position is at least 5000, and
                    // moves to the previous track below that.
                    if (service.getPlaybackPosition() < 5000) {
                        service.playPreviousTrack();
                    } else {
                        service.seekTo(0); // start
                    }
                    return true;
                }
                if (velocityX < -2000) {
                    service.playNextTrack();
                    return true;
                }
            }
             }catch (Exception e) {
                 // Errors from the service calls are shown in the error dialog, and the fling
                 // reports false.
                 ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onFling MiniPlayer", e, true);
             }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            try{
                if (service != null && getActivity() != null) {
                    try {
                        // Get input manager
                        if (getActivity() != null) {
                            // The keyboard is hidden before expanding so it doesn't cover the full
                            // player.
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);

                            if (inputManager != null) {
                                if (getView() != null &&
                                        inputManager.isActive())
                                    inputManager.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);
                            }
                        }
                    } catch (Exception ex) {
                        Logger.logError("Exception in tearing down keyboard");
                    }

                    if (ScreenSlidePagerActivity.m_activity != null) {
                        BottomSheetBehavior bbeh = BottomSheetBehavior.from(ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.bottomSheet));
                        // State 3 is BottomSheetBehavior.STATE_EXPANDED, which opens the full
                        // player sheet.
                        bbeh.setState(3);
                    }
                    // The tap counts as handled only when a service and activity exist; otherwise
                    // it returns false.
                    return true;
                }
            }catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onSingleTapUp MiniPlayer", ex, true);
            }

            return false;
        }
    }

    /**
     * Handler bound to the Looper of the thread that constructs the fragment. It is shared by the
     * decoder-state debounce, the hint runnable and the postings from updateMqaIcons.
     */
    private final Handler handler = new Handler();

}
