/*
 * Decides how to add the selected tracks to an existing playlist once its track IDs are known. If
 * none of the selected tracks is already in it, the tracks are added directly; otherwise
 * askAddTracksToPlaylist is called instead. The playlist is found again through selectedIndex - 1,
 * which skips the new-playlist entry at label 0.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

class PlaylistTracksCallback extends ResultCallback<String> {
  final PlaylistItemClickListener itemClickListener;
    final int selectedIndex;

    PlaylistTracksCallback(PlaylistItemClickListener itemClickListener, int selectedIndex) {
       this.itemClickListener = itemClickListener;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onResult(ArrayList<String> trackIDs) {
        // Check if there is a track ID in our item list
        boolean foundASelectedTrackID = false;
        // selectedTracks is cast to a list of MediaQueue.QueueItem, so its elements must be of
        // that type. The break leaves only the inner loop, and the flag, once true, stays true.
        for (MediaQueue.QueueItem item : (ArrayList<MediaQueue.QueueItem>) itemClickListener.picker.selectedTracks) {
            for (String trackID : trackIDs) {
                if (item.trackInfo.getID().contentEquals(trackID)) {
                    foundASelectedTrackID = true;
                    break;
                }
            }
        }

        // Depending on whether items already exist in the playlist
        if (!foundASelectedTrackID) {
           itemClickListener.picker.tidalDatabase.addTracksToPlayList(itemClickListener.picker.activity, ((ESDPlayList) itemClickListener.playlists.get(selectedIndex - 1)).getID(), itemClickListener.picker.selectedTracks);
        } else {
           itemClickListener.picker.tidalDatabase.askAddTracksToPlaylist(itemClickListener.picker.activity, ((ESDPlayList) itemClickListener.playlists.get(selectedIndex - 1)).getID(), itemClickListener.picker.selectedTracks);
        }
    }
}
