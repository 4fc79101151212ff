package com.talridex.qobuzapi.beans;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Page of Album items, nested in ArtistDetails and VeltabexResponse; laid out like Tracks.
 */
public class Albums {
    @Expose
    public int total;
    @Expose
    @SerializedName("items")
    public List<Album> items;
    @Expose
    public int limit;
    @Expose
    public int offset;
}
