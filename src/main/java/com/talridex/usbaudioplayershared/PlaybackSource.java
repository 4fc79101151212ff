package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

/**
 * Shared-element transition state of a page: the selected row and its key, the shared element
 * names and the MediaMetadata target.
 */
interface PlaybackSource {

    // Write functions
    void setSelection(int index, String entry);
    void addSharedElementName(String name);
    void setTarget(MediaMetadata target);

    // Read functions
    int getSelectedPosition();
    MediaMetadata getTarget();
    ArrayList<String> getSharedElementNames();
    String getSelectionKey();
}
