/*
 * Receives the name typed into the dialog that PlayListSelectListener opens and creates a playlist
 * with that name, holding that listener's items. A null or empty name is ignored, and onComplete
 * does nothing.
 */
package com.talridex.usbaudioplayershared;

class NewPlayListNameCallbackAlt implements StatusCallback {
    final PlayListSelectListener callback;

    NewPlayListNameCallbackAlt(PlayListSelectListener callback) {
        this.callback = callback;
    }

    @Override
    public void onStatus(String status) {
        String playListName = status;
        if (playListName != null && playListName.length() > 0) {
            PlayListStorage.createPlayList(callback.activity, playListName, callback.list, callback.service);
        }
    }

    @Override
    public void onComplete() {

    }
}
