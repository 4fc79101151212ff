/*
 * Each band reads and writes its parameter through the Insert that getInsert looks up on the
 * playback service binder by insertIndex. onTouchDown seeds a running gain from the stored value.
 * Each later onTouchDrag adds the finger's movement to that gain, clamps it, writes it back,
 * notifies the listener and invalidates its zoomed screen area. onTap maps the normalized value
 * through curveExponent into the insert's real range, and maps the entered number back the same
 * way.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.talridex.usbplayernative.Insert;
import com.talridex.usbplayernative.NativeProviderFactory;

/**
 * Shows one EQ band's value label and optional fill bar. Dragging changes the gain, and
 * a tap opens numeric entry.
 */
public class EqBandView extends RectAnimation implements TouchHandler {
    /**
     * After a drag this receives the clamped gain, and after numeric entry it receives the
     * normalized 0..1 value.
     */
    DoubleListener listener;
    int mode;

    public boolean dragging;

    int top;
    int height;

    int color;
    String label = new String();
    int textSize;
    // Label text size in dp, the size draw uses.
    static final int LABEL_TEXT_SIZE_DP = 13;
    Paint.Align textAlign;
    boolean valueBarVisible;
    Rect labelRect;

    /**
     * The running gain is kept unclamped, so a drag that has gone past a limit must be undone by
     * the same distance before the written value moves again.
     */
    double gain;

    boolean compact;

    Point lastPoint = new Point(0,0);
    /**
     * This holds the last point seen, so each drag step adds only the movement since the previous
     * event.
     */
    Point touchPoint = new Point();

    private int insertIndex;
    private TB_EQViewer viewer;
    private int bandIndex;
    private double zoom;
    private Point center;
    /**
     * The hit area is copied, so later changes to the caller's Rect do not move it.
     */
    private Rect hitBounds;
    private double curveExponent;

    EqBandView(TB_EQViewer viewer,  Rect b, int insertIndex, int bandIndex, double zoom, Point center, Rect hitBounds,
               DoubleListener _listener, double curveExponent)
    {
        super(b);
        this.viewer = viewer;
        this.insertIndex = insertIndex;
        this.bandIndex = bandIndex;
        this.curveExponent = curveExponent;
        this.zoom = zoom;
        this.center = center;
        this.hitBounds = new Rect(hitBounds);
        listener = _listener;
        mode = 0;
        dragging = false;

        height = bounds.height();
        top = 0;

        color = OverlayItem.ACCENT_COLOR;
        textSize = LABEL_TEXT_SIZE_DP;
        textAlign = Paint.Align.CENTER;
        // The label area starts as the whole bounds until updateLabelRect replaces it.
        labelRect = new Rect(bounds);

        valueBarVisible = false;
        compact = false;
    }

    private Insert getInsert() {
        // The insert is fetched again from the static binder on each call and is null when no
        // binder is set.
        MediaPlaybackService.LocalBinder binder = AppUtils.playbackBinder;
        if (binder != null)
        {
            return binder.getAudioServer().getInsert(insertIndex);
        } else
            return null;
    }

    /**
     * Scales a point about center by zoom. For example, with center (100,100) and zoom 2, the
     * point (110,90) maps to (120,80).
     */
    private Point toScreenPoint(int x, int y) {
        Point result = new Point();
        result.x = (int) ((double) (x - center.x) * zoom + (double) center.x);
        result.y = (int) ((double) (y - center.y) * zoom + (double) center.y);
        return result;
    }

    /**
     * When offset is true, r is taken as relative to this band and is shifted by the band's
     * top-left corner.
     */
    void updateLabelRect(Rect r, boolean offset) {

        labelRect = new Rect(r);

        if (offset) {
            labelRect.offset(bounds.left, bounds.top);
        }
        setNeedsRedraw(true);
    }

    @Override
    public boolean onTouchDown(int startX, int startY,  int mode) {
        dragging = false;

        touchPoint = new Point(startX, startY);
        // The drag starts from the stored gain, and onTouchDrag adds each movement delta to it.
        gain = getInsert().getParms().get(bandIndex).getValue();

        // The same point is passed again, so touchPoint matches and nothing changes; the call only
        // returns true to claim the gesture.
        boolean result = onTouchDrag(startX, startY);

        return result;
    }

    @Override
    public boolean onTouchDrag(int x, int y) {
        if (!touchPoint.equals(x, y)) {
            double curGain = getInsert().getParms().get(bandIndex).getValue();
            // Moving up or right raises the gain by 0.0025 per pixel. For example, a 40 px move up
            // adds 0.1.
            double newGain = gain + (touchPoint.y - y + x - touchPoint.x) * 0.0025f;

            touchPoint = new Point(x, y);
            // The gain is stored before clamping, which is why the running gain can leave the
            // range.
            gain = newGain;

            if (newGain < rangeMin)
                newGain = rangeMin;

            if (newGain > rangeMax)
                newGain = rangeMax;

            getInsert().getParms().get(bandIndex).setValueWithFlags3(newGain, true, false, true);

            if (listener != null)
                listener.onValueChanged(newGain);

            invalidateRegion();

        }
        return true;
    }

    @Override
    public boolean onTouchUp(int x, int y) {
        return true;
    }

    @Override
    public boolean hitTest(int x, int y) {
        // A point hits only inside the copied hit bounds.
        if (hitBounds.contains(x, y))
            return true;

        return false;
    }

