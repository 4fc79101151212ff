/*
 * Declares the Java side of a native audio library as a flat list of static native entry points,
 * with no Java logic of its own. Most entries act on one native object: they take a long handle
 * for it, then the Java wrapper of the matching class, and either read or write one field or run
 * one operation. Entries named new or getNew return a handle as a long, and delete entries take a
 * handle alone. Many other entries also return long, the same Java type every handle parameter
 * has, so one call's result can be passed in as another call's handle.
 */
package com.talridex.usbplayernative;

/**
 * Every method here is a static native entry point that JNI binds by name. The package, the class
 * name and each method name must therefore match an exported C symbol exactly. For example,
 * delete_DoubleBuffer binds to
 * Java_com_talridex_usbplayernative_AudioUtilsJNI_delete_1DoubleBuffer, because JNI writes each
 * underscore in a Java name as _1. Renaming or moving any of them, or changing a parameter type,
 * still compiles, but the first call then throws UnsatisfiedLinkError.
 */
public class AudioUtilsJNI {
  /**
   * Unlike the accessors, each delete entry takes the handle alone, with no wrapper after it. JNI
   * keeps an object argument as a local reference until the call returns, so an accessor that
   * passes its wrapper keeps that Java object reachable while native code runs. A delete call
   * holds nothing, and only the code that owns the long decides that the handle is not used again
   * afterwards.
   */
  public final static native void delete_DoubleBuffer(long jarg1);
  /**
   * javac type-checks only jarg1_, which must be a DoubleBuffer. jarg1 is a bare long, so a handle
   * of another class, or zero, compiles and reaches native code unchecked. Nothing in Java ties
   * the two arguments to each other, so passing a handle together with its own wrapper is up to
   * the caller. The same pair shape recurs throughout the entries below.
   */
  public final static native long DoubleBuffer_getReadBufferFramePosition(long jarg1, DoubleBuffer jarg1_);
  /**
   * Every entry is declared final static. Static methods are never overridden, so final only stops
   * a subclass of this public, non-final class from hiding an entry with a static method of the
   * same signature.
   */
  public final static native long DoubleBuffer_getDiskBufferSizeFrames(long jarg1, DoubleBuffer jarg1_);
  public final static native long DoubleBuffer_getWriteBlockIndex(long jarg1, DoubleBuffer jarg1_);
  /**
   * The count comes back as a signed 32-bit Java int, while the frame and index getters beside it
   * return 64-bit longs. Multiplying two int results is done in 32 bits in Java, so a product
   * above 2147483647 wraps negative unless one side is cast to long first.
   */
  public final static native int DoubleBuffer_getNrOfLargeBuffers(long jarg1, DoubleBuffer jarg1_);
  public final static native long DoubleBuffer_getCurrentDecoderStreamProvider(long jarg1, DoubleBuffer jarg1_);
  /**
   * This and the next entry take no arguments at all, so nothing in the call selects a buffer,
   * server or thread object; each returns a plain int.
   */
  public final static native int getStackTrace();
  public final static native int getDiskThreadStackTrace();
  /**
   * Each ESDAlbum field below is a get and set pair that crosses into native code on every call.
   * Nothing is cached in Java, so two reads may differ if native code changes the field between
   * them. Setters return void, so a store that has no effect gives no signal; reading back with
   * the getter is the only check these entries offer.
   */
  public final static native String ESDAlbum_AddedAt_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_AddedAt_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native String ESDAlbum_ArtFile_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_ArtFile_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native String ESDAlbum_ArtURL_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_ArtURL_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native String ESDAlbum_ArtistID_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_ArtistID_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native String ESDAlbum_Artist_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_Artist_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native String ESDAlbum_AudioQuality_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_AudioQuality_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native String ESDAlbum_CacheArtFileName_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_CacheArtFileName_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native boolean ESDAlbum_DeletableFromStorage_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_DeletableFromStorage_set(long jarg1, ESDAlbum jarg1_, boolean jarg2);
  /**
   * FolderSearchEntryIndex is carried as a Java long, unlike int fields such as NrOfTracks and
   * Year. Casting it to int keeps only the low 32 bits, so 4294967296 would become 0.
   */
  public final static native long ESDAlbum_FolderSearchEntryIndex_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_FolderSearchEntryIndex_set(long jarg1, ESDAlbum jarg1_, long jarg2);
  public final static native String ESDAlbum_Genre_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_Genre_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native String ESDAlbum_ID_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_ID_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native int ESDAlbum_NrOfTracks_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_NrOfTracks_set(long jarg1, ESDAlbum jarg1_, int jarg2);
  public final static native int ESDAlbum_Rating_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_Rating_set(long jarg1, ESDAlbum jarg1_, int jarg2);
  public final static native String ESDAlbum_ThumbnailArtURL_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_ThumbnailArtURL_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native String ESDAlbum_Title_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_Title_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native int ESDAlbum_Year_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_Year_set(long jarg1, ESDAlbum jarg1_, int jarg2);
  public final static native String ESDAlbum_embeddedArtTrackID_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_embeddedArtTrackID_set(long jarg1, ESDAlbum jarg1_, String jarg2);
  public final static native boolean ESDAlbum_isMQA_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_isMQA_set(long jarg1, ESDAlbum jarg1_, boolean jarg2);
  public final static native boolean ESDAlbum_isMultiDisc_get(long jarg1, ESDAlbum jarg1_);
  public final static native void ESDAlbum_isMultiDisc_set(long jarg1, ESDAlbum jarg1_, boolean jarg2);
  /**
   * getUniqueID has no set counterpart, so Java code can only read the value; what it is built
   * from is decided in native code.
   */
  public final static native String ESDAlbum_getUniqueID(long jarg1, ESDAlbum jarg1_);
  /**
   * getNewESDAlbum takes no handle and returns one, and delete_ESDAlbum on the next line takes one
   * back. They are separate symbols and nothing in Java links them, so the code that holds the
   * returned long is the only record of it.
   */
  public final static native long ESDAlbum_getNewESDAlbum();
  public final static native void delete_ESDAlbum(long jarg1);
  /**
   * ESDArtist repeats the album shape with fewer fields: get and set pairs, a getUniqueID with no
   * setter, then a creator that returns a long and a delete that takes one.
   */
  public final static native String ESDArtist_AddedAt_get(long jarg1, ESDArtist jarg1_);
  public final static native void ESDArtist_AddedAt_set(long jarg1, ESDArtist jarg1_, String jarg2);
  public final static native String ESDArtist_ArtURL_get(long jarg1, ESDArtist jarg1_);
  public final static native void ESDArtist_ArtURL_set(long jarg1, ESDArtist jarg1_, String jarg2);
  public final static native String ESDArtist_ID_get(long jarg1, ESDArtist jarg1_);
  public final static native void ESDArtist_ID_set(long jarg1, ESDArtist jarg1_, String jarg2);
  public final static native String ESDArtist_Name_get(long jarg1, ESDArtist jarg1_);
  public final static native void ESDArtist_Name_set(long jarg1, ESDArtist jarg1_, String jarg2);
  public final static native int ESDArtist_Rating_get(long jarg1, ESDArtist jarg1_);
  public final static native void ESDArtist_Rating_set(long jarg1, ESDArtist jarg1_, int jarg2);
  public final static native String ESDArtist_ThumbnailArtURL_get(long jarg1, ESDArtist jarg1_);
  public final static native void ESDArtist_ThumbnailArtURL_set(long jarg1, ESDArtist jarg1_, String jarg2);
  public final static native String ESDArtist_getUniqueID(long jarg1, ESDArtist jarg1_);
  public final static native long ESDArtist_getNewESDArtist();
  public final static native void delete_ESDArtist(long jarg1);
  public final static native String ESDPlayList_AddedAt_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_AddedAt_set(long jarg1, ESDPlayList jarg1_, String jarg2);
  public final static native String ESDPlayList_ArtURL_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_ArtURL_set(long jarg1, ESDPlayList jarg1_, String jarg2);
  /**
   * CreatedAt and UpdatedAt are Java longs, while AddedAt just above is a String. The fields
   * ending in At on one ESDPlayList therefore have different types, and comparing or copying
   * between them needs an explicit conversion in Java.
   */
  public final static native long ESDPlayList_CreatedAt_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_CreatedAt_set(long jarg1, ESDPlayList jarg1_, long jarg2);
  public final static native String ESDPlayList_Description_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_Description_set(long jarg1, ESDPlayList jarg1_, String jarg2);
  public final static native String ESDPlayList_ID_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_ID_set(long jarg1, ESDPlayList jarg1_, String jarg2);
  public final static native boolean ESDPlayList_IsAndroidDB_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_IsAndroidDB_set(long jarg1, ESDPlayList jarg1_, boolean jarg2);
  public final static native boolean ESDPlayList_IsBookmark_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_IsBookmark_set(long jarg1, ESDPlayList jarg1_, boolean jarg2);
  public final static native int ESDPlayList_ModelNr_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_ModelNr_set(long jarg1, ESDPlayList jarg1_, int jarg2);
  public final static native String ESDPlayList_References_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_References_set(long jarg1, ESDPlayList jarg1_, String jarg2);
  public final static native String ESDPlayList_ThumbnailArtURL_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_ThumbnailArtURL_set(long jarg1, ESDPlayList jarg1_, String jarg2);
  public final static native String ESDPlayList_Title_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_Title_set(long jarg1, ESDPlayList jarg1_, String jarg2);
  public final static native long ESDPlayList_UpdatedAt_get(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_UpdatedAt_set(long jarg1, ESDPlayList jarg1_, long jarg2);
  public final static native String ESDPlayList_getUniqueID(long jarg1, ESDPlayList jarg1_);
  /**
   * getPlayListType reads back an int, but setFilePlayList below writes a boolean, so the two do
   * not form a get and set pair, and nothing here says which int a true or false produces.
   */
  public final static native int ESDPlayList_getPlayListType(long jarg1, ESDPlayList jarg1_);
  public final static native void ESDPlayList_setFilePlayList(long jarg1, ESDPlayList jarg1_, boolean jarg2);
  public final static native long ESDPlayList_getNewESDPlayList();
  public final static native void delete_ESDPlayList(long jarg1);
  public final static native String ESDGenre_ArtURL_get(long jarg1, ESDGenre jarg1_);
  public final static native void ESDGenre_ArtURL_set(long jarg1, ESDGenre jarg1_, String jarg2);
  public final static native String ESDGenre_ID_get(long jarg1, ESDGenre jarg1_);
  public final static native void ESDGenre_ID_set(long jarg1, ESDGenre jarg1_, String jarg2);
  public final static native String ESDGenre_ThumbnailArtURL_get(long jarg1, ESDGenre jarg1_);
  public final static native void ESDGenre_ThumbnailArtURL_set(long jarg1, ESDGenre jarg1_, String jarg2);
  public final static native String ESDGenre_Title_get(long jarg1, ESDGenre jarg1_);
  public final static native void ESDGenre_Title_set(long jarg1, ESDGenre jarg1_, String jarg2);
  public final static native String ESDGenre_getUniqueID(long jarg1, ESDGenre jarg1_);
  public final static native long ESDGenre_getNewESDGenre();
  public final static native void delete_ESDGenre(long jarg1);
  /**
   * AudioDevice has close and delete_AudioDevice as separate symbols. close takes the handle and
   * the wrapper, delete takes only the handle, and nothing in this class orders one before the
   * other.
   */
  public final static native void delete_AudioDevice(long jarg1);
  /**
   * Available sample rates come back as a long, not as a Java array, so the rates are reached only
   * through further calls that take that long as a handle.
   */
  public final static native long AudioDevice_getAvailableSampleRates(long jarg1, AudioDevice jarg1_);
  public final static native int AudioDevice_getNumberOfOutputModes(long jarg1, AudioDevice jarg1_);
  public final static native void AudioDevice_close(long jarg1, AudioDevice jarg1_);
  public final static native void delete_OutputDevice(long jarg1);
  public final static native String OutputDevice_OriginalSampleRateString_get(long jarg1, OutputDevice jarg1_);
  public final static native int OutputDevice_OriginalSampleRate_get(long jarg1, OutputDevice jarg1_);
  public final static native int OutputDevice_getAudioDataFormat(long jarg1, OutputDevice jarg1_);
  public final static native long OutputDevice_getAvailableSampleRates(long jarg1, OutputDevice jarg1_);
  public final static native int OutputDevice_getDeviceType(long jarg1, OutputDevice jarg1_);
  public final static native int OutputDevice_getDiskBufferSizeFrames(long jarg1, OutputDevice jarg1_);
  public final static native long OutputDevice_getDoubleBuffer(long jarg1, OutputDevice jarg1_);
  /**
   * Java passes array references, so native code can store into the elements of these five arrays,
   * and the caller sees those stores after the call returns. This is the only way this call can
   * report more than its single boolean result. A null array, or one of length zero, gives native
   * code no element to store into.
   */
  public final static native boolean OutputDevice_isDecodingMQA(long jarg1, OutputDevice jarg1_, boolean[] jarg2, boolean[] jarg3, boolean[] jarg4, boolean[] jarg5, boolean[] jarg6);
  public final static native boolean OutputDevice_m_MQA_get(long jarg1, OutputDevice jarg1_);
  public final static native boolean OutputDevice_m_authoredMQA_get(long jarg1, OutputDevice jarg1_);
  public final static native void OutputDevice_setAudioServerSampleRateForAndroidOutput(long jarg1, OutputDevice jarg1_, int jarg2);
  /**
   * setLogFileName, setLogMethod and, further down, setPackageName and
   * AvCodecDecoder_s_charSet_set take no handle, so no argument selects which native object they
   * affect.
   */
  public final static native void setLogFileName(String jarg1, String jarg2);
  public final static native void setLogMethod(int jarg1);
  /**
   * The third parameter is typed Object, so javac accepts any Java reference here. Which class
   * native code expects is not visible from Java, so a wrong one can only show up at run time. The
   * result is a long, the type every AudioServer entry takes first.
   */
  public final static native long new_AudioServer(String jarg1, String jarg2, Object jarg3, long jarg4, boolean jarg5);
  public final static native void delete_AudioServer(long jarg1);
  /**
   * All ten arguments after the wrapper are positional, and several share a type, such as the ints
   * jarg8 and jarg9 at the end. Swapping two such arguments compiles and links and only changes
   * what native code receives. The byte[] is passed as a reference, so native code can read it in
   * place or store into it.
   */
  public final static native boolean AudioServer_InitUSBDeviceByName(long jarg1, AudioServer jarg1_, int jarg2, String jarg3, int jarg4, int jarg5, boolean jarg6, byte[] jarg7, int jarg8, int jarg9);
  /**
   * getDataForNativePlayback comes in three forms that differ only in the array type: short[]
   * further down, int[] here and float[] on the next line. They have distinct Java names, so each
   * binds through the short JNI name. If they shared one name they would be overloads, and JNI
   * would then require native symbols with the argument signature appended.
   */
  public final static native int AudioServer_getDataForNativePlaybackInt(long jarg1, AudioServer jarg1_, int[] jarg2, long jarg3, boolean jarg4);
  public final static native int AudioServer_getDataForNativePlaybackFloat(long jarg1, AudioServer jarg1_, float[] jarg2, long jarg3, boolean jarg4);
  /**
   * Seven booleans come first, then int, boolean, int. javac cannot tell the seven booleans apart,
   * so moving a value one place along compiles and links and only changes which option native code
   * sets. Every call site depends on this order.
   */
  public final static native void AudioServer_setUSBAudioOptions(long jarg1, AudioServer jarg1_, boolean jarg2, boolean jarg3, boolean jarg4, boolean jarg5, boolean jarg6, boolean jarg7, boolean jarg8, int jarg9, boolean jarg10, int jarg11);
  /**
   * The trailing int[] is the only array argument, and because Java passes it by reference, it is
   * where native code can store a result besides the boolean return.
   * UPnPStreamOutputDevice_preparePlayback near the end has exactly the same parameters after its
   * own handle and wrapper.
   */
  public final static native boolean AudioServer_preparePlayback(long jarg1, AudioServer jarg1_, int jarg2, long jarg3, int jarg4, boolean jarg5, int jarg6, int jarg7, boolean jarg8, boolean jarg9, boolean jarg10, int[] jarg11);
  public final static native boolean AudioServer_initAndRun(long jarg1, AudioServer jarg1_, boolean jarg2);
  public final static native void AudioServer_setHiResVolume(long jarg1, AudioServer jarg1_, float jarg2);
  public final static native void AudioServer_stop(long jarg1, AudioServer jarg1_, boolean jarg2);
  public final static native boolean AudioServer_play(long jarg1, AudioServer jarg1_);
  /**
   * pause returns an int while play just above returns a boolean, so the two results cannot be
   * handled the same way; the meaning of the int is set on the native side.
   */
  public final static native int AudioServer_pause(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_isPlaying(long jarg1, AudioServer jarg1_);
  /**
   * The listener is typed Object, so any reference compiles. Under JNI an object argument is a
   * local reference that ends when the call returns, so native code that keeps the listener for
   * later needs its own global reference to it. The same holds for the cast, UPnP and player
   * objects passed further down.
   */
  public final static native void AudioServer_setOnCompletionListener(long jarg1, AudioServer jarg1_, Object jarg2);
  /**
   * seek takes an int, while getCurrentPosition and getTotalLengthMillisecondsOfCurrentTrack
   * return long. Narrowing one of those with (int) keeps the low 32 bits, so 2147483648 becomes
   * -2147483648.
   */
  public final static native int AudioServer_seek(long jarg1, AudioServer jarg1_, int jarg2);
  public final static native int AudioServer_getOutputType(long jarg1, AudioServer jarg1_);
  /**
   * The two setOutputType entries have distinct Java names and are not overloads, so each binds to
   * its own short symbol. Under JNI escaping, setOutputType__SWIG_0 becomes
   * setOutputType_1_1SWIG_10: both underscores turn into _1 and the trailing digit stays, so the
   * symbol ends in _10.
   */
  public final static native void AudioServer_setOutputType__SWIG_0(long jarg1, AudioServer jarg1_, int jarg2, boolean jarg3, boolean jarg4);
  public final static native void AudioServer_setOutputType__SWIG_2(long jarg1, AudioServer jarg1_, int jarg2);
  public final static native boolean AudioServer_wasKilled(long jarg1, AudioServer jarg1_);
  /**
   * The second object is passed the same way as the first, as a handle then its IntVector wrapper,
   * so both wrappers stay reachable until the call returns. After that, nothing in this call keeps
   * the vector alive on the Java side.
   */
  public final static native void AudioServer_setDecodeQuality(long jarg1, AudioServer jarg1_, long jarg2, IntVector jarg2_);
  public final static native boolean AudioServer_isLG(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_isDSDFile(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_appIsExiting(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_setHardwareVolume(long jarg1, AudioServer jarg1_, float jarg2);
  public final static native void AudioServer_setSoftwareVolume(long jarg1, AudioServer jarg1_, float jarg2);
  public final static native float AudioServer_getSoftwareVolume(long jarg1, AudioServer jarg1_);
  public final static native long AudioServer_getAllVolumeControllers(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_setReplayGainMode(long jarg1, AudioServer jarg1_, int jarg2);
  public final static native float AudioServer_getCurrentLeftVolumePostAll(long jarg1, AudioServer jarg1_);
  public final static native float AudioServer_getCurrentRightVolumePostAll(long jarg1, AudioServer jarg1_);
  public final static native int AudioServer_canDoMQA(long jarg1, AudioServer jarg1_);
  public final static native long AudioServer_getFileQueue(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_setBaseDirectory(long jarg1, AudioServer jarg1_, String jarg2);
  public final static native void AudioServer_setBalance(long jarg1, AudioServer jarg1_, float jarg2);
  public final static native float AudioServer_getBalance(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_isBitPerfectPossibleForUSBAudio(long jarg1, AudioServer jarg1_, int jarg2);
  public final static native long AudioServer_getVolumeController(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_setBitPerfectWhenPossible(long jarg1, AudioServer jarg1_, boolean jarg2);
  public final static native boolean AudioServer_isAudioDevicePresentForLinux(long jarg1, AudioServer jarg1_);
  /**
   * Unlike the entries around it, setIndex has no AudioServer wrapper after the handle, only a
   * plain Object. javac therefore checks nothing about the handle's class, and no AudioServer
   * wrapper is held reachable for the duration of the call.
   */
  public final static native void AudioServer_setIndex(long jarg1, Object jarg2);
  public final static native boolean AudioServer_suggestTweak3(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_shouldDM(long jarg1, AudioServer jarg1_, long jarg2, ESDTrackInfo jarg2_);
  public final static native boolean AudioServer_getEQAutoGain(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_setEQAutoGain(long jarg1, AudioServer jarg1_, boolean jarg2);
  public final static native void AudioServer_setUseMono(long jarg1, AudioServer jarg1_, boolean jarg2);
  public final static native void AudioServer_setUseBalance(long jarg1, AudioServer jarg1_, boolean jarg2);
  public final static native void AudioServer_setUseGraphicEQ(long jarg1, AudioServer jarg1_, boolean jarg2);
  public final static native void AudioServer_setTBEQAutoGain(long jarg1, AudioServer jarg1_, boolean jarg2);
  public final static native void AudioServer_setCrossFeedCutLevel(long jarg1, AudioServer jarg1_, int jarg2);
  public final static native void AudioServer_setCrossFeedState(long jarg1, AudioServer jarg1_, boolean jarg2);
  public final static native boolean AudioServer_getTBEQAutoGain(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_setCrossFeedLevel(long jarg1, AudioServer jarg1_, int jarg2);
  public final static native int AudioServer_getCrossFeedCutLevel(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_getCrossFeedState(long jarg1, AudioServer jarg1_);
  public final static native int AudioServer_getCrossFeedLevel(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_getUseGraphicEQ(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_getUseBalance(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_getUseMono(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_setUseEQ10(long jarg1, AudioServer jarg1_, boolean jarg2);
  public final static native boolean AudioServer_getUseEQ10(long jarg1, AudioServer jarg1_);
  public final static native long AudioServer_getGraphicEQ(long jarg1, AudioServer jarg1_);
  /**
   * increaseVolume and decreaseVolume each take a boolean then a float.
   * IVolumeController_setCurrentVolume further down takes an int instead, so a value cannot pass
   * from one to the other without a conversion.
   */
  public final static native void AudioServer_increaseVolume(long jarg1, AudioServer jarg1_, boolean jarg2, float jarg3);
  public final static native void AudioServer_decreaseVolume(long jarg1, AudioServer jarg1_, boolean jarg2, float jarg3);
  public final static native void AudioServer_setCastHandlerObject(long jarg1, AudioServer jarg1_, Object jarg2);
  /**
   * createUPnPStreamOutputDevice returns a long. clearUPnPStreamOutputDevices two entries down
   * takes only the server handle and wrapper, so Java passes nothing that names which devices are
   * affected.
   */
  public final static native long AudioServer_createUPnPStreamOutputDevice(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_setUPnPHandlerObject(long jarg1, AudioServer jarg1_, Object jarg2);
  public final static native void AudioServer_clearUPnPStreamOutputDevices(long jarg1, AudioServer jarg1_);
  public final static native long AudioServer_addUSBAudioDeviceToAudioDeviceManager(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_USBAudioDeviceWasDetached(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_forceDeleteUSBAudioDevice(long jarg1, AudioServer jarg1_);
  public final static native long AudioServer_getCurrentPosition(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_setMagic(long jarg1, AudioServer jarg1_, boolean jarg2);
  public final static native long AudioServer_getCurrentOutputDevice(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_InitUSBDevice(long jarg1, AudioServer jarg1_, int jarg2, int jarg3, int jarg4, boolean jarg5);
  /**
   * setCastOptions takes its options as one int rather than as separate booleans, so any combining
   * of options happens before the call, in the single value passed.
   */
  public final static native void AudioServer_setCastOptions(long jarg1, AudioServer jarg1_, int jarg2);
  public final static native long AudioServer_getTotalLengthMillisecondsOfCurrentTrack(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_postInitFirstDecoder(long jarg1, AudioServer jarg1_);
  public final static native long AudioServer_getUPnPStreamOutputDeviceForESDTrackInfo(long jarg1, AudioServer jarg1_, long jarg2, ESDTrackInfo jarg2_);
  /**
   * Two ints then four booleans, all positional. javac cannot tell the booleans apart, so
   * reordering them at a call site compiles and links and only changes what native code receives.
   */
  public final static native void AudioServer_setAudioTrackNativeOptions(long jarg1, AudioServer jarg1_, int jarg2, int jarg3, boolean jarg4, boolean jarg5, boolean jarg6, boolean jarg7);
  public final static native void AudioServer_dumpLogToFile(long jarg1, AudioServer jarg1_);
  /**
   * Unlike the other AudioServer accessors, the m_sampleRate pair takes no handle, so nothing in
   * the call picks an AudioServer, and reads and writes through this pair cannot be aimed at one
   * server.
   */
  public final static native int AudioServer_m_sampleRate_get();
  public final static native void AudioServer_m_sampleRate_set(int jarg1);
  public final static native void AudioServer_associateName(String jarg1);
  /**
   * The feature code is a Java short, signed 16-bit. A code from 32768 to 65535 has to be passed
   * as its two's-complement value, so 40000 is sent as (short) 40000, which is -25536.
   */
  public final static native int AudioServer_functionOfFeature(long jarg1, AudioServer jarg1_, short jarg2);
  public final static native int AudioServer_getDSDRate(long jarg1, AudioServer jarg1_);
  public final static native int AudioServer_getDataForNativePlayback(long jarg1, AudioServer jarg1_, short[] jarg2, long jarg3, boolean jarg4);
  public final static native int AudioServer_getDeviceSampleRate(long jarg1, AudioServer jarg1_);
  public final static native String AudioServer_getDeviceString(long jarg1, AudioServer jarg1_);
  public final static native String AudioServer_getFeedbackLog(long jarg1, AudioServer jarg1_);
  public final static native int AudioServer_getFileSampleRate(long jarg1, AudioServer jarg1_);
  /**
   * getInsert takes an int and returns a long. CastToeXtreamInsert further down takes an Insert
   * handle and wrapper and returns another long.
   */
  public final static native long AudioServer_getInsert(long jarg1, AudioServer jarg1_, int jarg2);
  public final static native String AudioServer_getOpenDeviceErrorMessage(long jarg1, AudioServer jarg1_);
  public final static native String AudioServer_getOutputDeviceName(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_isDSDEncoded(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_isUSB2(long jarg1, AudioServer jarg1_);
  public final static native boolean AudioServer_isRunning(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_refreshOutput(long jarg1, AudioServer jarg1_);
  public final static native long AudioServer_getUsbBackend(long jarg1, AudioServer jarg1_);
  public final static native void AudioServer_setSampleRateMode(long jarg1, AudioServer jarg1_, int jarg2);
  /**
   * Like associateName above, removeTidFromLogStack takes no handle at all even though it sits
   * among the AudioServer entries, so the call names no server.
   */
  public final static native void AudioServer_removeTidFromLogStack();
  /**
   * Both objects are typed Object, so any two references compile in either order, and javac does
   * not catch them swapped.
   */
  public final static native void AudioServer_setJavaAudioPlayerObject(long jarg1, AudioServer jarg1_, Object jarg2, Object jarg3);
  public final static native void AudioServer_setReplayGainOffset(long jarg1, AudioServer jarg1_, float jarg2);
  public final static native void AudioServer_updateAndroidSampleRates(long jarg1, AudioServer jarg1_, long jarg2, IntVector jarg2_);
  /**
   * The IntVector entries expose Java ints by index. doAdd takes either one int or an int index
   * and a value, doGet and doSet address one position, and doRemoveRange takes two ints. Indexes
   * are Java ints, so no position past 2147483647 can be named through these entries.
   */
  public final static native long new_IntVector__SWIG_0();
  public final static native boolean IntVector_isEmpty(long jarg1, IntVector jarg1_);
  public final static native void IntVector_clear(long jarg1, IntVector jarg1_);
  public final static native void IntVector_doAdd__SWIG_0(long jarg1, IntVector jarg1_, int jarg2);
  public final static native void IntVector_doAdd__SWIG_1(long jarg1, IntVector jarg1_, int jarg2, int jarg3);
  /**
   * doSet and doRemove return an int, the element type; which element value they return is decided
   * in native code.
   */
  public final static native int IntVector_doSet(long jarg1, IntVector jarg1_, int jarg2, int jarg3);
  public final static native int IntVector_doGet(long jarg1, IntVector jarg1_, int jarg2);
  public final static native int IntVector_doRemove(long jarg1, IntVector jarg1_, int jarg2);
  public final static native int IntVector_doSize(long jarg1, IntVector jarg1_);
  public final static native void IntVector_doRemoveRange(long jarg1, IntVector jarg1_, int jarg2, int jarg3);
  public final static native void delete_IntVector(long jarg1);
  public final static native void delete_HTTPStreamProvider(long jarg1);
  public final static native void HTTPStreamProvider_setDebugInfo1(long jarg1, HTTPStreamProvider jarg1_, String jarg2);
  /**
   * new_ESDTrackInfo takes an existing ESDTrackInfo, as handle and wrapper, and returns a long. It
   * is a different symbol from both getNewESDTrackInfo forms further down, neither of which takes
   * an existing track.
   */
  public final static native long new_ESDTrackInfo(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Encoder_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_Encoder_get(long jarg1, ESDTrackInfo jarg1_);
  /**
   * Both the track and the album are passed as handle plus wrapper, so both wrappers stay
   * reachable only until the call returns. getESDAlbum on the next line returns a long, not the
   * ESDAlbum wrapper passed in.
   */
  public final static native void ESDTrackInfo_setESDAlbum(long jarg1, ESDTrackInfo jarg1_, long jarg2, ESDAlbum jarg2_);
  public final static native long ESDTrackInfo_getESDAlbum(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_setESDArtist(long jarg1, ESDTrackInfo jarg1_, long jarg2, ESDArtist jarg2_);
  public final static native long ESDTrackInfo_getESDArtist(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Album_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_Album_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_AlbumID_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_AlbumID_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Composer_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_Composer_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native String ESDTrackInfo_ID2_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ID2_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_Title_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Title_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native int ESDTrackInfo_TrackNr_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_TrackNr_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_DiscNr_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_DiscNr_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_Channels_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Channels_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_Resolution_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Resolution_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_DatabaseNr_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_DatabaseNr_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_DatabaseState_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_DatabaseState_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_FillState_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_FillState_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native String ESDTrackInfo_ID3_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ID3_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native int ESDTrackInfo_ModelNr_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ModelNr_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_OffsetCDFramesInFile_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_OffsetCDFramesInFile_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_DurationInFrames_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_DurationInFrames_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native double ESDTrackInfo_Duration_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Duration_set(long jarg1, ESDTrackInfo jarg1_, double jarg2);
  public final static native String ESDTrackInfo_FileName_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_FileName_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native void ESDTrackInfo_DetailsFilled_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_DetailsFilled_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native String ESDTrackInfo_CacheFileName_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_CacheFileName_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native void ESDTrackInfo_DeletableFromStorage_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_DeletableFromStorage_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native String ESDTrackInfo_ExtraDescription_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ExtraDescription_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_AdditionalMeta_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_AdditionalMeta_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_StreamTitle_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_StreamTitle_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native void ESDTrackInfo_SampleRate_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_SampleRate_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Comment_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_Comment_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_BitRate_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_BitRate_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ArtURL_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_ArtURL_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ThumbnailArtURL_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_ThumbnailArtURL_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Year_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_Year_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Genre_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_Genre_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native boolean ESDTrackInfo_DecodeByAVCodec_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_DecodeByAVCodec_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_Seekable_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Seekable_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_DecodeByLibsndfile_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_DecodeByLibsndfile_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native void ESDTrackInfo_HasReplayTrackGain_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_HasReplayTrackGain_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_HasReplayAlbumGain_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_HasReplayAlbumGain_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ReplayTrackGain_set(long jarg1, ESDTrackInfo jarg1_, float jarg2);
  public final static native float ESDTrackInfo_ReplayTrackGain_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ReplayAlbumGain_set(long jarg1, ESDTrackInfo jarg1_, float jarg2);
  public final static native float ESDTrackInfo_ReplayAlbumGain_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_putInVariousMap(long jarg1, ESDTrackInfo jarg1_, String jarg2, String jarg3);
  public final static native String ESDTrackInfo_getFromVariousMap(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native void ESDTrackInfo_DelayedAVCodecInit_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_DelayedAVCodecInit_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native long ESDTrackInfo_getNewESDTrackInfo__SWIG_0();
  /**
   * All thirty-four arguments are positional, and javac checks only their types. jarg1 to jarg7
   * are seven Strings, jarg11 to jarg20 are ten ints in a row, and jarg29 to jarg34 are six more
   * Strings. Swapping two neighbours inside such a run compiles and links and only changes what
   * native code receives, so every call site has to keep the native order exactly.
   */
  public final static native long ESDTrackInfo_getNewESDTrackInfo__SWIG_1(String jarg1, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, int jarg8, int jarg9, double jarg10, int jarg11, int jarg12, int jarg13, int jarg14, int jarg15, int jarg16, int jarg17, int jarg18, int jarg19, int jarg20, double jarg21, int jarg22, double jarg23, String jarg24, String jarg25, String jarg26, int jarg27, int jarg28, String jarg29, String jarg30, String jarg31, String jarg32, String jarg33, String jarg34);
  /**
   * Two separate symbols delete an ESDTrackInfo: delete_ESDTrackInfo takes the handle alone, and
   * ESDTrackInfo_deleteESDTrackInfo takes the handle and the wrapper. Nothing in Java records
   * which of them, if any, was already called for a handle.
   */
  public final static native void delete_ESDTrackInfo(long jarg1);
  public final static native void ESDTrackInfo_deleteESDTrackInfo(long jarg1, ESDTrackInfo jarg1_);
  public final static native boolean ESDTrackInfo_m_MQA_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_m_MQA_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_m_forceCheckMQA_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_m_forceCheckMQA_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_m_authoredMQA_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_m_authoredMQA_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native void ESDTrackInfo_SwitchToNextSongOnFailure_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_SwitchToNextSongOnFailure_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_LastRetry_set(long jarg1, ESDTrackInfo jarg1_, long jarg2);
  public final static native long ESDTrackInfo_LastRetry_get(long jarg1, ESDTrackInfo jarg1_);
  /**
   * This data crosses as a Java byte[] in both directions: the setter takes an array reference and
   * the getter returns one, so the size travels as the array's length.
   */
  public final static native void ESDTrackInfo_EmbeddedAlbumArtData_set(long jarg1, ESDTrackInfo jarg1_, byte[] jarg2);
  public final static native byte[] ESDTrackInfo_EmbeddedAlbumArtData_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ContainsEmbeddedAlbumArt_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_ContainsEmbeddedAlbumArt_get(long jarg1, ESDTrackInfo jarg1_);
  /**
   * MetaStreamProvider is set with an IStreamProvider handle and wrapper but read back only as a
   * long, so the getter does not return the Java wrapper that was passed in.
   */
  public final static native void ESDTrackInfo_MetaStreamProvider_set(long jarg1, ESDTrackInfo jarg1_, long jarg2, IStreamProvider jarg2_);
  public final static native long ESDTrackInfo_MetaStreamProvider_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_OriginalSampleRate_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_OriginalSampleRate_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_OriginalSampleRateString_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_OriginalSampleRateString_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native String ESDTrackInfo_getUniqueID(long jarg1, ESDTrackInfo jarg1_);
  /**
   * copyTo takes two ESDTrackInfo pairs, the receiver first and the other track second. Both are
   * the same class, so javac cannot catch them swapped.
   */
  public final static native void ESDTrackInfo_copyTo(long jarg1, ESDTrackInfo jarg1_, long jarg2, ESDTrackInfo jarg2_);
  public final static native void ESDTrackInfo_dump(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ID_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_ID_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ExternalID_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_ExternalID_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Rating_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_Rating_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_AddedAt_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_AddedAt_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_ArtistID_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_ArtistID_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_AlbumArtistID_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_AlbumArtistID_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_AlbumArtist_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_AlbumArtist_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Artist_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_Artist_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_FolderSearchEntryIndex_set(long jarg1, ESDTrackInfo jarg1_, long jarg2);
  public final static native long ESDTrackInfo_FolderSearchEntryIndex_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Buffering_set(long jarg1, ESDTrackInfo jarg1_, boolean jarg2);
  public final static native boolean ESDTrackInfo_Buffering_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Work_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_Work_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_Lyrics_set(long jarg1, ESDTrackInfo jarg1_, String jarg2);
  public final static native String ESDTrackInfo_Lyrics_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native void ESDTrackInfo_DurationCDFrames_set(long jarg1, ESDTrackInfo jarg1_, int jarg2);
  public final static native int ESDTrackInfo_DurationCDFrames_get(long jarg1, ESDTrackInfo jarg1_);
  public final static native boolean ESDTrackInfo_isBeingFilled(long jarg1, ESDTrackInfo jarg1_);
  public final static native void delete_IVolumeControllerVector(long jarg1);
  public final static native boolean IVolumeControllerVector_isEmpty(long jarg1, IVolumeControllerVector jarg1_);
  public final static native void IVolumeControllerVector_clear(long jarg1, IVolumeControllerVector jarg1_);
  /**
   * The volume controller vector differs from IntVector in what it stores: doAdd and doSet take an
   * IVolumeController handle and wrapper, and doGet, doSet and doRemove return a bare long rather
   * than a wrapper.
   */
  public final static native void IVolumeControllerVector_doAdd__SWIG_0(long jarg1, IVolumeControllerVector jarg1_, long jarg2, IVolumeController jarg2_);
  public final static native void IVolumeControllerVector_doAdd__SWIG_1(long jarg1, IVolumeControllerVector jarg1_, int jarg2, long jarg3, IVolumeController jarg3_);
  public final static native long IVolumeControllerVector_doRemove(long jarg1, IVolumeControllerVector jarg1_, int jarg2);
  public final static native long IVolumeControllerVector_doGet(long jarg1, IVolumeControllerVector jarg1_, int jarg2);
  public final static native long IVolumeControllerVector_doSet(long jarg1, IVolumeControllerVector jarg1_, int jarg2, long jarg3, IVolumeController jarg3_);
  public final static native int IVolumeControllerVector_doSize(long jarg1, IVolumeControllerVector jarg1_);
  public final static native void IVolumeControllerVector_doRemoveRange(long jarg1, IVolumeControllerVector jarg1_, int jarg2, int jarg3);
  public final static native short IVolumeController_getID(long jarg1, IVolumeController jarg1_);
  /**
   * Each of getMaxVolume, getMinVolume and getCurrentVolume takes a boolean[] besides the handle.
   * Java passes the array reference, so native code can store a flag into it alongside the int
   * result, which one return value alone could not carry.
   */
  public final static native int IVolumeController_getMaxVolume(long jarg1, IVolumeController jarg1_, boolean[] jarg2);
  public final static native int IVolumeController_getMinVolume(long jarg1, IVolumeController jarg1_, boolean[] jarg2);
  public final static native void IVolumeController_setCurrentVolume(long jarg1, IVolumeController jarg1_, int jarg2);
  public final static native int IVolumeController_getCurrentVolume(long jarg1, IVolumeController jarg1_, boolean[] jarg2);
  public final static native String IVolumeController_getName(long jarg1, IVolumeController jarg1_);
  public final static native boolean IVolumeController_hasVolume(long jarg1, IVolumeController jarg1_);
  public final static native void IVolumeController_setUseSync(long jarg1, IVolumeController jarg1_, boolean jarg2);
  public final static native void IVolumeController_initializeMinMaxValues(long jarg1, IVolumeController jarg1_);
  public final static native void delete_IVolumeController(long jarg1);
  public final static native boolean ESDTrackInfoVector_isEmpty(long jarg1, ESDTrackInfoVector jarg1_);
  public final static native void ESDTrackInfoVector_clear(long jarg1, ESDTrackInfoVector jarg1_);
  public final static native void ESDTrackInfoVector_doAdd__SWIG_0(long jarg1, ESDTrackInfoVector jarg1_, long jarg2, ESDTrackInfo jarg2_);
  public final static native void ESDTrackInfoVector_doAdd__SWIG_1(long jarg1, ESDTrackInfoVector jarg1_, int jarg2, long jarg3, ESDTrackInfo jarg3_);
  public final static native long ESDTrackInfoVector_doRemove(long jarg1, ESDTrackInfoVector jarg1_, int jarg2);
  public final static native long ESDTrackInfoVector_doGet(long jarg1, ESDTrackInfoVector jarg1_, int jarg2);
  public final static native long ESDTrackInfoVector_doSet(long jarg1, ESDTrackInfoVector jarg1_, int jarg2, long jarg3, ESDTrackInfo jarg3_);
  public final static native int ESDTrackInfoVector_doSize(long jarg1, ESDTrackInfoVector jarg1_);
  public final static native void ESDTrackInfoVector_doRemoveRange(long jarg1, ESDTrackInfoVector jarg1_, int jarg2, int jarg3);
  public final static native void delete_ESDTrackInfoVector(long jarg1);
  /**
   * The AvCodecDecoder entries take no decoder handle; each works from the track, stream provider,
   * file name or data passed in, so no decoder object is needed on the Java side first.
   */
  public final static native boolean AvCodecDecoder_fillESDTrackInfoWithOptions(long jarg1, ESDTrackInfo jarg1_, long jarg2, IStreamProvider jarg2_, boolean jarg3, boolean jarg4, int jarg5, int jarg6);
  public final static native boolean AvCodecDecoder_embedAlbumArt(String jarg1, long jarg2, IStreamProvider jarg2_, byte[] jarg3, boolean jarg4);
  /**
   * saveMetaData takes seven Strings then two ints, all positional. Swapping two of the Strings
   * compiles and links, so each call site depends on the native order.
   */
  public final static native boolean AvCodecDecoder_saveMetaData(String jarg1, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, int jarg8, int jarg9);
  public final static native byte[] AvCodecDecoder_getEmbeddedAlbumArt(String jarg1, long jarg2, IStreamProvider jarg2_, int jarg3);
  public final static native boolean AvCodecDecoder_fillESDTrackInfoUsingTaglib(long jarg1, ESDTrackInfo jarg1_, long jarg2, IStreamProvider jarg2_, boolean jarg3, String jarg4, boolean jarg5, int jarg6, int jarg7, int jarg8);
  public final static native void AvCodecDecoder_s_charSet_set(String jarg1);
  public final static native boolean SACDDecoder_canDecodeStatic(String jarg1, long jarg2, IStreamProvider jarg2_);
  public final static native long SACDDecoder_getTrackList(String jarg1, long jarg2, IStreamProvider jarg2_);
  public final static native long Insert_GetParms(long jarg1, Insert jarg1_);
  public final static native void Insert_setMute(long jarg1, Insert jarg1_, boolean jarg2);
  public final static native boolean Insert_getMute(long jarg1, Insert jarg1_);
  public final static native String Insert_getCurrentValueLabel(long jarg1, Insert jarg1_, int jarg2);
  public final static native String Insert_getUnitName(long jarg1, Insert jarg1_, int jarg2);
  public final static native long Insert_getOtherValues(long jarg1, Insert jarg1_);
  public final static native int Insert_getParameterType(long jarg1, Insert jarg1_, int jarg2);
  public final static native void delete_Insert(long jarg1);
  public final static native boolean ParmVector_isEmpty(long jarg1, ParmVector jarg1_);
  public final static native void ParmVector_clear(long jarg1, ParmVector jarg1_);
  public final static native void ParmVector_doAdd__SWIG_0(long jarg1, ParmVector jarg1_, long jarg2, Parm jarg2_);
  public final static native void ParmVector_doAdd__SWIG_1(long jarg1, ParmVector jarg1_, int jarg2, long jarg3, Parm jarg3_);
  public final static native long ParmVector_doRemove(long jarg1, ParmVector jarg1_, int jarg2);
  public final static native long ParmVector_doGet(long jarg1, ParmVector jarg1_, int jarg2);
  public final static native long ParmVector_doSet(long jarg1, ParmVector jarg1_, int jarg2, long jarg3, Parm jarg3_);
  public final static native int ParmVector_doSize(long jarg1, ParmVector jarg1_);
  public final static native void ParmVector_doRemoveRange(long jarg1, ParmVector jarg1_, int jarg2, int jarg3);
  public final static native void delete_ParmVector(long jarg1);
  public final static native void delete_Parm(long jarg1);
  /**
   * The four SetValue entries differ only in how many booleans follow the double: four, three, one
   * and none. Each is its own name and symbol, so choosing an entry fixes how many flags native
   * code receives.
   */
  public final static native void Parm_SetValue__SWIG_0(long jarg1, Parm jarg1_, double jarg2, boolean jarg3, boolean jarg4, boolean jarg5, boolean jarg6);
  public final static native void Parm_SetValue__SWIG_1(long jarg1, Parm jarg1_, double jarg2, boolean jarg3, boolean jarg4, boolean jarg5);
  public final static native void Parm_SetValue__SWIG_3(long jarg1, Parm jarg1_, double jarg2, boolean jarg3);
  public final static native void Parm_SetValue__SWIG_4(long jarg1, Parm jarg1_, double jarg2);
  public final static native double Parm_getMin(long jarg1, Parm jarg1_);
  public final static native double Parm_getMax(long jarg1, Parm jarg1_);
  public final static native double Parm_getValueNormalized(long jarg1, Parm jarg1_);
  public final static native double Parm_GetValue(long jarg1, Parm jarg1_);
  public final static native void Insert_resetAll(long jarg1, Insert jarg1_);
  /**
   * getParameterMinMaxFloat returns void and takes two float[] after the index. Because Java
   * passes the arrays by reference, they are the only route for native code to return anything
   * from this call.
   */
  public final static native void Insert_getParameterMinMaxFloat(long jarg1, Insert jarg1_, int jarg2, float[] jarg3, float[] jarg4);
  /**
   * getLargeBlock takes a float[] and an int; nothing on the Java side relates the int to the
   * array's length.
   */
  public final static native void Insert_getLargeBlock(long jarg1, Insert jarg1_, float[] jarg2, int jarg3);
  public final static native String eXtreamInsert_getPC(long jarg1, eXtreamInsert jarg1_);
  public final static native boolean eXtreamInsert_isReadable(long jarg1, eXtreamInsert jarg1_, String jarg2);
  public final static native void delete_eXtreamInsert(long jarg1);
  /**
   * eXtreamInsert_SWIGUpcast takes and returns a bare long with no wrapper, while
   * CastToeXtreamInsert on the next line takes an Insert handle and wrapper, so only the second
   * keeps a Java object reachable during its call.
   */
  public final static native long eXtreamInsert_SWIGUpcast(long jarg1);
  public final static native long CastToeXtreamInsert(long jarg1, Insert jarg1_);
  public final static native void delete_NativeNetworkPerformanceTuple(long jarg1);
  /**
   * Declaration order in this class has no effect on binding, so doGet here, placed apart from the
   * other entries of its vector, binds by its name in the same way.
   */
  public final static native long NativeNetworkPerformanceTupleVector_doGet(long jarg1, NativeNetworkPerformanceTupleVector jarg1_, int jarg2);
  public final static native void delete_NativeNetworkPerformanceTupleVector(long jarg1);
  public final static native boolean NativeNetworkPerformanceTupleVector_isEmpty(long jarg1, NativeNetworkPerformanceTupleVector jarg1_);
  public final static native void NativeNetworkPerformanceTupleVector_clear(long jarg1, NativeNetworkPerformanceTupleVector jarg1_);
  public final static native void NativeNetworkPerformanceTupleVector_doAdd__SWIG_0(long jarg1, NativeNetworkPerformanceTupleVector jarg1_, long jarg2, NativeNetworkPerformanceTuple jarg2_);
  public final static native void NativeNetworkPerformanceTupleVector_doAdd__SWIG_1(long jarg1, NativeNetworkPerformanceTupleVector jarg1_, int jarg2, long jarg3, NativeNetworkPerformanceTuple jarg3_);
  public final static native long NativeNetworkPerformanceTupleVector_doRemove(long jarg1, NativeNetworkPerformanceTupleVector jarg1_, int jarg2);
  public final static native long NativeNetworkPerformanceTupleVector_doSet(long jarg1, NativeNetworkPerformanceTupleVector jarg1_, int jarg2, long jarg3, NativeNetworkPerformanceTuple jarg3_);
  public final static native int NativeNetworkPerformanceTupleVector_doSize(long jarg1, NativeNetworkPerformanceTupleVector jarg1_);
  public final static native void NativeNetworkPerformanceTupleVector_doRemoveRange(long jarg1, NativeNetworkPerformanceTupleVector jarg1_, int jarg2, int jarg3);
  /**
   * NativeNetworkPerformanceTuple exposes only getters, m_endTime as a long and m_kBPerSec as an
   * int, so through these entries a tuple can be read but not changed.
   */
  public final static native long NativeNetworkPerformanceTuple_m_endTime_get(long jarg1, NativeNetworkPerformanceTuple jarg1_);
  public final static native int NativeNetworkPerformanceTuple_m_kBPerSec_get(long jarg1, NativeNetworkPerformanceTuple jarg1_);
  public final static native long JavaInputStreamProvider_SWIGUpcast(long jarg1);
  public final static native long IStreamProvider_getNetworkPerformanceQueue(long jarg1, IStreamProvider jarg1_);
  public final static native long HTTPStreamProvider_SWIGUpcast(long jarg1);
  public final static native void delete_JavaInputStreamProvider(long jarg1);
  public final static native double DoubleVector_doGet(long jarg1, DoubleVector jarg1_, int jarg2);
  public final static native void delete_DoubleVector(long jarg1);
  public final static native boolean DoubleVector_isEmpty(long jarg1, DoubleVector jarg1_);
  public final static native void DoubleVector_clear(long jarg1, DoubleVector jarg1_);
  public final static native void DoubleVector_doAdd__SWIG_0(long jarg1, DoubleVector jarg1_, double jarg2);
  public final static native void DoubleVector_doAdd__SWIG_1(long jarg1, DoubleVector jarg1_, int jarg2, double jarg3);
  public final static native double DoubleVector_doSet(long jarg1, DoubleVector jarg1_, int jarg2, double jarg3);
  public final static native double DoubleVector_doRemove(long jarg1, DoubleVector jarg1_, int jarg2);
  public final static native int DoubleVector_doSize(long jarg1, DoubleVector jarg1_);
  public final static native void DoubleVector_doRemoveRange(long jarg1, DoubleVector jarg1_, int jarg2, int jarg3);
  /**
   * Four consecutive entries take an IStreamProvider and return void: closeConnection, cleanUp,
   * deleteIStreamProvider with the handle and the wrapper, and delete_IStreamProvider with the
   * handle alone. Nothing in Java orders them or records which ones were already called.
   */
  public final static native void IStreamProvider_closeConnection(long jarg1, IStreamProvider jarg1_);
  public final static native void IStreamProvider_cleanUp(long jarg1, IStreamProvider jarg1_);
  public final static native void deleteIStreamProvider(long jarg1, IStreamProvider jarg1_);
  public final static native void delete_IStreamProvider(long jarg1);
  public final static native long IStreamProvider_getFileSize(long jarg1, IStreamProvider jarg1_);
  /**
   * getRawData takes a byte[] and an int and returns an int; the int is not checked against the
   * array's length on the Java side.
   */
  public final static native int IStreamProvider_getRawData(long jarg1, IStreamProvider jarg1_, byte[] jarg2, int jarg3);
  /**
   * seek takes a long then an int and returns a long, so offsets here use 64 bits, unlike
   * AudioServer_seek, which takes and returns an int.
   */
  public final static native long IStreamProvider_seek(long jarg1, IStreamProvider jarg1_, long jarg2, int jarg3);
  public final static native void setPackageName(String jarg1);
  public final static native long FileQueue_getNext(long jarg1, FileQueue jarg1_);
  public final static native long FileQueue_getCurrent(long jarg1, FileQueue jarg1_);
  public final static native boolean FileQueue_isCurrentDecoderBitperfect(long jarg1, FileQueue jarg1_);
  public final static native long FileQueue_getCurrentStreamProvider(long jarg1, FileQueue jarg1_);
  public final static native boolean FileQueue_isActive(long jarg1, FileQueue jarg1_);
  public final static native void FileStreamProvider_cleanUp(long jarg1, FileStreamProvider jarg1_);
  public final static native void delete_FileStreamProvider(long jarg1);
  public final static native long FileStreamProvider_SWIGUpcast(long jarg1);
  /**
   * Three entries create stream providers from different arguments: getNewHTTPStreamProvider from
   * an Object, and the two getNewFileStreamProvider forms from an int or from a String. Each
   * returns a long and takes no handle.
   */
  public final static native long getNewHTTPStreamProvider(Object jarg1);
  public final static native long getNewFileStreamProvider__SWIG_0(int jarg1);
  public final static native long getNewFileStreamProvider__SWIG_1(String jarg1);
  public final static native void FileQueue_setNextToCurrent(long jarg1, FileQueue jarg1_);
  /**
   * setNextDataSource passes a track and a stream provider, each as handle and wrapper, together
   * with five booleans and two ints. The booleans sit as a run of three, then one alone, then one
   * after the two ints, so values moved within the run of three compile and link unchanged.
   */
  public final static native boolean FileQueue_setNextDataSource(long jarg1, FileQueue jarg1_, long jarg2, ESDTrackInfo jarg2_, boolean jarg3, boolean jarg4, boolean jarg5, long jarg6, IStreamProvider jarg6_, boolean jarg7, int jarg8, int jarg9, boolean jarg10);
  public final static native boolean FileQueue_getActive(long jarg1, FileQueue jarg1_);
  public final static native void FileQueue_setNativeDSD(long jarg1, FileQueue jarg1_, boolean jarg2);
  public final static native void FileQueue_abortDecodeOfActiveDecoder(long jarg1, FileQueue jarg1_);
  public final static native void FileQueue_clearAll(long jarg1, FileQueue jarg1_);
  public final static native void FileQueue_clearNext(long jarg1, FileQueue jarg1_);
  public final static native boolean FileQueue_isLimitReached(long jarg1, FileQueue jarg1_);
  public final static native void FileQueue_setExitAfterSongFinishes(long jarg1, FileQueue jarg1_);
  public final static native void delete_FileQueue(long jarg1);
  /**
   * GraphicEQ gains are addressed by an int index and carried as float, and the index is not
   * checked on the Java side. The EQ volume pair below uses a float with no index.
   */
  public final static native float GraphicEQ_getGain(long jarg1, GraphicEQ jarg1_, int jarg2);
  public final static native void GraphicEQ_setGain(long jarg1, GraphicEQ jarg1_, int jarg2, float jarg3);
  public final static native float GraphicEQ_getLastMaxValue(long jarg1, GraphicEQ jarg1_);
  public final static native float GraphicEQ_getEQVolume(long jarg1, GraphicEQ jarg1_);
  public final static native void GraphicEQ_setEQVolume(long jarg1, GraphicEQ jarg1_, float jarg2);
  public final static native void delete_GraphicEQ(long jarg1);
  /**
   * getFreeMemory takes no arguments and returns a long, so it names no object.
   */
  public final static native long getFreeMemory();
  public final static native long getNewJavaInputStreamProvider(Object jarg1);
  /**
   * getNewSambaV2InputStreamProvider takes an Object and a long, and javac accepts any value for
   * either. As with IStreamProvider, there are two delete symbols of different shapes,
   * deleteSambaV2InputStreamProvider and delete_SambaV2InputStreamProvider.
   */
  public final static native long getNewSambaV2InputStreamProvider(Object jarg1, long jarg2);
  public final static native long SambaV2InputStreamProvider_SWIGUpcast(long jarg1);
  public final static native void deleteSambaV2InputStreamProvider(long jarg1, SambaV2InputStreamProvider jarg1_);
  public final static native void delete_SambaV2InputStreamProvider(long jarg1);
  public final static native long UPnPStreamOutputDevice_SWIGUpcast(long jarg1);
  public final static native void UPnPStreamOutputDevice_deleteUPnPStreamOutputDevice(long jarg1, UPnPStreamOutputDevice jarg1_);
  public final static native int UPnPStreamOutputDevice_getActualDeviceSampleRate(long jarg1, UPnPStreamOutputDevice jarg1_, int jarg2, boolean jarg3);
  public final static native int UPnPStreamOutputDevice_getDataForNativePlaybackInt(long jarg1, UPnPStreamOutputDevice jarg1_, int[] jarg2, long jarg3, boolean jarg4);
  public final static native long UPnPStreamOutputDevice_getFileQueue(long jarg1, UPnPStreamOutputDevice jarg1_);
  public final static native int UPnPStreamOutputDevice_getResolution(long jarg1, UPnPStreamOutputDevice jarg1_);
  public final static native int UPnPStreamOutputDevice_getSampleRate(long jarg1, UPnPStreamOutputDevice jarg1_);
  public final static native void UPnPStreamOutputDevice_initPostProcessing(long jarg1, UPnPStreamOutputDevice jarg1_, int jarg2);
  /**
   * This entry has the same parameters as AudioServer_preparePlayback after the handle and
   * wrapper, down to the trailing int[]. javac treats the two as unrelated, so a change to one
   * native signature is not reflected in the other.
   */
  public final static native boolean UPnPStreamOutputDevice_preparePlayback(long jarg1, UPnPStreamOutputDevice jarg1_, int jarg2, long jarg3, int jarg4, boolean jarg5, int jarg6, int jarg7, boolean jarg8, boolean jarg9, boolean jarg10, int[] jarg11);
  public final static native void UPnPStreamOutputDevice_setOptions(long jarg1, UPnPStreamOutputDevice jarg1_, boolean jarg2, int jarg3);
  public final static native void UPnPStreamOutputDevice_stop(long jarg1, UPnPStreamOutputDevice jarg1_, boolean jarg2);
  /**
   * UPnPStreamOutputDevice also has two delete symbols:
   * UPnPStreamOutputDevice_deleteUPnPStreamOutputDevice above with the handle and the wrapper, and
   * this one with the handle alone.
   */
  public final static native void delete_UPnPStreamOutputDevice(long jarg1);
}
