package com.talridex.qobuzapi.beans;

import java.util.List;

import r3.a_2;
import r3.c_2;

/**
 * Full artist record. albums_as_primary_composer_count is a String while the artist count is an
 * int.
 */
public class ArtistDetails {
    @a_2
    public String picture;

    @a_2
    @c_2("biography")
    public Biography biography;

    @a_2
    @c_2("image")
    public Image image;

    @a_2
    public String slug;

    @a_2
    public String name;

    @a_2
    public int albums_as_primary_artist_count;

    @a_2
    public int albums_count;

    @a_2
    public String albums_as_primary_composer_count;

    @a_2
    public String id;

    /**
     * Integer ids, while id fields elsewhere are Strings.
     */
    @a_2
    @c_2("similar_artist_ids")
    public List<Integer> similar_artist_ids;

    @a_2
    @c_2("albums")
    public Albums albums;
}
