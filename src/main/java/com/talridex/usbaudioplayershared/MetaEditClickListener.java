/*
 * Click handler for the metadata dialog's edit button: it closes that dialog, then opens the
 * metadata edit dialog for its item, first asking the disclaimer question when the default
 * preferences do not hold a true MetaEditDisclaimer flag. The DisclaimerCallback it passes reads
 * this listener's activity, item and callback so it can open the editor after acceptance.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class MetaEditClickListener implements View.OnClickListener {
    final AlertDialog dialog;
    final Activity activity;
    final MediaQueue.QueueItem item;
    final FinishedCallback callback;

    MetaEditClickListener(AlertDialog dialog, Activity activity, MediaQueue.QueueItem item, FinishedCallback callback) {
        this.dialog = dialog;
        this.activity = activity;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        try {
            dialog.dismiss();
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean hasAccepted = myPrefs.getBoolean("MetaEditDisclaimer", false);

            // A missing flag reads as false, so the first use goes through the question; once
            // DisclaimerCallback stores true, later clicks open the editor directly.
            if (!hasAccepted) {
                ErrorReporter.askQuestionWithLinks(activity, activity.getString(StringResources.metaEditDisclaimerTitle), activity.getString(StringResources.metaEditDisclaimerText),
                        activity.getString(StringResources.metaEditDisclaimerAccept), new DisclaimerCallback(this, myPrefs));
            } else {
                Progress.showMetaDataEditDialog(activity, item, callback);
            }
        } catch (Exception ex) {
            Logger.logError("Exception " + ex);
        }
    }
}
