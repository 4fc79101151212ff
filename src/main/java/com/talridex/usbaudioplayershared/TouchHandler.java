package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Interface for touch handling and drawing of an element.
 */
public interface TouchHandler {
    /**
     * Coordinates are ints, so callers must round or truncate float touch positions first.
     */
    boolean onTouchDown(int x, int y, int pointerId);

    boolean onTouchDrag(int x, int y);

    boolean onTouchUp(int x, int y);

    boolean hitTest(int x, int y);

    void draw(Canvas canvas, Paint paint, Rect rect);

    void onTap();
}
