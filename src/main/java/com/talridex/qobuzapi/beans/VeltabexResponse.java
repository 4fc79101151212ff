package com.talridex.qobuzapi.beans;

import r3.a_2;
import r3.c_2;

/**
 * Top-level holder with one field per result type: playlists, tracks, artists, albums and genres.
 */
public class VeltabexResponse {
    @a_2
    @c_2("playlists")
    public VeltabexPlaylist playlists;

    @a_2
    @c_2("tracks")
    public Tracks tracks;

    @a_2
    @c_2("artists")
    public Artists artists;

    @a_2
    @c_2("albums")
    public Albums albums;

    @a_2
    @c_2("genres")
    public Genres genres;
}
