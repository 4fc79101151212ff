/*
 * Gson-mapped page of Artist items with limit, offset and total, read from
 * VeltabexResponse.artists.
 */
package com.talridex.qobuzapi.beans;

import java.util.List;

import com.google.gson.annotations.Expose;

public class Artists {
    @Expose
    public int limit;
    @Expose
    public List<Artist> items;
    @Expose
    public int offset;
    @Expose
    public int total;
}
