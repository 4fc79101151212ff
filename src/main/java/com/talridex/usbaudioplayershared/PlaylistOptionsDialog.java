package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

/**
 * This dialog allow sorting of a music playlist
 */
public class PlaylistOptionsDialog extends SortDecorator<ESDPlayList>{

    /**
     * Stored sort option 0 means default order; other values leave sortByDefault as the base class
     * set it.
     */
    public PlaylistOptionsDialog(String title, ArrayList<ESDPlayList> items) {
        super(title, items);
        sortOptionsEnabled = true;
        if (getSortOption() == 0)
            sortByDefault = true;
    }

    /**
     * Add the sort order
     */
    @Override
    void populateOptions(Context context, ActionCallback2 actionCallback2) {
        // List position is the index passed to onSortChanged: 0 default, 1 secondary, 2 tertiary.
        final ArrayList<String> options = new ArrayList<String>();
        options.add(context.getString(StringIds.playlistSortDefault));
        options.add(context.getString(StringIds.playlistSortSecondary));
        options.add(context.getString(StringIds.playlistSortTertiary));

        showSortOptionsDialog(context, actionCallback2, options);
    }

    @Override
    void onSortChanged(int which) {
        // Only index 0, the first option, selects the default order.
        sortByDefault = (which == 0);
    }
}
