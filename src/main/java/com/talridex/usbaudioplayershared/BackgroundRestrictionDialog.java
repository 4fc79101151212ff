/*
 * Step in a chain of activity helpers that asks the user about the app's background restriction.
 * onRelease shows a question dialog with links. Both answers end with propagate, so the chain
 * always continues. The onFailure branch also records the current time under
 * "BackgroundRestrictionWarning" in default preferences. It then opens the system app-details
 * settings screen for this package.
 */
package com.talridex.usbaudioplayershared;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class BackgroundRestrictionDialog extends ChainedActivityHelper {
    boolean fromSettings;

    BackgroundRestrictionDialog(AppCompatActivity activity, boolean i_fromSettings) {
        super(activity);
        fromSettings = i_fromSettings;
    }

    @Override
    public void onRelease() {
        ErrorReporter.askQuestionWithLinks(activity,
                activity.getString(StringResources.backgroundRestrictionTitle), activity.getString(StringResources.backgroundRestrictionMessage), activity.getString(StringResources.backgroundRestrictionDetails), new PlaybackListener() {
                    @Override
                    public void onReady() {
                        Progress.appendErrorLog("User ignored AskIgnoreBatteryOptimisationDialog!");
                        propagate();
                    }

                    @Override
                    public void onFailure() {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = preferences.edit();

                        // Stored as milliseconds since the epoch.
                        editor.putLong("BackgroundRestrictionWarning", System.currentTimeMillis());
                        editor.apply();

                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // ACTION_APPLICATION_DETAILS_SETTINGS picks the app from a "package:" URI,
                        // so the URI is built from this app's package name.
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);

                        propagate();
                    }
                });
    }
}
