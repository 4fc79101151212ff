package com.talridex.qobuzapi.beans;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlbumDetails {
    @Expose
    public boolean purchasable;
    @Expose
    public boolean streamable;
    @Expose
    public String catchline;
    @Expose
    public String id;
    @Expose
    public int media_count;
    @Expose
    public String title;
    @Expose
    public boolean hires;
    @Expose
    @SerializedName("artist")
    public Artist artist;
    @Expose
    public int duration;
    @Expose
    public long created_at;
    @Expose
    public boolean previewable;
    @Expose
    public String released_at;
    @Expose
    public int tracks_count;
    @Expose
    public float maximum_bit_depth;
    /**
     * Because this is a String, Gson also accepts a JSON number here and keeps its digits as text.
     */
    @Expose
    public String veltabex_id;
    @Expose
    public boolean displayable;
    @Expose
    public boolean downloadable;
    @Expose
    public float maximum_sampling_rate;

    @Expose
    public long streamable_at;
    @Expose
    public boolean sampleable;
    @Expose
    @SerializedName("composer")
    public Composer composer;

    @Expose
    @SerializedName("label")
    public Label label;
    @Expose
    public float product_sales_factors_monthly;
    @Expose
    public float product_sales_factors_yearly;
    @Expose
    @SerializedName("image")
    public Image image;
    @Expose
    public String slug;
    @Expose
    public String url;
    @Expose
    public String relative_url;
    @Expose
    public String copyright;
    @Expose
    public String maximum_technical_specifications;
    @Expose
    public String product_url;
    @Expose
    public long purchasable_at;
    /**
     * A plain array rather than a List; Gson fills it from a JSON array of strings.
     */
    @Expose
    public String[] genres_list;
    @Expose
    public float product_sales_factors_weekly;
    @Expose
    public float popularity;

    /**
     * Object and list fields such as goodies, articles and tracks stay null when their key is
     * missing, so check them before reading their entries.
     */
    @Expose
    @SerializedName("goodies")
    public List<Goodies> goodies;
    @Expose
    @SerializedName("articles")
    public List<Articles> articles;
    @Expose
    @SerializedName("genre")
    public Genre genre;


    @Expose
    @SerializedName("tracks")
    public  Tracks tracks;
}
