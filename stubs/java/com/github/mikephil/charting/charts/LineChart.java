/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
 * only the members that NetworkSpeedFragment calls. It draws the entries of its one data set as
 * a line, with their value texts, the limit lines, the labels of the axes at the ends of their
 * ranges, the legend label and the description.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
    private final AxisBase xAxis = new AxisBase();
    private final AxisBase axisLeft = new AxisBase();
    private final AxisBase axisRight = new AxisBase();
    private final ComponentBase legend = new ComponentBase();
    private Description description = new Description();
    private LineData data;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public AxisBase getXAxis() {
        return xAxis;
    }

    public AxisBase getAxisLeft() {
        return axisLeft;
    }

    public AxisBase getAxisRight() {
        return axisRight;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data set, or an empty one, this stub draws nothing, whereas MPAndroidChart draws
        // its no-data text ("No chart data available." unless changed).
        if (data == null || data.getDataSet().getEntries().isEmpty())
            return;
        LineDataSet set = data.getDataSet();
        List<Entry> entries = set.getEntries();
        float minX = entries.get(0).getX(), maxX = minX, maxY = 0;
        for (Entry e : entries) {
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            maxY = Math.max(maxY, e.getY());
        }
        for (LimitLine l : axisRight.getLimitLines())
            maxY = Math.max(maxY, l.getLimit());
        // Here the y range always runs from 0 to the largest of the values and the right-axis
        // limit lines; MPAndroidChart takes the axis range from the data alone, with some padding,
        // so a limit line above the data can fall outside the chart there.
        if (maxY <= 0)
            maxY = 1;
        if (maxX == minX)
            maxX = minX + 1;

        float text = textPaint.getTextSize();
        float left = axisLeft.isEnabled() ? 4 * text : text;
        float right = getWidth() - (axisRight.isEnabled() ? 4 * text : text);
        float top = 2 * text;
        float bottom = getHeight() - 3 * text;

        Path path = new Path();
        for (int i = 0; i < entries.size(); i++) {
            float px = left + (entries.get(i).getX() - minX) / (maxX - minX) * (right - left);
            float py = bottom - entries.get(i).getY() / maxY * (bottom - top);
            if (i == 0)
                path.moveTo(px, py);
            else
                path.lineTo(px, py);
            // Point values are drawn only once a formatter has been set, and it gets data set
            // index 0 and a null ViewPortHandler; MPAndroidChart draws values by default through
            // its own default formatter.
            if (set.getValueFormatter() != null) {
                textPaint.setColor(data.getValueTextColor());
                canvas.drawText(set.getValueFormatter().getFormattedValue(entries.get(i).getY(), entries.get(i), 0, null), px, py - text / 2, textPaint);
            }
        }
        linePaint.setColor(0xFF8CEAFF);
        canvas.drawPath(path, linePaint);

        // Limit lines are always drawn in this fixed red, while MPAndroidChart's default limit
        // line colour is rgb(237, 91, 91) and can be changed.
        linePaint.setColor(0xFFFF4444);
        for (LimitLine l : axisRight.getLimitLines()) {
            float py = bottom - l.getLimit() / maxY * (bottom - top);
            canvas.drawLine(left, py, right, py, linePaint);
            textPaint.setColor(0xFFFF4444);
            canvas.drawText(l.getLabel(), left, py - text / 2, textPaint);
        }

        // Each axis shows only two labels here, at the ends of its range; MPAndroidChart spreads
        // several labels along an axis (six by default).
        if (axisRight.isEnabled()) {
            textPaint.setColor(axisRight.getTextColor());
            canvas.drawText(axisRight.getFormattedLabel(maxY), right + text / 2, top + text / 2, textPaint);
            canvas.drawText(axisRight.getFormattedLabel(0), right + text / 2, bottom, textPaint);
        }
        if (axisLeft.isEnabled()) {
            textPaint.setColor(axisLeft.getTextColor());
            canvas.drawText(axisLeft.getFormattedLabel(maxY), 0, top + text / 2, textPaint);
            canvas.drawText(axisLeft.getFormattedLabel(0), 0, bottom, textPaint);
        }
        if (xAxis.isEnabled()) {
            textPaint.setColor(xAxis.getTextColor());
            canvas.drawText(xAxis.getFormattedLabel(minX), left, bottom + 1.5f * text, textPaint);
            canvas.drawText(xAxis.getFormattedLabel(maxX), right - 2 * text, bottom + 1.5f * text, textPaint);
        }
        if (legend.isEnabled()) {
            textPaint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), left, getHeight() - text / 2, textPaint);
        }
        if (description.isEnabled()) {
            textPaint.setColor(description.getTextColor());
            canvas.drawText(description.getText(), right - textPaint.measureText(description.getText()), getHeight() - text / 2, textPaint);
        }
    }
}
