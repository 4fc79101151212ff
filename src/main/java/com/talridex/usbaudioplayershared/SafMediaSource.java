/*
 * Serves audio stored behind Storage Access Framework document URIs: it opens them as input
 * streams or raw file descriptors for the native decoder, walks document trees into sorted file
 * lists, and turns those lists into queue items whose metadata is read through IStreamProvider. On
 * API 30 and up, every descriptor open first tries the file's MediaStore URI and falls back to the
 * document URI. File extensions whose lookup threw are remembered in a static set shared by all
 * instances and by the static descriptor opener. Background work runs in AsyncTasks and plain
 * threads and hands results to the playback service: queueing a folder, filling and playing a
 * selection, expanding a cue sheet into per-track offsets, and jumping to the neighbouring folder
 * for next or previous album. Folder order comes from sortIfOrdered, which uses disc and track
 * numbers when they form a usable sequence and otherwise leaves name sorting to the caller.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Paths handled here are content URI strings read with Uri.parse. The service assigned in the
 * constructor supplies the content resolver, browse-service lookups, the metadata encoding and the
 * queue.
 */
public class SafMediaSource extends AbstractMediaSource implements StreamProviderCallbacks {
    public SafMediaSource(MediaPlaybackService _service)
    {
        service = _service;

        // The set is static, so only the first construction finds it empty and seeds it. Later
        // instances leave it as it is, including extensions added at runtime. Files with these
        // four extensions never get a MediaStore lookup in createStreamProvider or
        // openMediaFileDescriptor.
        synchronized (mediaUriUnsupported) {
            if (mediaUriUnsupported.size() == 0) {
                mediaUriUnsupported.add("cue");
                mediaUriUnsupported.add("iso");
                mediaUriUnsupported.add("m3u");
                mediaUriUnsupported.add("m3u8");
            }
        }
    }

    static String stripChildrenSuffix(String path) {
        if (path.endsWith("/children"))
            return path.substring(0, path.length() - "/children".length());
        else
            return path;
    }

    @Override
    public void openFileStream( String path, final StreamCallback callback) {
        try {
            InputStream is = null;

            // Gives the callback the stream returned by the content resolver. Any exception leads
            // to onStreamReady(null), so callers must handle a null stream and close a real one
            // themselves.
            Uri uri = Uri.parse(path);
            is = service.getContentResolver().openInputStream(uri);
            callback.onStreamReady(is);
        } catch (Exception ex) {
            Progress.logE("getInputStream SAF HEE: " + path, ex);
            callback.onStreamReady(null);
        }
    }

    @Override
    public FileEntry getFileEntry(String path,  boolean isDirectory) {
        // Wraps the path in a SafFileEntry bound to the service. The directory flag is passed
        // through as given and is not checked against the document.
        return new SafFileEntry(service, path, isDirectory);
    }

    @Override
    public boolean isConnected() {
        // Reports connected unconditionally.
        return true;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void playNextAlbum(ESDTrackInfo trackInfo) {
        // Both album jumps delegate to playAdjacentFile, which searches on its own thread and then
        // replaces the queue.
        playAdjacentFile(trackInfo, true);
    }

    @Override
    public void playPreviousAlbum(ESDTrackInfo trackInfo) {
        playAdjacentFile(trackInfo, false);
    }

    @Override
    public int getModelNr() {
        // The tasks below ask the service for getBrowseService(10) and cast the result to
        // SafMediaSource, so that lookup is expected to return a source of this class.
        return 10;
    }

    @Override
    public IStreamProvider createStreamProvider(Context context, String fileName, String suffix) {
        try {
            Uri uri = Uri.parse(fileName);

            int sdkInt = Build.VERSION.SDK_INT;
            // From API 30, MediaStore.getMediaUri can map a document URI to a media URI. That
            // mapping is tried first unless the file's extension is in the skip set.
            if (sdkInt >= 30) {
                boolean supported;
                synchronized (mediaUriUnsupported) {
                    // The extension is lowercased so "FLAC" and "flac" share one entry. The set is
                    // read under its own lock because other threads and the static method may add
                    // to it at the same time.
                    supported = !mediaUriUnsupported.contains(AppUtils.getFileExtension(fileName).toLowerCase());
                }
                if (supported) {
                    try {
                        // When getMediaUri returns null, this only logs and then falls through to
                        // opening the document URI below.
                        Uri ressourceUri = MediaStore.getMediaUri(context, uri);

                        if (ressourceUri != null) {
                            ParcelFileDescriptor pfdIn = service.getContentResolver().openFileDescriptor(ressourceUri, "r");
                            if (pfdIn != null)
                                return NativeProviderFactory.newFileStreamProvider(pfdIn.detachFd());
                        } else
                            Logger.logVerbose("No media uri for " + fileName);

                    } catch (Exception ex) {
                        // A throwing lookup marks the whole extension. Every later file with that
                        // extension goes straight to the fallback for as long as the class stays
                        // loaded.
                        synchronized (mediaUriUnsupported) {
                            mediaUriUnsupported.add(AppUtils.getFileExtension(fileName).toLowerCase());
                        }
                    }
                }
            }

            // Fallback: opens the document URI itself. It is also reached when the media URI was
            // missing or opened to null.
            ParcelFileDescriptor pfdIn = service.getContentResolver().openFileDescriptor(uri, "r");
            if (pfdIn != null)
                return NativeProviderFactory.newFileStreamProvider(pfdIn.detachFd());
        } catch (Exception ex) {
            // Failures are logged and end in a null return rather than a thrown exception.
            Progress.logE("getMetaStreamProvider SAFPM " + fileName, ex);
        }

        return null;
    }

    // Extensions for which no media store uri is looked up
    static HashSet<String> mediaUriUnsupported = new HashSet<String>();
    /**
     * Static counterpart of createStreamProvider that returns a raw fd, which the caller owns and
     * must close, or -1. The media URI comes from calling the MediaStore provider's
     * "get_media_uri" method through the given client, with the document URI put into extras under
     * "uri"; extras is changed in place. Being static synchronized, concurrent callers run one at
     * a time on the class lock.
     */
    public static synchronized int openMediaFileDescriptor(Context context, String fileName, Bundle extras, ContentProviderClient contentProviderClient) {
        try {
            Uri uri = Uri.parse(fileName);

            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= 30) {
                // Try to open the file through its media store uri first
                boolean supported;
                synchronized (mediaUriUnsupported) {
                    supported = !mediaUriUnsupported.contains(AppUtils.getFileExtension(fileName).toLowerCase());
                }
                if (supported) {
                    try {
                        extras.putParcelable("uri", uri);
                        // Any exception in this block puts the extension into the skip set and
                        // falls back to the document URI. That includes a null client or a null
                        // returned bundle.
                        Bundle bundle = contentProviderClient.call("get_media_uri", null, extras);

                        Uri ressourceUri = bundle.getParcelable("uri");
                        if (ressourceUri != null) {
                            ParcelFileDescriptor pfdIn = context.getContentResolver().openFileDescriptor(ressourceUri, "r");
                            if (pfdIn != null)
                                return pfdIn.detachFd();
                        } else
                            Logger.logVerbose("No media uri for " + fileName);

                    } catch (Exception ex) {
                        synchronized (mediaUriUnsupported) {
                            mediaUriUnsupported.add(AppUtils.getFileExtension(fileName).toLowerCase());
                        }
                    }
                }
            }

            // Fallback open of the document URI. -1 is returned only when this also yields nothing
            // or throws.
            ParcelFileDescriptor pfdIn = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfdIn != null)
                return pfdIn.detachFd();
        } catch (Exception ex) {
            Progress.logE("getMetaStreamProvider getFD " + fileName, ex);
        }

