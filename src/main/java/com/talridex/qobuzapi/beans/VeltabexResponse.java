/*
 * Gson-mapped top-level response holding pages of playlists, tracks, artists, albums and genres;
 * any section absent from the JSON stays null.
 */
package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VeltabexResponse {
    @Expose
    @SerializedName("playlists")
    public VeltabexPlaylist playlists;

    @Expose
    @SerializedName("tracks")
    public Tracks tracks;

    @Expose
    @SerializedName("artists")
    public Artists artists;

    @Expose
    @SerializedName("albums")
    public Albums albums;

    @Expose
    @SerializedName("genres")
    public Genres genres;
}
