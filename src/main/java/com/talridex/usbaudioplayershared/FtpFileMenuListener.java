/*
 * Handles the popup menu for an FTP file. Play, add to queue, add to playlist and metadata each
 * start a new thread with a runnable that holds this listener and reads fragment and entry from
 * it. Open folder instead runs on the calling thread and shows a new FtpFileBrowserFragment for
 * the file's parent path. The click is never reported as consumed.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

class FtpFileMenuListener implements PopupMenu.OnMenuItemClickListener {
    final FtpFileBrowserFragment fragment;
    final TrackItem entry;

    FtpFileMenuListener(FtpFileBrowserFragment _fragment, TrackItem _entry) {
        fragment = _fragment;
        entry = _entry;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            if (AppUtils.playbackBinder == null)
                return false;

            String title = item.getTitle().toString();

            if ((title.contentEquals(fragment.getString(StringResources.addToQueue))) ||
                    (title.contentEquals(fragment.getString(StringResources.play)))) {
                // Both titles go to one runnable, which tells them apart by the title passed in.
                new Thread(new FtpAddToQueueRunnable(this, title)).start();
            } else if (title.contentEquals(fragment.getString(StringResources.addToPlaylist))) {
                new Thread(new AddToPlaylistRunnable(this)).start();
            } else if (title.contentEquals(fragment.getString(StringResources.metadata))) {
                new Thread(new FtpShowMetaDataRunnable(this)).start();
            } else if (title.contentEquals(fragment.getString(StringResources.openFolder))) {
                // This sets currentPath on the current fragment, not the new one; the new
                // fragment's arguments carry only the share index.
                fragment.currentPath = StorageFileUtils.getParentPath(entry.mimeType);
                Fragment newFragment = new FtpFileBrowserFragment();
                Bundle args = new Bundle();

                args.putInt("selectedShareIndex", fragment.shareIndex);
                newFragment.setArguments(args);

                ScreenSlidePagerActivity activity = com.talridex.usbaudioplayershared.ScreenSlidePagerActivity.m_activity;
                // The activity is read from a static field; when it is null the error is logged
                // and no fragment is shown.
                if (activity == null) {
                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                    return false;
                }

                String folderName = "FTPFileBrowserFragment";
                activity.showFragment(newFragment, folderName, null, null, true);
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(fragment.getActivity(), "in showPopUpMenu SambaV2FileBrowserFragment", e, true);
        }
        return false;
    }
}
