/*
 * Draws a data series as a filled envelope, folding many samples into at most one vertex per pixel
 * column. Each sample value is passed through EqCurveView.toDecibels before it is plotted. The
 * setters store data, ranges, the baseline and flags, and mark the plot dirty. Marking it dirty
 * asks for a redraw, and drawSeries then rebuilds the vertices through computePoints before
 * painting. Slots 0 to 3 of the vertex array close the shape down to the baseline, and the series
 * itself starts at slot 4. The result is drawn as a filled, outlined polygon or, below 64 vertices
 * in bar mode, as one rectangle per vertex.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class EnvelopeGraphView extends PlotView implements TouchHandler {
    /**
     * Number of valid entries in vertices, counting the four closing slots; 0 means nothing is
     * drawn.
     */
    int vertexCount;
    PointF vertices[];
    private AdvancedGraphicsViewer view;
    private Point zoomCenter;	    // Pinch centered screen point
    private double zoom;

    /**
     * Set from the constructor's width; a visible range of N samples is reduced in groups of 1 + N
     * / segmentCount.
     */
    int segmentCount;
    float minX;
    float maxX;
    int pointCount;
    float scale; // 1 / (maxX - minX)
    /**
     * Series data kept apart from PlotView's xValues/yValues; when xValues2 is null or empty,
     * samples are treated as evenly spaced from minX to maxX.
     */
    float xValues2[];
    float yValues2[];
    boolean curveEnabled;
    float strokeWidth;
    boolean barMode;
    float baseline; // in the level of the decibels
    boolean pendingFlag;
    boolean activeFlag;
    Point minPoint, maxPoint;
    Paint.Style fillStyle;
    boolean dirty;

    void setBarMode(boolean barMode2) {
        barMode = barMode2;
        setNeedsRedraw(true);
    }

    /**
     * The arrays are stored by reference, and minX/maxX come from the first and last x values, so
     * the x values are expected in ascending order.
     */
    void setData(float[] xValues2, float[] yValues2, int pointCount) {
        this.xValues2 = xValues2;
        this.yValues2 = yValues2;
        this.pointCount = pointCount;
        if (pointCount > 0) {
            minX = xValues2[0];
            maxX = xValues2[pointCount - 1];
        } else {
            minX = 0;
            maxX = 1;
        }
        // The 1e-8 floor stops a division by zero; for example, minX = maxX = 5 gives a scale of
        // 1e8.
        scale = 1.0f / Math.max(1e-8f, (maxX - minX));
        setDirty(true);
    }

    void setCurveEnabled(boolean enabled) {
        if (this.curveEnabled != enabled) {
            this.curveEnabled = enabled;
            setDirty(true);
        }
    }

    EnvelopeGraphView(AdvancedGraphicsViewer view, Rect bounds, long id, int width, double zoom, Point zoomCenter) {
        super(bounds, id, null);
        this.view = view;
        this.zoom = zoom;
        this.zoomCenter = zoomCenter;
        minX = 0;
        maxX = 1;
        pointCount = 0;
        scale = 1.0f;
        vertexCount = 0;

        this.segmentCount = width;

        // Room for the vertices and 4 extra points (first, last and the baseline vertices that connect to those)
        vertices = new PointF[this.segmentCount + 4];
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = new PointF();
        }

        this.pendingFlag = false;
        this.activeFlag = true;
        minPoint = new Point(bounds.left,bounds.top);
        maxPoint = new Point(bounds.left,bounds.top);
        strokeWidth = 1;
        barMode = false;
        fillStyle = Paint.Style.FILL_AND_STROKE;
        dirty = false;
        // The baseline starts at PlotView's current yMin, so getBaselineY puts it just below the
        // bottom edge until setBaseline moves it.
        this.baseline = yMin;
        this.curveEnabled = true;
    }

    /**
     * Clamps an out-of-range baseline to one pixel outside the bounds; for example, with yMin -60
     * and yMax 0, a baseline of 6 returns bounds.top - 1.
     */
    float getBaselineY() {
        if (baseline >= yMax) {
            return this.bounds.top - 1;
        }

        else if (baseline <= yMin) {
            return this.bounds.bottom + 1;
        }

        else {
            return valueToPoint(xMin, baseline).y;
        }
    }

    // Invalidates the zoomed screen area covered by this plot
    public void invalidateZoomedArea() {
        Point topLeft = toZoomedPoint(bounds.left, bounds.top);
        // The plot's size is scaled by the same zoom factor as its corner, so the invalidated rect
        // covers the magnified plot.
        Rect rect = new Rect(topLeft.x, topLeft.y, (int) (topLeft.x + bounds.width() * zoom),
                (int) (topLeft.y + bounds.height() * zoom));
        view.invalidate(rect);
    }

    @Override
    public void onTap() {
    }
    
	/**
	 * Scales the offset from zoomCenter by zoom; for example, center (100,100), zoom 2 and point
	 * (150,80) give (200,60).
	 */
	private Point toZoomedPoint(int pt_X, int pt_Y) {	// Return zoom point corresponding to screen point
        Point pt = new Point();
        pt.x = (int)(zoomCenter.x + ((pt_X - zoomCenter.x)* zoom));
        pt.y = (int)(zoomCenter.y + ((pt_Y - zoomCenter.y)* zoom));
        return pt;
	}

    /**
     * Every touch callback and hitTest return false, so this plot never claims an event.
     */
    @Override
    public boolean onTouchUp(int x, int y) {
        return false;
    }

    @Override
    public boolean onTouchDown(int x, int y, int pointerId) {
        return false;
    }

    @Override
    public boolean onTouchDrag(int x, int y) {
        return false;
    }

    @Override
    public boolean hitTest(int x, int y) {
        return false;
    }


    @Override
    void setXRange(float xMin, float xMax) {
        // The plot is only marked dirty on a real change, which avoids rebuilding the vertices for
        // repeated identical ranges.
        if (this.xMin != xMin || this.xMax != xMax) {
            super.setXRange(xMin, xMax);
            setDirty(true);
        }
    }

    @Override
    void setYRange(float yMin, float yMax) {
        if (this.yMin != yMin || this.yMax != yMax) {
            super.setYRange(yMin, yMax);
            setDirty(true);
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Rect bounds) {
        drawPlot(canvas, paint);
    }

    void setBaseline(float baseline) {
        if (this.baseline != baseline) {
            this.baseline = baseline;
            setDirty(true);
        }
    }

    /**
     * Only a false-to-true change requests a redraw; computePoints clears the flag directly,
     * without going through here.
     */
    void setDirty(boolean dirty2) {
        if (this.dirty != dirty2) {
            this.dirty = dirty2;
            if (dirty) {
                setNeedsRedraw(true);
            }
        }
    }

    /**
     * Refreshes the parent's handle positions first, using PlotView's own pointCount, which this
     * class hides with a field of the same name. Then it rebuilds the envelope vertices for the
     * visible x range.
     */
    void computePoints() {
        this.dirty = false;
        for (int i = 0; i < super.pointCount; i++)
            handlePoints[i] = valueToPoint(xValues[i], yValues[i]);

        if (!curveEnabled) {
            this.vertexCount = 0;
            return;
        }

        if (vertices == null || vertices.length == 0) {
            this.vertexCount = 0;
            return;
        }

        // At least two samples are needed to form a segment.
        if (pointCount <= 1) {
            this.vertexCount = 0;
            return;
        }
        if (yValues2 == null || yValues2.length == 0) {
            this.vertexCount = 0;
            return;
        }

        // Find start/end points in the data
        int startPointIndex;
        int endPointIndex;

        if (xValues2 == null || xValues2.length == 0) {
            // Maps x to an index for evenly spaced samples; for example, with 101 samples, minX 0,
            // maxX 10 and xMin 2.5, this gives ceil(100 * 2.5 * 0.1) = 25.
            startPointIndex = Math.max((int) Math.ceil((this.pointCount - 1) * (xMin - minX) * scale), 0);
            startPointIndex = Math.min(startPointIndex, this.pointCount - 1);
            endPointIndex = Math.max((int) Math.floor((this.pointCount - 1) * (xMax - minX) * scale), 0);
            endPointIndex = Math.min(endPointIndex, this.pointCount - 1);
        } else {
            // Find the first point at or after xMin
            startPointIndex = 0;
            while (startPointIndex < this.pointCount - 1 && xValues2[startPointIndex] < xMin) startPointIndex++;

            // Find the last point at or before xMax
            endPointIndex = this.pointCount - 1;
            for (; endPointIndex > 0 && xValues2[endPointIndex] > xMax; endPointIndex--);
        }

        // Add a point to the left/before of the start point index
        startPointIndex = Math.max(0, startPointIndex - 1);
        startPointIndex = Math.min(this.pointCount - 1, startPointIndex);

        // Add a point to the right/after of the end point index
        endPointIndex = Math.max(startPointIndex + 1, endPointIndex + 1);
        endPointIndex = Math.min(this.pointCount - 1, endPointIndex);
        int pointCount = endPointIndex - startPointIndex;
        if (pointCount <= 0) {
            this.vertexCount = 0;
            return;
        }

        // Start adding pixel points
        // Group points
        int groupPointCount = 1 + pointCount / segmentCount;
        int start_idx = startPointIndex;
        if (groupPointCount > 1)
            start_idx = (startPointIndex / groupPointCount) * groupPointCount;

        float dataXRange = maxX - minX;
        float xValuePerDX = dataXRange / (this.pointCount - 1);
        // Offset of the group's middle sample, used for its x position; a group of 4 uses offset
        // 1.
        int xDX = (groupPointCount - 1) / 2;

        int vertexIndex = 4;	// The first 4 vertices are used for drawing the baseline
        // Last index at which a full group still fits within endPointIndex.
        int endDataPoint = endPointIndex - groupPointCount + 1;

        int j = 0;

        float lastX = this.bounds.left - 1;

        for (int i = start_idx; i <= endDataPoint; i += groupPointCount) {
            float x;
            if (xValues2 == null || xValues2.length == 0)
                x = minX + ((i + xDX) * xValuePerDX);
            else
            {
                x = xValues2[i + xDX];
            }
            // Each group keeps its largest value, so short peaks survive the reduction.
            float y = yValues2[i];

            j = i + 1;
            while (j < (i + groupPointCount)) {
                y = Math.max(y, yValues2[j]);
                j++;
            }

            y = EqCurveView.toDecibels(y);
            Point p = valueToPoint(x, y);

            if (p.x <= lastX) {
                // Point falls on an already used pixel column
                if (vertices == null) {
                    Logger.logError("ERROR!");
                    return;
                }
                // Screen y grows downward, so the smaller y is the higher peak.
                vertices[vertexIndex - 1].y = Math.min(vertices[vertexIndex - 1].y, p.y);
            } else {
                // Add a new point
                vertices[vertexIndex] = new PointF(p.x, p.y);
                vertexIndex++;
                // Setting lastX half a pixel past the integer column sends any later point in the
                // same column to the merge branch.
                lastX = p.x + 0.5f;
            }
            // Stop before running out of vertex slots
            if (vertexIndex >= vertices.length)
                break;
        }

        float baselineY = getBaselineY();
        // Horizontal extent of the filled area
        float minHorizontal = vertices[4].x;
        if (minX <= xMin) {
            minHorizontal = Math.min(minHorizontal, this.bounds.left - (strokeWidth * 2));
        }

        float maxHorizontal = vertices[vertexIndex - 1].x;
        if (maxX >= xMax) {
            maxHorizontal = Math.max(maxHorizontal, this.bounds.right + (strokeWidth * 2));
        }

        // Add the last vertex (again)
        vertices[0] = new PointF(maxHorizontal, vertices[vertexIndex - 1].y);
        // Add the 2 baseline vertices
        vertices[1] = new PointF(maxHorizontal, baselineY);
        vertices[2] = new PointF(minHorizontal, baselineY);
        // Add the (first) vertex again (first vertex index is always 4)
        vertices[3] = new PointF(minHorizontal, vertices[4].y);
        // The path runs from the right end down to the baseline, across, and up to the first
        // vertex. It then follows the series back to the last vertex, and the fill closes it.
        this.vertexCount = vertexIndex;
    }

    @Override
    void drawSeries(Canvas canvas, Paint paint) {
        RectF r = new RectF();
        // The vertices are rebuilt lazily, here, before any drawing.
        if (this.dirty)
            computePoints();

        float oldStrokeWidth = paint.getStrokeWidth();
        if (this.vertexCount > 0 && vertices != null) {
            paint.setStrokeWidth(strokeWidth);
            // Bar mode only takes effect below 64 vertices; denser data is always drawn as a path.
            if (!barMode || vertexCount >= 64) {
                paint.setAntiAlias(true);
                Path path = new Path();
                PointF p = this.vertices[0];
                path.moveTo(p.x, p.y); // Start with the last point
                for (int i = 1; i < this.vertexCount; i++) {
                    p = this.vertices[i];
                    path.lineTo(p.x, p.y);
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(this.minorGridColor);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(this.pointColor);
                canvas.drawPath(path, paint);
            }
            else {
                paint.setAntiAlias(true);
                float baselineY = getBaselineY();
                // Bars start at the first series vertex. Each one spans from 2px past the midpoint
                // with its left neighbour to the midpoint with its right neighbour.
                int i = 4;
                while (i < vertexCount - 1) {
                    r.left = (vertices[i - 1].x + vertices[i].x) / 2 + 2;
                    r.right = (vertices[i].x + vertices[i + 1].x) / 2 - 0;
                    // Screen y grows downward, so a value above the baseline has the smaller y;
                    // bars below the baseline are flipped so the rect keeps top <= bottom.
                    if (vertices[i].y <= baselineY) {
                        r.top = vertices[i].y;
                        r.bottom = baselineY;
                    } else {
                        r.bottom = vertices[i].y;
                        r.top = baselineY;
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(this.minorGridColor);
                    canvas.drawRect(r, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(this.pointColor);
                    canvas.drawRect(r, paint);
                    i++;
                }
                // The final vertex has no right neighbour, so its bar runs to 2px inside the right
                // edge.
                r.left = (vertices[i - 1].x + vertices[i].x) / 2 + 2;
                r.right = this.bounds.right - 2;
                if (vertices[i].y <= baselineY) {
                    r.top = vertices[i].y;
                    r.bottom = baselineY;
                } else {
                    r.bottom = vertices[i].y;
                    r.top = baselineY;
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(this.minorGridColor);
                canvas.drawRect(r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(this.pointColor);
                canvas.drawRect(r, paint);
            }
        }
        // Only the stroke width is restored; the style is left at STROKE and anti-aliasing is
        // turned off for later users of the paint.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(oldStrokeWidth);
        paint.setAntiAlias(false);
    }
}
