/*
 * Extends OutputDevice for a UPnP stream output. It keeps the derived native pointer in
 * nativePtr2, while the base class holds the upcast pointer obtained at construction. Every method
 * of its own calls native code with nativePtr2. Playback setup, sample-rate queries, option
 * changes, stopping and pulling int sample data for playback all forward straight to native code.
 */
package com.talridex.usbplayernative;

public class UPnPStreamOutputDevice extends OutputDevice {
  private transient long nativePtr2;

  public UPnPStreamOutputDevice(long cPtr, boolean cMemoryOwn) {
    // The upcast call converts the derived pointer to the base-class pointer before super stores
    // it. Base-class calls and derived calls therefore each get the pointer for their own native
    // type.
    super(AudioUtilsJNI.UPnPStreamOutputDevice_SWIGUpcast(cPtr), cMemoryOwn);
    nativePtr2 = cPtr;
  }

  public static void delete(UPnPStreamOutputDevice parent) {
    // Deletes through a native static function using the derived pointer. It does not zero
    // nativePtr2 or change ownsNative on this wrapper.
    AudioUtilsJNI.UPnPStreamOutputDevice_deleteUPnPStreamOutputDevice(UPnPStreamOutputDevice.getCPtr(parent), parent);
  }

  public static long getCPtr(UPnPStreamOutputDevice obj) {
    return (obj == null) ? 0 : obj.nativePtr2;
  }

  // Frees this native object if owned, then lets the base class release its part.
  @Override
  public synchronized void release() {
    if (nativePtr2 != 0) {
      if (ownsNative) {
        // Clearing the shared ownsNative flag first means super.release only zeroes the base
        // pointer. It does not delete the same native object a second time.
        ownsNative = false;
        AudioUtilsJNI.delete_UPnPStreamOutputDevice(nativePtr2);
      }
      nativePtr2 = 0;
    }

    super.release();
  }

  @Override
  protected void finalize() {
    release();
  }

  public int getActualDeviceSampleRate(int max, boolean getExactMatch) {
    return AudioUtilsJNI.UPnPStreamOutputDevice_getActualDeviceSampleRate(nativePtr2, this, max, getExactMatch);
  }

  public int getDataForNativePlaybackInt(int[] outputData, long framesToWrite, boolean checkForTagUpdate) {
    return AudioUtilsJNI.UPnPStreamOutputDevice_getDataForNativePlaybackInt(nativePtr2, this, outputData, framesToWrite, checkForTagUpdate);
  }

  public FileQueue getFileQueue() {
    long cPtr = AudioUtilsJNI.UPnPStreamOutputDevice_getFileQueue(nativePtr2, this);
    return (cPtr == 0) ? null : new FileQueue(cPtr, false);
  }

  public int getResolution() {
    return AudioUtilsJNI.UPnPStreamOutputDevice_getResolution(nativePtr2, this);
  }

  public int getSampleRate() {
    return AudioUtilsJNI.UPnPStreamOutputDevice_getSampleRate(nativePtr2, this);
  }

  public void initPostProcessing(int channelCount) {
    AudioUtilsJNI.UPnPStreamOutputDevice_initPostProcessing(nativePtr2, this, channelCount);
  }

  public boolean preparePlayback(int bufferSizeInBytesToUse, long desiredSampleRate, int wantedChannelCount, boolean needsMQADecoderData, int bitDepth, int bitResolution, boolean isDoP, boolean isDSD, boolean sampleFormatFloat, int[] actualBitResolutionFromTracks) {
    return AudioUtilsJNI.UPnPStreamOutputDevice_preparePlayback(nativePtr2, this, bufferSizeInBytesToUse, desiredSampleRate, wantedChannelCount, needsMQADecoderData, bitDepth, bitResolution, isDoP, isDSD, sampleFormatFloat, actualBitResolutionFromTracks);
  }

  public void setOptions(boolean paused, int supportedBitResolution) {
    AudioUtilsJNI.UPnPStreamOutputDevice_setOptions(nativePtr2, this, paused, supportedBitResolution);
  }

  public void stop(boolean resetToStart) {
    AudioUtilsJNI.UPnPStreamOutputDevice_stop(nativePtr2, this, resetToStart);
  }

}
