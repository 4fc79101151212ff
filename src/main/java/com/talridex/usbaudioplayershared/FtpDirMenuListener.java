/*
 * Handles the popup menu for an FTP folder, mapping the clicked item's title to a service call on
 * the folder at entry.mimeType. The actions are party shuffle, add to playlist, add to queue, play
 * next or play. It fetches the share's FTPClient from FtpConnectionHolder once and passes it to
 * whichever call runs. Each branch catches its own exceptions and only appends to the error log;
 * anything thrown outside them shows an exception dialog.
 */
package com.talridex.usbaudioplayershared;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import org.apache.commons.net.ftp.FTPClient;

class FtpDirMenuListener implements PopupMenu.OnMenuItemClickListener {
    final FtpFileBrowserFragment fragment;
    final TrackItem entry;

    FtpDirMenuListener(FtpFileBrowserFragment _fragment, TrackItem _entry) {
        fragment = _fragment;
        entry = _entry;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            // With no playback binder the menu does nothing.
            if (AppUtils.playbackBinder == null)
                return false;

            // Fetched before the title is checked, so even a title matching no branch asks the
            // holder for a client.
            FTPClient client = FtpConnectionHolder.getInstance().getClient(fragment.share);

            String title = item.getTitle().toString();
            if (title.contentEquals(fragment.getString(StringResources.partyShuffle))) {
                try {
                    fragment.service.shuffleFtpFolder(entry.mimeType, fragment.shareIndex, false, client);
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in party showDirPopUpMenu FTP");
                }
            } else if (title.contentEquals(fragment.getString(StringResources.addToPlaylist))) {
                try {
                    // The callback is built with this listener and the client.
                    PlayListStorage.showPlayListChooser(fragment.getActivity(), fragment.service.serviceRef.get(), new PlaylistCallback(this, client));
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in playlist showDirPopUpMenu FTP");
                }
            } else if ((title.contentEquals(fragment.getString(StringResources.addToQueue))) ||
                    (title.contentEquals(fragment.getString(StringResources.playNext)))) {
                try {
                    // Play next empties the queue through clearAndSaveQueue, then calls
                    // shuffleFtpFolder with true where party shuffle passes false.
                    if (title.contentEquals(fragment.getString(StringResources.playNext))) {
                        fragment.service.clearAndSaveQueue(false);
                        fragment.service.shuffleFtpFolder(entry.mimeType, fragment.shareIndex, true, client);
                    } else {
                        String title2 = "";
                        // Add to queue and play both use addFtpFolderToQueue; only the fifth
                        // argument differs, false here and true for play.
                        fragment.service.addFtpFolderToQueue(entry.mimeType, fragment.shareIndex, false, title2, false, client);
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in 0/4 showDirPopUpMenu FTP");
                }
            } else if (title.contentEquals(fragment.getString(StringResources.play))) {
                try {
                    fragment.service.addFtpFolderToQueue(entry.mimeType, fragment.shareIndex, false, "", true, client);
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in play all showDirPopUpMenu FTP");
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(fragment.getActivity(), "in showPopUpMenu SambaFileBrowserFragment", e, true);
        }
        // Every path returns false, so the click is never reported as consumed.
        return false;
    }
}
