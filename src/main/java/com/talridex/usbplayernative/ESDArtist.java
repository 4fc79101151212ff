/*
 * Wraps one native artist record through AudioUtilsJNI, holding only its address and an ownership
 * flag. Each accessor forwards the address and this wrapper to a native field getter or setter.
 * Release, called directly or from finalize, deletes the record only when owned and then sets the
 * address to 0.
 */
package com.talridex.usbplayernative;

public class ESDArtist {
  protected transient boolean memoryOwned;
  private transient long nativePointer;

  /**
   * Takes the address as given; cMemoryOwn true makes release delete it.
   */
  public ESDArtist(long cPtr, boolean cMemoryOwn) {
    memoryOwned = cMemoryOwn;
    nativePointer = cPtr;
  }

  public static long getCPtr(ESDArtist obj) {
    return (obj == null) ? 0 : obj.nativePointer;
  }
  /**
   * Returns null if native creation yields 0. Otherwise the wrapper is non-owning, so release will
   * not delete the record.
   */
  public static ESDArtist createNew(){
    long cPtr = AudioUtilsJNI.ESDArtist_getNewESDArtist();
    return (cPtr == 0) ? null : new ESDArtist(cPtr, false);
  }

  /**
   * A repeat call sees address 0 and returns at once.
   */
  public synchronized void release() {
    if (nativePointer != 0) {
      if (memoryOwned) {
        memoryOwned = false;
        AudioUtilsJNI.delete_ESDArtist(nativePointer);
      }
      nativePointer = 0;
    }
  }

  public String getAddedAt() {
    return AudioUtilsJNI.ESDArtist_AddedAt_get(nativePointer, this);
  }

  public String getArtURL() {
    return AudioUtilsJNI.ESDArtist_ArtURL_get(nativePointer, this);
  }

  public String getID() {
    return AudioUtilsJNI.ESDArtist_ID_get(nativePointer, this);
  }

  public String getName() {
    return AudioUtilsJNI.ESDArtist_Name_get(nativePointer, this);
  }

  @Override
  protected void finalize() {
    release();
  }

  public int getRating() {
    return AudioUtilsJNI.ESDArtist_Rating_get(nativePointer, this);
  }

  public String getThumbnailArtURL() {
    return AudioUtilsJNI.ESDArtist_ThumbnailArtURL_get(nativePointer, this);
  }

  /**
   * Has no setter in this class.
   */
  public String getUniqueID() {
    return AudioUtilsJNI.ESDArtist_getUniqueID(nativePointer, this);
  }

  public void setAddedAt(String value) {
    AudioUtilsJNI.ESDArtist_AddedAt_set(nativePointer, this, value);
  }

  public void setArtURL(String value) {
    AudioUtilsJNI.ESDArtist_ArtURL_set(nativePointer, this, value);
  }

  public void setID(String value) {
    AudioUtilsJNI.ESDArtist_ID_set(nativePointer, this, value);
  }

  public void setName(String value) {
    AudioUtilsJNI.ESDArtist_Name_set(nativePointer, this, value);
  }

  public void setRating(int value) {
    AudioUtilsJNI.ESDArtist_Rating_set(nativePointer, this, value);
  }

  public void setThumbnailArtURL(String value) {
    AudioUtilsJNI.ESDArtist_ThumbnailArtURL_set(nativePointer, this, value);
  }

}
