/*
 * Gson-mapped biography of ArtistDetails, holding content and summary strings.
 */
package com.talridex.qobuzapi.beans;

import com.google.gson.annotations.Expose;

public class Biography {
    @Expose
    public String content;
    @Expose
    public String summary;
}
