package com.talridex.qobuzapi.beans;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Page of Track items, nested in both AlbumDetails and VeltabexResponse.
 */
public class Tracks {
    @Expose
    public int total;
    @Expose
    @SerializedName("items")
    public List<Track> items;
    @Expose
    public int limit;
    @Expose
    public int offset;
}
