package com.talridex.qobuzapi.beans;

import java.util.List;

import r3.a_2;

/**
 * One page of Artist entries with limit, offset and total counters.
 */
public class Artists {
    @a_2
    public int limit;
    @a_2
    public List<Artist> items;
    @a_2
    public int offset;
    @a_2
    public int total;
}
