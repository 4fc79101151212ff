/*
 * Offers two artist sort choices, each taken from a string resource, through the base decorator's
 * dialog. Choosing the first sets sorted, and any other choice clears it. The constructor requests
 * a reset, and an empty list starts unsorted.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDArtist;

import java.util.ArrayList;

/**
 * Sort order options for artist lists
 *
 */
public class ArtistTabOptions extends BaseSortDecorator<ESDArtist> {
    public ArtistTabOptions(String defaultString, ArrayList<ESDArtist> data) {
        super(defaultString, data);
        resetRequested = true;
        if (getCount() == 0)
            sorted = false;
    }

    @Override
    void addSortOptions(Context context, ActionListener listener)
    {
        ArrayList<String> options = new ArrayList<>();
        options.add(context.getString(StringResources.stringCapM5));
        options.add(context.getString(StringResources.stringCapQ5));

        showSortOptions(context, listener, options);
    }

    @Override
    void sortBy(int selectedOption)
    {
        sorted = selectedOption == 0;
    }
}
