/*
 * Works like TrackLoadCallback: the loaded queue items plus the given entries go into the queue at
 * position 0 for the add-to-queue action, and to a playlist prompt for any other action. Here a
 * single service null check guards both branches.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

import java.util.ArrayList;

class EnqueueLoadCallback extends ResultCallback<QueueItem> {
    final ActionModeCallback listener;
    final ArrayList entries;
    final int viewId;

    EnqueueLoadCallback(ActionModeCallback listener, ArrayList entries, int viewId) {
        super();
        this.listener = listener;
        this.entries = entries;
        this.viewId = viewId;
    }

    @Override
    public void onResult(ArrayList<QueueItem> items) {
        items.addAll(entries);
        if (items.size() > 0 && listener.fragment.service != null) {
            if (viewId == ViewIds.actionAddToQueue)
                listener.fragment.service.insertToQueue(items, 0);
            else {
                // Without a service reference no prompt is shown.
                if (listener.fragment.service.getServiceRef() != null)
                    PlayListStorage.askToAddToPlayList(listener.fragment.getActivity(), items,
                            listener.fragment.service.getServiceRef().get(), true);
            }
        }
    }
}
