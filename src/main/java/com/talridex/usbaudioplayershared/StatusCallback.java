/*
 * Interface with two callbacks: onStatus receives a status string and onComplete takes no
 * arguments.
 */
package com.talridex.usbaudioplayershared;

public interface StatusCallback {
    void onStatus(String status);
    void onComplete();
}
