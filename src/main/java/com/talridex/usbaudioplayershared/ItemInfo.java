package com.talridex.usbaudioplayershared;

/**
 * Display record for one entry. displayName stays null until it is assigned.
 */
public class ItemInfo {
    public String displayName; // Name of this item
    public String path; // Path associated with this item
    /**
     * Defaults to empty rather than null.
     */
    public String description = ""; // Description of this item

    /**
     * Constructor: create ItemInfo from a path
     *
     * @param path Path string associated with this item
     */
    public ItemInfo(String path) {
        this.path = path; // Initialize the path
    }

}
