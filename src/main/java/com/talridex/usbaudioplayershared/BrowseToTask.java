/*
 * Lists one Dropbox folder on a worker thread and hands the sorted result to the UI. run pages
 * through the folder listing and turns subfolders and supported audio files into TrackItems. It
 * keeps a folder.jpg file as the folder's art, sorts folders and files by title separately, and
 * fills results with folders first. It then posts an UpdateListRunnable through the fragment's
 * list view, which copies results into the fragment's entries on the UI thread.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class BrowseToTask implements Runnable{
    final DropboxBrowserFragment fragment;
    final TrackItem entry;
    /**
     * Written only by run before the post to the list view; UpdateListRunnable reads it
     * afterwards.
     */
    final List<TrackItem> results;

    BrowseToTask(DropboxBrowserFragment fragment, TrackItem entry)
    {
        this.fragment = fragment;
        this.entry = entry;
        results = new ArrayList<>();
    }

    @Override
    public void run() {
        try {
            List<TrackItem> folders = new ArrayList<>();
            List<TrackItem> files = new ArrayList<>();
            com.dropbox.core.v2.files.ListFolderResult contents = null;
            com.dropbox.core.v2.files.FileMetadata folderArt = null;

            // The entry's mimeType is used as the Dropbox folder path to list.
            contents = fragment.model.getClient().files().listFolder(entry.mimeType);

            // Keeps calling listFolderContinue(contents.getCursor()) while contents.getHasMore() is true. Every response is handled
            // the same way.
            while (contents != null) {
                for (com.dropbox.core.v2.files.Metadata entry1 : contents.getEntries()) {
                    if (entry1 instanceof com.dropbox.core.v2.files.FolderMetadata) {
                        com.dropbox.core.v2.files.FolderMetadata dm = (com.dropbox.core.v2.files.FolderMetadata) entry1;
                        // Folders get an epoch date, no detail text and size 0; the true flag
                        // marks a folder, as the file branch below passes false.
                        TrackItem ti = new TrackItem(dm.getName(), "", new Date(0), true, dm.getPathDisplay(), null, 0);
                        folders.add(ti);
                    } else if (entry1 instanceof com.dropbox.core.v2.files.FileMetadata) {
                        com.dropbox.core.v2.files.FileMetadata fm = (com.dropbox.core.v2.files.FileMetadata) entry1;

                        // Non-audio files are skipped, but a file named folder.jpg in any letter
                        // case is remembered as the folder's art.
                        if (AudioFileFilter.isSupportedAudioFile(fm.getName()) == false) {
                            if (fm.getName().toLowerCase().contentEquals("folder.jpg"))
                                folderArt = fm;
                            continue;
                        }

                        // A file that is not downloadable is only logged and is still listed.
                        if (fm.getIsDownloadable() == false)
                            Logger.logError("File is not downloadable! " + fm.getName());

                        TrackItem newEntry = new TrackItem(fm.getName(), Long.toString(fm.getSize()), fm.getServerModified(), false, fm.getPathDisplay(), null, fm.getSize());
                        files.add(newEntry);
                    } else
                        Progress.appendErrorLog("Unknown metadata type " + entry1);
                }

                if (contents.getHasMore()) {
                    contents = fragment.model.getClient().files().listFolderContinue(contents.getCursor());
                } else {
                    contents = null;
                }
            }

            // Each listed file gets folderArt.getPathDisplay() in its artist field.
            if (folderArt != null) {
                for (TrackItem ti : files)
                    ti.artist = folderArt.getPathDisplay();
            }

            // Sort
            Collections.sort(folders, new NameComparator(this));
            Collections.sort(files, new NameComparatorSecond(this));
            // Folders come first, then files, each ignoring case: folders [Rock, jazz] and files
            // [b.flac, A.mp3] give jazz, Rock, A.mp3, b.flac.
            results.addAll(folders);
            results.addAll(files);

            // The post runs UpdateListRunnable on the UI thread, so the adapter's list is only
            // changed there.
            fragment.listView.post(new UpdateListRunnable(this));
        } catch (Exception e) {
            // On any failure nothing is posted and the list keeps its previous rows.
            Progress.logE("Dropbox browseTo", e);
        }
    }
}
