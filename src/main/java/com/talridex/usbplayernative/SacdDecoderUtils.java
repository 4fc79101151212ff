/*
 * Offers two static SACD calls on a file read through an IStreamProvider. One checks whether the
 * file can be decoded; the other returns its track list as a vector wrapper built with ownership
 * true.
 */
package com.talridex.usbplayernative;

public class SacdDecoderUtils {
  public static boolean canDecodeStatic(String filename, IStreamProvider streamProvider) {
    return AudioUtilsJNI.SACDDecoder_canDecodeStatic(filename, IStreamProvider.getCPtr(streamProvider), streamProvider);
  }

  public static ESDTrackInfoVector getTrackList(String filename, IStreamProvider streamProvider) {
    return new ESDTrackInfoVector(AudioUtilsJNI.SACDDecoder_getTrackList(filename, IStreamProvider.getCPtr(streamProvider), streamProvider), true);
  }

}
