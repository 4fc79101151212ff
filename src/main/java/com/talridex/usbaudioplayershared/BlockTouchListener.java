/*
 * Forwards ACTION_DOWN and ACTION_UP touches from one view to the innermost non-group view under
 * the same point inside the visible rows of an AdapterView. onTouch turns the event position into
 * list-relative coordinates, then tries each visible row. dispatchTouchToChildren descends through
 * nested ViewGroups, shifting coordinates by each group's position, until a non-group child
 * contains the point.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public class BlockTouchListener implements AdapterView.OnTouchListener {
    View parentView;
    AdapterView listView;

    public BlockTouchListener(View parentView, AdapterView listView) {
        this.parentView = parentView;
        this.listView = listView;
    }

    // Finds the innermost child under the given point and passes the touch event to it
    public boolean dispatchTouchToChildren(MotionEvent me, int parentX, int parentY, View v) {
        Rect r = new Rect();
        v.getHitRect(r);
        boolean handled = false;
        if (v instanceof ViewGroup) {
            if (r.contains(parentX, parentY)) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); ++i) {
                    View c = vg.getChildAt(i);
                    if (c != null) {
                        Rect rc = new Rect();
                        c.getHitRect(rc);
                        // Child hit rects are relative to v, so shifting by v's position puts them
                        // in the same space as parentX and parentY.
                        rc.offset((int) v.getX(), (int) v.getY());
                        if (rc.contains(parentX, parentY)) {
                            if (c instanceof ViewGroup) {
                                return dispatchTouchToChildren(me, (int) (parentX - v.getX()),
                                        (int) (parentY - v.getY()), c);
                            } else {
                                // The leaf receives the event at local point (1,1), not at the
                                // original touch position.
                                me.setLocation(1, 1);
                                c.onTouchEvent(me);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
        try {
            if (me.getAction() == MotionEvent.ACTION_DOWN || me.getAction() == MotionEvent.ACTION_UP) {
                int parentX = (int) (parentView.getX() + me.getX());
                // Example: parentView at y=300, touch at y=20, list at y=100 gives parentY=220,
                // measured from the list's top like the row hit rects.
                int parentY = (int) (parentView.getY() + me.getY() - listView.getY());
                int firstPos = listView.getFirstVisiblePosition();
                int lastPos = listView.getLastVisiblePosition();
                if (firstPos >= 0 && lastPos >= 0) {
                    // getChildAt counts from the first visible row, so i runs from 0 to
                    // lastPos-firstPos.
                    for (int i = 0; i <= (lastPos - firstPos); ++i) {
                        View c = listView.getChildAt(i);
                        if (c != null) {
                            if (dispatchTouchToChildren(me, parentX, parentY, c))
                                return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError("Exception in onTouch BlockTouchListener " + ex);
        }
        // Reached when the action is neither down nor up, no leaf matched, or an exception was
        // logged.
        return false;
    }
}
