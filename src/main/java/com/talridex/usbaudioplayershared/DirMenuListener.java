/*
 * Handles the popup menu of a folder row in FileBrowserFragment by comparing the tapped item's
 * title with localized strings. Shuffle, play and add-to-queue either go to the SafMediaSource at
 * browse service 10 through runFolderAction, or to the playback service's setSource or
 * addLocalFolderToQueue. Add-to-playlist opens a playlist chooser, and delete and remove each
 * first ask for confirmation. The handler returns false only when no playback binder exists;
 * otherwise it returns true, even after a caught error.
 */
package com.talridex.usbaudioplayershared;

import android.view.MenuItem;

import com.talridex.usbaudioplayershared.SafMediaSource.QueueAction;

class DirMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    final FileBrowserFragment fragment;
    final TrackItem entry;

    DirMenuListener(FileBrowserFragment fragment, TrackItem entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            // Without a bound playback service none of the actions can run, so the click is
            // reported as not handled.
            if (AppUtils.playbackBinder == null) {
                return false;
            }

            String title = item.getTitle().toString();
            // Items are matched by title because the menu items carry no ids, so these strings
            // must equal the labels the menu was built with.
            if (title.contentEquals(fragment.getString(Strings.addToPlaylist))) {
                PlayListStorage.showPlayListChooser(fragment.getActivity(), fragment.service.serviceRef.get(), new AddToPlaylistPick(this));
            } else if (title.contentEquals(fragment.getString(Strings.shuffle))) {
                try {
                    // The browser folder is saved only when the entry has a non-empty path in
                    // mimeType.
                    if (entry.mimeType != null && entry.mimeType.length() > 0)
                        fragment.saveCurrentFolder();

                    // Shuffle uses the SAF source only when both safMode and entry.isPlaying are
                    // true; any other combination goes to setSource with false.
                    if (fragment.safMode && entry.isPlaying) {
                        SafMediaSource streamingLib = (SafMediaSource) fragment.service.getBrowseService(10);
                        streamingLib.runFolderAction(fragment.getContext(), entry.searchKey, entry.artworkUri, QueueAction.SHUFFLE, "");
                    } else
                        fragment.service.setSource(entry.mimeType, false);
                } catch (Exception e) {
                    Progress.logE("item 2 FileBrowser", e);
                }
            } else if (title.contentEquals(fragment.getString(Strings.addToQueue)) || title.contentEquals(fragment.getString(Strings.play))) {
                try {
                    if (entry.mimeType != null && entry.mimeType.length() > 0)
                        fragment.saveCurrentFolder();

                    // Unlike shuffle, add and play take the SAF route when either flag is set.
                    // Add-to-queue maps to ADD_TO_QUEUE and play maps to PLAY_ALL.
                    if (fragment.safMode || entry.isPlaying) {
                        SafMediaSource streamingLib = (SafMediaSource) fragment.service.getBrowseService(10);
                        streamingLib.runFolderAction(fragment.getContext(), entry.searchKey, entry.artworkUri, title.contentEquals(fragment.getString(Strings.addToQueue)) ? QueueAction.ADD_TO_QUEUE : QueueAction.PLAY_ALL, "");
                    } else {
                        // The queue is cleared before setSource starts playback. Add-to-queue
                        // opens the folder without playing.
                        if (title.contentEquals(fragment.getString(Strings.play)))
                            fragment.service.clearAndSaveQueue(false);
                        if (title.contentEquals(fragment.getString(Strings.play)))
                            fragment.service.setSource(entry.mimeType, true);
                        else
                            fragment.service.addLocalFolderToQueue(entry.mimeType, false, "");
                    }
                } catch (Exception e) {
                    Progress.logE("item 0/3 FileBrowser", e);
                }
            } else if (title.contentEquals(fragment.getString(Strings.delete))) {
                // Deleting and removing are only confirmed here; DirDeleteConfirm and
                // RemoveFolderConfirm do the work once the user accepts.
                ErrorReporter.askYesNo(fragment.getActivity(),
                        fragment.getString(Strings.deleteFolderConfirm, entry.title),
                        fragment.getString(android.R.string.ok), fragment.getString(android.R.string.cancel),
                        new DirDeleteConfirm(this));
            } else if (title.contentEquals(fragment.getString(Strings.removeFolder))) {
                ErrorReporter.askYesNo(fragment.getContext(),
                        fragment.getString(Strings.removeFolderConfirm),
                        fragment.getString(android.R.string.ok), fragment.getString(android.R.string.cancel), new RemoveFolderConfirm(this));
            }
        } catch (Exception e1) {
            // Errors outside the per-action try blocks are shown as a dialog, and the click still
            // counts as handled.
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in showDirPopUpMenu filebrowser", e1, true);
        }
        return true;
    }
}
