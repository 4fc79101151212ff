/*
 * Forwards non-empty resolved queue items for a play or add-to-playlist action to
 * PlayItemsRunnable on the UI thread; actionId travels with them to pick the action there.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class PlayItemsCallback extends ResultCallback<MediaQueue.QueueItem> {
    final AdapterActionModeCallback callback;
    final int actionId;

    PlayItemsCallback(AdapterActionModeCallback callback, int actionId) {
        this.callback = callback;
        this.actionId = actionId;
    }
    @Override
    public void onResult(final ArrayList<MediaQueue.QueueItem> items) {
        if (items.size() > 0) {
            callback.adapter.activity.runOnUiThread(new PlayItemsRunnable(this, items));
        }
    }
}
