/*
 * Deletes the folder picked from a directory's menu once confirmed, then refreshes the view. With
 * entry.isPlaying set, entry.mimeType is a document URI removed through DocumentsContract, and the
 * browser reloads currentItem. Otherwise it is a file path, removed recursively with Commons IO
 * with StorageFileUtils.genericFileDelete as fallback, and the current directory is reloaded.
 * Exceptions go to an error dialog.
 */
package com.talridex.usbaudioplayershared;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;

// Create a listener with reference to the data that is required
class DirDeleteConfirm implements PlaybackListener {
    final DirMenuListener listener;

    DirDeleteConfirm(DirMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing happens on onReady; the delete is carried out in onFailure.
     */
    @Override
    public void onReady() {
    }

    @Override
    public void onFailure() {
        try {
            if (listener.entry.isPlaying) {
                ContentResolver resolver = listener.fragment.getActivity().getContentResolver();

                if (!DocumentsContract.deleteDocument(resolver, Uri.parse(listener.entry.mimeType)))
                    ErrorReporter.showShortToast(listener.fragment.getActivity(), "Failed to delete!");
                listener.fragment.browseTo(listener.fragment.currentItem);
            } else {
                try {
                    File f = new File(listener.entry.mimeType);
                    // deleteDirectory removes the folder and everything under it; an IOException
                    // means it could not finish, and the generic delete is then tried on the same
                    // path.
                    org.apache.commons.io.FileUtils.deleteDirectory(f);
                } catch (IOException io) {
                    Progress.appendErrorLog("Failed to delete " + listener.entry.mimeType + ", trying with SAF");
                    if (!StorageFileUtils.genericFileDelete(listener.entry.mimeType, listener.fragment.getActivity())) {
                        Progress.appendErrorLog("Failed with saf as well!");
                        ErrorReporter.showShortToast(listener.fragment.getActivity(), listener.fragment.getString(Strings.deleteFailed));
                    }
                }
                // With no directory shown, the refresh is skipped.
                if (listener.fragment.currentDirectory != null) {
                    listener.fragment.browseToPath(listener.fragment.currentDirectory, false);
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(listener.fragment.getActivity(), "in onPositiveResult delete file FBF showDirPopUpMenu", e, true);
        }
    }
}
