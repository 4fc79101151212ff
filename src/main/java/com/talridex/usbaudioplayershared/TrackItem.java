/*
 * Plain record for one track in lists: display text, file location and MIME type, artwork,
 * duration, native track info, and UI state flags. The constructor sets the flags selected,
 * playing and queued to false. album, artist and searchKey default to empty strings, and
 * artworkUri stays null until assigned.
 */
package com.talridex.usbaudioplayershared;

import android.net.Uri;

import com.talridex.usbplayernative.ESDTrackInfo;

import java.util.Date;

public class TrackItem {
    public String album = "";
    public String artist = "";
    public String title;
    public String filePath;
    public boolean isSelected;
    public boolean isLocal;
    public boolean isPlaying;
    public boolean isQueued;

    public Uri artworkUri;
    public long durationMs;
    public ESDTrackInfo trackInfo;
    Date dateAdded;
    String searchKey = "";
    public String mimeType;


    public TrackItem(String title, String filePath, Date dateAdded, boolean local, String mimeType, ESDTrackInfo trackInfo, long durationMs) {
        this.title = title;
        this.filePath = filePath;
        isLocal = local;
        this.dateAdded = dateAdded;
        this.mimeType = mimeType;
        this.trackInfo = trackInfo;
        isSelected = false;
        isPlaying = false;
        isQueued = false;
        this.durationMs = durationMs;
    }
}
