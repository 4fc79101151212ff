/*
 * Receives one artist's album list during gatherTracksOfArtists and holds the chain's shared
 * state: the growing track list, provider, callbacks and the artist index. Its onResult appends
 * the tracks of all those albums in order, then an ArtistStepCallback built on it continues with
 * index + 1.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;

import com.talridex.usbplayernative.ESDAlbum;

import java.util.ArrayList;
import java.util.List;

class ArtistTracksGatherer extends ResultCallback<ESDAlbum> {
    final ArrayList tracks;
    final Activity activity;
    final LibraryProvider dataSource;
    final int index;
    final ArrayList extraList;
    final ResultCallback onSuccess;
    final ResultCallback onFailure;
    final List artists;

    ArtistTracksGatherer(ArrayList tracks, Activity activity, LibraryProvider dataSource, int index, ArrayList extraList, ResultCallback onSuccess, ResultCallback onFailure, List artists) {
        this.tracks = tracks;
        this.activity = activity;
        this.dataSource = dataSource;
        this.index = index;
        this.extraList = extraList;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.artists = artists;
    }
    @Override
    public void onResult(ArrayList<ESDAlbum> albums) {
        try {

            // Now gather all tracks of the albums of this artist
            ArtistListAdapter.gatherTracksOfAlbums(0, tracks, activity, dataSource, albums, new ArtistStepCallback(this));

        } catch (Exception ex) {
            // A failure is shown in a dialog, and from here the chain does not move on to the next
            // artist.
            ErrorReporter.showExceptionDialog(activity, "in onSuccess gatherTracksOfArtists", ex, true);
        }

    }
}
