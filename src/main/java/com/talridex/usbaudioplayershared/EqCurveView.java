/*
 * Draws an equalizer's frequency-response graph on a semilog-X PlotView: a filled curve per
 * enabled band, a white curve for their combined response, and numbered handles. Setters store
 * each band's type, frequency, Q, gain and enabled state and only mark that band and the sum slot
 * dirty. drawSeries recomputes dirty slots lazily through updateBand, in ascending order, so the
 * sum at slot bandCount reads fresh band responses. updateBand designs one biquad per band from
 * parameters normalized by sampleRate, samples its magnitude at one frequency per pixel column,
 * converts it to dB and maps it to screen points. Touches go to PlotView's pointer handlers, and
 * repaints are requested from the viewer over the zoomed area.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

public class EqCurveView extends PlotView implements TouchHandler {

    /**
     * Scale applied about zoomCenter when mapping this view's rectangle to the area invalidated on
     * the viewer; 1 leaves coordinates unchanged.
     */
    private double zoom;
    private Point zoomCenter;

    private TB_EQViewer viewer;

    /**
     * Scales the offset from zoomCenter; with zoom 2 and center (100,100), the point (150,120)
     * becomes (200,140), and the result is truncated to int.
     */
    private Point toZoomedPoint(int x, int y)
    {
        Point result = new Point();

        result.x = (int)((x - zoomCenter.x) * zoom + zoomCenter.x);
        result.y = (int)((y - zoomCenter.y) * zoom + zoomCenter.y);
        return result;
    }

    /**
     * Passes a touch position to onPointerDown
     *
     * @param x X position
     * @param y Y position
     * @param id Touch pointer ID
     * @return Result of onPointerDown
     */
    @Override
    public boolean onTouchDown(int x, int y, int id) {
        // The pointer id is dropped, since PlotView's pointer handling here takes only a position.
        return super.onPointerDown(new Point(x,y));
    }

    /**
     * Passes a touch position to onPointerDrag
     *
     * @param x X position
     * @param y Y position
     * @return Result of onPointerDrag
     */
    @Override
    public boolean onTouchDrag(int x, int y) {
        return super.onPointerDrag(new Point(x,y));
    }

    /**
     * Passes a touch position to onPointerUp
     *
     * @param x X position
     * @param y Y position
     * @return Result of onPointerUp
     */
    @Override
    public boolean onTouchUp(int x, int y) {
        return super.onPointerUp(new Point(x,y));
    }

    /**
     * Hit test for a X and Y location
     *
     * @param x X position
     * @param y Y position
     * @return If inside this viewer
     */
    @Override
    public boolean hitTest(int x, int y) {
        // Compares against bounds with no zoom mapping, so x and y must already be in the same
        // coordinates as bounds.
        if(bounds.contains(x, y))
            return true;
        else
            return false;
    }

    /**
     * Clear selection
     *
     */
    @Override
    public void onTap()
    {
        // Does nothing when no handle is selected; otherwise passes selectedIndex*6+2, the same
        // value given as addPoint's third argument for that band in the constructor, resets
        // currentValue, notifies the listener and repaints.
        if(selectedIndex >= 0)
        {
            setStartTime(selectedIndex * 6 + 2);
            currentValue = 0;
            listener.onFinished();
            invalidateZoomedArea();
        }
    }

    /**
     * Draw the view
     *
     * @param canvas canvas
     * @param paint paint holder
     * @param dirty dirty rectangle to paint
     */
    @Override
    public void draw(Canvas canvas, Paint paint, Rect dirty) {
        // The dirty rectangle is ignored; the whole plot is drawn on every call.
        drawPlot(canvas, paint);
    }

    EqCurveView(TB_EQViewer v, Rect f, int bandCount, long startTime, double zoom, Point zoomCenter, FinishedCallback listener)
    {
        super(f, startTime, listener);
        viewer = v;
        this.zoom = zoom;
        this.zoomCenter = zoomCenter;
        // Axis setup: semilog X with ticks anchored at 1 kHz, and a Y step of 10 dB.
        xStep = 2;
        xTickOrigin = 1e3f;
        xLabelsVisible = true;
        yStep = 1.0e1f;
        yLabelsVisible = true;
        plotType = PlotView.PlotType.kSemilogX;

        this.bandCount = bandCount;

        // One curve point per pixel column plus two extra slots used to close the filled shape; a
        // 300 px wide frame gives 302 points.
        curvePointCount = f.width() + 2;


        bandTypes = new int[bandCount];
        bandFrequencies = new float[bandCount];
        bandQs = new float[bandCount];
        bandGains = new float[bandCount];
        bandSlopes = new int[bandCount];
        bandEnabled = new boolean[bandCount];
        bandFilters = new BiquadFilterCoefficients[bandCount];
        bandDirty = new boolean[bandCount + 1]; // one extra for total band
        bandPoints = new Point[bandCount + 1][curvePointCount]; // one extra for total band
        bandResponses = new float[bandCount + 1][curvePointCount]; // one extra for total band
        bandColors = new int[bandCount + 1]; // one extra for total band

        for (int i = 0; i < bandCount + 1; i++) {
            bandDirty[i] = false;
            for (int j = 0; j < curvePointCount; j++) {
                bandPoints[i][j] = new Point(f.left, f.top); // dummy points which will be replaced by real ones when drawing
                bandResponses[i][j] =  0.0f;
            }
        }

        totalGain = 0.0f;
        gainPercent = 100.0f;

        for (int i = 0; i < bandCount; i++) {
            // Registers one handle per band through addPoint with values spaced six apart, so band
            // 2 passes 12, 13, 14 and 15.
            addPoint(i * 6,
                    i * 6 + 1,
                    i * 6 + 2,
                    i * 6 + 3,
                    7);
            // Defaults every band to type 0 at 1 kHz, Q of 1/sqrt(2) (about 0.707), 0 dB gain and
            // disabled.
            bandQs[i] = 1.0f / (float) Math.sqrt(2.0);
            bandGains[i] = 0.0f;
            bandFrequencies[i] = 1e3f;
            bandTypes[i] = 0;
            bandSlopes[i] = 0;
            bandEnabled[i] = false;
            bandFilters[i] = new BiquadFilterCoefficients();
        }

        // Must run before the xFrequencies loop below, because pixelToX depends on this range.
        setXRange(1.5625e1f, 2.0e4f);
        setYRange(-2e1f, 2e1f);


        xFrequencies = new float[curvePointCount];
        for (int i = 0; i < curvePointCount; i++) {

            // Column i of the frame maps to the frequency under pixel f.left + i, which updateBand
            // later samples.
            Point p = new Point(f.left + i, f.top);
            xFrequencies[i] = pixelToX(p);
        }
        // Called last because it marks every slot of bandDirty dirty, so all arrays must already
        // exist.
        setSampleRate(44.1e3f);
    }

    /**
     * Uses 10*log10, so 100 gives 20 dB and 1 gives 0 dB; 0 gives negative infinity and a negative
     * value gives NaN.
     */
    static float toDecibels(float value)
    {
        return (float)(10.0 * Math.log10(value));
    }

    /**
     * Valid indices run from 0 to bandCount inclusive, where bandCount is the summed curve.
     */
    void updateBand(int index)
    {
        if ((index < 0) || (index > bandCount))
            return;
        // The flag is cleared before the early return below, so a skipped update is not retried
        // until something marks the slot dirty again.
        bandDirty[index] = false;

        if (bandPoints == null || bandCount <= 0) {
            return;
        }
        int i;
        Point p;

	if (index < bandCount)
	{
		// Frequencies become cycles per sample, so 1000 Hz at 44100 Hz becomes about 0.0227.
		float viewSampleRate = 1.0f / sampleRate;
        
		float frequency = bandFrequencies[index] * viewSampleRate;

		float bandQ = bandQs[index];
		float percent = gainPercent * 0.01f;


        // gainPercent scales every band's gain; 6 dB at gainPercent 50 gives 3 dB.
        float bandGain = bandGains[index] * percent;
  
		// Type values outside 0 to 14 match no case, so the band keeps its previous coefficients.
		switch (bandTypes[index])
		{
        case 0:
			bandFilters[index].designLowpass(frequency, bandQ);
			break;
        case 1:
			bandFilters[index].designLowShelfAlt(frequency, bandGain, bandQ, 0.0f, false, false);
			break;
        case 2:
			bandFilters[index].designBandpassAlt(frequency, bandGain, bandQ, 0.0f, false, true);
			break;
        case 3:
			bandFilters[index].designPeakingEq(frequency, bandGain, bandQ, 0.0f, false);
			break;
        case 4:
			bandFilters[index].designLowShelf(frequency, bandGain, bandQ, 0.0f, false, false);
			break;
        case 5:
			bandFilters[index].designBandpass(frequency, bandQ, 0.0f, false, false);
			break;
        case 6:
			bandFilters[index].designLowpassWithGain(frequency, bandQ, bandGain, false, false);
			break;
        case 7:
			bandFilters[index].designBandpass(frequency, bandQ, bandGain, false, false);
			break;
        case 8:
			bandFilters[index].designFirstOrderLowpass(frequency, bandQ, bandGain, false, true);
			break;
        case 9:
			bandFilters[index].designAllpass(frequency, bandQ, bandGain, false, true);
			break;
        case 10:
			bandFilters[index].designHighShelfAlt(frequency, bandGain, bandQ, 0.0f, false,  true);
			break;
        case 11:
			bandFilters[index].designHighpassAlt(frequency, bandGain, bandQ, 0.0f, false,  true);
			break;
        case 12:
			bandFilters[index].designHighShelf(frequency, bandGain, bandQ, 0.0f, false,  true);
			break;
        case 13:
			bandFilters[index].designFirstOrderAllpass(frequency, 0.0f, false);
			break;
        case 14:
			bandFilters[index].designFirstOrderTilt(frequency, 0.0f, false);
			break;
		}

		// Only the inner slots 1 to curvePointCount-2 get computed responses. valueToPoint
		// supplies the y, and x is forced to the pixel column.
		for (i = 1; i < curvePointCount - 1; i++) {
			float response = toDecibels(bandFilters[index].getMagnitudeResponse(xFrequencies[i] * viewSampleRate));
			bandResponses[index][i] = response;
			bandPoints[index][i] = valueToPoint(xMin, response);
			bandPoints[index][i].x = bounds.left + i;
		}
		// Slot 0 and the last slot sit on the 0 dB line at xMin, and slot curvePointCount-2 is
		// replaced by the 0 dB point at xMax. This turns the curve into a closed shape that fills
		// against 0 dB.
		bandPoints[index][0] = valueToPoint(xMin, 0.0f);
		bandPoints[index][1].x = bounds.left;
		bandPoints[index][curvePointCount - 2] = valueToPoint(xMax, 0.0f);
		bandPoints[index][curvePointCount - 1] = valueToPoint(xMin, 0.0f);
	}
        else if (index == bandCount) // update sum
        {
            // Reads bandResponses of each band, so the bands must be updated before the sum;
            // drawSeries keeps that order.
            for (i = 1; i < curvePointCount - 1; i++) {
                float sum = totalGain;

                for (int j = 0; j < bandCount; j++)
                {
                    // Adding dB values equals multiplying the magnitudes of the filters in series;
                    // disabled bands add 0, and totalGain offsets the whole curve.
                    sum += bandResponses[j][i] * (bandEnabled[j] ? 1.0 : 0.0);
                }
                bandResponses[bandCount][i] = sum;
                bandPoints[bandCount][i] = valueToPoint(xMin, sum);
                bandPoints[bandCount][i].x = bounds.left + i;
            }
            bandPoints[bandCount][1].x = bounds.left;
            bandPoints[bandCount][0] = valueToPoint(xMin, 0);
            // Only slots 1..curvePointCount-2 of the sum are drawn. The end slots here are not used by
            // drawSeries.
            bandPoints[bandCount][curvePointCount - 1] = valueToPoint(xMax, 0);

        }
    }

    /**
     * Maps the top-left corner through the zoom and scales width and height; for bounds
     * (0,0,100,50), zoom 2 and center (50,25), the rectangle is (-50,-25,150,75).
     */
    public void invalidateZoomedArea() {
        Rect f = new Rect();

        Point pointNW = toZoomedPoint(this.bounds.left, this.bounds.top);
        f.left = pointNW.x;
        f.top = pointNW.y;

        f.right = (int)(f.left + this.bounds.width() * zoom);
        f.bottom = (int)(f.top+this.bounds.height() * zoom);

        viewer.invalidate(f);
    }

    void setBandColor(int index, int color)
    {
        // Add one since an extra colour for the sum curve was reserved
        if (index < bandCount+1)
        {
            // Index bandCount is the sum slot; a redraw is requested only when the colour actually
            // changes.
            if (bandColors[index] != color)
            {
                bandColors[index] = color;
                setNeedsRedraw(true);
            }
        }
    }

    void setBandEnabled(int index, boolean enabled)
    {
        if (index < bandCount)
        {
            if (bandEnabled[index] != enabled)
            {
                bandEnabled[index] = enabled;
                // Only enabling dirties the band, because a disabled band adds nothing to the sum.
                // Parameters changed while it was disabled were stored without recomputing, and
                // this recompute picks them up.
                if (enabled)
                    bandDirty[index] = true;
                bandDirty[bandCount] = true;
                setNeedsRedraw(true);
            }
        }
    }

    // In Hz
    void setBandFrequency(int index, float frequency)
    {
        if (index < bandCount)
        {
            float freq = frequency;
            if (freq != bandFrequencies[index])
            {
                bandFrequencies[index] = freq;
                // A disabled band only stores the new value; its curve is recomputed when it is
                // enabled again.
                if (bandEnabled[index])
                {
                    bandDirty[index] = true;
                    bandDirty[bandCount] = true;
                    setNeedsRedraw(true);
                }
            }
        }
    }

    // In dB
    void setBandGain(int index, float gain)
    {
        if (index < bandCount)
        {
            if (gain != bandGains[index])
            {
                // Like setBandFrequency, changes to a disabled band are only stored.
                bandGains[index] = gain;
                if (bandEnabled[index])
                {
                    bandDirty[index] = true;
                    bandDirty[bandCount] = true;
                    setNeedsRedraw(true);
                }
            }
        }
    }

    // No units - just a value
    void setBandQ(int index, float q)
    {
        if (index < bandCount)
        {
            if (q != bandQs[index])
            {
                // Like setBandFrequency, changes to a disabled band are only stored.
                bandQs[index] = q;
                if (bandEnabled[index])
                {
                    bandDirty[index] = true;
                    bandDirty[bandCount] = true;
                    setNeedsRedraw(true);
                }
            }
        }
    }

    public void setGainPercent(float gain)
    {
        if (gainPercent != gain)
        {
            // 100 means gains as set. Every band is rescaled, including disabled ones and the sum.
            gainPercent = gain;
            // redraw all bands
            for (int i = 0; i <= bandCount; i++)
                bandDirty[i] = true;

            setNeedsRedraw(true);
        }
    }

    void setBandType(int index, int type)
    {
        if (index < bandCount)
        {
            if (type != bandTypes[index])
            {
                // Like setBandFrequency, changes to a disabled band are only stored.
                bandTypes[index] = type;
                if (bandEnabled[index])
                {
                    bandDirty[index] = true;
                    bandDirty[bandCount] = true;
                    setNeedsRedraw(true);
                }
            }
        }
    }
    
    public void setSampleRate(float sampleRate) {
        // Marks every slot dirty even when the rate is unchanged, because all normalized
        // frequencies depend on it.
        this.sampleRate = sampleRate;
        // redraw all bands
        for (int i = 0; i <= bandCount; i++)
            bandDirty[i] = true;

        setNeedsRedraw(true);
    }

    @Override
    void drawSeries(Canvas canvas, Paint paint) {
        // Stroke width is saved here and restored at the end, after the band and sum curves change
        // it.
        float width = paint.getStrokeWidth();
        if (bandPoints != null && curvePointCount > 0 && bandCount > 0) {

            // Update dirty bands
            for (int i = 0; i <= bandCount; i++) {
                // Ascending order updates every band before slot bandCount, so the sum sees
                // current responses.
                if (bandDirty[i])
                    updateBand(i);
            }

            paint.setAntiAlias(true);

            int enabledBands = 0; // how many bands are enabled?

            paint.setStrokeWidth(1.00f);
            for (int i = 0; i < bandCount; i++) {
                if (bandEnabled[i]) {
                    enabledBands++;
                    int color = bandColors[i];
                    Point[] points = bandPoints[i];
                    if (points.length > 1) {
                        // The path passes through the closing slots set in updateBand, so the fill
                        // runs between the curve and the 0 dB line.
                        Path path = new Path();
                        path.moveTo(points[0].x, points[0].y);
                        for (int j = 1; j < points.length; j++) {
                            path.lineTo(points[j].x, points[j].y);
                        }
                        // stroke and fill
                        paint.setColor(Color.argb(96, Color.red(color), Color.green(color), Color.blue(color)));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(path, paint);

                        // The outline uses alpha 196 over a fill of alpha 96, so the edge stays
                        // visible where curves overlap.
                        paint.setColor(Color.argb(196, Color.red(color), Color.green(color), Color.blue(color)));
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(path, paint);
                    }
                }
            }

            // The sum is drawn when any band is enabled or totalGain shifts it off 0 dB.
            if ((enabledBands > 0) || (totalGain != 0.0f)) {
                paint.setAntiAlias(true);
                paint.setStrokeWidth(1.8f);
                int color = bandColors[bandCount];
                if (bandPoints[bandCount].length > 1) {
                    Path path = new Path();
                    // Only the inner slots are joined, as an open white line of 1.8 px with no
                    // fill.
                    path.moveTo(bandPoints[bandCount][1].x, bandPoints[bandCount][1].y);
                    for (int j = 2; j < curvePointCount - 1; j++) {
                        path.lineTo(bandPoints[bandCount][j].x, bandPoints[bandCount][j].y);
                    }
                    paint.setColor(Color.argb(220, 255, 255, 255));
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(path, paint);
                }
            }
        }

        // Leaves anti-aliasing off whatever its state was before this call.
        paint.setAntiAlias(false);
        paint.setStrokeWidth(width);
    }

    @Override
    protected void drawExtras(Canvas canvas, Paint paint) {
        // Draws a handle for each point whose flag bit 1 is set. handle i takes bandColors[i], so
        // point indices follow band indices.
        if (pointCount <= 0)
            return;
        // Paired with restore() at the end so the clip to bounds does not leak to later drawing.
        canvas.save();

        float width = paint.getStrokeWidth();
        canvas.clipRect(bounds);

        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.0f);
    
        for (int i = 0; i < pointCount; i++) {        
            if ((pointFlags[i] & 1) > 0) {            
                Point p = new Point(handlePoints[i].x, handlePoints[i].y);

                // Offset by 3 px
                p.x += 3;
                p.y += 3;

                // Alpha above 0.5 draws a solid handle in the band colour with a shadowColor2
                // ring; otherwise the handle is filled with shadowColor2 and ringed in the band
                // colour.
                float a = alphaValues[i];
                if (a > 0.5f) {
                    if (selectedIndex == i) {
                        int color = bandColors[i];
                        paint.setColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(p.x, p.y, handleRadius, paint);

                        paint.setColor(shadowColor2);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawCircle(p.x, p.y, handleRadius, paint);
                    } else {
                        int color = bandColors[i];
                        // Unselected handles halve each channel with >> 1, so red 200 becomes 100.
                        paint.setColor(Color.argb(255, Color.red(color) >> 1, Color.green(color) >> 1, Color.blue(color) >> 1));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(p.x, p.y, handleRadius, paint);

                        paint.setColor(shadowColor2);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawCircle(p.x, p.y, handleRadius, paint);
                    }
                    // Flag bit 2 adds the 1-based point number inside the handle, in shadowColor2
                    // on the solid style.
                    if ((pointFlags[i] & 2) > 0) {
                        paint.setColor(Color.argb(255, Color.red(shadowColor2), Color.green(shadowColor2), Color.blue(shadowColor2)));
                        paint.setStyle(Paint.Style.FILL);

                        String index = Integer.toString(i + 1);
                        float textSize = (float)handleRadius * 1.60f;
                        paint.setTextSize(textSize);
                        // Text is 1.6 times handleRadius, shifted 4 dp left and half a radius down
                        // to sit near the handle's centre.
                        canvas.drawText(index, p.x - AdvancedGraphicsViewer.dpToPx(4.0f), p.y + handleRadius / 2.0f, paint);
                        paint.setStyle(Paint.Style.STROKE);
                    }
                } else {
                    if (selectedIndex == i) {
                        paint.setColor(Color.argb(255, Color.red(shadowColor2), Color.green(shadowColor2), Color.blue(shadowColor2)));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(p.x, p.y, handleRadius, paint);

                        int color = bandColors[i];
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
                        canvas.drawCircle(p.x, p.y, handleRadius, paint);
                    } else {
                        paint.setColor(shadowColor2);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(p.x, p.y, handleRadius, paint);

                        int color = bandColors[i];
                        paint.setColor(Color.argb(255, Color.red(color) >> 1, Color.green(color) >> 1, Color.blue(color) >> 1));
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawCircle(p.x, p.y, handleRadius, paint);
                    }
                    if ((pointFlags[i] & 2) > 0) {
                        // On the hollow style the number takes the band's full colour instead.
                        paint.setColor(Color.argb(255, Color.red(bandColors[i]), Color.green(bandColors[i]), Color.blue(bandColors[i])));
                        paint.setStyle(Paint.Style.FILL);

                        String index = Integer.toString(i + 1);
                        float textSize = (float)handleRadius * 1.60f;
                        paint.setTextSize(textSize);
                        canvas.drawText(index, p.x - AdvancedGraphicsViewer.dpToPx(4.0f), p.y + handleRadius / 2.0f, paint);
                        paint.setStyle(Paint.Style.STROKE);
                    }
                }
            }
        }
        paint.setAntiAlias(false);
        paint.setStrokeWidth(width);
        canvas.restore();
    }

    /**
     * Number of real bands; per-band arrays have bandCount+1 slots where slot bandCount holds the
     * sum.
     */
    int bandCount;
    int curvePointCount; // updateBand output size
    /**
     * Values 0 to 14 pick the filter design in updateBand.
     */
    int[] bandTypes;
    float[] bandFrequencies; // in Hz
    float[] bandQs; // dimensionless
    float[] bandGains; // in dB
    int[] bandSlopes;
    boolean[] bandEnabled;
    BiquadFilterCoefficients[] bandFilters;
    /**
     * Set by setters, cleared by updateBand; the last slot is the sum.
     */
    boolean[] bandDirty;
    /**
     * Screen points per slot; the end slots close each band's fill shape.
     */
    Point[][] bandPoints;
    /**
     * Response in dB per pixel column, read back when the sum is built.
     */
    float[][] bandResponses;
    int[] bandColors; // ARGB
    /**
     * dB offset added to the sum; nonzero also forces the sum to be drawn.
     */
    float totalGain;
    float gainPercent;
    /**
     * Frequency in Hz for each pixel column, fixed at construction.
     */
    float[] xFrequencies;
    /**
     * Divides every frequency before filter design and response sampling.
     */
    float sampleRate; // in Hz
};
