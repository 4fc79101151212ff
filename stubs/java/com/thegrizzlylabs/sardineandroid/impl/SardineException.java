/*
 * Stand-in for sardine-android's SardineException (see Sardine): a request that the server
 * answered with an error status.
 */
package com.thegrizzlylabs.sardineandroid.impl;

import java.io.IOException;

public class SardineException extends IOException {
    private final int statusCode;

    public SardineException(String message, int statusCode) {
        super(message + " (" + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
