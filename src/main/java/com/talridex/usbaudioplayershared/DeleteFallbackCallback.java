/*
 * Finishes a multi-selection delete outside SAF mode. It receives the file paths found inside the
 * selected folders and deletes them together with the directly selected files. It then drops those
 * files from the library, deletes the folders, and removes the selected rows from the list.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class DeleteFallbackCallback extends ResultCallback<String> {
    final MultiDeleteConfirm parent;
    final ArrayList paths;
    final ArrayList folders;

    DeleteFallbackCallback(MultiDeleteConfirm parent, ArrayList paths, ArrayList optionalFolders) {
        super();
        this.parent = parent;
        this.paths = paths;
        this.folders = optionalFolders;
    }

    @Override
    public void onResult(ArrayList<String> filePaths) {
        // Appends the scanned paths to the list passed in by MultiDeleteConfirm, so one list holds
        // both kinds of file.
        paths.addAll(filePaths);
        if (paths.size() > 0) {
            for (String path : (ArrayList<String>) paths) {
                // The first failed delete logs its path and returns, leaving later files, the
                // folders and the list rows as they are.
                if (!StorageFileUtils.genericFileDelete(path, parent.listener.fragment.getActivity())) {
                    Progress.appendErrorLog("Error deleting track " + path);
                    return;
                }
            }

            // remove from library
            if (parent.listener.fragment.service != null && parent.listener.fragment.service.getLibrary() != null) {
                parent.listener.fragment.service.getLibrary().removeDeletedFiles(paths);
            }
        }

        for (String folder : (ArrayList<String>) folders) {
            if (!StorageFileUtils.genericFileDelete(folder, parent.listener.fragment.getActivity())) {
                Progress.appendErrorLog("Error deleting folder " + folder);
                return;
            }
        }

        // Remove positions from UI list
        for (int i = parent.positions.size() - 1; i >= 0; i--) {
            parent.listener.fragment.items.remove((int) (Integer) parent.positions.get(i));
        }
        parent.listener.fragment.adapter.notifyDataSetChanged();
    }
}