    @Override
    public void onTap() {
        // Single-element arrays let getParameterMinMaxFloat fill in the limits and let the
        // callback below read them as final locals.
        final float[] minRange = new float[1] ;
        minRange[0] = 0.f;
        final float[] maxRange = new float[1];
        maxRange[0] = 1.f;

        final Insert insert = NativeProviderFactory.castToEXtreamInsert(getInsert());
        insert.getParameterMinMaxFloat(bandIndex, minRange, maxRange);

        double range = maxRange[0] - minRange[0];

        double p = insert.getParms().get(bandIndex).getValue();
        // The displayed value is min plus p raised to curveExponent times the range. For example,
        // with -12..12, an exponent of 2 and p = 0.5, it is -12 + 0.25 × 24 = -6.
        double value = minRange[0] + (Math.pow(p, curveExponent) * range);

        String msg = viewer.getContext().getString(R.string.value_range_prompt);
        msg = String.format(msg, minRange[0], maxRange[0]);
        ErrorReporter.showNumberInputDialog(viewer.getContext(), msg, value, new ValueCallback() {
            @Override
            public void onValue(double value) {
                double resultValue = value;
                if (resultValue < minRange[0])
                    resultValue = minRange[0];
                else if (resultValue > maxRange[0])
                    resultValue = maxRange[0];

                // The entry is normalized to 0..1 and then passed through the inverse power. For
                // example, -6 gives 0.25, which becomes 0.5 again with an exponent of 2.
                resultValue = (resultValue - minRange[0]) / (maxRange[0] - minRange[0]);

                // Inverse of the curve used to compute the displayed value
                resultValue = Math.pow(resultValue, 1.0 / curveExponent);

                // The result is clamped again after the power step before it is written as the
                // band value.
                if (resultValue < 0)
                    resultValue = 0.0;
                else if (resultValue > 1.0)
                    resultValue = 1.0;

                getInsert().getParms().get(bandIndex).setValueAndFlag(resultValue, true);

                if (listener != null)
                    listener.onValueChanged(resultValue);

                invalidateRegion();
            }
        });
    }

    @Override
    public void draw(Canvas canvas, Paint p, Rect clip) {

        // Drawing is skipped when the band is entirely outside the clip.
        if (clip.contains(bounds) || Rect.intersects(clip, bounds)) {
            if (compact)
                bounds.width();

            p.setStyle(Paint.Style.FILL);

            double currentValueP = getInsert().getParms().get(bandIndex).getValue();

            if (valueBarVisible) {
                // draw percentage from left to right
                if ((labelRect.width() > 1) && (currentValueP > 0)) {
                    Rect r = new Rect(labelRect);

                    if (compact)
                        r.inset(1, 1);

                    // The bar width is the label width times the value as a fraction. For example,
                    // 80 px at 0.25 gives 20 px.
                    r.right = r.left + (int) ((r.right - r.left) * currentValueP);

                    // Shifting the alpha right by 2 gives a quarter of the opacity, so 255 becomes
                    // 63 and the bar stays behind the text.
                    p.setColor(Color.argb(Color.alpha(color) >> 2,
                            Color.red(color), Color.green(color), Color.blue(color)));

                    canvas.drawRect(r, p);
                }
            }

            if (labelRect.width() > 1) {
                String currentValueStr = getInsert().getCurrentValueLabel(bandIndex) + getInsert().getUnitName(bandIndex);
                p.setColor(color);
                p.setTextSize(AdvancedGraphicsViewer.dpToPx(13.0f));
                p.setAntiAlias(true);
                p.setTextAlign(textAlign);
                // The text baseline sits 4 dp above the label's bottom and is centered
                // horizontally on the label.
                canvas.drawText(currentValueStr, labelRect.centerX(), labelRect.bottom -  AdvancedGraphicsViewer.dpToPx(4.0f), p);
                // Alignment and anti-aliasing are reset because the Paint is shared with the other
                // drawing code.
                p.setTextAlign(Paint.Align.LEFT);
                p.setAntiAlias(false);

            }

            p.setColor(Color.rgb(0, 0, 0));
            p.setStyle(Paint.Style.STROKE);

            // The redraw flag is cleared only when something was actually drawn inside the clip.
            setNeedsRedraw(false);
        }
    }

    public int getBandIndex() {
        return bandIndex;
    }

    public void invalidateRegion() {

        // Both corners are zoomed, so the invalidated size follows the zoom.
        Point screenPoint = toScreenPoint(bounds.left, bounds.top);
        Point screenEnd = toScreenPoint(bounds.right, bounds.bottom);

        // One pixel is added on the right and bottom so the edge pixels of the zoomed area are
        // included.
        final Rect rect = new Rect(screenPoint.x, screenPoint.y,
                screenEnd.x + 1,
                screenEnd.y + 1);
        viewer.invalidate(rect);
    }

    void setValueBarVisible(boolean h) {
        if (valueBarVisible != h) {
            valueBarVisible = h;
            setNeedsRedraw(true);
        }
    }

    void setColor(int c) {
        if (color != c) {
            color = c;
            setNeedsRedraw(true);
        }
    }

    void setBandIndex(int index)
    {
        // Unlike the other setters, this one does not mark the band for redraw.
        this.bandIndex = index;
    }

}
