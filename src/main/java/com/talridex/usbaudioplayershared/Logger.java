package com.talridex.usbaudioplayershared;

import android.util.Log;

/**
 * Central logging class
 */
public class Logger {
    /**
     * Log an error
     * @param errorMessage Error message
     */
    public static void logError(String errorMessage) {
        // Both methods use the same tag, so logcat can filter all of this output by it.
        Log.e("eXtream", errorMessage);
    }

    /**
     * Log a verbose message
     * @param message Verbose message
     */
    public static void logVerbose(String message) {
        Log.v("eXtream", message);
    }
}
