/*
 * Sort decorator for queue items with five labelled options, defaulting to option 1 descending.
 * Choosing option 0 is the only way sortBy marks the list as sorted.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import java.util.ArrayList;

public class SortOptionsDecorator extends BaseSortDecorator<MediaQueue.QueueItem> {

    /**
     * Always requests a reset, and an empty list counts as already sorted.
     */
    public SortOptionsDecorator(String title, ArrayList<MediaQueue.QueueItem> tracksForSort) {
        super(title, tracksForSort);
        resetRequested = true;
        if (getCount() == 0)
            sorted = true;
    }

    @Override
    int defaultOption() {
        return 1;
    }

    @Override
    boolean defaultDescending() {
        return true;
    }

    @Override
    void addSortOptions(Context context, final ActionListener listener) {
        ArrayList<String> options = new ArrayList<>();
        options.add(context.getString(StringResources.sortOptionFirst));
        options.add(context.getString(StringResources.sortOptionSecond));
        options.add(context.getString(StringResources.sortOptionThird));
        options.add(context.getString(StringResources.sortOptionFourth));
        options.add(context.getString(StringResources.sortOptionFifth));
        showSortOptions(context, listener, options);
    }

    @Override
    void sortBy(int selection) {
        // Items are not reordered here; selection 0 sets sorted to true and any other value, such
        // as 3, sets it to false.
        this.sorted = selection == 0;
    }
}
