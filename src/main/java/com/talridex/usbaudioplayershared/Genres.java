/*
 * Simple XML model for a genre list: the root holds inline Genre entries, each with optional name
 * and count attributes, both kept as strings.
 */
package com.talridex.usbaudioplayershared;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Genres {
    @ElementList(required = false, inline = true, type = Genre.class)
    public List<Genre> genresList;

    static public class Genre {
        @Attribute(required = false)
        public String name;

        @Attribute(required = false)
        public String count;

        public Genre() {
        }

    }
}
