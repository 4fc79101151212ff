package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.ESDAlbum;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface AlbumCallback {
    void onAlbum(ESDAlbum album);
}
