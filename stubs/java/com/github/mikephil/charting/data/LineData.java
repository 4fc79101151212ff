/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
 * only the members that NetworkSpeedFragment calls.
 */
package com.github.mikephil.charting.data;

/** The data of a line chart: one data set and the colour of its value texts. */
public class LineData {
    final LineDataSet dataSet;
    int valueTextColor = 0xFF000000;

    public LineData(LineDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public LineDataSet getDataSet() {
        return dataSet;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
