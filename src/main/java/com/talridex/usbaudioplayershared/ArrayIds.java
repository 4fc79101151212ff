package com.talridex.usbaudioplayershared;

/**
 * String arrays of choice dialogs, spinners and preference defaults; each is the array in R.
 */
public final class ArrayIds {
    public static final int bitPerfectModes = R.array.bitPerfectModes;
    public static final int gainValues = R.array.gainValues;
    public static final int libraryTabs = R.array.libraryTabs;
    public static final int panelItemDefaults = R.array.panelItemDefaults;
}
