/*
 * A chain step that shows a warning text block when released; confirming it switches the stored
 * warning flag off and passes control to the next step through propagate().
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class OnePlusWarningAction extends ChainedActivityHelper {
    public OnePlusWarningAction(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void onRelease() {
        ErrorReporter.showTextBlockWithCallback(activity, activity.getString(StringIds.onePlusWarningTitle), activity.getString(StringIds.onePlusWarningMessage), new ActionListener() {
            @Override
            public void onAction() {
                // Disable warning
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor epref = sp.edit();
                // Storing false under this key records that the warning was dismissed; apply()
                // writes asynchronously, so propagate runs without waiting for the disk write.
                epref.putBoolean("OnePlus3Warning", false);
                epref.apply();

                // Propagate to next function
                propagate();
            }
        });
    }
}
