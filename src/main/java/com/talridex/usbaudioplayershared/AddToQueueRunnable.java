/*
 * Loads the tracks of the playlist at the listener's position through the database's track
 * provider and passes them to AddToQueueCallback; failures only reach the error log.
 */
package com.talridex.usbaudioplayershared;

class AddToQueueRunnable implements Runnable {
    final PlayListMenuListener listener;

    AddToQueueRunnable(PlayListMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            listener.adapter.database.getTracksOfPlayListProvider(listener.adapter.items.get(listener.position)).load(new AddToQueueCallback(this), 0, 0);
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in thread/AddToQueue/ESDPlayListAdapter menu");
        }
    }
}
