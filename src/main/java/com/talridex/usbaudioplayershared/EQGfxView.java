/*
 * Custom View that draws a ten-band equalizer and turns touches on it into calls on the playback
 * service binder. onSizeChanged derives all geometry from the view size and marks the view ready.
 * Bands are built only once both the size and a binder from setServiceConnection are present, and
 * building them starts a handler loop that redraws every updateIntervalMs. A touch-down is routed
 * by region (enable toggle, preamp bar, or the band column under the finger), and later moves and
 * the lift go to whatever that down selected. Presets are 11 floats, the preamp value followed by
 * the ten band gains, stored as "<name>.xml" in the preset folder; presetName labels the header
 * until a hand edit, reset or delete empties it.
 */
package com.talridex.usbaudioplayershared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talridex.usbaudioplayershared.MediaPlaybackService.LocalBinder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Draws the equalizer bands and the gain slider and handles their touch input.
 */
public class EQGfxView extends View {

    /**
     * One Paint is reused by onDraw, its helpers and each band's draw call; each helper here sets
     * the color, text size and style it needs before drawing.
     */
    Paint paint = new Paint();

    /**
     * Scratch rectangle reused every frame for band column geometry; its top and bottom are reset
     * to the slider range at the start of the band section in onDraw.
     */
    RectF bounds = new RectF();
    /**
     * True from a first-pointer down until up, pointer-up or cancel; move events are ignored while
     * it is false.
     */
    boolean m_touching = false;
    int dragOffset = 0;
    int downX = 0;
    int downY = 0;
    /**
     * Set to -1 whenever no gesture is in progress; during a drag they hold the last handled
     * position so moves that do not change the integer position can be dropped.
     */
    int lastX = -1;
    int lastY = -1;

    /**
     * Static, so the density set by the most recently constructed view is used by every dpToPx
     * call; 60 is only the value before any constructor has run.
     */
    public static float density = 60;

    private int accentColor;
    private int trackColor;
    private boolean ready;

    ArrayList<EQBandSlider> m_bands = new ArrayList<EQBandSlider>();
    /**
     * One label per band column, in the same order as the band indexes 0 to 9.
     */
    String[] m_bandLabels = new String[] { "31", "63", "125", "250", "500", "1K", "2K", "4K", "8K", "16K"};
    /**
     * Replaced in onSizeChanged by the pixel value of 127 dp; together with sliderBottom it gives
     * the vertical pixel range handed to every band.
     */
    private int sliderTop = 127;
    private int sliderLeft;
    private int sliderRight;
    /**
     * Replaced in onSizeChanged by the view height minus 29 dp, leaving room for the frequency
     * labels below the bands.
     */
    private int sliderBottom = 29;
    private int bandWidth;
    /**
     * Null until setServiceConnection hands in a binder; setting it back to null also stops the
     * redraw loop.
     */
    private LocalBinder playbackController = null;
    /**
     * Delay between redraws posted by updateTask, so 250 ms refreshes the peak dot and values four
     * times a second.
     */
    private int updateIntervalMs = 250;

    /**
     * Both rectangles are hit-test areas set in onSizeChanged; toggleRect is also where the header
     * draws the enable bitmap.
     */
    private Rect toggleRect = new Rect();
    private Rect sliderRect = new Rect();
    private final int maxGain =127;
    private RectF trackRect = new RectF();

    /**
     * At most one of these is active within a gesture: draggingPreamp for the preamp bar, or
     * selectedBand (-1 for none) for a band; handleTouchUp clears both.
     */
    private boolean draggingPreamp = false;
    private int selectedBand = -1;

    /**
     * Shown in the header after "EQ - "; emptied by any hand edit, reset or delete, so the header
     * then shows only "EQ".
     */
    private String presetName = "";


    /**
     * Only shared image resources, density and colors are set up here; layout waits for
     * onSizeChanged because the view has no size yet.
     */
    public EQGfxView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ImageProvider.getInstance().setResources(getResources());
        density = getResources().getDisplayMetrics().density;

