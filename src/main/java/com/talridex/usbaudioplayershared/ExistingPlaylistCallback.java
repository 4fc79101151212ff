/*
 * Second step of creating a playlist and filling it: scans the fetched playlists for the first
 * whose title equals the requested name and adds the selected tracks to it. compareTo == 0 is an
 * exact, case-sensitive match, and with duplicate titles the first in list order wins. If the list
 * is null or no title matches, it returns without adding or reporting anything.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

class ExistingPlaylistCallback extends ResultCallback<ESDPlayList> {
  final CreatePlaylistCallback createCallback;

    ExistingPlaylistCallback(CreatePlaylistCallback createCallback) {
       this.createCallback = createCallback;
    }

    @Override
    public void onResult(ArrayList<ESDPlayList> playLists) {
        try {
            if (playLists != null) {
                for (int i = 0; i < playLists.size(); i++) {
                    if (playLists.get(i).getTitle().compareTo(createCallback.playlistName) == 0) {
                       createCallback.tidalDatabase.addTracksToPlayList(createCallback.activity, playLists.get(i).getID(), createCallback.selectedTracks);
                        return;
                    }

                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(createCallback.activity, "TIDAL askToAddToPlayList3", e, true);
        }
    }
}
