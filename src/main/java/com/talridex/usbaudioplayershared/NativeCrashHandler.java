/*
 * Turns a native crash trace passed in the "Trace" extra into a confirmation dialog and, with the
 * user's consent, an ACRA report. The report carries a RuntimeException created here, plus the
 * trace and the optional "customData" extra as custom data; cancelling just closes the activity.
 * Without extras or a trace no dialog appears and the activity stays open with only its title set.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.acra.ACRA;

public class NativeCrashHandler extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(StringResources.nativeCrashTitle));

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String trace = extras.getString("Trace");
            if( trace != null) {
                // Created once up front so the exception text shown in the dialog is the same one
                // that gets reported.
                final RuntimeException exception = new RuntimeException("Crash in native code");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Exception");

                String msg = getString(StringResources.crashMessageIntro) + ":\n" + exception.toString() + "\n\n";
                msg += getString(StringResources.crashMessageBody) + ".\n";
                msg += getString(StringResources.crashMessageEnd) + ".\n";
                builder.setMessage(msg);

                builder.setPositiveButton(StringResources.sendReport, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // Custom data is attached before handleException so it is included in this
                        // report.
                        final String customData = extras.getString("customData");
                        if( customData != null)
                            ACRA.getErrorReporter().putCustomData("Native custom", customData);

                        ACRA.getErrorReporter().putCustomData("Native trace", trace);
                        ACRA.getErrorReporter().handleException(exception);
                        finish();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
