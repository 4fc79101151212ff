package com.talridex.usbaudioplayershared;

public final class LayoutIds {

    /**
     * Assigned once in the static initializer and never changed afterwards.
     */
    public static final int layoutId;

    static {
        layoutId = 2131100431;
    }
}
