/*
 * Starts deleting a multi-selection once confirmed. The selected positions are split into folders,
 * which are items with isLocal set, and files, taken by their mimeType strings. A background task
 * then collects the files inside the folders and hands the result to SafDeleteCallback in SAF mode
 * or DeleteFallbackCallback otherwise. Those callbacks read this object's listener and positions
 * to delete and refresh the list.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.SafMediaSource.FetchFolderUrisTask;
import com.talridex.usbaudioplayershared.FileQueueLoader.FolderScanTask;

import java.util.ArrayList;

class MultiDeleteConfirm implements PlaybackListener {
    // Parent object
    final ActionModeCallback listener;

    /**
     * Indices into fragment.items, kept so the callbacks can remove the rows afterwards.
     */
    final ArrayList positions;

    // Create a listener with a reference to the object that calls it, and all needed data
    MultiDeleteConfirm(ActionModeCallback listener, ArrayList positions) {
        this.listener = listener;
        this.positions = positions;
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onFailure() {
        try {
            // Split the selection into files and folders
            ArrayList<String> result = new ArrayList<>();
            ArrayList<TrackItem> folders = new ArrayList<>();
            for (Integer position : (ArrayList<Integer>) positions) {
                // Positions outside the current list are skipped here.
                if (position >= 0 && position < listener.fragment.items.size()) {
                    if (listener.fragment.items.get(position).isLocal)
                        folders.add(listener.fragment.items.get(position));
                    else
                        result.add(listener.fragment.items.get(position).mimeType);
                }
            }

            // With nothing valid selected, no task is started.
            if (result.size() > 0 || folders.size() > 0) {
                try {
                    if (listener.fragment.safMode) {
                        // Folders stay TrackItems here because SafDeleteCallback deletes each one
                        // by parsing its mimeType as a URI.
                        new FetchFolderUrisTask(folders, new SafDeleteCallback(this, result, folders), listener.fragment.service.getServiceRef().get()).execute();
                    } else {
                        // Outside SAF mode only folder paths are needed, both for the scan and for
                        // DeleteFallbackCallback, which deletes them as strings.
                        ArrayList<String> folderPaths = new ArrayList<>();
                        for (TrackItem folder : folders) {
                            folderPaths.add(folder.mimeType);
                        }
                        new FolderScanTask(folderPaths, new DeleteFallbackCallback(this, result, folderPaths), listener.fragment.service.getServiceRef().get()).execute();
                    }
                } catch (Exception e2) {
                    ErrorReporter.showExceptionDialog(listener.fragment.getActivity(), "in onSuccess ESDSuperAdapter Delete multi-selection", e2, true);
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(listener.fragment.getActivity(), "in action_delete FBF", e, true);
        }
    }
}
