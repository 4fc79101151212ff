package com.talridex.qobuzapi.beans;

import r3.a_2;
import r3.c_2;

/**
 * Used as Track.album. veltabex_id is int here but String in AlbumDetails, and bit depth and sampling
 * rate are double rather than float.
 */
public class Album {
    @a_2
    public boolean purchasable;
    @a_2
    public boolean streamable;
    @a_2
    public String id;
    @a_2
    public String title;
    @a_2
    @c_2("artist")
    public Artist artist;
    @a_2
    public int duration;
    @a_2
    public boolean previewable;
    /**
     * released_at is a String, while the other time fields here (favorited_at, streamable_at,
     * purchasable_at) are numbers.
     */
    @a_2
    public String released_at;
    @a_2
    public int tracks_count;
    @a_2
    public int favorited_at;
    @a_2
    public double maximum_bit_depth;
    @a_2
    public boolean displayable;
    @a_2
    public boolean downloadable;
    @a_2
    public double maximum_sampling_rate;
    @a_2
    public boolean hires;
    @a_2
    public long streamable_at;
    @a_2
    public double popularity;
    @a_2
    public long purchasable_at;
    @a_2
    public int veltabex_id;
    @a_2
    public boolean sampleable;
    @a_2
    @c_2("genre")
    public Genre genre;
    @a_2
    public boolean hires_streamable;
    @a_2
    @c_2("label")
    public Label label;
    @a_2
    @c_2("image")
    public Image image;
    @a_2
    public int media_count;
}
