/*
 * Application class whose onCreate runs before any activity, service or receiver. It starts crash
 * reporting, installs the AppConfig listener, then loads the native audio libraries in a fixed
 * order and checks for libauaudioutils.so before loading it. Crash reports go through a dialog and
 * carry the device fields and the log file tail listed in the annotation. A failing step is logged
 * and shown as a toast instead of stopping the app.
 */
package com.talridex.usbaudioplayerprotrial;

import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.talridex.usbaudioplayershared.AppConfig;
import com.talridex.usbaudioplayershared.Progress;

import java.io.File;

import org.acra.annotation.ReportsCrashes;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;

/**
 * ACRA attaches the last 250 lines of applicationLogFile as APPLICATION_LOG, and DIALOG mode shows
 * resDialogText and asks the user before the report is mailed.
 */
@ReportsCrashes(
        applicationLogFile = "/storage/emulated/0/UAPP/UAPP.txt",
        applicationLogFileLines = 250,
        customReportContent = {
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.BRAND,
                ReportField.PHONE_MODEL,
                ReportField.DISPLAY,
                ReportField.CUSTOM_DATA,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.STACK_TRACE,
                ReportField.USER_COMMENT,
                ReportField.APPLICATION_LOG,
                ReportField.LOGCAT
        },
        resDialogText = R.string.crash_toast_text,
        mailTo = "support@vendor.example",
        mode = ReportingInteractionMode.DIALOG
)
public class USBAudioPlayerPROTrial extends MultiDexApplication {
    @Override
    public void onCreate() {
        // MultiDexApplication installs its secondary dex files in attachBaseContext, which runs
        // before this method, so the classes used below may come from any dex.
        super.onCreate();

        try {
            // The following line triggers the initialization of ACRA
            ACRA.init(this);

            // Set before any library load, so the listener is in place even when a load fails and
            // the catch runs.
            AppConfig.setListener(new appconfig.AppListener());

            Progress.appendLog("App: loading 3rd party libraries");

            // System.loadLibrary signals a missing library with UnsatisfiedLinkError, which is an
            // Error and not an Exception, so that case is not handled by the catch below.
            System.loadLibrary("auogg");
            System.loadLibrary("auvorbis");
            System.loadLibrary("ausndfile");
            System.loadLibrary("ausoxr");
            System.loadLibrary("auusb");
            System.loadLibrary("avutil");
            System.loadLibrary("swresample");
            System.loadLibrary("avcodec");
            System.loadLibrary("avformat");
            System.loadLibrary("auesdutils");
            System.loadLibrary("audsd2pcm");
            System.loadLibrary("autaglib");
            System.loadLibrary("auwavpack");

            // Check that the library exists, otherwise fail with a message pointing to support
            File fileLibaudioUtils = new File(getApplicationContext().getApplicationInfo().nativeLibraryDir, "libauaudioutils.so");
            if (!fileLibaudioUtils.exists()) {
                Progress.appendErrorLog("APP class: libauaudioutils.so was not found");
                // This is caught below, which logs and shows the message; auaudioutils is not
                // loaded here.
                throw new RuntimeException("libauaudioutils.so was not found! Please contact support@vendor.example");
            }

            // Otherwise load it
            System.loadLibrary("auaudioutils");

            // Reached only when every load above succeeded.
            Progress.appendLog("Loaded 3rd party");
        }
        catch (Exception ex) {
            // Any Exception skips the remaining loads and the final log line, but the app keeps
            // running; MediaPlaybackService.loadLibraries loads the libraries again.
            Progress.appendErrorLog("APP class: exception on init: " + ex.getMessage());
            // ex.getMessage() may be null, and string concatenation then shows the word null in
            // the toast.
            Toast.makeText(this, "Exception on init! " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
