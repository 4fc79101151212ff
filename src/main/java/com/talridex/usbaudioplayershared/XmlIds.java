package com.talridex.usbaudioplayershared;

/**
 * Preference screens loaded by PrefsActivity; each is the xml in R.
 */
public final class XmlIds {
    public static final int preferences = R.xml.preferences;
    public static final int preferencesFluvius = R.xml.preferences_fluvius;
}
