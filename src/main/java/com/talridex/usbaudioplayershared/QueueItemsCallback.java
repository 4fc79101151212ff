package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class QueueItemsCallback extends ResultCallback<QueueManager.QueueItem> {
    final ActionModeCallback callback;
    final int actionId;

    QueueItemsCallback(ActionModeCallback callback, int actionId) {
        this.callback = callback;
        this.actionId = actionId;
    }

    @Override
    public void onItemsLoaded(final ArrayList<QueueManager.QueueItem> items) {
        // Receives the items left after the first batch of a play action. An empty list is logged
        // but not posted.
        Logger.logVerbose("Delivered " + items.size() + " items in bg!");
        if (items.size() > 0) {
            callback.adapter.activity.runOnUiThread(new QueueItemsRunnable(this, items));
        }
    }
}
