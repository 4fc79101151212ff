/*
 * Offers six sort choices for a track list and applies the chosen one, optionally reversed.
 * addSortOptions builds the labels in the same order as the indices sortBy switches on, so the
 * label at position n selects case n.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List decorator used to sort the tracks in a Track List based on a given order
 */
public class ReversibleOptionList extends TrackSortDecorator2 {
    ReversibleOptionList(String name, ArrayList<MediaQueue.QueueItem> aList) {
        super(name, aList);
    }

    @Override
    void addSortOptions(Context context, ActionListener aListener) {
        ArrayList<String> possibleMenuOptions = new ArrayList<String>();
        possibleMenuOptions.add(context.getString(StringResources.firstSortOption));
        possibleMenuOptions.add(context.getString(StringResources.secondSortOption));
        possibleMenuOptions.add(context.getString(StringResources.thirdSortOption));
        possibleMenuOptions.add(context.getString(StringResources.fourthSortOption));
        possibleMenuOptions.add(context.getString(StringResources.fifthSortOption));
        possibleMenuOptions.add(context.getString(StringResources.sixthSortOption));

        showSortOptions(context, aListener, possibleMenuOptions);
    }


    // Sort the Tracks in the given order
    @Override
    void sortBy(int order) {
        // Only the title sort marks the list as sorted. Every other choice, and any unknown index,
        // leaves sorted false.
        sorted = false;

        switch (order) {
            case 0:
                sortByOriginalOrder();
                break;
            case 1:
                sortByTitle();
                sorted = true;
                break;
            case 2:
                sortByAlbumArtist();
                break;
            case 3:
                sortByArtist();
                break;
            case 4:
                sortByYear(true);
                break;
            case 5:
                sortByDateAdded();
                break;
        }

        // Reversal runs after whichever sort was applied. For an index outside 0–5 no sort runs,
        // so the current order is simply reversed.
        if (isReversed())
            Collections.reverse(items);
    }
}
