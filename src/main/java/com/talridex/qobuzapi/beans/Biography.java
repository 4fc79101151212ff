package com.talridex.qobuzapi.beans;

import r3.a_2;

/**
 * Type of ArtistDetails.biography; content and summary are separate strings.
 */
public class Biography {
    @a_2
    public String content;
    @a_2
    public String summary;
}
