package com.talridex.usbaudioplayershared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lists one Dropbox folder off the UI thread. results is filled once here and then read on the UI
 * thread by UpdateListRunnable.
 */
class BrowseToTask implements Runnable{
    final DropboxBrowserFragment fragment;
    final TrackItem entry;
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
            s1.d0_2 contents = null;
            s1.j_2 folderArt = null;

            contents = fragment.model.getClient2().b().g(entry.mimeType);

            // Keeps calling i(contents.a()) while contents.c() is true. Every response is handled
            // the same way.
            while (contents != null) {
                for (s1.h0_2 entry1 : contents.b()) {
                    if (entry1 instanceof s1.m_2) {
                        s1.m_2 dm = (s1.m_2) entry1;
                        TrackItem ti = new TrackItem(dm.a(), "", new Date(0), true, dm.c(), null, 0);
                        folders.add(ti);
                    } else if (entry1 instanceof s1.j_2) {
                        s1.j_2 fm = (s1.j_2) entry1;

                        // Non-audio files are not listed. A file named folder.jpg, in any case, is
                        // kept as folder art, and the last one seen wins.
                        if (AudioFileFilter.isSupportedAudioFile(fm.a()) == false) {
                            if (fm.a().toLowerCase().contentEquals("folder.jpg"))
                                folderArt = fm;
                            continue;
                        }

                        // A file that is not downloadable is still listed; it is only logged.
                        if (fm.d() == false)
                            Logger.logError("File is not downloadable! " + fm.a());

                        TrackItem newEntry = new TrackItem(fm.a(), Long.toString(fm.f()), fm.e(), false, fm.c(), null, fm.f());
                        files.add(newEntry);
                    } else
                        Progress.appendErrorLog("Unknown metadata type " + entry1);
                }

                if (contents.c()) {
                    contents = fragment.model.getClient2().b().i(contents.a());
                } else {
                    contents = null;
                }
            }

            // Each listed file gets folderArt.c() in its artist field.
            if (folderArt != null) {
                for (TrackItem ti : files)
                    ti.artist = folderArt.c();
            }

            // Sort
            Collections.sort(folders, new NameComparator(this));
            Collections.sort(files, new NameComparatorSecond(this));
            results.addAll(folders);
            results.addAll(files);

            // post applies the result on the UI thread; listView must already exist when this
            // runs.
            fragment.listView.post(new UpdateListRunnable(this));
        } catch (Exception e) {
            Progress.logE("Dropbox browseTo", e);
        }
    }
}
