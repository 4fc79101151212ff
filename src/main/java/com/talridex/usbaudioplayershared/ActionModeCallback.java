/*
 * Drives the contextual action bar for multi-selection in a FileBrowserFragment, reading and
 * changing the fragment's selectionMode, selectedPositions, items, adapter and service directly.
 * Creating the mode turns selection on and inflates the selection menu; destroying it clears the
 * selection and redraws the list. A click on an item does one of three things: it turns the
 * selected rows into queue items and folder lists that are played or added to a playlist, it hands
 * a snapshot of the positions to a delete confirmation, or it selects every row.
 */
package com.talridex.usbaudioplayershared;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collections;

/**
 * the CAB
 */
class ActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {
    /**
     * The fragment whose selection state this callback reads and resets; it must stay alive as
     * long as the action mode.
     */
    final FileBrowserFragment fragment;
    /**
     * Constructor
     * @param owner FileBrowserFragment
     */
    ActionModeCallback(FileBrowserFragment owner) {
        this.fragment = owner;
    }

    @Override
    public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
        // Runs whenever the mode ends, including after mode.finish() in onActionItemClicked, so
        // the selection is emptied and the checked rows are redrawn.
        fragment.selectionMode = false;
        fragment.selectedPositions.clear();
        fragment.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        fragment.selectionMode = true;

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(MenuIds.selectionMenu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
        if (fragment.getActivity() == null)
            return false;

        Window window = fragment.getActivity().getWindow();
        final ViewGroup viewGroup = (ViewGroup) window.getDecorView();
        // styles the contextual action bar once it has been laid out
        viewGroup.postDelayed(new ActionBarColorUpdate(this, viewGroup), 1);

        // False tells the framework the menu was not changed; this call only schedules the
        // styling.
        return false;
    }

    @Override
    public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
        try {
            int id = item.getItemId();
            // With neither a directory nor an item open, the selection refers to nothing, so the
            // click is reported as not handled.
            if ((fragment.currentDirectory == null) && (fragment.currentItem == null))
                return false;

            // Sorting keeps the chosen rows in list order, so tracks are queued and folders
            // gathered top to bottom whatever order they were tapped in.
            Collections.sort(fragment.selectedPositions);

            if ((id == ViewIds.actionAddToPlaylist) || (id == ViewIds.actionPlay)) {
                ArrayList<MediaQueue.QueueItem> allTracks = new ArrayList<>();
                ArrayList<TrackItem> allFolders = new ArrayList<>();
                for (Integer j : fragment.selectedPositions) {
                    // Positions can be stale if the list shrank after they were chosen; out of
                    // range ones are skipped.
                    if (j < 0 || j >= fragment.items.size())
                        continue;

                    // Rows flagged isLocal are gathered as folders whose tracks are loaded later;
                    // the rest become queue items right away.
                    if (fragment.items.get(j).isLocal) {
                        allFolders.add(fragment.items.get(j));
                    } else {
                        allTracks.add(new MediaQueue.QueueItem(fragment.items.get(j).trackInfo, fragment.service.getBrowseService(fragment.items.get(j).isPlaying ? 10 : 1)));
                    }
                }

                if (id == ViewIds.actionPlay) {
                    fragment.service.setQueueShuffle(false);
                }

                // When any folder is selected, the directly selected tracks and the action id go
                // to the load callback, which finishes the play or playlist step once the folder
                // tracks arrive.
                if (allFolders.size() > 0) {
                    if (fragment.safMode) {
                        SafMediaSource.FetchFolderTracksTask task = new SafMediaSource.FetchFolderTracksTask(allFolders, new TrackLoadCallback(this, allTracks, id), fragment.service.getServiceRef().get());
                        task.execute();
                    } else {
                        ArrayList<String> allFolderStrings = new ArrayList<>();
                        for (TrackItem folder : allFolders) {
                            // In this branch each folder is identified by its mimeType field, and
                            // FolderTracksTask receives these as a list of strings.
                            allFolderStrings.add(folder.mimeType);
                        }
                        FileQueueLoader.FolderTracksTask task = new FileQueueLoader.FolderTracksTask(allFolderStrings, new EnqueueLoadCallback(this, allTracks, id), fragment.service.getServiceRef().get());
                        task.execute();
                    }
                } else if (allTracks.size() > 0) {
                    if (id == ViewIds.actionPlay) {
                        // Play inserts at index 0, so the selection goes to the front of the
                        // queue.
                        fragment.service.insertToQueue(allTracks, 0);
                    } else
                        PlayListStorage.askToAddToPlayList(fragment.getActivity(), allTracks, fragment.service.getServiceRef().get(), true);
                }

                mode.finish();
                return true;
            }
            if (id == ViewIds.actionDelete) {
                // Snapshot handed to the confirm dialog, so later changes to
                // fragment.selectedPositions do not change what gets deleted.
                final ArrayList<Integer> selectedPositions2 = new ArrayList<>(fragment.selectedPositions);

                ErrorReporter.askQuestionWithLinks(fragment.getContext(), fragment.getString(StringIds.deleteSelectedQuestion), fragment.getString(android.R.string.ok), fragment.getString(android.R.string.cancel), new MultiDeleteConfirm(this, selectedPositions2));
                mode.finish();
                return true;
            } else if (id == ViewIds.actionSelectAll) {
                // Clearing first prevents duplicates when some rows were already selected; for
                // example, 5 items with rows 1 and 3 selected end as 0, 1, 2, 3, 4. The mode stays
                // open.
                fragment.selectedPositions.clear();
                for (int j = 0; j < fragment.items.size(); j++) {
                    fragment.selectedPositions.add(j);
                }
                fragment.adapter.notifyDataSetChanged();
            }

            return true;
        } catch (Exception e) {
            // Any failure is logged and reported as unhandled by returning false.
            Progress.logE("in onActionItemClicked", e);
        }

        return false;
    }
}
