/*
 * Java handle for a native output device: it holds the native pointer and an ownership flag, and
 * every query forwards that pointer to a native call. Integer codes returned by native code are
 * mapped to AudioDataFormat or DeviceType through fromValue, which throws on unknown codes.
 * release, also run from finalize, frees the native object only when ownsNative is set, then
 * zeroes the pointer, so later calls pass 0 to native code.
 */
package com.talridex.usbplayernative;

public class OutputDevice {
  /**
   * Protected so that subclasses can clear it before delegating to release, which stops this class
   * from deleting the same native object again.
   */
  protected transient boolean ownsNative;

  private transient long nativePtr;

  public OutputDevice(long cPtr, boolean cMemoryOwn) {
    ownsNative = cMemoryOwn;
    nativePtr = cPtr;
  }

  // Frees the native object if this wrapper owns it.
  public synchronized void release() {
    if (nativePtr != 0) {
      if (ownsNative) {
        ownsNative = false;
        AudioUtilsJNI.delete_OutputDevice(nativePtr);
      }
      // Zeroing even when the object is not owned makes a second release a no-op, whether it comes
      // from an explicit call or from finalize.
      nativePtr = 0;
    }
  }

  public AudioDataFormat getAudioDataFormat() {
    return AudioDataFormat.fromValue(AudioUtilsJNI.OutputDevice_getAudioDataFormat(nativePtr, this));
  }

  public IntVector getAvailableSampleRates() {
    // The IntVector is built with ownership true. This differs from getDoubleBuffer, which builds
    // a non-owning DoubleBuffer and maps 0 to null.
    return new IntVector(AudioUtilsJNI.OutputDevice_getAvailableSampleRates(nativePtr, this), true);
  }

  public DeviceType getDeviceType() {
    return DeviceType.fromValue(AudioUtilsJNI.OutputDevice_getDeviceType(nativePtr, this));
  }

  public int getDiskBufferSizeFrames() {
    return AudioUtilsJNI.OutputDevice_getDiskBufferSizeFrames(nativePtr, this);
  }

  public DoubleBuffer getDoubleBuffer() {
    long cPtr = AudioUtilsJNI.OutputDevice_getDoubleBuffer(nativePtr, this);
    return (cPtr == 0) ? null : new DoubleBuffer(cPtr, false);
  }

  @Override
  protected void finalize() {
    release();
  }

  public boolean isMQA() {
    return AudioUtilsJNI.OutputDevice_m_MQA_get(nativePtr, this);
  }

  public boolean isAuthoredMQA() {
    return AudioUtilsJNI.OutputDevice_m_authoredMQA_get(nativePtr, this);
  }

  public int getOriginalSampleRate() {
    return AudioUtilsJNI.OutputDevice_OriginalSampleRate_get(nativePtr, this);
  }

  public String getOriginalSampleRateString() {
    return AudioUtilsJNI.OutputDevice_OriginalSampleRateString_get(nativePtr, this);
  }

  public boolean isDecodingMQA(boolean[] temporary, boolean[] set, boolean[] m_authoredMQA, boolean[] m_decodingMQA, boolean[] m_decodingMQARenderer) {
    return AudioUtilsJNI.OutputDevice_isDecodingMQA(nativePtr, this, temporary, set, m_authoredMQA, m_decodingMQA, m_decodingMQARenderer);
  }

  public  void setAudioServerSampleRate(int sampleRate) {
    AudioUtilsJNI.OutputDevice_setAudioServerSampleRateForAndroidOutput(nativePtr, this, sampleRate);
  }

  public static final class AudioDataFormat {
    public final static AudioDataFormat PCM = new AudioDataFormat("AUDIO_DATA_FORMAT_PCM");
    public final static AudioDataFormat DOP = new AudioDataFormat("AUDIO_DATA_FORMAT_DOP");
    public final static AudioDataFormat DSD = new AudioDataFormat("AUDIO_DATA_FORMAT_DSD");

    public final int getValue() {
      return ordinal;
    }

    @Override
    public String toString() {
      return name;
    }

    private AudioDataFormat(String name) {
      this.name = name;
      // Static fields initialize in text order, so the three constants receive 0, 1 and 2 from the
      // default-valued counter before its explicit 0 initializer runs. VALUES is declared after
      // them, so it holds non-null entries.
      ordinal = nextOrdinal++;
    }

    // Looks up by index first, then falls back to a linear search.
    public static AudioDataFormat fromValue(int ordinal) {
      // Fast path: for code 1, VALUES[1] is DOP with ordinal 1 and is returned directly. A code
      // such as 7 fails both this check and the scan below, so an IllegalArgumentException is
      // thrown.
      if ((ordinal < VALUES.length) && (ordinal >= 0) && (VALUES[ordinal].ordinal == ordinal)) {
        return VALUES[ordinal];
      }
      for (int i = 0; i < VALUES.length; i++) {
        if (VALUES[i].ordinal == ordinal) {
          return VALUES[i];
        }
      }
      throw new IllegalArgumentException("No enum " + AudioDataFormat.class + " with value " + ordinal);
    }

    private final String name;

    private final int ordinal;

    private static AudioDataFormat[] VALUES = {PCM, DOP, DSD};

    private static int nextOrdinal = 0;
  }

  public static final class DeviceType {
    public final static DeviceType NO_MQA = new DeviceType("DEVICETYPE_NO_MQA");
    public final static DeviceType MQA_RENDERER = new DeviceType("DEVICETYPE_MQA_RENDERER");
    public final static DeviceType MQA_DECODER = new DeviceType("DEVICETYPE_MQA_DECODER");

    @Override
    public String toString() {
      return name;
    }

    private DeviceType(String name) {
      this.name = name;
      ordinal = nextOrdinal++;
    }

    // Looks up by index first, then falls back to a linear search.
    public static DeviceType fromValue(int ordinal) {
      // Same lookup as AudioDataFormat.fromValue: 0 gives NO_MQA and 2 gives MQA_DECODER. A
      // negative code skips the fast path, finds no match in the scan and throws.
      if ((ordinal < VALUES.length) && (ordinal >= 0) && (VALUES[ordinal].ordinal == ordinal)) {
        return VALUES[ordinal];
      }
      for (int i = 0; i < VALUES.length; i++) {
        if (VALUES[i].ordinal == ordinal) {
          return VALUES[i];
        }
      }
      throw new IllegalArgumentException("No enum " + DeviceType.class + " with value " + ordinal);
    }

    private final String name;

    private final int ordinal;

    private static DeviceType[] VALUES = {NO_MQA, MQA_RENDERER, MQA_DECODER};

    private static int nextOrdinal = 0;
  }

}
