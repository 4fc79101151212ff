/*
 * Gets the queue items loaded for a selection and appends the entries already known. For the
 * add-to-queue action it inserts them into the queue at position 0; for any other view id it
 * offers to add them to a playlist.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

import java.util.ArrayList;

class TrackLoadCallback extends ResultCallback<QueueItem> {
    final ActionModeCallback listener;
    final ArrayList entries;
    final int viewId;

    TrackLoadCallback(ActionModeCallback listener, ArrayList entries, int viewId) {
        super();
        this.listener = listener;
        this.entries = entries;
        this.viewId = viewId;
    }

    @Override
    public void onResult(ArrayList<QueueItem> items) {
        // Loaded items come first, followed by the passed entries.
        items.addAll(entries);
        if (items.size() > 0) {
            // Any view id other than add-to-queue leads to the playlist prompt.
            if (viewId == ViewIds.actionAddToQueue) {
                if (listener.fragment.service != null) {
                    listener.fragment.service.insertToQueue(items, 0);
                }
            } else {
                // Both branches check playbackBinder for null here.
                if (listener.fragment.service != null && listener.fragment.service.getServiceRef() != null)
                    PlayListStorage.askToAddToPlayList(listener.fragment.getActivity(), items,
                            listener.fragment.service.getServiceRef().get(), true);
            }
        }
    }
}
