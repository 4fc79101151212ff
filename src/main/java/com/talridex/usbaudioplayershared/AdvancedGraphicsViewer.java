package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talridex.usbplayernative.Insert;

import java.util.ArrayList;

/**
 * Class that implements advanced graphics rendering and mouse handling
 */
public class AdvancedGraphicsViewer extends View {

    // Screen density
    public static float density = 1;

    // Touch handlers drawn on top of the bitmap
    protected ArrayList<TouchHandler> items = new ArrayList<>();

    // The currently selected touch handler for a touch move
    protected TouchHandler selectedItem = null;

    // Paint helper
    Paint m_p = new Paint();

    // Invalidation clip
    Rect clipRect = new Rect();

    // Tap counter
    protected int tapCount = 0;

    // Finger touch scroll radius
    protected int touchSlop = 0;

    // The scale at which the image is drawn
    protected float scale = 1.0f;

    // The horizontal offset at which the image is drawn
    protected int offsetX = 0;

    // The vertical offset at which the image is drawn
    protected int offsetY = 0;

    // The width of the drawn image
    protected int drawnWidth = 0;

    // The height of the drawn image
    protected int drawnHeight = 0;

    // A helper rect used in onDraw
    Rect bounds = new Rect();

    // Whether we are ready to start drawing;
    protected volatile boolean ready = false;

    /**
     * Function to translate click coordinates to image coordinates
     * @param clickX The horizontal click coordinate
     * @param clickY The vertical click coordinate
     * @return The point in image coordinates
     */
    protected Point toImageCoords(final int clickX, final int clickY) {
        // This undoes canvas.scale(scale, scale, offsetX, offsetY) from onDraw by dividing the
        // distance from the offset by scale. With scale 0.5 and offsetX 100, a click at 150 maps
        // to 200.
        Point result = new Point();

        // Horizontal conversion
        result.x = (int)((clickX - offsetX) * (1.0 / scale) + offsetX);

        // Vertical conversion
        result.y = (int)((clickY - offsetY) * (1.0 / scale) + offsetY);

        // return click point in image coordinates
        return result;
    }

    /**
     * Called when the layout is changed
     * This method needs overriding
     */
    protected void onLayoutChanged() {

    }

    /**
     * Handle click ups. This method will be called by inheriting Views
     * @param clickX X position of click
     * @param clickY Y position of click
     * @param eventTime time of the event
     * @param me the pointer event
     * @return
     */
    public boolean onTouchUp(final int clickX, final int clickY, final long eventTime, final MotionEvent me) {
        // Without an insert the touch is not consumed and the selection is left as it was.
        final Insert insert = getInsert();
        if (insert == null)
            return false;

        // Check if a handler is selected
        if (selectedItem != null) {
            // Translate click position into image coordinates
            Point imageCoords = toImageCoords(clickX, clickY);
            int imageX = imageCoords.x;
            int imageY = imageCoords.y;

            // Let the selected handler finish the touch
            selectedItem.onTouchUp(imageX, imageY);

            // Show a one-time hint
            if (getInsert() != null &&
                    getInsert().getMute()) {
                // The hint is shown once, under the key "ToggleTBEQ2", and only while the insert
                // is muted.
                ErrorReporter.showTextBlockOnce(ScreenSlidePagerActivity.m_activity, "ToggleTBEQ2",
                        getResources().getString(StringIds.stringLowE5));
            }
        }

        // Always reset the selected item on a click up
        selectedItem = null;

        // Once an insert exists, a touch-up is always consumed, even when no handler was selected.
        return true;
    }

    protected Insert getInsert() {
        // An insert is returned only when binder, audio server and service all exist and the
        // service is neither paused nor isActive. insertIndex starts at -1.
        if (AppUtils.playbackBinder != null
                && AppUtils.playbackBinder.getAudioServer() != null
                && AppUtils.playbackBinder.getServiceRef() != null
                && AppUtils.playbackBinder.getServiceRef().get() != null
                && !AppUtils.playbackBinder.getServiceRef().get().paused
                && !AppUtils.playbackBinder.getServiceRef().get().isActive)
            return AppUtils.playbackBinder.getAudioServer().getInsert(insertIndex);
        else
            return null;
    }

    protected int insertIndex = -1;

