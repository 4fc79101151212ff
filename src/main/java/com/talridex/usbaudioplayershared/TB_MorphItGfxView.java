/*
 * Draws a settings panel for insert 1 of the audio server and turns taps and drags on it into
 * parameter changes. onSizeChanged lays out the hit rectangles and slider bounds in pixels. onDraw
 * paints the header, the two selectors and the sliders from the insert's current values. The touch
 * listener sends a down event to the first rectangle that contains it. A slider drag writes
 * parameter 4 or 1 and sets touchAllowed to false, so a listener on the surrounding ScrollView
 * passes later moves back here instead of scrolling. A Handler loop polls the insert every 100 ms
 * once checkInsertName finds it, and a list dialog writes parameters 2 and 3.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.DoubleVector;
import com.talridex.usbplayernative.Insert;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.talridex.usbplayernative.Parm;
import com.talridex.usbplayernative.eXtreamInsert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Custom View for MorphIt Mobile EQ Graph display and touch interactions
 */
public class TB_MorphItGfxView extends View {
    /**
     * Pixels per dp, copied from the display metrics in the constructor. It is static, so every
     * instance and the static toPx share whichever value was written last.
     */
    public static float density = 60.0f;
    /**
     * Time in milliseconds of the last meter tick that saw the demo flag. It starts at 0, so the
     * first flagged tick always passes the 85 s test in meterRunnable and shows the warning.
     */
    long lastDemoCheckTime;
    /**
     * Host fragment. onMeasure, attachScrollListener and the selection dialog's error report reach
     * the activity and the ScrollView through it.
     */
    MorphItFragment fragment;
    /**
     * Paint shared by all draw methods. Each section sets its own colour, style, text size and
     * antialiasing before use, because the previous section leaves them changed.
     */
    Paint paint = new Paint();

    RectF bounds = new RectF();
    /**
     * True from a first-pointer down until the next up. Move events reach handleTouchDrag only
     * while it is set.
     */
    boolean isTouching = false;
    /**
     * Position of the most recent down event, in this view's pixel coordinates.
     */
    public int touchDownX, touchDownY;

    /**
     * Set once onSizeChanged has placed the rectangles and chosen the colours. onDraw paints
     * nothing before then, so the zero rectangles and colours are never used.
     */
    private boolean isSized = false;

    /**
     * Link to the playback service. Every read or write of insert 1 goes through it, and
     * handleTouchDown and onDraw do nothing while it is null.
     */
    private MediaPlaybackService.LocalBinder serviceBinder = null;

    // Buttons and their screen rects for touch interactions
    private Rect bypassRect = new Rect();
    /**
     * Hit area of the limiter toggle. drawSliders sets it on each draw, so it stays empty and
     * cannot be tapped until the first frame has been drawn.
     */
    private Rect bypassButtonRect = new Rect();

    /**
     * Tap areas that open the list dialog for parameter 2 and parameter 3 respectively.
     */
    private Rect headphoneRectOne = new Rect();
    private Rect headphoneRectTwo = new Rect();

    /**
     * Tap areas of the two sliders. They are 46 dp tall around 3 dp tracks, so a touch near a
     * track still starts a drag.
     */
    private Rect amountRect = new Rect();
    private Rect gainRect = new Rect();

    /**
     * Horizontal pixel range shared by both sliders. setAmount and setGain map x linearly over it,
     * and drawSliders fills the tracks across the same span.
     */
    private int sliderLeft;
    private int sliderRight;
    // Reused for drawing the slider tracks
    private RectF limiterRect = new RectF();

    /**
     * Which slider the current gesture drags, if any. At most one is set, because handleTouchDown
     * returns right after setting either.
     */
    private boolean isDraggingAmount = false;
    private boolean isDraggingGain = false;
    /**
     * False while a slider drag is in progress. The ScrollView listener then consumes events and
     * forwards them here instead of letting the page scroll.
     */
    boolean touchAllowed = true;

    /**
     * Created on the thread that builds the view, so meterRunnable runs on that thread's looper.
     */
    private Handler handler = new Handler();

    public TB_MorphItGfxView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Hands the resources to the image provider before any draw reads its bitmaps.
        ImageProvider.getInstance().setResources(getResources());
        // Refreshes the static density before this view measures or lays out, since every dp value
        // below goes through toPx.
        density = getResources().getDisplayMetrics().density;
        lastDemoCheckTime = 0;
        ErrorReporter.initColorPalette();
        // The listener is attached once here. The ScrollView listener is added later, in
        // onSizeChanged.
        initTouchListener();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 1.75, toPx(22) = (int)(38.5
     * + 0.5) = 39, and at density 2.0, toPx(16) = (int)(32.5) = 32.
     */
    public static int toPx(float value) {
        return (int)(value * density + 0.5);
    }

    /**
     * Shows the demo information, or offers the purchase of the given product
     * @param parameter the key of the product to purchase
     */
    private void askPurchase(String parameter) {
        // When purchasing is switched off, only the demo text is shown. No price lookup or
        // purchase prompt follows.
        if (AppConfig.listener.isPurchasingDisabled()) {
            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity,
                    "Toneboosters MorphIt Mobile",
                    getContext().getString(StringResources.demoInfoText, 90));
            return;
        }

        // The prompt gets the same number argument as the demo text. A price line is appended only
        // if the service returns a price map and that map has an entry for this key.
        String message = getContext().getString(StringResources.purchasePromptText, 90);
        // Relies on serviceBinder being set. checkInsertName, the caller here, only reaches this
        // point inside its non-null check.
        Map<String, String> prices = serviceBinder.serviceRef.get().getPriceMap();
        if ((prices != null) && (prices.containsKey(parameter))) {
            String price = prices.get(parameter);
            message += "\n\nPrice: " + price;
        }

