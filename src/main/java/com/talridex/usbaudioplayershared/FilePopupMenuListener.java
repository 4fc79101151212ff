/*
 * Handles clicks in a Dropbox file row's popup menu by matching the item title against the string
 * resources and starting one worker thread per action. Play and add to queue share
 * DropboxAddToQueueRunnable, which receives the title to tell them apart; add to playlist and
 * metadata each have their own task.
 */
package com.talridex.usbaudioplayershared;

import android.view.MenuItem;

class FilePopupMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    final DropboxBrowserFragment fragment;
    final TrackItem entry;

    FilePopupMenuListener(DropboxBrowserFragment fragment, TrackItem entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        try {
            // Nothing starts while no playback binder exists.
            if (AppUtils.playbackBinder == null)
                return false;

            String m = item.getTitle().toString();
            if (m.contentEquals(fragment.getString(R.string.play)) || m.contentEquals(fragment.getString(R.string.add_to_queue))) {
                Thread t = new Thread(new DropboxAddToQueueRunnable(this, m));
                t.start();
            } else if (m.contentEquals(fragment.getString(R.string.add_to_playlist))) {
                Thread t = new Thread(new DropboxAddToPlaylistTask(this));
                t.start();
            } else if (m.contentEquals(fragment.getString(R.string.metadata))) {
                Thread t = new Thread(new DropboxShowMetaDataTask(this));
                t.start();
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(fragment.getActivity(), "in showPopUpMenu Dropbox", e, true);
        }

        // Returns false in every case, including after a thread was started.
        return false;
    }
}
