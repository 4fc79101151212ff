/*
 * Runs on the worker thread started by PlayListMenuListener. It asks the database for the chosen
 * playlist's track provider and hands the loaded tracks to PlayShuffledCallback; failures are only
 * added to the error log, not shown to the user.
 */
package com.talridex.usbaudioplayershared;

class PlayShuffledRunnable implements Runnable {
    final PlayListMenuListener listener;

    PlayShuffledRunnable(PlayListMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            listener.adapter.database.getTracksOfPlayListProvider(listener.adapter.items.get(listener.position)).load(new PlayShuffledCallback(this), 0, 0);
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in thread/AddToQueue/ESDPlayListAdapter menu");
        }
    }
}
