/*
 * Simple XML model of a station-list reply: an optional tunein element holding base paths used to
 * build tune-in URLs, and an inline sequence of station elements. Every attribute and element is
 * declared with required=false, so absent ones leave fields null. ShoutcastDatabase checks the
 * string fields with isNotBlank and dereferences tunein and the list inside guarded callbacks.
 * Each class is Serializable with a fixed serialVersionUID.
 */
package com.talridex.usbaudioplayershared;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class ShoutcastStationlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Tunein implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * ShoutcastDatabase appends this base to its tuning host, followed by "?id=" and the
         * station id.
         */
        @Attribute(required = false)
        public String base;
        @Attribute(required = false, name="base-m3u")
        public String base_m3u;
        @Attribute(required = false, name="base-xspf")
        public String base_xspf;
    }

    public static class Station implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The value is parsed as an int bitrate by ShoutcastDatabase after trimming, so it must
         * hold digits when present.
         */
        @Attribute(required = false)
        public String br;
        @Attribute(required = false)
        public String cst;
        @Attribute(required = false)
        public String ct;
        @Attribute(required = false)
        public String genre;
        @Attribute(required = false)
        public String genre2;
        @Attribute(required = false)
        public String genre3;
        @Attribute(required = false)
        public String genre4;
        @Attribute(required = false)
        public String genre5;
        @Attribute(required = false)
        public String id;
        @Attribute(required = false)
        public String lc;
        @Attribute(required = false)
        public String logo;
        @Attribute(required = false)
        public String ml;
        @Attribute(required = false)
        public String mt;
        @Attribute(required = false)
        public String name;
    }

    /**
     * inline=true reads station elements directly under the root without a wrapper element. When
     * none are present the list stays null, and fillESDTrackInfoWithOptions returns an empty
     * result.
     */
    @ElementList(inline=true, required=false, type=Station.class) public List<Station> station;
    @Element(required=false) public Tunein tunein;
}
