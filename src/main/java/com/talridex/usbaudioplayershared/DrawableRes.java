/*
 * Gives shared code short Java names for drawable resource ids, so the drawables are referenced
 * through one class; each field only holds the id of the matching R.drawable entry and carries no
 * other logic.
 */
package com.talridex.usbaudioplayershared;

/**
 * Drawables of list entries, notification actions and page icons; each is the drawable in R.
 */
public final class DrawableRes {
    public static final int album = R.drawable.album;
    /**
     * Unlike the other fields, whose names are camel-case forms of their resource names, this one
     * is named defaultAlbumArt while its resource is defaultart.
     */
    public static final int defaultAlbumArt = R.drawable.defaultart;
    public static final int error = R.drawable.error;
    public static final int firstPageIcon = R.drawable.first_page_icon;
    public static final int folder = R.drawable.folder;
    public static final int fourthPageIcon = R.drawable.fourth_page_icon;
    public static final int gridIcon = R.drawable.grid_icon;
    public static final int iconAddFavorite = R.drawable.icon_add_favorite;
    public static final int iconAddToQueue = R.drawable.icon_add_to_queue;
    public static final int iconDelete = R.drawable.icon_delete;
    public static final int iconFavorite = R.drawable.icon_favorite;
    public static final int iconPlay = R.drawable.icon_play;
    public static final int iconRemoveFavorite = R.drawable.icon_remove_favorite;
    public static final int iconShare = R.drawable.icon_share;
    public static final int listIcon = R.drawable.list_icon;
    public static final int musicTrack = R.drawable.music_track;
    public static final int panelBackground = R.drawable.panel_background;
    public static final int panelBackgroundSmall = R.drawable.panel_background_small;
    public static final int playlistsIcon = R.drawable.playlists_icon;
    /**
     * Each repeat state (all, current and off) has its own drawable.
     */
    public static final int repeatAll = R.drawable.repeat_all;
    public static final int repeatCurrent = R.drawable.repeat_current;
    public static final int repeatOff = R.drawable.repeat_off;
    /**
     * Shuffle likewise has separate drawables for off and on.
     */
    public static final int shuffleOff = R.drawable.shuffle_off;
    public static final int shuffleOn = R.drawable.shuffle_on;
    public static final int thirdPageIcon = R.drawable.third_page_icon;
    public static final int upnpDevice = R.drawable.upnp_device;
}
