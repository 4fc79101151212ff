package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/** class to handle touch events for a vertical stack of items */
public class ItemStack {
    /**
     * Set only when a touch-down is consumed and cleared on every touch-up, so moves reach at most
     * the item that took the down.
     */
    OverlayRenderer selectedItem = null;
    ArrayList<OverlayRenderer> items; // items that can be touched
    protected int maxHeight;
    /**
     * Sum of the heights of all added items; addItem checks canAddItem first, so it never exceeds
     * maxHeight.
     */
    private int usedHeight;

    ItemStack(int maxHeight)
    {
        this.maxHeight = maxHeight;
        this.items = new ArrayList<OverlayRenderer>();
        this.usedHeight = 0;
    }

    /** Process down-touch event
     * @param x where was the touch event detected?
     *  @param y where was the touch event detected?
     * @return true if event was consumed
     */
    public boolean dispatchTouchDown(int x, int y, int pointerId) {
        // Only the first item whose band [getTop(), getTop() + getHeight()) holds y is asked.
        // If it refuses, later items are not tried, and x is never checked here.
        for (OverlayRenderer o : this.items) {
            if (y >= o.getTop() && y < o.getTop() + o.getHeight()) {
                // In overlay, handle the event
                if (o.onTouchDown(x, y, pointerId)) {
                    selectedItem = o;
                    return true;
                } else
                    return false;
            }
        }
        return false;
    }

    /** Process move-touch event
     * @param x where was the touch event detected?
     *  @param y where was the touch event detected?
     * @return true if event was consumed
     */
    public boolean dispatchTouchMove(int x, int y) {
        if (selectedItem != null)
            return selectedItem.onTouchMove(x, y);
        else
            return false;
    }

    /** Process up-touch event
     * @param x where was the touch event detected?
     *  @param y where was the touch event detected?
     * @return true if event was consumed
     */
    public boolean dispatchTouchUp(int x, int y) {
        // The onTouchUp result is discarded, and true is returned even when no item was
        // selected.
        if (selectedItem != null)
            selectedItem.onTouchUp(x, y);

        selectedItem = null;
        return true;
    }

    /** Add overlay to this stack */
    boolean addItem(OverlayRenderer item)
    {
        if (canAddItem(item))
        {
            this.items.add(item);
            // usedHeight grows before select, so the offset includes this item's own height. With
            // maxHeight 300 and heights 100 then 50, the offsets are 200 and 150.
            usedHeight += item.getHeight();
            item.setTop(maxHeight - usedHeight);
            return true;
        }
        return false;
    }

    /** Draw all items of this stack */
    void drawItems(Canvas canvas, Paint paint) {
        for (OverlayRenderer o : this.items) {
            o.draw(canvas, paint);
        }
    }

    public boolean canAddItem(OverlayRenderer item)
    {
        // An item that fills the stack exactly to maxHeight is still accepted.
        return (usedHeight + item.getHeight() <= maxHeight);
    }

}
