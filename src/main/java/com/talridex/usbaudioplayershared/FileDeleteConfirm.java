/*
 * Deletes a single file picked from a file's menu once confirmed, by the same two routes as the
 * folder delete. With entry.isPlaying set, a document URI is deleted through DocumentsContract;
 * otherwise a path is deleted through StorageFileUtils.genericFileDelete. The view is reloaded
 * afterwards.
 */
package com.talridex.usbaudioplayershared;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

class FileDeleteConfirm implements PlaybackListener {
    final FileMenuListener listener;

    FileDeleteConfirm(FileMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onFailure() {
        try {
            // Without an attached activity there is no content resolver or context, so nothing is
            // deleted.
            if (listener.fragment.getActivity() != null) {
                if (listener.entry.isPlaying) {
                    ContentResolver resolver = listener.fragment.getActivity().getContentResolver();
                    if (!DocumentsContract.deleteDocument(resolver, Uri.parse(listener.entry.mimeType)))
                        ErrorReporter.showShortToast(listener.fragment.getActivity(), "Failed to delete!");
                    listener.fragment.browseTo(listener.fragment.currentItem);
                } else {
                    // The directory is reloaded after this call whatever it returns.
                    StorageFileUtils.genericFileDelete(listener.entry.mimeType, listener.fragment.getActivity());
                    if (listener.fragment.currentDirectory != null) {
                        listener.fragment.browseToPath(listener.fragment.currentDirectory, false);
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(listener.fragment.getActivity(), "in onPositiveResult delete file FBF", e, true);
        }
    }
}
