package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;

/**
 * Composer of a Track or AlbumDetails.
 */
public class Composer {
    @Expose
    public String name;
}
