/*
 * Wraps one native playlist record through AudioUtilsJNI, holding its address and an ownership
 * flag. Field getters and setters forward that address and this wrapper to native functions.
 * Besides the plain fields, it exposes a playlist type read from native code and a file-playlist
 * flag that can only be set. Release, called directly or from finalize, deletes the record only
 * when it is owned and then sets the address to 0; no accessor may be called after that.
 */
package com.talridex.usbplayernative;

public class ESDPlayList {
  protected transient boolean memoryOwned;
  private transient long nativePointer;

  /**
   * cMemoryOwn true makes release delete the record at cPtr.
   */
  public ESDPlayList(long cPtr, boolean cMemoryOwn) {
    memoryOwned = cMemoryOwn;
    nativePointer = cPtr;
  }
  /**
   * Returns null when native creation yields 0. Otherwise the wrapper is non-owning, so release
   * only clears the address.
   */
  public static ESDPlayList createNew(){
    long cPtr = AudioUtilsJNI.ESDPlayList_getNewESDPlayList();
    return (cPtr == 0) ? null : new ESDPlayList(cPtr, false);
  }

  public void setUpdatedAt(long value) {
    AudioUtilsJNI.ESDPlayList_UpdatedAt_set(nativePointer, this, value);
  }

  /**
   * Synchronized with finalize; a second call finds address 0 and does nothing.
   */
  public synchronized void release() {
    if (nativePointer != 0) {
      if (memoryOwned) {
        memoryOwned = false;
        AudioUtilsJNI.delete_ESDPlayList(nativePointer);
      }
      nativePointer = 0;
    }
  }

  public String getAddedAt() {
    return AudioUtilsJNI.ESDPlayList_AddedAt_get(nativePointer, this);
  }

  public String getArtURL() {
    return AudioUtilsJNI.ESDPlayList_ArtURL_get(nativePointer, this);
  }

  /**
   * CreatedAt and UpdatedAt are Java longs, while AddedAt is a String.
   */
  public long getCreatedAt() {
    return AudioUtilsJNI.ESDPlayList_CreatedAt_get(nativePointer, this);
  }

  public String getDescription() {
    return AudioUtilsJNI.ESDPlayList_Description_get(nativePointer, this);
  }

  public String getID() {
    return AudioUtilsJNI.ESDPlayList_ID_get(nativePointer, this);
  }

  @Override
  protected void finalize() {
    release();
  }

  public boolean isAndroidDB() {
    return AudioUtilsJNI.ESDPlayList_IsAndroidDB_get(nativePointer, this);
  }

  public boolean isBookmark() {
    return AudioUtilsJNI.ESDPlayList_IsBookmark_get(nativePointer, this);
  }

  public int getModelNr() {
    return AudioUtilsJNI.ESDPlayList_ModelNr_get(nativePointer, this);
  }

  public String getReferences() {
    return AudioUtilsJNI.ESDPlayList_References_get(nativePointer, this);
  }

  public String getThumbnailArtURL() {
    return AudioUtilsJNI.ESDPlayList_ThumbnailArtURL_get(nativePointer, this);
  }

  public String getTitle() {
    return AudioUtilsJNI.ESDPlayList_Title_get(nativePointer, this);
  }

  public String getUniqueID() {
    return AudioUtilsJNI.ESDPlayList_getUniqueID(nativePointer, this);
  }

  /**
   * Read through its own native function; this class has no setter for it.
   */
  public int getPlayListType() {
    return AudioUtilsJNI.ESDPlayList_getPlayListType(nativePointer, this);
  }

  /**
   * Write-only: there is no getter for this flag in this class.
   */
  public void setFilePlayList(boolean value) {
    AudioUtilsJNI.ESDPlayList_setFilePlayList(nativePointer, this, value);
  }

  public long getUpdatedAt() {
    return AudioUtilsJNI.ESDPlayList_UpdatedAt_get(nativePointer, this);
  }


  public void setAddedAt(String value) {
    AudioUtilsJNI.ESDPlayList_AddedAt_set(nativePointer, this, value);
  }

  public void setArtURL(String value) {
    AudioUtilsJNI.ESDPlayList_ArtURL_set(nativePointer, this, value);
  }

  public void setCreatedAt(long value) {
    AudioUtilsJNI.ESDPlayList_CreatedAt_set(nativePointer, this, value);
  }

  public void setDescription(String value) {
    AudioUtilsJNI.ESDPlayList_Description_set(nativePointer, this, value);
  }

  public void setID(String value) {
    AudioUtilsJNI.ESDPlayList_ID_set(nativePointer, this, value);
  }

  public void setIsAndroidDB(boolean value) {
    AudioUtilsJNI.ESDPlayList_IsAndroidDB_set(nativePointer, this, value);
  }

  public void setIsBookmark(boolean value) {
    AudioUtilsJNI.ESDPlayList_IsBookmark_set(nativePointer, this, value);
  }

  public void setModelNr(int value) {
    AudioUtilsJNI.ESDPlayList_ModelNr_set(nativePointer, this, value);
  }

  public void setReferences(String value) {
    AudioUtilsJNI.ESDPlayList_References_set(nativePointer, this, value);
  }

  public void setThumbnailArtURL(String value) {
    AudioUtilsJNI.ESDPlayList_ThumbnailArtURL_set(nativePointer, this, value);
  }

  public void setTitle(String value) {
    AudioUtilsJNI.ESDPlayList_Title_set(nativePointer, this, value);
  }

}
