/*
 * Holds process-wide mutable static settings: a ProductType listener, a set of Activity instances,
 * an accent color, an animation switch, a locale flag and the transition duration that
 * PlaylistBrowser uses as its postponement timeout.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.graphics.Color;

import java.util.HashSet;

/** Class to store application specific config settings */
public class AppConfig {

    public static ProductType listener;
    public static void setListener(ProductType newListener)
    {
        listener = newListener;
    }

    public static HashSet<Activity> activities = new HashSet<>();

    public static int accentColor = Color.rgb(255, 87, 34);
    public static boolean animationsEnabled = true;
    public static int transitionDurationMs = 2000;

    public static boolean forceRussianLocale = false;
}
