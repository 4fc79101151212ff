/*
 * Receives the minimum SDK and app version limits and passes them, with the activity and its saved
 * bundle, to a VersionCheckRunnable run on the UI thread.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;

class VersionCheckCallback implements StorageFileUtils.VersionCheckListener {
    final ScreenSlidePagerActivity activity;
    final Bundle bundle;

    VersionCheckCallback(ScreenSlidePagerActivity a, Bundle b) {
        activity = a;
        bundle = b;
    }

    @Override
    public void onVersionReceived(int minimumSDKVersion, int minimalAppVersionForBugReporting) {
        activity.runOnUiThread(new VersionCheckRunnable(this, minimumSDKVersion, minimalAppVersionForBugReporting));
    }
}
