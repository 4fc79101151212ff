/*
 * Gson-mapped entry of AlbumDetails.goodies, where id and file_format_id are ints and the rest are
 * strings.
 */
package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;

public class Goodies {
    @Expose
    public String name;
    @Expose
    public String description;
    @Expose
    public int id;
    @Expose
    public String original_url;
    @Expose
    public int file_format_id;
    @Expose
    public String url;

}
