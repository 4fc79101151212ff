package com.talridex.usbaudioplayershared;

import android.graphics.Color;
import android.graphics.Rect;

/**
 * State for one overlay element: the reported value and its range, bounds and flags. Visible and
 * enabled start true, interactive and needsRedraw start false, and the range starts at 0..1.
 */
public class OverlayItem {
    /**
     * Fully opaque, since Color.rgb sets alpha to 0xFF.
     */
    static final int ACCENT_COLOR = Color.rgb(0xc0, 0xfa, 0x05);

    protected float currentValue = 0;
    protected float rangeMin = 0;
    protected float rangeMax = 1f;

    /**
     * Holds the Rect passed to the constructor, not a copy, so later changes to that Rect also
     * change this item's bounds.
     */
    Rect bounds;
    int shadowColor;
    boolean interactive = false;
    boolean visible = true;
    long startTime = 0;
    boolean needsRedraw = false;
    boolean enabled = true;

    OverlayItem(Rect bounds) {
        this.bounds = bounds;
        // Black at alpha 0xA0, which is 160 of 255, about 63% opaque.
        shadowColor = Color.argb(0xA0, 0, 0, 0);
    }

    long getSelectedId() {
        return startTime;

    }

    boolean isVisible() {
        return visible;
    }


    void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;

    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void setNeedsRedraw(boolean needsRedraw) {
        this.needsRedraw = needsRedraw;
    }

    void setVisible(boolean visible) { this.visible = visible; }
}
