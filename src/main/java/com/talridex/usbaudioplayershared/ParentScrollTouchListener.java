/*
 * Lets a nested RecyclerView keep sideways gestures: on each intercepted event it tells the parent
 * whether it may take over, based on movement since the previous event. It never consumes events,
 * so the RecyclerView still scrolls normally.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

// allow lateral scroll of child lists without interceptong the event by the parent
class ParentScrollTouchListener implements RecyclerView.OnItemTouchListener {
    float lastX = 0;
    float lastY = 0;
    float touchSlop = 10;

    ParentScrollTouchListener(Context context) {
        // Slop is 4 density-independent pixels, e.g. 10 px at density 2.5.
        touchSlop = 4 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent ev) {
        int action = ev.getAction();

        switch(action) {
            case MotionEvent.ACTION_DOWN :
                recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_MOVE : {
                // Mostly horizontal moves keep the parent out; vertical movement beyond the slop
                // hands the gesture back so the parent can scroll.
                if (Math.abs(ev.getX()-lastX) > Math.abs(ev.getY()-lastY)) {
                    recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (Math.abs(ev.getY()-lastY) > touchSlop) {
                    recyclerView.getParent().requestDisallowInterceptTouchEvent(false);
                }

                break;
            }
        }

        // Saved after every event, so each MOVE delta is measured from the previous event, not
        // from the DOWN point.
        lastX = ev.getX();
        lastY = ev.getY();

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
