/*
 * Handles a tap in the playlist chooser dialog. Row 0, when its text is the new-playlist label,
 * opens a name prompt filtered by FileNameInputFilter, and NewPlaylistCallback receives the typed
 * name. Any other row i maps to playlists[i - 1], because names has one extra leading entry, and
 * the fetch callback's tracks are added to that playlist's ID. Exceptions are shown in a dialog.
 */
package com.talridex.usbaudioplayershared;

import android.content.DialogInterface;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

class PlaylistChoiceListener implements DialogInterface.OnClickListener
{

    PlaylistChoiceListener(PlaylistFetchCallback puller, ArrayList<String> menuItems, ArrayList<ESDPlayList> playlists) {
        this.fetchCallback = puller;
        this.names = menuItems;
        this.playlists = playlists;
    }
    final PlaylistFetchCallback fetchCallback;
    final ArrayList names;
    final ArrayList<ESDPlayList> playlists;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            if (i >= 0 && i < names.size()) {
                String selection = (String) names.get(i);
                // Matched by position as well as text, so a playlist titled exactly like the
                // new-playlist entry is still treated as a playlist.
                if (i == 0 && selection.compareTo(fetchCallback.activity.getString(StringIds.newPlaylistOption)) == 0) {
                    ErrorReporter.showTextInputDialog(fetchCallback.activity.getString(StringIds.playlistNamePrompt), "", fetchCallback.activity, new NewPlaylistCallback(PlaylistChoiceListener.this), new FileNameInputFilter());
                } else {
                    // For example, tapping row 3 selects playlists.get(2). The bounds check
                    // ignores taps when playlists is null or too short, and a row 0 whose text
                    // does not match the label gives -1 and does nothing.
                    if (playlists != null && (i - 1) >= 0 && (i - 1) < playlists.size())
                        fetchCallback.manager.addTracksToPlaylist(fetchCallback.activity, playlists.get(i - 1).getID(), fetchCallback.trackList);
                }
            }
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(fetchCallback.activity, "Veltabex askToAddToPlayList", ex, true);
        }
    }
}
