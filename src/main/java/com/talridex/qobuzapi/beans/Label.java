package com.talridex.qobuzapi.beans;

import r3.a_2;

/**
 * id is a String while supplier_id is an int.
 */
public class Label {
    @a_2
    public String id;
    @a_2
    public String name;
    @a_2
    public int albums_count;
    @a_2
    public String slug;
    @a_2
    public int supplier_id;
}