        return -1;
    }

    @Override
    public void openTrackAsync(final ESDTrackInfo trackInfo, final StreamCallback2 streamCallback) {
        // Starts a new thread per request, so the caller is never blocked. The callback runs on
        // that worker thread: onStreamReady with the provider, or onComplete when no provider
        // could be opened or an exception occurred.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IStreamProvider retriever = createStreamProvider(service, trackInfo.getFileName(), "");

                    if (retriever != null)
                        streamCallback.onStreamReady(trackInfo.getFileName(), retriever);
                    else
                        streamCallback.onComplete();
                } catch (Exception ex) {
                    Progress.logE("openAsync SAFPM", ex);
                    streamCallback.onComplete();
                }
            }
        }).start();
    }

    /**
     * Collects every supported audio file below each selected folder and reads each file's
     * metadata. It groups the tracks by parent folder in first-seen order, sorts each group by
     * track number and concatenates the groups. The result reaches the callback on the UI thread,
     * or null after an error.
     */
    public static class FetchFolderTracksTask extends AsyncTask<Void, Integer, ArrayList<MediaQueue.QueueItem>> {
        /**
         * Accumulates the document URIs of all selected items, filled by collectAudioFiles during
         * doInBackground.
         */
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<TrackItem> items;
        ResultCallback<MediaQueue.QueueItem> callback;
        MediaPlaybackService service;

        FetchFolderTracksTask(ArrayList<TrackItem> list, ResultCallback<MediaQueue.QueueItem> resultCallback, MediaPlaybackService service)  {
            items = list;
            callback = resultCallback;
            this.service = service;
        }

        @Override
        protected ArrayList<MediaQueue.QueueItem> doInBackground(Void... params) {
            try {
                // Null entries in the selection are skipped. searchKey is passed as the document
                // id and artworkUri as the tree URI that collectAudioFiles lists from.
                for (TrackItem item : items) {
                    if (item != null) {
                        collectAudioFiles(service, paths, item.searchKey, item.artworkUri, true);
                    }
                }

                // The progress maximum is the file count, matching the index p that is published
                // for each file.
                Progress.setProgressMax(paths.size());

                ArrayList<String> trackUris = new ArrayList<String>();
                ArrayList<ArrayList<MediaQueue.QueueItem>> currentAlbumsTracks = new ArrayList<ArrayList<MediaQueue.QueueItem>>();
                for (int p = 0; p < paths.size(); p++) {
                    ESDTrackInfo track = ESDTrackInfo.getNewESDTrackInfo();
                    // The title is the final name taken from the URI's last path segment. It
                    // stands until metadata from the file overrides it.
                    String title = StorageFileUtils.getNameFromPath(Uri.parse(paths.get(p)).getLastPathSegment());
                    track.setTitle(title);

                    track.setFileName(paths.get(p));
                    // The provider stays attached to the track as its meta stream provider, so it
                    // is not deleted here.
                    IStreamProvider streamProvider = ((SafMediaSource) service.getBrowseService(10)).createStreamProvider(service, track.getFileName(), "");
                    if (streamProvider != null) {
                        track.setMetaStreamProvider(streamProvider);
                        // The fill result is not checked, so a file whose metadata cannot be read
                        // is still queued under its file-name title.
                        AvCodecDecoderUtils.fillTrackInfoWithOptions(track, streamProvider, true, false, 0, 0);
                    }

                    // Tracks are grouped by parent path with a linear search over the folders seen
                    // so far. For example, files a/1, b/1, a/2 give the groups [a/1, a/2] and
                    // [b/1], in the order the folders first appear.
                    String uri = StorageFileUtils.getParentPath(track.getFileName());
                    int folderIndex = -1;
                    for (int s = 0; s < trackUris.size() && folderIndex < 0; s++) {
                        if (trackUris.get(s).contentEquals(uri))
                            folderIndex = s;
                    }

                    if (folderIndex < 0) {
                        trackUris.add(uri);
                        currentAlbumsTracks.add(new ArrayList<MediaQueue.QueueItem>());
                        folderIndex = trackUris.size() - 1;
                    }
                    currentAlbumsTracks.get(folderIndex).add(new MediaQueue.QueueItem(track, service.getBrowseService(10)));

                    publishProgress(p);
                }


                // Each folder group is sorted on its own, so track numbers from different folders
                // never interleave.
                for (int s = 0; s < currentAlbumsTracks.size(); s++) {
                    ArrayList<MediaQueue.QueueItem> tracks = currentAlbumsTracks.get(s);
                    FileQueueLoader.sortByTrackNumber(tracks);
                }

                // Create queue of sorted tracks per folder
                ArrayList<MediaQueue.QueueItem> currentTracks = new ArrayList<MediaQueue.QueueItem>();
                for (int s = 0; s < currentAlbumsTracks.size(); s++) {
                    ArrayList<MediaQueue.QueueItem> tracks = currentAlbumsTracks.get(s);
                    currentTracks.addAll(tracks);
                }

                return currentTracks;

            } catch (OutOfMemoryError ex) {
                Progress.appendErrorLog("OutOfMemoryError in FetchFolderContentsTaskSAF");
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background FetchFolderContentsTaskSAF", ex, true);
            }
            return null;
        }
        @Override
        protected void onPostExecute(ArrayList<MediaQueue.QueueItem> result) {
            try {
                // Closes the window opened in onPreExecute, then delivers the list, which may be
                // null.
                Progress.closeProgressWindow();
                callback.onResult(result);
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post FetchFolderContentsTaskSAF", ex, true);
            }
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // progress[0] is the file index p published in doInBackground.
            Progress.updateProgressValue(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground: it requests a garbage collection and
            // opens the progress window that onPostExecute closes.
            System.gc();
            Progress.openProgressWindow("Adding songs");
        }
    }

    /**
     * Does the same recursive collection as FetchFolderTracksTask but without metadata or
     * progress, so the callback receives only document URI strings. The service is held weakly.
     * paths is delivered even after an error, holding whatever was collected up to that point.
     */
    public static class FetchFolderUrisTask extends AsyncTask<Void, Integer, Void> {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<TrackItem> items;
        ResultCallback<String> callback;
        WeakReference<MediaPlaybackService> serviceRef;

        FetchFolderUrisTask(ArrayList<TrackItem> list, ResultCallback<String> resultCallback, MediaPlaybackService service)  {
            items = list;
            callback = resultCallback;
            serviceRef = new WeakReference<>(service);
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (TrackItem item : items) {
                    if (item != null)
                        collectAudioFiles(serviceRef.get(), paths, item.searchKey, item.artworkUri, true);
                }
            } catch (OutOfMemoryError ex) {
                Progress.appendErrorLog("OutOfMemoryError in FetchFolderContentsTaskSAF2");
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background FetchFolderContentsTaskSAF2", ex, true);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            try {
                // Delivers the paths list itself, on the UI thread.
                callback.onResult(paths);
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post FetchFolderContentsTaskSAF2", ex, true);
            }
        }
    }

    /**
     * Turns a selection of TrackItems into queue items and starts playback at targetPath. Only a
     * window of at most 15 items, starting at the target, gets its metadata read here. The rest
     * are queued with a file-name title and handed to TrackInfoFillThread for filling in the
     * background.
     */
    public static class FillAndPlayTask extends AsyncTask<Void, Integer, ArrayList<MediaQueue.QueueItem>> {
        /**
         * Position of the target in the returned list. It stays 0 if the target is never reached
         * inside the window.
         */
        int resultIndex = 0;
        ArrayList<TrackItem> items;
        String targetPath;
        @SuppressLint("StaticFieldLeak")
        MediaPlaybackService service;

        FillAndPlayTask(ArrayList<TrackItem> list, String _targetPath, MediaPlaybackService service)  {
            items = list;
            targetPath = _targetPath;
            this.service = service;
        }

        @Override
        protected ArrayList<MediaQueue.QueueItem> doInBackground(Void... params) {
            try {
                Progress.setProgressMax(items.size());

                ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();
                ArrayList<MediaQueue.QueueItem> tracksForBackgroundProcessing = new ArrayList<>();

                long t1 = System.currentTimeMillis();
                // Source given to tracks queued for background filling; tracks filled here get
                // getBrowseService(10) instead.
                StreamProviderCallbacks browseItem = service.getBrowseService(1);

                int nStartRelevant = 0;
                int nEndRelevant = items.size();

                // Only the tracks around the target are filled right away
                if (items.size() > 15) {
                    // With 40 items and the target at index 22, nStartRelevant is 22 and
                    // nEndRelevant is 37, so items 22 to 36 are filled now. If the target is not
                    // found, the window stays at items 0 to 14. With 15 or fewer items, every item
                    // is inside the window.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).filePath.contentEquals(targetPath)) {
                            nStartRelevant = i;
                            break;
                        }
                    }
                    nEndRelevant = nStartRelevant + 15;
                }

                // The encoding is used only to URL-decode file names for placeholder titles; for
                // example, "My%20Song" becomes "My Song".
                String metaDataEncoding = service.getMetaDataEncoding();
                if (metaDataEncoding == null || metaDataEncoding.length() == 0)
                    metaDataEncoding = "UTF8"; // default to UTF8

                int index = 0;
                for (int i = 0; i < items.size(); i++) {
                    TrackItem item = items.get(i);
                    // Items flagged isLocal are skipped entirely and never reach the returned
                    // list.
                    if (!item.isLocal) {
                        String fileNameLC = item.filePath.toLowerCase();
                        // Cue sheets, ISO images and m3u/m3u8 playlists are not queued; the check
                        // is case-insensitive.
                        if (fileNameLC.endsWith(".cue") || fileNameLC.endsWith(".iso") || fileNameLC.endsWith(".m3u") || fileNameLC.endsWith(".m3u8"))
                            continue;

                        ESDTrackInfo trackInfo = item.trackInfo;
                        // A newly created track info is stored back into the item, so a later run
                        // reuses it along with its getDetailsFilled state.
                        if (trackInfo == null)
                            trackInfo = item.trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                        trackInfo.setFileName(item.filePath);
                        if (i >= nStartRelevant && i < nEndRelevant) {
                            if (!trackInfo.getDetailsFilled()) {
                                // Let's try to use a retriever we already loaded
                                IStreamProvider retriever = trackInfo.getMetaStreamProvider();
                                if (retriever == null) {
                                    retriever = ((SafMediaSource) service.getBrowseService(10)).createStreamProvider(service, trackInfo.getFileName(), "");
                                }

                                // Only tracks whose metadata fill succeeds are queued from inside
                                // the window. Tracks already marked filled are queued without
                                // reading again.
                                if (AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, retriever, true, false, 0, 0))
                                    tracks.add(new MediaQueue.QueueItem(trackInfo, service.getBrowseService(10)));

                                // Now close the retriever
                                if (retriever != null)
                                    NativeProviderFactory.deleteIStreamProvider(retriever);
                            } else {
                                tracks.add(new MediaQueue.QueueItem(trackInfo, service.getBrowseService(10)));
                            }

                            // index holds tracks.size() from before this item, so it equals the
                            // target's position when the target was added.
                            if (item.filePath.contentEquals(targetPath))
                                resultIndex = index;
                        }
                        else {
                            // Use the file name as title until the details are filled in the background
                            if (!trackInfo.getDetailsFilled()) {
                                // Placeholder title: the file name without path or extension,
                                // URL-decoded with the metadata encoding.
                                String def = AppUtils.stripFileExtension(StorageFileUtils.getNameFromPath(item.filePath));
                                String decoded = URLDecoder.decode(def, metaDataEncoding);
                                item.trackInfo.setTitle(decoded);

                                tracks.add(new MediaQueue.QueueItem(item.trackInfo, browseItem));

                                // The same QueueItem object goes into both lists, so the
                                // background fill updates the entry that is already in the queue.
                                tracksForBackgroundProcessing.add(tracks.get(tracks.size()-1));
                            } else
                                tracks.add(new MediaQueue.QueueItem(trackInfo, service.getBrowseService(10)));
                        }

                        // Refreshed after each item that was not skipped by a continue, so it
                        // equals the count of queued tracks.
                        index = tracks.size();

                        // Progress is published every 50 items (0, 50, 100 and so on), and only
                        // for items that reach this point.
                        if (i % 50 == 0) {
                            publishProgress(i);
                        }
                    }
                }

                long t2 = System.currentTimeMillis();
                Logger.logVerbose("SAF Done in " + (t2 - t1) + " millis, m_tracksForBackgroundProcessing.size() = " + tracksForBackgroundProcessing.size());

                // The message is only sent when something still needs filling. offer does not wait
                // for the fill, so the list is returned at once.
                if (tracksForBackgroundProcessing.size() > 0) {
                    TrackInfoFillThread.FillMessage msg = new TrackInfoFillThread.FillMessage();
                    msg.type = TrackInfoFillThread.MessageType.MESSAGE_TYPE_FILL;
                    msg.tracks = tracksForBackgroundProcessing;
                    service.getTransportHandler().messageQueue.offer(msg);
                }
                return tracks;

            } catch (OutOfMemoryError ex) {
                com.talridex.usbaudioplayershared.Progress.appendErrorLog("OutOfMemoryError in FillAndPlayTaskSAF");
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background FillAndPlayTaskSAF", ex, true);
            }
            return null;
        }
        @Override
        protected void onPostExecute(ArrayList<MediaQueue.QueueItem> result) {
            try {
                Progress.closeProgressWindow();

                // Playback starts only for a non-empty list. A null result after an error just
                // closes the progress window.
                if (result != null && result.size() > 0) {
                    if (resultIndex >= 0)
                        service.playListAt(result, resultIndex);

                    if (ScreenSlidePagerActivity.m_activity != null) {
                        // Show the current track when possible
                        if (TrackListAdapter.isDisplayCurrentTrackAfterSelection(ScreenSlidePagerActivity.m_activity)) {
                            View bottomSheet = ScreenSlidePagerActivity.m_activity.findViewById(R.id.standard_bottom_sheet);
                            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                    // Listeners hear of a queue change only when a list was played.
                    service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                }

            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post FillAndPlayTaskSAF", ex, true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Progress.updateProgressValue(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            Progress.openProgressWindow("Adding songs");
        }
    }

    /**
     * Appends a queue item for each path whose metadata can be read, skipping cue, ISO and
     * playlist files, then sorts the whole list. Sorting is by disc and track when sortIfOrdered
     * accepts the numbers, otherwise by file name via TrackNameComparator. Returns the first
     * track's file name, or "" when the list is empty. The providers stay attached to their
     * tracks.
     */
    String buildTracksFromPaths(ArrayList<String> paths, ArrayList<MediaQueue.QueueItem> tracks)
    {
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).toLowerCase().endsWith(".cue") || paths.get(i).toLowerCase().endsWith(".iso") || AppUtils.isPlaylistFile(paths.get(i)))
                continue;

            ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
            trackInfo.setTitle(StorageFileUtils.getNameFromPath(Uri.parse(paths.get(i)).getLastPathSegment()));
            trackInfo.setFileName(paths.get(i));

            // Read meta data
            IStreamProvider provider = createStreamProvider(service, paths.get(i), "");
            if (provider != null) {
                trackInfo.setMetaStreamProvider(provider);
                if (AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, provider, true, false, 0, 0))
                    tracks.add(new MediaQueue.QueueItem(trackInfo, SafMediaSource.this));
            }
        }

        if (tracks.size() > 0) {
            if (!sortIfOrdered(tracks))
                Collections.sort(tracks, new FileQueueLoader.TrackNameComparator(false));

            return tracks.get(0).trackInfo.getFileName();
        }
        else
            return "";
    }

    /**
     * Recursive search for the next playable folder relative to path. It fills tracks with that
     * folder's items and returns the first file name, or "" when the walk runs out. folder=false
     * starts from a file; folder=true with next=false enters a folder; folder=true with next=true
     * moves to the following sibling folder or climbs a level. tracks is only filled immediately
     * before a successful return.
     */
    String findNextFile(String path, boolean folder, boolean next, ArrayList<MediaQueue.QueueItem> tracks)
    {
        if (path != null) {
            ArrayList<String> folders = new ArrayList<String>();
            ArrayList<String> files = new ArrayList<String>();

            // From a file: if the parent folder has subfolders, the search enters the first of
            // them. Otherwise it continues from the parent's next sibling.
            if (!folder) {
                SafFileEntry file = new SafFileEntry(service, path, folder);
                FileEntry parent = file.getParent();

                collectFolderEntries(parent, folders, files);
                if (folders.size() > 0) {
                    String nextFolder = folders.get(0);
                    return findNextFile(nextFolder, true, false, tracks);
                } else {
                    return findNextFile(parent.getPath(), true, true, tracks);
                }
            } else {
                // Entering a folder: its own files are tried first. Only when none yields a track
                // does the search go into the first subfolder, or move on through the parent when
                // there are no subfolders.
                if (!next) {
                    SafFileEntry file = new SafFileEntry(service, path, folder);
                    collectFolderEntries(file, folders, files);

                    if (files.size() > 0) {
                        for (int i = 0; i < files.size(); i++) {
                            if (files.get(i).toLowerCase().endsWith(".cue") || files.get(i).toLowerCase().endsWith(".iso") || AppUtils.isPlaylistFile(files.get(i)))
                                continue;

                            ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                            trackInfo.setFileName(files.get(i));
                            trackInfo.setTitle(StorageFileUtils.getNameFromPath(Uri.parse(files.get(i)).getLastPathSegment()));

                            // Read meta data
                            IStreamProvider provider = createStreamProvider(service, files.get(i), "");
                            if (provider != null) {
                                trackInfo.setMetaStreamProvider(provider);
                                if (AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, provider, true, false, 0, 0))
                                    tracks.add(new MediaQueue.QueueItem(trackInfo, SafMediaSource.this));
                            }
                        }

                        // Sorts by disc and track when that order is usable, else by name, and
                        // returns the first file as the start point.
                        if (tracks.size() > 0) {
                            if (!sortIfOrdered(tracks))
                                Collections.sort(tracks, new FileQueueLoader.TrackNameComparator(false));

                            return tracks.get(0).trackInfo.getFileName();
                        }
                    }

                    if (folders.size() > 0) {
                        return findNextFile(folders.get(0), true, false, tracks);
                    } else {
                        // No subfolders: the sibling step runs on the parent path, so the search
                        // continues after this folder's parent.
                        String parent = StorageFileUtils.getParentPath(path);
                        return findNextFile(parent, true, true, tracks);
                    }
                } else // Find the next folder
                {
                    // Sibling step: lists the parent's subfolders in case-insensitive order and
                    // takes the one after path; after the last one, the step repeats a level up.
                    // If path is not among them, the loop ends and "" is returned.
                    SafFileEntry file = new SafFileEntry(service, path, folder);
                    FileEntry parent = file.getParent();

                    collectFolderEntries(parent, folders, files);
                    for (int i = 0; i < folders.size(); i++) {
                        String nextFolderLC = folders.get(i);
                        // Exact string match, so path must have the same form as the paths that
                        // listFiltered returns.
                        if (nextFolderLC.contentEquals(path)) {
                            if (i < folders.size() - 1) {
                                String nextFolder = folders.get(i + 1);
                                return findNextFile(nextFolder, true, false, tracks);
                            } else {
                                return findNextFile(StorageFileUtils.getParentPath(path), true, true, tracks);
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Walks backwards, mirroring findNextFile. It enters the last subfolder first and uses a
     * folder's own files only when it has no subfolders. The flags and the tracks/"" result work
     * as in findNextFile.
     */
    String findPreviousFile(String path, boolean folder, boolean next, ArrayList<MediaQueue.QueueItem> tracks)
    {
        if (path != null) {
            ArrayList<String> folders = new ArrayList<String>();
            ArrayList<String> files = new ArrayList<String>();

            if (!folder) {
                // Just going up
                String parent = StorageFileUtils.getParentPath(path);
                // A file first moves to its parent in sibling mode, so the search begins from the
                // folder before the current one.
                return findPreviousFile(parent, true, true, tracks);
            }
            else
            {
                if (!next) {
                    SafFileEntry file = new SafFileEntry(service, path, folder);
                    collectFolderEntries(file, folders, files);
                    // Subfolders take precedence here: the last one is entered and this folder's
                    // own files are ignored.
                    if (folders.size() > 0) {
                        return findPreviousFile(folders.get(folders.size() - 1), true, false, tracks);
                    } else if (files.size() > 0) {
                        String prevFile = buildTracksFromPaths(files, tracks);
                        if (prevFile.length() > 0)
                            return prevFile;
                    }
                    // Neither subfolders nor usable files: the search looks at the sibling before
                    // this folder.
                    String parent = StorageFileUtils.getParentPath(path);
                    return findPreviousFile(parent, true, true, tracks);
                } else {
                    SafFileEntry file = new SafFileEntry(service, path, folder);
                    FileEntry parent = file.getParent();

                    collectFolderEntries(parent, folders, files);
                    for (int i = 0; i < folders.size(); i++) {
                        if (folders.get(i).contentEquals(path)) {
                            if (i > 0) {
                                // Not the first subfolder: the previous sibling is entered, where
                                // its last subfolder is preferred again.
                                return findPreviousFile(folders.get(i - 1), true, false, tracks);
                            } else {
                                // path is the first subfolder, so the parent's own files are
                                // tried. Failing that, the search climbs another level.
                                if (files.size() > 0) {
                                    String prevFile = buildTracksFromPaths(files, tracks);
                                    if (prevFile.length() > 0)
                                        return prevFile;
                                }

                                return findPreviousFile(StorageFileUtils.getParentPath(path), true, true, tracks);
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Depth-first walk of the document tree under docId. Each level lists its children with one
     * query on the child-documents URI and records subfolder ids and matching file URIs. It sorts
     * both, recurses into every subfolder, and only then appends this level's files. A folder
     * holding song.flac and a subfolder A with x.flac yields [A/x.flac URI, song.flac URI].
     * Nothing happens when the tree URI or docId is null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void collectAudioFiles(Context context, ArrayList<String> allFiles, String docId, Uri artworkUri, boolean onlySupportedAudioFiles) {
        ArrayList<String> files = new ArrayList<String>();
        ArrayList<String> folders = new ArrayList<String>();

        if (artworkUri != null && docId != null) {
            Uri docUri = DocumentsContract.buildChildDocumentsUriUsingTree(artworkUri, docId);

            ContentResolver resolver = context.getContentResolver();
            Cursor metadata = resolver.query(
                    docUri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_SIZE},
                            null, null, null);

            if (metadata == null) {
                if (metadata != null)
                    metadata.close();
                return;
            }

            try {
                while (metadata.moveToNext()) {
                    String current = metadata.getString(0);
                    String fileName = metadata.getString(1);
                    // A row with a null display name throws here. The catch below logs it, and
                    // this folder and its subfolders then add nothing.
                    String lowercaseFileName = fileName.toLowerCase();

                    boolean isOk;

                    // The flag picks the filter: AudioFileFilter when true, AudioFileFilter2
                    // otherwise.
                    if (onlySupportedAudioFiles) {
                        isOk = AudioFileFilter.isSupportedAudioFile(lowercaseFileName);
                    }
                    else {
                        isOk = AudioFileFilter2.isPlayableName(lowercaseFileName);
                    }

                    // continue tree walk as long as needed
                    if ("vnd.android.document/directory".equals(metadata.getString(2))) {
                        // Directories are recorded by document id whether or not their names pass
                        // the filter.
                        folders.add(current);
                    } else {
                        if (isOk) {
                            // Cue sheets, playlists and ISO images are not collected here
                            if (!lowercaseFileName.endsWith(".cue") && !AppUtils.isPlaylistFile(fileName) && !lowercaseFileName.endsWith(".iso")) {
                                // Files are stored as full document URIs built from the tree URI,
                                // not as bare ids.
                                Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(artworkUri, current);
                                files.add(fileUri.toString());
                            }
                        }
                    }
                }

                // Folders are ordered by document id and files by URI string, both case-sensitive.
                Collections.sort(folders);
                Collections.sort(files);

                // Subfolders are recursed before this level's files are added, so deeper files
                // come before their parent's own files.
                for(int i=0; i < folders.size(); i++)
                    collectAudioFiles(context, allFiles, folders.get(i), artworkUri, onlySupportedAudioFiles);

                allFiles.addAll(files);
            } catch (Exception ex) {
                Progress.logE("SAF addAudioFiles", ex);
            } finally {
                // The cursor is closed on every path out of the try.
                metadata.close();
            }
        }
    }

    /**
     * Clears allFiles, then fills it from the tree, passing the "IncludeFiles" preference (default
     * false) as the onlySupportedAudioFiles flag. Errors are shown in a dialog and leave allFiles
     * holding whatever was collected.
     */
    private void collectFilesFromTree(Context context, String docId, Uri artworkUri, ArrayList<String> allFiles) {
        try {
            allFiles.clear();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean includeNonAudioFiles = sp.getBoolean("IncludeFiles", false);

            collectAudioFiles(context, allFiles, docId, artworkUri, includeNonAudioFiles);
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in SAF fillPartyShuffleList", ex, true);
        }
    }

    /**
     * Lists the entry's children that the supported-audio filter accepts and splits them into
     * folder and file paths. Both lists are cleared first, so they end empty when the isFile check
     * fails or the listing returns null. Files sort case-sensitively and folders
     * case-insensitively, so "b" comes before "C" among folders.
     */
    void collectFolderEntries(FileEntry parent,  ArrayList<String> folders, ArrayList<String> files) {
        folders.clear();
        files.clear();

        if (parent.isFile()) {
            ArrayList<FileEntry> remotes = parent.listFiltered(new Predicate<FileEntry>() {
                @Override
                public boolean accept(FileEntry f) {
                    return AudioFileFilter.isSupportedAudioFile(f.getName().toLowerCase());
                }
            });
            if (remotes != null) {
                for (FileEntry f : remotes) {
                    if (f.isDirectory())
                        folders.add(f.getPath());
                    else
                        files.add(f.getPath());
                }

                Collections.sort(files);
                Collections.sort(folders, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareToIgnoreCase(o2);
                    }
                });
            }
        }
    }

    void runFolderAction(Context ctx, String docId, Uri artworkUri, QueueAction action, String listName) {
        // Starts an AddFolderToQueueTask; the action decides what is done with the collected
        // tracks.
        new AddFolderToQueueTask(ctx,docId, artworkUri, action, listName).execute();
    }

    @SuppressLint("NewApi")
    public void parseCueSheet(Uri targetUri, String cueFolder)
    {
        try {
            InputStream inputStream = service.getContentResolver().openInputStream(targetUri);
            // A null stream shows the generic error toast and adds nothing.
            if (inputStream == null) {
                ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, service.getString(R.string.errorTitle));
                return;
            }

            String metaDataEncoding = service.getMetaDataEncoding();
            if (metaDataEncoding == null || metaDataEncoding.length() == 0)
                metaDataEncoding = "UTF8"; // default to UTF8

            CueFormat.CueSheet cueSheet;
            try {
                // The stream is closed even when parsing throws.
                cueSheet = CueFormat.CueReader.parse(inputStream, metaDataEncoding);
            } finally {
                inputStream.close();
            }

            String albumTitle = cueSheet.getTitle();
            String albumArtist = cueSheet.getPerformer();
            String albumGenre = cueSheet.getGenre();

            List<CueFormat.CueTrack> tracks = cueSheet.getTracks();

            if (tracks == null)
                return;

            // entireAlbum holds the metadata of the audio file currently being split. Every track
            // copies it first, then overrides artist, genre, album and title.
            ESDTrackInfo entireAlbum = ESDTrackInfo.getNewESDTrackInfo();

            double totalTrackDuration = 0.0;
            if (tracks.size() > 0) {
                boolean audioFound = false;
                int i = 0;
                // Scans for the first track of type AUDIO and opens its file to fill entireAlbum
                // and totalTrackDuration. A sheet with tracks but no AUDIO track logs an error and
                // adds nothing.
                while (i < tracks.size() && !audioFound) {
                    if (tracks.get(i) != null && tracks.get(i).getDataType() != null && tracks.get(i).getDataType().contentEquals("AUDIO")) {
                        audioFound = true;

                        String fileName = tracks.get(i).getFile().getFileName();
                        entireAlbum.setTitle(tracks.get(i).getTitle());
                        // The audio path is the cue folder path plus an encoded slash and the
                        // URI-encoded file name. For example, ".../document/a%2Fb" and "disc.flac"
                        // give ".../document/a%2Fb%2Fdisc.flac".
                        entireAlbum.setFileName(stripChildrenSuffix(cueFolder) + "%2F" + Uri.encode(fileName));
                        SafMediaSource browseItem = (SafMediaSource)service.getBrowseService(10);

                        IStreamProvider provider = browseItem.createStreamProvider(service, entireAlbum.getFileName(), "");
                        if (provider != null) {
                            entireAlbum.setMetaStreamProvider(provider);
                            if (!AvCodecDecoderUtils.fillTrackInfoWithOptions(entireAlbum, provider, true, false, 0, 0))
                                Logger.logError("Failed to read meta data in cue file parser");

                            totalTrackDuration = entireAlbum.getDuration();
                        }
                    }
                    i++;
                }
                if (!audioFound) {
                    Progress.appendErrorLog("Error in cue file, couldn't find audio track");
                    return;
                }
            }

            cueSheet.getPerformer();
            double totalTime = 0.0;
            int totalFrames = 0;
            ArrayList<MediaQueue.QueueItem> cueSheetTracks = new ArrayList<MediaQueue.QueueItem>();
            int nTrackIndex = 0;
            for (CueFormat.CueTrack track : tracks) {

                String type = track.getDataType();
                CueFormat.CueFile file = track.getFile();
                // Tracks without a file name, of a non-AUDIO type, or with neither a type nor a
                // title are skipped, and they do not advance totalFrames.
                if (file == null || track.getFile().getFileName() == null)
                    continue;
                if (type != null && !type.contentEquals("AUDIO"))
                    continue;
                if (type == null && track.getTitle() == null)
                    continue; // not sure what this is, skip

                String localFileName = track.getFile().getFileName();

                List<CueFormat.CueIndex> indexList = track.getIndices();

                // Without an index the track starts where the previous one did
                int nTrackOffState = totalFrames;
                // Each listed index overwrites the start, so the track's last index wins. With no
                // index list, the track starts where the previous one did, which makes nDuration
                // 0.
                if (indexList != null) {
                    for (CueFormat.CueIndex index : indexList)
                        nTrackOffState = index.getPosition().getTotalFrames();
                }

                ESDTrackInfo newTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                if (newTrackInfo == null)
                    return;

                ESDTrackInfo.copyTo(entireAlbum, newTrackInfo);

                // Length of the previous track: this start minus the previous start. For example,
                // 13500 - 0 = 13500 frames, which is 180 seconds.
                int nDuration = nTrackOffState - totalFrames;

                if (track.getPerformer() != null)
                    newTrackInfo.setArtist(track.getPerformer());
                else if (albumArtist != null)
                    newTrackInfo.setArtist(albumArtist);

                // Set the genre from the general tags, if we haven't gotten one yet
                if (albumGenre != null && albumGenre.length() > 0 && (newTrackInfo.getGenre() == null || newTrackInfo.getGenre().length() == 0))
                    newTrackInfo.setGenre(albumGenre);

                // A per-track ALBUMTITLE tag takes precedence over the sheet-wide title.
                if (track.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE) != null)
                    newTrackInfo.setAlbum(track.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE));
                else if (albumTitle != null)
                    newTrackInfo.setAlbum(albumTitle);

                // Look up the document uri of the audio file in the cue sheet's folder
                Uri artworkUri = Uri.parse(cueFolder);

                // Lists cueFolder's children. A document whose display name equals the cue's file
                // name replaces the copied path with its tree document URI; with no match, the
                // path copied from entireAlbum stays.
                if (artworkUri != null) {
                    Cursor c = service.getContentResolver().query(
                            artworkUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                                    DocumentsContract.Document.COLUMN_SIZE},
                            null,
                            null,
                            null);

                    if (c == null) {
                        Progress.appendErrorLog("C was null in parseCueSheet SAFModel");
                    } else {
                        try {
                            while (c.moveToNext()) {
                                String docId = c.getString(0);
                                String docName = c.getString(1);
                                if (!"vnd.android.document/directory".equals(c.getString(2))) {
                                    try {
                                        Uri uri = DocumentsContract.buildDocumentUriUsingTree(artworkUri, docId);
                                        // Exact, case-sensitive comparison; if several documents
                                        // match, the last one wins.
                                        if (docName.contentEquals(localFileName)) {
                                            newTrackInfo.setFileName(uri.toString());
                                        }
                                    } catch (OutOfMemoryError ex) {
                                        Progress.appendErrorLog("   getArtFromFile (SAF): OutOfMemoryError");
                                    } catch (Exception ex) {
                                        Progress.appendErrorLog("   getArtFromFile (SAF): Exception = " + ex + ", " + ex.getMessage());
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Progress.logE("parseCueSheet in SAFModel", ex);
                        } finally {
                            c.close();
                        }
                    }
                }

                // A file name different from entireAlbum's means the sheet has moved on to another
                // audio file. The previous file's last track is closed off, then entireAlbum is
                // reloaded from the new file and the running totals restart at zero.
                if (!entireAlbum.getFileName().contentEquals(newTrackInfo.getFileName())) {
                    if (cueSheetTracks.size() > 0) {
                        // The last track of a file gets -1 CD frames, and its seconds come from
                        // the file duration. For example, a 600 s file whose earlier tracks total
                        // 420 s leaves 180 s for it.
                        cueSheetTracks.get(cueSheetTracks.size() - 1).trackInfo.setDurationCDFrames(-1);
                        if (totalTrackDuration > 0.0) {
                            if (cueSheetTracks.size() == 1)
                                cueSheetTracks.get(0).trackInfo.setDuration(totalTrackDuration);
                            else
                                cueSheetTracks.get(cueSheetTracks.size()-1).trackInfo.setDuration(totalTrackDuration - totalTime);
                        }
                    }

                    entireAlbum = ESDTrackInfo.getNewESDTrackInfo();

                    String fileName = stripChildrenSuffix(cueFolder) + "%2F" + Uri.encode(localFileName);

                    entireAlbum.setFileName(fileName);
                    SafMediaSource browseItem = (SafMediaSource)service.getBrowseService(10);
                    IStreamProvider provider = browseItem.createStreamProvider(service, entireAlbum.getFileName(), "");
                    if (provider != null) {
                        entireAlbum.setMetaStreamProvider(provider);
                        if (!AvCodecDecoderUtils.fillTrackInfoWithOptions(entireAlbum, provider, true, false, 0, 0))
                            Logger.logError("Failed to read meta data in cue file parser");
                    }
                    totalTrackDuration = entireAlbum.getDuration();
                    totalTime = 0.0;
                    nTrackIndex = 0;
                }

                // The start offset in the file is this track's frame position from the sheet.
                newTrackInfo.setOffsetCDFramesInFile(nTrackOffState);
                newTrackInfo.setContainsEmbeddedAlbumArt(entireAlbum.getContainsEmbeddedAlbumArt());

                String title = track.getTitle();

                // If the track's file does not exist as a document, the error is shown and the
                // loop stops. Tracks already built are still queued below.
                if (!androidx.documentfile.provider.DocumentFile.fromSingleUri(service, Uri.parse(newTrackInfo.getFileName())).exists()) {
                    Progress.appendLog(newTrackInfo.getFileName() + " does not exist!");
                    if (ScreenSlidePagerActivity.m_activity != null)
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, service.getString(R.string.errorTitle), service.getString(R.string.fileDoesNotExist));
                    break;
                }

                if (title != null)
                    newTrackInfo.setTitle(title);

                // The first track of each file has no predecessor to measure. From the second
                // track on, the previous track's length is set from nDuration, and a zero gap
                // drops that previous track and stops parsing.
                if ((nTrackIndex > 0) && (cueSheetTracks.size() > 0)) {
                    // Set duration hint of previous song
                    if (nDuration == 0) {
                        Progress.appendErrorLog("Error parsing cue file!");
                        cueSheetTracks.remove(cueSheetTracks.size() - 1);
                        break;
                    }
                    cueSheetTracks.get(cueSheetTracks.size() - 1).trackInfo.setDurationCDFrames(nDuration);
                    // 75 CD frames per second, so 4500 frames give 60.0 seconds.
                    double duration = nDuration / 75.0;
                    cueSheetTracks.get(cueSheetTracks.size() - 1).trackInfo.setDuration(duration);
                    totalTime += duration;
                }

                // Without a positive number in the sheet, the track number is the track's position
                // in the output; the third track added gets 3.
                if (track.getNumber() > 0)
                    newTrackInfo.setTrackNr(track.getNumber());
                else
                    newTrackInfo.setTrackNr(cueSheetTracks.size() + 1);


                cueSheetTracks.add(new MediaQueue.QueueItem(newTrackInfo, this));
                // FillAndPlayTask does not re-read tracks whose details are marked filled, so the
                // cue-derived values stay.
                newTrackInfo.setDetailsFilled(true);

                nTrackIndex++;
                // The next track measures its length from this start.
                totalFrames = nTrackOffState;
            } // for each track in cueSheet

            // The final file's last track is closed off the same way as at a file change. All
            // tracks are then appended to the queue without replacing it.
            if (cueSheetTracks.size() > 0) {
                cueSheetTracks.get(cueSheetTracks.size()-1).trackInfo.setDurationCDFrames(-1);

                if (totalTrackDuration > 0.0) {
                    if (cueSheetTracks.size() == 1)
                        cueSheetTracks.get(0).trackInfo.setDuration(totalTrackDuration);
                    else
                        cueSheetTracks.get(cueSheetTracks.size()-1).trackInfo.setDuration(totalTrackDuration - totalTime);
                }

                service.queue.addTracksToQueue(service, cueSheetTracks, false, false);
            }
        } catch (UnsupportedEncodingException uee) {
            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "Unsupported encoding!");
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in parseCueSheet " + ex);
        }
    }

    /**
     * True only for two or more tracks whose numbers are all non-zero, distinct, and consecutive
     * after sorting. For example, 3, 1, 2 passes, while 1, 3 and 1, 1, 2 fail. The start value is
     * free, so 5, 6, 7 passes too.
     */
    static boolean isTrackNumberSequence(ArrayList<MediaQueue.QueueItem> tracks)
    {
        if (tracks.size() <= 1)
            return false;

        ArrayList<Integer> trackNumbers = new ArrayList<Integer>();
        for(int s=0; s < tracks.size(); s ++)
        {
            int trackNr = tracks.get(s).trackInfo.getTrackNr();
            if (trackNr == 0)
                return false;

            if (trackNumbers.contains(trackNr))
                return false;

            trackNumbers.add(trackNr);
        }
        Collections.sort(trackNumbers);
        int expectedNext = -1;
        int index = 0;
        for(Integer track : trackNumbers)
        {
            if (index == 0) {
                expectedNext = track;
                index = 1;
            }
            else {
                if (track == expectedNext + 1)
                    expectedNext = track;
                else
                    return false;
            }
        }

        return true;
    }

    /**
     * True when there are at least two tracks, all share one album string, and at least two disc
     * numbers differ. Any different album returns false immediately.
     */
    static boolean hasMultipleDiscs(ArrayList<MediaQueue.QueueItem> tracks) {
        if (tracks.size() <= 1)
            return false;

        HashSet<Integer> discNumbers = new HashSet<Integer>();
        String prevAlbum = "";
        for (int s = 0; s < tracks.size(); s++) {
            int discNr = tracks.get(s).trackInfo.getDiscNr();

            // An empty album string counts as not yet seen, so comparison starts at the first
            // track with a non-empty album.
            if (prevAlbum.length() == 0) {
                prevAlbum = tracks.get(s).trackInfo.getAlbum();
            } else {
                if (prevAlbum.contentEquals(tracks.get(s).trackInfo.getAlbum()))
                    prevAlbum = tracks.get(s).trackInfo.getAlbum();
                else
                    return false;
            }

            if (!discNumbers.contains(discNr))
                discNumbers.add(discNr);
        }

        return discNumbers.size() > 1;
    }

    /**
     * Sorts in place by disc, then track, when the numbers form a gapless sequence or the tracks
     * span several discs of one album, and returns whether it sorted. Otherwise the list is left
     * untouched and the caller chooses another order.
     */
    static public boolean sortIfOrdered(ArrayList<MediaQueue.QueueItem> tracks) {
        boolean multipleDiscs = hasMultipleDiscs(tracks);

        if (isTrackNumberSequence(tracks) || multipleDiscs) {
            // Sort on track number
            Collections.sort(tracks, new Comparator<MediaQueue.QueueItem>() {
                // The disc difference is weighted by 10000 so it outranks any track difference
                // below 10000. Disc 1 track 12 against disc 2 track 1 gives 11 - 10000 = -9989, so
                // disc 1 comes first.
                @Override
                public int compare(MediaQueue.QueueItem lhs, MediaQueue.QueueItem rhs) {
                    // This is to sort in disc/track sort order
                    return (lhs.trackInfo.getTrackNr() - rhs.trackInfo.getTrackNr()) + 10000 * (lhs.trackInfo.getDiscNr() - rhs.trackInfo.getDiscNr());
                }
            });

            return true;
        }
        else
            return false;
    }

    /**
     * Fills one queue item's metadata. For SafMediaSource items whose extension is in
     * LibraryDatabase.fileDescriptorExtensions, a raw fd from openMediaFileDescriptor is read with
     * taglib. Other items get a provider from their model, read through fillTrackInfoWithOptions
     * and deleted afterwards.
     */
    public static void fillTrackInfo(MediaQueue.QueueItem item, MediaPlaybackService service, LibraryDatabase libraryDB) {
        IStreamProvider provider = null;
        int fd = -1;

        if (item.model instanceof SafMediaSource && LibraryDatabase.fileDescriptorExtensions.contains(AppUtils.getFileExtension(item.trackInfo.getFileName()).toLowerCase())) {
            // The uri permissions are needed when calling "get_media_uri"
            ContentResolver contentResolver = service.getContentResolver();
            List<UriPermission> permissionsUris = contentResolver.getPersistedUriPermissions();

            // This client may be null; openMediaFileDescriptor then catches the failure and opens
            // the document URI instead.
            ContentProviderClient client = contentResolver.acquireContentProviderClient(MediaStore.AUTHORITY);

            Bundle extras = new Bundle();
            // Persisted permissions are copied into a list and sent in extras, where
            // openMediaFileDescriptor also adds the document URI.
            extras.putParcelableArrayList("uriPermissions", new ArrayList<>(permissionsUris));

            fd = SafMediaSource.openMediaFileDescriptor(service, item.trackInfo.getFileName(), extras, client);

            if (client != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    client.release();
                } else
                    client.release();
            }

        } else {
            // Read meta data
            provider = item.model.createStreamProvider(service, item.trackInfo.getFileName(), "");
        }

        boolean fillDiscInfo = libraryDB.getFillDiscInfo();
        // fillDiscInfo from the library database goes to both readers. The taglib call is passed
        // "UTF8" as its encoding.
        if (fd >= 0)
            AvCodecDecoderUtils.fillTrackInfoUsingTaglib(item.trackInfo, null, true, "UTF8", fillDiscInfo, fd, 0, 0);
        else
            AvCodecDecoderUtils.fillTrackInfoWithOptions(item.trackInfo, provider, true, fillDiscInfo, 0, 0);

        if (provider != null)
            NativeProviderFactory.deleteIStreamProvider(provider);
    }

    /**
     * Inner, non-static task, so it uses service and createStreamProvider of the enclosing source.
     * It walks the tree under docId, reads each file's metadata, and groups the tracks by parent
     * folder, each group sorted by track number. onPostExecute then applies the requested
     * QueueAction to the result.
     */
    @SuppressLint("StaticFieldLeak")
    public
    class AddFolderToQueueTask extends AsyncTask<Void, Integer, Boolean> {
        ProgressDialog progressDialog = null;
        /**
         * Filled in doInBackground and read in onPostExecute; AsyncTask orders those two steps, so
         * no lock is used.
         */
        ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();
        Context context;
        String docId;
        Uri artworkUri;
        QueueAction action;
        String listName;

        AddFolderToQueueTask(Context context, String docId, Uri artworkUri, QueueAction action, String listName)
        {
            this.context = context;
            this.docId = docId;
            this.artworkUri = artworkUri;
            this.action = action;
            this.listName = listName;
        }

        @Override
        protected void onPreExecute() {
            System.gc();
            // Runs on the UI thread before doInBackground
            if (ScreenSlidePagerActivity.m_activity != null) {
                // The dialog is created only when an activity exists, and progress is published
                // only when it was.
                progressDialog = new ProgressDialog(ScreenSlidePagerActivity.m_activity);
                progressDialog.setTitle("Adding songs");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(final Void ... args) {

            try {
                ArrayList<String> allFiles = new ArrayList<String>();
                // collectFilesFromTree clears allFiles and reports its own errors, possibly
                // leaving the list empty.
                collectFilesFromTree(context, docId, artworkUri, allFiles);

                Progress.setProgressMax(allFiles.size());

                ArrayList<String> albumsTracksUris = new ArrayList<String>();
                ArrayList<ArrayList<MediaQueue.QueueItem>> currentAlbumsTracks = new ArrayList<ArrayList<MediaQueue.QueueItem>>();
                for (int p = 0; p < allFiles.size(); p++) {
                    ESDTrackInfo track = ESDTrackInfo.getNewESDTrackInfo();
                    String title = StorageFileUtils.getNameFromPath(Uri.parse(allFiles.get(p)).getLastPathSegment());
                    track.setTitle(title);

                    track.setFileName(allFiles.get(p));
                    // Providers stay attached to their tracks.
                    IStreamProvider streamProvider = createStreamProvider(service, track.getFileName(), "");
                    if (streamProvider != null) {
                        track.setMetaStreamProvider(streamProvider);
                        AvCodecDecoderUtils.fillTrackInfoWithOptions(track, streamProvider, true, false, 0, 0);
                    }

                    // Same parent-folder grouping as in FetchFolderTracksTask.
                    String uri = StorageFileUtils.getParentPath(track.getFileName());
                    int folderIndex = -1;
                    for (int s = 0; s < albumsTracksUris.size() && folderIndex < 0; s++) {
                        if (albumsTracksUris.get(s).contentEquals(uri))
                            folderIndex = s;
                    }

                    if (folderIndex < 0) {
                        albumsTracksUris.add(uri);
                        currentAlbumsTracks.add(new ArrayList<MediaQueue.QueueItem>());
                        folderIndex = albumsTracksUris.size() - 1;
                    }
                    currentAlbumsTracks.get(folderIndex).add(new MediaQueue.QueueItem(track, SafMediaSource.this));

                    if (progressDialog != null)
                        publishProgress(p);
                }


                for (int s = 0; s < currentAlbumsTracks.size(); s++) {
                    ArrayList<MediaQueue.QueueItem> tracks = currentAlbumsTracks.get(s);
                    FileQueueLoader.sortByTrackNumber(tracks);
                }

                // Create queue of sorted tracks per folder
                for (int s = 0; s < currentAlbumsTracks.size(); s++) {
                    ArrayList<MediaQueue.QueueItem> tracks = currentAlbumsTracks.get(s);
                    this.tracks.addAll(tracks);
                }

            } catch (OutOfMemoryError ex) {
                Progress.appendErrorLog("OutOfMemoryError in RecursiveSAFDocumentsRetrieverTask");
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in folder addFolderToQueue", ex, true);
            }
            // Returns false on every path. onPostExecute does not read success and acts on
            // whatever tracks were gathered, possibly none.
            return false;
        }


        protected void onProgressUpdate(Integer ... args) {
            // Updates only while an activity exists and the dialog was created.
            if (ScreenSlidePagerActivity.m_activity != null) {
                if (progressDialog != null)
                    progressDialog.setProgress(args[0]);
            }
        }

        protected void onPostExecute(final Boolean success) {
            try {
                // Dismissed only while the activity is alive and not finishing.
                if (progressDialog != null && progressDialog.isShowing() &&
                        ScreenSlidePagerActivity.m_activity != null && !ScreenSlidePagerActivity.m_activity.isFinishing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // action must be non-null: a switch on a null enum throws, and the catch then
                // shows the error dialog.
                switch(action) {
                    case ADD_TO_QUEUE:
                        // ADD_TO_QUEUE appends without clearing and then signals the queue change.
                        service.queue.addTracksToQueue(service, tracks, false, false);
                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                        break;
                    case ADD_TO_PLAYLIST:
                        // ADD_TO_PLAYLIST stores the tracks under listName and leaves the queue as
                        // it is.
                        PlayListStorage.appendToPlayList(listName, tracks, service);
                        break;
                    // For both SHUFFLE and PLAY_ALL, the audio server is released before the queue
                    // is replaced. SHUFFLE then plays at -1, while PLAY_ALL plays from position 0.
                    case SHUFFLE:
                        service.clearAndSaveQueue(false);

                        service.queue.setQueueAndShuffle(service, tracks, false, MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON);
                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                        service.playAtPosition(-1, true);
                        break;
                    case PLAY_ALL:
                        service.clearAndSaveQueue(false);

                        service.queue.setQueueAndShuffle(service, tracks, false, MediaQueue.ShuffleAction.SHUFFLE_ACTION_OFF);
                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                        service.queue.setCurrentPlayPosition(0);
                        service.playCurrentTrack();

                        break;
                    default:
                        break;
                }

            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in folder post addFolderToQueue", ex, true);
            }
        }
    }

    /**
     * Selects what AddFolderToQueueTask.onPostExecute does with the collected tracks; each value
     * has its own branch there.
     */
    enum QueueAction
    {
        ADD_TO_QUEUE,
        ADD_TO_PLAYLIST,
        SHUFFLE,
        PLAY_ALL
    };


    /**
     * Runs the next- or previous-folder search on a new thread. When a file is found, it clears
     * the queue and plays the found folder's tracks starting at that file. A null track or file
     * name does nothing, and a search that returns "" only logs.
     */
    private void playAdjacentFile(final ESDTrackInfo trackInfo, boolean next) {
        if (trackInfo != null && trackInfo.getFileName() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<MediaQueue.QueueItem> adjacentFiles = new ArrayList<>();
                        // adjacentFiles receives the tracks of the folder that was found, and the
                        // returned path is one of their file names.
                        String path = next ?
                                findNextFile(trackInfo.getFileName(), false, false, adjacentFiles) :
                                findPreviousFile(trackInfo.getFileName(), false, false, adjacentFiles);

                        if (path != null && path.length() > 0) {
                            try {
                                // The queue is cleared before the path type is checked, so a .cue
                                // or .iso result leaves the queue empty.
                                service.queue.clearQueue(service);

                                if (!path.toLowerCase().endsWith(".cue") && !path.toLowerCase().endsWith(".iso")) {
                                    ArrayList<MediaQueue.QueueItem> allTracksToAdd = new ArrayList<>();
                                    int indexToStart = 0;
                                    for (int l = 0; l < adjacentFiles.size(); l++) {
                                        ESDTrackInfo trackInfo = adjacentFiles.get(l).trackInfo;
                                        if (trackInfo != null) {
                                            // Cue sheets, ISO images and playlists are skipped
                                            if (trackInfo.getFileName().toLowerCase().endsWith(".cue") || trackInfo.getFileName().toLowerCase().endsWith(".iso") ||
                                                    trackInfo.getFileName().toLowerCase().endsWith(".m3u") || trackInfo.getFileName().toLowerCase().endsWith(".m3u8")) {
                                                continue;
                                            }

                                            // indexToStart counts only kept tracks, taken before
                                            // this one is added; found as the third kept track, it
                                            // is 2.
                                            if (path.contentEquals(trackInfo.getFileName())) {
                                                indexToStart = allTracksToAdd.size();
                                            }

                                            allTracksToAdd.add(adjacentFiles.get(l));
                                        } else {
                                            // A null track info stops here without playing,
                                            // leaving the cleared queue empty.
                                            Progress.appendErrorLog("Error: one track info was null! ");
                                            return;
                                        }
                                    }
                                    service.playListAt(allTracksToAdd, indexToStart);
                                }
                            } catch (Exception ex) {
                                Progress.logE("playNextPrevAlbumCommon SAF2", ex);
                            }
                        } else {
                            Progress.appendVerboseLog("No next file found for " + trackInfo.getFileName());
                        }
                    } catch (Exception ex) {
                        Progress.logE("playNextPrevAlbumCommon SAF", ex);
                    }
                }
            }).start();
        }
    }


}
