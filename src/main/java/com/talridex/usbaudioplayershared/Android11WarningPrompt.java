/*
 * Builds a warning message from a base text plus one of two storage-mode texts and shows it in a
 * dialog on release. The dialog's callback sets the "Android11Warning" preference to false and
 * then calls propagate().
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class Android11WarningPrompt extends ChainedActivityHelper
{
    public Android11WarningPrompt(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void onRelease() {
        String strMessage = activity.getString(StringResources.android11WarningText);
        // The appended paragraph depends on MediaPlaybackService.isScopedStorage(), and both
        // branches add a blank line before it.
        if (!MediaPlaybackService.isScopedStorage()) {
            strMessage += "\n\n";
            strMessage += activity.getString(StringResources.nonScopedStorageText);
        } else {
            strMessage += "\n\n";
            strMessage += activity.getString(StringResources.scopedStorageText);
        }

        ErrorReporter.showTextBlockWithCallback(activity,
                activity.getString(StringResources.android11WarningTitle),
                strMessage,
                new ActionListener() {
                    @Override
                    public void onAction() {
                        // Android 11 check done
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("Android11Warning", false);
                        editor.apply();

                        // This is called only inside the dialog callback and after the preference
                        // edit, so propagate() waits until the dialog's action fires.
                        propagate();
                    }
                });
    }
}
