/*
 * Handles a click in the dialog that askToAddToPlayList builds, acting on the track items it was
 * given. A click creates a new playlist holding them, adds them to the service's playback queue,
 * or appends them to the chosen playlist.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

class PlayListSelectListener implements DialogInterface.OnClickListener {
    final MediaPlaybackService service;
    final ArrayList<String> choices;
    final Activity activity;
    final ArrayList<MediaQueue.QueueItem> list;

    PlayListSelectListener(ArrayList<String> choices, final Activity theActivity, ArrayList<MediaQueue.QueueItem> theList, MediaPlaybackService theService) {
        this.choices = choices;
        this.activity = theActivity;
        this.list = theList;
        this.service = theService;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Entries are matched by their label text against the localized strings, not by position.
        // The add-to-queue entry is optional, so the position of every other entry depends on
        // whether it is present.
        if (item >= 0 && item < choices.size()) {
            String selection = choices.get(item);
            if (selection.compareTo(activity.getString(StringIds.stringNewPlayList)) == 0) {
                ErrorReporter.showTextInputDialog(activity.getString(StringIds.stringEnterPlayListName), "", activity, new NewPlayListNameCallbackAlt(PlayListSelectListener.this), new FileNameInputFilter());
            } else if (selection.compareTo(activity.getString(StringIds.stringAddToQueue)) == 0) {
                service.queue.addTracksToQueue(service, list, false, false);
            } else {
                // Any other label is a playlist name shown without .xml. appendToPlayList adds the
                // extension and asks the user before adding items that are already in the
                // playlist.
                PlayListStorage.appendToPlayList(choices.get(item), list, service);
            }
        }
    }
}
