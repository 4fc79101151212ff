/*
 * Save-button handler for the metadata edit dialog, holding the widgets and shared state the save
 * needs. A click stops the image poller, shows a blocking progress dialog and starts a
 * SaveMetaTask thread. That task reads the field texts, writes the file, then posts
 * SaveMetaSuccess or DismissDialogTask back to the UI thread.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

class SaveMetaClickListener implements View.OnClickListener {
    final Handler handler;
    /**
     * The EmbeddedImagePoller posted on handler.
     */
    final Runnable runnable;
    final EditText trackNrField;
    final EditText yearField;
    final MediaQueue.QueueItem item;
    final Activity activity;
    final EditText titleField;
    final EditText albumField;
    final EditText artistField;
    final EditText albumArtistField;
    final EditText genreField;
    final EditText composerField;
    /**
     * The same one-element array the delete button sets, shared by reference with the edit dialog.
     */
    final boolean[] artRemoved;
    final ImageView embeddedImageView;
    final AlertDialog dialog;
    final FinishedCallback callback;

    SaveMetaClickListener(Handler handler, Runnable runnable, EditText trackNrField, EditText yearField, MediaQueue.QueueItem item, Activity activity, EditText titleField, EditText albumField, EditText artistField, EditText albumArtistField, EditText genreField, EditText composerField, boolean[] artRemoved, ImageView embeddedImageView, AlertDialog dialog, FinishedCallback callback) {
        this.handler = handler;
        this.runnable = runnable;
        this.trackNrField = trackNrField;
        this.yearField = yearField;
        this.item = item;
        this.activity = activity;
        this.titleField = titleField;
        this.albumField = albumField;
        this.artistField = artistField;
        this.albumArtistField = albumArtistField;
        this.genreField = genreField;
        this.composerField = composerField;
        this.artRemoved = artRemoved;
        this.embeddedImageView = embeddedImageView;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Removed first, so the poller cannot replace Progress.pendingImageUri while SaveMetaTask
        // reads it.
        this.handler.removeCallbacks(this.runnable);

        // Built on Progress.m_activity rather than on the dialog's activity. It is indeterminate
        // and cannot be cancelled, so it stays until SaveMetaSuccess or DismissDialogTask closes
        // it.
        ProgressDialog pDialog = new ProgressDialog(Progress.m_activity);
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        pDialog.show();

        // move heavy operations to a background thread
        new Thread(new SaveMetaTask(this, pDialog)).start();
    }
}
