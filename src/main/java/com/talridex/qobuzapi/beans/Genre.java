package com.talridex.qobuzapi.beans;

import r3.a_2;

/**
 * Shared by Album, AlbumDetails, Genres and playlist items; id is a String.
 */
public class Genre {
    @a_2
    public String id;
    @a_2
    public String name;
    @a_2
    public String slug;
    @a_2
    public String color;
}
