/*
 * Acts as the WebDAV media source for the playback service: it walks remote folders with a Sardine
 * client, turns the media files it finds into queue items, and opens each track as an HTTP stream
 * using the credentials of the matching configured share. Folder listing (fillPartyShuffleList,
 * addAudioFiles) feeds addFolderToQueue and updateAutoShuffleList, and both of those check each
 * file through preAddToQueue before queueing it. Files ending in .iso or .cue are expanded by
 * handleISOFile and handleCueFile into several queue entries. Those methods reach this model again
 * through service.getBrowseService(13) to get stream providers. The currentFolder field links
 * setSongs to the background task in setupSongs, and most network work runs in AsyncTasks or
 * threads that report back through callbacks or queue-change notifications.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.os.AsyncTask;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.ESDTrackInfoVector;
import com.talridex.usbplayernative.HTTPStreamProvider;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Also serves as the StreamProviderCallbacks passed to handleISOFile, so its createStreamProvider
 * supplies the per-track providers for disc images.
 */
public class WebDavModel extends AbstractMediaSource implements StreamProviderCallbacks {
    /**
     * Set by setSongs and playContainingFolder and read by setupSongs. Null or an empty string
     * makes setupSongs only announce a queue change after clearing the queue; any other value
     * starts the background queue build.
     */
    String currentFolder = null;

    /**
     * Stores the service in the inherited field that every instance method uses for shares, the
     * queue and notifications.
     */
    public WebDavModel(MediaPlaybackService _service)
    {
        service = _service;
    }

