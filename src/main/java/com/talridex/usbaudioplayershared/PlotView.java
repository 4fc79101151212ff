package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Locale;

public class PlotView extends RectAnimation {
    @Override
    void setStartTime(long identifier) {
        // Only a non-negative id that differs from the current one is passed on. Negative ids mark
        // values that are not bound, so they never become the active id.
        if (startTime != identifier && identifier >= 0)
            super.setStartTime(identifier);
    }

    /**
     * FLAG_4 snaps to the y = 0 line, FLAG_8 to the x = 0 line and FLAG_16 to the diagonal. FLAG_1
     * and FLAG_2 are not read in this class.
     */
    final int FLAG_1= 0x01;
    final int FLAG_2= 0x02;
    final int FLAG_4= 0x04;
    final int FLAG_8= 0x08;
    final int FLAG_16= 0x10;

    final int COLOR_DIM = Color.argb(0xA0, 0, 0, 0);
    final int COLOR_MINOR_GRID = Color.argb(0x30, 0xA0, 0xFA, 0x05);
    final int COLOR_POINT = Color.argb(0xC8, 0xC2, 0xFA, 0x05);
    final int COLOR_GRID = Color.argb(0xFF, 0x46, 0x46, 0x46);
    final int COLOR_DARK_OLIVE = Color.argb(0xFF, 0x46, 0x5A, 0x00);
    final int COLOR_HIGHLIGHT = Color.argb(0xFF, 0xC0, 0xFA, 0x05);
    final int COLOR_LABEL = Color.argb(0xFF, 0x78, 0x78, 0x78);
    final int COLOR_MEDIUM_GRAY = Color.argb(0xFF, 0x50, 0x50, 0x50);
    final int COLOR_LIGHT_GRAY = Color.argb(0xFF, 0x8C, 0x8C, 0x8C);
    final int COLOR_PALE_GRAY = Color.argb(0xFF, 0xAA, 0xAA, 0xAA);
    final int COLOR_ACCENT = Color.argb(0xFF, 0xB4, 0xDC, 0x1E);

    enum PlotType { kCartesianPlot, kPolarPlot, kSemilogX }
    public static final int[] TRACE_COLORS = {
            Color.argb(0xFF,  0xFF,  0x64,  0x00),  // orange
            Color.argb(0xFF,  0xFF,  0xBE,  0x14),  // yellow
            Color.argb(0xFF,  0xDC,  0xFF,  0x1E),  // yellow-green
            Color.argb(0xFF,  0x32,  0xFF,  0x28),  // bright green
            Color.argb(0xFF,  0x64,  0xF0,  0xB4),  // aquamarine
            Color.argb(0xFF,  0x3C,  0xC8,  0xFF)   // sky blue
    };

    /**
     * Fixed capacity of 8 points; all per-point arrays share the same index.
     */
    Point handlePoints[] = new Point[8];
    long xValueIds[] = new long[8];
    long yValueIds[] = new long[8];
    long alphaIds[] = new long[8];
    long extraIds[] = new long[8];
    float xValues[] = new float[8];
    float yValues[] = new float[8];
    float alphaValues[] = new float[8];
    float extraValues[] = new float[8];
    int pointColors[] = new int[8];
    int pointFlags[] = new int[8];
    Point touchPoint = new Point();
    Point anchorPoint = new Point();
    Point previousPoint = new Point();
    protected FinishedCallback listener;

    // Axis settings
    boolean xLabelsVisible;
    float xStep;
    float xScroll;
    float xTickOrigin;

    boolean yLabelsVisible;
    boolean yLabelsOnRight;
    float yStep;
    float yScroll;
    float yTickOrigin;

    // Grid settings
    PlotType plotType;
    boolean borderVisible;
    int labelColor;
    int shadowColor2;
    int pointColor;
    int minorGridColor;
    int gridColor;

    // Points
    char pointCount;
    int handleRadius;
    int selectedIndex;
    long primaryId;
    float defaultSpan;

    // Interactivity
    boolean dragMoved;
    boolean dragEnabled;
    boolean fadeByDistance;

    // Exponent applied when normalizing the current value
    float curveExponent;

    // Coordinate transforms
    float invPixelWidth;
    float invPixelHeight;
    float xMin;
    float xMax;
    float yMin;
    float yMax;

    // Drag/handle constraints
    float xHandleMin;
    float xHandleMax;
    float xHandleExponent;
    float yHandleMin;
    float yHandleMax;
    float yHandleExponent;
    float extraMin;
    float extraMax;
    float extraExponent;

    // Cached log/range helpers
    float invXRange;
    float invYRange;
    float invLogMin;
    float invLogMax;
    float logRange;
    float invLogRange;

