/*
 * Polls every 500 ms on the edit dialog's handler for an image URI appearing in
 * Progress.s_embeddedImageUri. A found URI is moved to Progress.pendingImageUri and the source
 * field is cleared, so each pick is handled once, and a BitmapLoader thread is started to display
 * it. Polling continues only while the weak reference still yields the image view, and the edit
 * dialog's cancel and save handlers remove it from the handler.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;

import java.lang.ref.WeakReference;

class EmbeddedImagePoller implements Runnable {
    final WeakReference imageViewRef;
    final AlertDialog dialog;
    final Activity activity;
    final ImageView embeddedImageView;
    final AppCompatButton setImageButton;
    final AppCompatButton deleteImageButton;
    final Handler handler;

    EmbeddedImagePoller(WeakReference imageViewRef, AlertDialog dialog, Activity activity, ImageView embeddedImageView, AppCompatButton setImageButton, AppCompatButton deleteImageButton, Handler handler) {
        this.imageViewRef = imageViewRef;
        this.dialog = dialog;
        this.activity = activity;
        this.embeddedImageView = embeddedImageView;
        this.setImageButton = setImageButton;
        this.deleteImageButton = deleteImageButton;
        this.handler = handler;
    }

    @Override
    public void run() {

        try {
            ImageView view = (ImageView) this.imageViewRef.get();
            if (view != null) {
                if (Progress.s_embeddedImageUri != null) {
                    Progress.pendingImageUri = Progress.s_embeddedImageUri;
                    Progress.s_embeddedImageUri = null;

                    // move all image operations to a background thread
                    new Thread(new BitmapLoader(this)).start();
                }
                // The poller reschedules whether or not a URI was found; an exception skips the
                // reschedule and ends the polling.
                this.handler.postDelayed(this, 500);
            }
        } catch (Exception ex) {
            Progress.logE("postDelayed meta image", ex);
        }
    }
}
