/*
 * Gson-mapped label, where id is a string while albums_count and supplier_id are ints.
 */
package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;

public class Label {
    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    public int albums_count;
    @Expose
    public String slug;
    @Expose
    public int supplier_id;
}
