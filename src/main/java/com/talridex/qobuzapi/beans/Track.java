/*
 * Gson-mapped bean for one track, listed in Tracks pages. It holds its embedded Album summary, its
 * performer and composer, and its audio limits. Primitive fields keep 0 or false when a key is
 * absent or null.
 */
package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Track {

    @Expose
    public String version;
    @Expose
    public long favorited_at;
    @Expose
    public String work;
    @Expose
    public int track_number;
    /**
     * A float here, while the embedded Album holds its bit depth and sampling rate as doubles.
     */
    @Expose
    public float maximum_bit_depth;
    @Expose
    public String playlist_track_id;
    @Expose
    @SerializedName("performer")
    public Performer performer;
    @Expose
    public String title;
    @Expose
    public String id;
    @Expose
    @SerializedName("album")
    public Album album;
    @Expose
    public boolean downloadable;
    @Expose
    public long purchasable_at;
    @Expose
    public boolean previewable;
    @Expose
    public boolean hires;
    @Expose
    public long streamable_at;
    @Expose
    public boolean streamable;
    @Expose
    public int duration;
    @Expose
    public float maximum_sampling_rate;
    /**
     * Flat text, separate from the structured performer object above.
     */
    @Expose
    public String performers;
    @Expose
    public boolean sampleable;
    @Expose
    @SerializedName("composer")
    public Composer composer;
    @Expose
    public int media_number;

    @Expose
    public String copyright;

    @Expose
    public boolean displayable;

    @Expose
    public boolean purchasable;

    /**
     * A non-static inner class, so creating one needs an enclosing Track; it holds only name and
     * id.
     */
    public class Performer {
        @Expose
        public String name;
        @Expose
        public String id;
    }
}
