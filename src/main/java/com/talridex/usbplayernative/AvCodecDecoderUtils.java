/*
 * Exposes a native audio decoder's tag and album-art operations as static Java calls. Each one
 * forwards its arguments unchanged to a single native entry point and returns that call's result.
 * Methods that read through an IStreamProvider pass both its native pointer and the wrapper object
 * itself, while saveMetaData and setCharSet take no provider at all.
 */
package com.talridex.usbplayernative;

public class AvCodecDecoderUtils {
  public static boolean embedAlbumArt(String filename, IStreamProvider streamProvider, byte[] imageData, boolean deleteExisting) {
    return AudioUtilsJNI.AvCodecDecoder_embedAlbumArt(filename, IStreamProvider.getCPtr(streamProvider), streamProvider, imageData, deleteExisting);
  }

  public static boolean fillTrackInfoUsingTaglib(ESDTrackInfo trackInfo, IStreamProvider streamProvider, boolean fillInfoIfFail, String cPageId, boolean calcFullLength, int bitsPerSampleMpc, int frameRateMpc, int channelCountMpc) {
    // Fills the given track info in place through the native tag reader. The three trailing int
    // values are forwarded exactly as given, and the boolean result comes straight from native
    // code.
    return AudioUtilsJNI.AvCodecDecoder_fillESDTrackInfoUsingTaglib(ESDTrackInfo.getCPtr(trackInfo), trackInfo, IStreamProvider.getCPtr(streamProvider), streamProvider, fillInfoIfFail, cPageId, calcFullLength, bitsPerSampleMpc, frameRateMpc, channelCountMpc);
  }

  public static boolean fillTrackInfoWithOptions(ESDTrackInfo trackInfo, IStreamProvider streamProvider, boolean fillMeta, boolean fillInfo, int bitsPerSampleMpc, int frameRateMpc) {
    return AudioUtilsJNI.AvCodecDecoder_fillESDTrackInfoWithOptions(ESDTrackInfo.getCPtr(trackInfo), trackInfo, IStreamProvider.getCPtr(streamProvider), streamProvider, fillMeta, fillInfo, bitsPerSampleMpc, frameRateMpc);
  }

  public static byte[] getEmbeddedAlbumArt(String filename, IStreamProvider streamProvider, int index) {
    return AudioUtilsJNI.AvCodecDecoder_getEmbeddedAlbumArt(filename, IStreamProvider.getCPtr(streamProvider), streamProvider, index);
  }

  public static boolean saveMetaData(String filename, String title, String artist, String album, String albumArtist, String genre, String comment, int track, int year) {
    return AudioUtilsJNI.AvCodecDecoder_saveMetaData(filename, title, artist, album, albumArtist, genre, comment, track, year);
  }

  public static void setCharSet(String charSet) {
    // Takes no file or provider, so the value it sets is not tied to any single file or stream
    // passed to the other methods.
    AudioUtilsJNI.AvCodecDecoder_s_charSet_set(charSet);
  }

}
