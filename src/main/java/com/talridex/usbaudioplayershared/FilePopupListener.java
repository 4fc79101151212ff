/*
 * Handles the popup menu that the fragment shows for entries without isLocal, which are files.
 * Play, play all and add to playlist each start a new thread whose runnable holds this listener
 * and reads its fragment and entry to open the SMB file off the UI thread; metadata does the same
 * through SmbShowMetaDataTask. Delete first asks for confirmation. Go to folder rebuilds the
 * browser on the file's parent folder.
 */
package com.talridex.usbaudioplayershared;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import jcifs.smb.SmbFile;

class FilePopupListener implements PopupMenu.OnMenuItemClickListener {
    final SambaFileBrowserFragment fragment;
    final TrackItem entry;

    FilePopupListener(SambaFileBrowserFragment fragment, TrackItem entry) {
        this.fragment = fragment;
        this.entry = entry;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            if (AppUtils.playbackBinder == null)
                return false;

            String title = item.getTitle().toString();
            if (title.contentEquals(fragment.getString(R.string.play)) ||
                    title.contentEquals(fragment.getString(R.string.play_all))) {
                Thread t4 = new Thread(new OpenSmbFileRunnable(this, title));
                t4.start();
            } else if (title.contentEquals(fragment.getString(R.string.add_to_playlist))) {
                Thread t3 = new Thread(new AddToPlaylistTask(this));
                t3.start();
            } else if (title.compareTo(fragment.getString(R.string.delete)) == 0) {
                SambaFileBrowserFragment.showConfirmDialog(fragment.getActivity(), fragment.getString(R.string.confirm_delete), fragment.getString(android.R.string.ok),
                        fragment.getString(android.R.string.cancel), new DeleteConfirmCallback(this));
            } else if (title.contentEquals(fragment.getString(R.string.meta_data))) {
                Thread t2 = new Thread(new SmbShowMetaDataTask(this));
                t2.start();
            } else if (title.contentEquals(fragment.getString(R.string.go_to_folder))) {
                FragmentManager fm2 = fragment.getActivity().getSupportFragmentManager();
                // The go-to-folder item is offered only in the search fragment; two back-stack
                // entries are popped before the parent folder opens in a new browser.
                fm2.popBackStack();
                fm2.popBackStack();

                SambaFileBrowserFragment.currentFile = new SmbFile(StorageFileUtils.getParentPath(entry.mimeType),
                        SambaFileBrowserFragment.auth);
                SambaFileBrowserFragment.shares.get(SambaFileBrowserFragment.selectedShareIndex).sharePath =
                        StorageFileUtils.getParentPath(entry.mimeType) + "/";
                SambaFileBrowserFragment navFragment = new SambaFileBrowserFragment(SambaFileBrowserFragment.shares,
                        SambaFileBrowserFragment.selectedShareIndex);
                ScreenSlidePagerActivity act = ScreenSlidePagerActivity.m_activity;
                if (act == null) {
                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                    return false;
                }

                act.showFragment(navFragment, "SambaFileBrowserFragment", null, null, true);
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(fragment.getActivity(), "in showPopUpMenu SambaFileBrowserFragment", e, true);
        }

        return false;
    }
}
