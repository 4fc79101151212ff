/*
 * Gson-mapped set of image strings, one per size name; any size missing from the JSON stays null.
 */
package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;

public class Image {
    @Expose
    public String small;
    @Expose
    public String thumbnail;
    @Expose
    public String large;
    @Expose
    public String back;
    @Expose
    public String medium;
    @Expose
    public String mega;
    @Expose
    public String extralarge;
}
