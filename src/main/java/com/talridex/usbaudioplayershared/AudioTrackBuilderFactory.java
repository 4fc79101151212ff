/*
 * Creates a new AudioTrack.Builder on each call through one static method.
 */
package com.talridex.usbaudioplayershared;

import android.media.AudioTrack;

public final class AudioTrackBuilderFactory {

    public static AudioTrack.Builder createBuilder() {
        return new AudioTrack.Builder();
    }
}
