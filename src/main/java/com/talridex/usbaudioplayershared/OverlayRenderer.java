/*
 * Declares a drawable overlay with an adjustable top position and a height that receives touch
 * down, move and up events.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface OverlayRenderer {

    boolean onTouchDown(int x, int y, int pointerId);
    int getHeight();
    int getTop();
    void draw(Canvas canvas, Paint paint);
    boolean onTouchUp(int x, int y);
    void setTop(int y);
    boolean onTouchMove(int x, int y);
}
