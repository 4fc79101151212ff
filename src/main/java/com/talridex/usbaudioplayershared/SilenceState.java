package com.talridex.usbaudioplayershared;

/**
 * Process-wide switch read by AudioPlayer's silence loop: while suspended, no silence is written.
 */
public class SilenceState
{
    public static final SilenceState INSTANCE = new SilenceState();

    private volatile boolean suspended = false;

    public boolean isSuspended() {
        return suspended;
    }
}
