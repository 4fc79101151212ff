/*
 * Relays a down or up touch from one view to the item views of a RecyclerView. onTouch moves the
 * touch into the list's coordinates and walks the attached item views. For each item,
 * dispatchTouchToChildren goes down through nested view groups until a leaf view under the point
 * takes the event. The first item that accepts the touch ends the walk and counts as consumed;
 * other actions, misses and exceptions return false.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener that forwards touches to the child views of the visible items
 * of a recyclerview
 */
public class BlockTouchListenerForRecyclerView implements View.OnTouchListener {

    private View view;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    public BlockTouchListenerForRecyclerView(View aView,
                                             RecyclerView aRecyclerView) {
        view = aView;
        recyclerView = aRecyclerView;
        // The layout manager must be a LinearLayoutManager, or this cast throws ClassCastException
        // when the listener is built.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    /**
     * aX and aY are in the coordinates of aTarget's parent, the same space getHitRect reports, so
     * the point is tested against aTarget's own frame before any child is tried.
     */
    private boolean dispatchTouchToChildren(MotionEvent aEvent, int aX, int aY, View aTarget) {
        boolean handled = false;
        Rect frame = new Rect();
        aTarget.getHitRect(frame);

        if ((aTarget instanceof ViewGroup) && (frame.contains(aX, aY))) {
            for (int i = 0; i < ((ViewGroup) aTarget).getChildCount(); i++) {
                View child = ((ViewGroup) aTarget).getChildAt(i);
                if (child != null) {
                    // Create a new rect
                    Rect frame2 = new Rect();
                    child.getHitRect(frame2);

                    // Apply the offset of the parent
                    frame2.offset((int)aTarget.getX(), (int)aTarget.getY());

                    if (frame2.contains(aX, aY)) {
                        if (child instanceof ViewGroup) {
                            // The first hit child group decides the result
                            handled = dispatchTouchToChildren(aEvent, (int)(aX - aTarget.getX()), (int)(aY - aTarget.getY()), child);
                            break;
                        } else {
                            // This child does not have children itself
                            // Therefore, we'll simply let it consume the event
                            aEvent.setLocation(1.f, 1.f);
                            // The location was just set to (1, 1) in the leaf's own coordinates,
                            // so the leaf sees the touch as landing on itself; this changes the
                            // event object the caller passed in.
                            child.onTouchEvent(aEvent);
                            handled = true;
                            break;
                        }
                    }
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                // Make sure to include the view offset
                int x = (int) (view.getX() + event.getX());
                // For example, with the view and the list both at y 100, a touch at 30 gives y 30,
                // inside an item spanning 0 to 80.
                int y = (int) (view.getY() + event.getY() - recyclerView.getY());

                // Check all hit items in the recycler view
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                if (firstVisiblePosition < 0 || lastVisiblePosition < 0)
                    return false;

                // The count comes from visible adapter positions, but getChildAt takes a child
                // index starting at 0; an index past the last child yields null and is skipped.
                for (int i = 0; i <= (lastVisiblePosition - firstVisiblePosition); i++) {
                    View itemView = recyclerView.getChildAt(i);
                    if (itemView != null) {
                        if (dispatchTouchToChildren(event, x, y, itemView)) {
                            return true;
                        }
                    }
                }
                // We did nothing meaningful here
                return false;
            } else {
                return false;
            }
        } catch (Exception ex) {
            Logger.logError("Exception in onTouch BlockTouchListenerForRecyclerView " + ex);
            return false;
        }

    }

}