    /**
     * Constructs a PlotView with a bounding rectangle, the id of the selection value and a listener
     * that is notified when a value changes.
     * @param bounds      the bounding rectangle for the plot area (in pixels)
     * @param primaryId   the id of the value holding the selected point index
     * @param listener    the listener notified on value changes
     */
    PlotView(Rect bounds, long primaryId, FinishedCallback listener) {
        super(bounds);

        this.listener = listener;

        xLabelsVisible = true;
        xStep = 10f;
        xScroll = 0f;
        xTickOrigin = 0f;

        yLabelsVisible = true;
        yLabelsOnRight = false;
        yStep = 10f;
        yScroll = 0f;
        yTickOrigin = 0f;

        plotType = PlotType.kCartesianPlot;
        borderVisible = true;
        labelColor = COLOR_LABEL;
        shadowColor2 = COLOR_DIM;
        pointColor = COLOR_POINT;
        minorGridColor = COLOR_MINOR_GRID;
        gridColor = COLOR_GRID;

        pointCount = 0;
        handleRadius = ErrorReporter.dpToPx(9.0f);
        selectedIndex = -1;
        this.primaryId = primaryId;
        defaultSpan = 10f;

        dragMoved = false;
        dragEnabled = false;
        fadeByDistance = false;

        this.currentValue = 0f;
        this.curveExponent = 1f;

        anchorPoint.x = -1;
        anchorPoint.y = -1;
        touchPoint.x = -1;
        touchPoint.y = -1;
        previousPoint.x = -1;
        previousPoint.y = 1;

        for (char i = 0; i < 8; ++i)
            pointColors[i] = pointColor;

        // Pixel spans are measured from the first to the last pixel, hence width - 1. The floor of
        // 1 avoids dividing by zero for one-pixel or empty bounds. With width 101, this is 1/100.
        invPixelWidth = 1f / Math.max(1f, bounds.width() - 1f);
        invPixelHeight = 1f / Math.max(1f, bounds.height() - 1f);
        xMin = 0f;
        xMax = 1f;
        yMin = 0f;
        yMax = 1f;
        // setXRange and setYRange only recompute their cached inverses when the range differs from
        // the current one. The explicit 0..1 above makes this 0..100 call take effect.
        setXRange(0f, 100f);
        setYRange(0f, 100f);
        // The plot stays disabled until addPoint adds its first point.
        setInteractive(true);
        setEnabled(false);

        xHandleMin = 0f;
        xHandleMax = 1f;
        xHandleExponent = 1f;

        yHandleMin = 0f;
        yHandleMax = 1f;
        yHandleExponent = 1f;

        extraMin = 0f;
        extraMax = 1f;
        extraExponent = 1f;
    }
    
