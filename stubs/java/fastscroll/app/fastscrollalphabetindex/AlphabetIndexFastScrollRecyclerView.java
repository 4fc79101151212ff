/*
 * Stand-in for the fast-scroll alphabet index RecyclerView
 * (fastscroll.app.fastscrollalphabetindex.AlphabetIndexFastScrollRecyclerView), which no registry
 * here serves: a RecyclerView with the index bar setters its callers use. When its adapter is a
 * SectionIndexer, it draws the sections as a bar along its right edge and scrolls to the section
 * that is touched there.
 */
package fastscroll.app.fastscrollalphabetindex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

public class AlphabetIndexFastScrollRecyclerView extends RecyclerView {
    private float indexBarTransparentValue = 0.6f;
    private boolean highlightTextVisible = false;
    private int highlightTextColor = Color.WHITE;
    private int currentSection = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AlphabetIndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public AlphabetIndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphabetIndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        // The XML attributes go only to RecyclerView here and the index text is fixed at 12 sp.
        // The library's view also reads its own index bar attributes, such as text size and
        // colours, from them.
        super(context, attrs, defStyle);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setIndexBarTransparentValue(float value) {
        indexBarTransparentValue = value;
        invalidate();
    }

    public void setIndexBarHighLateTextVisibility(boolean visible) {
        highlightTextVisible = visible;
        invalidate();
    }

    public void setIndexbarHighLateTextColor(int color) {
        highlightTextColor = color;
        invalidate();
    }

    private Object[] sections() {
        Adapter<?> adapter = getAdapter();
        return adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
    }

    private float barWidth() {
        return 2 * paint.getTextSize();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = sections();
        if (sections == null || sections.length == 0)
            return;
        float left = getWidth() - barWidth();
        paint.setColor(Color.argb((int) (255 * indexBarTransparentValue), 0, 0, 0));
        canvas.drawRect(left, 0, getWidth(), getHeight(), paint);
        float step = (float) getHeight() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            paint.setColor(highlightTextVisible && i == currentSection ? highlightTextColor : Color.WHITE);
            canvas.drawText(String.valueOf(sections[i]), left + barWidth() / 2, step * i + (step + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Object[] sections = sections();
        if (sections != null && sections.length > 0 && (e.getX() >= getWidth() - barWidth() || currentSection >= 0)) {
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                currentSection = -1;
            } else {
                currentSection = Math.max(0, Math.min(sections.length - 1, (int) (e.getY() * sections.length / getHeight())));
                scrollToPosition(((SectionIndexer) getAdapter()).getPositionForSection(currentSection));
            }
            invalidate();
            return true;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        Object[] sections = sections();
        if (sections != null && sections.length > 0 && e.getAction() == MotionEvent.ACTION_DOWN && e.getX() >= getWidth() - barWidth())
            return true;
        return super.onInterceptTouchEvent(e);
    }
}
