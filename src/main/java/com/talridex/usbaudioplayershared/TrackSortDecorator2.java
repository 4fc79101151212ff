/*
 * Sorts a list of queue items in place by one of five track attributes, chosen by index.
 * addSortOptions offers localized labels in the same order as the indices sortBy handles: 0 title,
 * 1 album artist, 2 artist, 3 year, 4 date added. sortBy marks the list as sorted only after a
 * title sort. It reverses the result afterwards for every order except year, whose comparator
 * handles direction itself.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class TrackSortDecorator2 extends BaseSortDecorator<MediaQueue.QueueItem> {
    TrackSortDecorator2(String title, ArrayList<MediaQueue.QueueItem> elements) {
        super(title, elements);
        // When the current sort option is 0 (title), the list is marked sorted without being
        // sorted here.
        if (getSortOption() == 0)
            sorted = true;
    }

    @Override
    void addSortOptions(Context context, ActionListener listener) {
        // The label order must match the case indices in sortBy.
        ArrayList<String> items = new ArrayList<>();
        items.add(context.getString(StringResources.title));
        items.add(context.getString(StringResources.albumArtist));
        items.add(context.getString(StringResources.artist));
        items.add(context.getString(StringResources.year));
        items.add(context.getString(StringResources.dateAdded));
        showSortOptions(context, listener, items);
    }

    @Override
    void sortBy(int type) {
        // A null list is logged and left alone, and the sorted flag keeps its old value.
        if (items == null) {
            Progress.appendErrorLog("m_elements == null in sort TrackSortDecorator!");
            return;
        }
        // The flag is cleared first, and only the title branch sets it back.
        sorted = false;

        switch(type) {
            case 0: // title
                sortByTitle();
                sorted = true;
                break;
            case 1: // album artist
                sortByAlbumArtist();
                break;
            case 2: // artist
                sortByArtist();
                break;
            case 3: // year
                // The direction is passed in as ascending, so the reversal below is skipped for
                // year.
                sortByYear(!isReversed());
                break;
            case 4: // DateAdded
                sortByDateAdded();
                break;
        }

        if (isReversed() && type != 3)
            Collections.reverse(items);
    }

    void sortByAlbumArtist() {
        Collections.sort(items, new Comparator<MediaQueue.QueueItem>() {
            @Override
            public int compare(MediaQueue.QueueItem o1, MediaQueue.QueueItem o2) {
                // Comparison ignores case by upper-casing both names. Collections.sort is stable,
                // so ties keep their earlier order.
                return o1.trackInfo.getAlbumArtist().toUpperCase().compareTo(o2.trackInfo.getAlbumArtist().toUpperCase());
            }
        });
    }

    void sortByArtist() {
        Collections.sort(items, new Comparator<MediaQueue.QueueItem>() {
            @Override
            public int compare(MediaQueue.QueueItem o1, MediaQueue.QueueItem o2) {
                return o1.trackInfo.getArtist().toUpperCase().compareTo(o2.trackInfo.getArtist().toUpperCase());
            }
        });
    }

    void sortByDateAdded() {
        Collections.sort(items, new Comparator<MediaQueue.QueueItem>() {
            @Override
            public int compare(MediaQueue.QueueItem o1, MediaQueue.QueueItem o2) {
                try {
                    // Date parsing is tried only when the first item's string is longer than 20
                    // characters. Otherwise the plain string comparison below decides.
                    if (o1.trackInfo.getAddedAt().length() > 20)
                    {
                        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        Date d1 = iso8601Format.parse(o1.trackInfo.getAddedAt());
                        Date d2 = iso8601Format.parse(o2.trackInfo.getAddedAt());
                        // The arguments are swapped, so newer dates come first.
                        return d2.compareTo(d1);
                    }
                } catch (Exception e) {
                    // if parsing fails fall back
                    Logger.logError("Exception in parsing dates sortOnDateAdded");
                }
                // This fallback compares the raw strings, also in descending order.
                return o2.trackInfo.getAddedAt().compareTo(o1.trackInfo.getAddedAt());
            }
        });
    }

    void sortByTitle() {
        Collections.sort(items, new Comparator<MediaQueue.QueueItem>() {
            @Override
            public int compare(MediaQueue.QueueItem o1, MediaQueue.QueueItem o2) {
                return o1.trackInfo.getTitle().toUpperCase().compareTo(o2.trackInfo.getTitle().toUpperCase());
            }
        });
    }

    void sortByYear(boolean ascending) {
        Collections.sort(items, new Comparator<MediaQueue.QueueItem>() {
            @Override
            public int compare(MediaQueue.QueueItem o1, MediaQueue.QueueItem o2) {
                int year1 = o1.trackInfo.getYear();
                int year2 = o2.trackInfo.getYear();
                // A year of 0 becomes 10000 when ascending or -1 when descending, so unknown years
                // sort last either way. Ascending 1999 against 0 compares 1999 with 10000;
                // descending compares 1999 with -1, so 1999 comes first in both cases.
                if (year1 == 0)
                    year1 = ascending ? 10000 : -1;
                if (year2 == 0)
                    year2 = ascending ? 10000 : -1;

                return ascending ? (year1 - year2) : (year2 - year1);
            }
        });
    }
}
