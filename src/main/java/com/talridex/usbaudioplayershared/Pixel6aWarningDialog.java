/*
 * Shows a warning text in a dialog as one step of a ChainedActivityHelper chain. When the dialog's
 * action listener fires, it turns off the warning flag, sets the sample-rate method, and saves a
 * preference through AudioPlayer.savePlayAndroid. It then continues the chain through propagate.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class Pixel6aWarningDialog extends ChainedActivityHelper {
    public Pixel6aWarningDialog(AppCompatActivity activity)
    {
        super(activity);
    }

    @Override
    public void onRelease() {
        ErrorReporter.showTextBlockWithCallback(activity, activity.getString(R.string.dialogTitle), "Warning for Pixel 6a:\n" +
                "\n" +
                "Due to a kernel bug, the Pixel 6a cannot play through USB audio using a custom USB audio driver as found in this app. The app will force the Android driver which will affect quality.\n" +
                "\n" +
                "Android 13 for the 6a is said to contain a fix for the issue, so you could try to install the 13 beta if you want to have proper USB audio working before the official Android 13 release.",
                new ActionListener() {
                    @Override
                    public void onAction()
                    {
                        // The default SharedPreferences store is used both for the editor and for
                        // the savePlayAndroid call.
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putBoolean("Pixel6aWarning", false);
                        editor.putString("AndroidSampleRateMethod", "2");
                        // Force the Android player since the Pixel 6a has issues with the custom USB audio driver
                        AudioPlayer.savePlayAndroid(prefs, true);

                        // apply commits the two editor values in memory at once and writes them to
                        // disk in the background.
                        editor.apply();
                        // This is reached only from onAction, so the next step in the chain waits
                        // until that callback fires.
                        propagate();
                    }
                });

    }
}
