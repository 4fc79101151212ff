package com.talridex.usbaudioplayerprotrial;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone's AudioTrack for 16-bit and float samples, registered in robolectric.properties in place
 * of Robolectric's own shadow, which takes byte writes only: its short[] and float[] writes
 * returned 0, so AudioPlayer's write loop logged a short write on every pass and the silence
 * track's loop spun. As on a phone, a write takes all the samples, and a blocking one returns when
 * the hardware would have played them (frames / sample rate).
 */
@Implements(AudioTrack.class)
public class PhoneAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
        return played(size, isBlocking);
    }

    @Implementation
    protected int native_write_float(float[] data, int offset, int size, int format, boolean isBlocking) {
        return played(size, isBlocking);
    }

    private int played(int samples, boolean isBlocking) {
        if (isBlocking) {
            long frames = samples / Math.max(track.getChannelCount(), 1);
            try {
                Thread.sleep(frames * 1000 / Math.max(track.getSampleRate(), 1));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return samples;
    }
}