    /**
     * Recursive, depth-first walk that appends every media file below folderName to list, in
     * case-insensitive name order per folder. With _stipUrlPrefixes set, paths are stored relative
     * to baseDirectory: folder "/music", base "/music" and file "a.flac" give "/music/a.flac",
     * stored as "/a.flac". Any exception is logged and ends only this folder's walk, so the
     * entries already gathered stay in list and the caller goes on.
     */
    static void addAudioFiles(final String folderName, ArrayList<String> list, boolean _stipUrlPrefixes, final String baseDirectory, final com.thegrizzlylabs.sardineandroid.Sardine client) {
        try {
            // Get the list of the files in the contents
            List<com.thegrizzlylabs.sardineandroid.DavResource> files = client.list(folderName);

            // Files and subfolders are visited in one merged, case-insensitive order, so "A.mp3"
            // comes before "b" and "b" comes before "C.flac".
            Collections.sort(files, new Comparator<com.thegrizzlylabs.sardineandroid.DavResource>() {
                @Override
                public int compare(com.thegrizzlylabs.sardineandroid.DavResource f1, com.thegrizzlylabs.sardineandroid.DavResource f2) {
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            });

            for (com.thegrizzlylabs.sardineandroid.DavResource curFile : files) {
                if (!curFile.isDirectory()) {
                    String fullPath = folderName + "/" + curFile.getName();

                    // Only names accepted by MediaFileFilter2 are collected; other files are
                    // ignored without a log entry.
                    if (MediaFileFilter2.isMediaFile(fullPath)) {
                        if (_stipUrlPrefixes) {
                            // A path outside baseDirectory cannot be made relative, so it is
                            // logged and left out of list rather than added in full.
                            if (fullPath.startsWith(baseDirectory)) {
                                list.add(fullPath.substring(baseDirectory.length()));
                            } else
                                Progress.appendErrorLog("Strange! fullFileName = " + fullPath + ", s_partyShuffleBaseDirectory = " + baseDirectory);
                        } else
                            list.add(fullPath);
                    }
                } else {
                    // The listing also contains the folder itself, skip that one
                    if (curFile.isDirectory() && !folderName.endsWith(curFile.getPath()))
                        addAudioFiles(folderName + "/" + curFile.getName(), list, _stipUrlPrefixes, baseDirectory, client);
                }
            }
        }
        catch (Exception e)
        {
            Progress.appendErrorLog("Exception in addAudioFiles1" + e.getMessage());
        }
    }

    /**
     * Top level of the folder walk. It lists folderName itself and updates progress once per
     * top-level entry, then hands each subfolder to addAudioFiles, which recurses without progress
     * updates. A null client leaves list unchanged. Timing and the final list size go to the error
     * log.
     */
    static void fillPartyShuffleList(final String folderName, final boolean _stipUrlPrefixes, ArrayList<String> list, final String baseDirectory, final MediaPlaybackService service, final com.thegrizzlylabs.sardineandroid.Sardine client) {
        if (client != null) {
            try {
                // Get the list of the files in the contents
                List<com.thegrizzlylabs.sardineandroid.DavResource> files = client.list(folderName);

                Collections.sort(files, new Comparator<com.thegrizzlylabs.sardineandroid.DavResource>() {
                    @Override
                    public int compare(com.thegrizzlylabs.sardineandroid.DavResource f1, com.thegrizzlylabs.sardineandroid.DavResource f2) {
                        return f1.getName().compareToIgnoreCase(f2.getName());
                    }
                });

                // Start time for the duration written to the log when the walk finishes.
                long start = System.currentTimeMillis();

                int index = 0;
                for (com.thegrizzlylabs.sardineandroid.DavResource curFile : files) {
                    // Progress is the share of top-level entries handled so far. With 4 entries it
                    // reports 0, 0.25, 0.5 and 0.75, and never reaches 1 inside the loop.
                    Progress.updateProgress((double) index / files.size());
                    // The same self-entry test as in addAudioFiles keeps the listed folder from
                    // being walked as its own subfolder.
                    if (curFile.isDirectory() && !folderName.endsWith(curFile.getPath()))
                        addAudioFiles(folderName + "/" + curFile.getName(), list, _stipUrlPrefixes, baseDirectory, client);
                    else if (!curFile.isDirectory()){
                        String fullPath = folderName + "/" + curFile.getName();
                        if (MediaFileFilter2.isMediaFile(fullPath))
                        { if (_stipUrlPrefixes)
                            {
                                if (fullPath.startsWith(baseDirectory))
                                    list.add(fullPath.substring(baseDirectory.length()));
                                else
                                    Progress.appendErrorLog("Strange! fullFileName = " + fullPath + ", s_partyShuffleBaseDirectory = " + baseDirectory);
                            }
                            else
                                list.add(fullPath);
                        }
                    }

                    index++;
                }

                Progress.appendErrorLog("fillPartyShuffleList done in " + (System.currentTimeMillis() - start) + " millis, list size = " + list.size());
            }
            catch (Exception e)
            {
                // An exception here stops the walk at the current entry. Paths added before it
                // remain in list for the caller.
                Progress.appendErrorLog("Exception in fillPartyShuffleList" + e.getMessage());
            }
        }
    }

    /**
     * Expands a disc image into one queue item per track. It first probes the image with one
     * stream provider and returns false, after cleaning that provider up, when the SACD decoder
     * rejects it. Otherwise every track gets a fresh provider of its own as its meta stream
     * provider, and only the probe provider is cleaned up. The items are appended or replace the
     * queue depending on replaceQueue, and the result is true only when at least one track was
     * found. Any exception is logged and yields false.
     */
    static boolean handleISOFile(MediaPlaybackService service, String isoFileName, StreamProviderCallbacks spc, boolean replaceQueue) {
        try {
            // The empty string is passed as the default user name; createStreamProvider here takes
            // credentials from the matching share instead.
            IStreamProvider streamProvider = spc.createStreamProvider(service, isoFileName, "");

            if (com.talridex.usbplayernative.SacdDecoderUtils.canDecodeStatic(isoFileName, streamProvider) == false)
            {
                if (streamProvider != null)
                    streamProvider.cleanUp();
                return false;
            }

            ESDTrackInfoVector tracks = com.talridex.usbplayernative.SacdDecoderUtils.getTrackList(isoFileName, streamProvider);

            ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<MediaQueue.QueueItem>();

            for (int x = 0; x < tracks.size(); x++)
            {
                // A separate provider per track, so tracks from the same image never share one
                // connection.
                IStreamProvider sp = spc.createStreamProvider(service, isoFileName, "");
                tracks.get(x).setMetaStreamProvider(sp);
                // 13 is the number getModelNr returns, so the items are tied to the WebDAV browse
                // service.
                queueItems.add(new MediaQueue.QueueItem(tracks.get(x), service.getBrowseService(13)));
            }

            // The probe provider is released only after all track providers have been created.
            if (streamProvider != null)
                streamProvider.cleanUp();

            // The queue is updated even when the list is empty; the return value then reports
            // false.
            if (!replaceQueue)
                service.queue.addTracksToQueue(service, queueItems, false, false);
            else
                service.setQueue(queueItems, false);

            return (tracks.size() > 0);
        }
        catch (Exception e)
        {
            Progress.appendErrorLog("Exception in handleISOFile " + e);
            return false;
        }
    }

    @Override
    public void onStart() {

    }

    /**
     * Other code in this class passes this same number to service.getBrowseService to reach the
     * WebDAV source.
     */
    @Override
    public int getModelNr() {
        return 13;
    }

    /**
     * Opens a remote file as a stream and reports it through streamCallBack. Every path ends in
     * onStreamReady: null when no shares exist, when no WebDAV share matches the path, when the
     * file is missing or when any step throws. Early failures call back on the caller's thread,
     * while the lookup and download call back on a new background thread.
     */
    @Override
    public void openFileStream(final String folderPath, final StreamCallback streamCallBack) {
        try {
            final ArrayList<NetworkShareConfig> sharedSet = SambaShareProvider.loadNetworkShares(service);
            if (sharedSet.size() == 0) {
                streamCallBack.onStreamReady(null);
                return;
            }

            // Picks the configured WebDAV share whose address matches folderPath; its domain and
            // password become the client credentials.
            NetworkShareConfig share = SambaShareProvider.findShareForAddress(sharedSet, folderPath, NetworkShareConfig.NetworkType.NETWORK_TYPE_WEBDAV);
            if (share == null)
            {
                streamCallBack.onStreamReady(null);
            }
            else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final com.thegrizzlylabs.sardineandroid.Sardine client;
                            if (share.enabled) {
                                client = new com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine(WebDavBrowserFragment.createClient(share.domain, share.getPassword()));
                            } else {
                                client = new com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine();
                                // The share's domain is passed as the user name argument of the
                                // Sardine setCredentials call.
                                client.setCredentials(share.domain, share.getPassword());
                            }

                            // The existence check comes first so a missing file reports null
                            // instead of raising an error from get. The InputStream from get is
                            // handed to the callback, which then holds the open stream.
                            if (client.exists(folderPath))
                                streamCallBack.onStreamReady(client.get(folderPath));
                            else
                                streamCallBack.onStreamReady(null);
                        } catch (Exception e) {
                            // Any network or credential failure in the thread still ends in a null
                            // result, so the caller is not left waiting.
                            Progress.logE("", e);
                            streamCallBack.onStreamReady(null);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Progress.logE("getInputStream WebDAV", e);
            streamCallBack.onStreamReady(null);
        }
    }

    /**
     * Sets currentFolder to the parent folder of the given track, adding a trailing "/" when the
     * parent path lacks one. A null info leaves currentFolder unchanged.
     */
    @Override
    public void playContainingFolder(ESDTrackInfo info) {
        if (info != null)
        {
            currentFolder = StorageFileUtils.getParentPath(info.getFileName());
            if (!currentFolder.endsWith("/"))
                currentFolder += '/';

            ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);
            int index = SambaShareProvider.findShareIndex(shares, info.getFileName(), NetworkShareConfig.NetworkType.NETWORK_TYPE_WEBDAV);
            if (index >= 0 && index < shares.size())
            {
            }
        }
    }

