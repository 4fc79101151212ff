/*
 * Receives the name typed in the new-playlist dialog and, when it is non-empty, asks the database
 * to create that playlist with the picker's selected tracks. A null or empty name is ignored,
 * errors are shown in a dialog, and onComplete does nothing.
 */
package com.talridex.usbaudioplayershared;

class NewPlaylistNameCallback implements StatusCallback {
   final PlaylistItemClickListener itemClickListener;

    NewPlaylistNameCallback(PlaylistItemClickListener itemClickListener) {
       this.itemClickListener = itemClickListener;
    }

    @Override
    public void onStatus(String text) {
        try {
            if (text != null && text.length() > 0) {
               itemClickListener.picker.tidalDatabase.createPlayList(itemClickListener.picker.activity, text, itemClickListener.picker.selectedTracks);
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(itemClickListener.picker.activity, "TIDAL askToAddToPlayList2", e, true);
        }
    }

    @Override
    public void onComplete() {

    }
}
