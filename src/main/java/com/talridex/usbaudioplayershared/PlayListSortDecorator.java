/*
 * Sorts a list of playlists in place for the shared machinery in BaseSortDecorator, either by bare
 * display name or by update time. addSortOptions offers the two choices. sortBy applies the chosen
 * one to the inherited items list and then reverses it when isReversed is set. The inherited
 * sorted flag is true after a name sort or for an empty list.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * BaseSortDecorator for playlists
 */
public class PlayListSortDecorator extends BaseSortDecorator<ESDPlayList> {

    PlayListSortDecorator(String searchFor, ArrayList<ESDPlayList> playlists) {
        super(searchFor, playlists);
        if (getCount() == 0) {
            sorted = true; // an empty list is always sorted
        }
    }

    /**
     * Compares bare names rather than full titles: the path is dropped, a playlist-file extension
     * is removed, and case is ignored. Names such as Rock and rock compare equal, and the stable
     * sort keeps their existing order.
     */
    private void sortByName() {
        Collections.sort(items, new Comparator<ESDPlayList>() {
                public int compare(ESDPlayList a1, ESDPlayList a2) {
                    String name1 = StorageFileUtils.getNameFromPath(a1.getTitle());
                    String name2 = StorageFileUtils.getNameFromPath(a2.getTitle());

                    if (AppUtils.isPlaylistFile(name1))
                        name1 = AppUtils.stripFileExtension(name1);
                    if (AppUtils.isPlaylistFile(name2))
                        name2 = AppUtils.stripFileExtension(name2);

                    return name1.compareToIgnoreCase(name2);
                }

        });
    }

    /**
     * Orders newest first. The difference a2 minus a1 stays a long and is reduced to -1, 0 or 1
     * with Long.signum. With a1 updated at 100 and a2 at 200 the result is 1, so a1 moves after
     * a2. A null on either side counts as equal.
     */
    private void sortByDate() {
        Collections.sort(items, new Comparator<ESDPlayList>() {
            public int compare(ESDPlayList a1, ESDPlayList a2) {
                if (a1 != null && a2 != null) {
                    long diff = a2.getUpdatedAt() - a1.getUpdatedAt();
                    return Long.signum(diff);
                }else
                    return 0;
            }
        });
    }

    @Override
    void addSortOptions(Context context, ActionListener callback){
        final ArrayList<String> options = new ArrayList<String>();
        options.add(context.getString(StringIds.stringCapM5));
        options.add(context.getString(StringIds.stringCapQ5));

        showSortOptions(context, callback, options);
    }

    /**
     * Id 0 sorts by name and id 1 by date. Any other id leaves the order as it was but still
     * applies the reversal below. Only the name sort sets sorted back to true.
     */
    @Override
    void sortBy(int sortById) {
        if (items == null) {
            Progress.appendErrorLog("m_elements == null in sort PlayListSortDecorator!");
        }else {
            sorted = false;

            switch (sortById) {
                case 0:
                    sortByName();
                    sorted = true;
                    break;
                case 1:
                    sortByDate();
                    break;
                default:
                    break;

            }

            // Reversal runs after either sort, so a reversed date sort lists the oldest first.
            if (isReversed())
                Collections.reverse(items);
        }
    }
}
