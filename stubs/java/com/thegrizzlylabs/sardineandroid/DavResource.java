/*
 * Stand-in for sardine-android's DavResource (see Sardine): one entry of a folder listing.
 */
package com.thegrizzlylabs.sardineandroid;

import java.util.Date;

public class DavResource {
    private final String path;
    private final boolean directory;
    private final Long contentLength;
    private final Date modified;

    public DavResource(String path, boolean directory, Long contentLength, Date modified) {
        this.path = path;
        this.directory = directory;
        this.contentLength = contentLength;
        this.modified = modified;
    }

    /** The decoded path on the server, e.g. "/dav/Album/" for a folder. */
    public String getPath() {
        return path;
    }

    /** The last segment of the path, without a trailing slash. */
    public String getName() {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public boolean isDirectory() {
        return directory;
    }

    /** Size in bytes, -1 when the server gave none. */
    public Long getContentLength() {
        return contentLength;
    }

    /** Last modification, null when the server gave none. */
    public Date getModified() {
        return modified;
    }
}
