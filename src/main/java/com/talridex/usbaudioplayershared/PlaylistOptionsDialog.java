package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

/**
 * This dialog allow sorting of a music playlist
 */
public class PlaylistOptionsDialog extends BaseSortDecorator<ESDPlayList>{

    /**
     * Stored sort option 0 means default order; other values leave sorted as the base class
     * set it.
     */
    public PlaylistOptionsDialog(String title, ArrayList<ESDPlayList> items) {
        super(title, items);
        resetRequested = true;
        if (getSortOption() == 0)
            sorted = true;
    }

    /**
     * Add the sort order
     */
    @Override
    void addSortOptions(Context context, ActionListener actionCallback2) {
        // List position is the index passed to onSortChanged: 0 default, 1 secondary, 2 tertiary.
        final ArrayList<String> options = new ArrayList<String>();
        options.add(context.getString(StringIds.playlistSortDefault));
        options.add(context.getString(StringIds.playlistSortSecondary));
        options.add(context.getString(StringIds.playlistSortTertiary));

        showSortOptions(context, actionCallback2, options);
    }

    @Override
    void sortBy(int which) {
        // Only index 0, the first option, selects the default order.
        sorted = (which == 0);
    }
}
