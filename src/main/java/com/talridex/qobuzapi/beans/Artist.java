/*
 * Gson-mapped artist summary, nested in Album and AlbumDetails and listed in Artists; favorited_at
 * is a long here.
 */
package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;

public class Artist {
    @Expose
    public long favorited_at;
    @Expose
    public int albums_count;
    @Expose
    public String picture;
    @Expose
    public Image image;
    @Expose
    public String id;
    @Expose
    public String slug;
    @Expose
    public String name;


}
