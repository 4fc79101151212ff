package com.talridex.usbaudioplayershared;

/**
 * Ids of the views in a list row, the same ids that TrackListAdapter finds in its rows.
 */
public final class ResourceIds2 {
    public static final int badgeImage = R.id.badge_image;
    public static final int countText = R.id.count_text;
    public static final int coverImage = R.id.cover_image;
    public static final int menuButton = R.id.menu_button;
    public static final int playButton = R.id.play_button;
    public static final int rowLayout = R.id.row_relative;
    public static final int subtitleText = R.id.track_subtitle;
    public static final int titleText = R.id.track_title;
}
