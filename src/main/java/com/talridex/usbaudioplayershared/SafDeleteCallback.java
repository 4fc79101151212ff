/*
 * Finishes a multi-selection delete in SAF mode. It receives the URIs of files inside the selected
 * folders and deletes them, with the directly selected files, through DocumentsContract. It then
 * drops them from the library, deletes each folder by its URI, and removes the selected rows from
 * the list. A failure on one item shows a toast or logs, and the loop moves on.
 */
package com.talridex.usbaudioplayershared;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;

class SafDeleteCallback extends ResultCallback<String> {
    final MultiDeleteConfirm parent;
    final ArrayList paths;
    final ArrayList folders;

    SafDeleteCallback(MultiDeleteConfirm parent, ArrayList paths, ArrayList optionalFolders) {
        super();
        this.parent = parent;
        this.paths = paths;
        this.folders = optionalFolders;
    }

    @Override
    public void onResult(ArrayList<String> paths) {
        // The parameter shadows the field, so this.paths is the list from MultiDeleteConfirm,
        // which gets the scanned URIs appended.
        this.paths.addAll(paths);
        if (this.paths.size() > 0) {
            // Remove from phone/SD card
            for (String mimeType : (ArrayList<String>) this.paths) {
                try {
                    ContentResolver resolver = parent.listener.fragment.getActivity().getContentResolver();
                    // deleteDocument returns false or throws when the provider cannot delete;
                    // either way the loop goes on with the next URI.
                    if (!DocumentsContract.deleteDocument(resolver, Uri.parse(mimeType))) {
                        ErrorReporter.showShortToast(parent.listener.fragment.getActivity(), "Failed to delete!");
                    }
                } catch (Exception e) {
                    Progress.logE("Del SAF file", e);
                }
            }

            // remove from library
            if (parent.listener.fragment.service != null && parent.listener.fragment.service.getLibrary() != null) {
                parent.listener.fragment.service.getLibrary().removeDeletedFiles(this.paths);
            }
        }

        // Folders arrive as TrackItems and are deleted by the URI held in mimeType.
        for (TrackItem folder : (ArrayList<TrackItem>) folders) {
            try {
                ContentResolver resolver = parent.listener.fragment.getActivity().getContentResolver();
                if (!DocumentsContract.deleteDocument(resolver, Uri.parse(folder.mimeType))) {
                    ErrorReporter.showShortToast(parent.listener.fragment.getActivity(), "Failed to delete!");
                }
            } catch (Exception e) {
                Progress.logE("Del SAF folder", e);
            }
        }

        // Remove positions from UI list
        for (int i = parent.positions.size() - 1; i >= 0; i--) {
            parent.listener.fragment.items.remove((int) (Integer) parent.positions.get(i));
        }
        parent.listener.fragment.adapter.notifyDataSetChanged();
    }
}
