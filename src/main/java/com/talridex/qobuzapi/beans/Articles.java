/*
 * Gson-mapped entry of AlbumDetails.articles, pairing a float price with its currency text and a
 * url.
 */
package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;

public class Articles {
    @Expose
    public String id;
    @Expose
    public float price;
    @Expose
    public String description;
    @Expose
    public String currency;
    @Expose
    public String url;
    @Expose
    public String type;
    @Expose
    public String label;
}
