/*
 * Worker-thread body of a metadata save. It parses track number and year, then decides whether the
 * file must be edited through a copy in the external cache. It writes the tags with
 * AvCodecDecoderUtils.saveMetaData, removes or embeds album art, then copies the result back.
 * Success posts SaveMetaSuccess to the UI thread; a failed tag write or a missing original posts
 * DismissDialogTask and shows a toast.
 */
package com.talridex.usbaudioplayershared;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;

import com.talridex.usbplayernative.AvCodecDecoderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

class SaveMetaTask implements Runnable {
    final SaveMetaClickListener clickListener;
    final ProgressDialog progressDialog;

    SaveMetaTask(SaveMetaClickListener clickListener, ProgressDialog progressDialog) {
        this.clickListener = clickListener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            // A blank or non-numeric track number saves as 0. For the year, non-numeric text saves
            // as 0 and a blank field as -1, so "" gives -1, "x" gives 0 and "85" gives 85.
            int trackNr = 0;
            int year = 0;
            try {
                String trackNrStr = SaveMetaTask.this.clickListener.trackNrField.getText().toString();
                String yearStr = SaveMetaTask.this.clickListener.yearField.getText().toString();
                if (trackNrStr.length() > 0) {
                    try {
                        trackNr = Integer.parseInt(trackNrStr);
                    } catch (NumberFormatException nfe) {
                    }
                }

                if (yearStr.length() > 0) {
                    try {
                        year = Integer.parseInt(yearStr);
                    } catch (NumberFormatException nfe) {
                    }
                }

                // Applied after parsing, so a blank field overrides the 0 default.
                year = yearStr.length() > 0 ? year : -1;
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(SaveMetaTask.this.clickListener.activity, "in save meta", ex, true);
                return;
            }

            String fileName = SaveMetaTask.this.clickListener.item.trackInfo.getFileName();
            ArrayList<String> sdCardPaths = StorageFileUtils.getSdCardPaths(SaveMetaTask.this.clickListener.activity);
            boolean bCopyNeeded = false;
            // A copy is needed for content: URIs and for any path starting with one of the SD card
            // paths; the first match ends the scan.
            bCopyNeeded = SaveMetaTask.this.clickListener.item.trackInfo.getFileName().startsWith("content:");
            if (sdCardPaths.size() > 0) {
                for (int i = 0; i < sdCardPaths.size(); i++) {
                    String sdCardPath = sdCardPaths.get(i);
                    if (SaveMetaTask.this.clickListener.item.trackInfo.getFileName().startsWith(sdCardPath)) {
                        bCopyNeeded = true;
                        break;
                    }
                }
            }

            FileEntry originalFile = null;
            File tempFile = null;
            // The copy goes to the external cache dir under the original's name, and fileName
            // switches to it, so every later write targets the copy; when the model yields no
            // entry, fileName stays the original path.
            if (bCopyNeeded) {
                originalFile = SaveMetaTask.this.clickListener.item.model.getFileEntry(SaveMetaTask.this.clickListener.item.trackInfo.getFileName(), false);
                if (originalFile != null) {
                    tempFile = new File(SaveMetaTask.this.clickListener.activity.getExternalCacheDir().getPath(), originalFile.getName());
                    // A non-file original aborts with a toast, and the progress dialog is closed
                    // on the UI thread.
                    if (!originalFile.isFile()) {
                        ErrorReporter.showShortToast(SaveMetaTask.this.clickListener.activity, "Original file name did not exist!");
                        SaveMetaTask.this.clickListener.activity.runOnUiThread(new DismissDialogTask(SaveMetaTask.this));
                        return;
                    } else {
                        originalFile.copyTo(tempFile);
                        fileName = tempFile.getAbsolutePath();
                    }
                }
            }

            // saveMetaData gets the raw field texts and the parsed numbers; a false result goes to
            // the failure branch at the end, with no art change and no copy back. On success, art
            // is removed only when the delete button was used and the image view is still hidden;
            // otherwise a pending picked image, if any, is embedded.
            if (AvCodecDecoderUtils.saveMetaData(fileName, SaveMetaTask.this.clickListener.titleField.getText().toString(), SaveMetaTask.this.clickListener.albumField.getText().toString(), SaveMetaTask.this.clickListener.artistField.getText().toString(), SaveMetaTask.this.clickListener.albumArtistField.getText().toString(), SaveMetaTask.this.clickListener.genreField.getText().toString(), SaveMetaTask.this.clickListener.composerField.getText().toString(), trackNr, year)) {
                // check if any album art needs to be embedded
                if (SaveMetaTask.this.clickListener.artRemoved[0] && SaveMetaTask.this.clickListener.embeddedImageView.getVisibility() == View.GONE) {
                    Progress.appendVerboseLog("Delete album art");
                    if (!AvCodecDecoderUtils.embedAlbumArt(fileName, null, null, true))
                        ErrorReporter.showShortToast(SaveMetaTask.this.clickListener.activity, "Error deleting album art!");
                    else SaveMetaTask.this.clickListener.item.trackInfo.setContainsEmbeddedAlbumArt(false);
                } else {
                    // If there is a pending image uri, save it too
                    if (Progress.pendingImageUri != null) {
                        // check size first
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Only the bounds are decoded here, which gives the dimensions without
                        // loading the pixels.
                        options.inJustDecodeBounds = true;
                        InputStream boundsStream = SaveMetaTask.this.clickListener.activity.getContentResolver().openInputStream(Progress.pendingImageUri);
                        try {
                            BitmapFactory.decodeStream(boundsStream, null, options);
                        } finally {
                            if (boundsStream != null)
                                boundsStream.close();
                        }
                        int width = options.outWidth;
                        int height = options.outHeight;
                        // When both sides are at most 2048, as in 2048x1500, the picked file's
                        // bytes are embedded unchanged; a 3000x2000 image takes the resize branch.
                        if (width <= 2048 && height <= 2048) {
                            byte[] imageBytes = Progress.getBytesFromUri(SaveMetaTask.this.clickListener.activity, Progress.pendingImageUri);
                            if (imageBytes != null) {
                                if (!AvCodecDecoderUtils.embedAlbumArt(fileName, null, imageBytes, false))
                                    ErrorReporter.showShortToast(SaveMetaTask.this.clickListener.activity, "Error saving album art!");
                                else
                                    SaveMetaTask.this.clickListener.item.trackInfo.setContainsEmbeddedAlbumArt(true);
                            }
                        } else {
                            // The large image is loaded whole to get its size, then decoded again
                            // at width 1024 with the height from AppUtils.scaleDimension. It is
                            // written as a quality-90 JPEG to tmp.jpg in the external cache and
                            // read back as the bytes to embed.
                            Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(SaveMetaTask.this.clickListener.activity.getContentResolver(), Progress.pendingImageUri);
                            Progress.appendVerboseLog("Resize in save " + imageBitmap.getWidth() + ", " + imageBitmap.getHeight());
                            int heightScaled = AppUtils.scaleDimension(imageBitmap.getWidth(), imageBitmap.getHeight(), 1024);
                            Bitmap resizedBitmap = AppUtils.decodeScaledUri(SaveMetaTask.this.clickListener.activity, Progress.pendingImageUri, 1024, heightScaled);
                            if (resizedBitmap != null) {
                                String tempFileName = SaveMetaTask.this.clickListener.activity.getExternalCacheDir().getPath() + "/" + "tmp.jpg";
                                FileOutputStream fOut = new FileOutputStream(tempFileName);
                                // A failed compress closes the stream and skips embedding, with no
                                // error shown.
                                if (resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)) {
                                    fOut.flush();
                                    fOut.close();

                                    byte[] imageBytes = Progress.getBytes(new FileInputStream(tempFileName));
                                    if (imageBytes != null) {
                                        Progress.appendVerboseLog("Embed JPEG " + imageBytes.length);
                                        if (!AvCodecDecoderUtils.embedAlbumArt(fileName, null, imageBytes, false))
                                            ErrorReporter.showShortToast(SaveMetaTask.this.clickListener.activity, "Error saving album art!");
                                        else
                                            SaveMetaTask.this.clickListener.item.trackInfo.setContainsEmbeddedAlbumArt(true);
                                        Logger.logVerbose("Embed JPEG done");
                                    }
                                } else {
                                    fOut.flush();
                                    fOut.close();
                                }
                            }
                        }
                    }
                }

                // check if a copy back is needed
                if (bCopyNeeded) {
                    // The copy back runs after the art step whatever that step's result; a failed
                    // copy back only shows a toast, and SaveMetaSuccess is still posted.
                    if (!StorageFileUtils.copyBackAndDelete(tempFile, originalFile, SaveMetaTask.this.clickListener.activity))
                        ErrorReporter.showShortToast(SaveMetaTask.this.clickListener.activity, SaveMetaTask.this.clickListener.activity.getString(StringResources.metaSaveFailedMessage));
                }

                SaveMetaTask.this.clickListener.activity.runOnUiThread(new SaveMetaSuccess(SaveMetaTask.this, trackNr, year));
            } else {
                // The dismiss is posted before the failure toast is raised.
                SaveMetaTask.this.clickListener.activity.runOnUiThread(new DismissDialogTask(SaveMetaTask.this));
                ErrorReporter.showShortToast(SaveMetaTask.this.clickListener.activity, SaveMetaTask.this.clickListener.activity.getString(StringResources.metaSaveFailedMessage));
            }
        } catch (Exception ex) {
            // An exception at any step opens the exception dialog labelled "in save meta".
            ErrorReporter.showExceptionDialog(SaveMetaTask.this.clickListener.activity, "in save meta", ex, true);
        }


    }
}
