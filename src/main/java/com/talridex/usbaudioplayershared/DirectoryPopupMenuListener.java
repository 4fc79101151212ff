/*
 * Handles taps on the popup menu that a folder row opens in the SMB browser. It matches the tapped
 * item's title against the localized menu strings and forwards the action to the playback service,
 * passing the fragment's share and the folder's path. The fragment and the row's TrackItem are
 * fixed at construction. Every path returns false, and failures are logged rather than rethrown.
 */
package com.talridex.usbaudioplayershared;

import android.view.MenuItem;

class DirectoryPopupMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    final SambaFileBrowserFragment2 browser;
    final TrackItem trackItem;

    DirectoryPopupMenuListener(final SambaFileBrowserFragment2 browser, final TrackItem trackItem) {
        this.browser = browser;
        this.trackItem = trackItem;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            // Returns before browser.service is touched whenever AppUtils.playbackBinder is unset,
            // so nothing happens for any item.
            if (AppUtils.playbackBinder == null)
                return false;

            // Items are matched by title because showDirectoryMenu adds them as plain strings
            // without ids, so the strings here and there must stay in step.
            final String title = item.getTitle().toString();
            // Party plays the whole folder through shuffleSambaV2Folder with the flag false. "Play
            // folder now" uses the same call with true, after turning buffering off.
            if (title.contentEquals(browser.getString(StringResources.party))) {
                try {
                    browser.service.shuffleSambaV2Folder(browser.m_share, trackItem.mimeType, SambaFileBrowserFragment2.m_currentIndex, false);
                } catch (Exception exc) {
                    Progress.appendErrorLog("Exception in party showDirPopUpMenu samba");
                }
            } else if (title.contentEquals(browser.getString(StringResources.addToPlaylist))) {
                try {
                    // The folder is added only once the user picks a playlist name in the chooser;
                    // this catch covers opening the chooser, not work done later in the callback.
                    PlayListStorage.showPlayListChooser(browser.getActivity(), browser.service.serviceRef.get(), new StringListener() {
                        @Override
                        public void accept(String playListName) {
                            browser.service.addSambaV2FolderToQueue(browser.m_share, trackItem.mimeType, true, playListName, false);
                        }
                    });

                } catch (Exception exc) {
                    Progress.appendErrorLog("Exception in playlist showDirPopUpMenu sambaV2");
                }
            } else if (title.contentEquals(browser.getString(StringResources.play)) || title.contentEquals(browser.getString(StringResources.playFolderNow))) {
                try {
                    if (title.contentEquals(browser.getString(StringResources.playFolderNow))) {
                        browser.service.clearAndSaveQueue(false);
                        browser.service.shuffleSambaV2Folder(browser.m_share, trackItem.mimeType, SambaFileBrowserFragment2.m_currentIndex, true);
                    } else
                        browser.service.addSambaV2FolderToQueue(browser.m_share, trackItem.mimeType, false, "", false);
                } catch (Exception exc) {
                    Progress.appendErrorLog("Exception in 0/4 showDirPopUpMenu samba");
                }
            } else if (title.contentEquals(browser.getString(StringResources.addToQueue))) {
                try {
                    // Add to queue makes the same call as Play and differs only in the last
                    // argument, which is true here.
                    browser.service.addSambaV2FolderToQueue(browser.m_share, trackItem.mimeType, false, "", true);
                } catch (Exception exc) {
                    Progress.appendErrorLog("Exception in play all showDirPopUpMenu samba");
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(browser.getActivity(), "in showPopUpMenu SambaFileBrowserFragment", e, true);
        }

        return false;
    }
}
