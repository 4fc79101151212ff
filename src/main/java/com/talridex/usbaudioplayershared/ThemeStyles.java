/*
 * Holds two constant int style identifiers, assigned once in a static initializer.
 */
package com.talridex.usbaudioplayershared;

public final class ThemeStyles {
    public final static int themeDefault;
    public final static int themeAlternate;

    static {
        themeDefault = 2132082690;
        themeAlternate = 2132082691;
    }
}
