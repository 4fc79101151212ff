/*
 * Wraps a native audio server held by its address and forwards most instance methods, with that
 * address and this wrapper, to a matching AudioUtilsJNI function. Static methods reach native
 * values that take no instance address, such as the shared sample rate. Accessors that return
 * other native objects wrap the returned address without ownership and give null for address 0;
 * getAllVolumeControllers instead returns a vector that owns its native memory. The public
 * constructor creates and owns a new native server, which release or finalize deletes once. Output
 * types and sample-rate modes cross to native code as ints fixed by their declaration order.
 */
package com.talridex.usbplayernative;

public class AudioServer {
  /**
   * Address of the native server; release sets it to 0, and every instance method called
   * afterwards passes 0 to native code.
   */
  private transient long swigCPtr;
  /**
   * True only when this wrapper must delete the native server; release clears it before calling
   * delete_AudioServer, so the delete happens once.
   */
  protected transient boolean swigCMemOwn;
  
  /**
   * Adopts an existing native address; with cMemoryOwn false, release only forgets the address and
   * never deletes the object.
   */
  public AudioServer(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Static, so no instance address is passed: the value is one native setting shared by every
   * AudioServer, and getSampleRate reads the same setting.
   */
  public static void setSampleRate(int value) {
    AudioUtilsJNI.AudioServer_m_sampleRate_set(value);
  }

  public static int getSampleRate() {
    return AudioUtilsJNI.AudioServer_m_sampleRate_get();
  }

  /**
   * Goes through getCPtr, so a null audioServer reaches native code as address 0 together with a
   * null wrapper.
   */
  public static boolean wasKilled(AudioServer audioServer) {
    return AudioUtilsJNI.AudioServer_wasKilled(AudioServer.getCPtr(audioServer), audioServer);
  }

  public static void associateName(String tag) {
    AudioUtilsJNI.AudioServer_associateName(tag);
  }

  public static void removeTidFromLogStack() {
    AudioUtilsJNI.AudioServer_removeTidFromLogStack();
  }

  /**
   * Gives 0 for null, which lets static and cross-object calls accept a missing server without a
   * NullPointerException on the Java side.
   */
  public static long getCPtr(AudioServer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Synchronized so an explicit release and finalize cannot both pass the checks and delete twice;
   * the order is clear ownership, delete, then zero the address.
   */
  public synchronized void release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_AudioServer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Hands the caller's float array to native code along with numFramesRequested as a long; the int
   * result comes straight back from native code.
   */
  public int getDataForNativePlaybackFloat(float[] nativeFloatBuffer, long numFramesRequested, boolean reverseByteOrder) {
    return AudioUtilsJNI.AudioServer_getDataForNativePlaybackFloat(swigCPtr, this, nativeFloatBuffer, numFramesRequested, reverseByteOrder);
  }

  /**
   * Same as the float variant but with an int array.
   */
  public int getDataForNativePlaybackInt(int[] nativeIntBuffer, long numFramesRequested, boolean reverseByteOrder) {
    return AudioUtilsJNI.AudioServer_getDataForNativePlaybackInt(swigCPtr, this, nativeIntBuffer, numFramesRequested, reverseByteOrder);
  }

  public void setMagic(boolean magic) {
    AudioUtilsJNI.AudioServer_setMagic(swigCPtr, this, magic);
  }

  public int getDeviceSampleRate() {
    return AudioUtilsJNI.AudioServer_getDeviceSampleRate(swigCPtr, this);
  }

  public void setOnCompletionListener(Object onCompletionListener) {
    AudioUtilsJNI.AudioServer_setOnCompletionListener(swigCPtr, this, onCompletionListener);
  }

  public String getDeviceString() {
    return AudioUtilsJNI.AudioServer_getDeviceString(swigCPtr, this);
  }

  /**
   * A null outType throws NullPointerException at getValue before any native call; this form
   * reaches a different native overload from setOutputTypeWithFlags.
   */
  public void setOutputType(OutputType outType) {
    AudioUtilsJNI.AudioServer_setOutputType__SWIG_2(swigCPtr, this, outType.getValue());
  }

  public boolean getEQAutoGain() {
    return AudioUtilsJNI.AudioServer_getEQAutoGain(swigCPtr, this);
  }

  /**
   * Passes reInit and useDPLL through to the native overload that takes them; ot must not be null,
   * as getValue runs first.
   */
  public void setOutputTypeWithFlags(OutputType ot, boolean reInit, boolean useDPLL) {
    AudioUtilsJNI.AudioServer_setOutputType__SWIG_0(swigCPtr, this, ot.getValue(), reInit, useDPLL);
  }

  public String getFeedbackLog() {
    return AudioUtilsJNI.AudioServer_getFeedbackLog(swigCPtr, this);
  }

  public void setReplayGainMode(int replayGainMode) {
    AudioUtilsJNI.AudioServer_setReplayGainMode(swigCPtr, this, replayGainMode);
  }

  /**
   * Each call builds a fresh non-owning wrapper, so releasing the returned FileQueue never deletes
   * the native queue.
   */
  public FileQueue getFileQueue() {
    long cPtr = AudioUtilsJNI.AudioServer_getFileQueue(swigCPtr, this);
    return (cPtr == 0) ? null : new FileQueue(cPtr, false);
  }

  public void setReplayGainOffset(float replayGainOffset) {
    AudioUtilsJNI.AudioServer_setReplayGainOffset(swigCPtr, this, replayGainOffset);
  }

  public int getFileSampleRate() {
    return AudioUtilsJNI.AudioServer_getFileSampleRate(swigCPtr, this);
  }

  public void setSoftwareVolume(float v) {
    AudioUtilsJNI.AudioServer_setSoftwareVolume(swigCPtr, this, v);
  }

  public GraphicEQ getGraphicEQ() {
    long cPtr = AudioUtilsJNI.AudioServer_getGraphicEQ(swigCPtr, this);
    return (cPtr == 0) ? null : new GraphicEQ(cPtr, false);
  }

  public void setTBEQAutoGain(boolean autoGain) {
    AudioUtilsJNI.AudioServer_setTBEQAutoGain(swigCPtr, this, autoGain);
  }

  /**
   * The index i is passed unchecked; native address 0 comes back as null.
   */
  public Insert getInsert(int i) {
    long cPtr = AudioUtilsJNI.AudioServer_getInsert(swigCPtr, this, i);
    return (cPtr == 0) ? null : new Insert(cPtr, false);
  }

  public void setUPnPHandlerObject(Object uPnPHandler) {
    AudioUtilsJNI.AudioServer_setUPnPHandlerObject(swigCPtr, this, uPnPHandler);
  }

  /**
   * All ten options go to native code in this exact order, so adding or moving a parameter here
   * must match the native signature.
   */
  public void setUSBAudioOptions(boolean strictDSDClockInterpretation, boolean alwaysAddFeedbackEndpointInDescriptor, boolean useFeedback, boolean useMMAPI, boolean useRSEstimator, boolean useEstimationHelper, boolean useClockSource, int deviceBufferSizeMS, boolean askFixedNrOfURBs, int fixedNrOfURBs) {
    AudioUtilsJNI.AudioServer_setUSBAudioOptions(swigCPtr, this, strictDSDClockInterpretation, alwaysAddFeedbackEndpointInDescriptor, useFeedback, useMMAPI, useRSEstimator, useEstimationHelper, useClockSource, deviceBufferSizeMS, askFixedNrOfURBs, fixedNrOfURBs);
  }

  public String getOpenDeviceErrorMessage() {
    return AudioUtilsJNI.AudioServer_getOpenDeviceErrorMessage(swigCPtr, this);
  }

  public void setUseBalance(boolean useBalance) {
    AudioUtilsJNI.AudioServer_setUseBalance(swigCPtr, this, useBalance);
  }

  public String getOutputDeviceName() {
    return AudioUtilsJNI.AudioServer_getOutputDeviceName(swigCPtr, this);
  }

  public void setUseEQ10(boolean useEQ10) {
    AudioUtilsJNI.AudioServer_setUseEQ10(swigCPtr, this, useEQ10);
  }

  /**
   * Maps the native int back through fromValue; any value that no OutputType has throws
   * IllegalArgumentException here.
   */
  public OutputType getOutputType() {
    return OutputType.fromValue(AudioUtilsJNI.AudioServer_getOutputType(swigCPtr, this));
  }

  public void setUseGraphicEQ(boolean useGraphicEQ) {
    AudioUtilsJNI.AudioServer_setUseGraphicEQ(swigCPtr, this, useGraphicEQ);
  }

  public float getSoftwareVolume() {
    return AudioUtilsJNI.AudioServer_getSoftwareVolume(swigCPtr, this);
  }

  public void setUseMono(boolean useMono) {
    AudioUtilsJNI.AudioServer_setUseMono(swigCPtr, this, useMono);
  }

  public boolean getTBEQAutoGain() {
    return AudioUtilsJNI.AudioServer_getTBEQAutoGain(swigCPtr, this);
  }

  /**
   * Passes the track info both as its native address and as the wrapper object.
   */
  public boolean shouldDM(ESDTrackInfo trackInfo) {
    return AudioUtilsJNI.AudioServer_shouldDM(swigCPtr, this, ESDTrackInfo.getCPtr(trackInfo), trackInfo);
  }

  public long getTotalLengthMillisecondsOfCurrentTrack() {
    return AudioUtilsJNI.AudioServer_getTotalLengthMillisecondsOfCurrentTrack(swigCPtr, this);
  }

  public void stop(boolean forceSilence) {
    AudioUtilsJNI.AudioServer_stop(swigCPtr, this, forceSilence);
  }

  /**
   * Non-owning result, null when native code returns address 0.
   */
  public UPnPStreamOutputDevice getUPnPStreamOutputDeviceForESDTrackInfo(ESDTrackInfo trackInfo) {
    long cPtr = AudioUtilsJNI.AudioServer_getUPnPStreamOutputDeviceForESDTrackInfo(swigCPtr, this, ESDTrackInfo.getCPtr(trackInfo), trackInfo);
    return (cPtr == 0) ? null : new UPnPStreamOutputDevice(cPtr, false);
  }

  /**
   * Forwards to the native function whose name ends in 3, not to one named suggestTweak.
   */
  public boolean suggestTweak() {
    return AudioUtilsJNI.AudioServer_suggestTweak3(swigCPtr, this);
  }

  public boolean getUseBalance() {
    return AudioUtilsJNI.AudioServer_getUseBalance(swigCPtr, this);
  }

  /**
   * Passes the vector's native address, so native code reads the same list the Java IntVector
   * views.
   */
  public void updateAndroidSampleRates(IntVector sr) {
    AudioUtilsJNI.AudioServer_updateAndroidSampleRates(swigCPtr, this, IntVector.getCPtr(sr), sr);
  }

  public boolean getUseEQ10() {
    return AudioUtilsJNI.AudioServer_getUseEQ10(swigCPtr, this);
  }

  public boolean getUseGraphicEQ() {
    return AudioUtilsJNI.AudioServer_getUseGraphicEQ(swigCPtr, this);
  }

  public boolean getUseMono() {
    return AudioUtilsJNI.AudioServer_getUseMono(swigCPtr, this);
  }

  /**
   * Non-owning wrapper; null when native code returns address 0.
   */
  public IVolumeController getVolumeController() {
    long cPtr = AudioUtilsJNI.AudioServer_getVolumeController(swigCPtr, this);
    return (cPtr == 0) ? null : new IVolumeController(cPtr, false);
  }

  public void increaseVolume(boolean controlHardwareVolume, float volumeIncrement) {
    AudioUtilsJNI.AudioServer_increaseVolume(swigCPtr, this, controlHardwareVolume, volumeIncrement);
  }

  public boolean initAndRun(boolean makeDefaultOutDevice) {
    return AudioUtilsJNI.AudioServer_initAndRun(swigCPtr, this, makeDefaultOutDevice);
  }

  public boolean isAudioDevicePresentForLinux() {
    return AudioUtilsJNI.AudioServer_isAudioDevicePresentForLinux(swigCPtr, this);
  }

  public boolean initUSBDevice(int rate, int bits, int usbOutputScheme, boolean resetUSBDevice) {
    return AudioUtilsJNI.AudioServer_InitUSBDevice(swigCPtr, this, rate, bits, usbOutputScheme, resetUSBDevice);
  }

  public boolean isBitPerfectPossibleForUSBAudio(int sampleRate) {
    return AudioUtilsJNI.AudioServer_isBitPerfectPossibleForUSBAudio(swigCPtr, this, sampleRate);
  }

  /**
   * The descriptor bytes and their count travel as separate arguments, and fileDescriptor is
   * passed as a plain int.
   */
  public boolean initUSBDeviceByName(int vid, String deviceName, int rate, int bits, boolean resetUSBDevice, byte[] descriptors, int numDescriptors, int fileDescriptor) {
    return AudioUtilsJNI.AudioServer_InitUSBDeviceByName(swigCPtr, this, vid, deviceName, rate, bits, resetUSBDevice, descriptors, numDescriptors, fileDescriptor);
  }

  public boolean isDSDEncoded() {
    return AudioUtilsJNI.AudioServer_isDSDEncoded(swigCPtr, this);
  }

  public void usbAudioDeviceWasDetached() {
    AudioUtilsJNI.AudioServer_USBAudioDeviceWasDetached(swigCPtr, this);
  }

  public boolean isDSDFile() {
    return AudioUtilsJNI.AudioServer_isDSDFile(swigCPtr, this);
  }

  /**
   * The returned AudioDevice does not own its native object, so calling its release only zeroes
   * its own address.
   */
  public AudioDevice addUSBAudioDeviceToAudioDeviceManager() {
    long cPtr = AudioUtilsJNI.AudioServer_addUSBAudioDeviceToAudioDeviceManager(swigCPtr, this);
    return (cPtr == 0) ? null : new AudioDevice(cPtr, false);
  }

  public boolean isLG() {
    return AudioUtilsJNI.AudioServer_isLG(swigCPtr, this);
  }

  public void appIsExiting() {
    AudioUtilsJNI.AudioServer_appIsExiting(swigCPtr, this);
  }

  public boolean isPlaying() {
    return AudioUtilsJNI.AudioServer_isPlaying(swigCPtr, this);
  }

  public boolean isUSB2() {
    return AudioUtilsJNI.AudioServer_isUSB2(swigCPtr, this);
  }

  public boolean isRunning() {
    return AudioUtilsJNI.AudioServer_isRunning(swigCPtr, this);
  }

  public void refreshOutput() {
    AudioUtilsJNI.AudioServer_refreshOutput(swigCPtr, this);
  }

  /**
   * Non-owning. Returns null for pointer 0, that is when no USB audio device is open.
   */
  public AudioDevice getUsbBackend() {
    long cPtr = AudioUtilsJNI.AudioServer_getUsbBackend(swigCPtr, this);
    return (cPtr == 0) ? null : new AudioDevice(cPtr, false);
  }

  /**
   * A null mode throws NullPointerException here, before any native call.
   */
  public void setSampleRateMode(SampleRateMode mode) {
    AudioUtilsJNI.AudioServer_setSampleRateMode(swigCPtr, this, mode.getValue());
  }

  /**
   * Runs release when the wrapper is collected; for non-owning wrappers this only zeroes the
   * address.
   */
  @Override
  protected void finalize() {
    release();
  }

  public int canDoMQA() {
    return AudioUtilsJNI.AudioServer_canDoMQA(swigCPtr, this);
  }

  public int pause() {
    return AudioUtilsJNI.AudioServer_pause(swigCPtr, this);
  }

  public void clearUPnPStreamOutputDevices() {
    AudioUtilsJNI.AudioServer_clearUPnPStreamOutputDevices(swigCPtr, this);
  }

  public boolean play() {
    return AudioUtilsJNI.AudioServer_play(swigCPtr, this);
  }

  public UPnPStreamOutputDevice createUPnPStreamOutputDevice() {
    long cPtr = AudioUtilsJNI.AudioServer_createUPnPStreamOutputDevice(swigCPtr, this);
    return (cPtr == 0) ? null : new UPnPStreamOutputDevice(cPtr, false);
  }

  public void postInitFirstDecoder() {
    AudioUtilsJNI.AudioServer_postInitFirstDecoder(swigCPtr, this);
  }

  public void decreaseVolume(boolean controlHardwareVolume, float volumeDecrement) {
    AudioUtilsJNI.AudioServer_decreaseVolume(swigCPtr, this, controlHardwareVolume, volumeDecrement);
  }

  /**
   * Ten arguments go to native code in this order, with nativeFormats passed as the caller's int
   * array.
   */
  public boolean preparePlayback(int bitsPerSampleSrc, long sampleRateSrc, int numChannelsSrc, boolean IEEE754FloatFormatSrc, int bitsPerSampleDst, int bufferSizeMS, boolean ownNAudioTrackHandling, boolean _isAndroid, boolean isAndroidUsesCorrectSRCMethod, int[] nativeFormats) {
    return AudioUtilsJNI.AudioServer_preparePlayback(swigCPtr, this, bitsPerSampleSrc, sampleRateSrc, numChannelsSrc, IEEE754FloatFormatSrc, bitsPerSampleDst, bufferSizeMS, ownNAudioTrackHandling, _isAndroid, isAndroidUsesCorrectSRCMethod, nativeFormats);
  }

  public void dumpLogToFile() {
    AudioUtilsJNI.AudioServer_dumpLogToFile(swigCPtr, this);
  }

  /**
   * Position in milliseconds as an int; the int result is whatever native code returns.
   */
  public int seek(int ms) {
    return AudioUtilsJNI.AudioServer_seek(swigCPtr, this, ms);
  }

  public void forceDeleteUSBAudioDevice() {
    AudioUtilsJNI.AudioServer_forceDeleteUSBAudioDevice(swigCPtr, this);
  }

  public void setAudioTrackNativeOptions(int rate, int bits, boolean padTo24In32Bit, boolean constructAudioTrackFromJNI, boolean startOfTrackHasChanged, boolean setProPrivOptions) {
    AudioUtilsJNI.AudioServer_setAudioTrackNativeOptions(swigCPtr, this, rate, bits, padTo24In32Bit, constructAudioTrackFromJNI, startOfTrackHasChanged, setProPrivOptions);
  }

  /**
   * The feature number is passed as a short.
   */
  public int functionOfFeature(short nr) {
    return AudioUtilsJNI.AudioServer_functionOfFeature(swigCPtr, this, nr);
  }

  public void setBalance(float d) {
    AudioUtilsJNI.AudioServer_setBalance(swigCPtr, this, d);
  }

  /**
   * Unlike the other accessors, wraps with ownership true, so releasing the returned vector
   * deletes the native vector.
   */
  public IVolumeControllerVector getAllVolumeControllers() {
    return new IVolumeControllerVector(AudioUtilsJNI.AudioServer_getAllVolumeControllers(swigCPtr, this), true);
  }

  public void setBaseDirectory(String baseDirectory) {
    AudioUtilsJNI.AudioServer_setBaseDirectory(swigCPtr, this, baseDirectory);
  }

  public float getBalance() {
    return AudioUtilsJNI.AudioServer_getBalance(swigCPtr, this);
  }

  public void setBitPerfectWhenPossible(boolean b) {
    AudioUtilsJNI.AudioServer_setBitPerfectWhenPossible(swigCPtr, this, b);
  }

  public void setCastHandlerObject(Object castOutputHandler) {
    AudioUtilsJNI.AudioServer_setCastHandlerObject(swigCPtr, this, castOutputHandler);
  }

  public int getCrossFeedCutLevel() {
    return AudioUtilsJNI.AudioServer_getCrossFeedCutLevel(swigCPtr, this);
  }

  public void setCastOptions(int castOptions) {
    AudioUtilsJNI.AudioServer_setCastOptions(swigCPtr, this, castOptions);
  }

  public int getCrossFeedLevel() {
    return AudioUtilsJNI.AudioServer_getCrossFeedLevel(swigCPtr, this);
  }

  public void setCrossFeedCutLevel(int level) {
    AudioUtilsJNI.AudioServer_setCrossFeedCutLevel(swigCPtr, this, level);
  }

  public boolean getCrossFeedState() {
    return AudioUtilsJNI.AudioServer_getCrossFeedState(swigCPtr, this);
  }

  public void setCrossFeedLevel(int level) {
    AudioUtilsJNI.AudioServer_setCrossFeedLevel(swigCPtr, this, level);
  }

  public float getCurrentLeftVolumePostAll() {
    return AudioUtilsJNI.AudioServer_getCurrentLeftVolumePostAll(swigCPtr, this);
  }

  public void setCrossFeedState(boolean state) {
    AudioUtilsJNI.AudioServer_setCrossFeedState(swigCPtr, this, state);
  }

  public OutputDevice getCurrentOutputDevice() {
    long cPtr = AudioUtilsJNI.AudioServer_getCurrentOutputDevice(swigCPtr, this);
    return (cPtr == 0) ? null : new OutputDevice(cPtr, false);
  }

  /**
   * Passes the native address of decodeQuality rather than copying its elements on the Java side.
   */
  public void setDecodeQuality(IntVector decodeQuality) {
    AudioUtilsJNI.AudioServer_setDecodeQuality(swigCPtr, this, IntVector.getCPtr(decodeQuality), decodeQuality);
  }

  public long getCurrentPosition() {
    return AudioUtilsJNI.AudioServer_getCurrentPosition(swigCPtr, this);
  }

  public void setEQAutoGain(boolean autoGain) {
    AudioUtilsJNI.AudioServer_setEQAutoGain(swigCPtr, this, autoGain);
  }

  public float getCurrentRightVolumePostAll() {
    return AudioUtilsJNI.AudioServer_getCurrentRightVolumePostAll(swigCPtr, this);
  }

  public void setHardwareVolume(float v) {
    AudioUtilsJNI.AudioServer_setHardwareVolume(swigCPtr, this, v);
  }

  public int getDSDRate() {
    return AudioUtilsJNI.AudioServer_getDSDRate(swigCPtr, this);
  }

  public void setHiResVolume(float v) {
    AudioUtilsJNI.AudioServer_setHiResVolume(swigCPtr, this, v);
  }

  /**
   * The short-array variant of getDataForNativePlaybackFloat.
   */
  public int getDataForNativePlayback(short[] nativeBuffer, long numFramesRequested, boolean reverseByteOrder) {
    return AudioUtilsJNI.AudioServer_getDataForNativePlayback(swigCPtr, this, nativeBuffer, numFramesRequested, reverseByteOrder);
  }

  public void setJavaAudioPlayerObject(Object jFuncReport, Object jsv) {
    AudioUtilsJNI.AudioServer_setJavaAudioPlayerObject(swigCPtr, this, jFuncReport, jsv);
  }

  /**
   * Creates a new native server from these five arguments and, through this(..., true), owns it,
   * so release deletes it.
   */
  public AudioServer(String baseDir, String cacheDir, Object volumeController, long dropPERCENTOfPlaybackFileBuffers, boolean always44kHzUpsampling) {
    this(AudioUtilsJNI.new_AudioServer(baseDir, cacheDir, volumeController, dropPERCENTOfPlaybackFileBuffers, always44kHzUpsampling), true);
  }

  /**
   * Type-safe enum whose values are ints handed to native code: USB 0, ANDROID 1,
   * AUDIO_TRACK_NATIVE 2, TINY_ALSA 3, VOXX 4, CAST 5, UPNP 6.
   */
  public final static class OutputType {
    public final static OutputType USB = new OutputType("OUTPUT_TYPE_USB");
    public final static OutputType ANDROID = new OutputType("OUTPUT_TYPE_ANDROID");
    public final static OutputType AUDIO_TRACK_NATIVE = new OutputType("OUTPUT_TYPE_AUDIO_TRACK_NATIVE");
    public final static OutputType TINY_ALSA = new OutputType("OUTPUT_TYPE_TINY_ALSA");
    public final static OutputType VOXX = new OutputType("OUTPUT_TYPE_VOXX");
    public final static OutputType CAST = new OutputType("OUTPUT_TYPE_CAST");
    public final static OutputType UPNP = new OutputType("OUTPUT_TYPE_UPNP");

    /**
     * The int sent to native code; it equals the constant's declaration position.
     */
    public final int getValue() { return ordinal; }

    @Override
    public String toString() { return label; }

    /**
     * Fast path: when value is a valid index and allTypes holds that ordinal there, returns it
     * directly, so fromValue(5) gives CAST; otherwise searches linearly, and a value such as 7 or
     * -1 finds nothing and throws.
     */
    public static OutputType fromValue(int value) {
      if (value < allTypes.length && value >= 0 && allTypes[value].ordinal == value)
        return allTypes[value];
      for (int i = 0; i < allTypes.length; i++) {
        if (allTypes[i].ordinal == value)
          return allTypes[i];
      }
      throw new IllegalArgumentException("No enum " + OutputType.class + " with value " + value);
    }

    private OutputType(String label) {
      this.label = label;
      // Static fields initialize in text order, so the constants are built while nextOrdinal still
      // has its default 0 and count up from it; the later "= 0" runs only after all seven exist.
      this.ordinal = nextOrdinal++;
    }

    private final String label;
    private final int ordinal;
    /**
     * Listed in declaration order so each index equals its ordinal, which the fast path in
     * fromValue relies on.
     */
    private static OutputType[] allTypes = { USB, ANDROID, AUDIO_TRACK_NATIVE, TINY_ALSA, VOXX, CAST, UPNP };
    private static int nextOrdinal = 0;
  }

  /**
   * Type-safe enum like OutputType: the int handed to native code is the declaration position,
   * ADAPTIVE 0 and FIXED 1.
   */
  public final static class SampleRateMode {
    public final static SampleRateMode ADAPTIVE = new SampleRateMode("SAMPLE_RATE_MODE_ADAPTIVE");
    public final static SampleRateMode FIXED = new SampleRateMode("SAMPLE_RATE_MODE_FIXED");

    public final int getValue() { return ordinal; }

    @Override
    public String toString() { return label; }

    /**
     * Ordinals come from nextOrdinal in text order, as in OutputType.
     */
    private SampleRateMode(String label) {
      this.label = label;
      this.ordinal = nextOrdinal++;
    }

    private final String label;
    private final int ordinal;
    private static int nextOrdinal = 0;
  }
}
