/*
 * Mutable holder for one track's metadata: fixed fields for title, album, artist, path and track
 * number, plus named multi-value entries, each with a boolean flag. putEntry stores a field and
 * resets its flag, reset blanks everything, and copyFrom replaces all contents with another
 * instance's.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;
import java.util.HashMap;

class MediaMetadata {
    public String title;
    public String album;
    public String path;
    public String artist;
    public int trackNumber;

    public HashMap<String, ArrayList<String>> entries = new HashMap<String, ArrayList<String>>();
    public HashMap<String, Boolean> flags = new HashMap<String, Boolean>();

    public MediaMetadata() {
        title = "";
        album = "";
        artist = "";
        trackNumber = 0;
        path = "";
    }

    void putEntry(String field, ArrayList<String> values) {
        entries.put(field, values);
        // Each stored field starts with its flag false, replacing any earlier flag.
        flags.put(field, Boolean.FALSE);
    }

    void reset() {
        title = "";
        album = "";
        artist = "";
        entries.clear();
        flags.clear();
        trackNumber = 0;
        path = "";
    }

    void copyFrom(MediaMetadata other)
    {
        title = other.title;
        entries.clear();
        // The map is copied, but the ArrayList values are the same objects as in other, so
        // changing a list changes it in both.
        entries = MiscUtils.TypeCast.cast(new HashMap<String, ArrayList<String>>(other.entries));
        flags.clear();
        flags = MiscUtils.TypeCast.cast(new HashMap<String, Boolean>(other.flags));
        album = other.album;
        artist = other.artist;
        trackNumber = other.trackNumber;
        path = other.path;
    }
}
