package com.talridex.qobuzapi.beans;

import java.util.List;

import r3.a_2;
import r3.c_2;

/**
 * One page of playlists; entries use the inner Items type.
 */
public class VeltabexPlaylist {
    @a_2
    public int total;
    @a_2
    public int limit;
    @a_2
    public int offset;

    @a_2
    @c_2("items")
    public List<Items> items;

    /**
     * Non-static inner class, so every Items instance is bound to an enclosing VeltabexPlaylist. Its
     * constructor takes that outer instance as a hidden parameter.
     */
    public class Items {
        @a_2
        public String description;
        @a_2
        public String[] images150;
        /**
         * Package-private, unlike the other fields, so it is visible only inside this package.
         */
        @a_2
        boolean is_collaborative;
        @a_2
        boolean is_public;
        @a_2
        public long duration;
        @a_2
        public String id;
        @a_2
        public int users_count;
        @a_2
        public String[] images;
        @a_2
        public String name;
        @a_2
        @c_2("owner")
        public Owner owner;
        @a_2
        public long updated_at;
        @a_2
        public String[] images300;
        @a_2
        public long created_at;
        @a_2
        public int position;
        @a_2
        @c_2("genres")
        public List<Genre> genres;
    }
}
