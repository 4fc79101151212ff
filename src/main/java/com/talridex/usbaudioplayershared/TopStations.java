/*
 * Maps an XML document whose root holds an optional station list element onto a Serializable
 * object; stationlist stays null when that element is absent.
 */
package com.talridex.usbaudioplayershared;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class TopStations implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(required=false,type=ShoutcastStationlist.class)
    public ShoutcastStationlist stationlist;

}
