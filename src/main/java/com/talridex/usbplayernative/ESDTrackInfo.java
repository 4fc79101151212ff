/*
 * Wraps a native track-metadata record in a Java object that holds only the record's address and a
 * flag saying whether this wrapper must free it. Each accessor, setter and helper forwards that
 * address, along with the wrapper itself, to a static method on AudioUtilsJNI, and the native side
 * reads or writes the field. Instances come from the two getNewESDTrackInfo factories, which
 * return non-owning wrappers, from the copy constructor, which returns an owning one, or from the
 * raw-address constructor with whatever ownership the caller passes. Native memory is released
 * through delete(), which frees only when the wrapper owns the record; finalize() calls delete()
 * for wrappers that are never deleted explicitly. Linked native objects (album, artist, stream
 * provider) are handed out as fresh non-owning wrappers around addresses the native record
 * reports.
 */
package com.talridex.usbplayernative;

public class ESDTrackInfo {
  /**
   * Native address of the wrapped record; zero means the wrapper points at nothing, either because
   * delete() ran or because it was built around address 0. Instance methods pass this value on
   * unchanged, so after delete() they hand 0 to the native bridge.
   */
  private transient long swigCPtr;
  /**
   * True only while this wrapper is responsible for freeing the native record; delete() clears it
   * before freeing, so a second delete() can never free the same record twice.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Takes the address and ownership exactly as given, with no check, so a caller can wrap address
   * 0 or a record that another object already frees.
   */
  public ESDTrackInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Passes each wrapper next to its address, which keeps both Java objects reachable for the
   * length of the native call, so finalize() cannot release either record while the copy runs; a
   * null argument becomes address 0 through getCPtr.
   */
  public static void copyTo(ESDTrackInfo src, ESDTrackInfo dest) {
    AudioUtilsJNI.ESDTrackInfo_copyTo(getCPtr(src), src, getCPtr(dest), dest);
  }

  /**
   * Hands the address to a separate native release entry point and leaves the wrapper's swigCPtr
   * and swigCMemOwn exactly as they were, so this path and delete() do not share any state on the
   * Java side.
   */
  public static void deleteESDTrackInfo(ESDTrackInfo me) {
    AudioUtilsJNI.ESDTrackInfo_deleteESDTrackInfo(getCPtr(me), me);
  }

