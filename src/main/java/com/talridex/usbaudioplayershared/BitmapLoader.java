/*
 * Loads, on a worker thread started by EmbeddedImagePoller, the full bitmap behind
 * Progress.pendingImageUri through MediaStore and posts it to a BitmapUiUpdater on the activity's
 * UI thread; nothing is loaded when the poller holds no dialog.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Bitmap;
import android.provider.MediaStore;

class BitmapLoader implements Runnable {
    final EmbeddedImagePoller poller;

    BitmapLoader(EmbeddedImagePoller poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        // Read failures are caught and only logged, and the dialog keeps its previous image.
        try {
            if (this.poller.dialog != null) {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.poller.activity.getContentResolver(), Progress.pendingImageUri);
                if (bitmap != null) {
                    this.poller.activity.runOnUiThread(new BitmapUiUpdater(this, bitmap));
                } else Logger.logError("No image!");
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Error saving playqueue!");
        }
    }
}
