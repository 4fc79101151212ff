/*
 * Stand-in for sardine-android, an OkHttp WebDAV client that no reachable registry serves (the
 * Apache HttpClient Sardine on Maven Central can't run on Android: the platform's own
 * org.apache.http classes come first). Only what the app calls: list a folder, test and fetch a
 * file, with a user name and password.
 */
package com.thegrizzlylabs.sardineandroid;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Sardine {
    /** Answers the server's basic authentication challenge with these. */
    void setCredentials(String username, String password);

    /** The folder at url and its direct children (PROPFIND, depth 1). */
    List<DavResource> list(String url) throws IOException;

    /** Whether url names something on the server (HEAD). */
    boolean exists(String url) throws IOException;

    /** The content of the file at url; the caller closes it. */
    InputStream get(String url) throws IOException;
}