        ErrorReporter.initColorPalette();

        setupTouchListener();
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: at density 2.625, 3 dp is 7.875,
     * plus 0.5 is 8.375, giving 8.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * density + 0.5);
    }

    /**
     * Pins a ratio to 0..1 so touches or values past either end of the preamp bar map to its ends.
     */
    private float clampUnit(float t) {
        if (t < 0f) return 0f;
        if (t > 1f) return 1f;
        return t;
    }

    /**
     * Checks the toggle first, then the preamp bar, and only then the band column under the
     * finger, so the two rectangles take precedence over any band; with a 108 px band width, x =
     * 350 picks band 3 and hands it the column-local x of 26.
     */
    private void handleTouchDown(int x, int y) {
        int bandIndex = x / bandWidth;

        if (toggleRect.contains(x, y)) {
            // Toggle button tapped: flip its state
            LocalBinder pc = playbackController;
            if (pc != null) {
                try {
                    // The toggle writes the inverse of what isEqEnabled reports, and the header
                    // picks its bitmap from the same call, so the image follows each tap.
                    boolean isPlaying = pc.isEqEnabled();
                    pc.setEqEnabled(!isPlaying);
                    invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        if (sliderRect.contains(x, y)) {
            // Start dragging preamp
            if (this.playbackController != null) {
                try {
                    setGainFromX(x);
                    draggingPreamp = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // Band slider
        if (bandIndex < m_bands.size()) {
            // The band decides whether the touch hit it; only then does it become selected, which
            // also highlights its label and drops the preset name.
            if (m_bands.get(bandIndex).onTouchDown(x % bandWidth, y, 0)) {
                selectedBand = bandIndex;
                presetName = "";
            }
        }
    }

    /**
     * Returns false when neither the preamp nor a band owns the gesture, so the listener reports
     * the move as unconsumed.
     */
    private boolean handleTouchDrag(int x, int y) {
        if (draggingPreamp) {
            setGainFromX(x);
            return true;
        }
        if (selectedBand == -1) return false;

        // The selected band keeps the gesture even if the finger crosses into another column, but
        // x is still reduced modulo bandWidth, so x = 120 with a 108 px band reaches the band as
        // 12.
        int xEQ = x % bandWidth;
        m_bands.get(selectedBand).onTouchMove(xEQ, y);
        return true;
    }

    /**
     * Applies the final position once more, then clears both drag states so the next down starts
     * with no owner.
     */
    private void handleTouchUp(int x, int y) {
        if (draggingPreamp) {
            setGainFromX(x);
        } else if (selectedBand >= 0 && selectedBand < m_bands.size()) {
            int xEQ = x % bandWidth;
            m_bands.get(selectedBand).onTouchUp(xEQ, y);
        }
        selectedBand = -1;
        draggingPreamp = false;
    }

    /**
     * Maps x linearly across the slider to -12..+12 dB; with sliderLeft 58 and sliderRight 1022, x
     * = 540 gives ratio 482 / 964 = 0.5 and 0 dB, while x = 0 clamps to 0 and gives -12 dB.
     */
    private void setGainFromX(int x) {
        try {
            int width = sliderRight - sliderLeft;
            float ratio = (float) (x - sliderLeft) / (float) width;
            ratio = clampUnit(ratio);
            float min = -12f, max = 12f;
            float value = min + ratio * (max - min);
            playbackController.setBalance(value);
            presetName = "";
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects 11 values in the order showLoadPresetDialog reads them (the preamp value first,
     * then bands 0 to 9) and writes them to "<name>.xml" in the preset folder; a failure inside
     * shows an exception dialog, and the outer catch only logs if that dialog itself fails.
     */
    private void savePresetNamed(String defaultName) {
        try {
            Vector<Float> values = new Vector<Float>();
            try {
                values.add(playbackController.getEqVolume());
                for (int i = 0; i < 10; i++) {
                    values.add(playbackController.getEqGain(i));
                }

                LabeledFloatList preset = new LabeledFloatList(defaultName, values, false);
                File presetFolder = PresetFiles.getPresetFolder(getContext(), null);
                if (presetFolder != null) {
                    String filePath = new File(presetFolder, defaultName + ".xml").getAbsolutePath();
                    PresetFiles.savePreset(filePath, preset);
                }
                // Runs even when no preset folder was found and nothing was written.
                presetName = preset.getName();
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(EqualizerFragment.getInstance().getActivity(), "in saveIt", e, true);
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception " + e.getMessage());
        }
    }

    /**
     * Only a down on the first pointer starts a gesture; coordinates are truncated to ints, and
     * returning true on down keeps the rest of the event stream coming to this view.
     */
    private void setupTouchListener() {
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    final int action = event.getActionMasked();

                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    if (action == MotionEvent.ACTION_DOWN && event.getActionIndex() == 0) {
                        downX = x;
                        downY = y;
                        lastX = x;
                        lastY = y;
                        m_touching = true;
                        touchDownX = x;
                        touchDownY = y;
                        handleTouchDown(x, y);
                        return true;
                    } else if (action == MotionEvent.ACTION_MOVE && m_touching) {
                        // A move that does not change the integer position is dropped before
                        // reaching the drag handler.
                        if (x == lastX && y == lastY) return false;
                        // Accumulates horizontal movement with its sign flipped: a 10 px move to
                        // the right lowers dragOffset by 10.
                        dragOffset -= x - lastX;
                        lastX = x;
                        lastY = y;
                        return handleTouchDrag(x, y);
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
                        m_touching = false;
                        lastX = -1;
                        lastY = -1;
                        handleTouchUp(x, y);
                        return true;
                    }

                } catch (Exception e) {
                    // Any exception is logged here and the event is reported as not handled.
                    Logger.logError("Exception " + e.getMessage() + " in EQGfxView onTouch");
                }
                return false;
            }

        });
    }


    /**
     * Bands are built by whichever comes last of a size change and the service connection.
     * Later calls only hand the new controller to the existing bands, each through a
     * WeakReference; onSizeChanged clears the bands so they are rebuilt for the new size.
     */
    private void createBands() {
        if (m_bands.size() > 0) {
            // Just update serviceRef
            for (EQBandSlider band : m_bands) {
                band.setServiceRef(new java.lang.ref.WeakReference<LocalBinder>(playbackController));
            }
            return;
        }

        // Each band gets its column offset x * bandWidth, the shared vertical range, its own index
        // and this view.
        for (int x = 0; x < 10; x++) {

            m_bands.add(new EQBandSlider(bandWidth, x * bandWidth, sliderTop, sliderBottom, new java.lang.ref.WeakReference<LocalBinder>(playbackController), x, this));
        }

        // The redraw loop starts only on this first build, not on the path that merely refreshes
        // the binder.
        startUpdates();
    }

    /**
     * Lists the stored preset names and asks for confirmation of the one picked; with no presets,
     * or a null list, it shows a short toast instead.
     */
    public void showDeletePresetDialog() {
        Vector<LabeledFloatList> presets = PresetFiles.loadPresets(null);

        if (presets != null && presets.size() > 0) {
            CharSequence[] items = new CharSequence[presets.size()];
            for (int x = 0; x < presets.size(); x++) {
                items[x] = presets.get(x).getName();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(EqualizerFragment.getInstance().getString(StringResources.presetsTitle));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface alertDialog, int item) {
                    if (item >= 0) {
                        try {
                            ErrorReporter.askQuestionWithLinks(getContext(),
                                    getResources().getString(StringResources.deletePresetQuestion) + " " + presets.get(item).getName() + "?",
                                    getResources().getString(android.R.string.ok),
                                    getResources().getString(android.R.string.cancel),
                                    new PlaybackListener() {

                                        @Override
                                        public void onReady() {

                                        }

                                        @Override
                                        public void onFailure() {
                                            try {
                                                presetName = "";

                                                File presetFolder = PresetFiles.getPresetFolder(EqualizerFragment.getInstance().getActivity(), null);
                                                // The file name is rebuilt as "<name>.xml", matching
                                                // how savePresetNamed names files.
                                                File presetFile = new File(presetFolder, presets.get(item).getName() + ".xml");

                                                // A failed delete is only logged, and the dialog
                                                // list is not rebuilt here.
                                                if (!presetFile.delete()) {
                                                    Logger.logError("Error deleting file " + presets.get(item).getName() + ".xml");
                                                }

                                            } catch (Exception e) {
                                                Progress.appendErrorLog("Exception " + e.getMessage());
                                            }

                                        }
                                    });
                        } catch (Exception e2) {
                            ErrorReporter.showExceptionDialog(EqualizerFragment.getInstance().getActivity(), "in deletePreset", e2, true);
                        }
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } else {
            String errMsg = getContext().getString(StringResources.noPresets);
            ErrorReporter.showShortToast(EqualizerFragment.getInstance().getActivity(), errMsg);
        }
    }

    public int touchDownX;
    public int touchDownY;

    /**
     * Shows the value of the control being dragged at the top right, 70 dp down; the preamp takes
     * priority over a band, and nothing is drawn when neither is active. For example, a gain of -6
     * is shown as "-6.0dB".
     */
    void drawGainLabel(Canvas canvas) {
        paint.setColor(accentColor);
        paint.setTextSize(dpToPx(16));
        paint.setStyle(Style.FILL);

        if (draggingPreamp) {
            String text = String.format("%.1fdB", playbackController.getEqVolume());
            float textWidth = paint.measureText(text);
            canvas.drawText(text, getWidth() - textWidth - dpToPx(5), dpToPx(70), paint);
        } else if (selectedBand >= 0 && selectedBand < m_bands.size()) {
            String text = String.format("%.1fdB", playbackController.getEqGain(selectedBand));
            float textWidth = paint.measureText(text);
            canvas.drawText(text, getWidth() - textWidth - dpToPx(5), dpToPx(70), paint);
        }

        paint.setStyle(Style.STROKE);
    }

    /**
     * Draws the title, the enable bitmap chosen by isEqEnabled, and separator lines at the top
     * edge and at 48 dp.
     */
    void drawHeader(Canvas canvas) {
        try {
            paint.setColor(Color.rgb(140, 141, 142));
            paint.setTextSize(dpToPx(16));
            paint.setStyle(Style.FILL);

            if (presetName.length() > 0) {
                String text = "EQ - " + presetName;
                // breakText counts how many characters fit between the 24 dp text start and the
                // toggle's left edge, so a long preset name is cut short rather than drawn under
                // the toggle.
                int numChars = paint.breakText(text, true, toggleRect.left - dpToPx(24), null);
                String newText = text.substring(0, numChars);
                canvas.drawText(newText, dpToPx(24), dpToPx(29), paint);
            } else {
                canvas.drawText("EQ", dpToPx(24), dpToPx(29), paint);
            }

            if (playbackController != null) {
                Bitmap logoBitmap;
                if (playbackController.isEqEnabled())
                    logoBitmap = ImageProvider.getInstance().iconBitmap;
                else
                    logoBitmap = ImageProvider.getInstance().logoBitmap;

                canvas.drawBitmap(logoBitmap, toggleRect.left, toggleRect.top, paint);
            }

            paint.setColor(Color.rgb(60, 60, 60));
            canvas.drawLine(0, 0, getWidth(), 0, paint);
            canvas.drawLine(0, dpToPx(48), getWidth(), dpToPx(48), paint);
            paint.setStyle(Style.STROKE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the centred preamp label, the peak dot, the grey track at 90 dp and an accent fill
     * whose width follows getEqVolume over -12..+12 dB; a value of 6 gives (6 + 12) / 24 = 0.75,
     * so 723 px of a 964 px track.
     */
    void drawGainBar(Canvas canvas) {
        try {
            // PREAMP
            paint.setColor(Color.rgb(140, 141, 142));
            paint.setTextSize(dpToPx(16));
            paint.setStyle(Style.FILL);
            String text = EqualizerFragment.getInstance().getString(StringResources.preampLabel);
            float textWidth = paint.measureText(text);
            canvas.drawText(text, (getWidth() - textWidth) / 2f, dpToPx(73), paint);

            if (playbackController != null) {
                Bitmap logoBitmap;
                if (playbackController.isEqEnabled())
                    logoBitmap = ImageProvider.getInstance().iconBitmap;
                else
                    logoBitmap = ImageProvider.getInstance().logoBitmap;

                canvas.drawBitmap(logoBitmap, toggleRect.left, toggleRect.top, paint);

                // The dot turns red whenever getEqPeakLevel() is above 1.0.
                if (playbackController.getEqPeakLevel() > 1.0)
                    paint.setColor(Color.rgb(0xff, 0, 0));
                else
                    paint.setColor(Color.rgb(70, 71, 73));
                canvas.drawCircle(getWidth() / 2, dpToPx(110), dpToPx(3), paint);

                paint.setColor(trackColor);
                paint.setStyle(Style.FILL);
                int sliderY = dpToPx(90);
                trackRect.set(sliderLeft, sliderY, sliderRight, sliderY + dpToPx(3));
                canvas.drawRoundRect(trackRect, dpToPx(2), dpToPx(2), paint);

                if (playbackController != null) {
                    float value = playbackController.getEqVolume();
                    float min = -12f, max = 12f;
                    float ratio = (value - min) / (max - min);
                    ratio = clampUnit(ratio);

                    int fillWidth = (int) ((sliderRight - sliderLeft) * ratio);
                    // A value at or below -12 dB gives zero width, and no fill is drawn.
                    if (fillWidth > 0) {
                        paint.setColor(accentColor);
                        trackRect.set(sliderLeft, sliderY, sliderLeft + fillWidth, sliderY + dpToPx(3));
                        canvas.drawRoundRect(trackRect, dpToPx(2), dpToPx(2), paint);
                    }
                }
            }
            paint.setStyle(Style.STROKE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws nothing until onSizeChanged has set ready and the fragment instance exists; layers go
     * background, header, preamp bar, column dots and labels, dB scale, band sliders, and the gain
     * readout last so it sits on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (paint == null || !ready || (EqualizerFragment.getInstance() == null))
            return;

        paint.setColor(Color.rgb(43, 44, 46));
        paint.setStyle(Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        drawHeader(canvas);
        drawGainBar(canvas);

        // EQ
        bounds.top = sliderTop;
        bounds.bottom = sliderBottom;
        paint.setStyle(Style.FILL);

        paint.setTextSize(dpToPx(12));
        paint.setAntiAlias(true);

        for (int x = 0; x < 10; x++) {
            paint.setColor(Color.rgb(70, 71, 73));
            // An 8 dp-wide strip centred on the column: with bandWidth 108 and 4 dp = 11 px, band
            // 0 spans 43 to 65.
            bounds.left = x * bandWidth + bandWidth / 2 - dpToPx(4);
            bounds.right = bounds.left + dpToPx(4) * 2;
            if (x < 8) {
                // Draw small dots in rail
                float left2 = bounds.left + bandWidth / 2 + dpToPx(4);
                canvas.drawCircle(left2, bounds.top + (bounds.bottom - bounds.top) / 4, dpToPx(3), paint);
                canvas.drawCircle(left2, bounds.top + (bounds.bottom - bounds.top) / 2, dpToPx(3), paint);
                canvas.drawCircle(left2, bounds.top + ((bounds.bottom - bounds.top) * 3) / 4, dpToPx(3), paint);
            }

            int color = (selectedBand == x) ? accentColor : Color.rgb(140, 141, 142);
            paint.setColor(color);
            float textWidth = paint.measureText(m_bandLabels[x]);
            // bounds.left + 4 dp is the column centre, so subtracting half the text width centres
            // the label under its band.
            canvas.drawText(m_bandLabels[x],
                    bounds.left - textWidth / 2f + dpToPx(4),
                    getHeight() - dpToPx(5),
                    paint);
        }

        paint.setColor(Color.rgb(140, 141, 142));
        // The scale sits on the boundary before the last column, at the same quarter, half and
        // three-quarter heights as the dots; the small dp offsets move each baseline down so the
        // text centres on its row.
        bounds.left = 9 * bandWidth;
        paint.setTextSize(dpToPx(9));
        canvas.drawText("6dB",
                bounds.left - paint.measureText("6dB") / 2f,
                bounds.top + dpToPx(4) + (bounds.bottom - bounds.top) / 4,
                paint);
        canvas.drawText("0dB",
                bounds.left - paint.measureText("0dB") / 2f,
                bounds.top + dpToPx(5) + (bounds.bottom - bounds.top) / 2,
                paint);
        canvas.drawText("-6dB",
                bounds.left - paint.measureText("-6dB") / 2f,
                bounds.top + dpToPx(4) + ((bounds.bottom - bounds.top) * 3) / 4,
                paint);
        paint.measureText("-12dB");

        paint.setAntiAlias(false);
        paint.setStyle(Style.STROKE);

        // Bands are drawn after the static parts so their handles cover the rails and dots.
        for (int x = 0; x < m_bands.size(); x++) {
            m_bands.get(x).draw(canvas, paint);
        }

        drawGainLabel(canvas);
    }

    /**
     * Derives all geometry from the new size: bandWidth uses integer division, so a 1085 px width
     * gives 108 px columns and leaves 5 px unused at the right.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.ready = true;
        accentColor = AppConfig.accentColor;
        trackColor = Color.rgb(60, 60, 60);
        sliderLeft = dpToPx(22);
        sliderRight = getWidth() - sliderLeft;
        sliderTop = dpToPx(127);
        bandWidth = getWidth() / 10;
        sliderBottom = h - dpToPx(29);

        // The toggle area covers the right 64 dp of the header from 12 to 48 dp; the preamp touch
        // area spans 74 to 112 dp, far taller than the 3 dp track drawn at 90 dp.
        toggleRect.set(getWidth() - dpToPx(64), dpToPx(12), getWidth(), dpToPx(48));
        sliderRect.set(sliderLeft, dpToPx(74), sliderRight, dpToPx(112));

        // Bands already built are dropped and rebuilt with the new geometry.
        m_bands.clear();
        if (m_bands.size() == 0) {
            // Bands are built here only when the service is already connected; otherwise
            // setServiceConnection builds them once it is.
            if (playbackController != null)
                createBands();
        }
    }

    /**
     * Zeros all ten band gains and the preamp value through the controller; any exception,
     * including a missing controller, is printed and the view is left unchanged.
     */
    public void resetEqualizer() {
        try {
            for (int i = 0; i < 10; ++i)
                playbackController.setEqGain(i, 0.0f);

            playbackController.setBalance(0f);
            presetName = "";
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not invalidate, so the header changes on the next redraw, such as the next updateTask
     * tick.
     */
    public void clearPresetName() {
        presetName = "";
    }

    /**
     * Builds bands only if a size is already known; a null binder stops the redraw loop; the view
     * is invalidated either way.
     */
    public void setServiceConnection(LocalBinder lb) {
        this.playbackController = lb;

        if (lb != null) {
            if (ready)
                createBands();
        } else {
            stopUpdates();
        }

        invalidate();
    }

    public void showSavePresetDialog() {
        Vector<LabeledFloatList> presets = PresetFiles.loadPresets(null);
        // Item 0 is the new-preset entry, so each existing preset sits one slot later: item 2
        // overwrites presets.get(1).
        CharSequence[] charSequence = new CharSequence[presets.size() + 1];

        charSequence[0] = EqualizerFragment.getInstance().getString(StringResources.newPreset);
        for (int x = 0; x < presets.size(); x++) {
            charSequence[x + 1] = presets.get(x).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(EqualizerFragment.getInstance().getString(StringResources.presetsTitle));
        builder.setItems(charSequence, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alertDialog, int item) {

                try {
                    if (item == 0) {
                        // New preset
                        ErrorReporter.showTextInputDialog(getContext().getString(StringResources.presetNameTitle), "",
                                EqualizerFragment.getInstance().getActivity(), new StatusCallback() {

                                    @Override
                                    public void onComplete() {

                                    }

                                    @Override
                                    public void onStatus(String text) {
                                        // A null or empty name is ignored and nothing is saved.
                                        if (text != null && text.length() > 0)
                                            savePresetNamed(text);
                                    }
                                }, new FileNameInputFilter());

                    } else if (item >= 1) {
                        // Overwrite
                        savePresetNamed(presets.get(item - 1).getName());
                    }
                } catch (Exception e2) {
                    ErrorReporter.showExceptionDialog(EqualizerFragment.getInstance().getActivity(), "in savePreset", e2, true);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Applies a picked preset only if it holds exactly 11 values: index 0 goes to setBalance and
     * indexes 1 to 10 to bands 0 to 9, the same layout savePresetNamed writes.
     */
    public void showLoadPresetDialog() {
        Vector<LabeledFloatList> presets = PresetFiles.loadPresets(null);

        if (presets != null && presets.size() > 0) {
            CharSequence[] items = new CharSequence[presets.size()];
            for (int x = 0; x < presets.size(); x++) {
                items[x] = presets.get(x).getName();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(EqualizerFragment.getInstance().getString(StringResources.presetsTitle));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface alertDialog, int item) {

                    try {
                        Vector<Float> values;
                        LabeledFloatList preset = PresetFiles.loadPresets(null).get(item);
                        if (preset != null) {
                            values = preset.getValues();
                            if (values != null && values.size() == 11) {
                                // setEqEnabled(false) before the 11 writes and setEqEnabled(true)
                                // after them bracket the whole load.
                                playbackController.setEqEnabled(false);
                                playbackController.setBalance(values.get(0));
                                for (int x = 0; x < 10; x++) {
                                    playbackController.setEqGain(x, values.get(x + 1));
                                }
                                playbackController.setEqEnabled(true);
                                presetName = preset.getName();
                            } else {
                                Logger.logError("Values vector has size " + values.size() + "!");
                            }
                        } else {
                            Logger.logError("Preset was not found!");
                        }

                    } catch (Exception e) {
                        if (EqualizerFragment.getInstance() != null)
                            ErrorReporter.showExceptionDialog(EqualizerFragment.getInstance().getActivity(), "in showPresets", e, true);
                    }

                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } else {
            String errMsg = getContext().getString(StringResources.noPresets);
            ErrorReporter.showShortToast(EqualizerFragment.getInstance().getActivity(), errMsg);
        }

    }

    /**
     * Each run invalidates the view and posts itself again on the fragment's handler, so the loop
     * continues until stopUpdates removes it or the fragment instance is gone.
     */
    private Runnable updateTask = new Runnable() {
        public void run() {
            try {
                invalidate();

                if (EqualizerFragment.getInstance() != null) {
                    EqualizerFragment.getInstance().getHandler().postDelayed(updateTask, updateIntervalMs);
                }
            } catch (Exception e) {
                Logger.logError("Exception " + e.getMessage() + " in StatusBarView run");
            }
        }
    };

    public void startUpdates() {
        // Removing any pending post first keeps repeated calls from running more than one loop at
        // once.
        EqualizerFragment.getInstance().getHandler().removeCallbacks(updateTask);
        EqualizerFragment.getInstance().getHandler().postDelayed(updateTask, updateIntervalMs);
    }

    public void stopUpdates() {
        EqualizerFragment.getInstance().getHandler().removeCallbacks(updateTask);
    }
}
