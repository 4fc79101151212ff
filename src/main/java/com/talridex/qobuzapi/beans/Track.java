package com.talridex.qobuzapi.beans;

import r3.a_2;
import r3.c_2;

/**
 * Single track. album holds the Album summary, not AlbumDetails. performers is a plain String
 * beside the structured performer object.
 */
public class Track {

    @a_2
    public String version;
    @a_2
    public long favorited_at;
    @a_2
    public String work;
    @a_2
    public int track_number;
    @a_2
    public float maximum_bit_depth;
    @a_2
    public String playlist_track_id;
    @a_2
    @c_2("performer")
    public Performer performer;
    @a_2
    public String title;
    @a_2
    public String id;
    @a_2
    @c_2("album")
    public Album album;
    @a_2
    public boolean downloadable;
    @a_2
    public long purchasable_at;
    @a_2
    public boolean previewable;
    @a_2
    public boolean hires;
    @a_2
    public long streamable_at;
    @a_2
    public boolean streamable;
    @a_2
    public int duration;
    @a_2
    public float maximum_sampling_rate;
    @a_2
    public String performers;
    @a_2
    public boolean sampleable;
    @a_2
    @c_2("composer")
    public Composer composer;
    @a_2
    public int media_number;

    @a_2
    public String copyright;

    @a_2
    public boolean displayable;

    @a_2
    public boolean purchasable;

    /**
     * Non-static inner class, so each Performer is bound to an enclosing Track instance.
     */
    public class Performer {
        @a_2
        public String name;
        @a_2
        public String id;
    }
}
