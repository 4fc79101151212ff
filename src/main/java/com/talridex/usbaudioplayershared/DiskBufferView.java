/*
 * Draws a live bar of the current output device's double buffer, with one marker for the read
 * frame position and one for the write block index. A Handler loop invalidates the view every 50
 * ms so the markers follow playback. The loop is started in the constructor and on attach, and
 * removed on detach. Drawing is skipped when there is no binder, no audio server, no service, or
 * when playback is paused.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.talridex.usbplayernative.DoubleBuffer;
import com.talridex.usbplayernative.OutputDevice;

public class DiskBufferView extends View {

    /**
     * Instance-independent density factor, overwritten by each constructor and used by dpToPx.
     */
    static public float densityScale = 60.0f;

    // Used for drawing
    Paint paint = new Paint();

    Context context;

    int dpToPx(float dp) {
        return (int) (dp * densityScale + 0.5);
    }

    private final Handler handler = new Handler();

    /**
     * Reposts itself after each invalidate. This keeps a 50 ms refresh cycle going until the
     * callbacks are removed.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                invalidate();
                handler.postDelayed(refreshRunnable, 50);
            } catch (Exception e) {
                Logger.logError("Exception " + e.getMessage() + " in m_volumeLevelRunnable");
            }
        }
    };

    public DiskBufferView(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        context = _context;
        densityScale = getResources().getDisplayMetrics().density;
        handler.postDelayed(refreshRunnable, 100);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removes any pending post first, so attaching after the constructor's post does not start
        // a second refresh chain.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(refreshRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Draws an upward arrow 8 dp tall with its tip at (x, y), which sits just under the buffer
     * bar.
     */
    void drawMarker(Canvas canvas, float x, float y, int color) {
        paint.setColor(color);
        canvas.drawLine(x, y, x, y + dpToPx(8), paint);
        canvas.drawLine(x, y, x - dpToPx(4), y + dpToPx(4), paint);
        canvas.drawLine(x, y, x + dpToPx(4), y + dpToPx(4), paint);
    }

    void drawBuffer(Canvas canvas) {
        // Each link in the binder, audio server and service chain is checked, so a disconnected or
        // paused player draws an empty view.
        if (AppUtils.playbackBinder == null || AppUtils.playbackBinder.getAudioServer() == null)
            return;
        if (AppUtils.playbackBinder.serviceRef == null || AppUtils.playbackBinder.serviceRef.get() == null)
            return;
        if (AppUtils.playbackBinder.serviceRef.get().paused)
            return;

        paint.setARGB(255, 255, 255, 255);
        paint.setTextSize(dpToPx(10));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        OutputDevice audioInfo = AppUtils.playbackBinder.getAudioServer().getCurrentOutputDevice();
        if (audioInfo != null) {
            canvas.drawText("Audio buffer, 6x " + audioInfo.getDiskBufferSizeFrames() + " frames", dpToPx(8), dpToPx(12), paint);

            // Draw basic buffer
            paint.setAntiAlias(false);
            paint.setARGB(255, 128, 128, 128);
            int height = dpToPx(12);
            int top = dpToPx(20);
            // The bar has an 8 dp margin on both sides, and totalSpace is the usable width that
            // marker fractions are scaled by.
            int totalSpace = getWidth() - dpToPx(8) * 2;
            canvas.drawRect(dpToPx(8), top, getWidth() - dpToPx(8), top + height, paint);

            DoubleBuffer buffer = audioInfo.getDoubleBuffer();
            if (buffer != null) {
                paint.setAntiAlias(true);
                long readPosition = buffer.getReadBufferFramePosition();
                // The read position is compared with the whole ring of large buffers. At 4096
                // frames × 6 buffers = 24576, a read position of 12288 puts the marker at the
                // bar's midpoint.
                long maxPosition = buffer.getDiskBufferSizeFrames() * buffer.getNrOfLargeBuffers();
                // A zero-sized buffer would divide by zero, so neither marker is drawn.
                if (maxPosition > 0) {
                    float readRelative = (float) readPosition / (float) maxPosition;
                    float readPoint = dpToPx(8) + readRelative * totalSpace;
                    drawMarker(canvas, readPoint, top + height + dpToPx(4), Color.rgb(255, 255, 255));
                    float tWidth = paint.measureText("R");
                    canvas.drawText("R", dpToPx(8) + readRelative * totalSpace - tWidth / 2.0f, top + height + dpToPx(4) + dpToPx(20), paint);

                    if (buffer.getNrOfLargeBuffers() > 0) {
                        // The write marker works per block, not per frame. Block 3 of 6 lands at
                        // the midpoint.
                        float writeRelative = (float) buffer.getWriteBlockIndex() / (float) buffer.getNrOfLargeBuffers();
                        float writePoint = dpToPx(8) + writeRelative * totalSpace;
                        drawMarker(canvas, writePoint, top + height + dpToPx(4), Color.rgb(255, 255, 255));

                        tWidth = paint.measureText("W");
                        canvas.drawText("W", dpToPx(8) + writeRelative * totalSpace - tWidth / 2.0f, top + height + dpToPx(4) + dpToPx(20), paint);
                    }
                }

                paint.setAntiAlias(false);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Drawing errors are logged rather than thrown, so one bad frame does not stop the
            // refresh loop.
            if (paint == null || canvas == null)
                return;
            if (AppUtils.playbackBinder == null)
                return;        
            drawBuffer(canvas);
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in onDraw TopGfxView " + e);
        }
    }
}
