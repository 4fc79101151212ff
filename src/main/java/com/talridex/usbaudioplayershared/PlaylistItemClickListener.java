/*
 * Reacts to a tap in the playlist picker dialog. The labels list mirrors the dialog items, with
 * the new-playlist entry at index 0, so playlist i sits at label i+1. A tap on that entry opens a
 * name prompt. A tap on an existing playlist first collects its track IDs, and
 * PlaylistTracksCallback then decides how to add the tracks.
 */
package com.talridex.usbaudioplayershared;

import android.content.DialogInterface;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

class PlaylistItemClickListener implements DialogInterface.OnClickListener {
  final PlaylistPickerCallback picker;
    final ArrayList labels;
    final ArrayList playlists;

    PlaylistItemClickListener(PlaylistPickerCallback picker, ArrayList labels, ArrayList playlists) {
       this.picker = picker;
        this.labels = labels;
        this.playlists = playlists;
    }

    @Override
    public void onClick(DialogInterface dialog, int selectedIndex) {
        // selectedIndex is the position of the tapped item


        try {
            if (selectedIndex >= 0 && selectedIndex < labels.size())
            {
                String selectedLabel = (String)labels.get(selectedIndex);
                // The choice is made by comparing label text, not index, so a playlist whose title
                // equals the new-playlist label also opens the name prompt.
                if (selectedLabel.compareTo(picker.activity.getString(StringResources.stringLowQ6)) == 0)
                {
                    ErrorReporter.showTextInputDialog(picker.activity.getString(StringResources.stringLowW2), "", picker.activity, new NewPlaylistNameCallback(this), new FileNameInputFilter());
                } else {
                    // existing playlist; label 0 is the new playlist entry
                    if (playlists != null && selectedIndex-1 >= 0 && selectedIndex-1 < playlists.size())
                    {
                        final ArrayList<String> trackIDs = new ArrayList<String>();
                       // trackIDs starts empty and is passed in to be filled; the tapped index is
                       // kept so the callback can find the same playlist again.
                       picker.tidalDatabase.collectPlaylistTrackIds(((ESDPlayList)playlists.get(selectedIndex - 1)).getID(), new PlaylistTracksCallback(this, selectedIndex), 0, 50, trackIDs);
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(picker.activity, "TIDAL askToAddToPlayList", e, true);
        }

    }
}
