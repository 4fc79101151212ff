/*
 * Custom view that paints the mixer screen and forwards touches to an overlay handler. When the
 * view gets its size it builds a HardwareMixerDisplay for that width and height, and that one
 * object becomes both the target of refreshMixer and the touch and draw handler, so
 * setMixerFragment must be called before the first size change. Touch handling tracks down, move
 * and up positions, keeps a horizontal scroll offset and a tap flag that clears once horizontal
 * travel exceeds the touch slop. Drawing fills a dark background and lets the handler draw over
 * it.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class MixerGfxView extends View {

    /**
     * Shared by all instances; 60 only holds until the first constructor overwrites it with the
     * real display density.
     */
    public static float density = 60;

    Paint paint = new Paint();

    public int touchX;
    public int touchY;

    boolean touching = false;
    int scrollOffset = 0;
    int downX = 0;
    int downY = 0;
    int lastX = -1;
    int lastY = -1;
    private boolean tapPending = false;
    /**
     * Starts as 4 dp and is converted to pixels once in the constructor.
     */
    private int touchSlop = 4;

    private ViewOverlayTouchHandler display = null;
    public HardwareMixerDisplay hardwareMixer = null;
    WeakReference<MixerFragment> mixerFragment;

    public MixerGfxView(Context ctx, AttributeSet as) {
        super(ctx, as);
        ImageProvider.getInstance().setResources(this.getResources());

        density = getResources().getDisplayMetrics().density;
        // Example: at density 2.75, 4 dp becomes (int)(4 * 2.75 + 0.5) = 11 pixels.
        touchSlop = MixerGfxView.dpToPx(touchSlop);
        ErrorReporter.initColorPalette();
        setupTouchListener();
    }

    public static int dpToPx(final float dp) {
        // Adds 0.5 before truncating so positive values round to the nearest pixel, e.g. 11 dp at
        // density 1.5 gives (int)(16.5 + 0.5) = 17.
        return (int) (dp * density + 0.5);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                try {
                    final int action = event.getActionMasked();

                    final int x = (int) event.getX();
                    final int y = (int) event.getY();

                    // Only a down of the first pointer starts a gesture; resetting the last
                    // position here makes the first move compute its delta from the down point.
                    if (action == MotionEvent.ACTION_DOWN && event.getActionIndex() == 0) {
                        downX = x;
                        downY = y;
                        lastY = y;
                        lastX = x;
                        touching = true;
                        touchX = x;
                        touchY = y;
                        tapPending = true;
                        display.onTouchDown(x, y, 0, event.getEventTime());
                        return true;
                    } else if (action == MotionEvent.ACTION_MOVE && touching) {
                        // Only horizontal travel beyond the slop cancels the pending tap; vertical
                        // movement never does.
                        if (tapPending && Math.abs(x - downX) > touchSlop)
                            tapPending = false;

                        // Moves that leave the integer position unchanged fall through and return
                        // false.
                        if (x != lastX || y != lastY) {
                            // Dragging right decreases the offset: moving from x 100 to x 130
                            // subtracts 30.
                            scrollOffset -= (x - lastX);
                            lastX = x;
                            lastY = y;
                            return display.onTouchMove(x, y, event.getEventTime());
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                        // Any pointer going up, not only the first, ends the gesture and resets
                        // the last position to -1.
                        touching = false;
                        tapPending = false;
                        lastX = -1;
                        lastY = -1;
                        display.onTouchUp(x, y, event.getEventTime());
                        return true;
                    }

                    return false;
                } catch (Exception ex) {
                    return false;
                }

            }
        });
    }

    void refreshMixer() {
        if (hardwareMixer != null)
            hardwareMixer.refresh();
    }

    public View getParentLayout() {
        return ((View) getParent());
    }

    @Override
    public void onDraw(final Canvas c) {
        try {
            if (paint == null || display == null) return;

            // Nothing is drawn until a fragment has been set, is still reachable and has a
            // positive id.
            if (mixerFragment.get() == null )
                return;

             if (mixerFragment.get().getId() <= 0)
                return;

            // Background
            paint.setColor(Color.rgb(43, 44, 46));
            // Text size is set in pixels here so the overlay drawn afterwards inherits 11 dp text.
            paint.setTextSize(dpToPx(11));
            paint.setStyle(Paint.Style.FILL);
            c.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
            display.drawOverlay(c, paint);

        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in onDraw Mixer: " + ex);
        }

    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        try {
            // Rebuilt on every size change so its layout matches the new width and height.
            hardwareMixer = new HardwareMixerDisplay(getWidth(), getHeight(), mixerFragment.get());
            hardwareMixer.refresh();
        } catch (Exception ex) {
            Logger.logError("Exception in new HardwareMixerDisplay!");
            ErrorReporter.showExceptionDialog(mixerFragment.get().getActivity(), " in onSizeChanged", ex, false);
        }

        // Runs after the catch, so a failed construction leaves display on the previous mixer, or
        // null on the first layout.
        display = hardwareMixer;
    }

    public void setMixerFragment(MixerFragment mixerFragment) {
        // Held weakly so the view does not keep the fragment alive.
        this.mixerFragment = new WeakReference<>(mixerFragment);
    }

}
