package com.talridex.usbaudioplayershared;

/**
 * Layouts of the network share selection screen and its share dialog; each is the layout in R.
 */
public final class LayoutIdsGlobal {
    public static final int networkSelectionFragment = R.layout.network_selection_fragment;
    public static final int networkShareDialog = R.layout.network_share_dialog;
}
