package com.talridex.usbaudioplayershared;

import android.content.Context;

import java.util.ArrayList;

/**
 * Sort decorator for queue items and always multi-select. It starts selected when there are no
 * items.
 */
public class SortOptionsDecorator extends BaseSortDecorator<MediaQueue.QueueItem> {

    public SortOptionsDecorator(String title, ArrayList<MediaQueue.QueueItem> tracksForSort) {
        super(title, tracksForSort);
        multiSelect = true;
        if (getItemCount() == 0)
            selected = true;
    }

    @Override
    int getOptionCount() {
        return 1;
    }

    @Override
    boolean isMultiSelect() {
        return true;
    }

    @Override
    void buildOptions(Context context, final ActionListener listener) {
        ArrayList<String> options = new ArrayList<>();
        options.add(context.getString(StringResources.sortOptionFirst));
        options.add(context.getString(StringResources.sortOptionSecond));
        options.add(context.getString(StringResources.sortOptionThird));
        options.add(context.getString(StringResources.sortOptionFourth));
        options.add(context.getString(StringResources.sortOptionFifth));
        addOptions(context, listener, options);
    }

    @Override
    void setSelectedOption(int selection) {
        // Only option 0 marks this decorator as selected; any other index clears it.
        this.selected = selection == 0;
    }
}
