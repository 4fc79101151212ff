package com.talridex.usbaudioplayershared;

/**
 * Options menu of the network share selection screen; the menu in R.
 */
public final class MenuIdsGlobal {
    public static final int networkSelectionMenu = R.menu.network_selection_menu;
}
