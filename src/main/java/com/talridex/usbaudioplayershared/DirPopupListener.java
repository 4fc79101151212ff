/*
 * Handles the popup menu that the fragment shows for entries with isLocal set. It matches the
 * clicked item by its title text against the localized strings and passes the folder path held in
 * entry.mimeType to the playback service. Every branch catches and only logs its own exception,
 * and the method returns false in every case.
 */
package com.talridex.usbaudioplayershared;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

class DirPopupListener implements PopupMenu.OnMenuItemClickListener {
    final SambaFileBrowserFragment fragment;
    final TrackItem entry;
    DirPopupListener(SambaFileBrowserFragment fragment, TrackItem entry) {
        this.fragment = fragment;
        this.entry = entry;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            // The click is dropped while no playback binder is set.
            if (AppUtils.playbackBinder == null)
                return false;

            String title = item.getTitle().toString();
            // Both party items call shuffleSambaFolder; only party mode now turns buffering off first
            // and passes true.
            if (title.contentEquals(fragment.getString(R.string.party_mode))) {
                try {
                    fragment.service.shuffleSambaFolder(entry.mimeType, SambaFileBrowserFragment.selectedShareIndex, false);
                } catch (Exception e) {
                    com.talridex.usbaudioplayershared.Progress.appendErrorLog("Exception in party showDirPopUpMenu samba");
                }
            } else if (title.contentEquals(fragment.getString(R.string.add_to_playlist))) {
                // The chooser gets a PlaylistNameCallback, which receives the chosen name and
                // passes it on together with the folder path.
                try {
                    PlayListStorage.showPlayListChooser(fragment.getActivity(),
                            fragment.service.serviceRef.get(),
                            new PlaylistNameCallback(this));
                } catch (Exception e) {
                    com.talridex.usbaudioplayershared.Progress.appendErrorLog("Exception in playlist showDirPopUpMenu samba");
                }
            } else if (title.contentEquals(fragment.getString(R.string.play)) ||
                    title.contentEquals(fragment.getString(R.string.party_mode_now))) {
                try {
                    // One branch serves two titles, so the title is tested again to pick the
                    // action.
                    if (title.contentEquals(fragment.getString(R.string.party_mode_now))) {
                        // For party mode now the queue is cleared through clearAndSaveQueue before
                        // the shuffle, so the shuffled folder replaces what was queued.
                        fragment.service.clearAndSaveQueue(false);
                        fragment.service.shuffleSambaFolder(entry.mimeType, SambaFileBrowserFragment.selectedShareIndex, true);
                    } else
                        fragment.service.addSambaFolderToQueue(entry.mimeType, false, "", false);
                } catch (Exception e) {
                    com.talridex.usbaudioplayershared.Progress.appendErrorLog("Exception in 0/4 showDirPopUpMenu samba");
                }
            } else if (title.contentEquals(fragment.getString(R.string.play_all))) {
                // play all
                try {
                    // Play all differs from play only in addSambaFolderToQueue's last flag.
                    fragment.service.addSambaFolderToQueue(entry.mimeType, false, "", true);
                } catch (Exception e) {
                    com.talridex.usbaudioplayershared.Progress.appendErrorLog("Exception in play all showDirPopUpMenu samba");
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(fragment.getActivity(), "in showPopUpMenu SambaFileBrowserFragment", e, true);
        }

        // false is returned for every title, whether it was handled or not.
        return false;
    }
}
