/*
 * Shows the about screen. It inflates one of two layouts depending on the device type and fills in
 * a version label. It also wires buttons that open email apps for contact and feedback, and a
 * release-notes dialog. The inflated view is stored in a field and reused on later onCreateView
 * calls, so buttons are wired only when the view is first inflated. When a service is bound and
 * not bit-perfect, the feedback button's label and email change to hi-res feedback with audio
 * policy config files attached; onServiceBound re-applies that label once the service arrives
 * after the view exists.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Represents the about section
 */
public class AboutFragment extends ServiceFragment {

    /**
     * View with all the about controls
     */
    private View aboutView;

    /**
     * Empty public constructor; the framework recreates fragments through a no-argument
     * constructor.
     */
    public AboutFragment() {
    }

    /**
     * Wires up the contact, release-notes and feedback buttons in aboutView, so it must run after
     * aboutView is inflated. The contact and release-notes buttons are optional. A missing
     * feedback button shows a short toast instead.
     */
    private void setupButtons()
    {
        // Each lookup returns null when the inflated layout lacks that id, which is why every
        // button is null-checked before use.
        Button contactButton = (Button) aboutView.findViewById(ViewIds.contactButtonId);

        if (contactButton != null) {
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                        // With ACTION_SENDTO, the mailto: data limits matching activities to email
                        // handlers, while the recipient goes in EXTRA_EMAIL instead of the URI.
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, "Send email..."));
                    } catch (Exception ex) {
                        // Failures while launching are shown in an error dialog instead of
                        // escaping the click handler.
                        ErrorReporter.showExceptionDialog(getActivity(), "in onClick contactButton", ex, true);
                    }
                }
            });
        }

        Button releaseNotesButton = (Button) aboutView.findViewById(ViewIds.releaseNoteButtonId);

        if (releaseNotesButton != null) {
            releaseNotesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        WhatsNewDialog dldlg = new WhatsNewDialog(ScreenSlidePagerActivity.m_activity);
                        dldlg.onRelease();
                    } catch (Exception ex) {
                        ErrorReporter.showExceptionDialog(getActivity(), "in onClick releaseNotesButton", ex, true);
                    }
                }
            });
        }

        Button feedbackButton = (Button) aboutView.findViewById(ViewIds.feedbackButtonId);
        if (feedbackButton!=null) {
            try {
                // The hi-res label is used only when a service is bound and not bit-perfect; with
                // no service yet, the layout's own label stays until onServiceBound runs.
                if (service != null && !service.isBitPerfect())
                    feedbackButton.setText(getContext().getString(StringIds.hiResFeedbackLabel));
            }
            catch (Exception ex)
            {
                // A failure while relabelling is only logged, so the click listener below is still
                // installed.
                Progress.appendErrorLog("Exception in feedbackButton " + ex);
            }

            feedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Without the shared pager activity the click does nothing at all.
                        if (ScreenSlidePagerActivity.m_activity != null) {
                            PackageManager manager = getActivity().getPackageManager();
                            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);

                            // The body starts with the app version and a blank line, then model,
                            // brand, device and SDK level, each line ending in CRLF.
                            String body = "Version: " + info.versionName;

                            body += "\r\n";
                            body += "\r\n";

                            body += "MODEL: " + Build.MODEL;
                            body += "\r\n";
                            body += "BRAND: " + Build.BRAND;
                            body += "\r\n";
                            body += "DEVICE: " + Build.DEVICE;
                            body += "\r\n";
                            // Appending the int concatenates its decimal digits, for example an
                            // SDK level of 33 adds "33".
                            body += Build.VERSION.SDK_INT;
                            body += "\r\n";

                            // The service's feedback log is added only in bit-perfect mode; with
                            // no service the error is logged and the message goes out as USB
                            // feedback.
                            if (service != null) {
                                if (service.isBitPerfect()) {
                                    body += service.getFeedbackLog();
                                }
                            }
                            else {
                                Logger.logError("No service present!");
                            }

                            boolean hiRes = false;
                            Intent sendIntent;
                            if (service != null && !service.isBitPerfect()) {
                                sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                                String audioPolicyConf1 = AudioPlayer.findAudioPolicyConf();
                                String audioPolicyConf2 = AudioPlayer.findAudioPolicyConfig();
                                String outputPolicyConf = AudioPlayer.findOutputPolicyConfig();
                                String audioPolicyConfFromAudioDir = AudioPlayer.findAudioPolicyConfigInAudioDir();
                                String vendorAudioPolicyConf = AudioPlayer.findVendorAudioPolicyConfig();
                                String secAudioPolicyConf = AudioPlayer.findSecAudioPolicyConfig();
                                String baseAudioPolicyConf = AudioPlayer.findBaseAudioPolicyConfig();

                                ArrayList<Uri> uris = new ArrayList<>();

                                // An empty path counts as not found. Files are attached only if
                                // one of the first two lookups found a path, and the other five
                                // are then added when non-empty. For example, if only
                                // outputPolicyConf is non-empty, nothing is attached and the body
                                // gets the not-found line.
                                if (audioPolicyConf1.length() > 0 || audioPolicyConf2.length() > 0) {
                                    if (audioPolicyConf1.length() > 0) {
                                        uris.add(Uri.fromFile(new File(audioPolicyConf1)));
                                    }

                                    if (audioPolicyConf2.length() > 0) {
                                        uris.add(Uri.fromFile(new File(audioPolicyConf2)));
                                    }

                                    if (outputPolicyConf.length() > 0) {
                                        uris.add(Uri.fromFile(new File(outputPolicyConf)));
                                    }

                                    if (audioPolicyConfFromAudioDir.length() > 0) {
                                        uris.add(Uri.fromFile(new File(audioPolicyConfFromAudioDir)));
                                    }

                                    if (vendorAudioPolicyConf.length() > 0) {
                                        uris.add(Uri.fromFile(new File(vendorAudioPolicyConf)));
                                    }

                                    if (secAudioPolicyConf.length() > 0) {
                                        uris.add(Uri.fromFile(new File(secAudioPolicyConf)));
                                    }

                                    if (baseAudioPolicyConf.length() > 0) {
                                        uris.add(Uri.fromFile(new File(baseAudioPolicyConf)));
                                    }

                                    // EXTRA_STREAM carries the list of file URIs for the
                                    // multiple-send intent.
                                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                }
                                else {
                                    body += "No config file found!";
                                    body += "\r\n";
                                }

                                // Set whether or not any file was attached; it only picks the
                                // subject line below.
                                hiRes = true;
                            }
                            else sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                            // Both branches build an ACTION_SEND_MULTIPLE intent, so type, flags,
                            // recipient and body are shared here.
                            sendIntent.setType("text/plain");

                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            String[] to = {"support@vendor.example"};
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, to);

                            sendIntent.putExtra(Intent.EXTRA_TEXT, body);

                            if (hiRes)
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "HiRes audio feedback");
                            else
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "USB audio feedback");

                            startActivity(Intent.createChooser(sendIntent, "Choose email app..."));
                        }
                    } catch (ActivityNotFoundException ex) {
                        // Caught before the general handler so that a device with no app for the
                        // send intent gets a long toast instead of an error dialog.
                        Toast.makeText(ScreenSlidePagerActivity.m_activity, "Your device does not seem to have an app that can handle this request!", Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ErrorReporter.showExceptionDialog(getActivity(), "in onClick feedbackButton", ex, true);
                    }
                }
            });
        }
        else
            ErrorReporter.showShortToast(getActivity(), getContext().getString(StringIds.feedbackButtonNotFound));
    }

    /**
     * Enables the options menu
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true );
    }

    /** Creates or reuses the about view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A kept view may still be attached to the container from an earlier creation; it is
        // detached first, because a view can have only one parent.
        if (aboutView != null) {
            ViewGroup parent = (ViewGroup) aboutView.getParent();
            if (parent != null)
                parent.removeView(aboutView);
        }
        else {
            // FLUVIUS gets its own layout without button wiring; every other device type gets the
            // standard layout and setupButtons.
            if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.FLUVIUS) {
                aboutView = inflater.inflate(LayoutIds2.aboutFluviusLayout, container, false);
            } else {
                aboutView = inflater.inflate(LayoutIds2.aboutLayout, container, false);
                setupButtons();
            }
        }

        // The warning text is filled in only for FLUVIUS, and only if the layout contains that
        // view.
        TextView onlyForFluviusWarning = (TextView)aboutView.findViewById(ViewIds.fluviusWarningTextId);
        if (onlyForFluviusWarning != null) {
            if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.FLUVIUS) {
                onlyForFluviusWarning.setText(StringIds.fluviusInfoText);
            }
        }

        TextView appVersionTextView = (TextView)aboutView.findViewById(ViewIds.label1Id);
        if (appVersionTextView!=null) {
            try {
                PackageManager manager = getActivity().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                // For a versionName of 2.1 the label starts "Version: v2.1".
                String body = "Version: v" + info.versionName;
                body += "\r\n";

                // Model, brand, device and SDK level are shown only for the ORIGINAL device type.
                if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.ORIGINAL) {
                    body += "MODEL: " + Build.MODEL;
                    body += "\r\n";
                    body += "BRAND: " + Build.BRAND;
                    body += "\r\n";
                    body += "DEVICE: " + Build.DEVICE;
                    body += "\r\n";
                    body += Build.VERSION.SDK_INT;
                    body += "\r\n";
                }

                appVersionTextView.setText(body);
            } catch (PackageManager.NameNotFoundException e) {
                Progress.appendErrorLog("Exception in InfoAct " + e);
            }
        }

        return aboutView;
    }


    /**
     * Sets the title of the current screen in the ActionBar
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null)
        {
            // The cast assumes the host is an AppCompatActivity; when it has no action bar, the
            // title is left as it is.
            ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();

            if (ab != null) {
                ab.setTitle(getString(StringIds.aboutTitle));
            }
        }
    }

    /**
     * Re-applies the hi-res label once the service is available, because setupButtons may have run
     * before binding. Any exception here is ignored, including one from aboutView still being
     * null.
     */
    @Override
    public void onServiceBound() {
        try {
            Button feedbackButton = (Button) aboutView.findViewById(ViewIds.feedbackButtonId);

            if (feedbackButton != null && !service.isBitPerfect())
                feedbackButton.setText(getContext().getString(StringIds.hiResFeedbackLabel));
        } catch (Exception ex) {

        }
    }
}
