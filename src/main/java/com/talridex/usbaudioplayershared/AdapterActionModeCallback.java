/*
 * Drives the contextual action bar for one BaseListAdapter's multi-select, reading and writing the
 * adapter's selectionMode, selectedPositions, items and activity directly. A menu click gathers
 * the selected items in list order. It then either selects every row, hands the items to the
 * adapter's runAction with playback callbacks, asks before deleting, or passes the click on to the
 * adapter's onExtraActionItemClicked. Exceptions during a click are shown in a dialog and the
 * click reports false.
 */
package com.talridex.usbaudioplayershared;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Action mode callback for one adapter's multi-select. onDestroyActionMode clears the selection, and onCreateActionMode turns
 * selection on and inflates the menu.
 */
class AdapterActionModeCallback implements ActionMode.Callback {
    final BaseListAdapter adapter;

    AdapterActionModeCallback(BaseListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.selectionMode = false;
        adapter.selectedPositions.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        adapter.selectionMode = true;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(MenuIds.actionMenu, menu);

        if (!adapter.canDelete)
            menu.removeItem(ResourceIds.actionDelete);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // With no activity there is no window to work on, so nothing is changed.
        if (adapter.activity == null)
            return false;

        ViewGroup vg = (ViewGroup) adapter.activity.getWindow().getDecorView();
        Runnable r = new ActionModeBackgroundRunnable(this, vg);
        // The background change runs later from the decor view's queue, not inside this callback.
        vg.postDelayed(r, 1);

        // False tells the framework that the menu itself was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        try {
            final int action = item.getItemId();
            // An empty list leaves nothing to act on, so the click is not handled.
            if (adapter.items.size() == 0)
                return false;

            // Sorting makes itemsToHandle follow list order: positions picked as 5 then 2 yield
            // item 2 then item 5.
            Collections.sort(adapter.selectedPositions);

            // The delete listener keeps this copy, because mode.finish runs onDestroyActionMode,
            // which clears the original list.
            ArrayList<Integer> selectedCopy = new ArrayList<>(adapter.selectedPositions);

            final ArrayList itemsToHandle = new ArrayList<>();
            for (int i = 0; i < adapter.selectedPositions.size(); i++) {
                itemsToHandle.add(adapter.items.get((int) adapter.selectedPositions.get(i)));
            }

            if (action == ResourceIds.actionSelectAll) {
                adapter.selectedPositions.clear();
                for (int i = 0; i < adapter.items.size(); i++) {
                    adapter.selectedPositions.add(i);
                }
                adapter.notifyDataSetChanged();
                return true;
            } else if (action == ResourceIds.actionAddToPlaylist || action == ResourceIds.actionPlay) {
                final ResultCallback<MediaQueue.QueueItem> playItems_cb = new PlayItemsCallback(this, action);
                // Only play gets a queue callback; add-to-playlist passes null.
                final ResultCallback<MediaQueue.QueueItem> queueItems_cb = (action == ResourceIds.actionPlay) ? new QueueItemsCallback(this, action) : null;

                adapter.runAction(playItems_cb, queueItems_cb, adapter.activity, adapter.database, itemsToHandle);
                // Ending the mode clears the selection through onDestroyActionMode.
                mode.finish();
                return true;
            } else if (action == ResourceIds.actionDelete) {
                PlaybackListener deleteListener = new ConfirmDeleteListener(this, selectedCopy, itemsToHandle);
                ErrorReporter.askQuestionWithLinks(adapter.activity, adapter.activity.getString(StringResources.confirmDeleteSelection),
                        adapter.activity.getString(android.R.string.ok), adapter.activity.getString(android.R.string.cancel), deleteListener);

                mode.finish();
                return true;
            } else {
                return adapter.onExtraActionItemClicked(mode, item);
            }
        } catch (Exception err) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "onActionItemClicked Super", err, true);
        }
        return false;
    }
}
