package com.talridex.usbaudioplayershared;

/**
 * One line of lyrics and the playback position, in ms, at which it is sung.
 */
public class LrcLine {
    public final long time;
    public final String text;

    public LrcLine(long time, String text) {
        this.time = time;
        this.text = text;
    }
}