    /**
     * Reports connected without checking the network or the shares.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Builds the HTTP stream provider used for metadata reads and playback of one WebDAV file. It
     * looks up the share matching filePath in the shares loaded from context, gives an
     * ESDHTTPClient that share's domain, password and user name, initialises it with the service
     * and points it at filePath. Null comes back when no share matches, when init or setURL fails,
     * or when an exception is thrown, so every caller must allow for null.
     */
    @Override
    public IStreamProvider createStreamProvider(Context context, String filePath, String defaultUsername) {
        ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(context);
        int shareIndex = SambaShareProvider.findShareIndex(shares, filePath, NetworkShareConfig.NetworkType.NETWORK_TYPE_WEBDAV);
        // The range check covers both a negative index and one past the list end; either case is
        // logged with the list size below.
        if (shareIndex >= 0 && shareIndex < shares.size())
        {
            try {
                ESDHTTPClient httpClient = new ESDHTTPClient("WebDAVPlaybackModel meta");
                httpClient.setCredentials(shares.get(shareIndex).domain, shares.get(shareIndex).getPassword(), shares.get(shareIndex).username);
                if (httpClient.init(service, false)) {
                    if (httpClient.setURL(filePath)) {
                        HTTPStreamProvider metaProvider = NativeProviderFactory.newHttpStreamProvider(httpClient);
                        return metaProvider;
                    }
                }
            }
            catch (Exception e)
            {
                Progress.appendErrorLog("Exception in WebDAV getMetaStreamProvider " + e);
            }
        }
        else
        {
            Progress.appendErrorLog("shareIndex " + shareIndex + " out of range "+ shares.size());
        }

        return null;
    }

