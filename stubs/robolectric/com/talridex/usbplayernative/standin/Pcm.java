/*
 * Stand-in for the native engine's decoders, not the real ones: it hands out a track's samples as
 * stereo 32-bit frames, read from the track's file or from its stream provider. Uncompressed files
 * (WAV, AIFF, AU) give their own samples, read with javax.sound.sampled; a format that needs a real
 * decoder (FLAC, MP3, DSD, ...) gives silence of the track's length. No sound is processed: no
 * resampling, volume or EQ.
 */
package com.talridex.usbplayernative.standin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

final class Pcm {
  private long track;
  private long frame = -1;
  private AudioInputStream in;
  private AudioFormat format;
  /** Peaks of the last frames handed out, 0..1, left and right. */
  volatile float peakLeft;
  volatile float peakRight;

  /**
   * Fills out with frames stereo frames (left, right, ...) of the track, from frame at on; reading
   * goes on where the last call ended while that is within slack frames of at.
   */
  synchronized void read(long trackPtr, Stream stream, long at, int[] out, int frames, long slack) {
    if (trackPtr != track || Math.abs(at - frame) > slack) {
      open(trackPtr, stream, at);
      frame = at;
    }
    int got = 0;
    if (in != null) {
      int size = format.getFrameSize();
      byte[] buf = new byte[frames * size];
      try {
        int n;
        while (got * size < buf.length && (n = in.read(buf, got * size, buf.length - got * size)) > 0)
          got += n / size;
      } catch (IOException e) {
        got = 0;
      }
      for (int f = 0; f < got; f++) {
        int left = sample(buf, f * size, 0);
        out[2 * f] = left;
        out[2 * f + 1] = format.getChannels() > 1 ? sample(buf, f * size, 1) : left;
      }
    }
    java.util.Arrays.fill(out, 2 * got, Math.min(out.length, 2 * frames), 0);
    frame += frames;
    float l = 0;
    float r = 0;
    for (int f = 0; f < frames && 2 * f + 1 < out.length; f++) {
      l = Math.max(l, Math.abs(out[2 * f] / 2147483648f));
      r = Math.max(r, Math.abs(out[2 * f + 1] / 2147483648f));
    }
    peakLeft = l;
    peakRight = r;
  }

  private void open(long trackPtr, Stream stream, long at) {
    close();
    track = trackPtr;
    File f = stream != null ? stream.file() : null;
    if (f == null && stream == null)
      f = new File(Record.at(trackPtr).getString("FileName"));
    try {
      in = AudioSystem.getAudioInputStream(new BufferedInputStream(f != null ? new FileInputStream(f) : stream.input()));
      format = in.getFormat();
      AudioFormat.Encoding e = format.getEncoding();
      if (!e.equals(AudioFormat.Encoding.PCM_SIGNED) && !e.equals(AudioFormat.Encoding.PCM_UNSIGNED)
          && !e.equals(AudioFormat.Encoding.PCM_FLOAT))
        close();
      else
        in.skip(at * format.getFrameSize());
    } catch (Exception ex) {
      in = null;
    }
  }

  synchronized void close() {
    try {
      if (in != null)
        in.close();
    } catch (IOException e) {
      // already closed
    }
    in = null;
    track = 0;
    frame = -1;
  }

  /** One sample as a left-justified 32-bit value. */
  private int sample(byte[] b, int frameStart, int channel) {
    int bytes = format.getSampleSizeInBits() / 8;
    int at = frameStart + channel * bytes;
    int v = 0;
    for (int i = 0; i < bytes; i++) {
      int idx = format.isBigEndian() ? at + i : at + bytes - 1 - i;
      v = (v << 8) | (b[idx] & 0xff);
    }
    if (format.getEncoding().equals(AudioFormat.Encoding.PCM_FLOAT))
      return bytes == 4 ? (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Float.intBitsToFloat(v) * 2147483648.0)) : 0;
    v <<= 32 - 8 * bytes;
    return format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED) ? v ^ 0x80000000 : v;
  }
}
