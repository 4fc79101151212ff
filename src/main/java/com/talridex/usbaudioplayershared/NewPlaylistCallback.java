/*
 * Receives the text typed into the playlist-name prompt. When that text is non-empty, it creates a
 * playlist with that name that holds the chooser's track list, using the fetch callback's manager
 * and activity. Failures appear in an exception dialog, and completion does nothing.
 */
package com.talridex.usbaudioplayershared;

class NewPlaylistCallback implements StatusCallback {
    NewPlaylistCallback(PlaylistChoiceListener playlistChoiceListener) {
        this.choiceListener = playlistChoiceListener;
    }

    final PlaylistChoiceListener choiceListener;

    @Override
    public void onComplete() {

    }

    @Override
    public void onStatus(String status) {
        try {
            if (status != null && status.length() > 0)
                choiceListener.fetchCallback.manager.createPlaylist(choiceListener.fetchCallback.activity, status, choiceListener.fetchCallback.trackList);
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(choiceListener.fetchCallback.activity, "Veltabex askToAddToPlayList2", ex, true);
        }
    }

}
