/*
 * Maps the menu names used across the app to R.menu resource ids as compile-time constants, so
 * callers refer to menus through this one class.
 */
package com.talridex.usbaudioplayershared;

/**
 * Options and action mode menus; each is the menu in R.
 */
public final class MenuIds {
    /**
     * actionMenu and selectionMenu name the same action_mode_files resource, so both inflate
     * identical menus.
     */
    public static final int actionMenu = R.menu.action_mode_files;
    public static final int actionMode = R.menu.action_mode;
    public static final int actionModeMenu = R.menu.action_mode_menu;
    /**
     * albumMenu, menuDefault and trackMenu all point at browser_menu, which is a different
     * resource from browse_menu despite the similar name.
     */
    public static final int albumMenu = R.menu.browser_menu;
    /**
     * browseMenu and browser are two names for browse_menu.
     */
    public static final int browseMenu = R.menu.browse_menu;
    public static final int browser = R.menu.browse_menu;
    public static final int contextMenu = R.menu.context_menu;
    public static final int directorySelectionMenu = R.menu.directory_selection_menu;
    public static final int dlnaMenu = R.menu.dlna_menu;
    public static final int equalizer = R.menu.equalizer;
    public static final int fileBrowserMenu = R.menu.file_browser_menu;
    public static final int menuBrowser = R.menu.menu_browser;
    public static final int menuDefault = R.menu.browser_menu;
    public static final int menuGenres = R.menu.menu_genres;
    public static final int menuSelection = R.menu.menu_selection;
    public static final int morphItMenu = R.menu.morph_it_menu;
    public static final int optionsMenu = R.menu.options_menu;
    /**
     * playListMenu and playlistMenu differ only in case but refer to two separate resources,
     * play_list_menu and playlist_menu.
     */
    public static final int playListMenu = R.menu.play_list_menu;
    public static final int playlistMenu = R.menu.playlist_menu;
    public static final int radioStationMenu = R.menu.radio_station_menu;
    public static final int selectionMenu = R.menu.action_mode_files;
    public static final int shoutcastMenu = R.menu.shoutcast_menu;
    public static final int shoutcastSearchMenu = R.menu.shoutcast_search_menu;
    public static final int tenBandEqMenu = R.menu.ten_band_eq_menu;
    public static final int tidalMenu = R.menu.tidal_menu;
    public static final int trackMenu = R.menu.browser_menu;
    public static final int trackSelection = R.menu.track_selection;
    public static final int veltabexMenu = R.menu.veltabex_menu;
}