        // The purchase is launched from the listener's onFailure callback, while onReady does
        // nothing. An exception from the purchase call is shown in a dialog instead of
        // propagating.
        ErrorReporter.askQuestionWithLinks(getContext(), message, getContext().getString(StringResources.purchaseButtonText),
                getContext().getString(StringResources.cancelButtonText), new PlaybackListener() {
                    @Override
                    public void onReady() {

                    }

                    @Override
                    public void onFailure() {
                        // The purchase call runs against the activity's static reference rather
                        // than this view's context.
                        try {
                            AppConfig.listener.purchase(ScreenSlidePagerActivity.m_activity, parameter);
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in askPurchase MorphIt positive", e, true);
                        }
                    }
                });
    }

    /**
     * Clamps the value of a parameter to [minimum, maximum]
     * @param parm the Parm instance to clamp against
     * @param value the proposed value
     * @return the clamped value
     */
    private double clampParm(Parm parm, double value) {
        // Below min becomes min and above max becomes max, so a finger past either end of a track
        // pins the value. With a range of 0 to 200, a computed 230 becomes 200 and -15 becomes 0.
        if (value < parm.getMin())
            value = parm.getMin();
        else if (value > parm.getMax())
            value = parm.getMax();
        // A value already inside the range is returned unchanged.
        return value;
    }

    /**
     * Draws a filled triangle with an outline
     * @param canvas the canvas to draw on
     * @param fillColor the color to fill the triangle
     * @param strokeColor the color of the triangle outline
     * @param p1 first vertex of the triangle
     * @param p2 second vertex of the triangle
     * @param p3 third vertex of the triangle
     */
    static void drawTriangle(Canvas canvas, int fillColor, int strokeColor, Point p1, Point p2, Point p3) {
        // A new Paint per call leaves the shared field untouched. The fill is drawn first and the
        // outline over it, so the edge stays visible whatever the fill colour.
        Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        myPaint.setColor(fillColor);
        myPaint.setStyle(Paint.Style.FILL);
        Path myPathFilled = new Path();
        myPathFilled.setFillType(Path.FillType.EVEN_ODD);
        myPathFilled.moveTo(p1.x, p1.y);
        myPathFilled.lineTo(p2.x, p2.y);
        myPathFilled.lineTo(p3.x, p3.y);
        myPathFilled.lineTo(p1.x, p1.y);
        myPathFilled.close();
        canvas.drawPath(myPathFilled, myPaint);

        // The same Paint is reused for the outline after switching to stroke. The stroke width
        // stays at its default hairline.
        myPaint.setColor(strokeColor);
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setAntiAlias(true);
        Path myPath = new Path();
        myPath.moveTo(p1.x, p1.y);
        myPath.lineTo(p2.x, p2.y);
        myPath.lineTo(p3.x, p3.y);
        myPath.lineTo(p1.x, p1.y);
        myPath.close();
        canvas.drawPath(myPath, myPaint);
    }

    /**
     * Handle the details of a touch down event
     * @param x the x coordinate of the touch event (screen coordinates)
     * @param y the y coordinate of the touch event (screen coordinates)
     */
    private void handleTouchDown(int x, int y) {
        // Touches that arrive before setServiceConnection are still claimed by the listener but
        // change nothing.
        if (serviceBinder == null) {
            return;
        }

        // The server reference is read once for the null check, but the mute branch below fetches
        // insert 1 again.
        AudioServer server = serviceBinder.getAudioServer();

        // Every control here acts on insert 1, so a missing insert leaves all of them inactive.
        Insert insert = server.getInsert(1);
        if (insert == null)
            return;

        // Rectangles are tested in this order and only the first hit acts. The header toggle is
        // checked first, then the limiter toggle, then the sliders and selectors.
        if (bypassRect.contains(x, y)) {
            try {
                // Flips the insert's mute flag. drawHeader reads the same flag on the next frame
                // to pick the icon.
                boolean newMute = !(serviceBinder.getAudioServer().getInsert(1).getMute());
                serviceBinder.getAudioServer().getInsert(1).setMute(newMute);
                invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (bypassButtonRect.contains(x, y)) {
            try {
                // Toggles parameter 0. A value above 0.5 gives index 0 and writes 0.0; anything
                // else writes 1.0. For example, 0.3 becomes 1.0 and 1.0 becomes 0.0.
                double value = insert.getParms().get(0).getValue();
                int index = (value > 0.5) ? 0 : 1;
                insert.getParms().get(0).setValue(index != 0 ? 1.0 : 0.0);
                invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (amountRect.contains(x, y)) {
            try {
                // Applies the value at the touch point at once, then marks the drag. touchAllowed
                // goes false, so the ScrollView listener stops scrolling and forwards the rest of
                // the gesture.
                setAmount(x);
                isDraggingAmount = true;
                touchAllowed = false;
                // The return skips nothing below but makes clear that a slider hit ends the
                // search.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (gainRect.contains(x, y)) {
            try {
                // Works like the amount branch but for parameter 1.
                setGain(x);
                isDraggingGain = true;
                touchAllowed = false;
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (headphoneRectOne.contains(x, y)) {
            try {
                // The first selector edits parameter 2 and the second edits parameter 3.
                showHeadPhonesSelection(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (headphoneRectTwo.contains(x, y)) {
            try {
                showHeadPhonesSelection(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handle the details of a touch drag event
     * @param x the x coordinate of the touch event (screen coordinates)
     * @param y the y coordinate of the touch event (screen coordinates)
     * @return whether the event has been used
     */
    private boolean handleTouchDrag(int x, int y) {
        // Only a drag begun inside a slider rectangle is consumed. Otherwise false is returned and
        // the event goes on to other handlers.
        if (isDraggingAmount) {
            setAmount(x);
            return true;
        }
        else if (isDraggingGain) {
            setGain(x);
            return true;
        }
        // Reached for moves that began outside both sliders.
        return false;
    }

    /**
     * Handle the details of a touch up event
     * @param x the x coordinate of the touch event (screen coordinates)
     * @param y the y coordinate of the touch event (screen coordinates)
     */
    private void handleTouchUp(int x, int y) {
        // The last position is applied once more before both flags are cleared. If the finger
        // lifts at a point the last move did not report, that point still takes effect.
        if (isDraggingAmount) {
            setAmount(x);
        }
        else if (isDraggingGain) {
            setGain(x);
        }
        // Clearing both flags on every up makes the next down start fresh, even after an up with
        // no drag.
        isDraggingAmount = false;
        isDraggingGain = false;
    }

    /**
     * Attach the relevant event to the View
     */
    private void initTouchListener() {
        // Handles only this view's own events. During a slider drag, the ScrollView may take the
        // later events, and attachScrollListener covers those.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // The masked action strips the pointer index, so pointer-up events compare
                    // equal to ACTION_POINTER_UP.
                    final int action = event.getActionMasked();

                    // Coordinates are truncated to whole pixels to match the int Rect tests.
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();

                    // Only the first finger starts a gesture. Returning true claims the event
                    // stream, so the moves and the up arrive here.
                    if ((action == (MotionEvent.ACTION_DOWN)) && (event.getActionIndex() == 0)) {
                        isTouching = true;
                        touchDownX = x;
                        touchDownY = y;

                        handleTouchDown(x, y);
                        return true;
                    } else if (action == MotionEvent.ACTION_MOVE && isTouching) {
                        return handleTouchDrag(x, y);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP || (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)) {
                        isTouching = false;

                        handleTouchUp(x, y);
                        // Scrolling is allowed again after every gesture, whether or not a slider
                        // was dragged.
                        touchAllowed = true;

                        return true;
                    }
                    // Other actions, such as cancel, are not claimed.
                    return false;
                } catch (Exception ex) {
                    return false;
                }
            }
        });
    }

    /**
     * Sets the amount parameter
     * @param x the x position within the screen
     */
    private void setAmount(int x) {
        try {
            // Maps x linearly over the track. With sliderLeft 39 and sliderRight 1041 (1080 px
            // wide at density 1.75), x = 540 gives 501 / 1002 = 0.5. An x outside the track gives
            // a fraction below 0 or above 1, which clampParm pins.
            double relativePos = ((double) (x - sliderLeft)) / (((double)(sliderRight - sliderLeft)));
            // Insert 1 is fetched on every call, so a replaced insert is picked up mid-drag.
            Insert insert = serviceBinder.getAudioServer().getInsert(1);
            if (insert == null)
                return;
            // Parameter 4 is the value drawSliders shows under the amount label with the 0 to 200
            // scale.
            Parm parm = insert.getParms().get(4);
            // The value is scaled from the parameter's own min and max. For a range of 0 to 200,
            // the fraction 0.5 writes 100.
            parm.setValue(clampParm(parm, parm.getMin() + (parm.getMax() - parm.getMin()) * relativePos));
            invalidate();
        } catch (Exception e) {
            // Failures, for example a null binder, are only printed. The drag flags set by the
            // caller stay as they are.
            e.printStackTrace();
        }
    }

    /**
     * Sets the gain parameter
     * @param x the x position within the screen
     */
    private void setGain(int x) {
        try {
            // Same mapping as setAmount. If parameter 1 reports min -9 and max 9, the track centre
            // gives -9 + 18 * 0.5 = 0.0.
            double relativePos = ((double) (x - sliderLeft)) / (((double)(sliderRight - sliderLeft)));
            Insert insert = serviceBinder.getAudioServer().getInsert(1);
            if (insert == null)
                return;
            // Parameter 1 is the value drawSliders shows in dB on the second track.
            Parm parm = insert.getParms().get(1);
            parm.setValue(clampParm(parm, parm.getMin() + (parm.getMax() - parm.getMin()) * relativePos));
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the license of the insert and starts the meter updates
     */
    void checkInsertName() {
        if (serviceBinder != null) {
            // When the cast yields null, neither the key check nor the meter loop starts.
            eXtreamInsert extrInsert = NativeProviderFactory.castToEXtreamInsert(serviceBinder.getAudioServer().getInsert(1));
            if (extrInsert != null) {
                String pc = extrInsert.getPC();
                // An empty key skips the prompt. The meter loop starts in either case once the
                // cast has succeeded.
                if (pc.length() > 0) {
                    String insertName = pc;
                    // A key the insert reports as not readable leads to the purchase or demo
                    // dialog.
                    if (!extrInsert.isReadable(insertName)) {
                        askPurchase(insertName);
                    }
                }

                // scheduleMeterUpdate clears any pending tick first, so calling this check again
                // does not start a second loop.
                scheduleMeterUpdate();
            }
        }

        // Redraws even without a binder, so the view reflects the current state after the check.
        this.invalidate();
    }

    /**
     * Draws the title of the software and its mute toggle.
     * @param canvas the Canvas to draw on.
     */
    void drawHeader(Canvas canvas) {
        try {
            // The header is 48 dp tall. The title baseline sits at 29 dp and starts at the slider
            // margin, so it lines up with the tracks below.
            paint.setColor(Color.rgb(140, 141, 142));
            paint.setTextSize(toPx(16));
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            canvas.drawText("Toneboosters MorphIt Mobile", sliderLeft, toPx(29), paint);
            // Antialiasing is turned off for the separator lines at the top edge and at 48 dp,
            // which frame the header.
            paint.setAntiAlias(false);
            paint.setColor(Color.rgb(60, 60, 60));
            canvas.drawLine(0, 0, getWidth(), 0, paint);
            canvas.drawLine(0, toPx(48), getWidth(), toPx(48), paint);
            paint.setStyle(Paint.Style.STROKE);

            // Insert 1 may be absent. In that case the icon is left out but the title and lines
            // are still drawn.
            if (serviceBinder != null && serviceBinder.getAudioServer() != null && serviceBinder.getAudioServer().getInsert(1) != null) {
                boolean muted = serviceBinder.getAudioServer().getInsert(1).getMute();

                // iconBitmap stands for the unmuted state and logoBitmap for the muted one.
                // handleTouchDown flips the flag read here.
                Bitmap bitmap = (!muted) ? ImageProvider.getInstance().iconBitmap : ImageProvider.getInstance().logoBitmap;

                // The icon is drawn at the top-left corner of bypassRect, which onSizeChanged
                // places 64 dp from the right edge between 12 and 48 dp.
                canvas.drawBitmap(bitmap, bypassRect.left, bypassRect.top, paint);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the amount and gain sliders and the Limiter toggle.
     * @param canvas the Canvas to draw on.
     */
    void drawSliders(Canvas canvas) {
        try {
            if (serviceBinder != null) {
                Insert insert = serviceBinder.getAudioServer().getInsert(1);
                if (insert == null)
                    return;

                // Both values are read once per frame, and all later text and fill widths derive
                // from them.
                double amount = insert.getParms().get(4).getValue();
                double gain = insert.getParms().get(1).getValue();

                // Every position below is an offset from 220 dp: amount track at 237, gain label
                // at 300, gain track at 317, limiter text at 394 and toggle from 377 to 413 dp.
                // That bottom edge matches the 413 dp minimum height in onMeasure.
                int top = toPx(220);
                paint.setColor(Color.rgb(140, 141, 142));
                paint.setTextSize(toPx(16));
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                String amountString = getContext().getString(StringResources.amountLabel);
                float textSize = paint.measureText(amountString);
                // Text is centred by subtracting its measured width from the view width and
                // halving the rest.
                canvas.drawText(amountString, (getWidth() - textSize) / 2, top, paint);
                canvas.drawText("0", sliderLeft, toPx(47) + top, paint);
                float offset = paint.measureText("100");
                canvas.drawText("200", sliderRight - offset, toPx(47) + top, paint);
                paint.setColor(sliderColor);
                // The integer cast truncates, so 100.7 shows as 100 %. The doubled percent sign
                // prints a single one.
                amountString = String.format("%d %%", (int) amount);
                textSize = paint.measureText(amountString);
                canvas.drawText(amountString, (getWidth() - textSize) / 2, toPx(47) + top, paint);


                paint.setColor(Color.rgb(140, 141, 142));
                String gainString = getContext().getString(StringResources.gainLabel);
                textSize = paint.measureText(gainString);
                canvas.drawText(gainString, (getWidth() - textSize) / 2, toPx(80) + top, paint);
                canvas.drawText("-9 dB", sliderLeft, toPx(127) + top, paint);
                offset = paint.measureText("9 dB");
                canvas.drawText("9 dB", sliderRight - offset, toPx(127) + top, paint);
                paint.setColor(sliderColor);
                // Shows one decimal, so 2.46 appears as 2.5 dB. String.format uses the default
                // locale, so the separator may be a comma.
                gainString = String.format("%.1f dB", gain);
                textSize = paint.measureText(gainString);
                canvas.drawText(gainString, (getWidth() - textSize) / 2, toPx(127) + top, paint);

                // Draw the slider
                paint.setAntiAlias(false);
                // The track's top edge sits 17 dp below the section top, inside amountRect's 221
                // to 267 dp band.
                int sliderTop = toPx(17) + top;
                paint.setColor(trackColor);
                paint.setStyle(Paint.Style.FILL);
                // The full-width background track is 3 dp high with 2 dp corners. The coloured
                // fill is drawn over it, starting from sliderLeft.
                limiterRect.set(sliderLeft, sliderTop, sliderRight, sliderTop + toPx(3));
                canvas.drawRoundRect(limiterRect, toPx(2), toPx(2), paint);
                // The fill fraction is amount over 200, clamped to the range 0 to 1. Amount 50 on
                // a 1002 px track gives 0.25 * 1002 = 250.5, truncated to 250 px.
                double level = amount / 200.0;
                if (level < 0)
                    level = 0;
                else if (level > 1)
                    level = 1;
                int width = (int) (level * ((double) (sliderRight - sliderLeft)));

                // Nothing is drawn for a zero width, as with amount 0 or below.
                if (width > 0) {
                    paint.setColor(sliderColor);
                    limiterRect.set(sliderLeft, sliderTop, sliderLeft + width, sliderTop + toPx(3));
                    canvas.drawRoundRect(limiterRect, toPx(2), toPx(2), paint);

                }

                // The gain track sits 80 dp below the amount track, inside gainRect's 301 to 347
                // dp band.
                sliderTop = toPx(97) + top;
                paint.setColor(trackColor);
                limiterRect.set(sliderLeft, sliderTop, sliderRight, sliderTop + toPx(3));
                canvas.drawRoundRect(limiterRect, toPx(2), toPx(2), paint);
                // Gain is mapped from -9..9 dB to the range 0..1. Gain 0 gives 0.5, gain 4.5 gives
                // 13.5 / 18 = 0.75, and gain -12 clamps to 0.
                level = (gain + 9.0) / 18.0;
                if (level < 0)
                    level = 0;
                else if (level > 1)
                    level = 1;
                width = (int) (level * ((double) (sliderRight - sliderLeft)));

                if (width > 0) {
                    paint.setColor(sliderColor);
                    limiterRect.set(sliderLeft, sliderTop, sliderLeft + width, sliderTop + toPx(3));
                    canvas.drawRoundRect(limiterRect, toPx(2), toPx(2), paint);
                }

                // Text settings are restored, because the fills above switched to no antialiasing.
                paint.setColor(Color.rgb(140, 141, 142));
                paint.setTextSize(toPx(16));
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                String limiterString = "Limiter";
                canvas.drawText(limiterString, sliderLeft, toPx(174) + top, paint);
                paint.setAntiAlias(false);

                // Parameter 0 above 0.5 counts as on and shows iconBitmap. handleTouchDown applies
                // the same 0.5 threshold when toggling.
                double value = insert.getParms().get(0).getValue();
                int index = (value > 0.5) ? 1 : 0;

                // The hit rectangle is set here, not in onSizeChanged, so it follows the width
                // used for this frame.
                bypassButtonRect.set(getWidth() - toPx(64), toPx(157) + top, getWidth(), top + toPx(193));

                Bitmap bitmap = (index != 0) ? ImageProvider.getInstance().iconBitmap : ImageProvider.getInstance().logoBitmap;

                canvas.drawBitmap(bitmap, bypassButtonRect.left, bypassButtonRect.top, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
        } catch (Exception e) {
            // Errors go to the app's error log, and whatever was already drawn in this frame
            // stays.
            Progress.appendErrorLog("Exception in crossfeed drawSliders: " + e);
        }
    }

    /**
     * Draws the headphones selectors and their target curves
     * @param canvas the Canvas to draw on.
     */
    void drawHeadphoneSelectors(Canvas canvas) {
        try {
            // The binder is not checked here. onDraw only calls this with a binder and server
            // present, and any exception is caught below.
            Insert insert = serviceBinder.getAudioServer().getInsert(1);
            if (insert == null)
                return;

            // The labels come from the insert for parameters 2 and 3, so they show whatever the
            // dialog last wrote.
            String headphoneOne = insert.getCurrentValueLabel(2);
            String headphoneTwo = insert.getCurrentValueLabel(3);

            // The arrow's x position is a fixed offset from sliderLeft and does not depend on the
            // view width.
            int offset = toPx(275);
            // The width is in dp and goes through toPx at each use.
            int arrowWidth = 6;

            int top = toPx(80);
            paint.setColor(Color.rgb(140, 141, 142));
            paint.setTextSize(toPx(16));
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            String yourString = getContext().getString(StringResources.headphoneLabel);
            // Caption and value start at 24 dp, which is independent of sliderLeft.
            canvas.drawText(yourString, toPx(24), top, paint);
            paint.setColor(sliderColor);
            canvas.drawText(headphoneOne, toPx(24), top + toPx(33), paint);
            // Draws a downward triangle with two top corners 6 dp apart, 18 dp below top, and its
            // tip 38 dp below top. At density 2, toPx(6) = 12, so the tip lies 6 px left of the
            // right corner.
            Point pos1 = new Point(sliderLeft + offset - toPx(arrowWidth), top + toPx(18));
            Point pos2 = new Point(sliderLeft + offset, top + toPx(18));
            Point pos3 = new Point(sliderLeft + offset - toPx(arrowWidth) / 2, top + toPx(38));
            drawTriangle(canvas, sliderColor, sliderColor, pos1, pos2, pos3);

            // The second selector repeats the layout 80 dp lower. Both caption baselines fall
            // inside their tap rectangles: 80 lies in 50–140 dp and 160 in 141–221 dp.
            top = toPx(160);
            paint.setColor(Color.rgb(140, 141, 142));
            String targetString = getContext().getString(StringResources.targetLabel);
            canvas.drawText(targetString, toPx(24), top, paint);
            paint.setColor(sliderColor);
            canvas.drawText(headphoneTwo, toPx(24), top + toPx(33), paint);
            pos1 = new Point(sliderLeft + offset - toPx(arrowWidth), top + toPx(18));
            pos2 = new Point(sliderLeft + offset, top + toPx(18));
            pos3 = new Point(sliderLeft + offset - toPx(arrowWidth) / 2, top + toPx(38));
            drawTriangle(canvas, sliderColor, sliderColor, pos1, pos2, pos3);

            // Leaves the shared Paint as the other sections expect to find it.
            paint.setAntiAlias(false);
            paint.setStyle(Paint.Style.STROKE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws all elements on the Canvas
     * @param canvas the Canvas to draw on.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Drawing requires a sized view, a host fragment instance and an audio server. Otherwise
        // this frame leaves the canvas untouched.
        if ((paint != null) && isSized && (MorphItFragment.getInstance() != null) &&
                (serviceBinder != null) && (serviceBinder.getAudioServer() != null)) {

            // A dark background covers the whole view before the sections are drawn.
            paint.setColor(Color.rgb(43, 44, 46));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

            // Each section catches its own exceptions, so an error in one does not stop the others
            // from drawing.
            drawHeader(canvas);
            drawHeadphoneSelectors(canvas);
            drawSliders(canvas);
        }
    }

    /**
     * Accent colour for values, fills and arrows, and grey for empty tracks. Both are set in
     * onSizeChanged.
     */
    private int sliderColor;
    private int trackColor;

    /**
     * Called to determine the size requirements for this view and all of its children.
     * @param widthMeasureSpec horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec vertical space requirements as imposed by the parent.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // The size comes from the display metrics, not from the measure specs: full display
            // width, and a height of at least 413 dp.
            DisplayMetrics outMetrics = new DisplayMetrics();
            fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int requestedHeight = outMetrics.heightPixels;

            // 413 dp is the bottom edge of the limiter toggle, drawn at 220 + 193 dp.
            final int minHeight = toPx(413);

            // On a display shorter than the content the scrollbar is kept visible. For example,
            // 800 px is less than 413 dp = 826 px at density 2.
            if (minHeight > requestedHeight) {
                // The ScrollView is found through the fragment's view, so this needs the fragment
                // to have a view already.
                ScrollView scrollView = fragment.getView().findViewById(ResourceIds.scrollView);
                if (scrollView != null) {
                    scrollView.setScrollbarFadingEnabled(false);
                    scrollView.setScrollBarFadeDuration(5000);
                }
            }

            // Taller displays get their full height, and shorter ones get minHeight, which makes
            // the ScrollView scroll.
            setMeasuredDimension(outMetrics.widthPixels, Math.max(requestedHeight, minHeight));
        } catch (Exception ex) {
            // Any failure, such as a missing fragment or activity, falls back to 500 by 413 dp.
            Progress.appendErrorLog("Exception in onMeasure: " + ex);
            setMeasuredDimension(toPx(500), toPx(413));
        }
    }

    /**
     * This is called during layout when the size of this view has changed.
     * @param w Current width of this view.
     * @param h Current height of this view.
     * @param oldw Old width of this view.
     * @param oldh Old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // All pixel layout is derived here from the new width. Heights use fixed dp values.
        super.onSizeChanged(w, h, oldw, oldh);

        // Setting this lets onDraw paint from the next frame on.
        isSized = true;
        // The accent colour is read on each size change, so it picks up the current app setting.
        sliderColor = AppConfig.accentColor;
        trackColor = Color.rgb(60, 60, 60);

        // Uses 22 dp margins on both sides. At 1080 px and density 1.75, the track runs from 39 to
        // 1041.
        sliderLeft = toPx(22);
        sliderRight = getWidth() - sliderLeft;

        // Bypass toggle in the header
        bypassRect.set(getWidth() - toPx(64), toPx(12), getWidth(), toPx(48));

        // Amount slider
        amountRect.set(sliderLeft, toPx(221), sliderRight, toPx(267));

        // Gain slider
        gainRect.set(sliderLeft, toPx(301), sliderRight, toPx(347));

        // Headphone selectors
        headphoneRectOne.set(0, toPx(50), sliderLeft + toPx(230), toPx(140));
        // The selector rectangles meet at 140 and 141 dp. Because a Rect's bottom edge is
        // exclusive, the amount rectangle starting at 221 dp does not overlap the second selector.
        headphoneRectTwo.set(0, toPx(141), sliderLeft + toPx(230), toPx(221));

        // Runs on every size change. setOnTouchListener replaces the previous listener rather than
        // adding another.
        attachScrollListener();
    }

    /**
     * Lets the hosting ScrollView pass slider drags on to this View
     */
    void attachScrollListener() {
        // Runs only once the host fragment's static instance exists. The ScrollView itself is
        // found through the fragment field.
        if (MorphItFragment.getInstance() != null) {
            ScrollView scrollView = fragment.getView().findViewById(ResourceIds.scrollView);
            if (scrollView != null) {
                // While touchAllowed is true, this listener returns false and the ScrollView
                // handles the touch itself.
                OnTouchListener myListener = new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // During a slider drag, the ScrollView receives the events. Moves and ups
                        // are passed on with the coordinates of the ScrollView's own event.
                        if (!touchAllowed) {
                            final int action = event.getActionMasked();

                            final int x = (int) event.getX();
                            final int y = (int) event.getY();

                            if (action == MotionEvent.ACTION_MOVE && isTouching) {
                                return handleTouchDrag(x, y);
                            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)) {
                                handleTouchUp(x, y);
                                // Scrolling is re-enabled as soon as the finger lifts, matching
                                // the view's own listener.
                                touchAllowed = true;

                                return true;
                            }
                        }

                        // Returns true during an active drag, so the event is consumed and the
                        // page does not scroll.
                        return (!touchAllowed);
                    }
                };
                scrollView.setOnTouchListener(myListener);
            }
        }
    }

    /**
     * Sets the instance of the ServiceConnection to use for event handling
     * @param theConn the instance of the MediaPlaybackService.LocalBinder to use
     */
    public void setServiceConnection(MediaPlaybackService.LocalBinder theConn) {
        // Swapping the binder triggers a redraw. It does not start the meter loop; checkInsertName
        // does that.
        serviceBinder = theConn;
        invalidate();
    }

    /**
     * Schedules a Meter update
     */
    public void scheduleMeterUpdate() {
        // Removing before posting keeps only one pending tick, even when this is called
        // repeatedly.
        handler.removeCallbacks(meterRunnable);
        handler.postDelayed(meterRunnable, 100);
    }

    /**
     * Periodically checks whether the demo processing limit was reached and warns the user
     */
    private Runnable meterRunnable = new Runnable(){
        @Override
        public void run() {
            try {
                // The early returns do not repost, so the loop stops until scheduleMeterUpdate
                // runs again.
                if ((serviceBinder == null) || (serviceBinder.getAudioServer() == null) || (serviceBinder.getServiceRef() == null))
                    return;

                Insert insert = serviceBinder.getAudioServer().getInsert(1);
                if (insert == null)
                    return;

                // The demo flag is read only while the engine plays. A stopped engine still keeps
                // the loop ticking.
                if (serviceBinder != null && serviceBinder.isEnginePlaying()) {
                    DoubleVector values = insert.getOtherValues();
                    // Exactly one value is expected, and a value above 0.5 counts as the demo
                    // flag.
                    if ((values != null) && (values.size() == 1)) {
                        if (values.get(0) > 0.5) {
                            // Warns only if the previous flagged tick was more than 85 s ago. The
                            // first flag warns because lastDemoCheckTime starts at 0. A flag seen
                            // every 100 ms never warns again, while one that returns after 90 s of
                            // silence warns once more.
                            if (System.currentTimeMillis() - lastDemoCheckTime > 85000L) {
                                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity,
                                        "Demo limit: 90 seconds of processing per playback!");
                            }
                            // Updated on every flagged tick, not only when the toast shows. This
                            // is what keeps a continuous flag from repeating the warning.
                            lastDemoCheckTime = System.currentTimeMillis();
                        }
                    }
                }

                // Reposts every 100 ms. An exception skips this line and ends the loop.
                handler.postDelayed(meterRunnable, 100);
            } catch (Exception ex) {
                // The loop is not restarted after an error; only a later scheduleMeterUpdate
                // starts it again.
                Logger.logError("Exception " + ex.getMessage() + " in m_updateMetersRunnable MorphIt");
            }
        }
    };

    /**
     * Opens a list dialog for parameter 2 or 3. Entries are shown sorted, but the parameter stores
     * an entry's position in the unsorted items array.
     */
    private void showHeadPhonesSelection(int parameterIndex) {
        // The parameter value indexes into this array's order. The display order comes from a
        // sorted copy, so inserting or reordering entries here changes which entry a stored value
        // selects.
        final String[] items = {"Generic Studio Target curve",
                "Generic Harman AE/OE Target curve",
                "Generic Ear buds Target curve",
                "Generic HiFi Target curve",
                "Generic Harman IE Target curve",
                "Generic Commute Target curve",
                "Generic Diffuse field Target curve",
                "1More Triple Driver ",
                "Apple EarPods ",
                "Apple EarBuds (iPod) ",
                "AKG K240DF ",
                "AKG K240mkII ",
                "AKG K3003 reference filter",
                "AKG K450 ",
                "AKG K550 ",
                "AKG K601 ",
                "AKG K612 ",
                "AKG K701 ",
                "AKG K702 ",
                "AKG K712 ",
                "AKG K812 ",
                "AKG Q350 ",
                "AKG Q460 ",
                "AKG Q701 ",
                "Audeze LCD2r2 ",
                "Audeze LCD-3 ",
                "Audeze LCD-X ",
                "Audeze LCD-XC pre 2021",
                "Audeze Sine ",
                "AudioTechnica ATH ANC23 Passive",
                "AudioTechnica ATH AD700(x) ",
                "AudioTechnica ATH AD900 ",
                "AudioTechnica ATH M50x ",
                "AudioTechnica ATH M70(x) ",
                "AudioTechnica ATH MSR7 ",
                "AudioTechnica ATH R70x ",
                "Beyerdynamic DT250 ",
                "Beyerdynamic DT770 Pro 32-250Ohm",
                "Beyerdynamic DT880 Pro 32-600Ohm",
                "Beyerdynamic DT990 Pro",
                "Beyerdynamic T1 Mk1",
                "Beyerdynamic T5 Mk1",
                "Beyerdynamic T50 ",
                "Beyerdynamic T70 ",
                "Bose QuietComfort QC15 ",
                "Bose QuietComfort QC25 Active",
                "Bose QuietComfort QC35 Mk1 active",
                "Brainwavz Delta ",
                "Brainwavz M2 ",
                "Brainwavz R3 ",
                "Brainwavz S0 ",
                "Brainwavz S1 ",
                "Brainwavz S5 ",
                "Denon AH-C360 ",
                "Denon AH-C560R ",
                "Denon AH-C710 ",
                "Denon AH-D600 ",
                "Denon AH-D1001 ",
                "Denon AH-D1100 ",
                "Denon AH-D2000 ",
                "Denon AH-D5000 ",
                "Denon AH-D7000 ",
                "Denon AH-D7100 ",
                "Etymotic ER4P ",
                "Etymotic ER4S ",
                "Etymotic MC3 / MC5 ",
                "Grado PS500 ",
                "Grado PS1000 ",
                "Grado SR125 ",
                "Grado SR225 ",
                "Grado SR325 ",
                "Grado SR60 (e/i)",
                "Grado SR80 (e/i)",
                "KRK KNS6400 ",
                "KRK KNS8400 ",
                "Panasonic RP-TCM 125A ",
                "Philips Fidelio M2L ",
                "Philips Fidelio S1 ",
                "Philips Fidelio S2 ",
                "Philips Fidelio X1 ",
                "Philips Fidelio X2 ",
                "Philips SHQ1200 ActionFit ",
                "Pioneer HDJ500 ",
                "Pioneer HDJ2000 ",
                "Pioneer SE-M290 ",
                "Pioneer SE-A1000 ",
                "Sennheiser HD201 ",
                "Sennheiser HD202 ",
                "Sennheiser HD280Pro ",
                "Sennheiser HD239 ",
                "Sennheiser HD380 ",
                "Sennheiser HD518 ",
                "Sennheiser HD558 ",
                "Sennheiser HD598 ",
                "Sennheiser HD600 ",
                "Sennheiser HD650 ",
                "Sennheiser HD800 ",
                "Sennheiser MX560 ",
                "Shure SE215 ",
                "Shure SE315 ",
                "Shure SE425 ",
                "Shure SE530 ",
                "Shure SE535 ",
                "Shure SRH1440 ",
                "Shure SRH1540 ",
                "Shure SRH1840 ",
                "Shure SRH440 ",
                "Shure SRH840 ",
                "Shure SRH940 ",
                "Skullcandy Mix Master ",
                "Skullcandy Holua ",
                "Skullcandy Aviator ",
                "Sony MDR-7502 ",
                "Sony MDR-7505 ",
                "Sony MDR-7520 ",
                "Sony MDR-7550 ",
                "Stax SR404 ",
                "Stax SR007 ",
                "Stax SR009 ",
                "Stax SR207 ",
                "Ultrasone HFI450 ",
                "Ultrasone HFI780 ",
                "Ultrasone Pro900 ",
                "Ultrasone Signature Pro ",
                "Ultrasone Zino ",
                "VModa Crossfade M100 ",
                "VModa Crossfade M80 ",
                "VModa XS ",
                "VModa LP2 ",
                "Sony MDR-7506 ",
                "Focal Spirit Pro ",
                "AKG K272HD ",
                "Beats Studio 2 ",
                "Superlux HD681 ",
                "Sennheiser HD25-1 II ",
                "Fostex T50RPmk2 ",
                "Fostex T50RPmk3 ",
                "Behringer HPM1000 ",
                "Koss UR20 ",
                "Panasonic HJE120 ergofit ",
                "AudioTechnica ATH M40(x) ",
                "Sennheiser HD595 ",
                "Superlux HD668B ",
                "Pioneer HDJ1000 ",
                "AKG K271mk2 ",
                "Sony MDR-V6 ",
                "Blue Lola ",
                "AKG K240 Studio ",
                "AKG K240 Monitor ",
                "Skullcandy Hesh 2 ",
                "Hifiman HE350 ",
                "Sony MDR-V150 ",
                "Sony MDR-ZX310 ",
                "AudioTechnica ATH AD500 ",
                "Sennheiser HD218 ",
                "Sennheiser HD219 ",
                "Sennheiser HD228 ",
                "Sennheiser HD229 ",
                "Sennheiser HD449 ",
                "Sony MDR-ZX700 ",
                "Beyerdynamic Custom1Pro ",
                "Shure SE846 black ",
                "Shure SE846 blue ",
                "Shure SE846 white ",
                "Shure SRH750DJ ",
                "Hifiman HE5 ",
                "Hifiman HE6 ",
                "Hifiman HE400 ",
                "Hifiman HE500 ",
                "Philips SHP9500 ",
                "Panasonic RPHC200 ",
                "Panasonic RPHC800 ",
                "Sennheiser HD599 ",
                "Sony MDR-1000x Passive",
                "Beats Executive ",
                "Beats urBeats ",
                "AudioTechnica ATH M20(x) ",
                "Beyerdynamic DT150 ",
                "AKG K1000 ",
                "Aiaiai TMA1 ",
                "Aiaiai TMA1 studio ",
                "Oppo PM3 ",
                "Oppo PM1 ",
                "Bose QuietComfort QC20 Active",
                "Massdrop HD 6XX ",
                "Yamaha Pro300 ",
                "Yamaha Pro400 ",
                "Yamaha Pro500 ",
                "Ultrasone Pro2900 ",
                "Apple AirPods 1 ",
                "AudioTechnica ATH M30(x) ",
                "AudioTechnica ATH ANC29 ",
                "AudioTechnica ATH ANC9 ",
                "Google PixelBuds 2017",
                "Hifiman HE400i rev 2020",
                "Beats Solo3 ",
                "Audeze iSine20 ",
                "Sennheiser PX100ii ",
                "Sennheiser PX200ii ",
                "Sennheiser CX300ii ",
                "Jabra Elite65t ",
                "Koss PortaPro ",
                "Brainwavz HM5 ",
                "Sony WH1000XM2 Active",
                "Sony WF1000x ",
                "AKG K141mk2 ",
                "Sony MDR-Z7 ",
                "Sony MDR-1000x Wireless",
                "Sony MDR-1000x Active",
                "Beyerdynamic DT1990Pro Balanced",
                "Skullcandy Crusher Wireless",
                "B&W P5 S2 ",
                "B&W P5 wireless ",
                "B&W P7 ",
                "B&W PX ",
                "AKG K44 ",
                "AKG K490 NC ",
                "Audeze Mobius ",
                "AudioTechnica ATH ANC7b ",
                "AudioTechnica ATH ANC70 ",
                "AudioTechnica ATH M60x ",
                "Beats Solo2 wireless ",
                "Beats Studio3 wireless ",
                "Denon AHG20GC ",
                "Etymotic ER4XR ",
                "Etymotic HF5 ",
                "Hifiman Ananda ",
                "Hifiman Sundara 2018",
                "Koss QZPro ",
                "Samsung Level Over ",
                "Samsung Level On ",
                "Sennheiser HD1 Momentum 2 Wired",
                "Sennheiser HD1 Momentum 2 Wireless",
                "Superlux HD681 EVO ",
                "Focal Listen ",
                "HouseOfMarley Legend ",
                "HouseOfMarley Smile Jamaica ",
                "HouseOfMarley Stir it up ",
                "Hifiman Edition X ",
                "Hifiman Edition X v2 ",
                "Beyerdynamic DT1770Pro Velours",
                "Sony WH1000XM3 Active",
                "Meze 99 classic ",
                "NAD Viso HP50 ",
                "Koss Pro 4AA ",
                "Sennheiser HD800s ",
                "Sony MDR-XB950B1 ",
                "Sony MDR-XB950N1 ",
                "AKG N60NC ",
                "Dolby Dimension ",
                "AudioTechnica ATH M50 ",
                "Bluedio T3Plus ",
                "Bluedio T4 ",
                "Bluedio U Plus ",
                "B&W PX7 ",
                "Sennheiser Momentum 3 Wireless",
                "Sennheiser HD820 ",
                "Sennheiser HD660S ",
                "Sennheiser HD700 ",
                "Shure SRH240 ",
                "Apple AirPods 2 ",
                "Audeze LCD-1 mk1; 2009",
                "Audeze LCD-4 ",
                "Focal Elear ",
                "Focal Sphear ",
                "Focal Stellia ",
                "Focal Elegia ",
                "MrSpeakers Aeon Closed",
                "MrSpeakers Alpha Prime ",
                "MrSpeakers Mad Dog ",
                "Marshall Major 2 ",
                "Beats Powerbeats Pro ",
                "AKG K371 ",
                "Apple AirPods Pro A283 ANC",
                "Samsung Galaxy buds ",
                "Status CB-1 ",
                "Status OB-1 ",
                "Sennheiser IE-6 ",
                "Beyerdynamic T1 Mk2",
                "Fostex TH-600 ",
                "Fostex TH-610 ",
                "Fostex TH-900 ",
                "Fostex TH-900 mk2 ",
                "Sennheiser IE-40 pro ",
                "Bose QuietComfort QC25 Passive",
                "Bose QuietComfort QC35 Mk1 passive",
                "Bose QuietComfort QC20 Passive",
                "Bose QuietComfort QC35 Mk2 active",
                "Philips Fidelio X2HR ",
                "Sennheiser HD580 ",
                "Creative Aurvana ",
                "1More Quad driver ",
                "AKG N700NC ",
                "AudioTechnica ATH AD700X ",
                "Creative Aurvana Gold ",
                "Razer Nari Ultimate ",
                "Razer Kraken X ",
                "Razer Kraken Pro v2 ",
                "Skullcandy Venue ",
                "TIN Audio T2 ",
                "TIN Audio T3 ",
                "Audeze LCD-1 mk2; 2019",
                "Noontec Hammo S ",
                "Noontec Zoro II ",
                "Beyerdynamic T51i ",
                "Sennheiser Amperior ",
                "Beyerdynamic DT100 ",
                "Sennheiser HD250 linear II ",
                "Sennheiser HD25-1 ",
                "JBL Quantum 100 ",
                "JBL Quantum One ",
                "Shure Aonic 50 ",
                "SoundPeats TrueFree ",
                "Philips SHP9600 ",
                "Sony WH1000XM4 Active",
                "SoundPeats TrueFree+ ",
                "Sony MDR-ZX600AP ",
                "Sony MDR-EX450 ",
                "Sennheiser PXC550 ANC on",
                "Sennheiser PXC550 ANC off",
                "Beats Solo Pro Wireless",
                "SteelSeries Arctis Pro Wireless",
                "Philips Fidelio X3 ",
                "Hifiman Deva wired",
                "Focal Utopia ",
                "Master&Dynamic MH30 ",
                "Master&Dynamic MH40 Wireless",
                "Sony MDR-1A ",
                "Fostex TH-X00 ",
                "AudioTechnica ATH A700(x) ",
                "AudioTechnica ATH A900(x) ",
                "Sennheiser Momentum M2 ",
                "Apple AirPods Max Wireless",
                "Sennheiser HD560s ",
                "AKG K81DJ ",
                "AudioTechnica ATH A55 ",
                "AudioTechnica ATH M10 ",
                "AudioTechnica ATH W5000 ",
                "Beyerdynamic T90 ",
                "Denon AH-C260R ",
                "Denon AH-C351K ",
                "Denon AH-C452K ",
                "Denon AH-C551K ",
                "Denon AH-C751K ",
                "Hifiman HE5-LE ",
                "Klipsch Image One ",
                "Klipsch Reference One ",
                "Koss Tony Bennett ",
                "Sennheiser EH150 ",
                "Sennheiser EH250 ",
                "Sennheiser EH350 ",
                "Sennheiser HD419 ",
                "Sennheiser HD428 ",
                "Sennheiser HD429 ",
                "Sennheiser HD438 ",
                "Sennheiser HD439 ",
                "Sennheiser HD448 ",
                "Sennheiser HD555 ",
                "AKG K501 ",
                "AKG K167 Tiesto ",
                "Hifiman HE300 ",
                "Hifiman HE560 ",
                "Noontec Zoro ",
                "Sennheiser HD238 ",
                "Sennheiser HD414 ",
                "Sennheiser HD424 ",
                "Hifiman Arya v1",
                "Samsung Galaxy Buds Pro ",
                "Koss Pro4S ",
                "Philips Fidelio L2 ",
                "Beats urBeats3 ",
                "Focal Clear Mg ",
                "Google PixelBuds 2020",
                "Audeze LCD-2 ",
                "AudioTechnica ATH A1000x ",
                "AudioTechnica ATH A1000z ",
                "Focal Spirit One ",
                "Focal Spirit One S ",
                "Fostex T20RP Mk3 ",
                "Fostex T40RP Mk3 ",
                "Philips Fidelio L1 ",
                "Philips Fidelio M1 ",
                "Adam Studio Pro SP5 ",
                "Aiaiai TMA2HD Wireless",
                "AKG K240 Sextett ",
                "AKG K250 ",
                "AKG K280 Parabolic ",
                "AKG K361 ",
                "AKG K553 Pro ",
                "AKG N20 ",
                "AKG Y50BT Wireless",
                "Beyerdynamic DT240 Pro ",
                "Denon AH-D7200 ",
                "Denon AH-D9200 ",
                "Focal Celestee ",
                "Focal Spirit Classic ",
                "Hifiman HE400SE ",
                "Jabra Elite 75t ",
                "Koss ESP/95 ",
                "Sennheiser HD569 ",
                "Sennheiser HD579 ",
                "Sennheiser IE-4 ",
                "AKG N200 Wireless",
                "Amazon Echo Buds 2nd Gen ",
                "Amazon Echo Buds ",
                "Audeze Penrose Wireless",
                "Beats Powerbeats 3 Wireless",
                "Beats Powerbeats 4 Wireless",
                "Corsair HS35 ",
                "Corsair HS50 ",
                "Corsair HS60 ",
                "Hifiman Sundara rev 2020",
                "AustrianAudio Hi-X55 ",
                "AustrianAudio Hi-X65 ",
                "Superlux HD662F ",
                "Focal Clear ",
                "AudioTechnica AHT ADX5000 ",
                "Hifiman Susvara ",
                "Hifiman Jade II ",
                "Hifiman HE4xx ",
                "Hifiman HE5xx ",
                "Hifiman HE1000 v2 ",
                "Hifiman Edition XX ",
                "Beyerdynamic DT1990Pro Analytic",
                "Etymotic ER4SR ",
                "Bose QuietComfort QC45 ",
                "Verum 1 ",
                "Focal Elex ",
                "Hifiman HE6se ",
                "Audeze LCD-X Rev. 2021",
                "Fostex TH909 ",
                "Neumann NDH20 ",
                "Avantone Planar ",
                "Sennheiser HD8XX ",
                "1MORE Crystal Piston ",
                "1MORE MK801 ",
                "AKG K376 ",
                "AKG K391 NC ",
                "AKG K7XX ",
                "Anker Soundcore Liberty Air ",
                "Anker Soundcore Liberty Air 2 ",
                "Anker Soundcore Life P2 ",
                "Anker Soundcore Life P3 ",
                "Anker Soundcore Liberty 2 Pro ",
                "Anker Soundcore Liberty 3 Pro ",
                "Anker Soundcore Liberty Air 2 Pro ",
                "Anker Soundcore Life Q20 ANC on",
                "Anker Soundcore Life Q30 ANC on",
                "Anker Soundcore Life Q30 ANC off",
                "Anker Soundcore Life Q35 ",
                "Bang&Olufsen Beoplay H6 ",
                "Bang&Olufsen Beoplay H6 2nd gen",
                "Bang&Olufsen Beoplay H9 ",
                "Bang&Olufsen Beoplay H95 ",
                "Bang&Olufsen Beoplay H9i ",
                "B&W PX5 ",
                "FiiO FA7 ",
                "FiiO FA9 ",
                "FiiO FH1 ",
                "FiiO FH3 ",
                "FiiO FH5 ",
                "Hifiman RE262 ",
                "Hifiman RE272 ",
                "Hifiman RE300 ",
                "Hifiman RE400 ",
                "Hifiman RE600 ",
                "Hifiman RE600S ",
                "JBL CLUB 700BT ",
                "JBL CLUB 950NC ",
                "JBL CLUB ONE ",
                "JBL CLUB PRO Plus ",
                "JBL Duet NC ANC off",
                "JBL Duet NC ANC on",
                "JBL E25BT ",
                "JBL E45BT ",
                "JBL Synchros E50BT ",
                "JBL E55BT ",
                "JBL E65BTNC ",
                "JBL Everest 110 ",
                "JBL Everest 310 ",
                "JBL Everest 710 ",
                "JBL J55i ",
                "JBL J88i ",
                "JBL Live 400BT ",
                "JBL Live 460NC ",
                "JBL Live 500BT ",
                "JBL Live 650BTNC ",
                "JBL Live 660NC ",
                "JBL Quantum 400 ",
                "JBL Quantum 800 ",
                "JBL T450BT ",
                "KEF M200 ",
                "KEF M500 ",
                "Koss KSC75 ",
                "Oppo PM2 ",
                "Samsung Galaxy Buds Plus ",
                "AKG K3003 Bass boost filter",
                "AKG K3003 High boost filter",
                "Shure SE110 ",
                "Shure SE112 ",
                "Westone 4R ",
                "Westone UM1 ",
                "Westone W10 ",
                "Westone W2 ",
                "Westone W20 ",
                "Westone W40 ",
                "Westone W60 ",
                "Hifiman Deva wireless",
                "Hifiman HE300 rev 2",
                "Hifiman HE400i 2016",
                "Takstar Pro 80 ",
                "Takstar Pro 82 ",
                "Beats Fit Pro ",
                "Sony MDR-ZX110NC ",
                "Sony MDR-Z1R ",
                "Sennheiser PC38X ",
                "Razer BlackShark v2 ",
                "Razer BlackShark v2 Pro ",
                "Razer BlackShark v2 X ",
                "Audeze LCD-XC rev 2021",
                "Razer Opus rev 2021",
                "Sony WH1000XM5 Active",
                "Audeze LCD-MX4 ",
                "AustrianAudio Hi-X60 ",
                "Sony MH1C ",
                "Jabra Elite Active 75t ",
                "Etymotic ER3SE ",
                "Rode NTH-100 ",
                "Beyerdynamic DT900 Pro X ",
                "AudioQuest NightOwl ",
                "AudioQuest NightHawk ",
                "TIN Audio T4 ",
                "TIN Audio T1 ",
                "Mackie MP-360 ",
                "Hifiman HE-X4 ",
                "Neumann NDH30 ",
                "Sennheiser Game One ",
                "Beyerdynamic Amiron Home ",
                "Beyerdynamic Amiron Wireless ",
                "Beyerdynamic T1 Mk3",
                "Hifiman Edition XS ",
                "Hifiman Arya Stealth ",
                "Audeze LCD-4z ",
                "Audeze LCD-5 ",
                "Google Pixel Buds Pro ",
                "Grado GR8 ",
                "Grado GS1000 ",
                "Grado GT220 ",
                "Grado GW100 ",
                "Grado HF1 ",
                "Grado HF2 ",
                "Grado RS1 ",
                "Grado RS2 ",
                "JBL Tune 120TWS ",
                "JBL Tune 220TWS ",
                "JBL Tune 750BTNC ",
                "JBL Tune 125TWS ",
                "JBL Tune 225TWS ",
                "Jabra Elite 25e ",
                "Jabra Elite 45e ",
                "Jabra Elite 85h ",
                "Samsung Galaxy Buds2 ",
                "Samsung Galaxy Buds2 Pro ",
                "Sennheiser HD 575 ",
                "Shure SE210 ",
                "Shure SE310 ",
                "Shure SE420 ",
                "Sony WF-1000XM3 ",
                "Sony WF-1000XM4 ",
                "Superlux HD 660 ",
                "Tozo T10 ",
                "Tozo T12 ",
                "Tozo T6 ",
                "Meze Empyrean ",
                "Meze 66 Classics ",
                "Meze 88 Classics ",
                "Meze 99 Noir ",
                "Meze 109 Pro ",
                "Meze Elite ",
                "Sennheiser IE 600 ",
                "Sennheiser IE 800 ",
                "Sennheiser IE 900 ",
                "Sennheiser Momentum 4 Wireless",
                "SoundMagic E10 ",
                "SoundMagic E50C ",
                "SoundMagic HP100 ",
                "SoundMagic HP200 ",
                "AKG K52 ",
                "B&W Px7 S2",
                "B&W Px8 ",
                "Sony MDR-MV1 ",
                "TurtleBeach Stealth Pro ",
                "TurtleBeach Stealth 300 ",
                "TurtleBeach Stealth 600 ",
                "TurtleBeach Stealth 600 Gen 2",
                "TurtleBeach Stealth 700 ",
                "TurtleBeach Stealth 700 Gen 2",
                "Amazon Echo Buds 3rd Gen"
        };

        // A sorted copy is made for display. String natural order is case-sensitive, so upper-case
        // letters sort before lower-case ones.
        List<String> itemList = new ArrayList<>(Arrays.asList(items));
        Collections.sort(itemList);
        // The sorted names become the dialog's items, so position n in the dialog is itemList
        // entry n.
        CharSequence[] itemsChar = itemList.toArray(new CharSequence[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Tapping an item closes the dialog and writes the choice straight into the insert.
        builder.setItems(itemsChar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selectedIndex) {
                try {
                    // Rejects positions outside the list. The sorted list and the array have the
                    // same length.
                    if ((selectedIndex < 0) || (selectedIndex >= items.length))
                        // invalid index
                        return;

                    // The binder may have gone away while the dialog was open.
                    if (serviceBinder == null) {
                        return;
                    }

                    Insert insert = serviceBinder.getAudioServer().getInsert(1);
                    if (insert == null)
                        return;

                    // Maps the sorted position back by looking the name up in the unsorted array
                    // and storing the first equal entry's index. If no entry matches, the sorted
                    // position is used unchanged.
                    String name = itemList.get(selectedIndex);
                    int actualIndex = selectedIndex;
                    for(int ii = 0; ii<items.length;ii++) {
                        if (items[ii].contentEquals(name)) {
                            // we found the correct index
                            actualIndex = ii;
                            break;
                        }
                    }
                    // The int index is widened to double for setValue, and the next draw shows the
                    // new label from the insert.
                    insert.getParms().get(parameterIndex).setValue(actualIndex);
                    invalidate();
                } catch (Exception e) {
                    // Errors appear in a dialog on the host activity.
                    ErrorReporter.showExceptionDialog(fragment.getActivity(), "in showHeadPhonesSelection", e, true);
                }
            }
        });

        AlertDialog dialog = builder.create();
        // The initial selection is set in onShow, once the dialog's ListView exists.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    if (dialog.getListView() != null) {
                        Insert insert = serviceBinder.getAudioServer().getInsert(1);
                        if (insert == null)
                            return;

                        // Adding 0.5 before the int cast rounds the stored value, so both 2.0 and
                        // 1.6 give 2. items[2] is then located in the sorted list.
                        int selectedIndex = (int) (insert.getParms().get(parameterIndex).getValue() + 0.5);
                        String name = items[selectedIndex];
                        // Searches the sorted list for that name so the list opens at the current
                        // choice rather than at its unsorted position.
                        for (int ii = 0; ii < itemList.size(); ii++) {
                            if (name.contentEquals(itemList.get(ii))) {
                                // we found the correct index
                                selectedIndex = ii;
                                break;
                            }
                        }

                        // setSelection positions the list at that row. It only moves the list and
                        // does not call the click listener.
                        dialog.getListView().setSelection(selectedIndex);
                    }
                } catch (Exception ex) {
                    // A failure here leaves the list at its top and is only logged.
                    Progress.appendErrorLog("Exception in onShow headphones list: " + ex);
                }
            }
        });
        dialog.show();
    }

    /**
     * Sets the fragment for this View
     * @param theFragment the MorphItFragment to host this View
     */
    void setMorphItFragment(MorphItFragment theFragment) {
        // Used by onMeasure, attachScrollListener and the dialog's error report. Without it,
        // onMeasure takes its fallback size.
        fragment = theFragment;
    }

}
