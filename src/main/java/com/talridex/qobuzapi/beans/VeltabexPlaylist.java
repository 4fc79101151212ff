/*
 * Gson-mapped page of playlists, where total, limit and offset describe the page and items holds
 * its entries. Each entry carries its owner, image arrays in three sizes, timestamps, position and
 * genres.
 */
package com.talridex.qobuzapi.beans;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VeltabexPlaylist {
    @Expose
    public int total;
    @Expose
    public int limit;
    @Expose
    public int offset;

    @Expose
    @SerializedName("items")
    public List<Items> items;

    /**
     * Non-static inner class, so every Items instance is bound to an enclosing VeltabexPlaylist. Its
     * constructor takes that outer instance as a hidden parameter.
     */
    public class Items {
        @Expose
        public String description;
        /**
         * images, images150 and images300 are separate arrays, and any of them stays null when its
         * key is absent.
         */
        @Expose
        public String[] images150;
        /**
         * is_collaborative and is_public lack the public modifier, so only code in this package
         * can read them, though Gson still fills them by reflection.
         */
        @Expose
        boolean is_collaborative;
        @Expose
        boolean is_public;
        @Expose
        public long duration;
        @Expose
        public String id;
        @Expose
        public int users_count;
        @Expose
        public String[] images;
        @Expose
        public String name;
        @Expose
        @SerializedName("owner")
        public Owner owner;
        @Expose
        public long updated_at;
        @Expose
        public String[] images300;
        @Expose
        public long created_at;
        @Expose
        public int position;
        @Expose
        @SerializedName("genres")
        public List<Genre> genres;
    }
}
