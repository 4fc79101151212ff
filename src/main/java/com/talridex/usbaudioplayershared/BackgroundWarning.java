/*
 * Shows the background restriction dialog when onRelease runs, with a button that leads to the
 * app's system settings. Either answer stores the current time under the preference key
 * BackgroundRestrictionWarning and then calls propagate so the chained helper continues. The ready
 * answer also writes a line to the error log. The failure answer also opens the system's app
 * details screen for this package.
 */
package com.talridex.usbaudioplayershared;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the background restriction warning and stores when the user answered it
 */
public class BackgroundWarning extends ChainedActivityHelper {
    public BackgroundWarning(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void onRelease() {
        // Both callbacks end in propagate, so the chain goes on whichever button the user picks.
        ErrorReporter.askQuestionWithLinks(activity, activity.getString(StringIds.backgroundRestrictionTitle), activity.getString(StringIds.backgroundRestrictionMessage), activity.getString(StringIds.backgroundRestrictionButton), new PlaybackListener() {
            @Override
            public void onReady() {
                // User ignores the warning
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = prefs.edit();
                // Store time in prefs
                editor.putLong("BackgroundRestrictionWarning", System.currentTimeMillis());
                editor.apply();

                Progress.appendErrorLog("User ignored bg restriction warning!");
                propagate();
            }

            @Override
            public void onFailure() {
                // User wants to go to app settings
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = prefs.edit();
                // Store time in prefs
                editor.putLong("BackgroundRestrictionWarning", System.currentTimeMillis());
                editor.apply();

                // Open the app details settings
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI built from this app's own package name points the settings screen
                // at this app's details page.
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);

                // Propagate
                propagate();
            }
        });
    }
}
