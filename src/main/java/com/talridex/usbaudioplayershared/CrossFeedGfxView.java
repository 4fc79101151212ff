/*
 * Draws a crossfeed control panel with an on/off toggle and two horizontal sliders. One slider
 * sets the level, stored in tenths of a dB from 10 to 150 and shown as 1.0 to 15.0 dB. The other
 * sets the cut frequency, from 300 to 2000 Hz. Values are read from and written to the playback
 * service binder given through setServiceConnection. onSizeChanged must run first: it computes the
 * slider span and hit rectangles and sets isReady, and until then onDraw paints nothing. The touch
 * listener sends down, move and up events to handlers that toggle, start a drag or open a numeric
 * dialog. Each write calls invalidate, so the next draw re-reads the values from the service.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CrossFeedGfxView extends View {

    /**
     * Shared by every instance and by the static dpToPx. Each constructor overwrites it with the
     * display density, so the default is only used before any view has been built.
     */
    static public float densityScale = 60.0f;

    // Used for drawing
    Paint paint = new Paint();
    RectF bounds = new RectF();

    // Variables for handling touch
    boolean isTouching = false;
    int dragOffset = 0;
    int downX = 0;
    int downY = 0;
    int lastX = -1;
    int lastY = -1;
    public int touchX;
    public int touchY;

    private int accentColor;
    private int borderColor;
    private int sliderLeft;
    private int sliderRight;

    private int activePointer = -1;
    private boolean isReady = false;
    private MediaPlaybackService.LocalBinder service = null;

    private Rect toggleRect = new Rect();
    private Rect levelRect = new Rect();
    private Rect cutRect = new Rect();
    private RectF scratchRect = new RectF();

    private boolean isDraggingLevel = false;
    private boolean isDraggingCut = false;

    private long lastTapTime;
    private int lastTapSlider = -1;

    public CrossFeedGfxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets up the shared image and colour state before any drawing. drawSliders takes the
        // toggle bitmaps from ImageProvider.
        ImageProvider.getInstance().setResources(getResources());
        densityScale = getResources().getDisplayMetrics().density;
        ErrorReporter.initColorPalette();

        setupTouchListener();

        // Starts the double-tap timer at construction. The first tap still cannot open a dialog,
        // because lastTapSlider starts at -1.
        lastTapTime = System.currentTimeMillis();        
    }

    /**
     * Rounds to the nearest pixel. For example, 22 dp at density 2.0 gives 44.5, which truncates
     * to 44.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * densityScale + 0.5);
    }    

    /**
     * Keeps the cut frequency inside the 300 to 2000 Hz range that the slider labels show.
     */
    private int clampCutFrequency(int value) {
        if (value < 300)
            return 300;
        if (value > 2000)
            return 2000;
        return value;
    }

    /**
     * Keeps the level inside 10 to 150 tenths of a dB, which is 1.0 to 15.0 dB.
     */
    private int clampCrossFeedLevel(int value) {
        if (value < 10)
            return 10;
        if (value > 150)
            return 150;
        return value;
    }

    /**
     * Mode 0 edits the level in dB and mode 1 edits the cut frequency in Hz. The dialog is
     * pre-filled with the current service value.
     */
    private void showValueDialog(final int mode) {
        double defaultValue = 0.0f;
        String caption = "";

        if (mode == 0) {
            // Converts stored tenths to dB for display, so 85 becomes 8.5.
            defaultValue = (double)service.getCrossFeedLevel() / 10.0;            
            caption = String.format(AppContext.getInstance().getString(StringIds.valueRangeCaption), 1.0f, 15.0f);
        }
        else if (mode == 1) {
            defaultValue = (double)service.getCrossFeedCutLevel();
            caption = String.format(AppContext.getInstance().getString(StringIds.valueRangeCaption), 300.0f, 2000.0f);
        }

        ErrorReporter.showNumberInputDialog(AppContext.getInstance().getContext(), caption, defaultValue, new ValueCallback() {
            @Override
            public void onValue(double value) {
                int v = (int) value;
                if (mode == 0) {
                    // Converts dB back to tenths, truncating. Entering 2.57 stores 25, and
                    // entering 20 is clamped to 150.
                    v = (int) (value * 10.0);
                    if (v > 15 * 10)
                        v = 150;
                    else if (v < 10) 
                        v = 10;
                } else if (mode == 1) {
                    // Hz input is truncated to an int and then clamped to 300..2000.
                    if (v > 2000)
                        v = 2000;
                    else if (v < 300) 
                        v = 300;
                } 

                if (mode == 0)
                    service.setCrossFeedLevel(v);
                else if (mode == 1)
                    service.setCrossFeedCutLevel(v);
                invalidate();
            }

            });
    }

    private void handleTouchDown(int x, int y) {
        // Hit-testing runs in a fixed order: toggle, then level, then cut. Only the first matching
        // rectangle acts.
        if (toggleRect.contains(x, y)) {
            if (service != null) {
                try {
                    boolean enabled = service.isCrossFeedEnabled();
                    service.setCrossFeedEnabled(!enabled);
                    invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        if (levelRect.contains(x, y)) {
            if (service != null) {
                try {
                    // Check for double-click
                    long clickTime = System.currentTimeMillis() - lastTapTime;
                    // The tap time is shared by both sliders. lastTapSlider records which slider
                    // was hit, so a quick tap on level and then on cut does not count as a double
                    // tap.
                    lastTapTime = System.currentTimeMillis();
                    boolean sameSlider = lastTapSlider == 0;
                    lastTapSlider = 0;
                    // A second tap on the same slider within 500 ms opens the dialog and does not
                    // start a drag. Any other tap jumps the value to the touch x and starts
                    // dragging.
                    if (clickTime < 500 && sameSlider) {
                        showValueDialog(0);
                    } else {
                        setCrossFeedLevel(x);
                        isDraggingLevel = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        if (cutRect.contains(x, y)) {
            if (service != null) {
                try {
                    // Check for double-click
                    long clickTime = System.currentTimeMillis() - lastTapTime;
                    lastTapTime = System.currentTimeMillis();
                    boolean sameSlider = lastTapSlider == 1;
                    lastTapSlider = 1;
                    if (clickTime < 500 && sameSlider) {
                        showValueDialog(1);
                    } else {
                        setCutFrequencyFromX(x);
                        isDraggingCut = true;
                    }
                } catch (Exception e) {
                    Progress.logE("onActionDown Crossfeed", e);
                }
            }
        }

    }

    /**
     * Keeps updating whichever slider began the drag even if the finger leaves its rectangle. The
     * return value tells the listener whether the move was consumed.
     */
    private boolean handleTouchMove(int x, int y) {
        if (isDraggingLevel) {
            setCrossFeedLevel(x);
            return true;
        } else if (isDraggingCut) {
            setCutFrequencyFromX(x);
            return true;
        }
        return activePointer != -1;
    }

    /**
     * Applies the final x once more before clearing the drag flags, so the value matches where the
     * finger lifted.
     */
    private void handleTouchUp(int x, int y) {
        if (isDraggingLevel) {
            setCrossFeedLevel(x);
        } else if (isDraggingCut) {
            setCutFrequencyFromX(x);
        }
        activePointer = -1;
        isDraggingLevel = false;
        isDraggingCut = false;
    }

    private void setupTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    int action = event.getActionMasked();
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Only the first pointer going down starts a gesture.
                    if (action == MotionEvent.ACTION_DOWN && event.getActionIndex() == 0) {
                        downX = x;
                        downY = y;
                        lastX = x;
                        lastY = y;
                        isTouching = true;
                        touchX = x;
                        touchY = y;
                        handleTouchDown(x, y);
                        return true;
                    }

                    if (action == MotionEvent.ACTION_MOVE && isTouching) {
                        // Moves with no change in position are ignored and reported as unconsumed.
                        if (x == lastX && y == lastY) return false;
                        dragOffset -= (x - lastX);
                        lastX = x;
                        lastY = y;
                        return handleTouchMove(x, y);
                    }

                    // Lifting any pointer, not only the last, or a cancel ends the gesture.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                            || action == MotionEvent.ACTION_CANCEL) {
                        isTouching = false;
                        lastX = -1;
                        lastY = -1;
                        handleTouchUp(x, y);
                        return true;
                    }
                } catch (Exception e) {
                    // Ignore
                }
                // Any other action, and any exception thrown while handling an event, falls
                // through to unconsumed.
                return false;
            }
        });
    }

    private void onServiceReady() {

    }

    /**
     * Maps x linearly from the slider span onto 300..2000 Hz. With sliderLeft 44 and sliderRight
     * 676, x = 360 gives 316/632 × 1700 + 300 = 1150 Hz. Touches past either end are clamped.
     */
    private void setCutFrequencyFromX(int x) {
        try {
            float range = sliderRight - sliderLeft;
            int value = clampCutFrequency((int) ((float) (x - sliderLeft) / range * 1700.0f) + 300);
            service.setCrossFeedCutLevel(value);
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same mapping for the level, onto 10..150 tenths. With the span above, x = 360 gives 0.5 ×
     * 140 + 10 = 80, which is 8.0 dB.
     */
    private void setCrossFeedLevel(int x) {
        try {
            float range = sliderRight - sliderLeft;
            int value = clampCrossFeedLevel((int) ((float) (x - sliderLeft) / range * 140.0f) + 10);
            service.setCrossFeedLevel(value);
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public View getParentLayout() {
        return (View)this.getParent();
    }

    /**
     * Draws the title and two separator lines at 0 and 48 dp. It leaves the paint in STROKE style
     * for later callers.
     */
    void drawHeader(Canvas canvas) {
        try {
            paint.setColor(Color.rgb(140, 141, 142));
            paint.setTextSize(dpToPx(16));
            paint.setStyle(Paint.Style.FILL);

            canvas.drawText(AppContext.getInstance().getString(StringIds.crossFeedTitle), dpToPx(24), dpToPx(29), paint);

            paint.setColor(Color.rgb(60, 60, 60));
            canvas.drawLine(0, 0, getWidth(), 0, paint);
            canvas.drawLine(0, dpToPx(48), getWidth(), dpToPx(48), paint);
            paint.setStyle(Paint.Style.STROKE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void drawSliders(Canvas canvas) {
        try {
            // With no service bound, only the header and background appear.
            if (service == null) {
                paint.setStyle(Paint.Style.STROKE);
                return;
            }

            int crossFeedLevel = service.getCrossFeedLevel();
            int crossFeedCutLevel = service.getCrossFeedCutLevel();

            paint.setColor(Color.rgb(140, 141, 142));
            paint.setTextSize(dpToPx(16));
            paint.setStyle(Paint.Style.FILL);
            String title = AppContext.getInstance().getString(StringIds.crossFeedTitle);
            float titleWidth = paint.measureText(title);
            canvas.drawText(title, (getWidth() - titleWidth) / 2.0f, dpToPx(73), paint);

            canvas.drawText("1dB", sliderLeft, dpToPx(120), paint);
            float maxLabelWidth = paint.measureText("15dB");
            canvas.drawText("15dB", sliderRight - maxLabelWidth, dpToPx(120), paint);
            paint.setColor(accentColor);
            // Splits tenths into whole and fractional parts, so 85 is shown as "8.5 dB".
            String levelText = String.format("%d.%d dB", crossFeedLevel / 10, crossFeedLevel % 10);
            float levelWidth = paint.measureText(levelText);
            canvas.drawText(levelText, (getWidth() - levelWidth) / 2.0f, dpToPx(120), paint);

            paint.setColor(Color.rgb(140, 141, 142));
            canvas.drawText("300Hz", sliderLeft, dpToPx(180), paint);
            maxLabelWidth = paint.measureText("2000Hz");
            canvas.drawText("2000Hz", sliderRight - maxLabelWidth, dpToPx(180), paint);
            paint.setColor(accentColor);
            String cutText = String.format("%d Hz", crossFeedCutLevel);
            float cutWidth = paint.measureText(cutText);
            canvas.drawText(cutText, (getWidth() - cutWidth) / 2.0f, dpToPx(180), paint);

            paint.setColor(Color.rgb(140, 141, 142));
            // The toggle image shows the enabled state. It is drawn at the top-left of toggleRect,
            // which also serves as the tap target.
            Bitmap bitmap = service.isCrossFeedEnabled()
                    ? ImageProvider.getInstance().iconBitmap
                    : ImageProvider.getInstance().logoBitmap;
            canvas.drawBitmap(bitmap, toggleRect.left, toggleRect.top, paint);

            // Level track
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.FILL);
            int levelY = dpToPx(90);
            scratchRect.set(sliderLeft, levelY, sliderRight, levelY + dpToPx(3));
            canvas.drawRoundRect(scratchRect, dpToPx(2), dpToPx(2), paint);

            // Inverse of the touch mapping. A level of 80 fills (80 − 10)/140 = half the track.
            // Values outside the range are clamped to an empty or a full track.
            float levelRelative = (crossFeedLevel - 10.0f) / 140.0f;
            levelRelative = levelRelative < 0.0f ? 0.0f : levelRelative;
            levelRelative = levelRelative > 1.0f ? 1.0f : levelRelative;
            int levelFill = (int) ((sliderRight - sliderLeft) * levelRelative);
            // The accent fill is skipped when it would have zero width, as at the minimum value.
            if (levelFill > 0) {
                paint.setColor(accentColor);
                scratchRect.set(sliderLeft, levelY, sliderLeft + levelFill, levelY + dpToPx(3));
                canvas.drawRoundRect(scratchRect, dpToPx(2), dpToPx(2), paint);
            }

            // Cut track
            int cutY = dpToPx(150);
            paint.setColor(borderColor);
            scratchRect.set(sliderLeft, cutY, sliderRight, cutY + dpToPx(3));
            canvas.drawRoundRect(scratchRect, dpToPx(2), dpToPx(2), paint);

            // 1700 is the width of the 300 to 2000 Hz range. A cut of 1150 Hz fills half the
            // track.
            float cutRelative = (crossFeedCutLevel - 300.0f) / 1700.0f;
            cutRelative = cutRelative < 0.0f ? 0.0f : cutRelative;
            cutRelative = cutRelative > 1.0f ? 1.0f : cutRelative;
            int cutFill = (int) ((sliderRight - sliderLeft) * cutRelative);
            if (cutFill > 0) {
                paint.setColor(accentColor);
                scratchRect.set(sliderLeft, cutY, sliderLeft + cutFill, cutY + dpToPx(3));
                canvas.drawRoundRect(scratchRect, dpToPx(2), dpToPx(2), paint);
            }

            paint.setStyle(Paint.Style.STROKE);
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in crossfeed drawSliders: " + e);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until onSizeChanged has supplied the layout values.
        if (paint == null || !isReady || AppContext.getInstance() == null)
            return;

        paint.setColor(Color.rgb(43, 44, 46));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        drawHeader(canvas);
        drawSliders(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The slider span and hit rectangles depend on the view width, so they are recomputed on
        // each size change. The touch rectangles cover the label and track rows of each slider.
        isReady = true;
        accentColor = AppConfig.accentColor;
        borderColor = Color.rgb(60, 60, 60);
        sliderLeft = dpToPx(22);
        sliderRight = getWidth() - sliderLeft;

        toggleRect.set(getWidth() - dpToPx(64), dpToPx(12), getWidth(), dpToPx(48));
        levelRect.set(sliderLeft, dpToPx(74), sliderRight, dpToPx(112));
        cutRect.set(sliderLeft, dpToPx(134), sliderRight, dpToPx(172));
    }

    /**
     * Redraws at once so the sliders appear, or disappear when a null binder is passed.
     */
    public void setServiceConnection(MediaPlaybackService.LocalBinder serviceBinder) {
        service = serviceBinder;
        if (service != null && isReady) {
            onServiceReady();
        }
        invalidate();
    }
}
