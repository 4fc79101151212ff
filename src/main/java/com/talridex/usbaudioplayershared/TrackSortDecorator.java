package com.talridex.usbaudioplayershared;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * TrackSortDecorator
 *
 * A class to handle sorting of track elements.
 *
 */
public class TrackSortDecorator extends BaseSortDecorator<MediaQueue.QueueItem> {

    /**
     * Constructor.
     *
     * @param elements The ArrayList of QueueItems to sort.
     */
    TrackSortDecorator(final String key, final ArrayList<MediaQueue.QueueItem> elements) {
        // Order 0 (by title) is the only one treated as the default sort, the same rule sortBy
        // applies.
        super(key, elements);

        // Sort order 0 (by title) is the default sort
        if (getSortOption() == 0) {
            sorted = true;
        }
    }

    /**
     * Add track sort options to the popup menu.
     *
     * @param context The context to localize the strings.
     * @param listener The listener class for menu item close selection.
     */
    @Override
    void addSortOptions(final Context context, final ActionListener listener) {
        // build menu entries
        ArrayList<String> options = new ArrayList<>();
        // Three entries, one for each sortOrder case that sortBy handles.
        options.add(context.getString(StringIds.stringCapO6));
        options.add(context.getString(StringIds.stringCapD));
        options.add(context.getString(StringIds.stringCapQ5));

        // popup to choose sort options
        showSortOptions(context, listener, options);
    }

    /**
     * Pick the right order to sort.
     *
     * @param sortOrder The order to sort in.
     */
    @Override
    void sortBy(final int sortOrder) {
        if (items == null) {
            Progress.appendErrorLog("m_elements == null in sort TrackSortDecorator!");
        } else {
            // An unknown sortOrder leaves the order unchanged, but still clears sorted and
            // still applies the reversal.
            sorted = false;

            switch (sortOrder) {
                // 0 is for sort by title enabled
                case 0:
                    sortByTitle();
                    sorted = true;
                    break;

                case 1:
                    sortByArtist();
                    break;

                case 2:
                    sortByDateAdded();
                    break;
            }

            // Reverse the list if selected
            if (isReversed()) {
                // The reversal runs after sorting, so it applies to whichever order was chosen.
                Collections.reverse(items);
            }

        }
    }

    /**
     * Sort tracks by Artist.
     */
    void sortByArtist() {
        Collections.sort(items, new Comparator<MediaQueue.QueueItem>() {
            public int compare(MediaQueue.QueueItem o1, MediaQueue.QueueItem o2) {
                // Case-insensitive comparison. Every item, its trackInfo and its artist must be
                // non-null.
                return o1.trackInfo.getArtist().toUpperCase().compareTo(o2.trackInfo.getArtist().toUpperCase());
            }
        });
    }

    /**
     * Sort tracks by date added.
     */
    void sortByDateAdded() {
        Collections.sort(items, new Comparator<MediaQueue.QueueItem>() {
            public int compare(MediaQueue.QueueItem o1, MediaQueue.QueueItem o2) {
                // Empty values sort last and equal each other. Values must parse as int, or
                // NumberFormatException is thrown. The larger value sorts first: 9 comes before 5.
                if (o2.trackInfo.getAddedAt().length() > 0 && o1.trackInfo.getAddedAt().length() > 0) {
                    int d2 = Integer.parseInt(o2.trackInfo.getAddedAt());
                    int d1 = Integer.parseInt(o1.trackInfo.getAddedAt());
                    return d2 - d1;
                } else {
                    // not supported or empty
                    return Boolean.compare(o1.trackInfo.getAddedAt().length() == 0, o2.trackInfo.getAddedAt().length() == 0);
                }
            }
        });
    }

    /**
     * Sort tracks by Title.
     */
    void sortByTitle() {
        Collections.sort(items, new Comparator<MediaQueue.QueueItem>() {
            public int compare(MediaQueue.QueueItem o1, MediaQueue.QueueItem o2) {
                // Case-insensitive comparison. Every item, its trackInfo and its title must be
                // non-null.
                return o1.trackInfo.getTitle().toUpperCase().compareTo(o2.trackInfo.getTitle().toUpperCase());
            }
        });
    }
}