    /**
     * Handle click downs. This method will be called by inheriting Views
     * @param clickX X position of click
     * @param clickY Y position of click
     * @param me the pointer event
     * @return
     */
    public boolean onTouchDown(final int clickX, final int clickY, long eventTime, final MotionEvent me) {
        final Insert insert = getInsert();
        if (insert == null)
            return false;

        // Translate click position into image coordinates
        Point imageCoords = toImageCoords(clickX, clickY);
        int imageX = imageCoords.x;
        int imageY = imageCoords.y;

        // The previous selection is cleared so that a down that hits nothing leaves no handler for
        // later moves. The first handler whose hitTest and onTouchDown both return true
        // wins. imageX >= offsetX holds exactly when clickX >= offsetX, since the conversion keeps
        // offsetX fixed.
        selectedItem = null;

        // Don't handle clicks in the left part of the image
        if (imageX >= offsetX) {
            // Loop over all handlers
            for (TouchHandler item : items) {
                // If we hit the corresponding handler
                if (item.hitTest(imageX, imageY)) {
                    // perform hit test
                    if (item.onTouchDown(imageX, imageY, 0)) {
                        selectedItem = item;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Handle click moves. This method will be called by inheriting Views
     * @param clickX X position of click
     * @param clickY Y position of click
     * @param ev the pointer event
     * @return
     */
    public boolean onTouchMove(final int clickX, final int clickY, final long eventTime, final MotionEvent ev) {
        final Insert insert = getInsert();
        if (insert == null)
            return false;

        // If a handler is selected
        if (selectedItem != null) {
            // Translate click position into image coordinates
            Point imageCoords = toImageCoords(clickX, clickY);
            int imageX = imageCoords.x;
            int imageY = imageCoords.y;

            // Relay the touch to the selected handler
            if (selectedItem.onTouchDrag(imageX, imageY)) {
                // A move is consumed only while the selected handler's onTouchDrag accepts it.
                return true;
            }

        }

        return false;
    }

    /**
     * Handle taps. This method will be called by inheriting Views
     * @param clickX X position of tap
     * @param clickY Y position of tap
     * @return
     */
    public boolean onTap(final int clickX, final int clickY) {
        // Don't handle clicks in the left part of the image
        if (clickX >= offsetX) {
            // Translate click position into image coordinates
            Point imageCoords = toImageCoords(clickX, clickY);
            int imageX = imageCoords.x;
            int imageY = imageCoords.y;

            // Check which handler was tapped
            for (TouchHandler item : items) {
                // If we hit the corresponding handler
                if (item.hitTest(imageX, imageY)) {
                    // Unlike the other touch methods, a tap does not require an insert. Only the
                    // first handler hit is cleared.
                    item.onTap();
                    return true; // Consume
                }
            }
        }

        return false; // Don't consume
    }

    /**
     * Compute the drawn width, height and scale
     */
    protected void computeLayout() {
        // Scale the bitmap and store the drawn width to avoid clicks on the edges of the View
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The bitmap is shrunk to fit but never enlarged. A 1000x500 bitmap in an 800x800 view
        // gives scale 0.8, a drawn size of 800x400, offsetX 0 and offsetY 200. bitmap must be
        // non-null.
        scale = Math.min( Math.min(getWidth() / (float)w, getHeight() / (float)h), 1.0f);

        // Get the drawn width
        drawnWidth = (int) (w * scale);

        // Compute horizontal offset
        offsetX = (getWidth() - drawnWidth) / 2;

        // Get the drawn height
        drawnHeight = (int) (h * scale);

        // Compute vertical offset
        offsetY = (getHeight() - drawnHeight) / 2;

        // Set last, and volatile, so onDraw only draws once scale and offsets are computed.
        ready = true;
    }

    protected Bitmap bitmap = null;

    // A current last known connection to a service
    protected MediaPlaybackService.LocalBinder serviceConnection = null;

    /**
     * Main draw / paint method
     * @param canvas The canvas to paint on
     */
    @Override
    public void onDraw(Canvas canvas) {
        try {
            // If we're not ready, don't draw
            if (ready) {
                // Get the clip bounds from the canvas
                canvas.getClipBounds(clipRect);

                // The original flags are saved so the bitmap filtering added for scaled drawing
                // can be removed afterwards.
                final int initialFlags = m_p.getFlags();

                // If we're drawing a shrunk bitmap
                if (scale != 1) {
                    // Scale the canvas
                    canvas.scale(scale, scale, offsetX, offsetY);
                    // Filtering smooths the downscaled bitmap.
                    m_p.setFlags(initialFlags | Paint.FILTER_BITMAP_FLAG);

                    // Set the top-left and bottom-right coordinates of the visible part of the image
                    Point imagePoint = toImageCoords(clipRect.left, clipRect.top);
                    // bounds is the clip rectangle in image coordinates; it is what the handlers
                    // receive.
                    bounds.left = imagePoint.x;
                    bounds.top = imagePoint.y;
                    imagePoint = toImageCoords(clipRect.right, clipRect.bottom);
                    bounds.right = imagePoint.x;
                    bounds.bottom = imagePoint.y;
                } else {
                    // we're drawing the bitmap 'as-is', i.e. it fits within the available space
                    bounds.left = clipRect.left;
                    bounds.top = clipRect.top;
                    bounds.right = clipRect.right;
                    bounds.bottom = clipRect.bottom;
                }

                // draw the image in the background
                canvas.drawBitmap(bitmap, offsetX, offsetY, m_p);

                // If there is an insert
                if (getInsert()!=null) {
                    // Handlers are drawn only while an insert is available.
                    for (TouchHandler item : items) {
                        // Draw the item
                        item.draw(canvas, m_p, bounds);
                    }
                }

                // Reset the scale
                canvas.scale(1.f, 1.f);
                // Restores the paint flags so later draws do not inherit bitmap filtering.
                m_p.setFlags(initialFlags);
            }
        } catch (Exception e) {
            // Drawing errors are logged instead of thrown out of onDraw.
            Logger.logError("AdvancedGraphicsViewer::onPaint Exception: " + e.getMessage());
        }
    }

    // constructor
    AdvancedGraphicsViewer(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Make sure to already compute the density
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Convert an amount of density independent pixels to actual pixels
     * @param dp the input in DP
     * @return the converted amount in pixels
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 rounds positive values to the nearest pixel: 5 dp at density 1.5 gives 7.5,
        // which becomes 8.
        return (int)(dp * density + 0.5);
    }

    /**
     * Method to recompute image size when the size of the control changes
     * @param w new width
     * @param h new height
     * @param oldw old width
     * @param oldh old height
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Compute the layout
        onLayoutChanged();

        // This will trigger a repaint
        invalidate();
    }

    /**
     * Method to set our service connection and redraw the image
     * @param sc Connection to the media playback service
     */
    public void setServiceConnection(MediaPlaybackService.LocalBinder sc) {
        // Store the service connection
        serviceConnection = sc;

        // Without the redraw, handlers would not appear when an insert becomes available.
        invalidate(); // This will also trigger a repaint
    }
}
