package com.talridex.usbaudioplayershared;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List decorator used to sort the tracks in a Track List based on a given order
 */
public class ReversibleOptionList extends TrackSortDecorator2 {
    ReversibleOptionList(String name, ArrayList<TrackList.QueueItem> aList) {
        super(name, aList);
    }

    @Override
    void fillMenu(Context context, ActionListener aListener) {
        // Menu order must match the case numbers in sort; the first entry is order 0.
        ArrayList<String> possibleMenuOptions = new ArrayList<String>();
        possibleMenuOptions.add(context.getString(StringResources.firstSortOption));
        possibleMenuOptions.add(context.getString(StringResources.secondSortOption));
        possibleMenuOptions.add(context.getString(StringResources.thirdSortOption));
        possibleMenuOptions.add(context.getString(StringResources.fourthSortOption));
        possibleMenuOptions.add(context.getString(StringResources.fifthSortOption));
        possibleMenuOptions.add(context.getString(StringResources.sixthSortOption));

        showMenu(context, aListener, possibleMenuOptions);
    }


    // Sort the Tracks in the given order
    @Override
    void sort(int order) {
        // Reset on every call, so it is true only after order 1. Orders outside 0 to 5 leave the
        // items unsorted, but they are still reversed when isReversed() holds.
        secondOptionChosen = false;

        switch (order) {
            case 0:
                sortByFirstOption();
                break;
            case 1:
                sortBySecondOption();
                secondOptionChosen = true;
                break;
            case 2:
                sortByThirdOption();
                break;
            case 3:
                sortByFourthOption();
                break;
            case 4:
                sortByFifthOption(true);
                break;
            case 5:
                sortBySixthOption();
                break;
        }

        if (isReversed())
            Collections.reverse(items);
    }
}
