/*
 * Handles the reply to a request that creates a named playlist. The fields keep the name, activity
 * and selected tracks, because ExistingPlaylistCallback reads them later to find the new playlist
 * and add the tracks to it.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;

import java.util.ArrayList;

class CreatePlaylistCallback implements retrofit2.Callback<Void> {
  final TidalDatabase tidalDatabase;
     final String playlistName;
    final Activity activity;
    final ArrayList selectedTracks;

    CreatePlaylistCallback(TidalDatabase tidalDatabase, String name, Activity activity, ArrayList selectedTracks) {
        this.tidalDatabase = tidalDatabase;
        this.playlistName = name;
        this.activity = activity;
        this.selectedTracks = selectedTracks;
    }

    @Override
    public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
        try {
            if (response.isSuccessful())
            {
              // retrieve playlist ID of newly created playlist
              tidalDatabase.fetchMyPlaylists(new ExistingPlaylistCallback(this), 0, 0, -1, false, "NAME", "ASC");
            } else {
                Logger.logError("Failed to TIDAL createPlayList" + response.message());
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in TIDAL createPlayList " + e);
        }
    }

    @Override
    public void onFailure(retrofit2.Call<Void> call, Throwable t) {
        Logger.logError("TIDAL createPlayList onFailure : " + call);
    }
}
