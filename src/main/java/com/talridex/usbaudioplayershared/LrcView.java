package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows lyrics lines centred on the line being sung, which is drawn in the accent colour. The
 * lines can be dragged; tapping a timed line seeks to it.
 */
public class LrcView extends View {

    public interface SeekListener {
        void onSeek(long positionMs);
    }

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<LrcLine> lines = new ArrayList<LrcLine>();
    private boolean timed = false;
    private SeekListener seekListener = null;
    private int currentLine = 0;
    // Pixels the user dragged the lines up from their place around the current line
    private float dragOffset = 0;
    private final GestureDetector gestureDetector;

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                dragOffset += distanceY;
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int line = currentLine + Math.round((e.getY() - getHeight() / 2f + dragOffset) / lineHeight());
                if (timed && seekListener != null && line >= 0 && line < lines.size())
                    seekListener.onSeek(lines.get(line).time);
                return true;
            }
        });
    }

    /**
     * @param timed false for lyrics without times: nothing is highlighted and taps do not seek
     */
    public void setLines(List<LrcLine> lines, boolean timed, SeekListener listener) {
        this.lines = lines;
        this.timed = timed;
        this.seekListener = listener;
        currentLine = 0;
        dragOffset = 0;
        invalidate();
    }

    /**
     * Moves the highlight to the last line whose time has come.
     */
    public void setTime(long positionMs) {
        if (!timed)
            return;
        int line = 0;
        for (int i = 0; i < lines.size() && lines.get(i).time <= positionMs; i++)
            line = i;
        if (line != currentLine) {
            currentLine = line;
            dragOffset = 0;
            invalidate();
        }
    }

    float lineHeight() {
        return paint.getFontSpacing() * 1.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = lineHeight();
        float centerY = getHeight() / 2f - dragOffset;
        for (int i = 0; i < lines.size(); i++) {
            float y = centerY + (i - currentLine) * height;
            if (y < -height || y > getHeight() + height)
                continue;
            paint.setColor(timed && i == currentLine ? AppConfig.accentColor : Color.GRAY);
            canvas.drawText(lines.get(i).text, getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
