package com.talridex.qobuzapi.beans;

import r3.a_2;

/**
 * Element type of AlbumDetails.goodies; id and file_format_id are ints, not Strings.
 */
public class Goodies {
    @a_2
    public String name;
    @a_2
    public String description;
    @a_2
    public int id;
    @a_2
    public String original_url;
    @a_2
    public int file_format_id;
    @a_2
    public String url;

}
