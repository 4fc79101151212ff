/*
 * Draws a six-section parametric equalizer panel over a spectrum analyzer and keeps its controls
 * in step with the insert's parameters 0 to 41. Parameters 0 to 35 are six groups of six, one
 * group per section, with slots for frequency, gain, enabled, Q, type and stereo mode at offsets 0
 * to 5. Parameters 36 to 41 hold analyzer mode, stereo width, output gain, analyzer speed,
 * spectrum range and the selected section. onLayoutChanged builds every control once, and their
 * listeners push edits into the curve through the setBand helpers; the curve's finished callback
 * also writes the new normalized value back to the insert. syncControlsFromInsert works in the
 * opposite direction and refills all controls after a reset or a preset load. A Handler loop
 * started by startMetering polls the insert for spectrum blocks.
 */
package com.talridex.usbaudioplayershared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talridex.usbplayernative.DoubleVector;
import com.talridex.usbplayernative.Insert;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.talridex.usbplayernative.ParmVector;
import com.talridex.usbplayernative.eXtreamInsert;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

/**
 * Parametric EQ viewer with six sections and a spectrum analyzer
 */
public class TB_EQViewer extends AdvancedGraphicsViewer {

    /**
     * Set during onLayoutChanged when the computed scale is below 0.8; it selects the smaller
     * background and the shorter graph rectangle.
     */
    private boolean smallLayout = false; // use the small layout?

    /**
     * Offset in pixels of the lower control row below offsetY; layout replaces it with dpToPx(434)
     * or dpToPx(358), so this literal only applies before that.
     */
    int panelHeight = 434;

    /**
     * Last position seen by the touch listener, in view coordinates; -1 means no touch is in
     * progress, and a move event at an unchanged position is not forwarded.
     */
    int lastTouchX = -1;
    int lastTouchY = -1;

    /**
     * Set between a first-finger down that is not a double tap and the next up; move events are
     * passed on only while it is true.
     */
    boolean touchActive = false;

    /**
     * Guards onLayoutChanged so the controls are created only once per view.
     */
    boolean initialized = false;

    // The view size at the first layout; only stored.
    int imageWidth, imageHeight;

    /**
     * Told which section changed after an edit, or -1 after a reset or a full preset load; may
     * stay null.
     */
    OnTrackClickListener updateCallback = null;

    ToolbarOptionMenu stereoModeList, sectionList, analyzerModeList, speedList;

    final static int GRAY_COLOR = Color.rgb(140, 140, 140);
    /**
     * Created on the constructing thread, so the long-press and metering runnables run on that
     * thread's looper.
     */
    private Handler handler = new Handler();

    EnvelopeGraphView spectrumView;
    EqCurveView eqGraph;

    /**
     * Time of the previous first-finger down, compared with the next one to detect a double tap
     * within 500 ms.
     */
    private long lastTapTime; // used for double tap

    /**
     * selectSection binds the first three knobs to the selected section's parameters;
     * stereoWidthKnob, outputGainKnob and spectrumRangeKnob stay on parameters 37, 38 and 40.
     */
    EqBandView lowBandKnob, midBandKnob, highBandKnob, stereoWidthKnob, outputGainKnob, spectrumRangeKnob;
    ToolbarOptionMenu bandTypeList;

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs   Attribute set
     */
    public TB_EQViewer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This viewer works on index 0, while the ten-band presets use the audio server's insert
        // at index 2.
        insertIndex = 0;

        initTouchHandling();

