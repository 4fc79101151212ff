package com.talridex.usbaudioplayershared;

/**
 * Playback messages of MediaPlaybackService; each is the string in R.
 */
public final class StringRes {
    public static final int dsdLgAndroid10Message = R.string.dsdLgAndroid10Message;
    public static final int playbackFailedMessage = R.string.playbackFailedMessage;
    public static final int retryingPlayback = R.string.retryingPlayback;
}
