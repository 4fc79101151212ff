/*
 * Takes the text returned by the rename dialog and, when it is non-empty, renames the playlist at
 * the listener's position through PlayListStorage and refreshes the list. Null or empty input, and
 * onComplete, change nothing.
 */
package com.talridex.usbaudioplayershared;

class RenameConfirmListener implements StatusCallback {
    final PlayListMenuListener listener;

    RenameConfirmListener(PlayListMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onStatus(String status) {
        if (status != null && status.length() > 0) {
            PlayListStorage.renamePlayList(listener.adapter.items.get(listener.position), status, listener.adapter.activity);
            listener.adapter.notifyDataSetChanged();
        }
    }
}
