package com.talridex.qobuzapi.beans;

import java.util.List;

import r3.a_2;
import r3.c_2;

/**
 * Page of Genre entries, laid out like Tracks and Artists.
 */
public class Genres {
    @a_2
    public int limit;
    @a_2
    @c_2("items")
    public List<Genre> items;
    @a_2
    public int offset;
    @a_2
    public int total;
}
