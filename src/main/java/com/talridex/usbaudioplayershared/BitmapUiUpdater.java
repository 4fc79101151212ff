/*
 * Shows a newly picked album image in the metadata edit dialog on the UI thread: it sets the
 * bitmap on the poller's image view, hides the set-image button and shows the image and the delete
 * button, so the dialog looks as it does for a track with embedded art.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Bitmap;
import android.view.View;

class BitmapUiUpdater implements Runnable {
    final BitmapLoader loader;
    final Bitmap sourceBitmap;

    BitmapUiUpdater(BitmapLoader loader, Bitmap sourceBitmap) {
        this.loader = loader;
        this.sourceBitmap = sourceBitmap;
    }

    @Override
    public void run() {
        try {
            Bitmap bitmap = this.sourceBitmap;
            // If either side is above 2048, Progress.pendingImageUri is decoded again at width
            // 1024 with the height from AppUtils.scaleDimension, so a 3000x2000 image is read
            // again smaller, while a 2048x2048 image is used as loaded.
            if (bitmap.getWidth() > 2048 || this.sourceBitmap.getHeight() > 2048) {
                Progress.appendVerboseLog("Resize " + this.sourceBitmap.getWidth() + ", " + this.sourceBitmap.getHeight());
                int heightScaled = AppUtils.scaleDimension(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), 1024);
                bitmap = AppUtils.decodeScaledUri(this.loader.poller.activity, Progress.pendingImageUri, 1024, heightScaled);
            }

            this.loader.poller.embeddedImageView.setImageBitmap(bitmap);
            this.loader.poller.setImageButton.setVisibility(View.GONE);
            this.loader.poller.embeddedImageView.setVisibility(View.VISIBLE);
            this.loader.poller.deleteImageButton.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Progress.logE("uithread embeddedImageView.setImageBitmap", ex);
        }

    }
}
