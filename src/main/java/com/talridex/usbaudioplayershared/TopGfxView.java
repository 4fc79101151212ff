/*
 * Draws two horizontal level meters, left and right channel, for the audio server reached through
 * AppUtils.playbackBinder. setActive starts or stops a Handler loop that invalidates the view
 * every REFRESH_INTERVAL ms. Each onDraw checks the playback service, samples both channel levels,
 * smooths them with updateLevel into levels, decayRates and peaks, and paints bars, peak markers
 * and clip areas. When the file is DSD-encoded, a centred text replaces the meters. init must be
 * called to install the touch listener, where a first-finger press clears the held peaks.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

public class TopGfxView extends View {
    /**
     * Set only through setActive; it also gates the touch handler, so peaks can be reset only
     * while active.
     */
    boolean active;
    Paint m_paint = new Paint();
    private Handler handler = new Handler();
    public boolean ready = false;
    Context m_context = null;
    /**
     * Delay in ms between redraws once the loop runs; the first redraw after setActive(true) waits
     * 100 ms instead.
     */
    private final int REFRESH_INTERVAL = 60;
    /**
     * Static, so it is shared by all instances and overwritten by each constructor with the
     * display density; dpToPx reads it.
     */
    public static float density = 60;

    /**
     * Horizontal bounds of the meters in px, set in onSizeChanged; both are 0 until the first size
     * change.
     */
    private int m_leftX;
    private int m_rightX;
    private int baseY = 0;

    /**
     * Index 0 is the left channel and 1 the right. The constructor fills each vector with two
     * zeros, so updateLevel indexes must be 0 or 1.
     */
    private Vector<Float> levels = new Vector<>();
    private Vector<Float> decayRates = new Vector<>();
    private Vector<Float> peaks = new Vector<>();

    private int backgroundColor;

    public TopGfxView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_context = context;
        ready = false;

        density = getResources().getDisplayMetrics().density;

        backgroundColor = Color.rgb(60, 60, 60);

        for(int i=0;i<2;i++) {
            levels.add(0.0f);
            decayRates.add(0.0f);
            peaks.add(0.0f);
        }

        baseY = dpToPx(15);

        try {
            // An OutOfMemoryError here is shown as a toast when an activity is available and then
            // rethrown as a RuntimeException, so construction fails.
            ImageProvider.getInstance().setResources(getResources());
        } catch (OutOfMemoryError e) {
            if (ScreenSlidePagerActivity.m_activity != null)
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, StringResources.stringLowG3);
            throw new RuntimeException();
        }
    }

    private void setupTouchListener()
    {
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (active && ScreenSlidePagerActivity.m_activity != null) {
                        final int action = event.getActionMasked();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                final int index = event.getActionIndex();
                                // Only the first pointer's press resets peaks and consumes the
                                // event; every other case returns false.
                                if (index == 0) {
                                    resetPeaks();
                                    return true;
                                } else
                                    return false;
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, " in onTouch", e, true);
                }

                return false;
            }
        });

    }

    int dpToPx( float dp )
    {
        // Adds 0.5 and then truncates, which rounds to the nearest pixel: with density 2.5, 15 dp
        // gives 37.5 + 0.5 = 38 px.
        return (int)(dp * density + 0.5);
    }

    /**
     * A rising or equal level is taken at once and sets the fall rate to half that level. A lower
     * level makes the meter fall by weight x decayRate per call, clamped at 0. The peak only grows
     * until resetPeaks. Example: a new level of 0.8 gives level 0.8 and rate 0.4; a next call with
     * 0.2 and weight 0.06 gives 0.8 - 0.024 = 0.776.
     */
    public void updateLevel(float newLevel, float weight, int index)
    {
        if (newLevel >= levels.get(index))  {
            levels.set(index,newLevel);
            decayRates.set(index,newLevel * .5f);
        } else {
            levels.set(index, levels.get(index) - weight*decayRates.get(index));
            if (levels.get(index) < 0) levels.set(index, (float) 0.0);
        }
        if (levels.get(index) > peaks.get(index)) peaks.set(index,levels.get(index));
    }

    void resetPeaks()
    {
        for(int i=0;i<peaks.size();i++)
            peaks.set(i,(float)0);
    }

    /**
     * Called on each redraw, so each call advances both meters by one updateLevel step, and the
     * fall speed depends on the redraw rate. Nothing is drawn without an audio server.
     */
    void drawMeters(Canvas c, boolean encoded)
    {
        if (AppUtils.playbackBinder != null && AppUtils.playbackBinder.getAudioServer() != null) {
            int y = baseY;
            int rowHeight = 12;
            int yShift = dpToPx(rowHeight);

            float leftLevel = AppUtils.playbackBinder.getAudioServer().getCurrentLeftVolumePostAll();
            float rightLevel = AppUtils.playbackBinder.getAudioServer().getCurrentRightVolumePostAll();

            float w = (m_rightX - m_leftX);

            // We leave a small gap at the end
            w *= 0.97f;

            updateLevel(leftLevel, 0.06f, 0);
            updateLevel(rightLevel, 0.06f, 1);
            m_paint.setStyle(Paint.Style.FILL);

            if (!encoded) {
                m_paint.setColor(backgroundColor);
                c.drawRect(m_leftX, y, m_rightX, y + dpToPx(6), m_paint);
                c.drawRect(m_leftX, y + yShift, m_rightX, y + yShift + dpToPx(6), m_paint);

                // level bars
                m_paint.setARGB(255, 0, 255, 0);
                // Levels above 1.0 are capped so a bar never runs into the clip area: level 0.5
                // over w = 600 px draws a 300 px bar.
                float firstMeterHeight = Math.min(1.0f, levels.get(0));
                float firstMeterWidth = (w * firstMeterHeight);
                c.drawRect(m_leftX, y + dpToPx(1), m_leftX + firstMeterWidth, y + dpToPx(5), m_paint);

                float firstSecondHeight = Math.min(1.0f, levels.get(1));
                float firstSecondWidth = (w * firstSecondHeight);
                c.drawRect(m_leftX, y + dpToPx(1) + yShift, m_leftX + firstSecondWidth, y + dpToPx(5) + yShift, m_paint);

                float firstPeak = peaks.get(0);
                // The peak marker is a 1 dp line at the peak's position, drawn in the green still
                // set on the paint. A peak above 1.0 draws no marker and turns the clip area
                // opaque red instead of faint red (alpha 65).
                if (firstPeak <= 1.0f)  {
                    c.drawRect(m_leftX + (w * firstPeak), y + dpToPx(1), m_leftX + (w * firstPeak) + dpToPx(1), y + dpToPx(5), m_paint);

                    m_paint.setARGB(65, 255, 0, 0);
                    c.drawRect(m_leftX + w, y + dpToPx(1), m_rightX, y + dpToPx(5), m_paint);
                }
                else {
                    m_paint.setARGB(255, 255, 0, 0);
                    c.drawRect(m_leftX + w, y + dpToPx(1), m_rightX, y + dpToPx(5), m_paint);
                }

                float secondPeak = peaks.get(1);
                if (secondPeak <= 1.0f) {
                    // Green is set again here because the left meter's branches left the paint
                    // red.
                    m_paint.setARGB(255, 0, 255, 0);
                    c.drawRect(m_leftX + (w * secondPeak), y + dpToPx(1) + yShift, m_leftX + (w * secondPeak) + dpToPx(1), y + dpToPx(5) + yShift, m_paint);

                    m_paint.setARGB(65, 255, 0, 0);
                    c.drawRect(m_leftX + w, y + dpToPx(1) + yShift, m_rightX, y + dpToPx(5) + yShift, m_paint);
                }
                else {
                    m_paint.setARGB(255, 255, 0, 0);
                    c.drawRect(m_leftX + w, y + dpToPx(1) + yShift, m_rightX, y + dpToPx(5) + yShift, m_paint);
                }

                m_paint.setARGB(255, 140,141,142);
                m_paint.setTextSize(dpToPx(10));
                m_paint.setAntiAlias(true);
                // The channel letters sit 15 dp from the left edge, inside the 40 dp margin before
                // m_leftX.
                c.drawText("L", dpToPx(15), y + dpToPx(6), m_paint);
                c.drawText("R", dpToPx(15), y + yShift + dpToPx(6), m_paint);
            } else {
                // dsd encoded
                m_paint.setARGB(255, 140,141,142);
                m_paint.setAntiAlias(true);
                m_paint.setTextSize(dpToPx(13));
                String txt = m_context.getString(StringResources.stringCapV);
                float txtWidth = m_paint.measureText(txt);
                c.drawText(txt, (getWidth() - txtWidth)/2.f, y + yShift, m_paint);
                m_paint.setAntiAlias(false);
            }
            // Anti-aliasing off and stroke style are restored at the end of every drawn frame, in
            // both branches.
            m_paint.setAntiAlias(false);
            m_paint.setStyle(Paint.Style.STROKE);
        }
    }

    public void init()
    {
        setupTouchListener();

        m_paint.setTextSize(dpToPx(13));
    }

    boolean isDSDEncoded()
    {
        boolean encoded = false;
        try {
            // True only when the binder reports both isDsdFile() and isDsdEncoded(); an exception
            // counts as false.
            if (AppUtils.playbackBinder != null && AppUtils.playbackBinder.isDsdFile() && AppUtils.playbackBinder.isDsdEncoded())
                encoded = true;
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in isDSDEncoded TopGfxView " + e);
        }
        return encoded;
    }

    // Redraws the meters periodically
    private Runnable m_volumeLevelRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                invalidate();
                // The runnable reposts itself, so the loop runs until setActive removes it; it
                // does not check active on its own.
                handler.postDelayed(m_volumeLevelRunnable, REFRESH_INTERVAL);
            } catch (Exception e) {
                Logger.logError("Exception " + e.getMessage() + " in m_volumeLevelRunnable");
            }
        }
    };

    public void setActive(boolean in)
    {
        active = in;
        // Removing pending posts first keeps a single loop running even when setActive(true) is
        // called repeatedly.
        handler.removeCallbacks(m_volumeLevelRunnable);
        if (active) {
            handler.postDelayed(m_volumeLevelRunnable, 100);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        try {
            if (m_paint == null || canvas == null)
                return;

            // nothing to draw while the service is paused
            if (AppUtils.playbackBinder == null ||
                    AppUtils.playbackBinder.getServiceRef() == null ||
                    AppUtils.playbackBinder.getServiceRef().get() == null ||
                    AppUtils.playbackBinder.getServiceRef().get().paused) {
                return;
            }
            // In this case and the paused one, onDraw returns without drawing, though the refresh
            // loop keeps invalidating.
            if (AppUtils.playbackBinder.getOutputMode() == 5 &&
                    AppUtils.playbackBinder.getServiceRef().get().castHandler != null &&
                    AppUtils.playbackBinder.getServiceRef().get().castHandler.getRoutes().size() > 0) {
                return;
            }

            boolean encoded = isDSDEncoded();

            drawMeters(canvas, encoded);
        }
        catch (Exception e) {
            Progress.appendErrorLog("Exception in onDraw TopGfxView " + e);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The right bound mirrors the 40 dp left margin: a width of 1080 px at density 2.5 gives
        // m_leftX 100 and m_rightX 980.
        m_leftX = dpToPx(40);

        m_rightX = getWidth() - m_leftX;

        super.onSizeChanged(w, h, oldw, oldh);
    }

}
