package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Interface for anyone that wants to handle touches on overlays in a View
 */
public interface ViewOverlayTouchHandler {
    /**
     * Touch callbacks receive integer positions and a time; drawOverlay paints with the Canvas and
     * Paint supplied by the caller.
     */
    boolean onTouchMove(final int x, final int y, long eventTime);
    boolean onTouchUp(final int x, final int y, final long ev);
    boolean onTouchDown(final int x, final int y, int pId, final long ev);
    void drawOverlay(final Canvas c, final Paint p);
}
