/*
 * Callback pair that signals whether playback became ready or failed.
 */
package com.talridex.usbaudioplayershared;

public interface PlaybackListener {
    void onReady();

    void onFailure();
}