    /**
     * Opens a track for playback on an AsyncTask. On success the callback receives the file name
     * and a ready provider through onStreamReady. When the callback is set, every failure inside
     * the task ends in onComplete instead, so the player can move on. With no shares configured at
     * all, onComplete is called at once on the caller's thread, before any task starts.
     */
    @Override
    public void openTrackAsync(final ESDTrackInfo info, final StreamCallback2 callBack) {
        try {

            final ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);
            if (shares.size() == 0) {
                Progress.appendErrorLog("openAsync: no network entries found!");
                callBack.onComplete();

                return;
            }
            // Set before the task starts, so the flag is already on the track when the provider is
            // handed over. It is not set on the no-shares path above.
            info.setDelayedAVCodecInit(true);
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {

                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    // Declared outside the try so both error handlers can clean up a provider
                    // created before the failure.
                    IStreamProvider sp = null;
                    try {
                        {
                            NetworkShareConfig shareData = SambaShareProvider.findShareForAddress(shares, info.getFileName(), NetworkShareConfig.NetworkType.NETWORK_TYPE_WEBDAV);
                            if (shareData != null) {
                                ESDHTTPClient httpClient = new ESDHTTPClient("WebDAVPlaybackModel");
                                httpClient.setCredentials(shareData.domain, shareData.getPassword(), shareData.username);
                                if (httpClient.init(service, false)) {
                                    if (httpClient.setURL(info.getFileName())) {
                                        sp = NativeProviderFactory.newHttpStreamProvider(httpClient);

                                        if (callBack != null && sp != null)
                                        {
                                            // The header is read only once per track. After
                                            // setDetailsFilled, later opens of the same
                                            // ESDTrackInfo skip straight to onStreamReady.
                                            if (!info.getDetailsFilled()) {
                                                AvCodecDecoderUtils.fillTrackInfoWithOptions(info, sp, true, false, 0, 0); // Evaluate header for details like bit rate, format etc...
                                                info.setDetailsFilled(true);
                                                // Closes the connection used for the header read
                                                // before the provider is handed to the player.
                                                sp.closeConnection();
                                            }

                                            // Runs on the background thread, not the UI thread.
                                            callBack.onStreamReady(info.getFileName(), sp);
                                            return true;
                                        }
                                        else
                                            Progress.appendErrorLog("i_callBack was null in openAsync!");
                                    }

                                    // Reached when init or setURL fails, or when the callback was
                                    // null, since those branches fall through without returning.
                                    Progress.appendErrorLog("openAsync failed");
                                    if (callBack != null)
                                        callBack.onComplete();
                                } else {
                                    // The share user names and the file name are logged to help
                                    // find out why no share matched.
                                    Progress.appendErrorLog("openAsync: shareData == null!");
                                    for (int i = 0; i < shares.size(); i++)
                                        Progress.appendErrorLog("Share " + i + " = " + shares.get(i).username);
                                    Progress.appendErrorLog("filename = " + info.getFileName());
                                    if (callBack != null)
                                        callBack.onComplete();
                                }
                            }
                        }
                    }
                    catch (OutOfMemoryError ex)
                    {
                        // On running out of memory a message is shown, any provider already
                        // created is cleaned up and the callback still gets onComplete.
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringCapQ0)+"!", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowF3));
                        if (sp != null)
                            sp.cleanUp();
                        if (callBack != null)
                            callBack.onComplete();
                    }
                    catch (Exception ex)
                    {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread openAsync WebDAV", ex, true);
                        if (sp != null)
                            sp.cleanUp();
                        if (callBack != null)
                            callBack.onComplete();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {

                }
            }.execute((Void[]) null);
        }
        catch (Exception e)
        {
            Progress.appendErrorLog("Exception in openAsync WebDAV! " + e.getMessage());
        }
    }

    /**
     * Accepts every track without inspecting it; problems appear later when the stream is opened.
     */
    @Override
    public boolean canPlay(ESDTrackInfo info) {
        return true;
    }

    /**
     * Queues every media file below currentPath, in two phases with separate progress windows:
     * gathering full file paths, then checking and optionally tagging each file through
     * preAddToQueue. With replaceQueue the checked items replace the queue directly. Otherwise
     * they are copied into queueItems, which is appended to the queue unless toPlaylist is set;
     * onPostExecute then writes queueItems to the named playlist when toPlaylist is set.
     */
    public void addFolderToQueue(final String currentPath, final boolean toPlaylist, final String newPlaylistFileName, final boolean replaceQueue, final com.thegrizzlylabs.sardineandroid.Sardine client) {
        new AsyncTask<Void, Integer, Boolean>() {
            // Field of the task so that doInBackground fills it and onPostExecute, on the UI
            // thread, can read it afterwards.
            final ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<MediaQueue.QueueItem>();

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before the walk, so the progress window is
                // open before any listing starts.
                System.gc();

                Progress.openProgressWindow("Gathering songs");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    ArrayList<String> fileNames = new ArrayList<String>();


                    // With prefix stripping off, the base directory argument plays no part, and
                    // fileNames receives full paths that preAddToQueue can match against shares.
                    fillPartyShuffleList(currentPath, false, fileNames, currentPath, service, client);

                    Progress.closeProgressWindow();

                    Progress.openProgressWindow("Adding to queue");
                    // The second progress window counts files, one step per publishProgress call
                    // below.
                    Progress.setProgressMax(fileNames.size());

                    ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<MediaQueue.QueueItem>();

                    // Tags are read only while the service reports a network connection; otherwise
                    // items are queued with just the file name as title.
                    boolean metaInfoAllowed = service.isNetworkConnected();

                    for (int i = 0; i < fileNames.size(); i++) {
                        ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                        trackInfo.setFileName(fileNames.get(i));
                        trackInfo.setTitle(StorageFileUtils.getNameFromPath(fileNames.get(i)));

                        // preAddToQueue reloads the share list on every call, so this loop loads
                        // it once per file. Files with no matching share are dropped.
                        if (preAddToQueue(trackInfo, false, metaInfoAllowed, false))
                            tracks.add(new MediaQueue.QueueItem(trackInfo, WebDavModel.this));

                        publishProgress(i);
                    }

                    if (!replaceQueue) {
                        for (int x = 0; x < tracks.size(); x++)
                            queueItems.add(new MediaQueue.QueueItem(tracks.get(x).trackInfo, WebDavModel.this));
                        if (!toPlaylist)
                            service.queue.addTracksToQueue(service, queueItems, false, false);
                    } else
                        service.setQueue(tracks, false);

                    service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");

                    return true;
                } catch (OutOfMemoryError e) {
                    // Just ignore.
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in addFolderToQueue", e, true);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean integer) {
                try {
                    Progress.closeProgressWindow();

                    if (toPlaylist)
                        PlayListStorage.appendToPlayList(newPlaylistFileName, queueItems, service);
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post addFolderToQueue WebDAV", e, true);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                Progress.updateProgressValue(values[0]);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Turns a .cue sheet on a WebDAV share into queue items, one per AUDIO track, each pointing
     * into its audio file at a CD-frame offset. It reads the tags and duration of each referenced
     * audio file once and copies them to that file's tracks. Track lengths come from the gaps
     * between start frames, at 75 frames per second, and the last track of each file gets the file
     * duration minus the earlier tracks. The tracks are always appended to the queue. The method
     * returns true only when at least one track was queued, and false on any exception.
     */
    protected boolean handleCueFile(final String fileName) {
        try {
            String charsetName = service.getMetaDataEncoding(); // For cue files we use meta data encoding as well
            // "UTF8" is the fallback charset when the service has no metadata encoding set.
            if (charsetName == null || charsetName.length() == 0)
                charsetName = "UTF8";

            final ArrayList<NetworkShareConfig> sharedSet = SambaShareProvider.loadNetworkShares(service);

            final com.thegrizzlylabs.sardineandroid.Sardine client;
            if (sharedSet != null)
            {
                NetworkShareConfig share = SambaShareProvider.findShareForAddress(sharedSet, fileName, NetworkShareConfig.NetworkType.NETWORK_TYPE_WEBDAV);
                if (share != null) {
                    // Same two ways of building a client as in openFileStream. Enabled shares wrap a
                    // client from WebDavBrowserFragment; other shares log in with their domain and
                    // password.
                    if (share.enabled) {
                        client = new com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine(WebDavBrowserFragment.createClient(share.domain, share.getPassword()));
                    } else {
                        client = new com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine();
                        client.setCredentials(share.domain, share.getPassword());
                    }
                }
                else
                    client = null;
            }
            else
                client = null;

            // Either missing shares or no WebDAV share matching the cue file's address ends here
            // with false before any download.
            if (sharedSet == null || client == null) {
                Progress.appendErrorLog("Couldn't open cue file, sar = " + client);
                return false;
            }

            // The cue sheet is fetched through the same client and parsed with the chosen charset.
            CueFormat.CueSheet cueSheet = CueFormat.CueReader.parse(client.get(fileName), charsetName);

            String title = cueSheet.getTitle(), performer = cueSheet.getPerformer(); // Album title and performer, could be overruled by track info

            List<CueFormat.CueTrack> tracks = cueSheet.getTracks();
            // A sheet without a track list queues nothing.
            if (tracks == null)
                return false;

            // Read the meta data of the first audio track's file
            ESDTrackInfo firstTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
            // Duration of the audio file currently being processed, in the same seconds unit as
            // frames/75 below, so the two can be subtracted.
            double dur = 0;
            if (tracks.size() > 0) {
                boolean audioFound = false;
                String name = null;
                for (int i = 0; i < tracks.size(); i++) {
                    // This pre-scan only accepts tracks whose type is exactly "AUDIO". The main
                    // loop below also lets through tracks with no type.
                    if (tracks.get(i) == null || tracks.get(i).getDataType() == null || !tracks.get(i).getDataType().contentEquals("AUDIO"))
                        continue;

                    // Audio files are looked up in the same folder as the cue file: the parent
                    // path, a "/" and the FILE name from the sheet.
                    name = WebDavBrowserFragment.parentPath(fileName);

                    name += "/" + tracks.get(i).getFile().getFileName();
                    firstTrackInfo.setFileName(name);

                    IStreamProvider metaProvider = service.getBrowseService(13).createStreamProvider(service, name, "");
                    firstTrackInfo.setMetaStreamProvider(metaProvider);

                    // Reads tags and duration of the first audio file once; later tracks from the
                    // same file copy these instead of opening it again.
                    AvCodecDecoderUtils.fillTrackInfoWithOptions(firstTrackInfo, metaProvider, true, false, 0, 0);
                    metaProvider.cleanUp();

                    dur = firstTrackInfo.getDuration();

                    audioFound = true;
                    break;
                }

                // A sheet whose tracks are all non-audio is rejected with a log entry.
                if (!audioFound) {
                    Progress.appendErrorLog("Error in cue file (WebDAV), couldn't find audio track");
                    return false;
                }
            }

            ArrayList<ESDTrackInfo> cuefileTracks = new ArrayList<ESDTrackInfo>();

            // Start frame of the previous track in the current audio file; the difference to the
            // next start gives the previous track's length.
            int lastFrameNr = 0;
            // Counts tracks already taken from the current audio file and is reset when the file
            // changes. Only tracks after the first in a file get a length from frame differences.
            int trackNr = 0;
            // Sum in seconds of the lengths already given to tracks of the current file, used to
            // work out the last track's length from the file duration.
            double tsum = 0;
            for (CueFormat.CueTrack cueTrack : tracks) {
                String trackType = cueTrack.getDataType();

                if (cueTrack.getFile() == null)
                    continue;

                if (cueTrack.getFile().getFileName() == null)
                    continue;

                if (trackType != null && !trackType.contentEquals("AUDIO"))
                    continue;

                // Get fileName
                String cueFileName = WebDavBrowserFragment.parentPath(fileName);
                String cueAudioFileName = cueTrack.getFile().getFileName();

                cueFileName += "/" + cueAudioFileName;

                int offset = 0;
                List<CueFormat.CueIndex> indices = cueTrack.getIndices();
                // A track without indices starts where the previous one started, which gives a
                // frame difference of zero below.
                int frameNr = lastFrameNr;
                if (indices != null && indices.size() > 0) {
                    // Get the offset we need to start reading, in CD frames
                    CueFormat.CueIndex index = indices.get(0);
                    // A cue position mm:ss:ff counts 75 frames per second, so 03:20:15 is
                    // (3*60+20)*75+15 = 15015 frames.
                    frameNr = index.getPosition().getTotalFrames();
                    offset = frameNr;
                }

                ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                if (trackInfo == null)
                    return false;

                // To avoid having to open every audio file again to read its tags, we only do metadata extraction if the 'cuefile' changed and then copy the rest
                ESDTrackInfo.copyTo(
                        firstTrackInfo, // source
                        trackInfo); // target

                // The file name is set after the copy so each track points at its own audio file,
                // not at the one whose tags were copied.
                trackInfo.setFileName(cueFileName);
                trackInfo.setDetailsFilled(true);

                // A new audio file begins. The previous file's last track is closed using the
                // previous file's dur, so this must run before dur is reread from the new file
                // below.
                if (firstTrackInfo.getFileName().contentEquals(cueFileName) == false) {
                    if (cuefileTracks.size() > 0)
                    {
                        // Example: a 600-second file whose earlier tracks add up to 480 seconds
                        // leaves 120 seconds for its last track. A file with a single track simply
                        // gets the whole dur.
                        cuefileTracks.get(cuefileTracks.size() - 1).setDurationCDFrames(-1);
                        if (dur > 0) {
                            if (cuefileTracks.size() == 1)
                                cuefileTracks.get(cuefileTracks.size() - 1).setDuration(dur);
                            else
                                cuefileTracks.get(cuefileTracks.size() - 1).setDuration(dur - tsum);
                        }
                    }

                    // trackNr is reset but lastFrameNr is not. The stale frame count only feeds
                    // frames, which is used only when trackNr is above zero, so it does not affect
                    // the first track of the new file.
                    trackNr = 0;
                    tsum = 0;

                    {
                        firstTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                        firstTrackInfo.setFileName(cueFileName);

                        IStreamProvider metaProvider = service.getBrowseService(13).createStreamProvider(service, cueFileName, "");
                        firstTrackInfo.setMetaStreamProvider(metaProvider);

                        AvCodecDecoderUtils.fillTrackInfoWithOptions(firstTrackInfo, metaProvider, true, false, 0, 0);
                        metaProvider.cleanUp();

                        dur = firstTrackInfo.getDuration();
                    }
                }

                // Length in frames of the previous track, known only now that this track's start
                // is known.
                int frames = frameNr - lastFrameNr;

                // A track-level PERFORMER overrides the sheet-level one, and ALBUMTITLE works the
                // same way against the sheet title.
                if (cueTrack.getPerformer() != null)
                    trackInfo.setArtist(cueTrack.getPerformer());
                else if (performer != null)
                    trackInfo.setArtist(performer);

                if (cueTrack.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE) != null)
                    trackInfo.setAlbum(cueTrack.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE));
                else if (title != null)
                    trackInfo.setAlbum(title);
                // Tracks without indices keep offset 0 and start at the beginning of their file.
                trackInfo.setOffsetCDFramesInFile(offset);

                trackInfo.setContainsEmbeddedAlbumArt(firstTrackInfo.getContainsEmbeddedAlbumArt());
                // Each queued track gets its own meta stream provider, even when several share one
                // audio file.
                IStreamProvider metaProvider = service.getBrowseService(13).createStreamProvider(service, cueFileName, "");
                trackInfo.setMetaStreamProvider(metaProvider);

                String tit = cueTrack.getTitle();
                if (tit != null)
                    trackInfo.setTitle(tit);

                // The previous track's length is set here because it depends on this track's
                // start. Example: starts at 0 and 15015 give 15015 frames, which is 200.2 seconds,
                // added to tsum. Two tracks with the same start make the sheet invalid. The
                // previous track is then removed and the loop stops, and the tracks collected so
                // far are still queued.
                if (trackNr > 0 && cuefileTracks.size() > 0) {
                    if (frames == 0) {
                        Progress.appendErrorLog("Error parsing cue file!");
                        cuefileTracks.remove(cuefileTracks.size() - 1);
                        break;
                    }
                    else {
                        cuefileTracks.get(cuefileTracks.size() - 1).setDurationCDFrames(frames);
                        double dur2 = ((double) frames)/75.0;
                        cuefileTracks.get(cuefileTracks.size() - 1).setDuration(dur2);
                        tsum += dur2;
                    }
                }

                // Track numbers come from the sheet. When a track has none, its position in the
                // result list plus one is used.
                if (cueTrack.getNumber() > 0)
                    trackInfo.setTrackNr(cueTrack.getNumber());
                else
                    trackInfo.setTrackNr(cuefileTracks.size() + 1);

                trackInfo.setDetailsFilled(true);

                cuefileTracks.add(trackInfo);

                lastFrameNr = frameNr;
                trackNr++;
            }

            // The final track of the last file is closed the same way as at a file change, because
            // no following track gives its length.
            if (cuefileTracks.size() > 0)
            {
                cuefileTracks.get(cuefileTracks.size() - 1).setDurationCDFrames(-1);
                if (dur > 0) {
                    if (cuefileTracks.size() == 1)
                        cuefileTracks.get(cuefileTracks.size() - 1).setDuration(dur);
                    else
                        cuefileTracks.get(cuefileTracks.size() - 1).setDuration(dur - tsum);
                }

                ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<MediaQueue.QueueItem>();

                for (ESDTrackInfo trackInfo2 : cuefileTracks) {
                    trackInfo2.setDetailsFilled(true);
                    queueItems.add(new MediaQueue.QueueItem(trackInfo2, WebDavModel.this));
                }

                // Cue tracks are appended and never replace the queue; setupSongs sets the play
                // position afterwards.
                service.queue.addTracksToQueue(service, queueItems, false, false);

                return true;
            }
            else
                return false;

        } catch (Exception e) {
            Progress.appendErrorLog("Exception in handleCueFile WebDAV " + e);
        }

        return false;
    }

    /**
     * Reloads the share configuration on each call. Loops over many files can call
     * preAddToQueueStatic with a list loaded once instead.
     */
    public boolean preAddToQueue(final ESDTrackInfo info, final boolean checkOnly, boolean fillTrackInfo, final boolean albumArtOnly)
    {
        // Check if we can play this track, before we add it
        ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);

        return preAddToQueueStatic( info,  checkOnly,  fillTrackInfo,  albumArtOnly,  service,  shares);
     }

    /**
     * Returns true when the file matches a configured WebDAV share, and then attaches a meta
     * stream provider if the track has none. When fillTrackInfo is set it also reads the header
     * through that provider and then cleans the provider up, leaving it attached to the track. An
     * empty share list, an unmatched address or any exception yields false with a log entry.
     */
    private static boolean preAddToQueueStatic(final ESDTrackInfo info, final boolean checkOnly, boolean fillTrackInfo, final boolean albumArtOnly, MediaPlaybackService service, ArrayList<NetworkShareConfig> shares) {
        try {
            if (shares.size() == 0) {
                Progress.appendErrorLog("WebDAV preAddToQueue: no shares found!");
                return false;
            }
            else if (SambaShareProvider.findShareForAddress(shares, info.getFileName(), NetworkShareConfig.NetworkType.NETWORK_TYPE_WEBDAV) != null) {
                if (info.getMetaStreamProvider() == null)
                    info.setMetaStreamProvider(service.getBrowseService(13).createStreamProvider(service, info.getFileName(), ""));

                if (fillTrackInfo) {
                    // albumArtOnly is passed as the third option of the header reader;
                    // openTrackAsync and handleCueFile pass true in that position.
                    AvCodecDecoderUtils.fillTrackInfoWithOptions(info,
                            info.getMetaStreamProvider(),
                            albumArtOnly,
                            false,
                            0, 0);
                    info.getMetaStreamProvider().cleanUp();
                }

                return true;
            } else {
                Progress.appendErrorLog("preAddToQueue: shareData == null!");
                for (int i = 0; i < shares.size(); i++)
                    Progress.appendErrorLog("Share " + i + " = " + shares.get(i).username);
                Progress.appendErrorLog("filename = " + info.getFileName());
            }
        }
        catch (Exception e)
        {
            Progress.logE("preAddToQueueStatic WebDAV" , e);
        }

        Progress.appendErrorLog("Failure in preAddToQueue WebDAV!");
        return false;
    }

    /**
     * Records the folder that setupSongs will check, then starts the queue build. shareName is
     * passed on as setupSongs' path, so it is what gets tested for .iso or .cue endings and
     * compared with each item's mimeType to choose the track to play.
     */
    void setSongs(String folderPath, String shareName, List<TrackItem> songs)
    {
        currentFolder = folderPath;
        setupSongs(shareName, songs);
    }

    /**
     * Rebuilds the queue from a folder listing. The lock on this covers only clearing the queue
     * and launching the task; the background work runs after the lock is released. The list is
     * copied first, so later changes by the caller do not reach the task. An .iso or .cue path is
     * expanded by its handler. For any other path, the listed items are checked, sorted by track
     * number and appended, and the entry whose mimeType equals path becomes the play position.
     */
    private void setupSongs(final String path, List<TrackItem> i_entriesInFolder)
    {
        synchronized (this) {
            final List<TrackItem> tracksCopy = new ArrayList<TrackItem>(i_entriesInFolder);
            try {
                // Clear the queue
                service.queue.clearQueue(service);

                // When currentFolder is null or empty the queue stays cleared and only listeners
                // are notified.
                if (currentFolder != null) {
                    if (currentFolder.length() == 0)
                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                    else {
                        new AsyncTask<Void, Integer, Boolean>() {
                            @Override
                            protected void onPreExecute() {
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                try {
                                    if (path.toLowerCase().endsWith(".iso")) {
                                        if (handleISOFile(service, path, WebDavModel.this, false /* do not replace queue */)) {
                                            // Disc images and cue sheets start playing from their
                                            // first queued track.
                                            service.queue.setCurrentPlayPosition(0);
                                            return true;
                                        } else
                                            return false;
                                    } else if (path.toLowerCase().endsWith(".cue")) {
                                        if (handleCueFile(path)) {
                                            service.queue.setCurrentPlayPosition(0);
                                            return true;
                                        } else
                                            return false;
                                    } else {
                                        if (tracksCopy == null) {
                                            Progress.appendErrorLog("i_entriesInFolder is null!");
                                            return false;
                                        } else {
                                            // -1 stays in place when no item matches path, and
                                            // onPostExecute then starts no playback.
                                            service.queue.setCurrentPlayPosition(-1);
                                            ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<MediaQueue.QueueItem>();

                                            Progress.openProgressWindow("Adding to queue");
                                            Progress.setProgressMax(tracksCopy.size());

                                            boolean metaInfoAllowed = service.isNetworkConnected();
                                            boolean noErrorsYet = true;

                                            // Shares are loaded once for the whole loop instead of
                                            // once per track as preAddToQueue would do.
                                            ArrayList<NetworkShareConfig> sambaShareConfigs = SambaShareProvider.loadNetworkShares(service);

                                            ESDTrackInfo currentPlayTrack = null;

                                            for (int i = 0; i < tracksCopy.size(); i++) {
                                                // Local items and items whose mimeType ends in .iso
                                                // are skipped. For the rest, mimeType serves as the
                                                // file name passed to the track.
                                                if (!tracksCopy.get(i).isLocal && !tracksCopy.get(i).mimeType.toLowerCase().endsWith(".iso")) {
                                                    ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                                    trackInfo.setFileName(tracksCopy.get(i).mimeType);
                                                    trackInfo.setTitle(tracksCopy.get(i).title);

                                                    // metaInfoAllowed is used for both fillTrackInfo and
                                                    // albumArtOnly. noErrorsYet goes in as checkOnly and
                                                    // turns false after the first rejected track,
                                                    // staying false for the rest of the loop.
                                                    if (preAddToQueueStatic(trackInfo, noErrorsYet, metaInfoAllowed, metaInfoAllowed, service, sambaShareConfigs)) {
                                                        tracks.add(new MediaQueue.QueueItem(trackInfo, WebDavModel.this));

                                                        if (tracksCopy.get(i).mimeType.contentEquals(path))
                                                            currentPlayTrack = trackInfo;
                                                    } else
                                                        noErrorsYet = false;
                                                }

                                                // Progress advances for every listed item, including
                                                // the skipped ones, so it reaches the size given to
                                                // setProgressMax.
                                                publishProgress(i);
                                            }

                                            // Sorting happens before the search below, so the play
                                            // position is the chosen track's index after sorting.
                                            // The queue was cleared in setupSongs, so that index
                                            // is also its queue position.
                                            FileQueueLoader.sortByTrackNumber(tracks);
                                            service.queue.addTracksToQueue(service, tracks, false, false);

                                            for (int i = 0; i < tracks.size(); i++)
                                                if (tracks.get(i).trackInfo == currentPlayTrack)
                                                    service.queue.setCurrentPlayPosition(i);

                                            return true;
                                        }
                                    }
                                } catch (OutOfMemoryError ex) {
                                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringCapQ0) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowF3));
                                } catch (Exception ex) {
                                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread setupSongs WebDAV", ex, true);
                                }
                                Logger.logError("Network bg NOT ok");
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                try {
                                    Progress.closeProgressWindow();

                                    // Playback starts only after a successful build with a valid
                                    // position. The queue-changed notice is sent on every path,
                                    // including failures.
                                    if (result && service.queue.getCurrentPosition() >= 0) {
                                        service.playAtPosition(service.queue.getCurrentPosition(), true);
                                    }

                                    service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                                } catch (OutOfMemoryError ex) {
                                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringCapQ0) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowF3));
                                } catch (Exception ex) {
                                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post setupSongs", ex, true);
                                }
                            }

                            @Override
                            protected void onProgressUpdate(Integer... values) {
                                Progress.updateProgressValue(values[0]);
                            }
                        }.execute((Void[]) null);
                    }
                } else
                    service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in samba setupSongs", e, true);
            }
        }
    }

    /**
     * Fills the queue with every media file below currentPath and starts playback from its start.
     * shareIndex only has to lie within the loaded share list; the listing itself uses the given
     * client. The walk strips currentPath from each path. Finding no files returns false, which
     * shows a short toast in onPostExecute.
     */
    public void updateAutoShuffleList(final String currentPath, final int shareIndex, final boolean shuffle, final com.thegrizzlylabs.sardineandroid.Sardine client)
    {
        ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);

        if (shareIndex >= 0 && shareIndex < shares.size())
        {
            new AsyncTask<Void, Integer, Boolean>() {
                @Override
                protected void onPreExecute() {
                    System.gc();

                    Progress.openProgressWindow("Filling play queue");
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    try
                    {
                        ArrayList<String> fileNames = new ArrayList<String>();


                        // Stripping currentPath with itself as base leaves paths relative to that
                        // folder, e.g. "/music" and "/music/a/b.flac" give "/a/b.flac".
                        fillPartyShuffleList(currentPath, true, fileNames, currentPath, service, client);

                        boolean metaInfoAllowed = service.isNetworkConnected();

                        if (fileNames.size() > 0)
                        {
                            ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<MediaQueue.QueueItem>();
                            for (int i = 0; i < fileNames.size(); i++) {
                                ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                trackInfo.setFileName(fileNames.get(i));
                                trackInfo.setTitle(StorageFileUtils.getNameFromPath(fileNames.get(i)));

                                // Files that fail the share check are skipped but still advance
                                // the progress value.
                                if (preAddToQueue(trackInfo, false, metaInfoAllowed, false))
                                    tracks.add(new MediaQueue.QueueItem(trackInfo, WebDavModel.this));
                                publishProgress(i);
                            }

                            if (tracks.size() > 0)
                            {
                                service.queue.setQueueAndShuffle(service, tracks, false, (!shuffle ? MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON : MediaQueue.ShuffleAction.SHUFFLE_ACTION_OFF));
                                // Position 0 lets onPostExecute start playing the first entry of
                                // the new queue.
                                service.queue.setCurrentPlayPosition(0);
                            }

                            // Returns true whenever files were found, even if none passed
                            // preAddToQueue. In that case the queue is untouched and onPostExecute
                            // plays whatever position it already holds.
                            return true;
                        }
                        else
                            return false;

                    }
                    catch (OutOfMemoryError ex)
                    {
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringCapQ0)+"!", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowF3));
                    }
                    catch (Exception ex)
                    {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread updateAutoShuffleList", ex, true);
                    }

                    return false;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    int value = values[0];
                    Progress.updateProgressValue(value);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    try
                    {
                        Progress.closeProgressWindow();

                        // The repeated result test inside is always true here; what decides
                        // playback is whether the queue position is valid.
                        if (result) {
                            System.gc();
                            if (result && service.queue.getCurrentPosition() >= 0) {
                                service.playAtPosition(service.queue.getCurrentPosition(), true);
                            }
                        }
                        else
                            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowG5));
                    }
                    catch (OutOfMemoryError ex)
                    {
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringCapQ0)+"!", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowF3));
                    }
                    catch (Exception ex)
                    {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post updateAutoShuffleList", ex, true);
                    }
                }
            }.execute((Void[]) null);
        }
    }

    /**
     * Orders tracks by title in natural order: titles are split into runs of digits and non-digits
     * and compared run by run, with digit runs compared as numbers. Only the first skipDigits
     * numeric runs are compared (1 in mode 1, 3 in mode 2); once that many have been compared,
     * titles equal so far are ordered by run count alone. Example in mode 1: "Track 2" and "Track
     * 10" split into ["Track ", "2"] and ["Track ", "10"] and order by 2 < 10, while "CD1 Track 2"
     * and "CD1 Track 10" stop after "1" and compare equal. Null items sort first, and two nulls
     * are equal.
     */
    public static final class NaturalOrderComparator implements Comparator<TrackItem> {
        /**
         * Zero-width lookarounds split between a non-digit and a digit in either order, so no
         * characters are lost: "Disc12b" becomes ["Disc", "12", "b"].
         */
        private final static Pattern digitBoundary = Pattern.compile(
                "(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        /**
         * Static and not final, so a change affects every comparator instance. Values below 1 fall
         * back to plain case-insensitive comparison.
         */
        static int mode = 1;
        public final int compare(TrackItem o1, TrackItem o2) {
            if (o1 == null || o2 == null)
            {
                if (o1 == null && o2 == null)
                    return 0;
                else if (o1 == null)
                    return -1;
                else
                    return 1;
            }

            try {
                if (mode >= 1) {
                    int skipDigits = 1;
                    if (mode == 2)
                        skipDigits = 3;

                    String[] s1 = digitBoundary.split(o1.title);
                    String[] s2 = digitBoundary.split(o2.title);
                    int digitCount = 0;
                    int i = 0;
                    // Stops at the end of the shorter title or once skipDigits numeric runs have
                    // been compared, whichever comes first.
                    for (int e = Math.min(s1.length, s2.length); i < e && digitCount < skipDigits; ++i) {
                        int result;

                        // An empty title splits to a single empty run, so charAt throws here and
                        // the catch falls back to case-insensitive comparison.
                        char c1 = s1[i].charAt(0);
                        char c2 = s2[i].charAt(0);
                        // BigInteger avoids overflow for long digit runs. Runs of equal value such
                        // as "01" and "1" still differ in the string comparison below, where "01"
                        // sorts first.
                        if (c1 >= '0' && c1 <= '9' && c2 >= '0' && c2 <= '9') {
                            BigInteger bi1 = new BigInteger(s1[i]);
                            BigInteger bi2 = new BigInteger(s2[i]);
                            result = bi1.compareTo(bi2);
                            ++digitCount;
                        } else
                            result = 0;

                        // Runs that are not both numeric, and numerically equal runs, are compared
                        // case-sensitively, unlike the case-insensitive fallback.
                        if (result == 0)
                            result = s1[i].compareTo(s2[i]);

                        if (result != 0)
                            return result;
                    }
                    // When every compared run is equal, the title with fewer runs sorts first:
                    // "Track" comes before "Track 2".
                    return s1.length - s2.length;
                } else
                    return o1.title.compareToIgnoreCase(o2.title);

            } catch (Exception e) {
                // Any failure during splitting or parsing falls back to ordering by the whole
                // title, ignoring case.
                return o1.title.compareToIgnoreCase(o2.title);
            }
        }
    }
}
