package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Playlist answer with its tracks extra: one page of the playlist's tracks.
 */
public class PlaylistTracks {
    @Expose
    @SerializedName("tracks")
    public Tracks tracks;
}
