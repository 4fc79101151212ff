/*
 * Gson-mapped page of Genre items with limit, offset and total; items stays null when its key is
 * missing.
 */
package com.talridex.qobuzapi.beans;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Genres {
    @Expose
    public int limit;
    @Expose
    @SerializedName("items")
    public List<Genre> items;
    @Expose
    public int offset;
    @Expose
    public int total;
}
