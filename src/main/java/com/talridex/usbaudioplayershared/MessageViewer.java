/*
 * Shows an alert dialog that explains why the app refused to run, picking the text from the
 * integer extra "Msg" and then letting the user dismiss it or email support. For any code other
 * than 1, 2, 3 or 21 it also queries the package manager for services matching a decoded intent
 * action. That query replaces the text with deep-sleep advice when nothing matches, or with a
 * bulleted list of matching services' labels, and logs the result. The dialog hosts a linkified
 * TextView so addresses in the message can be tapped, and both buttons finish the activity.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.List;

public class MessageViewer extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Validation error");

        Bundle extras = getIntent().getExtras();
        // Stays 0 when the intent has no extras, and Bundle.getInt also yields 0 for a missing
        // key; either way the code lands in the final else branch and runs the service query.
        int msg = 0;
        if (extras != null) {
            msg = extras.getInt("Msg");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MessageViewer.this);
        builder.setTitle(getString(StringResources.messageDialogTitle));
        String msgText = "";

        // Codes 2, 3, 21 and 1 each map to a fixed message; every other value, including 0,
        // reaches the else branch.
        if (msg == 2)
            msgText = "This app cannot run in an emulated environment!";
        else if (msg == 3)
            msgText = getString(StringResources.validationMessageCode3);
        else if (msg == 21) {
            msgText = getString(StringResources.validationMessageCode21);
        } else if (msg == 1)
            msgText = "This app can only run using an original Play Store app: if you installed a custom ROM, please find an official Play Store apk or visit https://www.vendor.example/playstore.html";
        else {
            msgText = "This app can only run when no software is installed on your device that is used to crack other apps. If you think this is not the case, please contact us at support@vendor.example.";
            // The whole query is wrapped so any failure leaves the generic message set just above
            // in place, unlogged.
            try {
                Intent i = new Intent(new String(codec.SettingsCodec.decodeText("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U=")));
                final List<ResolveInfo> lPackages = getPackageManager().queryIntentServices(i, 0);

                // An empty result means no matching service is installed, so the deep-sleep
                // instructions replace the generic text.
                if (lPackages.size() == 0)
                    msgText = "This app can only run when a licensed Play Store is installed. If that is the case, please make sure the Play Store is not put to deep sleep mode. You can test this by opening the Play Store, finding USB Audio Player PRO and then pressing Open. If the app opens without problems, you need to take the Google Play Store app out of deep sleep mode. You can do this in either of two ways:\n\n" +
                            "1) long-tap the Google Play Store icon and press the i button at the top right, select Battery and change from Restricted to Optimized\n\n" +
                            "2) open the Android Settings app, select Battery and device care, Battery, Background usage limits, Deep sleeping apps, long-tap on the Google Play Store and select Remove (this won't remove the app, but sets the battery optimisation to 'Optimized'" +
                            "For questions, please contact us at support@vendor.example.";
                else {
                    msgText = getString(StringResources.servicesListHeader);
                    for (ResolveInfo info : lPackages) {
                        if (info != null) {
                            // Only entries with a positive priority and reachable application info
                            // are listed, so a non-empty query can still produce just the header
                            // and footer.
                            if (info.serviceInfo != null && info.serviceInfo.applicationInfo != null && info.priority > 0) {
                                msgText += "* ";
                                msgText += info.serviceInfo.applicationInfo.nonLocalizedLabel;
                                msgText += "\n";
                            }
                        }
                    }
                    msgText += "\n";
                    msgText += getString(StringResources.servicesListFooter);
                }
                // Only text from the query path is logged; the fixed messages for codes 1, 2, 3
                // and 21 never reach the log.
                Progress.appendLog(msgText);
            } catch (Exception e) {

            }
        }
        SpannableString s = new SpannableString(msgText);

        final TextView message = new TextView(MessageViewer.this);
        message.setPadding(10, 10, 10, 10);
        message.setText(s);
        // The autolink mask on the view and Linkify.addLinks on the spannable turn web links and
        // email addresses into spans; LinkMovementMethod is what lets taps on those spans be
        // handled.
        message.setAutoLinkMask(Linkify.ALL);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(s, Linkify.WEB_URLS);

        builder.setView(message);

        // Copied into a final local so the anonymous listener below can put the code into the
        // email subject.
        final int msgCopy = msg;
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked OK */
                dialog.dismiss();
                finish();
            }
        });
        // The negative button is repurposed to contact support instead of cancelling.
        builder.setNegativeButton(getString(StringResources.contactSupport), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* Contact support by e-mail */
                dialog.dismiss();

                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse("mailto:")); // only email apps should handle this

                // The message is addressed to support, with the log file attached by the playback
                // service helper and the failure code in the subject, and is sent through a
                // chooser limited to email apps.
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MediaPlaybackService.addLogFileToEmailIntent(MessageViewer.this, i);
                i.putExtra(Intent.EXTRA_SUBJECT, "UAPP Support request license failure " + msgCopy);
                startActivity(Intent.createChooser(i, "Send email..."));
                // The activity finishes right after launching the chooser, so the user does not
                // come back to the dialog.
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
