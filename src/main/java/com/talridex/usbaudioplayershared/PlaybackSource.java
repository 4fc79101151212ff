package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

/**
 * Holds a name, string entries set by index and a MediaMetadata target.
 */
interface PlaybackSource {

    // Write functions
    void setEntry(int index, String entry);
    void setName(String name);
    void setTarget(MediaMetadata target);

    // Read functions
    int getCount();
    MediaMetadata getTarget();
    ArrayList<String> getNames();
    String getName();
}
