/*
 * Background callback for items after the first batch: it logs how many arrived and, when there
 * are any, posts QueueItemsRunnable to the UI thread.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class QueueItemsCallback extends ResultCallback<MediaQueue.QueueItem> {
    final AdapterActionModeCallback callback;
    final int actionId;

    QueueItemsCallback(AdapterActionModeCallback callback, int actionId) {
        this.callback = callback;
        this.actionId = actionId;
    }

    @Override
    public void onResult(final ArrayList<MediaQueue.QueueItem> items) {
        Logger.logVerbose("Delivered " + items.size() + " items in bg!");
        if (items.size() > 0) {
            callback.adapter.activity.runOnUiThread(new QueueItemsRunnable(this, items));
        }
    }
}
