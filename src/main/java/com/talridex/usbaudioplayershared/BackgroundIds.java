package com.talridex.usbaudioplayershared;

/**
 * Row backgrounds; each is the drawable in R.
 */
public final class BackgroundIds {
    public static final int selectedRow = R.drawable.selected_row;
}
