/*
 * Gson-mapped bean for a full artist record: biography, image, album counts, similar-artist ids
 * and an Albums value.
 */
package com.talridex.qobuzapi.beans;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArtistDetails {
    @Expose
    public String picture;

    @Expose
    @SerializedName("biography")
    public Biography biography;

    @Expose
    @SerializedName("image")
    public Image image;

    @Expose
    public String slug;

    @Expose
    public String name;

    @Expose
    public int albums_as_primary_artist_count;

    @Expose
    public int albums_count;

    /**
     * A String while the other counts are int, so Gson accepts either a number or text here.
     */
    @Expose
    public String albums_as_primary_composer_count;

    @Expose
    public String id;

    /**
     * Gson boxes each id to Integer, and one fractional id makes the whole parse fail.
     */
    @Expose
    @SerializedName("similar_artist_ids")
    public List<Integer> similar_artist_ids;

    @Expose
    @SerializedName("albums")
    public Albums albums;
}
