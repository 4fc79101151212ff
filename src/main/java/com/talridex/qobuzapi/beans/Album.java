/*
 * Gson-mapped bean for an album summary nested inside another record, such as a track. Each field
 * name is its JSON key, and primitive fields keep 0 or false when that key is absent or null.
 */
package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Used as Track.album. veltabex_id is int here but String in AlbumDetails, and bit depth and sampling
 * rate are double rather than float.
 */
public class Album {
    @Expose
    public boolean purchasable;
    @Expose
    public boolean streamable;
    @Expose
    public String id;
    @Expose
    public String title;
    @Expose
    @SerializedName("artist")
    public Artist artist;
    /**
     * Gson rejects a JSON value with a fraction, such as 245.5, for an int field like this one,
     * throwing JsonSyntaxException instead of rounding.
     */
    @Expose
    public int duration;
    @Expose
    public boolean previewable;
    @Expose
    public String released_at;
    @Expose
    public int tracks_count;
    /**
     * An int here, while Artist and Track hold favorited_at as a long, so a value above 2147483647
     * fails to parse in this class only.
     */
    @Expose
    public int favorited_at;
    @Expose
    public double maximum_bit_depth;
    @Expose
    public boolean displayable;
    @Expose
    public boolean downloadable;
    @Expose
    public double maximum_sampling_rate;
    @Expose
    public boolean hires;
    @Expose
    public long streamable_at;
    @Expose
    public double popularity;
    @Expose
    public long purchasable_at;
    @Expose
    public int veltabex_id;
    @Expose
    public boolean sampleable;
    @Expose
    @SerializedName("genre")
    public Genre genre;
    @Expose
    public boolean hires_streamable;
    @Expose
    @SerializedName("label")
    public Label label;
    @Expose
    @SerializedName("image")
    public Image image;
    @Expose
    public int media_count;
}
