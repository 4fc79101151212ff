/*
 * Wraps one native genre record through AudioUtilsJNI by address and ownership flag. The getters
 * and setters forward the address and this wrapper to native code. Release, called directly or
 * from finalize, frees only owned records and zeroes the address.
 */
package com.talridex.usbplayernative;

public class ESDGenre {
  protected transient boolean memoryOwned;
  private transient long nativePointer;

  public ESDGenre(long cPtr, boolean cMemoryOwn) {
    memoryOwned = cMemoryOwn;
    nativePointer = cPtr;
  }

  /**
   * A 0 address from native code gives null; otherwise the wrapper is non-owning.
   */
  public static ESDGenre createNew(){
    long cPtr = AudioUtilsJNI.ESDGenre_getNewESDGenre();
    return (cPtr == 0) ? null : new ESDGenre(cPtr, false);
  }

  /**
   * Deletes only when owned; afterwards the address is 0, and repeat calls do nothing.
   */
  public synchronized void release() {
    if (nativePointer != 0) {
      if (memoryOwned) {
        memoryOwned = false;
        AudioUtilsJNI.delete_ESDGenre(nativePointer);
      }
      nativePointer = 0;
    }
  }

  public String getArtURL() {
    return AudioUtilsJNI.ESDGenre_ArtURL_get(nativePointer, this);
  }

  public String getID() {
    return AudioUtilsJNI.ESDGenre_ID_get(nativePointer, this);
  }

  public String getThumbnailArtURL() {
    return AudioUtilsJNI.ESDGenre_ThumbnailArtURL_get(nativePointer, this);
  }

  public String getTitle() {
    return AudioUtilsJNI.ESDGenre_Title_get(nativePointer, this);
  }

  @Override
  protected void finalize() {
    release();
  }

  public String getUniqueID() {
    return AudioUtilsJNI.ESDGenre_getUniqueID(nativePointer, this);
  }

  public void setArtURL(String value) {
    AudioUtilsJNI.ESDGenre_ArtURL_set(nativePointer, this, value);
  }

  public void setID(String value) {
    AudioUtilsJNI.ESDGenre_ID_set(nativePointer, this, value);
  }

  public void setThumbnailArtURL(String value) {
    AudioUtilsJNI.ESDGenre_ThumbnailArtURL_set(nativePointer, this, value);
  }

  public void setTitle(String value) {
    AudioUtilsJNI.ESDGenre_Title_set(nativePointer, this, value);
  }

}
