package com.talridex.qobuzapi.beans;

import r3.a_2;

/**
 * Element type of AlbumDetails.articles; price is a float beside a separate currency string.
 */
public class Articles {
    @a_2
    public String id;
    @a_2
    public float price;
    @a_2
    public String description;
    @a_2
    public String currency;
    @a_2
    public String url;
    @a_2
    public String type;
    @a_2
    public String label;
}
