/*
 * Receives a list of albums for a playback request and, when a playback binder exists and the list
 * is not empty, starts an AutoShuffleTask to gather their tracks; that task later reads addToQueue
 * and shuffle to decide how the queue changes.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;

import com.talridex.usbplayernative.ESDAlbum;

import java.util.ArrayList;

class AutoShuffleCallback extends ResultCallback<ESDAlbum> {
    final Activity activity;
    final LibraryProvider dataSource;
    final boolean addToQueue;
    final boolean shuffle;

    AutoShuffleCallback(Activity activity, LibraryProvider dataSource, boolean addToQueue, boolean shuffle) {
        this.activity = activity;
        this.dataSource = dataSource;
        this.addToQueue = addToQueue;
        this.shuffle = shuffle;
    }

    @Override
    public void onResult(final ArrayList<ESDAlbum> esdAlbums) {
        try {

            // With no playback binder the albums are dropped with no message; an empty album list
            // likewise starts nothing.
            if (AppUtils.playbackBinder == null)
                return;

            if (esdAlbums.size() > 0) {
                new AutoShuffleTask(this, esdAlbums).execute();
            }

        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(activity, "in onSuccess showPopUpMenu ESDAlbumAdapter", e, true);
        }
    }

}
