/*
 * Reacts to a choice in the popup menu of a file row in the SMBv2 browser. Play, add-to-queue,
 * add-to-playlist and info each start a worker thread. That thread opens the file on the browser's
 * share through SambaTrack, wraps it in a SambaV2InputStreamProvider sized by the entry's
 * end-of-file value, and attaches the provider to the item's track info. It then plays or queues
 * the track, or hands dialog work back to the UI thread. Go-to-folder runs at once: it rewrites
 * static state in SambaFileBrowserFragment2 and only then builds and shows a new browser fragment.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.view.MenuItem;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.talridex.usbplayernative.SambaV2InputStreamProvider;
import com.hierynomus.smbj.share.DiskEntry;

import java.util.ArrayList;

/**
 * Handles the file popup. Actions are told apart by comparing the item title with the menu's
 * strings.
 */
class SambaFilePopupMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    /**
     * Supplies the share (m_share), the playback service wrapper and the localized strings the
     * titles are compared with.
     */
    final SambaFileBrowserFragment2 browser;
    /**
     * Its title picks the ISO branch, its trackInfo is what gets played or queued, and its
     * mimeType field is used as the file's path on the share.
     */
    final TrackItem trackItem;

    SambaFilePopupMenuListener(final SambaFileBrowserFragment2 browser, final TrackItem trackItem) {
        this.browser = browser;
        this.trackItem = trackItem;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // Exceptions thrown inside the worker threads never reach this handler; each thread
        // catches its own.
        try {
            // Without a playback binder, every action is ignored.
            if (AppUtils.playbackBinder == null)
                return false;

            // A title that matches none of the compared strings falls through every branch, and
            // nothing happens.
            final String title = item.getTitle().toString();
            if (title.contentEquals(browser.getString(StringResources.play)) || title.contentEquals(browser.getString(StringResources.addToQueue))) {

                // The share is opened on a new thread so the UI thread never waits on it; failures
                // here are only logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The path passed to SambaTrack comes from the mimeType field, not from
                        // the title.
                        final String file = trackItem.mimeType;
                        Progress.appendVerboseLog("showFilePopUpMenu SMBv2 for " + file);

                        try {
                            // ISO images are loaded as a whole through SambaTrack, with the
                            // add-to-queue choice passed along. A queue-changed notification
                            // follows.
                            if (trackItem.title.endsWith(".iso")) {
                                MediaPlaybackService mediaPlaybackService = browser.service.serviceRef.get();
                                // Uses browse service 15, the same number every branch passes.
                                SambaTrack.loadIsoFile(mediaPlaybackService, browser.m_share, file, browser.service.getBrowseService(15), title.contentEquals(browser.getString(StringResources.addToQueue)), true);
                                browser.service.serviceRef.get().notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                            } else {
                                // The opened entry's file information gives the end-of-file size
                                // the provider is built with.
                                DiskEntry diskEntry = SambaTrack.openSmbFile(browser.m_share, file);
                                // The stream provider is given the file's end-of-file size, and
                                // the track reads its metadata through this provider.
                                SambaV2InputStreamProvider sambaStreamProvider = NativeProviderFactory.newSambaV2InputStreamProvider(diskEntry, diskEntry.getFileInformation().getStandardInformation().getEndOfFile());
                                trackItem.trackInfo.setMetaStreamProvider(sambaStreamProvider);

                                // The outer condition admitted only play and add-to-queue, so any
                                // title other than play here means add to queue.
                                if (title.contentEquals(browser.getString(StringResources.play)))
                                    browser.service.playInfo(trackItem.trackInfo, 15, true);
                                else
                                    browser.service.addQueueItem(new MediaQueue.QueueItem(trackItem.trackInfo, browser.service.getBrowseService(15)), false);
                            }
                        } catch (Exception e) {
                            Progress.logE("SMBv2 add to queue", e);
                        }
                    }
                }).start();
            } else if (title.contentEquals(browser.getString(StringResources.addToPlaylist))) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Call the functionality of the Add to playlist context menu
                        final String file = trackItem.mimeType;
                        try {
                            DiskEntry diskEntry = SambaTrack.openSmbFile(browser.m_share, file);
                            SambaV2InputStreamProvider sambaStreamProvider = NativeProviderFactory.newSambaV2InputStreamProvider(diskEntry, diskEntry.getFileInformation().getStandardInformation().getEndOfFile());
                            trackItem.trackInfo.setMetaStreamProvider(sambaStreamProvider);
                            // The playlist dialog takes a list, so the single track goes into a
                            // one-element list.
                            final ArrayList<MediaQueue.QueueItem> filesToAdd = new ArrayList<MediaQueue.QueueItem>();
                            // Metadata is filled in on this worker thread before the queue item is
                            // built. Only the playlist dialog runs on the UI thread.
                            AvCodecDecoderUtils.fillTrackInfoWithOptions(trackItem.trackInfo, sambaStreamProvider, true, false, 0, 0);
                            filesToAdd.add(new MediaQueue.QueueItem(trackItem.trackInfo, browser.service.getBrowseService(15)));

                            // The metadata work is already done, but nothing is shown if the
                            // fragment has been detached.
                            if (browser.getActivity() == null)
                                return;

                            browser.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The playback service comes from the static
                                        // ScreenSlidePagerActivity.m_activity, not from this
                                        // fragment's own service reference.
                                        PlayListStorage.askToAddToPlayList(browser.getActivity(), filesToAdd, ScreenSlidePagerActivity.m_activity.getPlaybackService(), false);
                                    } catch (Exception e) {
                                        Logger.logError("Exception in ImageDownloaderTask2 " + e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Progress.logE("SMBv2 add to playlist", e);
                        }
                    }
                }).start();
            } else if (title.contentEquals(browser.getString(StringResources.info))) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Call the functionality of the Info context menu
                        final String file = trackItem.mimeType;
                        try {
                            DiskEntry diskEntry = SambaTrack.openSmbFile(browser.m_share, file);
                            SambaV2InputStreamProvider sambaStreamProvider = NativeProviderFactory.newSambaV2InputStreamProvider(diskEntry, diskEntry.getFileInformation().getStandardInformation().getEndOfFile());
                            trackItem.trackInfo.setMetaStreamProvider(sambaStreamProvider);

                            // The activity is read once so the null check and the dialog use the
                            // same instance.
                            final Activity activity = browser.getActivity();
                            if (activity == null)
                                return;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // This branch does not call fillTrackInfoWithOptions
                                        // before the dialog, unlike the add-to-playlist branch.
                                        Progress.showMetaDataDialog(activity, new MediaQueue.QueueItem(trackItem.trackInfo, browser.service.getBrowseService(15)), null);
                                    } catch (Exception e) {
                                        Logger.logError("Exception in ImageDownloaderTask2 " + e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Unlike the other two worker branches, a failure here shows an
                            // exception dialog instead of only being logged.
                            ErrorReporter.showExceptionDialog(browser.getActivity(), "in showFilePopUpMenu SMBv2 meta", e, true);
                        }
                    }
                }).start();
            } else if (title.contentEquals(browser.getString(StringResources.goToFolder))) {
                // Set local browser directory to the parent
                SambaFileBrowserFragment2.m_currentDirectory = StorageFileUtils.getParentPath(trackItem.mimeType);
                // The saved start path gets a trailing slash. A new browser instance then opens at
                // that folder, because its constructor disables keeping the old directory.
                SambaFileBrowserFragment2.m_shareConfigs.get(SambaFileBrowserFragment2.m_currentIndex).sharePath = StorageFileUtils.getParentPath(trackItem.mimeType) + "/";

                // The constructor receives the static configs and index, whose share path was just
                // rewritten, so the new instance starts in the parent folder.
                SambaFileBrowserFragment2 fileBrowserFragment2 = new SambaFileBrowserFragment2(SambaFileBrowserFragment2.m_shareConfigs, SambaFileBrowserFragment2.m_currentIndex);

                ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
                // Both static fields have already been changed by this point, so a missing
                // activity leaves them updated even though no fragment is shown.
                if (activity == null) {
                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                    return false;
                }

                activity.showFragment(fileBrowserFragment2, "SambaV2FileBrowserFragment", null, null, true);
            }

        } catch (Exception e) {
            // Only failures in the synchronous part reach this dialog: the title lookups and the
            // whole go-to-folder branch.
            ErrorReporter.showExceptionDialog(browser.getActivity(), "in showPopUpMenu SambaV2FileBrowserFragment", e, true);
        }

        // Always returns false, whichever action ran.
        return false;
    }
}
