package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDAlbum;

import java.util.ArrayList;

/**
 * Used to sort and display a list of ESDAlbum's
 */
public class AlbumList extends BaseSortDecorator<ESDAlbum> {
    /**
     * Constructor
     * @param key the key handed to the base class
     * @param tracks the albums
     */
    public AlbumList(String key, ArrayList<ESDAlbum> tracks) {
        super(key, tracks);
        // Albums in this list can be reordered.
        resetRequested = true;
        // An empty album list starts with sorted false.
        if (getCount() == 0)
            sorted = false;
    }

    @Override
    void addSortOptions(final Context context, ActionListener fileEntryListAdapter) {
        ArrayList<String> lst = new ArrayList<>();
        lst.add(context.getString(StringIds.albumSortMode0));
        lst.add(context.getString(StringIds.albumSortMode1));
        lst.add(context.getString(StringIds.albumSortMode2));
        lst.add(context.getString(StringIds.albumSortMode3));
        showSortOptions(context, fileEntryListAdapter, lst);
    }

    @Override
    void sortBy(int mode) {
        // Only mode 0, the first sort menu entry, counts as default order; modes 1 to 3 do not.
        sorted = mode == 0 ? true : false;
    }
}
