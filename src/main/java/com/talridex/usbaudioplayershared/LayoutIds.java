/*
 * Collects layout resource ids as public static int constants, each field copying one R.layout id
 * so other code can name a layout through this class. One extra constant, layoutId, is a fixed
 * number assigned in a static initializer instead of being taken from R. The class holds nothing
 * but these constants and declares no methods.
 */
package com.talridex.usbaudioplayershared;

public final class LayoutIds {

    /**
     * Blank final: Java requires the static block below to assign it exactly once, and readers see
     * it only after class initialization.
     */
    public static final int layoutId;

    static {
        // A literal value, not an R reference, so it does not follow changes to the generated
        // resource ids.
        layoutId = 2131100431;
    }

    // Layouts, by the R.layout name of each field
    public static final int activityMain = R.layout.activity_main;
    /**
     * The fields are in alphabetical order of their names, so a new layout constant fits in at its
     * sorted place.
     */
    public static final int albumOnTopLayout = R.layout.album_on_top_layout;
    public static final int artistGridItem = R.layout.artist_grid_item;
    public static final int balanceLayout = R.layout.balance_layout;
    public static final int browserFragment = R.layout.browser_fragment;
    public static final int browserSearch = R.layout.browser_search;
    public static final int defaultLayout = R.layout.default_layout;
    public static final int dialogNoDac = R.layout.dialog_no_dac;
    public static final int dialogPlayThrough = R.layout.dialog_play_through;
    public static final int dialogSleepTimer = R.layout.dialog_sleep_timer;
    public static final int directoryListItem = R.layout.directory_list_item;
    public static final int directorySelectionFragment = R.layout.directory_selection_fragment;
    public static final int dlnaFragment = R.layout.dlna_fragment;
    public static final int equalizerFragment = R.layout.equalizer_fragment;
    public static final int fileSearchFragment = R.layout.file_search_fragment;
    public static final int genreItem = R.layout.genre_item;
    public static final int genreListItem = R.layout.genre_list_item;
    public static final int genreSlidingTabs = R.layout.genre_sliding_tabs;
    public static final int helpOverlayDialog = R.layout.help_overlay_dialog;
    public static final int horizontalArtistItem = R.layout.horizontal_artist_item;
    public static final int horizontalPlaylistListItem = R.layout.horizontal_playlist_list_item;
    public static final int layoutPlaylistFragment = R.layout.layout_playlist_fragment;
    public static final int layoutSearch = R.layout.layout_search;
    public static final int layoutTrackRow = R.layout.layout_track_row;
    public static final int libraryFolderItem = R.layout.library_folder_item;
    public static final int libraryFoldersDialog = R.layout.library_folders_dialog;
    public static final int loginDialog = R.layout.login_dialog;
    public static final int menuListItem = R.layout.menu_list_item;
    public static final int networkSpeedFragment = R.layout.network_speed_fragment;
    public static final int purchase = R.layout.purchase;
    public static final int qualityDialog = R.layout.quality_dialog;
    public static final int radioStationEditDialog = R.layout.radio_station_edit_dialog;
    public static final int radioStationItem = R.layout.radio_station_item;
    public static final int retryServer = R.layout.retry_server;
    public static final int sambaFileBrowserSearch = R.layout.samba_file_browser_search;
    public static final int shoutcastSearchFragment = R.layout.shoutcast_search_fragment;
    public static final int showOnceDialog = R.layout.show_once_dialog;
    public static final int textBlockDialog = R.layout.text_block_dialog;
    public static final int tidalExplore = R.layout.tidal_explore;
    public static final int tidalGenreFragment = R.layout.tidal_genre_fragment;
    public static final int tidalLoginFragment = R.layout.tidal_login_fragment;
    public static final int veltabexFragment = R.layout.veltabex_fragment;
    public static final int veltabexSearchLayout = R.layout.veltabex_search_layout;
}
