package com.talridex.usbaudioplayershared;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Decoration that adds spacing around items
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing; /*In Pixels*/

    /**
     * Constructor
     * @param spacing
     */
    public SpacingItemDecoration(int spacing){
        // Each side of an item gets half the spacing, so two neighbours end up the full spacing
        // apart. For example, 16 px gives 8 px per side. Integer division drops an odd pixel: 15
        // gives 7.
        this.spacing = spacing/2;
    }

    /**
     * Change offsets of the item to implement the spacing effect
     * @param outRect
     * @param view
     * @param parent
     * @param state
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        outRect.top =  spacing;
        outRect.bottom = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
    }

}
