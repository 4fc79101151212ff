/*
 * Wraps one native album record reached through AudioUtilsJNI: the Java object holds only a native
 * address and an ownership flag. Every getter and setter forwards that address plus this wrapper
 * to a native function that reads or writes one field. Instances come from the public constructor
 * or createNew, and their use ends with release, called directly or from finalize. After release
 * the address is 0, so no accessor may be called once release has run.
 */
package com.talridex.usbplayernative;

public class ESDAlbum {
  /**
   * When true, release deletes the native record; the flag is cleared before the delete call, so
   * the record is deleted at most once.
   */
  protected transient boolean memoryOwned;
  /**
   * Native address of the record; 0 means there is none or it has already been released.
   */
  private transient long nativePointer;

  /**
   * Wraps an existing native address as given. cMemoryOwn decides what release does: (p, true)
   * deletes p on release, while (p, false) only forgets p.
   */
  public ESDAlbum(long cPtr, boolean cMemoryOwn) {
    memoryOwned = cMemoryOwn;
    nativePointer = cPtr;
  }

  /**
   * Returns the raw address for passing to native calls, or 0 for a null wrapper or one that has
   * been released.
   */
  public static long getCPtr(ESDAlbum obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
  /**
   * Asks native code for a new album record and returns null when it gives 0. Otherwise the
   * wrapper is created as non-owning, so release and finalize clear the address without deleting
   * the record.
   */
  public static ESDAlbum createNew(){
    long cPtr = AudioUtilsJNI.ESDAlbum_getNewESDAlbum();
    return (cPtr == 0) ? null : new ESDAlbum(cPtr, false);
  }
  public void setArtist(String value) {
    // Accessors pass this along with the address, which keeps the wrapper reachable for the whole
    // native call.
    AudioUtilsJNI.ESDAlbum_Artist_set(nativePointer, this, value);
  }

  public void setArtistID(String value) {
    AudioUtilsJNI.ESDAlbum_ArtistID_set(nativePointer, this, value);
  }

  public void setAudioQuality(String value) {
    AudioUtilsJNI.ESDAlbum_AudioQuality_set(nativePointer, this, value);
  }

  public void setCacheArtFileName(String value) {
    AudioUtilsJNI.ESDAlbum_CacheArtFileName_set(nativePointer, this, value);
  }

  public void setDeletableFromStorage(boolean value) {
    AudioUtilsJNI.ESDAlbum_DeletableFromStorage_set(nativePointer, this, value);
  }

  public void setEmbeddedArtTrackID(String value) {
    AudioUtilsJNI.ESDAlbum_embeddedArtTrackID_set(nativePointer, this, value);
  }

  public void setFolderSearchEntryIndex(long value) {
    AudioUtilsJNI.ESDAlbum_FolderSearchEntryIndex_set(nativePointer, this, value);
  }

  public void setGenre(String value) {
    AudioUtilsJNI.ESDAlbum_Genre_set(nativePointer, this, value);
  }

  public void setID(String value) {
    AudioUtilsJNI.ESDAlbum_ID_set(nativePointer, this, value);
  }

  public void setMQA(boolean value) {
    AudioUtilsJNI.ESDAlbum_isMQA_set(nativePointer, this, value);
  }

  public void setMultiDisc(boolean value) {
    AudioUtilsJNI.ESDAlbum_isMultiDisc_set(nativePointer, this, value);
  }

  public void setNrOfTracks(int value) {
    AudioUtilsJNI.ESDAlbum_NrOfTracks_set(nativePointer, this, value);
  }

  public void setRating(int value) {
    AudioUtilsJNI.ESDAlbum_Rating_set(nativePointer, this, value);
  }

  public void setThumbnailArtURL(String value) {
    AudioUtilsJNI.ESDAlbum_ThumbnailArtURL_set(nativePointer, this, value);
  }

  public void setTitle(String value) {
    AudioUtilsJNI.ESDAlbum_Title_set(nativePointer, this, value);
  }

  public void setYear(int value) {
    AudioUtilsJNI.ESDAlbum_Year_set(nativePointer, this, value);
  }

  /**
   * Synchronized so that calls from different threads, including finalize, run one at a time. A
   * second call finds the address already 0 and does nothing.
   */
  public synchronized void release() {
    if (nativePointer != 0) {
      if (memoryOwned) {
        memoryOwned = false;
        AudioUtilsJNI.delete_ESDAlbum(nativePointer);
      }
      nativePointer = 0;
    }
  }

  public String getAddedAt() {
    return AudioUtilsJNI.ESDAlbum_AddedAt_get(nativePointer, this);
  }

  public String getArtFile() {
    return AudioUtilsJNI.ESDAlbum_ArtFile_get(nativePointer, this);
  }

  public String getArtURL() {
    return AudioUtilsJNI.ESDAlbum_ArtURL_get(nativePointer, this);
  }

  public String getArtist() {
    return AudioUtilsJNI.ESDAlbum_Artist_get(nativePointer, this);
  }

  public String getArtistID() {
    return AudioUtilsJNI.ESDAlbum_ArtistID_get(nativePointer, this);
  }

  /**
   * Runs when the wrapper is collected; for a non-owning wrapper it only clears the address.
   */
  @Override
  protected void finalize() {
    release();
  }

  public String getAudioQuality() {
    return AudioUtilsJNI.ESDAlbum_AudioQuality_get(nativePointer, this);
  }

  public String getCacheArtFileName() {
    return AudioUtilsJNI.ESDAlbum_CacheArtFileName_get(nativePointer, this);
  }

  public boolean isDeletableFromStorage() {
    return AudioUtilsJNI.ESDAlbum_DeletableFromStorage_get(nativePointer, this);
  }

  public String getEmbeddedArtTrackID() {
    return AudioUtilsJNI.ESDAlbum_embeddedArtTrackID_get(nativePointer, this);
  }

  public long getFolderSearchEntryIndex() {
    return AudioUtilsJNI.ESDAlbum_FolderSearchEntryIndex_get(nativePointer, this);
  }

  public String getGenre() {
    return AudioUtilsJNI.ESDAlbum_Genre_get(nativePointer, this);
  }

  public String getID() {
    return AudioUtilsJNI.ESDAlbum_ID_get(nativePointer, this);
  }

  public boolean isMQA() {
    return AudioUtilsJNI.ESDAlbum_isMQA_get(nativePointer, this);
  }

  public boolean isMultiDisc() {
    return AudioUtilsJNI.ESDAlbum_isMultiDisc_get(nativePointer, this);
  }

  public int getNrOfTracks() {
    return AudioUtilsJNI.ESDAlbum_NrOfTracks_get(nativePointer, this);
  }

  public int getRating() {
    return AudioUtilsJNI.ESDAlbum_Rating_get(nativePointer, this);
  }

  public String getThumbnailArtURL() {
    return AudioUtilsJNI.ESDAlbum_ThumbnailArtURL_get(nativePointer, this);
  }

  public String getTitle() {
    return AudioUtilsJNI.ESDAlbum_Title_get(nativePointer, this);
  }

  /**
   * Read-only here: it calls its own native function, and this class has no matching setter.
   */
  public String getUniqueID() {
    return AudioUtilsJNI.ESDAlbum_getUniqueID(nativePointer, this);
  }

  public int getYear() {
    return AudioUtilsJNI.ESDAlbum_Year_get(nativePointer, this);
  }


  public void setAddedAt(String value) {
    AudioUtilsJNI.ESDAlbum_AddedAt_set(nativePointer, this, value);
  }

  public void setArtFile(String value) {
    AudioUtilsJNI.ESDAlbum_ArtFile_set(nativePointer, this, value);
  }
  public void setArtURL(String value) {
    AudioUtilsJNI.ESDAlbum_ArtURL_set(nativePointer, this, value);
  }

}
