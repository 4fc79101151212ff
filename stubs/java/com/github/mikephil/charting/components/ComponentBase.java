/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
 * only the members that NetworkSpeedFragment calls.
 */
package com.github.mikephil.charting.components;

/** A part of the chart that can be hidden and has a text colour. */
public class ComponentBase {
    boolean enabled = true;
    int textColor = 0xFF000000;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
