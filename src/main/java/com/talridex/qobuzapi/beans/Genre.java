/*
 * Gson-mapped genre, where every field, id included, is read as a string.
 */
package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;

public class Genre {
    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    public String slug;
    @Expose
    public String color;
}
