/*
 * Advances the per-artist chain: once one artist's album tracks are gathered, it calls
 * gatherTracksOfArtists for the next artist using the state held in its ArtistTracksGatherer.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class ArtistStepCallback extends ResultCallback<MediaQueue.QueueItem> {
    final ArtistTracksGatherer gatherer;

    ArtistStepCallback(ArtistTracksGatherer gatherer) {
        this.gatherer = gatherer;
    }

    @Override
    public void onResult(ArrayList<MediaQueue.QueueItem> unused) {
        ArtistTracksGatherer g = gatherer;
        ArtistListAdapter.gatherTracksOfArtists(g.index + 1, g.tracks, g.extraList, g.onSuccess, g.onFailure, g.activity, g.dataSource, g.artists);
    }
}
