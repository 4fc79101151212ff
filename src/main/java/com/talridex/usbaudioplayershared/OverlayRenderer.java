package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Overlay drawn on a canvas that also handles touch and selection.
 */
public interface OverlayRenderer {

    boolean handleTouch(int x, int height, int action);
    int getHeight();
    int getCount();
    void draw(Canvas canvas, Paint paint);
    boolean isSelectable(int x, int y);
    void select(int y);
    boolean isInRange(int currentIndex, int height);
}