  /**
   * Lets callers pass an optional wrapper: null maps to address 0 instead of throwing, which is
   * how the setters and copy routines accept null arguments.
   */
  public static long getCPtr(ESDTrackInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * The result is built with ownership false, so calling delete() on it only detaches the wrapper
   * and frees nothing; a zero address from the native side yields null rather than a wrapper
   * around nothing.
   */
  public static ESDTrackInfo getNewESDTrackInfo() {
    long cPtr = AudioUtilsJNI.ESDTrackInfo_getNewESDTrackInfo__SWIG_0();
    return (cPtr == 0) ? null : new ESDTrackInfo(cPtr, false);
  }

  /**
   * Synchronized so two threads, or a thread and the finalizer, cannot both see a live owning
   * pointer and free it twice. Example: on an owning wrapper the first call clears the flag, frees
   * the record and zeroes the address; a second call sees 0 and returns at once. A non-owning
   * wrapper is only detached.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AudioUtilsJNI.delete_ESDTrackInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Forwards the current address, so after delete() it passes 0 to the native side.
   */
  public void dump() {
    AudioUtilsJNI.ESDTrackInfo_dump(swigCPtr, this);
  }

  /**
   * Safety net for wrappers that are never deleted explicitly: owning ones free their record once
   * they are garbage collected, and non-owning ones are just detached.
   */
  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Every plain getter and setter below follows this pattern: it sends the current address and
   * this wrapper to a native field accessor and returns or stores the value with no Java-side
   * caching or checks, so each call reads live native state.
   */
  public String getAddedAt() {
    return AudioUtilsJNI.ESDTrackInfo_AddedAt_get(swigCPtr, this);
  }

  public String getAdditionalMeta() {
    return AudioUtilsJNI.ESDTrackInfo_AdditionalMeta_get(swigCPtr, this);
  }

  public String getAlbum() {
    return AudioUtilsJNI.ESDTrackInfo_Album_get(swigCPtr, this);
  }

  public String getAlbumArtist() {
    return AudioUtilsJNI.ESDTrackInfo_AlbumArtist_get(swigCPtr, this);
  }

  public String getAlbumArtistID() {
    return AudioUtilsJNI.ESDTrackInfo_AlbumArtistID_get(swigCPtr, this);
  }

  public String getAlbumID() {
    return AudioUtilsJNI.ESDTrackInfo_AlbumID_get(swigCPtr, this);
  }

  public String getArtURL() {
    return AudioUtilsJNI.ESDTrackInfo_ArtURL_get(swigCPtr, this);
  }

  public String getArtist() {
    return AudioUtilsJNI.ESDTrackInfo_Artist_get(swigCPtr, this);
  }

  public String getArtistID() {
    return AudioUtilsJNI.ESDTrackInfo_ArtistID_get(swigCPtr, this);
  }

  public int getBitRate() {
    return AudioUtilsJNI.ESDTrackInfo_BitRate_get(swigCPtr, this);
  }

  public boolean getBuffering() {
    return AudioUtilsJNI.ESDTrackInfo_Buffering_get(swigCPtr, this);
  }

  public String getCacheFileName() {
    return AudioUtilsJNI.ESDTrackInfo_CacheFileName_get(swigCPtr, this);
  }

  public int getChannels() {
    return AudioUtilsJNI.ESDTrackInfo_Channels_get(swigCPtr, this);
  }

  public String getComment() {
    return AudioUtilsJNI.ESDTrackInfo_Comment_get(swigCPtr, this);
  }

  public String getComposer() {
    return AudioUtilsJNI.ESDTrackInfo_Composer_get(swigCPtr, this);
  }

  public boolean getContainsEmbeddedAlbumArt() {
    return AudioUtilsJNI.ESDTrackInfo_ContainsEmbeddedAlbumArt_get(swigCPtr, this);
  }

  public int getDatabaseNr() {
    return AudioUtilsJNI.ESDTrackInfo_DatabaseNr_get(swigCPtr, this);
  }

  public int getDatabaseState() {
    return AudioUtilsJNI.ESDTrackInfo_DatabaseState_get(swigCPtr, this);
  }

  public boolean getDecodeByAVCodec() {
    return AudioUtilsJNI.ESDTrackInfo_DecodeByAVCodec_get(swigCPtr, this);
  }

  public boolean getDecodeByLibsndfile() {
    return AudioUtilsJNI.ESDTrackInfo_DecodeByLibsndfile_get(swigCPtr, this);
  }

  public boolean getDelayedAVCodecInit() {
    return AudioUtilsJNI.ESDTrackInfo_DelayedAVCodecInit_get(swigCPtr, this);
  }

  public boolean getDeletableFromStorage() {
    return AudioUtilsJNI.ESDTrackInfo_DeletableFromStorage_get(swigCPtr, this);
  }

  public boolean getDetailsFilled() {
    return AudioUtilsJNI.ESDTrackInfo_DetailsFilled_get(swigCPtr, this);
  }

  public int getDiscNr() {
    return AudioUtilsJNI.ESDTrackInfo_DiscNr_get(swigCPtr, this);
  }

  /**
   * Returns the stored duration as a double; the frame-based and CD-frame durations are separate
   * integer fields, and nothing here derives one from another.
   */
  public double getDuration() {
    return AudioUtilsJNI.ESDTrackInfo_Duration_get(swigCPtr, this);
  }

  public int getDurationCDFrames() {
    return AudioUtilsJNI.ESDTrackInfo_DurationCDFrames_get(swigCPtr, this);
  }

  public int getDurationInFrames() {
    return AudioUtilsJNI.ESDTrackInfo_DurationInFrames_get(swigCPtr, this);
  }

  /**
   * Builds a new non-owning wrapper on every call, so two calls return distinct Java objects
   * around the same address and deleting either one frees nothing; a zero address returns null.
   */
  public ESDAlbum getESDAlbum() {
    long cPtr = AudioUtilsJNI.ESDTrackInfo_getESDAlbum(swigCPtr, this);
    return (cPtr == 0) ? null : new ESDAlbum(cPtr, false);
  }

  /**
   * Same pattern as getESDAlbum: a new non-owning wrapper each time, and null when the native side
   * reports address 0.
   */
  public ESDArtist getESDArtist() {
    long cPtr = AudioUtilsJNI.ESDTrackInfo_getESDArtist(swigCPtr, this);
    return (cPtr == 0) ? null : new ESDArtist(cPtr, false);
  }

  /**
   * Returns the embedded art bytes as a Java array produced by the native bridge; callers should
   * check for null or an empty array before decoding.
   */
  public byte[] getEmbeddedAlbumArtData() {
    return AudioUtilsJNI.ESDTrackInfo_EmbeddedAlbumArtData_get(swigCPtr, this);
  }

  public String getEncoder() {
    return AudioUtilsJNI.ESDTrackInfo_Encoder_get(swigCPtr, this);
  }

  public String getExternalID() {
    return AudioUtilsJNI.ESDTrackInfo_ExternalID_get(swigCPtr, this);
  }

  public String getExtraDescription() {
    return AudioUtilsJNI.ESDTrackInfo_ExtraDescription_get(swigCPtr, this);
  }

  public String getFileName() {
    return AudioUtilsJNI.ESDTrackInfo_FileName_get(swigCPtr, this);
  }

  public int getFillState() {
    return AudioUtilsJNI.ESDTrackInfo_FillState_get(swigCPtr, this);
  }

  public long getFolderSearchEntryIndex() {
    return AudioUtilsJNI.ESDTrackInfo_FolderSearchEntryIndex_get(swigCPtr, this);
  }

  /**
   * Reads one entry by name from a native key/value map that putInVariousMap fills; the name is
   * forwarded as given, with no Java-side validation.
   */
  public String getFromVariousMap(String Name) {
    return AudioUtilsJNI.ESDTrackInfo_getFromVariousMap(swigCPtr, this, Name);
  }

  public String getGenre() {
    return AudioUtilsJNI.ESDTrackInfo_Genre_get(swigCPtr, this);
  }

  public boolean getHasReplayAlbumGain() {
    return AudioUtilsJNI.ESDTrackInfo_HasReplayAlbumGain_get(swigCPtr, this);
  }

  public boolean getHasReplayTrackGain() {
    return AudioUtilsJNI.ESDTrackInfo_HasReplayTrackGain_get(swigCPtr, this);
  }

  public String getID() {
    return AudioUtilsJNI.ESDTrackInfo_ID_get(swigCPtr, this);
  }

  public String getID2() {
    return AudioUtilsJNI.ESDTrackInfo_ID2_get(swigCPtr, this);
  }

  public String getID3() {
    return AudioUtilsJNI.ESDTrackInfo_ID3_get(swigCPtr, this);
  }

  public long getLastRetry() {
    return AudioUtilsJNI.ESDTrackInfo_LastRetry_get(swigCPtr, this);
  }

  public String getLyrics() {
    return AudioUtilsJNI.ESDTrackInfo_Lyrics_get(swigCPtr, this);
  }

  public boolean getM_MQA() {
    return AudioUtilsJNI.ESDTrackInfo_m_MQA_get(swigCPtr, this);
  }

  public boolean getM_authoredMQA() {
    return AudioUtilsJNI.ESDTrackInfo_m_authoredMQA_get(swigCPtr, this);
  }

  public boolean getM_forceCheckMQA() {
    return AudioUtilsJNI.ESDTrackInfo_m_forceCheckMQA_get(swigCPtr, this);
  }

  /**
   * Follows the same non-owning rule as the album and artist getters, so the returned wrapper must
   * not be treated as the owner of the provider.
   */
  public IStreamProvider getMetaStreamProvider() {
    long cPtr = AudioUtilsJNI.ESDTrackInfo_MetaStreamProvider_get(swigCPtr, this);
    return (cPtr == 0) ? null : new IStreamProvider(cPtr, false);
  }

  public int getModelNr() {
    return AudioUtilsJNI.ESDTrackInfo_ModelNr_get(swigCPtr, this);
  }

  public int getOffsetCDFramesInFile() {
    return AudioUtilsJNI.ESDTrackInfo_OffsetCDFramesInFile_get(swigCPtr, this);
  }

  public int getOriginalSampleRate() {
    return AudioUtilsJNI.ESDTrackInfo_OriginalSampleRate_get(swigCPtr, this);
  }

  public String getOriginalSampleRateString() {
    return AudioUtilsJNI.ESDTrackInfo_OriginalSampleRateString_get(swigCPtr, this);
  }

  public int getRating() {
    return AudioUtilsJNI.ESDTrackInfo_Rating_get(swigCPtr, this);
  }

  public float getReplayAlbumGain() {
    return AudioUtilsJNI.ESDTrackInfo_ReplayAlbumGain_get(swigCPtr, this);
  }

  public float getReplayTrackGain() {
    return AudioUtilsJNI.ESDTrackInfo_ReplayTrackGain_get(swigCPtr, this);
  }

  public int getResolution() {
    return AudioUtilsJNI.ESDTrackInfo_Resolution_get(swigCPtr, this);
  }

  public int getSampleRate() {
    return AudioUtilsJNI.ESDTrackInfo_SampleRate_get(swigCPtr, this);
  }

  public boolean getSeekable() {
    return AudioUtilsJNI.ESDTrackInfo_Seekable_get(swigCPtr, this);
  }

  public String getStreamTitle() {
    return AudioUtilsJNI.ESDTrackInfo_StreamTitle_get(swigCPtr, this);
  }

  public boolean getSwitchToNextSongOnFailure() {
    return AudioUtilsJNI.ESDTrackInfo_SwitchToNextSongOnFailure_get(swigCPtr, this);
  }

  public String getThumbnailArtURL() {
    return AudioUtilsJNI.ESDTrackInfo_ThumbnailArtURL_get(swigCPtr, this);
  }

  public String getTitle() {
    return AudioUtilsJNI.ESDTrackInfo_Title_get(swigCPtr, this);
  }

  public int getTrackNr() {
    return AudioUtilsJNI.ESDTrackInfo_TrackNr_get(swigCPtr, this);
  }

  /**
   * Calls a native method instead of a field accessor, so the string may be derived on the native
   * side rather than stored; it is not cached here.
   */
  public String getUniqueID() {
    return AudioUtilsJNI.ESDTrackInfo_getUniqueID(swigCPtr, this);
  }

  public String getWork() {
    return AudioUtilsJNI.ESDTrackInfo_Work_get(swigCPtr, this);
  }

  public int getYear() {
    return AudioUtilsJNI.ESDTrackInfo_Year_get(swigCPtr, this);
  }

  /**
   * Native query method, like getUniqueID, rather than a read of one of the plain fields.
   */
  public boolean isBeingFilled() {
    return AudioUtilsJNI.ESDTrackInfo_isBeingFilled(swigCPtr, this);
  }

  /**
   * Stores a name/value pair in the native map that getFromVariousMap reads; both strings are
   * passed through unchanged.
   */
  public void putInVariousMap(String Name, String Value) {
    AudioUtilsJNI.ESDTrackInfo_putInVariousMap(swigCPtr, this, Name, Value);
  }

  /**
   * Each setter writes straight into the native record through the current address; after delete()
   * that address is 0.
   */
  public void setAddedAt(String value) {
    AudioUtilsJNI.ESDTrackInfo_AddedAt_set(swigCPtr, this, value);
  }

  public void setAdditionalMeta(String value) {
    AudioUtilsJNI.ESDTrackInfo_AdditionalMeta_set(swigCPtr, this, value);
  }

  public void setAlbum(String value) {
    AudioUtilsJNI.ESDTrackInfo_Album_set(swigCPtr, this, value);
  }

  public void setAlbumArtist(String value) {
    AudioUtilsJNI.ESDTrackInfo_AlbumArtist_set(swigCPtr, this, value);
  }

  public void setAlbumArtistID(String value) {
    AudioUtilsJNI.ESDTrackInfo_AlbumArtistID_set(swigCPtr, this, value);
  }

  public void setAlbumID(String value) {
    AudioUtilsJNI.ESDTrackInfo_AlbumID_set(swigCPtr, this, value);
  }

  public void setArtURL(String value) {
    AudioUtilsJNI.ESDTrackInfo_ArtURL_set(swigCPtr, this, value);
  }

  public void setArtist(String value) {
    AudioUtilsJNI.ESDTrackInfo_Artist_set(swigCPtr, this, value);
  }

  public void setArtistID(String value) {
    AudioUtilsJNI.ESDTrackInfo_ArtistID_set(swigCPtr, this, value);
  }

  public void setBitRate(int value) {
    AudioUtilsJNI.ESDTrackInfo_BitRate_set(swigCPtr, this, value);
  }

  public void setBuffering(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_Buffering_set(swigCPtr, this, value);
  }

  public void setCacheFileName(String value) {
    AudioUtilsJNI.ESDTrackInfo_CacheFileName_set(swigCPtr, this, value);
  }

  public void setChannels(int value) {
    AudioUtilsJNI.ESDTrackInfo_Channels_set(swigCPtr, this, value);
  }

  public void setComment(String value) {
    AudioUtilsJNI.ESDTrackInfo_Comment_set(swigCPtr, this, value);
  }

  public void setComposer(String value) {
    AudioUtilsJNI.ESDTrackInfo_Composer_set(swigCPtr, this, value);
  }

  public void setContainsEmbeddedAlbumArt(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_ContainsEmbeddedAlbumArt_set(swigCPtr, this, value);
  }

  public void setDatabaseNr(int value) {
    AudioUtilsJNI.ESDTrackInfo_DatabaseNr_set(swigCPtr, this, value);
  }

  public void setDatabaseState(int value) {
    AudioUtilsJNI.ESDTrackInfo_DatabaseState_set(swigCPtr, this, value);
  }

  public void setDecodeByAVCodec(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_DecodeByAVCodec_set(swigCPtr, this, value);
  }

  public void setDecodeByLibsndfile(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_DecodeByLibsndfile_set(swigCPtr, this, value);
  }

  public void setDelayedAVCodecInit(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_DelayedAVCodecInit_set(swigCPtr, this, value);
  }

  public void setDeletableFromStorage(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_DeletableFromStorage_set(swigCPtr, this, value);
  }

  public void setDetailsFilled(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_DetailsFilled_set(swigCPtr, this, value);
  }

  public void setDiscNr(int value) {
    AudioUtilsJNI.ESDTrackInfo_DiscNr_set(swigCPtr, this, value);
  }

  public void setDuration(double value) {
    AudioUtilsJNI.ESDTrackInfo_Duration_set(swigCPtr, this, value);
  }

  public void setDurationCDFrames(int value) {
    AudioUtilsJNI.ESDTrackInfo_DurationCDFrames_set(swigCPtr, this, value);
  }

  public void setDurationInFrames(int value) {
    AudioUtilsJNI.ESDTrackInfo_DurationInFrames_set(swigCPtr, this, value);
  }

  /**
   * Passes the album's address, or 0 for null, together with the album wrapper; neither wrapper's
   * ownership flag changes, so on the Java side the album wrapper stays responsible for whatever
   * it owned before.
   */
  public void setESDAlbum(ESDAlbum value) {
    AudioUtilsJNI.ESDTrackInfo_setESDAlbum(swigCPtr, this, ESDAlbum.getCPtr(value), value);
  }

  /**
   * Same address-and-wrapper handoff as setESDAlbum, with null mapped to 0 by ESDArtist.getCPtr.
   */
  public void setESDArtist(ESDArtist value) {
    AudioUtilsJNI.ESDTrackInfo_setESDArtist(swigCPtr, this, ESDArtist.getCPtr(value), value);
  }

  /**
   * Hands the Java array to the native bridge unchanged.
   */
  public void setEmbeddedAlbumArtData(byte[] value) {
    AudioUtilsJNI.ESDTrackInfo_EmbeddedAlbumArtData_set(swigCPtr, this, value);
  }

  public void setEncoder(String value) {
    AudioUtilsJNI.ESDTrackInfo_Encoder_set(swigCPtr, this, value);
  }

  public void setExternalID(String value) {
    AudioUtilsJNI.ESDTrackInfo_ExternalID_set(swigCPtr, this, value);
  }

  public void setExtraDescription(String value) {
    AudioUtilsJNI.ESDTrackInfo_ExtraDescription_set(swigCPtr, this, value);
  }

  public void setFileName(String value) {
    AudioUtilsJNI.ESDTrackInfo_FileName_set(swigCPtr, this, value);
  }

  public void setFillState(int value) {
    AudioUtilsJNI.ESDTrackInfo_FillState_set(swigCPtr, this, value);
  }

  public void setFolderSearchEntryIndex(long value) {
    AudioUtilsJNI.ESDTrackInfo_FolderSearchEntryIndex_set(swigCPtr, this, value);
  }

  public void setGenre(String value) {
    AudioUtilsJNI.ESDTrackInfo_Genre_set(swigCPtr, this, value);
  }

  public void setHasReplayAlbumGain(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_HasReplayAlbumGain_set(swigCPtr, this, value);
  }

  public void setHasReplayTrackGain(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_HasReplayTrackGain_set(swigCPtr, this, value);
  }

  public void setID(String value) {
    AudioUtilsJNI.ESDTrackInfo_ID_set(swigCPtr, this, value);
  }

  public void setID2(String value) {
    AudioUtilsJNI.ESDTrackInfo_ID2_set(swigCPtr, this, value);
  }

  public void setID3(String value) {
    AudioUtilsJNI.ESDTrackInfo_ID3_set(swigCPtr, this, value);
  }

  public void setLastRetry(long value) {
    AudioUtilsJNI.ESDTrackInfo_LastRetry_set(swigCPtr, this, value);
  }

  public void setLyrics(String value) {
    AudioUtilsJNI.ESDTrackInfo_Lyrics_set(swigCPtr, this, value);
  }

  public void setM_MQA(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_m_MQA_set(swigCPtr, this, value);
  }

  public void setM_authoredMQA(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_m_authoredMQA_set(swigCPtr, this, value);
  }

  public void setM_forceCheckMQA(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_m_forceCheckMQA_set(swigCPtr, this, value);
  }

  /**
   * Passes the provider's address, or 0 for null, along with the provider wrapper; its ownership
   * flag on the Java side is left as it was.
   */
  public void setMetaStreamProvider(IStreamProvider value) {
    AudioUtilsJNI.ESDTrackInfo_MetaStreamProvider_set(swigCPtr, this, IStreamProvider.getCPtr(value), value);
  }

  public void setModelNr(int value) {
    AudioUtilsJNI.ESDTrackInfo_ModelNr_set(swigCPtr, this, value);
  }

  public void setOffsetCDFramesInFile(int value) {
    AudioUtilsJNI.ESDTrackInfo_OffsetCDFramesInFile_set(swigCPtr, this, value);
  }

  public void setOriginalSampleRate(int value) {
    AudioUtilsJNI.ESDTrackInfo_OriginalSampleRate_set(swigCPtr, this, value);
  }

  public void setOriginalSampleRateString(String value) {
    AudioUtilsJNI.ESDTrackInfo_OriginalSampleRateString_set(swigCPtr, this, value);
  }

  public void setRating(int value) {
    AudioUtilsJNI.ESDTrackInfo_Rating_set(swigCPtr, this, value);
  }

  /**
   * The gain is a float here, while the large factory below takes both gains as double.
   */
  public void setReplayAlbumGain(float value) {
    AudioUtilsJNI.ESDTrackInfo_ReplayAlbumGain_set(swigCPtr, this, value);
  }

  public void setReplayTrackGain(float value) {
    AudioUtilsJNI.ESDTrackInfo_ReplayTrackGain_set(swigCPtr, this, value);
  }

  public void setResolution(int value) {
    AudioUtilsJNI.ESDTrackInfo_Resolution_set(swigCPtr, this, value);
  }

  public void setSampleRate(int value) {
    AudioUtilsJNI.ESDTrackInfo_SampleRate_set(swigCPtr, this, value);
  }

  public void setSeekable(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_Seekable_set(swigCPtr, this, value);
  }

  public void setStreamTitle(String value) {
    AudioUtilsJNI.ESDTrackInfo_StreamTitle_set(swigCPtr, this, value);
  }

  public void setSwitchToNextSongOnFailure(boolean value) {
    AudioUtilsJNI.ESDTrackInfo_SwitchToNextSongOnFailure_set(swigCPtr, this, value);
  }

  public void setThumbnailArtURL(String value) {
    AudioUtilsJNI.ESDTrackInfo_ThumbnailArtURL_set(swigCPtr, this, value);
  }

  public void setTitle(String value) {
    AudioUtilsJNI.ESDTrackInfo_Title_set(swigCPtr, this, value);
  }

  public void setTrackNr(int value) {
    AudioUtilsJNI.ESDTrackInfo_TrackNr_set(swigCPtr, this, value);
  }

  public void setWork(String value) {
    AudioUtilsJNI.ESDTrackInfo_Work_set(swigCPtr, this, value);
  }

  public void setYear(int value) {
    AudioUtilsJNI.ESDTrackInfo_Year_set(swigCPtr, this, value);
  }

  /**
   * The copy is created on the native side and wrapped with ownership true, so unlike factory
   * results it is freed by delete() or finalize(); a null source is sent as address 0.
   */
  public ESDTrackInfo(ESDTrackInfo src) {
    this(AudioUtilsJNI.new_ESDTrackInfo(getCPtr(src), src), true);
  }

  /**
   * Arguments are forwarded to the native factory strictly by position, in the order declared, so
   * swapping two same-typed neighbours (for example databaseNr and databaseNr2, or id, id2 and
   * id3) compiles silently and writes wrong fields. The gains are doubles here although the
   * accessors use float. The result is non-owning, and a zero address returns null.
   */
  public static ESDTrackInfo getNewESDTrackInfo(String fileName, String title, String album, String artist, String lyrics, String track, String albumID, int channels, int resolution, double durationSecs, int bitRate, int sampleRate, int year, int databaseNr, int databaseState, int fillState, int durationCDFrames, int offsetCDFramesInFile, int discNr, int rating, double replayTrackGain, int durationInFrames, double replayAlbumGain, String artURL, String cacheFileName, String composer, int databaseNr2, int trackNr, String id, String id2, String id3, String addedAt, String comment, String encoder) {
    long cPtr = AudioUtilsJNI.ESDTrackInfo_getNewESDTrackInfo__SWIG_1(fileName, title, album, artist, lyrics, track, albumID, channels, resolution, durationSecs, bitRate, sampleRate, year, databaseNr, databaseState, fillState, durationCDFrames, offsetCDFramesInFile, discNr, rating, replayTrackGain, durationInFrames, replayAlbumGain, artURL, cacheFileName, composer, databaseNr2, trackNr, id, id2, id3, addedAt, comment, encoder);
    return (cPtr == 0) ? null : new ESDTrackInfo(cPtr, false);
  }

}
