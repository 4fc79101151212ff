/*
 * Handles the popup menu of a file row in FileBrowserFragment, dispatching on the tapped item's
 * title. Each action picks browse service 10 when entry.isPlaying is set and service 1 otherwise.
 * Titles ending in .iso are loaded or removed as a whole image through FileQueueLoader; other
 * files work through the entry's track info. Other actions show metadata, add the file to a
 * playlist, confirm deletion, or open the file's folder. As in the folder menu, the handler
 * returns false only when no playback binder exists.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.AvCodecDecoderUtils;

import java.io.File;
import java.util.ArrayList;

class FileMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    final FileBrowserFragment fragment;
    final TrackItem entry;

    FileMenuListener(FileBrowserFragment fragment, TrackItem entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            // A missing playback binder leaves the click unhandled, and nothing is queued.
            if (AppUtils.playbackBinder == null) {
                return false;
            }

            String title = item.getTitle().toString();
            if (title.contentEquals(fragment.getString(Strings.addToQueue))) {
                // An ISO image is passed to FileQueueLoader together with a stream provider
                // created for its path. The add and remove branches differ only in the boolean
                // after the source (false here, true for removal).
                if (entry.title.endsWith(".iso")) {
                    final StreamProviderCallbacks activeSource = fragment.service.
                            getBrowseService(entry.isPlaying ? 10 : 1);
                    FileQueueLoader.loadIsoFile(fragment.service.serviceRef.get(), entry.mimeType, activeSource, false,
                            activeSource.createStreamProvider(fragment.getContext(), entry.mimeType, ""), true);

                    // Only the ISO add branch sends the queue-changed notification itself.
                    fragment.service.serviceRef.get().notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                } else
                    fragment.service.playInfo(entry.trackInfo, entry.isPlaying ? 10 : 1, true);
            } else if (title.contentEquals(fragment.getString(Strings.addToPlaylist))) {
                ArrayList<QueueItem> queueList = new ArrayList<>();

                // The provider stays null unless the entry is a SAF entry (entry.isPlaying); in
                // that case it is opened on the entry's file name.
                IStreamProvider streamProvider = null;
                if (entry.isPlaying)
                    streamProvider = fragment.service.getBrowseService(10).createStreamProvider(fragment.getContext(), entry.trackInfo.getFileName(), "");

                // If the track info cannot be filled, nothing is added and no message is shown.
                if (AvCodecDecoderUtils.fillTrackInfoWithOptions(entry.trackInfo, streamProvider, true, false, 0, 0)) {
                    queueList.add(new QueueItem(entry.trackInfo, fragment.service.getBrowseService(entry.isPlaying ? 10 : 1)));
                    if (fragment.service != null && fragment.service.getServiceRef() != null)
                        PlayListStorage.askToAddToPlayList(fragment.getActivity(), queueList,
                                fragment.service.getServiceRef().get(), false);
                }
            } else if (title.contentEquals(fragment.getString(Strings.removeFromQueue))) {
                if (entry.title.endsWith(".iso")) {
                    final StreamProviderCallbacks activeSource = fragment.service.
                            getBrowseService(entry.isPlaying ? 10 : 1);
                    FileQueueLoader.loadIsoFile(fragment.service.serviceRef.get(), entry.mimeType, activeSource, true,
                            activeSource.createStreamProvider(fragment.getContext(), entry.mimeType, ""), true);
                } else {
                    // Removal builds a fresh QueueItem from the entry's track info and source
                    // rather than looking up the queued one.
                    QueueItem item2Remove = new QueueItem(entry.trackInfo, fragment.service.getBrowseService(entry.isPlaying ? 10 : 1));
                    fragment.service.getPlaylist().removeQueueItem(fragment.service.serviceRef.get(), item2Remove);
                }
            } else if (title.compareTo(fragment.getString(Strings.delete)) == 0) {
                ErrorReporter.askYesNo(fragment.getActivity(),
                        fragment.getString(Strings.deleteFileConfirm),
                        fragment.getString(android.R.string.ok), fragment.getString(android.R.string.cancel), new FileDeleteConfirm(this));
            } else if (title.contentEquals(fragment.getString(Strings.showMetadata))) {
                // MetaDialogRefresh is handed to the dialog as its callback.
                Progress.showMetaDataDialog(fragment.getActivity(), new QueueItem(entry.trackInfo, fragment.service.getBrowseService(entry.isPlaying ? 10 : 1)), new MetaDialogRefresh(this));
            } else if (title.contentEquals(fragment.getString(Strings.goToFolder))) {
                // For SAF entries a new FileBrowserFragment opens on the file's parent folder,
                // with FolderPlaybackModel 10. Other entries browse in place to the parent path,
                // for example /sdcard/Music/a.flac to /sdcard/Music, and only when that folder
                // exists.
                if (entry.isPlaying) {
                    String folderPath = StorageFileUtils.createFileObject(fragment.getContext(), entry.mimeType, false).getParent().getPath();
                    Bundle bundle = new Bundle();
                    bundle.putString("FolderDirectory", folderPath);
                    bundle.putInt("FolderPlaybackModel", 10);
                    Fragment ft = new FileBrowserFragment();
                    ft.setArguments(bundle);
                    ScreenSlidePagerActivity.m_activity.showFragment(ft, "FileBrowserFragment", null, null, true);
                } else {
                    File parent = new File(StorageFileUtils.getParentPath(entry.mimeType));
                    if (parent.exists()) {
                        fragment.browseToPath(parent, false);
                    }
                }
            }
        } catch (Exception e1) {
            // Errors are shown in a dialog, and the click still counts as handled.
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in showFilePopUpMenu filebrowser", e1, true);
        }
        return true;
    }
}
