/*
 * Listener passed to the metadata-edit disclaimer question: onFailure stores MetaEditDisclaimer as
 * true in the given preferences, so later clicks skip the question, logs the acceptance and opens
 * the edit dialog for the clicking listener's item; onReady does nothing.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;

class DisclaimerCallback implements PlaybackListener {
    final MetaEditClickListener clickListener;
    final SharedPreferences preferences;

    DisclaimerCallback(MetaEditClickListener clickListener, SharedPreferences preferences) {
        this.clickListener = clickListener;
        this.preferences = preferences;
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onFailure() {
        SharedPreferences.Editor myPrefsEdit = this.preferences.edit();
        myPrefsEdit.putBoolean("MetaEditDisclaimer", true);
        myPrefsEdit.apply();
        Progress.appendLog("Disclaimer for meta data editing was accepted.");

        Progress.showMetaDataEditDialog(this.clickListener.activity, this.clickListener.item, this.clickListener.callback);
    }
}
