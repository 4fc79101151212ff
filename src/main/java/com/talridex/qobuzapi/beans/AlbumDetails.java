package com.talridex.qobuzapi.beans;

import java.util.List;

import r3.a_2;
import r3.c_2;

/**
 * Full album record. Beyond Album it adds tracks, goodies, articles, composer, sales factors and
 * URLs.
 */
public class AlbumDetails {
    @a_2
    public boolean purchasable;
    @a_2
    public boolean streamable;
    @a_2
    public String catchline;
    @a_2
    public String id;
    @a_2
    public int media_count;
    @a_2
    public String title;
    @a_2
    public boolean hires;
    @a_2
    @c_2("artist")
    public Artist artist;
    @a_2
    public int duration;
    @a_2
    public long created_at;
    @a_2
    public boolean previewable;
    @a_2
    public String released_at;
    @a_2
    public int tracks_count;
    @a_2
    public float maximum_bit_depth;
    /**
     * This is a String here but an int in Album, so code copying between the two must convert it.
     */
    @a_2
    public String veltabex_id;
    @a_2
    public boolean displayable;
    @a_2
    public boolean downloadable;
    @a_2
    public float maximum_sampling_rate;

    @a_2
    public long streamable_at;
    @a_2
    public boolean sampleable;
    @a_2
    @c_2("composer")
    public Composer composer;

    @a_2
    @c_2("label")
    public Label label;
    @a_2
    public float product_sales_factors_monthly;
    @a_2
    public float product_sales_factors_yearly;
    @a_2
    @c_2("image")
    public Image image;
    @a_2
    public String slug;
    @a_2
    public String url;
    @a_2
    public String relative_url;
    @a_2
    public String copyright;
    @a_2
    public String maximum_technical_specifications;
    @a_2
    public String product_url;
    @a_2
    public long purchasable_at;
    /**
     * A String array kept alongside the single genre object below.
     */
    @a_2
    public String[] genres_list;
    @a_2
    public float product_sales_factors_weekly;
    @a_2
    public float popularity;

    @a_2
    @c_2("goodies")
    public List<Goodies> goodies;
    @a_2
    @c_2("articles")
    public List<Articles> articles;
    @a_2
    @c_2("genre")
    public Genre genre;


    /**
     * Tracks page with its own total, limit and offset, separate from tracks_count above.
     */
    @a_2
    @c_2("tracks")
    public  Tracks tracks;
}