    /**
     * Draws a label at the given X value.
     * @param canvas   the canvas to draw on
     * @param paint    the paint
     * @param value    the X value
     * @param format   the format string, or null for automatic formatting
     */
    void drawXLabel(Canvas canvas, Paint paint, float value, String format) {
        Point p = valueToPoint(value - xScroll, yMin);
        String s;
        if (format == null) {
            // Values below 1000, which include all negatives, print as whole numbers; larger ones
            // print in thousands, so 1500 gives "1.5k". A null Locale means no localization, so
            // the decimal point is always '.'.
            if (value < 1000.0f)
                s = String.format((Locale) null, "%2.0f", value);
            else
                s = String.format((Locale) null, "%2.1fk", value * 0.001f);
        } else {
            s = String.format(format, value);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        Rect r;
        // Labels within 26 px of the left edge go to the right of the line. Otherwise they end one
        // pixel left of it. The box is 9 px tall, and its height sets the text size in dp.
        if (p.x - 26 < bounds.left) {
            r = new Rect(p.x + 1, bounds.bottom - 11, p.x + 45, bounds.bottom - 2);
            paint.setTextSize(ErrorReporter.dpToPx(r.height()));
            canvas.drawText(s, r.left, r.bottom, paint);
        } else {
            r = new Rect(p.x - 45, bounds.bottom - 11, p.x - 1, bounds.bottom - 2);
            paint.setTextSize(ErrorReporter.dpToPx(r.height()));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(s, r.right, r.bottom, paint);
            // The paint is shared with the grid loop, so alignment, antialiasing and style are
            // restored for the next line.
            paint.setTextAlign(Paint.Align.LEFT);
        }

        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws a label at the given Y value.
     * @param canvas   the canvas to draw on
     * @param paint    the paint
     * @param value    the Y value
     * @param format   the format string, or null for automatic formatting
     */
    void drawYLabel(Canvas canvas, Paint paint, float value, String format) {
        Point p = valueToPoint(xMin, value - yScroll);
        String s;
        if (format == null) {
            // The + flag always prints a sign, so 20 gives "+20" and 2500 gives "+2.5k".
            if (value < 1000.0f)
                s = String.format((Locale) null, "%+2.0f", value);
            else
                s = String.format((Locale) null, "%+2.1fk", value * 0.001f);
        } else {
            s = String.format(format, value);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        Rect r;
        if (yLabelsOnRight) {
            // A label that would cross the top edge is placed below its line instead of above it.
            if (p.y - 10 < bounds.top) {
                r = new Rect(bounds.right - 40, p.y + 2, bounds.right - 1, p.y + 11);
            } else {
                r = new Rect(bounds.right - 40, p.y - 10, bounds.right - 1, p.y - 1);
            }
            paint.setTextSize(ErrorReporter.dpToPx(r.height()));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(s, r.right, r.bottom, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        } else {
            if (p.y - 10 < bounds.top) {
                r = new Rect(p.x + 2, p.y + 2, p.x + 41, p.y + 11);
            } else {
                r = new Rect(p.x + 2, p.y - 10, p.x + 41, p.y - 1);
            }
            paint.setTextSize(ErrorReporter.dpToPx(r.height()));
            canvas.drawText(s, r.left, r.bottom, paint);
        }

        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Returns the current value normalized to the range [0, 1], with the curve exponent applied.
     * @return the normalized value
     */
    protected float getNormalizedValue() {
        // Normalizes on rangeMin..rangeMax, clamps to [0, 1], then applies 1/curveExponent. On
        // 0..100, value 25 with exponent 2 gives 0.25, and 0.25 to the power 1/2 gives 0.5.
        float range = rangeMax - rangeMin;
        float t = range == 0f ? 0f : Math.max(Math.min((currentValue - rangeMin) / range, 1f), 0f);
        if (curveExponent != 1f) {
            t = (float) Math.pow(t, 1f / curveExponent);
        }
        return t;
    }

    /**
     * Returns the maximum absolute distance in either coordinate between
     * the X and Y coordinates of {@code a} and {@code b}.
     * This is the Chebyshev distance between two 2D points.
     * @param a   the first {@link Point}
     * @param b   the second {@link Point}
     * @return the distance between {@code a} and {@code b}
     */
    int chebyshevDistance(Point a, Point b) {
        // Example: (0, 0) and (3, -5) are 5 apart.
        return Math.max(Math.abs(a.x - b.x), Math.abs(a.y - b.y));
    }

    /**
     * Handle a touch down event.
     * @param p   the touch point coordinates
     * @return Returns true if event was consumed, false otherwise
     */
    boolean onPointerDown(Point p) {
        int oldIndex= selectedIndex;
        if (previousPoint != p && dragEnabled) {
            // fade out the coordinate axes
            dragMoved = true;
            previousPoint = p;
            clampToBounds(p);
            setNeedsRedraw(true);
        }

        // touching the point moves the 'handle'
        if (listener != null && pointCount > 0) {
            // set anchor
            anchorPoint= p;
            touchPoint= p;

            // The first point in index order within the hit square wins when handles overlap.
            // selectedIndex is reset to -1 after every miss, so it ends at -1 when nothing was
            // hit.
            for (int i = 0; i < pointCount; ++i) {
                // The hit area is a square reaching twice handleRadius from the handle centre
                // along each axis. With 9 dp, that is 18 dp either way.
                if (chebyshevDistance(p, handlePoints[i]) <= handleRadius * 2) {
                    selectedIndex = i;
                    previousPoint = handlePoints[i];
                    // Touching a point that has an alpha value forces that alpha to 1 and reports
                    // it as 1 on a 0..1 range. This happens before the selection change is
                    // reported.
                    if (alphaIds[i] >= 0) {
                        currentValue = 1;
                        rangeMin = 0;
                        rangeMax = 1;
                        curveExponent = 1;
                        if (alphaValues[i] != 1f) {
                            alphaValues[i] = 1.0f;
                            if (startTime != alphaIds[i])
                                setStartTime(alphaIds[i]);
                            listener.onFinished();
                            setNeedsRedraw(true);
                        }
                    }
                    break;
                }
                selectedIndex = -1;
            }

            // A selection change is reported under primaryId as an index on the range
            // 0..pointCount-1. With 4 points, touching index 2 gives currentValue 2 on 0..3.
            // Deselection only updates state; the listener is called only when a point was hit.
            if (oldIndex != selectedIndex && primaryId >=0) {
                if (startTime != primaryId)
                    setStartTime(primaryId);
                currentValue = selectedIndex;
                rangeMin = 0;
                rangeMax = pointCount - 1;
                curveExponent = 1;
                if (selectedIndex >= 0) {
                    listener.onFinished();
                    setNeedsRedraw(true);
                }
            }

            // The event is consumed only when a handle was hit.
            return selectedIndex >= 0;
        }
        return false;
    }

    /**
     * Handle a touch move event.
     * @param p   the touch point coordinates
     * @return Returns true if event was consumed, false otherwise
     */
    boolean onPointerDrag(Point p) {
        if (previousPoint != p && dragEnabled) {
            // fade out the coordinate axes
            dragMoved = true;
            previousPoint = p;
            clampToBounds(p);
            setNeedsRedraw(true);
        }
        if (listener == null)
            return false;

        if (selectedIndex >= 0) {
            // snap to zero line
            if ((pointFlags[selectedIndex] & FLAG_4) > 0) {
                Point p0 = valueToPoint(xMin, 0);
                if (Math.abs(p0.y - p.y) < 6) p.y = p0.y;
            }

            // snap to center line
            if ((pointFlags[selectedIndex] & FLAG_8) > 0 && plotType != PlotType.kSemilogX) {
                Point p0 = valueToPoint(0, yMin);
                if (Math.abs(p0.x - p.x) < 6) p.x = p0.x;
            }

            // snap to diagonal
            if ((pointFlags[selectedIndex] & FLAG_16) > 0 && plotType != PlotType.kSemilogX) {
                // The diagonal snap first tests the vertical distance to (x, x), then the
                // horizontal distance to (y, y), with a 12 px window. A hit replaces p with a new
                // point that is already clamped.
                float xc = pixelToX(p);
                float yc = (float)(pixelToY(p));
                Point p0 = valueToPoint(xc, xc);
                if (Math.abs(p0.y - p.y) < 12) {
                    p = p0;
                } else {
                    p0 = valueToPoint(yc, yc);
                    if (Math.abs(p0.x - p.x) < 12) p = p0;
                }
            }

            touchPoint= p;
            clampToBounds(p);
            if (dragEnabled) {
                dragMoved = true;
                previousPoint = p;
            }

            // Both axes are rewritten whenever either one is bound. Each value is stored and
            // reported only when its id is non-negative and the value changed. X is reported
            // first, so when both change the listener fires twice, and afterwards currentValue,
            // rangeMin, rangeMax and curveExponent describe the y value.
            if (xValueIds[selectedIndex] > -1 || yValueIds[selectedIndex] > -1) {
                if (anchorPoint != p) {
                    anchorPoint.x= p.x;
                    // The handle pixel follows the finger even when the value is clamped to the
                    // handle range.
                    handlePoints[selectedIndex].x = p.x;
                    currentValue = pixelToX(p);
                    currentValue = Math.min(currentValue, xHandleMax);
                    currentValue = Math.max(currentValue, xHandleMin);
                    rangeMin = xHandleMin;
                    rangeMax = xHandleMax;
                    curveExponent = xHandleExponent;
                    if (xValues[selectedIndex] != currentValue && xValueIds[selectedIndex] >=0) {
                        xValues[selectedIndex] = currentValue;
                        if (xValueIds[selectedIndex] != startTime)
                            setStartTime(xValueIds[selectedIndex]);
                        listener.onFinished();
                    }

                    anchorPoint.y= p.y;
                    handlePoints[selectedIndex].y = p.y;
                    currentValue = (float) pixelToY(p);
                    currentValue = Math.min(currentValue, yHandleMax);
                    currentValue = Math.max(currentValue, yHandleMin);
                    rangeMin = yHandleMin;
                    rangeMax = yHandleMax;
                    curveExponent = yHandleExponent;
                    if (yValues[selectedIndex] != currentValue && yValueIds[selectedIndex] >= 0) {
                        yValues[selectedIndex] = currentValue;
                        if (startTime != yValueIds[selectedIndex])
                            setStartTime(yValueIds[selectedIndex]);
                        listener.onFinished();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handles a touch up event.
     * @param p   the touch point coordinates
     * @return Returns true if event was consumed, false otherwise
     */
    boolean onPointerUp(Point p) {
        if (previousPoint != p && dragEnabled) {
            // fade out the coordinate axes
            dragMoved = true;
            previousPoint = p;
            clampToBounds(p);
            setNeedsRedraw(true);
        }

        if (listener != null && pointCount > 0) {
            // New points are assigned because onPointerDown may have made anchorPoint and
            // touchPoint the same object as the caller's point.
            anchorPoint = new Point(-1, -1);
            touchPoint = new Point(-1, -1);
            return true;
        }

        return false;
    }

    /**
     * Converts a pixel point in the view to the X coordinate in value space.
     * @param p   the pixel point
     * @return the X coordinate in value space
     */
    float pixelToX(Point p) {
        float value = 0;
        switch (plotType) {
            case kCartesianPlot:
                // Inverse of the Cartesian mapping in valueToPoint. With 0..100 and width 101, 50
                // px from the left gives 50.
                value = xMin + (xMax - xMin) * Math.round(p.x - bounds.left) * invPixelWidth;
                break;
            case kPolarPlot:
                int offsetX = (2 * p.x - (bounds.left + bounds.right)) * bounds.height();
                int offsetY = (-2 * p.y + (bounds.top + bounds.bottom)) * bounds.width();
                float angle = (float) Math.atan2(offsetY, offsetX);
                value = (float)(xMin + (xMax - xMin) * angle / (Math.PI * 2.0));
                break;
            case kSemilogX:
                // Inverse of the semilog mapping: x = xMin * exp(t * ln(xMax/xMin)), where t is
                // the fraction of the width. For 20..20000, the middle pixel gives 20 *
                // sqrt(1000), about 632. This needs xMin > 0.
                value = (float)(xMin * Math.exp(Math.round(p.x - bounds.left) * invPixelWidth * logRange));
                break;
        }
        return value;
    }

    /**
     * Converts a pixel point in the view to the value Y coordinate.
     * @param p   the pixel point
     * @return The Y value in the value range
     */
    double pixelToY(Point p) {
        double value = 0;
        switch (plotType) {
            case kCartesianPlot:
            case kSemilogX:
                // Since top - p.y is negative below the top, the value falls from yMax at the top
                // to yMin at the bottom row.
                value = yMax + (yMax - yMin) * Math.round(bounds.top - p.y) * invPixelHeight;
                break;
            case kPolarPlot:
                // Radius is measured from the centre in fractions of the size, so the edge (0.5)
                // maps to yMax. This matches the radius used by valueToPoint.
                double dx = (p.x - (double) (bounds.left + bounds.right) * 0.5) * invPixelWidth;
                double dy = (p.y - (double) (bounds.top + bounds.bottom) * 0.5) * invPixelHeight;
                double radius = Math.sqrt(dx * dx + dy * dy);
                value = yMin + (yMax - yMin) * 2.0f * radius;
                break;
        }
        return value;
    }

    /**
     * Enables or disables fading the coordinate axes during dragging.
     * @param state true to enable fading, false to disable
     */
    void setFadeByDistance(boolean state) {
        fadeByDistance = state;
    }

    /**
     * Sets the axis label color.
     * @param labelColor1   the new label color
     */
    void setLabelColor(int labelColor1) {
        if (labelColor1 != labelColor) {
            labelColor = labelColor1;
            setNeedsRedraw(true);
        }
    }

    /**
     * Sets the minor grid color.
     * @param minorGridColor1   the new minor grid color
     */
    void setMinorGridColor(int minorGridColor1) {
        if (minorGridColor1 != minorGridColor) {
            minorGridColor = minorGridColor1;
            setNeedsRedraw(true);
        }
    }

    /**
     * Sets the grid line color.
     * @param gridColor1   the new grid color
     */
    void setGridColor(int gridColor1) {
        if (gridColor1 != gridColor) {
            gridColor = gridColor1;
            setNeedsRedraw(true);
        }
    }

    /**
     * Sets the color used to draw the handle points.
     * @param newColor   the new color for the points
     */
    void setPointColor(int newColor) {
        if (newColor != pointColor) {
            pointColor = newColor;
            setNeedsRedraw(true);
        }
    }

    /**
     * Selects the point at the given index as the currently selected point.
     * @param index   the index of the point to select
     */
    void selectPoint(int index) {
        if (index < pointCount && index != selectedIndex) {
            selectedIndex = index;
            setNeedsRedraw(true);
        }
    }

    /**
     * Sets the exponent used for the extra parameter's normalized value.
     * @param exp   the exponent (1.0 = linear)
     */
    void setExtraExponent(float exp) {
        extraExponent = exp;
    }

    /**
     * Sets the exponent used for the X handle's normalized value.
     * @param exp   the exponent (1.0 = linear)
     */
    void setXHandleExponent(float exp) {
        xHandleExponent = exp;
    }

    /**
     * Sets the exponent used for the Y handle's normalized value.
     * @param exp   the exponent (1.0 = linear)
     */
    void setYHandleExponent(float exp) {
        yHandleExponent = exp;
    }

    /**
     * Shows or hides the border rectangle around the plot area.
     * @param state true to show border, false to hide
     */
    void setBorderVisible(boolean state) {
        if (borderVisible != state) {
            borderVisible = state;
            setNeedsRedraw(true);
        }
    }

    /**
     * Enables or disables dragging of the plot handles.
     * @param state true to allow drag, false otherwise
     */
    void setDragEnabled(boolean state) {
        dragEnabled = state;
    }

    /**
     * Sets the plot type and triggers a redraw if the type changed.
     * @param type1  Cartesian, Polar, or SemilogX
     */
    void setPlotType(PlotType type1) {
        if (type1 != plotType) {
            plotType = type1;
            setNeedsRedraw(true);
        }
    }

    /**
     * Sets a value given a value identifier.
     * Attempts to match the identifier to a primary range id first, then
     * searches x, y, extra, and alpha ranges. Updates internal value tracking
     * and triggers redraw.
     * @param identifier   the value identifier
     * @param value        the new value
     * @return Returns true if the value was set
     */
    boolean setValueById(long identifier, float value) {
        if (pointCount > 0 && identifier == primaryId) {
            // Rounds to the nearest index and clamps it. With 4 points, 2.6 gives 3 and 9 gives 3.
            // The cast truncates toward zero, so -0.7 gives 0.
            selectedIndex = Math.min(Math.max((int)(value + 0.5), 0), pointCount - 1);
            currentValue = selectedIndex;
            curveExponent = 1;
            rangeMin = 0;
            rangeMax = pointCount - 1;
            setStartTime(identifier);
            setNeedsRedraw(true);
            return true;
        } else {
            // Ids are compared per point in the order x, y, extra, alpha, and the first match
            // returns. The stored value keeps the raw argument; only currentValue is clamped to
            // the matching handle range.
            for (int i = 0; i < pointCount; ++i) {
                if (identifier == xValueIds[i]) {
                    xValues[i] = value;
                    handlePoints[i] = valueToPoint(xValues[i], yValues[i]);
                    selectedIndex = i;
                    currentValue = Math.min(Math.max(value, xHandleMin), xHandleMax);
                    rangeMin = xHandleMin;
                    rangeMax = xHandleMax;
                    curveExponent = xHandleExponent;
                    setStartTime(identifier);
                    setNeedsRedraw(true);
                    return true;
                } else if (identifier == yValueIds[i]) {
                    yValues[i] = value;
                    handlePoints[i] = valueToPoint(xValues[i], yValues[i]);
                    selectedIndex = i;
                    currentValue = Math.min(Math.max(value, yHandleMin), yHandleMax);
                    rangeMin = yHandleMin;
                    rangeMax = yHandleMax;
                    curveExponent = yHandleExponent;
                    setStartTime(identifier);
                    setNeedsRedraw(true);
                    return true;
                } else if (identifier == extraIds[i]) {
                    extraValues[i] = value;
                    selectedIndex = i;
                    currentValue = Math.min(Math.max(value, extraMin), extraMax);
                    rangeMin = extraMin;
                    rangeMax = extraMax;
                    curveExponent = extraExponent;
                    setStartTime(identifier);
                    setNeedsRedraw(true);
                    return true;
                } else if (identifier == alphaIds[i]) {
                    alphaValues[i] = value;
                    selectedIndex = i;
                    currentValue = Math.min(Math.max(value, 0f), 1f);
                    rangeMin = 0f;
                    rangeMax = 1f;
                    curveExponent = 1f;
                    setStartTime(identifier);
                    setNeedsRedraw(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the extra value range.
     * @param min   the minimum extra value
     * @param max   the maximum extra value
     */
    void setExtraRange(float min, float max) {
        // Arguments in either order are accepted; min and max are sorted before they are stored.
        if (min != extraMin || max != extraMax) {
            extraMin = Math.min(min, max);
            extraMax = Math.max(min, max);
        }
    }

    /**
     * Sets min/max of the x axis when handle is dragged.
     * @param min   the minimum X value
     * @param max   the maximum X value
     */
    void setXHandleRange(float min, float max) {
        if (min != xHandleMin || max != xHandleMax) {
            xHandleMin = Math.min(min, max);
            xHandleMax = Math.max(min, max);
        }
    }

    /**
     * Sets min/max range of the x axis.
     * @param min   the minimum X value
     * @param max   the maximum X value
     */
    void setXRange(float min, float max) {
        if (min != xMin || max != xMax) {
            xMin = Math.min(min, max);
            xMax = Math.max(min, max);
            invXRange = 1f / Math.max(1e-8f, xMax - xMin);
            invLogMin = 1f / Math.max(xMin, 1e-8f);
            invLogMax = 1f / Math.max(xMax, 1e-8f);
            // Both ends are floored to 1e-8 so the log stays finite for zero or negative limits.
            // For 20..20000, logRange = ln 1000, about 6.91.
            logRange = (float) Math.log(Math.max(xMax, 1e-8f) * invLogMin);
            invLogRange = 1f / logRange;
            setNeedsRedraw(true);
        }
    }

    /**
     * Sets the x-axis tick origin in value space.
     * @param origin   the tick origin X value
     */
    void setXTickOrigin(float origin) {
        if (xTickOrigin != origin) {
            xTickOrigin = origin;
            setNeedsRedraw(true);
        }
    }

    /**
     * Show or hide the x-axis labels.
     * @param visible   true to show labels
     */
    void setXLabelsVisible(boolean visible) {
        if (xLabelsVisible != visible) {
            xLabelsVisible = visible;
            setNeedsRedraw(true);
        }
    }

    /**
     * Sets the x-axis step size.
     * @param step   the spacing between X grid lines
     */
    void setXStep(float step) {
        if (xStep != step) {
            xStep = step;
            setNeedsRedraw(true);
        }
    }

    /**
     * Sets min/max of the y-axis when handle is dragged.
     * @param min   the minimum Y value
     * @param max   the maximum Y value
     */
    void setYHandleRange(float min, float max) {
        if (min != yHandleMin || max != yHandleMax) {
            yHandleMin = Math.min(min, max);
            yHandleMax = Math.max(min, max);
        }
    }

    /**
     * Sets min/max range of the y axis.
     * @param min   the minimum Y value
     * @param max   the maximum Y value
     */
    void setYRange(float min, float max) {
        if (min != yMin || max != yMax) {
            yMin = Math.min(min, max);
            yMax = Math.max(min, max);
            invYRange = 1f / Math.max(1e-8f, yMax - yMin);
            setNeedsRedraw(true);
        }
    }

    /**
     * Show or hide y-axis labels, and optionally place them on the right side.
     * @param visible   true to show labels
     * @param onRight   true to place on right side
     */
    void setYLabels(boolean visible, boolean onRight) {
        if (yLabelsVisible != visible || this.yLabelsOnRight != onRight) {
            yLabelsVisible = visible;
            this.yLabelsOnRight = onRight;
            setNeedsRedraw(true);
        }
    }

    /**
     * Sets the y-axis step size.
     * @param step   the spacing between Y grid lines
     */
    void setYStep(float step) {
        if (yStep != step) {
            yStep = step;
            setNeedsRedraw(true);
        }
    }

    /**
     * Adds an interactive point to the plot with range ids for x, y, alpha, and extra.
     * Initializes internal arrays and triggers a redraw.
     * @param xrange   the id of the x range
     * @param yrange   the id of the y range
     * @param arange   the id of the alpha range
     * @param erange   the id of the extra range
     * @param flags    the flags controlling snapping behavior
     */
    void addPoint(long xrange, long yrange, long arange, long erange, int flags) {
        if (pointCount < 8) {
            xValueIds[pointCount] = xrange;
            yValueIds[pointCount] = yrange;
            alphaIds[pointCount] = arange;
            extraIds[pointCount] = erange;
            pointFlags[pointCount] = flags;
            // pointCount is raised before the setValueById calls because they only scan indices
            // below pointCount. Initial values are 0.5 for x, y and extra and 1 for alpha. More
            // than 8 points are ignored without notice.
            pointCount += 1;
            setValueById(xrange, 0.5f);
            setValueById(yrange, 0.5f);
            setValueById(arange, 1.0f);
            setValueById(erange, 0.5f);
            setEnabled(true);
            setNeedsRedraw(true);
        }
    }

    /**
     * Scales the alpha down when the distance is below the fade threshold.
     * @param distance   the distance in pixels
     * @param alpha      the base alpha (0-255)
     * @return the faded alpha
     */
    int fadeAlpha(float distance, int alpha) {
        // The alpha scales linearly inside 36 px. Alpha 200 at distance 18 gives 100; at 0 it
        // gives 0; at 36 or more it is unchanged.
        return Math.abs(distance) >= 36 ? alpha : (int) (alpha * Math.abs(distance) / 36);
    }

    /**
     * Clamps the point coordinates to the view bounds.
     * @param p   the point to clamp
     */
    void clampToBounds(Point p) {
        // The allowed range is [left - 1, right] by [top - 1, bottom]. The point is modified in
        // place.
        p.x = Math.max(p.x, bounds.left - 1);
        p.y = Math.max(p.y, bounds.top - 1);
        p.x = Math.min(p.x, bounds.right);
        p.y = Math.min(p.y, bounds.bottom);
    }

    /**
     * Converts from value space to a Point in the view.
     * @param xValue   the X coordinate in value space
     * @param yValue   the Y coordinate in value space
     * @return the Point in view space
     */
    Point valueToPoint(float xValue, float yValue) {
        float pixelX = 0, pixelY = 0;
        Point result= new Point();
        switch (plotType) {
            case kCartesianPlot:
                // With width 101 and range 0..100, x = 50 lands at left + 50. Y is inverted so
                // yMax is the top row.
                pixelX = bounds.left + (bounds.width() - 1) * (xValue - xMin) * invXRange;
                pixelY = bounds.top + (bounds.height() - 1) * (yMax - yValue) * invYRange;
                break;
            case kPolarPlot:
                // Polar: x sets the angle, with the full x range being one turn counter-clockwise
                // from the +x axis. Y sets the radius from the centre, and yMax reaches the edge.
                // The sine is subtracted because screen y grows downward.
                float range = (yValue - yMin) * invYRange;
                float theta = (float) ((xValue - xMin) * invXRange * Math.PI * 2.0);
                pixelX = (float) ((bounds.left + bounds.right) * 0.5 + range * Math.cos(theta) * (bounds.width() - 1) * 0.5);
                pixelY = (float) ((bounds.top + bounds.bottom) * 0.5 - range * Math.sin(theta) * (bounds.height() - 1) * 0.5);
                break;
            case kSemilogX:
                // Semilog x is the log position between xMin and xMax, so x values must be
                // positive. With 20..20000, x = 632 lands about halfway across.
                float newXValue = (float) (Math.log(xValue * invLogMin) * invLogRange);
                pixelX = bounds.left + (bounds.width() - 1) * newXValue;
                pixelY = bounds.top + (bounds.height() - 1) * (yMax - yValue) * invYRange;
                break;
        }
        result.x = Math.round(pixelX);
        result.y = Math.round(pixelY);
        clampToBounds(result);
        return result;
    }

    /**
     * Draws the plot: series, grid, and optional extras.
     * @param canvas   the canvas to draw on
     * @param paint    the paint used for drawing
     */
    void drawPlot(Canvas canvas, Paint paint) {
        // The redraw flag is cleared before the enabled check, so a disabled plot does not keep
        // asking to be drawn.
        setNeedsRedraw(false);

        if (! isVisible()) return;

        // Draw series
        drawSeries(canvas, paint);

        // Draw grid based on type
        switch (plotType) {
            case kCartesianPlot:
                drawCartesianGrid(canvas, paint);
                break;
            case kPolarPlot:
                drawPolarGrid(canvas, paint);
                break;
            case kSemilogX:
                drawSemilogGrid(canvas, paint);
                break;
        }

        // Optional extras
        drawExtras(canvas, paint);
    }

    /**
     * Hook for subclasses to draw additional elements over the base plot.
     * @param canvas   the canvas to draw on
     * @param paint    the paint
     */
    protected void drawExtras(Canvas canvas, Paint paint) {
        // Default: no-op; subclasses can override
    }

    /**
     * Draws a grid for a Cartesian plot including X/Y labels and border.
     * @param canvas   the canvas
     * @param paint    the paint
     */
    void drawCartesianGrid(Canvas canvas, Paint paint) {
        paint.setAntiAlias(true);
        float originalStrokeWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(1f);

        // X axis labels and grid lines
        if (xStep > 0) {
            paint.setPathEffect(new DashPathEffect(new float[]{ErrorReporter.dpToPx(1), ErrorReporter.dpToPx(1)}, 0f));
            int gridColorHighlight = gridColor;
            int labelColorHighlight = labelColor;
            paint.setColor(gridColor);

            // This aligns the first tick to the xStep grid offset by xTickOrigin. The added step
            // starts the lines above xMin. Example: xMin 0, no scroll, origin 0, step 10 gives
            // lines at 10, 20 … 100.
            double num0 = Math.floor((xMin + xScroll - xTickOrigin) / xStep);
            float x = Math.max(Math.min((float) (num0 * xStep + xTickOrigin), xMax + xScroll + xStep), xMin + xScroll - xStep) + xStep;

            for (; x <= xMax + xScroll; x += xStep) {
                Point p = valueToPoint(x - xScroll, yMin);
                // While dragging with fading on, lines and labels near the last drag point fade.
                // The comparison is along x for vertical lines.
                if (dragMoved && fadeByDistance) {
                    gridColorHighlight = Color.argb(
                            fadeAlpha(p.x - previousPoint.x, Color.alpha(gridColor)),
                            Color.red(gridColor), Color.green(gridColor), Color.blue(gridColor));
                    labelColorHighlight = Color.argb(
                            fadeAlpha(p.x - previousPoint.x, Color.alpha(labelColor)),
                            Color.red(labelColor), Color.green(labelColor), Color.blue(labelColor));
                }

                // Grid line, but no grid line at x = xMax
                if (x != xMax) {
                    paint.setColor(gridColorHighlight);
                    paint.setPathEffect(new DashPathEffect(new float[]{ErrorReporter.dpToPx(1), ErrorReporter.dpToPx(1)}, 0f));
                    canvas.drawLine(p.x, bounds.top, p.x, bounds.bottom, paint);
                }

                // Label
                if (xLabelsVisible) {
                    paint.setColor(labelColorHighlight);
                    paint.setPathEffect(null);
                    drawXLabel(canvas, paint, x, null);
                }
            }
        }

        // Y axis labels and grid lines
        if (yStep > 0) {
            paint.setPathEffect(new DashPathEffect(new float[]{ErrorReporter.dpToPx(1), ErrorReporter.dpToPx(1)}, 0f));
            int gridColorHighlight = gridColor;
            int labelColorHighlight = labelColor;

            double num1 = Math.floor((yMin + yScroll - yTickOrigin) / yStep);
            float y = Math.max(Math.min((float) (num1 * yStep + yTickOrigin), yMax + yScroll + yStep), yMin + yScroll - yStep) + yStep;
            // The strict less-than means no horizontal line is drawn at the top edge.
            for (; y < yMax + yScroll; y += yStep) {
                Point p = valueToPoint(xMin, y - yScroll);
                if (dragMoved && fadeByDistance) {
                    gridColorHighlight = Color.argb(
                            fadeAlpha(p.y - previousPoint.y, Color.alpha(gridColor)),
                            Color.red(gridColor), Color.green(gridColor), Color.blue(gridColor));
                    labelColorHighlight = Color.argb(
                            fadeAlpha(p.y - previousPoint.y, Color.alpha(labelColor)),
                            Color.red(labelColor), Color.green(labelColor), Color.blue(labelColor));
                }

                // Grid line
                paint.setColor(gridColorHighlight);
                paint.setPathEffect(new DashPathEffect(new float[]{ErrorReporter.dpToPx(1), ErrorReporter.dpToPx(1)}, 0f));
                canvas.drawLine(bounds.left, p.y, bounds.right, p.y, paint);

                // Label
                if (yLabelsVisible) {
                    paint.setColor(labelColorHighlight);
                    paint.setPathEffect(null);
                    drawYLabel(canvas, paint, y, null);
                }
            }
        }

        // Border (optional)
        paint.setStyle(Paint.Style.STROKE);
        if (borderVisible) {
            paint.setColor(labelColor);
            canvas.drawRect(bounds, paint);
        }

        paint.setAntiAlias(false);
        paint.setPathEffect(null);
        // The stroke width is restored because the caller's paint is shared.
        paint.setStrokeWidth(originalStrokeWidth);
    }

    /**
     * Draws a grid for a polar plot.
     * @param canvas   the canvas
     * @param paint    the paint
     */
    void drawPolarGrid(Canvas canvas, Paint paint) {
        // Default no-op; override for polar use
    }

    /**
     * Draws gridlines for a semilog-x plot.
     * @param canvas   the canvas
     * @param paint    the paint
     */
    void drawSemilogGrid(Canvas canvas, Paint paint) {
        paint.setAntiAlias(false);
        float originalStrokeWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(2f);

        // X axis grid lines (logarithmic)
        if (xStep > 0 && xTickOrigin > 0) {
            // Log ticks sit at xTickOrigin times powers of xStep. With origin 10, step 10 and
            // range 20..20000: ceil(ln 2 / ln 10) = 1, so base = 100, and lines fall at 1000 and
            // 10000. The loop multiplies by xStep, so it ends only when xStep is greater than 1.
            double logarithmStart = Math.log(xMin / xTickOrigin);
            double step = Math.log(xStep);
            float firstPower = (float) Math.ceil(logarithmStart / step);

            float base = (float) (Math.exp(firstPower * step) * xTickOrigin);
            base = Math.max(Math.min(base, xMax), xMin);

            for (float x = base * xStep; x <= xMax; x *= xStep) {
                Point p = valueToPoint(x - xScroll, yMin);
                int gridColorHighlight = gridColor;
                int labelColorHighlight = labelColor;
                if (dragMoved && fadeByDistance) {
                    gridColorHighlight = Color.argb(
                            fadeAlpha(p.x - previousPoint.x, Color.alpha(gridColor)),
                            Color.red(gridColor), Color.green(gridColor), Color.blue(gridColor));
                    labelColorHighlight = Color.argb(
                            fadeAlpha(p.x - previousPoint.x, Color.alpha(labelColor)),
                            Color.red(labelColor), Color.green(labelColor), Color.blue(labelColor));
                }

                // Grid line
                if (x != xMax) {
                    paint.setColor(gridColorHighlight);
                    paint.setPathEffect(
                            new DashPathEffect(new float[]{ErrorReporter.dpToPx(1), ErrorReporter.dpToPx(1)}, 0));
                    canvas.drawLine(p.x, bounds.bottom, p.x, bounds.top, paint);
                }

                // Label
                if (xLabelsVisible) {
                    paint.setColor(labelColorHighlight);
                    paint.setPathEffect(null);
                    drawXLabel(canvas, paint, x, null);
                }
            }
        }

        // Y axis labels and grid lines
        if (yStep > 0) {
            double num2 = Math.floor((yMin + yScroll - yTickOrigin) / yStep);
            float y = Math.max(Math.min((float) (num2 * yStep + yTickOrigin), yMax + yScroll + yStep), yMin + yScroll - yStep) + yStep;
            for (; y < yMax + yScroll; y += yStep) {
                Point p = valueToPoint(xMin, y - yScroll);
                int gridColorHighlight = gridColor;
                int labelColorHighlight = labelColor;
                if (dragMoved && fadeByDistance) {
                    gridColorHighlight = Color.argb(
                            fadeAlpha(p.y - previousPoint.y, Color.alpha(gridColor)),
                            Color.red(gridColor), Color.green(gridColor), Color.blue(gridColor));
                    labelColorHighlight = Color.argb(
                            fadeAlpha(p.y - previousPoint.y, Color.alpha(labelColor)),
                            Color.red(labelColor), Color.green(labelColor), Color.blue(labelColor));
                }

                // Grid line
                paint.setColor(gridColorHighlight);
                paint.setPathEffect(new DashPathEffect(new float[]{ErrorReporter.dpToPx(2), ErrorReporter.dpToPx(2)}, 0));
                canvas.drawLine(bounds.left, p.y, bounds.right, p.y, paint);

                // Label
                if (yLabelsVisible) {
                    paint.setColor(labelColorHighlight);
                    paint.setPathEffect(null);
                    drawYLabel(canvas, paint, y, null);
                }
            }
        }

        paint.setPathEffect(null);
        paint.setStrokeWidth(originalStrokeWidth);
    }

    /**
     * Draws the points/series. Implementations must override.
     * @param canvas   the canvas
     * @param paint    the paint
     */
    void drawSeries(Canvas canvas, Paint paint) {
        throw null;
    }
}
