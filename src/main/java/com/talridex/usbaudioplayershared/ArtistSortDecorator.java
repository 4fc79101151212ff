/*
 * Sorts a list of artists in place, either by name or by their added-at value, on top of the
 * shared sort logic in BaseSortDecorator. sortBy picks the ordering from an option index. It marks
 * the list as sorted only for the name ordering. It then reverses the whole list when the reversed
 * setting is on. The added-at ordering reads values as timestamps, as text or, when numericSort is
 * set, as integers.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDArtist;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ArtistSortDecorator extends BaseSortDecorator<ESDArtist> {

    /**
     * Chooses how added-at values are read: false treats them as timestamp text, true parses them
     * as integers.
     */
    boolean numericSort = false;

    public ArtistSortDecorator(String sortSettingName, ArrayList<ESDArtist> elements, boolean numericSort_)
    {
        super(sortSettingName, elements);
        numericSort = numericSort_;

        // sorted is true at construction only if the saved option is 0.
        if (getSortOption() == 0)
            sorted = true;
    }

    @Override
    void addSortOptions(Context context, ActionListener callback) {
        ArrayList<String> addSortOptions = new ArrayList<>();

        // Two labels are offered and handed to showSortOptions together with the callback.
        addSortOptions.add(context.getString(StringResources.stringCapM5));
        addSortOptions.add(context.getString(StringResources.stringCapQ5));

        showSortOptions(context, callback, addSortOptions);
    }

    @Override
    void sortBy(int sortOption) {
        if (items == null) {
            Progress.appendErrorLog("m_elements == null in sort AlbumSortDecorator!");
            return;
        }

        // Cleared first so that only a finished name sort leaves it set; option 1 and unknown
        // options leave it false.
        sorted = false;

        switch (sortOption) {
            case 0: {
                sortByName();
                sorted = true;
                break;
            }
            case 1: {
                sortOnDateAdded();
                break;
            }
            // An unknown option leaves the order untouched, but the reversal below still runs.
            default:
                break;
        }

        // Reversal applies to whichever ordering ran, so option 1, which puts newest first, ends
        // up oldest first when reversed.
        if (isReversed())
            Collections.reverse(items);
    }

    private void sortOnDateAdded() {
        if (!numericSort)
        {
            Collections.sort(items, new Comparator<ESDArtist>() {
                @Override
                public int compare(ESDArtist lhs, ESDArtist rhs) {
                    try {
                        // long values are full timestamps, shorter ones are compared as text
                        if (lhs.getAddedAt().length() > 20) {
                            // Only the lhs length is checked, but rhs is parsed with the same
                            // pattern. A parse failure on either side is logged and drops to the
                            // text comparison below. rhs is compared against lhs, so later dates
                            // come first.
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

                            Date lhsDate = dateFormat.parse(lhs.getAddedAt());
                            Date rhsDate = dateFormat.parse(rhs.getAddedAt());

                            return rhsDate.compareTo(lhsDate);
                        }
                    } catch (Exception ex) {
                        Logger.logError("Exception in parsing dates sortOnDateAdded");
                    }

                    // Text fallback, also descending; used for short values and after parse
                    // errors.
                    return rhs.getAddedAt().compareTo(lhs.getAddedAt());
                }
            });
        }
        else
        {
            // Integer values sort with the larger first. Empty values sort after all non-empty ones
            // and compare as equal to each other.
            Collections.sort(items, new Comparator<ESDArtist>() {
                @Override
                public int compare(ESDArtist lhs, ESDArtist rhs) {
                    if (rhs.getAddedAt().length() > 0 && lhs.getAddedAt().length() > 0) {
                        int rhsDate = Integer.parseInt(rhs.getAddedAt());
                        int lhsDate = Integer.parseInt(lhs.getAddedAt());

                        // Descending order: values 5 and 9 put 9 first.
                        return Integer.compare(rhsDate, lhsDate);
                    }

                    return Boolean.compare(lhs.getAddedAt().length() == 0, rhs.getAddedAt().length() == 0);
                }
            });
        }
    }

    private void sortByName() {
        Collections.sort(items, new Comparator<ESDArtist>() {
            @Override
            public int compare(ESDArtist lhs, ESDArtist rhs) {
                // Upper-casing makes the comparison ignore case, so names differing only in case
                // compare equal and, since Collections.sort is stable, keep their previous
                // relative order.
                return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
            }
        });
    }
}
