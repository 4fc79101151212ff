/*
 * Handles a click in the list dialog that showPlayListChooser builds. That dialog receives the
 * same label list as its items and the caller's StringListener, which it hands to this listener.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

class PlayListChoiceListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final StringListener listener;
    final MediaPlaybackService service;
    final ArrayList<String> list;

    PlayListChoiceListener(final Activity theActivity, final StringListener listener, final MediaPlaybackService theService, ArrayList<String> items) {
        activity = theActivity;
        this.listener = listener;
        service = theService;
        list = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Position 0 always holds the new-playlist label, so a click there opens a name input.
        // NewPlayListNameCallback then creates the playlist and calls the listener.
        if (item == 0) {
            ErrorReporter.showTextInputDialog(activity.getString(StringIds.stringEnterPlayListName), "", activity, new NewPlayListNameCallback(PlayListChoiceListener.this), new FileNameInputFilter());
        } else {
            if (listener != null) {
                // Any other position passes the displayed playlist name, without .xml, to the
                // listener. With a null listener the click does nothing.
                listener.accept(list.get(item));
            }
        }
    }
}
