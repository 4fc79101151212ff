/*
 * Acts as one link in a chain of activity helpers: on release it opens a text dialog, and only the
 * dialog's action saves a preference and passes control on through propagate().
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

// Shows the HiRes info text; confirming it turns off "DisplayHiResInfo"
// and continues with the next step
public class HiResInfoPrompt extends ChainedActivityHelper {

	public HiResInfoPrompt(AppCompatActivity activity) {
		super(activity);
	}

	@Override
	public void onRelease() {
		// The chain pauses here until the user triggers the dialog's callback.
		ErrorReporter.showTextBlockWithCallback(activity, activity.getString(StringResources.stringLowA2), activity.getString(StringResources.stringCapN1), 
				new ActionListener() {		
			@Override
			public void onAction() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("DisplayHiResInfo", false);
				// apply() commits in memory at once and writes to disk asynchronously, so
				// propagate() does not wait for storage.
				editor.apply();
				propagate();
			}
		});					
	}


}
