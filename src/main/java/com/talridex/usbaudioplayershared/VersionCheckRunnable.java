package com.talridex.usbaudioplayershared;

import android.os.Build;

import static com.talridex.usbaudioplayershared.Progress.appendVerboseLog;
import static com.talridex.usbaudioplayershared.Progress.logE;

/**
 * Runs on the UI thread once the version limits arrive, and either offers to send the native crash
 * report or shows the update dialog.
 */
class VersionCheckRunnable implements Runnable {
    final VersionCheckCallback listener;
    final int minSdk;
    final int minAppVersion;

    VersionCheckRunnable(VersionCheckCallback listener, int minimumSDKVersion, int minimalAppVersionForBugReporting) {
        this.listener = listener;
        minSdk = minimumSDKVersion;
        minAppVersion = minimalAppVersionForBugReporting;
    }

    @Override
    public void run() {
        try {

            // A negative minimum SDK skips the check, and the crash report is offered.
            if (minSdk < 0) {
                listener.activity.onStartupChecked(listener.bundle);
            } else {
                // only ask to update when this device supports the required SDK version
                if (minSdk <= Build.VERSION.SDK_INT && minAppVersion > listener.activity.getPackageManager().getPackageInfo(listener.activity.getPackageName(), 0).versionCode) {
                    appendVerboseLog("Ask to update");
                    listener.activity.showUpdateDialog(listener.bundle);
                } else {
                    listener.activity.onStartupChecked(listener.bundle);
                }
            }
        } catch (Exception e1) {
            // If this is reached, neither the dialog nor onStartupChecked is called.
            logE("getMinimalAppVersionForBugReporting go", e1);
        }
    }
}
