package com.talridex.qobuzapi.beans;

import r3.a_2;

/**
 * Shared by Album, AlbumDetails, Artist and ArtistDetails, with one String per size.
 */
public class Image {
    @a_2
    public String small;
    @a_2
    public String thumbnail;
    @a_2
    public String large;
    @a_2
    public String back;
    @a_2
    public String medium;
    @a_2
    public String mega;
    @a_2
    public String extralarge;
}
