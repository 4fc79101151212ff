/*
 * Orders TrackItems by title ignoring case, so "abba" comes before "Beatles"; the stored task
 * plays no part in compare.
 */
package com.talridex.usbaudioplayershared;

import java.util.Comparator;

class NameComparator implements Comparator<TrackItem>
{
    final BrowseToTask task;
    NameComparator(BrowseToTask task)
    {
        this.task = task;
    }

    @Override
    public int compare(TrackItem a, TrackItem b)
    {
        return a.title.compareToIgnoreCase(b.title);
    }
}