        // With scoped storage, presets go to a TBEQPresets folder in the app-private area;
        // otherwise they go to UAPP/TBEQPresets under external storage. The path stays fixed for
        // the life of the view.
        if (MediaPlaybackService.isScopedStorage())
            presetDirectory = new File(MediaPlaybackService.getAppSpecificPrivateFolder(context), "TBEQPresets").getAbsolutePath();
        else
            presetDirectory = Environment.getExternalStorageDirectory().getPath() + "/UAPP/TBEQPresets";
    }

    /**
     * Save current preset
     *
     * @param name     Name of preset
     * @param tenband  10-band EQ?
     */
    final void savePreset(String name, boolean tenband) {

        // There are two catch levels. Failures while reading parameters or writing the file show
        // an exception dialog, and anything thrown outside that, including from the dialog call
        // itself, is only logged.
        try {
            Vector<Float> v = new Vector<Float>();

            try {
                Insert insert = this.getInsert();

                // Ten-band presets read the server's insert at index 2 instead of this viewer's
                // insert. Without a running audio server the user gets an error dialog and nothing
                // is written.
                if (tenband) {
                    if (serviceConnection != null && serviceConnection.getAudioServer() != null && serviceConnection.getAudioServer().isRunning()) {
                        final int insertIndexTBEQ = 2;
                        insert = serviceConnection.getAudioServer().getInsert(insertIndexTBEQ);
                    } else {
                        ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity, "Error storing preset!");
                        return;
                    }
                }

                ParmVector vec = insert.getParms();

                // Stores normalized values, one per parameter in insert order, so loading restores
                // them by index; showLoadPresetDialog expects exactly 42 values for a non-ten-band
                // preset.
                for (int i = 0; i < vec.size(); i++)
                    v.add((float) vec.get(i).getValueNormalized());

                LabeledFloatList preset = new LabeledFloatList(name, v, tenband);

                // Store snapshot using standard function
                File folder = PresetFiles.getPresetFolder(getContext(), presetDirectory);
                // When no preset folder is available the save is skipped without a message.
                // Otherwise the file is the preset name plus .xml, the same name deletePreset
                // removes.
                if (folder != null) {
                    File f = new File(folder, name + ".xml");
                    PresetFiles.savePreset(f.getAbsolutePath(), preset);
                }
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in saveIt", e, true);


            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception " + e.getMessage());
        }
    }

    /**
     * Set state of a band
     *
     * @param insert Insert
     * @param x      X value
     * @param p      Parameter index
     */
    private void setBandEnabled(Insert insert, boolean x, int p) {
        // p is the section's enabled slot (offset 2), so p / 6 is the section; for example p = 14
        // gives section 2. The curve stores 1 or 0 for it and selects that section's point.
        if (eqGraph != null) {
            int band = p / 6;
            eqGraph.setBandEnabled(band, x);
            eqGraph.setValueById(p, x ? 1.0f : 0.0f);
            eqGraph.selectPoint(band);
            eqGraph.invalidateZoomedArea();
        }
    }

    /**
     * Set band frequency
     *
     * @param insert Insert
     * @param x      X value (normalized)
     * @param p      Parameter index
     */
    private void setBandFrequency(Insert insert, double x, int p) {
        // Maps the normalized value through a cube, v = min + (max - min) * x³, which gives finer
        // steps at the low end; with a range of 0 to 1000, x = 0.5 gives 125. If the call leaves
        // the arrays untouched, the range stays 0 to 1.
        if (eqGraph != null) {
            float[] min = new float[]{0};
            float[] max = new float[]{1};
            insert.getParameterMinMaxFloat(p, min, max);

            double v = min[0] + (max[0] - min[0]) * Math.pow(x, 3.0);

            eqGraph.setBandFrequency(p / 6, (float)v);
            eqGraph.setValueById(p, (float)v);
            eqGraph.invalidateZoomedArea();
        }
    }

    /**
     * Set band gain
     *
     * @param insert Insert
     * @param x      X value (normalized)
     * @param p      Parameter index
     */
    private void setBandGain(Insert insert, double x, int p) {
        // Linear mapping, v = min + x * (max - min); with a range of -20 to 20, x = 0.5 gives 0
        // and x = 0.75 gives 10.
        if (eqGraph != null) {
            float[] min = new float[]{0};
            float[] max = new float[]{1};
            this.getInsert().getParameterMinMaxFloat(p, min, max);

            double v = min[0] + x * (max[0] - min[0]);

            eqGraph.setBandGain(p / 6, (float)v);
            eqGraph.setValueById(p, (float)v);
            eqGraph.invalidateZoomedArea();
        }
    }

    /**
     * Set band Q
     *
     * @param insert Insert
     * @param x      X value (normalized)
     * @param p      Parameter index
     */
    private void setBandQ(Insert insert, double x, int p) {
        // Uses the same cubic mapping as the frequency; with a range of 0.1 to 10, x = 0.5 gives
        // 0.1 + 9.9 * 0.125 ≈ 1.34.
        if (eqGraph != null) {
            float[] min = new float[]{0};
            float[] max = new float[]{1};

            this.getInsert().getParameterMinMaxFloat(p, min, max);
            double v = min[0] + (max[0] - min[0]) * Math.pow(x, 3);

            eqGraph.setBandQ(p / 6, (float)v);
            eqGraph.setValueById(p, (float)v);
            eqGraph.invalidateZoomedArea();
        }
    }

    /**
     * Set output gain
     *
     * @param insert Insert
     * @param x      X value (normalized)
     */
    private void setOutputGain(Insert insert, double x) {
        // Output gain is parameter 38 with a linear mapping, and the result goes to
        // setGainPercent; the x = 1.0 written by resetToDefaults gives the top of the range.
        if (eqGraph != null) {
            float[] min = new float[]{0};
            float[] max = new float[]{1};

            this.getInsert().getParameterMinMaxFloat(38, min, max);
            double v = min[0] + x * (max[0] - min[0]);


            eqGraph.setGainPercent((float)v);
            eqGraph.invalidateZoomedArea();
        }
    }

    /**
     * Set band type
     *
     * @param insert Insert
     * @param x      X value
     * @param p      Parameter index
     */
    private void setBandType(Insert insert, int x, int p) {
        // x is a position in the band-type list built in onLayoutChanged, from 0 (Low cut) to 14
        // (High cut 1); only the curve is updated here.
        if (eqGraph != null) {
            int band = p / 6;

            eqGraph.setBandType(band, x);
            eqGraph.invalidateZoomedArea();
        }
    }

    /**
     * First-finger down position in view coordinates, which the long-press runnable reuses.
     */
    int downX = 0;
    int downY = 0;
    /**
     * Milliseconds a press must be held on a curve point before it counts as a tap.
     */
    private final long longPressDelay = 2000;
    private boolean longPressPending = false;
    /**
     * Pixel slop before a move cancels the pending long press; the horizontal limit is touchSlop2
     * and the vertical limit is twice that. initTouchHandling replaces the 4 with dpToPx(5).
     */
    int touchSlop2 = 4;

    // A long press that did not move too far is handled as a tap
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // An up event or a move past the slop clears longPressPending, and an up also removes
            // the callback, so only a press that is held still reaches onTap.
            if (longPressPending) {
                try {
                    onTap(downX, downY);
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in mUpdateTimeTask", e, true);
                }
            }
        }
    };

    /**
     * Initialize touch handling
     */
    private void initTouchHandling() {

        touchSlop2 = dpToPx(5);

        // initialize the onTouchListener
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    int action = event.getActionMasked();
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Extra fingers send ACTION_POINTER_DOWN, which matches no branch and is
                    // returned unhandled.
                    if (action == MotionEvent.ACTION_DOWN && event.getActionIndex() == 0) {
                        downX = x;
                        downY = y;
                        lastTouchX = x;
                        lastTouchY = y;

                        // Two downs less than 500 ms apart count as a double tap: onTap runs at
                        // once and no drag or long-press tracking starts. lastTapTime is updated
                        // either way, so a third quick down also counts as a tap.
                        long interval = System.currentTimeMillis() - lastTapTime;
                        lastTapTime = System.currentTimeMillis();

                        if (interval < 500) {
                            onTap(downX, downY);
                            return true;
                        } else {
                            touchActive = true;
                            longPressPending = true;
                            handler.removeCallbacks(longPressRunnable);

                            // The hit test needs image coordinates, but onTouchDown below still
                            // gets the raw downX and downY.
                            Point p = toImageCoords(x, y);
                            x = p.x;
                            y = p.y;

                            // The long-press timer only starts when the curve reports a hit at the
                            // press point; a press held anywhere else never becomes a tap.
                            boolean touchLongPressEnabled = eqGraph.hitTest(x, y);
                            if (touchLongPressEnabled)
                                handler.postDelayed(longPressRunnable, longPressDelay);

                            onTouchDown(downX, downY, event.getEventTime(), event);
                            return true;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE && touchActive) {
                        // cancel long press if we move too much
                        if (longPressPending) {
                            // If touchSlop2 is 10, moving 11 px sideways cancels the long press,
                            // while moving up to 20 px vertically does not.
                            if (Math.abs(x - downX) > touchSlop2 || Math.abs(y - downY) > touchSlop2*2)
                                longPressPending = false;
                        }

                        // Moves without a position change are returned unhandled and not
                        // forwarded, so onTouchMove only sees real motion; both sides are in view
                        // coordinates because this branch converts nothing.
                        if (x == lastTouchX && y == lastTouchY) {
                            return false;
                        } else {
                            lastTouchX = x;
                            lastTouchY = y;
                            return onTouchMove(x, y, event.getEventTime(), event);
                        }
                    } else if (action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_POINTER_UP) {

                        // Any finger lifting, including a secondary one, ends the whole gesture
                        // and cancels the pending long press.
                        touchActive = false;
                        longPressPending = false;
                        lastTouchX = -1;
                        lastTouchY = -1;
                        handler.removeCallbacks(longPressRunnable);

                        onTouchUp(x, y, event.getEventTime(), event);
                        return true;
                    }
                } catch (Exception e) {
                }
                // Reached for unmatched actions, such as a pointer down or a move with no active
                // touch, and after any exception the empty catch swallowed.
                return false;
            }
        });

    }

    /**
     * Select a section
     *
     * @param newSection New section number
     */
    private void selectSection(int newSection) {

        // Rebinds the lower-row controls to the section's slots at offsets 4, 0, 1, 3 and 5; for
        // section 2 these are type 16, frequency 12, gain 13, Q 15 and stereo mode 17. The
        // controls must already exist, and newSection also indexes TRACE_COLORS.
        bandTypeList.setParameterIndex(newSection * 6 + 4);
        lowBandKnob.setBandIndex(newSection * 6);
        midBandKnob.setBandIndex(newSection * 6 + 1);
        highBandKnob.setBandIndex(newSection * 6 + 3);
        stereoModeList.setParameterIndex(newSection * 6 + 5);

        applyTraceColor(newSection);

        invalidate();
    }

    /**
     * Adjust panel height so that it will be displayed correctly
     */
    private void adjustPanelHeight() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // drawnHeight comes from the superclass. The layout height is only rewritten when
        // drawnHeight is positive and differs, so repeat calls request no further layout.
        if (lp.height != drawnHeight && drawnHeight > 0) {
            lp.height = drawnHeight;

            this.setLayoutParams(lp);
            requestLayout();
        }
    }

    /**
     * Update colors of toolbar labels that correspond to the selected trace
     *
     * @param traceNumber Selected trace number
     */
    private void applyTraceColor(int traceNumber)
    {
        // traceNumber indexes TRACE_COLORS directly, so a value outside that array throws; each
        // control is null-checked on its own.
        int c = PlotView.TRACE_COLORS[traceNumber];

        if(sectionList != null) sectionList.setColor(c);
        if(lowBandKnob != null) lowBandKnob.setColor(c);
        if(midBandKnob != null) midBandKnob.setColor(c);
        if(highBandKnob != null) highBandKnob.setColor(c);
        if(bandTypeList != null) bandTypeList.setColor(c);
        if(stereoModeList != null) stereoModeList.setColor(c);
    }

    /**
     * @param topIndex
     * (0: none, 1: Left+right, 2: left/right difference, 3: side/mid)
     */
    private void setAnalyzerMode(int topIndex) {
        // Mode 0 hides the spectrum. Mode 1 sets -80..0 with baseline -80, and mode 2 sets -40..40
        // with baseline 0. Any other value, including 3, uses -40..40 with baseline -80.
        // syncControlsFromInsert derives the mode as (int)(x * 3 + 0.5), so x = 0.34 gives 1.
        if (topIndex == 0) {
            spectrumView.setCurveEnabled(false);
            spectrumView.setVisible(false);
        } else if (topIndex == 1) {
            spectrumView.setYRange(-80, 0);
            spectrumView.setYStep(20);
            spectrumView.setBaseline(-80);
            spectrumView.setVisible(true);
            spectrumView.setCurveEnabled(true);
        } else if (topIndex == 2) {
            spectrumView.setYRange(-40, 40);
            spectrumView.setYStep(20);
            spectrumView.setBaseline(0);
            spectrumView.setVisible(true);
            spectrumView.setCurveEnabled(true);
        } else {
            spectrumView.setYRange(-40, 40);
            spectrumView.setYStep(20);
            spectrumView.setBaseline(-80);
            spectrumView.setVisible(true);
            spectrumView.setCurveEnabled(true);
        }
    }


    /**
     * Purchase prompt
     *
     * @param s     PC identifier
     */
    private void showPurchasePrompt(final String s) {
        // An already-licensed user only sees a notice. Otherwise, if the service's price map has
        // an entry for s, the price is appended to the purchase text.
        if (AppConfig.listener.isLicensed())
            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, getContext().getString(StringIds.alreadyLicensedTitle),
                    getContext().getString(StringIds.alreadyLicensedMessage));
        else {
            String message = getContext().getString(StringIds.purchaseMessage);

            Map<String, String> priceMap = serviceConnection.serviceRef.get().getPriceMap();
            if (priceMap != null && priceMap.containsKey(s)) {
                String prices = priceMap.get(s);
                message += "\n\nPrice: " + prices;
            }
            // Both answers show the activation info once under the key ToggleTBEQ, the same key
            // activateInsert uses; only onFailure starts the purchase for s first.
            ErrorReporter.askQuestionWithLinks(getContext(), message,
                    getContext().getString(StringIds.purchaseButton), getContext().getString(StringIds.purchaseDeclineButton),
                    new PlaybackListener() {
                        @Override
                        public void onReady() {
                            try {
                                ErrorReporter
                                        .showTextBlockOnce(ScreenSlidePagerActivity.m_activity,
                                                "ToggleTBEQ", getResources().getString(
                                                        StringIds.activationInfo));
                            } catch (Exception e) {
                                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in askPurchase negative", e, true);
                            }
                        }

                        @Override
                        public void onFailure() {
                            try {
                                AppConfig.listener.purchase(ScreenSlidePagerActivity.m_activity, s);
                                ErrorReporter
                                        .showTextBlockOnce(ScreenSlidePagerActivity.m_activity,
                                                "ToggleTBEQ", getResources().getString(
                                                        StringIds.activationInfo));
                            } catch (Exception e) {
                                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in askPurchase positive", e, true);
                            }
                        }
                    });
        }
    }

    /**
     * Activate Insert
     */
    void activateInsert()
    {
        // check if a particular talriDex insert is being used
        if (serviceConnection != null) {
            // Only an insert that casts to eXtreamInsert and reports a non-empty PC is handled.
            // isReadable(PC) then chooses between the activation info and the purchase prompt.
            eXtreamInsert exInsert = NativeProviderFactory.castToEXtreamInsert(this.getInsert());
            if (exInsert != null) {
                String PC = exInsert.getPC();

                if (PC.length() > 0)
                {
                    if (exInsert.isReadable(PC)) {
                        ErrorReporter.showTextBlockOnce(ScreenSlidePagerActivity.m_activity, "ToggleTBEQ",
                                getResources().getString(StringIds.activationInfo));
                    } else
                        showPurchasePrompt(PC);
                }
            }
        }
    }

    /**
     * Delete a preset
     *
     */
    public void deletePreset() {
        // The preset list is read from disk when the dialog opens, and the inner callbacks pick
        // item i from this snapshot v.
        final Vector<LabeledFloatList> v = PresetFiles.loadPresets(presetDirectory);

        if (v != null && v.size() > 0) {
            CharSequence[] items = new CharSequence[v.size()];
            for (int n = 0; n < v.size(); n++)
                items[n] = v.get(n).getName();

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(StringIds.presetListTitle));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    if (i >= 0) {
                        try {
                            // Confirmation goes through askQuestionWithLinks; the file is removed
                            // in onFailure and onReady does nothing, the same placement the
                            // purchase prompt uses for its action.
                            ErrorReporter.askQuestionWithLinks(getContext(), getResources().getString(StringIds.deletePresetQuestion)
                                            + " " + v.get(i).getName() + "?", getResources().getString(android.R.string.ok),
                                    getResources().getString(android.R.string.cancel), new PlaybackListener() {
                                        @Override
                                        public void onReady() {
                                        }

                                        @Override
                                        public void onFailure() {
                                            try {
                                                Progress.appendErrorLog("Confirmed to delete preset " + v.get(i).getName());
                                                // The file name is rebuilt as folder plus preset
                                                // name plus .xml, as in savePreset; a failed delete
                                                // is only logged and the user sees no message.
                                                File f = new File(PresetFiles.getPresetFolder(getContext(), presetDirectory), v.get(i).getName() + ".xml");

                                                boolean deleted = f.delete();

                                                if (!deleted)
                                                    Progress.appendErrorLog("Error deleting file " + v.get(i).getName() + ".xml, f = " + f.getAbsolutePath());

                                            } catch (Exception e) {
                                                Progress.appendErrorLog("Exception " + e.getMessage());
                                            }
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in deletePreset", e, true);
                        }
                    }
                }
            });
            AlertDialog choose = builder.create();
            choose.show();
        } else
            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, getResources().getString(StringIds.noPresetsMessage));
    }

    /**
     * Reset to default values
     */
    public void resetToDefaults() {
        // Writes a fixed normalized value to each of parameters 0 to 41. Every section gets gain
        // 0.5, the midpoint of the linear gain range, and gets 0 in its enabled slot (read back as
        // disabled) and its stereo-mode slot. Parameter 36 = 0 turns the analyzer off, 38 = 1.0
        // puts output gain at its maximum, and 41 = 0 selects Section 1.
        ParmVector vec = this.getInsert().getParms();

        vec.get(0).setValueAndFlag(0.17622837099634964, true);
        vec.get(1).setValueAndFlag(0.5, true);
        vec.get(2).setValueAndFlag(0.0, true);
        vec.get(3).setValueAndFlag(0.3943452586967191, true);
        vec.get(4).setValueAndFlag(0.0714285746216774, true);
        vec.get(5).setValueAndFlag(0.0, true);
        vec.get(6).setValueAndFlag(0.2271992554743244, true);
        vec.get(7).setValueAndFlag(0.5, true);
        vec.get(8).setValueAndFlag(0.0, true);
        vec.get(9).setValueAndFlag(0.3943452586967191, true);
        vec.get(10).setValueAndFlag(0.2142857164144516, true);
        vec.get(11).setValueAndFlag(0.0, true);
        vec.get(12).setValueAndFlag(0.28939901264745516, true);
        vec.get(13).setValueAndFlag(0.5, true);
        vec.get(14).setValueAndFlag(0.0, true);
        vec.get(15).setValueAndFlag(0.3943452586967191, true);
        vec.get(16).setValueAndFlag(0.2142857164144516, true);
        vec.get(17).setValueAndFlag(0.0, true);
        vec.get(18).setValueAndFlag(0.36656979175829335, true);
        vec.get(19).setValueAndFlag(0.5, true);
        vec.get(20).setValueAndFlag(0.0, true);
        vec.get(21).setValueAndFlag(0.3943452586967191, true);
        vec.get(22).setValueAndFlag(0.2142857164144516, true);
        vec.get(23).setValueAndFlag(0.0, true);
        vec.get(24).setValueAndFlag(0.463067594674531, true);
        vec.get(25).setValueAndFlag(0.5, true);
        vec.get(26).setValueAndFlag(0.0, true);
        vec.get(27).setValueAndFlag(0.3943452586967191, true);
        vec.get(28).setValueAndFlag(0.2142857164144516, true);
        vec.get(29).setValueAndFlag(0.0, true);
        vec.get(30).setValueAndFlag(0.5841932648316518, true);
        vec.get(31).setValueAndFlag(0.5, true);
        vec.get(32).setValueAndFlag(0.0, true);
        vec.get(33).setValueAndFlag(0.3943452586967191, true);
        vec.get(34).setValueAndFlag(0.2857142984867096, true);
        vec.get(35).setValueAndFlag(0.0, true);
        vec.get(36).setValueAndFlag(0.0, true);
        vec.get(37).setValueAndFlag(0.5, true);
        vec.get(38).setValueAndFlag(1.0, true);
        vec.get(39).setValueAndFlag(0.3333333432674408, true);
        vec.get(40).setValueAndFlag(0.05000000074505806, true);
        vec.get(41).setValueAndFlag(0.0, true);

        // The insert changed behind the controls, so they are refilled from it, and listeners get
        // -1 instead of a single section.
        this.syncControlsFromInsert(this.getInsert());

        if (updateCallback != null)
            updateCallback.onPositionChanged(-1);

        invalidate();
    }

    /**
     * Show dialog to save a preset
     *
     * @param tenBand 10-band EQ?
     */
    public void showSavePresetDialog(final boolean tenBand) {

        // Item 0 is the new-preset entry and items 1..n are the existing presets, which
        // PresetSaveListener maps back with i - 1; picking an existing name saves again under that
        // name.
        final Vector<LabeledFloatList> v = PresetFiles.loadPresets(presetDirectory);

        CharSequence[] items = new CharSequence[v.size() + 1];
        items[0] = getResources().getString(StringIds.newPresetItem);
        for (int n = 0; n < v.size(); n++)
            items[n + 1] = v.get(n).getName();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(StringIds.presetListTitle));
        builder.setItems(items, new PresetSaveListener(this, tenBand, v));
        AlertDialog choose = builder.create();
        choose.show();

    }

    /**
     * Show dialog to load a preset
     *
     * @param callback Callback to report selection
     */
    public void showLoadPresetDialog(final ValueChangeListener callback) {
        // An empty or unreadable folder shows a toast instead of the dialog.
        final Vector<LabeledFloatList> v = PresetFiles.loadPresets(presetDirectory);

        if (v != null && v.size() > 0) {
            CharSequence[] items = new CharSequence[v.size()];
            for (int n = 0; n < v.size(); n++)
                items[n] = v.get(n).getName();

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(StringIds.presetListTitle));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    try {
                        Insert insert = getInsert();

                        if (insert == null)
                            return;

                        // The list is read again at click time and indexed by i, so it matches the
                        // shown items only while the folder is unchanged since the dialog opened.
                        LabeledFloatList p = PresetFiles.loadPresets(presetDirectory).get(i);
                        if (p == null) {
                            Logger.logError("Preset was not found!");
                        } else {
                            Vector<Float> vals = p.getValues();
                            if (vals == null)
                                Logger.logError("Values vector is null!");
                            else {
                                insert = getInsert();

                                if (insert == null)
                                    return;

                                // Ten-band presets go to the server's insert at index 2. A
                                // non-ten-band preset must hold exactly 42 values, or it is
                                // rejected with a log entry.
                                if (p.isTenBand() && serviceConnection != null && serviceConnection.getAudioServer() != null) {
                                    final int insertIndexTBEQ = 2;
                                    insert = serviceConnection.getAudioServer().getInsert(insertIndexTBEQ);

                                } else if (!p.isTenBand() && vals.size()!= 42)
                                {
                                    Progress.appendErrorLog("Failure in ShowPresets TBEQ. tenband = " + p.isTenBand()
                                            + ", vals = " + vals.size());
                                    return;
                                }

                                ParmVector vec = insert.getParms();

                                // A size mismatch logs both value lists for diagnosis, but the
                                // copy below still runs over every value of the preset.
                                if (vec.size() != vals.size())
                                {
                                    Progress.appendErrorLog("P values = " + vals.size() + ", vec size = " + vec.size() + ", p.isTenBand() = " + p.isTenBand());
                                    for (int n = 0; n < vals.size(); n++)
                                        Progress.appendErrorLog("  p" + n + " = " + vals.get(n));
                                    for (int n = 0; n < vec.size(); n++)
                                        Progress.appendErrorLog("  i" + n + " = " + vec.get(n));
                                }
                                for (int n = 0; n < vals.size(); n++) {
                                    vec.get(n).setValueAndFlag(vals.get(n), true);
                                }

                                // The controls only show this viewer's own insert, so they are
                                // resynced only for non-ten-band presets; the callback gets the
                                // loaded preset in both cases.
                                if (!p.isTenBand()) {
                                    syncControlsFromInsert(insert);

                                    if (updateCallback != null)
                                        updateCallback.onPositionChanged(-1);

                                    invalidate();
                                }

                                if (callback != null)
                                    callback.onValueChanged(p);
                            }
                        }

                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in showPresets", e, true);
                    }

                }
            });
            AlertDialog choose = builder.create();
            choose.show();
        } else
            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, getResources().getString(StringIds.noPresetsMessage));

    }

    /**
     * Set once in the constructor from the storage mode.
     */
    final String presetDirectory;

    /**
     * Enable metering
     */
    public void startMetering() {
        // Removing any queued run first keeps one polling chain no matter how often this is
        // called; the first poll comes after 100 ms.
        handler.removeCallbacks(m_updateMetersRunnable);
        handler.postDelayed(m_updateMetersRunnable, 100);
    }

    private Runnable m_updateMetersRunnable = new Runnable() {
        public void run() {
            try {
                // While the view is not ready, the runnable returns without reposting, so polling
                // stops until startMetering is called again.
                if (TB_EQViewer.this.ready) {

                    // Polls every 100 ms only while the service exists, is not paused, is not
                    // flagged isActive and an insert exists. Otherwise it retries every 200 ms, or
                    // stops when there is no insert.
                    if (serviceConnection != null &&
                            serviceConnection.getServiceRef() != null &&
                            serviceConnection.getServiceRef().get() != null &&
                            !serviceConnection.getServiceRef().get().paused &&
                            getInsert() != null &&
                            !serviceConnection.getServiceRef().get().isActive) {

                        final long tNow = System.currentTimeMillis();

                        if (serviceConnection.isEnginePlaying()) {

                            if (spectrumView != null) {
                                spectrumView.updateAt(tNow);
                            }

                            DoubleVector oV = getInsert().getOtherValues();

                            // When the first of the insert's other values exceeds 0.5, the
                            // spectrum is skipped and the demo toast may appear. lastDemoTime is
                            // refreshed on every flagged tick, so with 100 ms ticks the toast only
                            // shows at the start of a flagged stretch, or again after more than 55
                            // s without the flag.
                            if (oV.get(0) > 0.5) {
                                if (System.currentTimeMillis() - lastDemoTime > 55 * 1000)
                                {
                                    ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Demo limit: one minute of processing per playback!");
                                }
                                lastDemoTime = System.currentTimeMillis();
                            } else {
                                // Spectrum data is fetched only when the analyzer-mode parameter
                                // is not off, that is, normalized at least 0.01.
                                if (getInsert().getParms().get(36).getValueNormalized() >= 0.01f && spectrumView != null) {

                                    // rawBuffer holds 2051 floats: element 0 is a size, element 1
                                    // the bin count, and the two 1024-value blocks start at 3 and
                                    // 1027. A size of 0 leaves the previous spectrum data in
                                    // place.
                                    getInsert().getLargeBlock(rawBuffer, rawBuffer.length);

                                    int size = (int) rawBuffer[0];

                                    if (size > 0) {

                                        int maxBins = (int) rawBuffer[1];

                                        // copy left block
                                        for (int i = 0; i < 1024; i++) {
                                            leftBuffer[i] = rawBuffer[i + 3];
                                            rightBuffer[i] = rawBuffer[i + 1024 + 3];
                                        }

                                        // The block from offset 1027 is passed first and the one
                                        // from offset 3 second.
                                        spectrumView.setData(rightBuffer, leftBuffer, maxBins);
                                        spectrumView.invalidateZoomedArea();
                                    }
                                }

                                // The stereo-width knob is redrawn on every tick where the flag is
                                // not set.
                                if (stereoWidthKnob != null)
                                    stereoWidthKnob.invalidateRegion();
                            }
                        }

                        handler.postDelayed(m_updateMetersRunnable, 100);
                    } else {
                        if (getInsert() != null)
                            handler.postDelayed(m_updateMetersRunnable, 200);

                    }
                }
            } catch (Exception e) {
                Logger
                        .logError("Exception " + e.getMessage()
                                + " in m_updateMetersRunnable TB_EQ");
            }
        }

        // Allocated once together with the runnable and reused on every tick.
        float rawBuffer[] = new float[2051];
        float leftBuffer[] = new float[1024];
        float rightBuffer[] = new float[1024];
    };

    /**
     * Time of the latest tick that saw the flag in the first other value; starting at 0 lets the
     * first flagged tick show the toast.
     */
    long lastDemoTime = 0;

    /**
     * Synchronize all UI elements with Insert
     *
     * @param insert Insert
     */
    void syncControlsFromInsert(Insert insert)
    {
        // Refills every control from insert using the six-per-section layout. It needs the
        // controls from onLayoutChanged, since selectSection and eqGraph.selectPoint are called
        // without null checks.
        if (insert == null)
            return;

        for (int band = 0; band < 6; band++) {
            setBandFrequency(insert, insert.getParms().get(band * 6).getValueNormalized(), band * 6);
            setBandGain(insert, insert.getParms().get(band * 6 + 1).getValueNormalized(), band * 6 + 1);
            setBandQ(insert, insert.getParms().get(band * 6 + 3).getValueNormalized(), band * 6 + 3);

            float[] min = new float[]{0};
            float[] max = new float[]{1};
            insert.getParameterMinMaxFloat(band * 6 + 4, min, max);
            // Type is stored normalized, so it is denormalized and rounded. With a range of 0 to
            // 14, a normalized 0.0714 gives 0.9996, and adding 0.5 before truncation yields type
            // 1.
            double x = min[0] + insert.getParms().get(band * 6 + 4).getValueNormalized() * (max[0] - min[0]);
            setBandType(insert, (int) (x + 0.5), band * 6 + 4);

            // Enabled acts as a switch: anything above 0.5 normalized counts as on.
            setBandEnabled(insert, insert.getParms().get(band * 6 + 2).getValueNormalized() > 0.5, band * 6 + 2);
        }

        setOutputGain(insert, insert.getParms().get(38).getValueNormalized());

        // Section 0..5 is stored normalized in steps of 0.2, and rounding makes x = 0.4 give
        // section 2 and x = 0.5 give section 3.
        int newSection = (int) (insert.getParms().get(41).getValueNormalized() * 5 + 0.5);
        selectSection(newSection);
        eqGraph.selectPoint(newSection);

        setAnalyzerMode((int) (insert.getParms().get(36).getValueNormalized() * 3 + 0.5));
    }

    @Override
    protected void onLayoutChanged() {

        // Initialization waits for an insert and a non-zero height and runs at most once; later
        // layout changes keep the controls built here.
        if (getInsert() == null)
            return;

        if (initialized)
            return;

        if (getHeight() == 0) {
            Logger.logVerbose("Ignore postinit");
            return;
        }

        initialized = true;

        try {
            imageWidth = getWidth();
            imageHeight = getHeight();

            offsetX = 0;
            // The layout is computed with the full-size background first. If the resulting scale
            // is below 0.8, the small background replaces it, the layout is computed again and the
            // lower row sits at 358 dp instead of 434.
            bitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.panelBackground);
            // set the rects
            computeLayout();


            // check if we're on a small screen
            if (scale < 0.8f) {
                bitmap.recycle();
                bitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.panelBackgroundSmall);

                computeLayout();
                smallLayout = true;
                panelHeight = dpToPx(358);

            } else
                panelHeight = dpToPx(434);

            final int orientation = getResources().getConfiguration().orientation;
            // In portrait the panel starts at the top of the view, and adjustPanelHeight is posted
            // at the end for the same orientation.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                offsetY = 0;
            }

            // Mouse click area
            Rect clickArea = new Rect(offsetX + dpToPx(219), offsetY + panelHeight, offsetX + dpToPx(219) + dpToPx(89), offsetY + panelHeight + dpToPx(17));

            // Area where current label is drawn
            Rect labelRect1 = new Rect(0, 0, dpToPx(89), dpToPx(17));

            // Lower-row controls share one geometry: an 89 x 17 dp click area at offsetY +
            // panelHeight and a drawing rect that reaches 16 dp above and 6 dp below. The columns
            // sit at x = 19, 119, 219, 319, 419 and 519 dp, 100 dp apart. This knob starts on
            // parameter 0, and its last argument 3.0 matches the cubic frequency mapping.
            lowBandKnob = new EqBandView(this, clickArea, 0, 0, scale, new Point(offsetX, offsetY),
                    new Rect(offsetX + dpToPx(219), offsetY + panelHeight - dpToPx(16), offsetX + dpToPx(219) + dpToPx(89), offsetY + panelHeight + dpToPx(17) + dpToPx(6)),
                    new DoubleListener() {
                        @Override
                        public void onValueChanged(double newValue) {
                            // Uses the knob's current parameter index, so it follows whichever
                            // section selectSection bound, and reports index / 6 as the section.
                            setBandFrequency(getInsert(), newValue, lowBandKnob.getBandIndex());
                            if (updateCallback != null)
                                updateCallback.onPositionChanged(lowBandKnob.getBandIndex() / 6);
                        }

                    }, 3.0);
            lowBandKnob.updateLabelRect(labelRect1, true);
            lowBandKnob.setValueBarVisible(true);
            items.add(lowBandKnob);

            clickArea = new Rect(offsetX + dpToPx(319), offsetY + panelHeight, offsetX + dpToPx(319) + dpToPx(89), offsetY + panelHeight + dpToPx(17));

            labelRect1 = new Rect(0, 0, dpToPx(89), dpToPx(17));

            // Starts on parameter 1; exponent 1.0 matches the linear mapping in setBandGain.
            midBandKnob = new EqBandView(this, clickArea, 0, 1, scale, new Point(offsetX, offsetY),
                    new Rect(offsetX + dpToPx(319), offsetY + panelHeight - dpToPx(16), offsetX + dpToPx(319) + dpToPx(89), offsetY + panelHeight + dpToPx(17) + dpToPx(6)),
                    new DoubleListener() {
                        @Override
                        public void onValueChanged(double newValue) {
                            setBandGain(getInsert(), newValue, midBandKnob.getBandIndex());
                            if (updateCallback != null)
                                updateCallback.onPositionChanged(midBandKnob.getBandIndex() / 6);
                        }

                    }, 1.0);
            midBandKnob.updateLabelRect(labelRect1, true);
            midBandKnob.setValueBarVisible(true);
            items.add(midBandKnob);

            clickArea = new Rect(offsetX + dpToPx(419), offsetY + panelHeight, offsetX + dpToPx(419) + dpToPx(89), offsetY + panelHeight + dpToPx(17));

            labelRect1 = new Rect(0, 0, dpToPx(89), dpToPx(17));

            // Starts on parameter 3; exponent 3.0 matches the cubic curve in setBandQ.
            highBandKnob = new EqBandView(this, clickArea, 0, 3, scale, new Point(offsetX, offsetY),
                    new Rect(offsetX + dpToPx(419), offsetY + panelHeight - dpToPx(16), offsetX + dpToPx(419) + dpToPx(89), offsetY + panelHeight + dpToPx(17) + dpToPx(6)),
                    new DoubleListener() {
                        @Override
                        public void onValueChanged(double newValue) {
                            setBandQ(getInsert(), newValue, highBandKnob.getBandIndex());
                            if (updateCallback != null)
                                updateCallback.onPositionChanged(highBandKnob.getBandIndex() / 6);
                        }

                    }, 3.0);
            highBandKnob.updateLabelRect(labelRect1, true);
            highBandKnob.setValueBarVisible(true);
            items.add(highBandKnob);

            ArrayList<String> labels;
            clickArea = new Rect(offsetX + dpToPx(119), offsetY + panelHeight, offsetX + dpToPx(119) + dpToPx(89), offsetY + panelHeight + dpToPx(17));
            labelRect1 = new Rect(0, 0, dpToPx(89), dpToPx(17));
            labels = new ArrayList<>();
            // A position in this list is the type index passed to setBandType and kept in the type
            // parameter, so the 15 entries (0 to 14) must keep this order.
            labels.add("Low cut");
            labels.add("Low shelf");
            labels.add("Digital bell");
            labels.add("Analog bell");
            labels.add("High shelf");
            labels.add("High cut");
            labels.add("Low cut+gain");
            labels.add("High cut+gain");
            labels.add("Bandpass+gain");
            labels.add("Notch+gain");

            labels.add("Low shelf 2");
            labels.add("Digital bell 2");
            labels.add("High shelf 2");
            labels.add("Low cut 1");
            labels.add("High cut 1");

            // Bound to parameter 4, the type slot of section 1; selectSection moves it to
            // newSection * 6 + 4.
            bandTypeList = new ToolbarOptionMenu(this, clickArea, 0, new Rect(offsetX + dpToPx(119), offsetY + panelHeight - dpToPx(16),
                    offsetX + dpToPx(119) + dpToPx(89), offsetY + panelHeight + dpToPx(17) + dpToPx(6)), 4,
                    new OnTrackClickListener() {
                        @Override
                        public void onPositionChanged(int newPosition) {

                            // The list's parameter index is the type parameter of the section, so /6
                            // yields the section.
                            setBandType(TB_EQViewer.this.getInsert(), newPosition, bandTypeList.getParameterIndex());

                            if (updateCallback != null)
                                updateCallback.onPositionChanged(bandTypeList.getParameterIndex() / 6);

                        }
                    }, labels, false);
            items.add(bandTypeList);

            clickArea = new Rect(offsetX + dpToPx(519), offsetY + panelHeight, offsetX + dpToPx(519) + dpToPx(89), offsetY + panelHeight + dpToPx(17));
            labelRect1 = new Rect(0, 0, dpToPx(89), dpToPx(17));
            labels = new ArrayList<>();
            labels.add("All");
            labels.add("Mid");
            labels.add("Side");
            labels.add("Left");
            labels.add("Right");

            // Five stereo modes for slot 5 of the selected section; no listener is passed.
            stereoModeList = new ToolbarOptionMenu(this, clickArea, 0, new Rect(offsetX + dpToPx(519), offsetY + panelHeight
                    - dpToPx(16), offsetX + dpToPx(519) + dpToPx(89), offsetY + panelHeight + dpToPx(17) + dpToPx(6)), 5,
                    null, labels, false);
            items.add(stereoModeList);

            clickArea = new Rect(offsetX + dpToPx(19), offsetY + panelHeight, offsetX + dpToPx(19) + dpToPx(89), offsetY + panelHeight + dpToPx(17));
            labelRect1 = new Rect(0, 0, dpToPx(89), dpToPx(17));
            labels = new ArrayList<>();
            labels.add("Section 1");
            labels.add("Section 2");
            labels.add("Section 3");
            labels.add("Section 4");
            labels.add("Section 5");
            labels.add("Section 6");

            // Bound to parameter 41. Positions outside 0 to 5 are ignored, and a valid one selects
            // the curve point and rebinds the lower row.
            sectionList = new ToolbarOptionMenu(this, clickArea, 0, new Rect(offsetX + dpToPx(19), offsetY + panelHeight
                    - dpToPx(16), offsetX + dpToPx(19) + dpToPx(89), offsetY + panelHeight + dpToPx(17) + dpToPx(6)), 41,
                    new OnTrackClickListener() {
                        @Override
                        public void onPositionChanged(int newPosition) {

                            if (newPosition >= 0 && newPosition < 6) {
                                eqGraph.selectPoint(newPosition);
                                selectSection(newPosition);
                            }
                        }
                    }, labels, false);
            items.add(sectionList);

            clickArea = new Rect(offsetX + dpToPx(519), offsetY + dpToPx(47), offsetX + dpToPx(519) + dpToPx(89), offsetY + dpToPx(47) + dpToPx(17));
            labelRect1 = new Rect(0, 0, dpToPx(89), dpToPx(17));
            labels = new ArrayList<>();
            labels.add("Off");
            labels.add("L+R sum");
            labels.add("L/R pan");
            labels.add("S/M width");

            // Analyzer-mode list on parameter 36; each of its positions 0 to 3 goes straight to
            // setAnalyzerMode.
            analyzerModeList = new ToolbarOptionMenu(this, clickArea, 0, new Rect(offsetX + dpToPx(519), offsetY + dpToPx(47)
                    - dpToPx(16), offsetX + dpToPx(519) + dpToPx(89), offsetY + dpToPx(47) + dpToPx(17) + dpToPx(6)), 36,
                    new OnTrackClickListener() {
                        @Override
                        public void onPositionChanged(int newPosition) {
                            setAnalyzerMode(newPosition);
                        }
                    }, labels, false);
            items.add(analyzerModeList);

            clickArea = new Rect(offsetX + dpToPx(19), offsetY + dpToPx(47), offsetX + dpToPx(19) + dpToPx(89), offsetY + dpToPx(47) + dpToPx(17));

            labelRect1 = new Rect(0, 0, dpToPx(89), dpToPx(17));

            // The upper row at y = 47 dp uses the same column spacing. Stereo width, on parameter
            // 37, has no listener, and the metering loop redraws it.
            stereoWidthKnob = new EqBandView(this, clickArea, 0, 37, scale, new Point(offsetX, offsetY),
                    new Rect(offsetX + dpToPx(19), offsetY + dpToPx(47) - dpToPx(16), offsetX + dpToPx(19) + dpToPx(89), offsetY + dpToPx(47) + dpToPx(17) + dpToPx(6)),
                    null, 1.0);
            stereoWidthKnob.updateLabelRect(labelRect1, true);
            stereoWidthKnob.setValueBarVisible(true);
            items.add(stereoWidthKnob);

            clickArea = new Rect(offsetX + dpToPx(119), offsetY + dpToPx(47), offsetX + dpToPx(119) + dpToPx(89), offsetY + dpToPx(47) + dpToPx(17));

            labelRect1 = new Rect(0, 0, dpToPx(89), dpToPx(17));

            // Output gain on parameter 38 with a linear exponent, routed to setOutputGain.
            outputGainKnob = new EqBandView(this, clickArea, 0, 38, scale, new Point(offsetX, offsetY),
                    new Rect(offsetX + dpToPx(119), offsetY + dpToPx(47) - dpToPx(16), offsetX + dpToPx(119) + dpToPx(89), offsetY + dpToPx(47) + dpToPx(17) + dpToPx(6)),
                    new DoubleListener() {
                        @Override
                        public void onValueChanged(double newValue) {
                            setOutputGain(getInsert(), newValue);
                        }

                    }, 1.0);
            outputGainKnob.updateLabelRect(labelRect1, true);
            outputGainKnob.setValueBarVisible(true);
            items.add(outputGainKnob);

            // Analyzer speed list
            clickArea = new Rect(offsetX + dpToPx(419), offsetY + dpToPx(47), offsetX + dpToPx(419) + dpToPx(89), offsetY + dpToPx(47) + dpToPx(17));
            labelRect1 = new Rect(0, 0, dpToPx(89), dpToPx(17));
            labels = new ArrayList<>();
            labels.add("Fast");
            labels.add("Default");
            labels.add("Slow");
            labels.add("Very slow");

            // Analyzer speed on parameter 39; no listener is attached.
            speedList = new ToolbarOptionMenu(this, clickArea, 0, new Rect(offsetX + dpToPx(419), offsetY + dpToPx(47)
                    - dpToPx(16), offsetX + dpToPx(419) + dpToPx(89), offsetY + dpToPx(47) + dpToPx(17) + dpToPx(6)), 39,
                    null, labels, false);
            items.add(speedList);

            clickArea = new Rect(offsetX + dpToPx(319), offsetY + dpToPx(47), offsetX + dpToPx(319) + dpToPx(89), offsetY + dpToPx(47) + dpToPx(17));

            labelRect1 = new Rect(0, 0, dpToPx(89), dpToPx(17));

            spectrumRangeKnob = new EqBandView(this, clickArea, 0, 40, scale, new Point(offsetX, offsetY),
                    new Rect(offsetX + dpToPx(319), offsetY + dpToPx(47) - dpToPx(16), offsetX + dpToPx(319) + dpToPx(89), offsetY + dpToPx(47) + dpToPx(17) + dpToPx(6)),
                    new DoubleListener() {
                        @Override
                        public void onValueChanged(double newValue) {
                            // Bar mode is off below 0.3 and on from 0.3 upward; for example, 0.05,
                            // the value resetToDefaults writes to parameter 40, turns it off.
                            if (newValue < 0.3)
                                spectrumView.setBarMode(false);
                            else
                                spectrumView.setBarMode(true);
                        }

                    }, 1.0);
            spectrumRangeKnob.updateLabelRect(labelRect1, true);
            spectrumRangeKnob.setValueBarVisible(true);
            items.add(spectrumRangeKnob);

            int x1, y1, x2, y2;
            // The graph rectangle is 589 x 341 dp at (19, 70), or 584 x 260 dp at (22, 72) in the
            // small layout. The spectrum and the curve get the same rectangle so their axes line
            // up.
            if (!smallLayout) {
                x1 = offsetX + dpToPx(19);
                y1 = offsetY + dpToPx(70);
                x2 = x1 + dpToPx(589);
                y2 = y1 + dpToPx(341);
            } else {
                x1 = offsetX + dpToPx(22);
                y1 = offsetY + dpToPx(72);
                x2 = x1 + dpToPx(584);
                y2 = y1 + dpToPx(260);
            }

            // Disabled and hidden until setAnalyzerMode shows it.
            spectrumView = new EnvelopeGraphView(this, new Rect(x1, y1, x2, y2), -1, 2048, scale,
                    new Point(offsetX, offsetY));
            spectrumView.setLabelColor(GRAY_COLOR);
            // Shifting alpha right by one halves it: the opaque gray (alpha 255) becomes 127 for
            // points and grid, and the minor grid halves again to 63.
            int halfGray = Color.argb(Color.alpha(GRAY_COLOR) >> 1, Color.red(GRAY_COLOR),
                    Color.green(GRAY_COLOR), Color.blue(GRAY_COLOR));
            spectrumView.setPointColor(halfGray);
            spectrumView.setGridColor(halfGray);
            spectrumView.setMinorGridColor(Color.argb(Color.alpha(halfGray) >> 1,
                    Color.red(GRAY_COLOR), Color.green(GRAY_COLOR), Color.blue(GRAY_COLOR)));
            spectrumView.setBorderVisible(false);
            spectrumView.setEnabled(false);
            // Both views span 15.625 to 20000, a ratio of 1280, on a semi-log axis.
            final float freqMin = 15.625f;
            final float freqMax = 20000.0f;
            spectrumView.setXRange(freqMin, freqMax);
            spectrumView.setYRange(-80, 0);
            spectrumView.setXTickOrigin(-1);
            spectrumView.setXStep(-1);
            spectrumView.setXLabelsVisible(false);
            spectrumView.setPlotType(PlotView.PlotType.kSemilogX);
            spectrumView.setVisible(false);
            items.add(spectrumView);

            if (!smallLayout) {
                x1 = offsetX + dpToPx(19);
                y1 = offsetY + dpToPx(70);
                x2 = x1 + dpToPx(589);
                y2 = y1 + dpToPx(341);
            } else {
                x1 = offsetX + dpToPx(22);
                y1 = offsetY + dpToPx(72);
                x2 = x1 + dpToPx(584);
                y2 = y1 + dpToPx(260);
            }

            eqGraph = new EqCurveView(this, new Rect(x1, y1, x2, y2), 6, 41, scale, new Point(offsetX, offsetY), new FinishedCallback() {
                @Override
                public void onFinished() {
                    // The selected handle id is used as the parameter index, and its normalized
                    // value is written straight to the insert before the other controls follow.
                    final float newValue = eqGraph.getNormalizedValue();
                    final long modifiedHandle = eqGraph.getSelectedId();

                    ParmVector vec = TB_EQViewer.this.getInsert().getParms();
                    vec.get((int) modifiedHandle).setValueWithFlags3(newValue, true, false, true);

                    eqGraph.invalidateZoomedArea();

                    // Handle 41 is the section selector, and handles below 36 are band parameters
                    // whose slot is handle % 6. For example, handle 13 is slot 1 (gain) of section
                    // 2 and redraws the gain knob. Slots 4 and 5 and handles 36 to 40 are only
                    // written to the insert.
                    if (modifiedHandle == 41) {
                        int newSection = (int) (newValue * 5.0 + 0.5);
                        eqGraph.selectPoint(newSection);
                        selectSection(newSection);
                    } else if (modifiedHandle < 36) {
                        final int modifiedType = (int) (modifiedHandle % 6);

                        switch (modifiedType) {
                            case 0:

                                setBandFrequency(TB_EQViewer.this.getInsert(), newValue, (int) modifiedHandle);
                                lowBandKnob.invalidateRegion();
                                break;
                            case 1:

                                setBandGain(TB_EQViewer.this.getInsert(), newValue, (int) modifiedHandle);

                                midBandKnob.invalidateRegion();
                                break;
                            case 2:
                                setBandEnabled(TB_EQViewer.this.getInsert(), newValue > 0.5, (int) modifiedHandle);

                                break;
                            case 3:

                                setBandQ(TB_EQViewer.this.getInsert(), newValue, (int) modifiedHandle);
                                break;
                        }

                        if (updateCallback != null)
                            updateCallback.onPositionChanged((int) modifiedHandle / 6);
                    }
                }
            });
            eqGraph.setLabelColor(GRAY_COLOR);
            eqGraph.setPointColor(GRAY_COLOR);
            eqGraph.setGridColor(Color.argb(Color.alpha(GRAY_COLOR) >> 1, Color.red(GRAY_COLOR),
                    Color.green(GRAY_COLOR), Color.blue(GRAY_COLOR)));
            eqGraph.setBorderVisible(true);
            eqGraph.setXRange(freqMin, freqMax);
            eqGraph.setYRange(-20, +20);

            // Handle ranges equal the plot ranges, and the X and Y exponents 3 and 1 mirror the
            // cubic frequency and linear gain mappings used by setBandFrequency and setBandGain.
            eqGraph.setXHandleRange(freqMin, freqMax);
            eqGraph.setYHandleRange(-20, +20);
            eqGraph.setExtraRange(0.1f, 10f);

            eqGraph.setXHandleExponent(3.0f);
            eqGraph.setYHandleExponent(1.0f);
            eqGraph.setExtraExponent(3.0f);

            eqGraph.setXStep(2.0f);
            eqGraph.setXTickOrigin(1000);
            eqGraph.setXRange(freqMin, freqMax);
            eqGraph.setXLabelsVisible(true);
            eqGraph.setYLabels(true, true);
            eqGraph.setDragEnabled(true);
            eqGraph.setFadeByDistance(true);

            // Band colors use TRACE_COLORS 0 to 5, the same colors applyTraceColor gives the
            // toolbar for the selected section.
            eqGraph.setBandColor(0, PlotView.TRACE_COLORS[0]);
            eqGraph.setBandColor(1, PlotView.TRACE_COLORS[1]);
            eqGraph.setBandColor(2, PlotView.TRACE_COLORS[2]);
            eqGraph.setBandColor(3, PlotView.TRACE_COLORS[3]);
            eqGraph.setBandColor(4, PlotView.TRACE_COLORS[4]);
            eqGraph.setBandColor(5, PlotView.TRACE_COLORS[5]);

            items.add(eqGraph);

            // All controls exist now, so they can be filled from the insert and the metering loop
            // can start.
            syncControlsFromInsert(getInsert());

            startMetering();

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Posted so the height change runs after the current layout pass.
                post(new Runnable() {
                    @Override
                    public void run() {
                        adjustPanelHeight();
                    }
                });
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in postinit TB EQ", e, true);
        } catch (OutOfMemoryError e) {
            // Bitmap decoding can run out of memory; that Error is caught on its own and shown
            // with a plain message.
            ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity, "Out of memory showing graphics!");
        }
    }

    @Override
    public void setServiceConnection(final MediaPlaybackService.LocalBinder _serviceConnection) {
        super.setServiceConnection(_serviceConnection);
    }

    // call this to install callback
    void setUpdateCallback(OnTrackClickListener updateCallback) {
        // Replaces any earlier callback; null turns off the section-change notifications, since
        // every call site checks for it.
        this.updateCallback = updateCallback;
    }
}
