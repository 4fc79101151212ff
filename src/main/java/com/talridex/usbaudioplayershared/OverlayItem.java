package com.talridex.usbaudioplayershared;

import android.graphics.Color;
import android.graphics.Rect;

/**
 * State for one overlay element: offsets, alpha, bounds and flags. Visible and enabled start true,
 * selected and highlighted start false, and alpha starts fully opaque.
 */
public class OverlayItem {
    /**
     * Fully opaque, since Color.rgb sets alpha to 0xFF.
     */
    static final int ACCENT_COLOR = Color.rgb(0xc0, 0xfa, 0x05);

    protected float offsetY = 0;
    protected float offsetX = 0;
    protected float alpha = 1f;

    /**
     * Holds the Rect passed to the constructor, not a copy, so later changes to that Rect also
     * change this item's bounds.
     */
    Rect bounds;
    int shadowColor;
    boolean selected = false;
    boolean visible = true;
    long startTime = 0;
    boolean highlighted = false;
    boolean enabled = true;

    OverlayItem(Rect bounds) {
        this.bounds = bounds;
        // Black at alpha 0xA0, which is 160 of 255, about 63% opaque.
        shadowColor = Color.argb(0xA0, 0, 0, 0);
    }

    long getStartTime() {
        return startTime;

    }

    boolean isVisible() {
        return visible;
    }


    void setSelected(boolean selected) {
        this.selected = selected;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;

    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    void setVisible(boolean visible) { this.visible = visible; }
}
