/*
 * Draws help text and an arrow over other content, choosing what to show from helpMode, which
 * setHelp sets. Modes 2, 3 and 4 each draw one or two centred strings, shrinking the text when it
 * is wider than the view. Mode 2 adds an arrow from below its text down towards the bottom, and
 * any other mode draws nothing. The touch listener returns false, so it consumes no touches.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TransparentView extends View {
    Paint m_paint = new Paint();
    /**
     * Stays 0 until setHelp is called, and only 2, 3 and 4 draw anything.
     */
    int helpMode = 0;
    /**
     * Static, shared by all instances and set by each constructor. The static dpToPx reads it, so
     * before any instance exists it converts with 60.
     */
    public static float density = 60;
    private static float sideMargin;
    private static float textSize;

    public TransparentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        density = getResources().getDisplayMetrics().density;
        sideMargin = dpToPx(40);

        textSize = dpToPx(16);

        setupTouchListener();
    }

    public static int dpToPx( float dp )
    {
        return (int)(dp * density + 0.5);
    }
    /**
     * Draws a filled arrow from centerY to its tip at y2, pointing towards y2 whichever side it
     * lies on. The shaft is 4 dp wide, and the head is 10 dp wide and 5 dp long. In mode 2,
     * centerY is 148 dp and y2 is 65 dp above the bottom, so the arrow points down.
     */
    private void drawIndicator(Canvas c, float centerX, float centerY, float y2)
    {
        m_paint.setStyle(Paint.Style.FILL);
        Path polyPath = new Path();
        polyPath.setFillType(Path.FillType.EVEN_ODD);
        float w = dpToPx(5);
        float arrowBaseY;
        if (centerY < y2)
            arrowBaseY = y2 - w;
        else
            arrowBaseY = y2 + w;
        float w2 = dpToPx(2);
        polyPath.moveTo(centerX - w2, centerY);
        polyPath.lineTo(centerX - w2,arrowBaseY);
        polyPath.lineTo(centerX - w,arrowBaseY); polyPath.lineTo(centerX, y2); polyPath.lineTo(centerX + w,arrowBaseY); polyPath.lineTo(centerX + w2,arrowBaseY);
        polyPath.lineTo(centerX + w2, centerY);
        polyPath.close();
        c.drawPath(polyPath, m_paint);
    }

    private void setupTouchListener()
    {
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (m_paint != null) {
            m_paint.setAntiAlias(true);
            // The size is reset to textSize on every draw because the fitting below shrinks the
            // paint's size in place.
            m_paint.setTextSize(textSize);

            m_paint.setColor(Color.rgb(255, 255, 255));
            m_paint.setStyle(Paint.Style.FILL);

            String txt;
            float txtWidth;

            switch (helpMode) {
                case 2:
                    txt = getContext().getString(StringResources.stringCapO4);
                    txtWidth = m_paint.measureText(txt);
                    // When the text is too wide, the size is scaled by width/textWidth and lowered
                    // a further 0.5 so it fits: a 1250 px string in a 1000 px view at size 48
                    // becomes 48 x 0.8 - 0.5 = 37.9.
                    if (txtWidth >= getWidth()) {
                        float scaleFactor = ((float)getWidth())/txtWidth;
                        m_paint.setTextSize(m_paint.getTextSize()*scaleFactor - 0.5f);
                        txtWidth = m_paint.measureText(txt);
                    }
                    // The baseline sits one text size above the arrow's start, so the text is just
                    // over the arrow.
                    canvas.drawText(txt, (getWidth() - txtWidth)/2.f, getHeight() - dpToPx(148) - textSize, m_paint);

                    drawIndicator(canvas, getWidth()/2, getHeight() - dpToPx(148), getHeight() - dpToPx(65));
                    break;
                case 3:
                    txt = getContext().getString(StringResources.stringCapO4);
                    txtWidth = m_paint.measureText(txt);
                    if (txtWidth >= getWidth()) {
                        float scaleFactor = ((float)getWidth())/txtWidth;
                        m_paint.setTextSize(m_paint.getTextSize()*scaleFactor - 0.5f);
                        txtWidth = m_paint.measureText(txt);
                    }
                    canvas.drawText(txt, (getWidth() - txtWidth)/2.f, dpToPx(180) - textSize, m_paint);

                    txt = getContext().getString(StringResources.stringCapQ4);
                    txtWidth = m_paint.measureText(txt);
                    // The size may already have been reduced for the first string, so the second
                    // string is measured at that size.
                    if (txtWidth >= getWidth()) {
                        float scaleFactor = ((float)getWidth())/txtWidth;
                        m_paint.setTextSize(m_paint.getTextSize()*scaleFactor - 0.5f);
                        txtWidth = m_paint.measureText(txt);
                    }
                    canvas.drawText(txt, (getWidth() - txtWidth)/2.f, dpToPx(250) - textSize, m_paint);

                    break;
                case 4:
                    txt = getContext().getString(StringResources.stringCapP4);
                    txtWidth = m_paint.measureText(txt);
                    if (txtWidth >= getWidth()) {
                        float scaleFactor = ((float)getWidth())/txtWidth;
                        m_paint.setTextSize(m_paint.getTextSize()*scaleFactor - 0.5f);
                        txtWidth = m_paint.measureText(txt);
                    }
                    canvas.drawText(txt, (getWidth() - txtWidth)/2.f, dpToPx(180) - textSize, m_paint);

                    txt = getContext().getString(StringResources.stringLowG2);
                    txtWidth = m_paint.measureText(txt);
                    if (txtWidth >= getWidth()) {
                        float scaleFactor = ((float)getWidth())/txtWidth;
                        m_paint.setTextSize(m_paint.getTextSize()*scaleFactor - 0.5f);
                        txtWidth = m_paint.measureText(txt);
                    }
                    canvas.drawText(txt, (getWidth() - txtWidth)/2.f, dpToPx(250) - textSize, m_paint);

                    break;
            }
        }
    }

    /**
     * Only stores the mode and does not invalidate, so the new help shows on the next redraw.
     */
    public void setHelp(int index)
    {
        helpMode = index;
    }
}
