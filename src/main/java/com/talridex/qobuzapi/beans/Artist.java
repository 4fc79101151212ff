package com.talridex.qobuzapi.beans;

import r3.a_2;

/**
 * Shared by Album, AlbumDetails and Artists. favorited_at is long here but int in Album.
 */
public class Artist {
    @a_2
    public long favorited_at;
    @a_2
    public int albums_count;
    @a_2
    public String picture;
    @a_2
    public Image image;
    @a_2
    public String id;
    @a_2
    public String slug;
    @a_2
    public String name;


}
