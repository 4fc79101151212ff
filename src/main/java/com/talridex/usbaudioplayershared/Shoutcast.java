/*
 * Simple XML mapping for a response envelope with required statusCode and statusText and an
 * optional data element that may hold a ShoutcastStationlist, which enqueQueryNow unwraps.
 */
package com.talridex.usbaudioplayershared;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Shoutcast implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Data implements Serializable{
        private static final long serialVersionUID = 1L;
        @Element(required=false, type=ShoutcastStationlist.class) public ShoutcastStationlist stationlist;
    }

    @Element public String statusCode;
    @Element public String statusText;
    @Element(required=false) public Data data;
}
