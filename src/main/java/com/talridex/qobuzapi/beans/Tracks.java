package com.talridex.qobuzapi.beans;

import java.util.List;

import r3.a_2;
import r3.c_2;

/**
 * Page of Track items, nested in both AlbumDetails and VeltabexResponse.
 */
public class Tracks {
    @a_2
    public int total;
    @a_2
    @c_2("items")
    public List<Track> items;
    @a_2
    public int limit;
    @a_2
    public int offset;
}
