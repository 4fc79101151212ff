/*
 * Plays audio from FTP shares in the saved network share list. It lists server folders, turns
 * their media files into ESDTrackInfo queue items and opens native HTTP-style stream providers
 * over an ESDFTPClient for playback and metadata. ISO images and cue sheets are expanded into
 * separate tracks. Track file names are the matching share's username field followed by the server
 * path, and getFtpHost and getFtpPath split such strings back into host and path. Folder listing
 * goes through fillPartyShuffleList and the recursive addAudioFiles, preAddToQueue or
 * preAddToQueueStatic vets each path, and AsyncTasks load the results into service.queue while the
 * Progress window reports how far they have got.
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
import com.talridex.usbplayernative.SacdDecoderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Registered under model number 14, and it hands that same number to service.getBrowseService
 * whenever it needs stream provider callbacks for a track.
 */
public class ArtistItem extends AbstractMediaSource implements StreamProviderCallbacks {

    public ArtistItem(MediaPlaybackService service)
    {
        super();
        // Every method below reads this service to load the share list, reach the play queue and
        // look up browse services, so it must be set before any of them runs.
        this.service = service;
    }

    @Override
    public void onStart() {

    }

    @Override
    public int getModelNr() {
        // The same number is passed to service.getBrowseService throughout this class when a
        // provider or queue item needs this source's callbacks.
        return 14;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Reloads the share list on every call, so a loop over many tracks reads it once per track.
     * Returns false without touching the track when no FTP share matches its file name.
     */
    public boolean preAddToQueue(ESDTrackInfo i_trackInfo, boolean i_local,  boolean doGaplessCheck, boolean i_loadForWAVTrackCount)
    {
        ArrayList<NetworkShareConfig> configs = SambaShareProvider.loadNetworkShares(service);
        NetworkShareConfig info = SambaShareProvider.findShareForAddress(configs, i_trackInfo.getFileName(), NetworkShareConfig.NetworkType.NETWORK_TYPE_FTP);
        if (info != null)
            return preAddToQueueStatic(i_trackInfo, i_local, doGaplessCheck, i_loadForWAVTrackCount, service, info);

        return false;
    }

    /**
     * With doGaplessCheck false this only confirms that info is non-null and returns true. With it
     * true, and no meta provider yet, it opens a provider, reads the track's metadata through the
     * native decoder utilities and cleans the provider up.
     */
    private static boolean preAddToQueueStatic(ESDTrackInfo i_trackInfo, boolean i_local, boolean doGaplessCheck, boolean i_loadForWAVTrackCount, MediaPlaybackService i_service, NetworkShareConfig info)
    {
        try
        {
            if (info != null)
            {
                // A track that already carries a meta provider is not probed again, so repeat
                // calls on the same track cost no network reads.
                if (doGaplessCheck && i_trackInfo.getMetaStreamProvider() == null)
                {
                    StreamProviderCallbacks hooks = i_service.getBrowseService(14);
                    // The provider comes from the browse service for model 14, keyed by the
                    // track's full share-prefixed file name with an empty base directory.
                    i_trackInfo.setMetaStreamProvider(hooks.createStreamProvider(i_service, i_trackInfo.getFileName(), ""));

                    AvCodecDecoderUtils.fillTrackInfoWithOptions(i_trackInfo, i_trackInfo.getMetaStreamProvider(), i_loadForWAVTrackCount, false, 0, 0);

                    // cleanUp runs once the metadata is read, but the provider stays attached to
                    // the track as its meta provider.
                    i_trackInfo.getMetaStreamProvider().cleanUp();
                }

                return true;
            }
        } catch (Exception e) {
            // An exception is only logged here, and the method then falls through to the same
            // failure log and false result as a null share.
            Progress.logE("preAddToQueueStatic FTP", e);
        }

        Progress.appendErrorLog("Failure in preAddToQueue FTP!");
        return false;
    }

    @Override
    public void openFileStream(String folder, StreamCallback callback) {
        // FTP entries offer no direct file stream, so the callback is told at once with null.
        callback.onStreamReady(null);
    }

    @Override
    public void playContainingFolder(ESDTrackInfo i_trackInfo) {
        // A null track does nothing, with no log and no callback.
        if (i_trackInfo != null) {
            String fullFileName = i_trackInfo.getFileName();
            // sourceName becomes the folder that holds the track, and an empty parent falls back
            // to the root so the listing below still has a path.
            sourceName = StorageFileUtils.getParentPath(fullFileName);
            if (sourceName.length() == 0)
                sourceName = "/";

            ArrayList<NetworkShareConfig> configs = SambaShareProvider.loadNetworkShares(service);
            // The bounds check guards configs.get below, because findShareIndex can report a
            // negative index when no FTP share matches.
            int shareIndex = SambaShareProvider.findShareIndex(configs, i_trackInfo.getFileName(), NetworkShareConfig.NetworkType.NETWORK_TYPE_FTP);
            if (shareIndex >= 0 && shareIndex < configs.size())
            {
                try
                {
                    NetworkShareConfig ftpInfo = configs.get(shareIndex);
                    // Uses the shared client that FtpConnectionHolder keeps for this share, not a
                    // new connection, and lists only the server path with the host removed by
                    // getFtpPath.
                    org.apache.commons.net.ftp.FTPClient client = FtpConnectionHolder.getInstance().getClient(ftpInfo);

                    // Retrieve a file list for the current folder
                    org.apache.commons.net.ftp.FTPFile[] resources = client.listFiles(getFtpPath(sourceName));

                    List<TrackItem> localFiles = new ArrayList<TrackItem>();

                    // Null entries are logged and skipped, directories are ignored, and only names
                    // that MediaFileFilter2 accepts become track items.
                    for (final org.apache.commons.net.ftp.FTPFile resource : resources) {
                        if (null == resource) {
                            Progress.appendLog("Resource is null!");
                            continue;
                        }

                        // Use only files
                        if (resource.isDirectory() == false) {
                            if (MediaFileFilter2.isMediaFile(resource.getName()))
                            {
                                // An entry with no server timestamp is dated with the current time
                                // so the TrackItem always gets a date.
                                Date lastModified = resource.getTimestamp() != null ? resource.getTimestamp().getTime() : null;
                                if (lastModified == null)
                                    lastModified = new Date();

                                ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                if (trackInfo != null) {
                                    // The stored name is the share's username field plus the
                                    // server path, which is the form that preAddToQueue and
                                    // createStreamProvider later match against the share list.
                                    trackInfo.setFileName(ftpInfo.username +  FtpFileBrowserFragment.joinPath(getFtpPath(sourceName), resource.getName()));
                                    trackInfo.setTitle(resource.getName());

                                    // The joined server path given here is the value that
                                    // setupSongs later compares with its fileName to pick the
                                    // track to start on.
                                    TrackItem trackItem = new TrackItem(resource.getName(), ErrorReporter.formatFileSize(resource.getSize()), lastModified, false, FtpFileBrowserFragment.joinPath(getFtpPath(sourceName), resource.getName()), trackInfo, resource.getSize());
                                    localFiles.add(trackItem);
                                }
                            }
                        }
                    }

                    // Sorting by file name fixes the order in which setupSongs sees the items
                    // before it sorts again by track number.
                    Collections.sort(localFiles, new FileBrowserFragment.FileNameComparator(false));

                    // Passes the clicked file's server path, without the share prefix, so
                    // setupSongs can branch on an .iso or .cue extension and find the start track.
                    setupSongs(configs.get(shareIndex), FtpFileBrowserFragment.joinPath(getFtpPath(sourceName), StorageFileUtils.getNameFromPath(fullFileName)), localFiles);
                } catch (Exception e) {

                    Progress.logE("playContainingFolder ftp", e);
                }
            } else
            {
                // Reached when no configured FTP share matches the track, and only a log entry
                // records it.
                String errorString = "playContainingFolder ftp is null "+i_trackInfo.getFileName();
                Progress.appendErrorLog(errorString);
            }

        }
    }

    @Override
    public boolean canPlay(ESDTrackInfo trackInfo) {
        // Every track is accepted, with no check of format or share.
        return true;
    }

    @Override
    public IStreamProvider createStreamProvider(Context context, String i_fileName, String i_baseDirectory)
    {
        // The share list is read through the given context, while the client below is initialised
        // with this object's service.
        ArrayList<NetworkShareConfig> configs = SambaShareProvider.loadNetworkShares(context);
        int shareIndex = SambaShareProvider.findShareIndex(configs, i_fileName, NetworkShareConfig.NetworkType.NETWORK_TYPE_FTP);
        // Out-of-range indexes are logged with the list size and yield null instead of reaching
        // configs.get.
        if (shareIndex >= 0 && shareIndex < configs.size())
        {
            HTTPStreamProvider provider = null;
            try {

                ESDFTPClient client = new ESDFTPClient();
                // Logs in with the share's domain field as user and its stored password.
                client.setCredentials(configs.get(shareIndex).domain, configs.get(shareIndex).getPassword());
                // Either a failed init or a rejected URL leaves provider null, and an exception
                // does the same after logging, so callers get either a working provider or null.
                if (client.init(service)) {
                    if (client.setURL(i_fileName))
                        provider = NativeProviderFactory.newHttpStreamProvider(client);
                }
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in FTP getMetaStreamProvider " + e);
            }

            return provider;
        } else {
            Progress.appendErrorLog("FTP: shareIndex "+shareIndex+" out of range "+configs.size()+", i_fileName = "+i_fileName);
            return null;
        }
    }

    @Override
    public void openTrackAsync(final ESDTrackInfo trackInfo, final StreamCallback2 callBack) {
        try {
            // The share list is loaded on the calling thread, and an empty list completes the
            // callback at once without starting a task.
            final ArrayList<NetworkShareConfig> configs = SambaShareProvider.loadNetworkShares(service);
            if (configs.size() == 0) {
                Progress.appendErrorLog("openAsync: no network entries found!");
                callBack.onComplete();
                return;
            }

            // execute places this task on AsyncTask's default serial executor, so it waits behind
            // other tasks started the same way.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                }

                /** The system calls this to perform work in a worker thread and
                 * delivers it the parameters given to AsyncTask.execute() */
                protected Boolean doInBackground(Void... paramao) {
                    try {

                        // The share lookup runs on the worker thread, and a failed match ends in
                        // onComplete.
                        NetworkShareConfig info = SambaShareProvider.findShareForAddress(configs, trackInfo.getFileName(), NetworkShareConfig.NetworkType.NETWORK_TYPE_FTP);
                        if (info != null) {
                            ESDFTPClient client = new ESDFTPClient();
                            client.setCredentials(info.domain, info.getPassword());
                            if (client.init(service)) {
                                if (client.setURL(trackInfo.getFileName())) {
                                    HTTPStreamProvider provider = NativeProviderFactory.newHttpStreamProvider(client);

                                    if (callBack != null) {
                                        // Metadata is read only once per track, and the details
                                        // flag set next stops later opens from reading it again.
                                        if (!trackInfo.getDetailsFilled()) {
                                            AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, provider, true, false, 0, 0);
                                        }

                                        trackInfo.setDetailsFilled(true);

                                        // The provider is handed to the callback and this task
                                        // keeps no reference to it afterwards.
                                        callBack.onStreamReady(trackInfo.getFileName(), provider);
                                        return true;
                                    } else
                                        Progress.appendErrorLog("i_callBack was null in openAsync!");
                                }
                                // Reached when setURL rejects the file name or the callback is
                                // null, and it ends with onComplete.
                                Progress.appendErrorLog("openAsync failed");
                                callBack.onComplete();
                            } else if (callBack != null)
                                callBack.onComplete();
                        } else if (callBack != null)
                            callBack.onComplete();
                    } catch (OutOfMemoryError e) {
                        // Out-of-memory errors raise a text dialog on the shared activity and
                        // still complete the callback so the caller is not left waiting.
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
                        if (callBack != null)
                            callBack.onComplete();
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread openAsync FTP", e, true);
                        if (callBack != null)
                            callBack.onComplete();
                    }
                    // Every path except a successful handoff ends here with false.
                    return false;
                }

                /** The system calls this to perform work in the UI thread and delivers
                 * the result from doInBackground() */
                protected void onPostExecute(Boolean result) {
                }
            }.execute((Void[]) null);

        } catch (Exception e) {
            // Only errors raised while loading shares or starting the task reach this handler,
            // because failures inside the task are handled on the worker thread.
            Progress.appendErrorLog("Exception in openAsync FTP! " + e.getMessage());
        }
    }

    /**
     * Get the server part from the given FTP path.
     */
    static String getFtpHost(final String ftpPath) {
        String retval = "/";

        boolean ftpPrefix = ftpPath.toLowerCase().startsWith("ftp://");
        // Is this a FTP path?
        if (ftpPrefix) {
            // Get host name
            int slashIndex = ftpPath.substring(7).indexOf("/");
            if (slashIndex < 1)
                retval = ftpPath.substring(6);
            else
                retval = ftpPath.substring(6, 7 + slashIndex);
        }

        return retval;
    }

    /**
     * Get the path part from the given FTP path.
     */
    static String getFtpPath(final String ftpPath) {
        String retval = "/";

        boolean ftpPrefix = ftpPath.toLowerCase().startsWith("ftp://");
        // Is this a FTP path?
        if (ftpPrefix) {
            // Get the path after the host name
            int slashIndex = ftpPath.substring(7).indexOf("/");
            if (slashIndex < 1)
                retval = "/";
            else
                retval = ftpPath.substring(7 + slashIndex);
        }

        return retval;
    }

    /**
     * Add the audio files from the given folder and its subfolders to the resultList.
     */
    static void addAudioFiles(final String relativeIn, ArrayList<String> resultList, boolean addSharePrefix, String s_partyShuffleBaseDirectory, org.apache.commons.net.ftp.FTPClient i_client) {
        try {

            // Retrieve a file list for the current folder
            org.apache.commons.net.ftp.FTPFile[] resources = i_client.listFiles(relativeIn);
            if (null == resources) {
                return;
            }

            // Arrays.asList is backed by the array, so this sorts resources in place,
            // case-insensitively by name. The results therefore come out depth-first in name
            // order.
            Collections.sort(Arrays.asList(resources),
                    new Comparator<org.apache.commons.net.ftp.FTPFile>() {
                        public int compare(org.apache.commons.net.ftp.FTPFile r1, org.apache.commons.net.ftp.FTPFile r2) {
                            return r1.getName().compareToIgnoreCase(r2.getName());
                        }
                    }
            );

            for (final org.apache.commons.net.ftp.FTPFile resource : resources) {
                if (resource.isDirectory() == false) {
                    // Child paths are built by appending "/" and the entry name to the folder
                    // path.
                    String fullFileName = relativeIn + "/" + resource.getName();
                    if (MediaFileFilter2.isMediaFile(fullFileName)) {
                        // With addSharePrefix set, a file is added only if its path starts with
                        // s_partyShuffleBaseDirectory. Any other file is logged and dropped.
                        if (addSharePrefix) {
                            String baseDirToCompare = s_partyShuffleBaseDirectory;
                            if (!fullFileName.startsWith(baseDirToCompare)) {
                                Progress.appendErrorLog("Strange! fullFileName = " + fullFileName + ", s_partyShuffleBaseDirectory = " + s_partyShuffleBaseDirectory);
                            } else {
                                resultList.add(fullFileName);
                            }
                        } else
                            resultList.add(fullFileName);
                    }
                } else if (resource.isDirectory()) {
                    // Each level of recursion has its own try block, so an error in a subfolder
                    // ends only that subfolder and its parent keeps listing.
                    addAudioFiles(relativeIn + "/" + resource.getName(), resultList, addSharePrefix, s_partyShuffleBaseDirectory, i_client);
                }
            }
        } catch (Exception e) {
            // The exception message is logged and the list keeps whatever was added before the
            // failure.
            Progress.appendErrorLog("Exception in addAudioFiles1" + e.getMessage());
        }
    }

    /**
     * Collects media file paths under path into s_partyShuffleFilesInFolder, appending to whatever
     * the list already holds, and reports progress only for the top-level entries. A null client
     * leaves the list untouched.
     */
    static void fillPartyShuffleList(final String path, boolean createPartyShuffleList, ArrayList<String> s_partyShuffleFilesInFolder, String s_partyShuffleBaseDirectory, org.apache.commons.net.ftp.FTPClient i_client) {

        if (i_client != null) {

            try {

                long timeStart = System.currentTimeMillis();

                Logger.logVerbose("fillPartyShuffleList: list " + path);

                // Retrieve a file list for the current folder
                org.apache.commons.net.ftp.FTPFile[] resources = i_client.listFiles(path);
                if (null == resources) {
                    return;
                }

                Logger.logVerbose("Listed");

                // Sorted in place, case-insensitively by name, like the listings in addAudioFiles.
                Collections.sort(Arrays.asList(resources),
                        new Comparator<org.apache.commons.net.ftp.FTPFile>() {
                            public int compare(org.apache.commons.net.ftp.FTPFile r1, org.apache.commons.net.ftp.FTPFile r2) {
                                return r1.getName().compareToIgnoreCase(r2.getName());
                            }
                        }
                );

                int index = 0;
                for (final org.apache.commons.net.ftp.FTPFile resource : resources) {
                    // Progress is set before each entry is handled, so with four entries it shows
                    // 0, 0.25, 0.5 and 0.75 and never reaches 1 inside this loop.
                    Progress.updateProgress(((double) index) / resources.length);

                    if (resource.isDirectory()) {
                        // Subfolders are handed to addAudioFiles with the same prefix flag and
                        // base directory, so the whole tree is walked.
                        addAudioFiles(path + "/" + resource.getName(), s_partyShuffleFilesInFolder, createPartyShuffleList, s_partyShuffleBaseDirectory, i_client);
                    } else {
                        String fullFileName = path + "/" + resource.getName();
                        if (MediaFileFilter2.isMediaFile(fullFileName)) {
                            // The callers here pass the same folder as path and base directory,
                            // and every built path starts with path plus "/", so this check passes
                            // for them.
                            if (createPartyShuffleList) {
                                String baseDirToCompare = s_partyShuffleBaseDirectory;
                                if (!fullFileName.startsWith(baseDirToCompare)) {
                                    Progress.appendErrorLog("Strange! fullFileName = " + fullFileName + ", s_partyShuffleBaseDirectory = " + s_partyShuffleBaseDirectory);
                                } else {
                                    s_partyShuffleFilesInFolder.add(fullFileName);
                                }
                            } else
                                s_partyShuffleFilesInFolder.add(fullFileName);
                        }
                    }
                    index++;
                }

                // Logged through the error log so the elapsed time and list size always show up.
                Progress.appendErrorLog("fillPartyShuffleList done in "+(System.currentTimeMillis()-timeStart)+" millis, list size = "+s_partyShuffleFilesInFolder.size());

            } catch (Exception e) {
                Progress.appendErrorLog("Exception in fillPartyShuffleList" + e.getMessage());
            }
        }
    }

    /**
     * Turns a list of FTP folders into queue items on a worker thread and hands them to the
     * callback on the UI thread. It does not modify the play queue itself.
     */
    public static class FetchFolderContentsTask extends AsyncTask<Void, Integer, ArrayList<MediaQueue.QueueItem>>
    {
        /**
         * Folders to scan as server paths, and each one is listed recursively.
         */
        ArrayList<String> fileNames;
        /**
         * The share whose username field prefixes every track name and whose shared client lists
         * the folders.
         */
        NetworkShareConfig networkInfo;
        ResultCallback<MediaQueue.QueueItem> callback;
        MediaPlaybackService service;

        public FetchFolderContentsTask(ArrayList<String> i_fileNames, NetworkShareConfig i_networkInfo, ResultCallback<MediaQueue.QueueItem> i_callback, MediaPlaybackService i_service)
        {
            fileNames = i_fileNames;
            networkInfo = i_networkInfo;
            callback = i_callback;
            service = i_service;
        }

        @Override
        protected ArrayList<MediaQueue.QueueItem> doInBackground(Void... params)
        {
            try {
                // A null share or an empty folder list skips the work, and the task returns null.
                if (networkInfo != null) {
                    if (fileNames.size() > 0) {
                        ArrayList<MediaQueue.QueueItem> resultList = new ArrayList<>();
                        for (String folder: fileNames) {
                            ArrayList<String> files = new ArrayList<String>();

                            // Each folder uses the client that FtpConnectionHolder keeps for this
                            // share, with no base-directory filtering.
                            fillPartyShuffleList(folder, false, files, folder, FtpConnectionHolder.getInstance().getClient(networkInfo));

                            // The window is reopened for each folder with that folder's file count
                            // as maximum, so progress restarts at zero per folder.
                            Progress.closeProgressWindow();
                            Progress.openProgressWindow("Adding to queue");
                            Progress.setProgressMax(files.size());

                            for (int index = 0; index < files.size(); index++) {
                                ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                trackInfo.setFileName(networkInfo.username + files.get(index));

                                // doGaplessCheck is true here, so every file's metadata is read
                                // over the network before it becomes a queue item.
                                if (ArtistItem.preAddToQueueStatic(trackInfo, false, true, false, service, networkInfo)) {
                                    resultList.add(new MediaQueue.QueueItem(trackInfo, service.getBrowseService(14)));
                                }

                                // The progress value is the index within the current folder, not
                                // across all folders.
                                publishProgress(index);
                            }
                        }
                        return resultList;
                    }
                }
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background SambaFetchFolderContentsTask", e, true);
            }

            // Reached on a null share, an empty folder list or any error, and an out-of-memory
            // error is swallowed silently.
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            Progress.updateProgressValue(progress[0]);
        }

        /**
         * The callback always runs after the window closes, and it may receive null.
         */
        protected void onPostExecute(ArrayList<MediaQueue.QueueItem> resultQueueItems)
        {
            try {
                Progress.closeProgressWindow();
                callback.onResult(resultQueueItems);
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post SambaFetchFolderContentsTask", e, true);
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the work starts.
            System.gc();
            Progress.openProgressWindow("Adding songs");
        }
    }

    /**
     * Adds or replaces queue items for every media file under folderName on the given client, and
     * can also append them to a named playlist. An invalid share index does nothing at all.
     */
    public void addFolderToQueue(final String folderName, final int shareIndex, final boolean savePlayList, final String playListName, final boolean onlyReplaceQueue, final org.apache.commons.net.ftp.FTPClient i_client) {
        final ArrayList<NetworkShareConfig> configs = SambaShareProvider.loadNetworkShares(service);
        if (shareIndex >= 0 && shareIndex < configs.size()) {
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
            // AsyncTasks instead of waiting in the serial queue.
            new AsyncTask<Void, Integer, Boolean>() {
                // Filled on the worker thread and read in onPostExecute for the playlist save. It
                // holds items only when onlyReplaceQueue is false.
                ArrayList<MediaQueue.QueueItem> queue = new ArrayList<>();

                @Override
                protected void onPreExecute() {
                    System.gc();
                    Progress.openProgressWindow("Gathering songs");
                }

                @Override
                protected Boolean doInBackground(Void... voids) {

                    try {
                        ArrayList<String> s_partyShuffleFilesInFolder = new ArrayList<String>();

                        // A null client returns a null Boolean, which onPostExecute accepts
                        // because it never reads the result.
                        if (i_client == null) {
                            Progress.appendErrorLog("FTPClient null in addFolderToQueue");
                            return null;
                        }
                        // Prefix filtering is off, so every media file found under the folder is
                        // kept.
                        fillPartyShuffleList(folderName, false, s_partyShuffleFilesInFolder, folderName, i_client);

                        Progress.closeProgressWindow();
                        Progress.openProgressWindow("Adding to queue");
                        Progress.setProgressMax(s_partyShuffleFilesInFolder.size());

                        // The network state is read once and used as doGaplessCheck, so metadata
                        // is probed only while the network is connected.
                        boolean networkConnected = service.isNetworkConnected();

                        ArrayList<MediaQueue.QueueItem> resultQueueItems = new ArrayList<>();
                        for (int index = 0; index < s_partyShuffleFilesInFolder.size(); index++) {
                            ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                            trackInfo.setFileName(configs.get(shareIndex).username + s_partyShuffleFilesInFolder.get(index));
                            trackInfo.setTitle(StorageFileUtils.getNameFromPath(s_partyShuffleFilesInFolder.get(index)));

                            // Each call reloads the share list and matches this track to a share
                            // by its prefixed name.
                            if (preAddToQueue(trackInfo, false, networkConnected, false))
                                resultQueueItems.add(new MediaQueue.QueueItem(trackInfo, ArtistItem.this));

                            publishProgress(index);
                        }

                        // Three outcomes are possible: replace the whole queue, append to it, or
                        // keep the items only in queue so that onPostExecute can write them to the
                        // playlist.
                        if (!onlyReplaceQueue) {
                            for (int index = 0; index < resultQueueItems.size(); index++) {
                                // New QueueItem wrappers are created around the same track infos,
                                // tied to this source.
                                queue.add(new MediaQueue.QueueItem(resultQueueItems.get(index).trackInfo, ArtistItem.this));
                            }

                            if (!savePlayList)
                                service.queue.addTracksToQueue(service, queue, false, false);
                        } else
                            service.setQueue(resultQueueItems, false);

                        // The queue-changed notice is sent even when the items only go to a
                        // playlist.
                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");

                        return true;
                    } catch (OutOfMemoryError e) {
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in addFolderToQueue", e, true);
                    }

                    return false;
                }

                protected void onProgressUpdate(Integer... progress) {
                    Progress.updateProgressValue(progress[0]);
                }

                protected void onPostExecute(Boolean result) {
                    try {
                        Progress.closeProgressWindow();
                        if (savePlayList) {
                            // The playlist is written on the UI thread after the worker has
                            // finished filling queue.
                            PlayListStorage.appendToPlayList(playListName, queue, service);
                        }
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post addFolderToQueue FTP", e, true);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
    }

    /**
     * Replaces the play queue with every media file under folderName, shuffled unless clear is
     * set, and starts playback at the queue's current position.
     */
    public void updateAutoShuffleList(final String folderName, final int shareIndex, boolean clear, final org.apache.commons.net.ftp.FTPClient client) {
        final ArrayList<NetworkShareConfig> configs = SambaShareProvider.loadNetworkShares(service);
        if (shareIndex >= 0 && shareIndex < configs.size())
        {
            // A final copy so the anonymous task can read the flag.
            final boolean clear2 = clear;
            new AsyncTask<Void, Integer, Boolean>() {
                @Override
                protected void onPreExecute() {
                    System.gc();
                    Progress.openProgressWindow("Filling play queue");
                }

                protected void onProgressUpdate(Integer... progress) {
                    Progress.updateProgressValue(progress[0]);
                }

                protected Boolean doInBackground(Void... paramao)
                {

                    try
                    {
                        ArrayList<String> s_partyShuffleFilesInFolder = new ArrayList<String>();

                        org.apache.commons.net.ftp.FTPClient ftpClient = client;
                        if (ftpClient == null) {
                            Progress.appendErrorLog("FTPClient null in updateAutoShuffleList");
                            return false;
                        }

                        Logger.logVerbose("FILL");
                        // Prefix filtering is on, with folderName as base, so only paths under
                        // that folder are kept.
                        fillPartyShuffleList(folderName, true, s_partyShuffleFilesInFolder, folderName, ftpClient);
                        Logger.logVerbose("FILLED");

                        // An empty listing returns false, which makes onPostExecute show the
                        // fill-queue-failed toast.
                        if (s_partyShuffleFilesInFolder.size() > 0) {
                            ArrayList<MediaQueue.QueueItem> queue = new ArrayList<>();
                            for (int index = 0; index < s_partyShuffleFilesInFolder.size(); index++) {
                                ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                trackInfo.setFileName(configs.get(shareIndex).username + s_partyShuffleFilesInFolder.get(index));
                                trackInfo.setTitle(StorageFileUtils.getNameFromPath(s_partyShuffleFilesInFolder.get(index)));

                                // doGaplessCheck is false, so no metadata is read here and the
                                // call only confirms that a share matches.
                                if (preAddToQueue(trackInfo, false, false, false))
                                    queue.add(new MediaQueue.QueueItem(trackInfo, ArtistItem.this));

                                publishProgress(index);
                            }

                            if (queue.size() > 0) {
                                // Shuffle is switched on unless clear was requested, in which case
                                // it is set to off.
                                MediaQueue.ShuffleAction action2 = MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON;
                                if (clear2) {
                                    action2 = MediaQueue.ShuffleAction.SHUFFLE_ACTION_OFF;
                                }

                                service.queue.setQueueAndShuffle(service, queue, false, action2);

                                // Playback is set to begin at the first queue entry, and the
                                // shuffle call above has already arranged the queue.
                                service.queue.setCurrentPlayPosition(0);
                            }

                            // True as soon as files were found, even if no track passed
                            // preAddToQueue and the queue was left as it was.
                            return true;
                        } else
                            return false;
                    } catch (OutOfMemoryError e) {
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread updateAutoShuffleList", e, true);
                    }

                    return false;
                }

                protected void onPostExecute(Boolean result) {
                    try {
                        Progress.closeProgressWindow();
                        if (result) {
                            System.gc();
                            // Playback starts only when the queue reports a non-negative current
                            // position.
                            if (result && service.queue.getCurrentPosition() >= 0)
                                service.playAtPosition(service.queue.getCurrentPosition(), true);
                        } else {
                            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.fillQueueFailed));
                        }
                    } catch (OutOfMemoryError e) {
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post updateAutoShuffleList", e, true);
                    }
                }
            }.execute((Void[]) null);
        }
    }

    /**
     * Opens the ISO image through the given callbacks and, if the SACD decoder accepts it, queues
     * one item per track. It returns true only when at least one track was found and no exception
     * occurred.
     */
    public static boolean handleISOFile(MediaPlaybackService service, String i_fullFileName, StreamProviderCallbacks streamProviderCallbacks, boolean generateOnlyPlayQueue, boolean loadOnlyPlayQueueForWAVTrackCount)
    {
        boolean retval = false;
        try {
            Progress.appendVerboseLog("handleISOFile FTP " + i_fullFileName);

            // This provider only probes the file and reads its track list, and each queued track
            // gets its own provider below.
            IStreamProvider streamProvider = streamProviderCallbacks.createStreamProvider(service, i_fullFileName, "");
            if (SacdDecoderUtils.canDecodeStatic(i_fullFileName, streamProvider))
            {
                ESDTrackInfoVector trackList = SacdDecoderUtils.getTrackList(i_fullFileName, streamProvider);

                // With generateOnlyPlayQueue false the tracks are appended to the existing queue,
                // and with it true they replace the queue. The items are built the same way in
                // both branches.
                if (!generateOnlyPlayQueue) {
                    ArrayList<MediaQueue.QueueItem> onlyPlayQueue = new ArrayList<>();
                    for (int trackIndex = 0; trackIndex < trackList.size(); trackIndex++) {
                        // Each track gets a separate provider for the same image file, so tracks
                        // do not share a read position.
                        IStreamProvider provider = streamProviderCallbacks.createStreamProvider(service, i_fullFileName, "");
                        trackList.get(trackIndex).setMetaStreamProvider(provider);
                        onlyPlayQueue.add(new MediaQueue.QueueItem(trackList.get(trackIndex), service.getBrowseService(14)));
                    }

                    service.queue.addTracksToQueue(service, onlyPlayQueue, false, false);
                } else {
                    ArrayList<MediaQueue.QueueItem> onlyPlayQueue = new ArrayList<>();
                    for (int trackIndex = 0; trackIndex < trackList.size(); trackIndex++) {
                        IStreamProvider provider = streamProviderCallbacks.createStreamProvider(service, i_fullFileName, "");
                        trackList.get(trackIndex).setMetaStreamProvider(provider);
                        onlyPlayQueue.add(new MediaQueue.QueueItem(trackList.get(trackIndex), service.getBrowseService(14)));
                    }

                    service.setQueue(onlyPlayQueue, false);
                }

                if (trackList.size() > 0)
                    retval = true;
            }
            // The probe provider is cleaned up whether or not the image decoded, while the
            // per-track providers stay attached to their tracks.
            if (streamProvider != null)
                streamProvider.cleanUp();
            
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in handleISOFile " + e);
            retval = false;
        }

        return retval;
    }

    /**
     * Downloads and parses a cue sheet over its own FTP connection, then appends one queue item
     * per AUDIO track, each marked with its start offset in CD frames within its audio file.
     * Returns false on login failure, a missing track list, no AUDIO track or any exception.
     */
    protected boolean handleCueFile(NetworkShareConfig info, String i_fullFileName)
    {
        org.apache.commons.net.ftp.FTPClient ftpClient = null;
        try
        {
            // An empty or missing encoding setting falls back to UTF8 for reading the cue text.
            String encoding = service.getMetaDataEncoding();
            if (encoding == null || encoding.length() == 0)
                encoding = "UTF8";

            // A fresh client is used instead of the shared one, and the finally block disconnects
            // it on every exit.
            ftpClient = new org.apache.commons.net.ftp.FTPClient();
            // The host is taken from the share's username field through getFtpHost.
            FtpConnectionHolder.connect(ftpClient, getFtpHost(info.username));

            if (!ftpClient.login(info.domain, info.getPassword())) {
                Progress.appendErrorLog("FTP handleCueFile: Failed to log in!");
                return false;
            }

            ftpClient.setFileType(2);
            // The cue text is read directly from the server stream with the chosen encoding.
            CueFormat.CueSheet cd = CueFormat.CueReader.parse(ftpClient.retrieveFileStream(i_fullFileName), encoding);

            // The sheet title becomes the album fallback and the sheet performer becomes the
            // artist fallback for every track.
            String albumArtist = cd.getTitle();
            String discArtist = cd.getPerformer();

            List<CueFormat.CueTrack> tracks = cd.getTracks();

            if (tracks == null)
                return false;

            double durationEntireFile = 0.0;

            String foundFileName = null;
            boolean foundAudioTrack = false;
            ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
            // The first pass finds the first AUDIO track and reads its audio file's metadata,
            // which later becomes the template copied into each track.
            if (tracks.size() > 0) {
                for (int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
                    if (tracks.get(trackIndex) != null) {
                        if (tracks.get(trackIndex).getDataType() != null) {
                            if (tracks.get(trackIndex).getDataType().contentEquals("AUDIO")) {
                                // FILE entries are resolved relative to the folder that holds the
                                // cue sheet.
                                String folderName = FtpFileBrowserFragment.parentPath(i_fullFileName);
                                foundFileName = folderName + "/" + tracks.get(trackIndex).getFile().getFileName();
                                trackInfo.setFileName(info.username + foundFileName);

                                StreamProviderCallbacks browsePlugin = service.getBrowseService(14);
                                IStreamProvider streamProvider = browsePlugin.createStreamProvider(service, info.username + foundFileName, "");
                                if (streamProvider != null) {
                                    trackInfo.setMetaStreamProvider(streamProvider);

                                    AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, streamProvider, true, false, 0, 0);

                                    streamProvider.cleanUp();
                                } else
                                    Progress.appendErrorLog("Couldn't create metaProvider in handleCue FTP from " + info.username + foundFileName);

                                // The whole file's duration is kept so the last track of the file
                                // can be given whatever time remains.
                                durationEntireFile = trackInfo.getDuration();
                                foundAudioTrack = true;

                                break;
                            }
                        }
                    }
                }
            }

            // A sheet that lists tracks but none marked AUDIO is rejected.
            if (tracks.size() > 0 && !foundAudioTrack) {
                Progress.appendErrorLog("Error in cue file (FTP), couldn't find audio track");
                return false;
            }

            // totalDurationInSequence and trackCountTest are reset whenever the audio file
            // changes, while lastCDFrames carries over.
            double totalDurationInSequence = 0;

            ArrayList<ESDTrackInfo> sequences = new ArrayList<>();

            int trackCountTest = 0;
            int lastCDFrames = 0;
            for (CueFormat.CueTrack track : tracks)
            {
                String trackType = track.getDataType();
                // Tracks without a FILE entry or file name are skipped and are not counted.
                if (track.getFile() == null || track.getFile().getFileName() == null)
                    continue;

                // A track with no data type is treated as audio, and any type other than AUDIO is
                // skipped.
                if (trackType != null)
                {
                    if (!trackType.contentEquals("AUDIO"))
                        continue;
                }

                String trackFileName = FtpFileBrowserFragment.parentPath(i_fullFileName) + "/" + track.getFile().getFileName();

                // A track's start is its first index in CD frames. With no index it reuses the
                // previous start and its offset becomes 0.
                int totalDurationCDFramesTrack = lastCDFrames;
                int startSampleCDFrames = 0;
                List<CueFormat.CueIndex> indexes = track.getIndices();
                if (indexes != null && indexes.size() > 0)
                {
                    totalDurationCDFramesTrack = indexes.get(0).getPosition().getTotalFrames();
                    startSampleCDFrames = totalDurationCDFramesTrack;
                }

                ESDTrackInfo sequenceTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                if (sequenceTrackInfo == null)
                    return false;

                // Each track starts as a copy of the current file's metadata and then gets its own
                // name and details flag.
                ESDTrackInfo.copyTo(trackInfo, sequenceTrackInfo);
                sequenceTrackInfo.setFileName(info.username + trackFileName);
                sequenceTrackInfo.setDetailsFilled(true);

                // a track in another audio file starts a new sequence
                if (!trackInfo.getFileName().contentEquals(info.username + trackFileName)) {
                    if (sequences.size() > 0) {
                        // close the previous one
                        sequences.get(sequences.size() - 1).setDurationCDFrames(-1);
                        // This must run before durationEntireFile is overwritten below, so the
                        // closed track gets the old file's leftover time: the whole duration for a
                        // lone track, or the whole minus the time already given to earlier tracks.
                        if (durationEntireFile > 0) {
                            if (sequences.size() == 1)
                                sequences.get(sequences.size() - 1).setDuration(durationEntireFile);
                            else
                                sequences.get(sequences.size() - 1).setDuration(durationEntireFile - totalDurationInSequence);
                        }
                    }

                    trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                    trackInfo.setFileName(info.username + trackFileName);
                    StreamProviderCallbacks browsePlugin = service.getBrowseService(14);
                    IStreamProvider provider = browsePlugin.createStreamProvider(service, info.username + trackFileName, "");
                    if (provider != null)
                    {
                        trackInfo.setMetaStreamProvider(provider);

                        AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, provider, true, false, 0, 0);

                        provider.cleanUp();
                    }

                    durationEntireFile = trackInfo.getDuration();

                    // Resetting the counter stops the next step from closing a track across the
                    // file boundary.
                    trackCountTest = 0;
                    totalDurationInSequence = 0.0;
                }
                // Frames between this track's start and the previous track's start, which is the
                // previous track's length when both are in the same file.
                int durationCDFramesSequence = totalDurationCDFramesTrack-lastCDFrames;

                // The track's own performer wins, and the sheet performer is the fallback.
                if (track.getPerformer() != null)
                    sequenceTrackInfo.setArtist(track.getPerformer());
                else if (discArtist != null)
                    sequenceTrackInfo.setArtist(discArtist);

                // The track's ALBUMTITLE tag wins, and the sheet title is the fallback.
                if (track.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE) != null)
                    sequenceTrackInfo.setAlbum(track.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE));
                else if (albumArtist != null)
                    sequenceTrackInfo.setAlbum(albumArtist);

                // The start offset lets playback seek into the shared audio file at this track's
                // position.
                sequenceTrackInfo.setOffsetCDFramesInFile(startSampleCDFrames);

                sequenceTrackInfo.setContainsEmbeddedAlbumArt(trackInfo.getContainsEmbeddedAlbumArt());

                // Each track gets its own provider on its audio file.
                sequenceTrackInfo.setMetaStreamProvider(service.getBrowseService(14).createStreamProvider(service, info.username + trackFileName, ""));

                String trackTitle = track.getTitle();
                if (trackTitle != null)
                    sequenceTrackInfo.setTitle(trackTitle);

                // The first track of each file has no earlier track in that file to close.
                if (trackCountTest > 0)
                {
                    if (sequences.size() > 0) {
                        // Two tracks with the same start would give a zero-length track, so
                        // parsing stops and the previous track is dropped with it.
                        if (durationCDFramesSequence == 0) {
                            Progress.appendErrorLog("Error parsing cue file!");
                            sequences.remove(sequences.size() - 1);
                            break;
                        } else {
                            // close the previous one
                            sequences.get(sequences.size() - 1).setDurationCDFrames(durationCDFramesSequence);

                            // Cue times count 75 frames per second: a track at 03:20:00 is 15000
                            // frames after one at 00:00:00, so the earlier track lasts 200.0
                            // seconds.
                            double duration = durationCDFramesSequence / 75.0;
                            sequences.get(sequences.size() - 1).setDuration(duration);

                            totalDurationInSequence += duration;
                        }
                    }
                }

                // A cue track number above zero is kept, and otherwise the track takes its 1-based
                // place in the list.
                int number = track.getNumber();
                if (number > 0)
                    sequenceTrackInfo.setTrackNr(number);
                else {
                    sequenceTrackInfo.setTrackNr(sequences.size() + 1);
                }

                sequences.add(sequenceTrackInfo);
                trackCountTest++;

                // This start becomes the reference point for the next track's length.
                lastCDFrames = totalDurationCDFramesTrack;
            }

            // The final track takes the rest of its file. With a 600-second file and earlier
            // tracks of 200 and 250 seconds it gets 150.
            if (sequences.size() > 0) {
                // close the last one
                sequences.get(sequences.size() - 1).setDurationCDFrames(-1);
                if (durationEntireFile > 0) {
                    if (sequences.size() == 1)
                        sequences.get(sequences.size() - 1).setDuration(durationEntireFile);
                    else
                        sequences.get(sequences.size() - 1).setDuration(durationEntireFile - totalDurationInSequence);
                }

                ArrayList<MediaQueue.QueueItem> queue = new ArrayList<>();
                for (ESDTrackInfo info2 : sequences) {
                    info2.setDetailsFilled(true);
                    queue.add(new MediaQueue.QueueItem(info2, this));
                }

                // Tracks are appended to the existing queue, and the caller sets the play
                // position.
                service.queue.addTracksToQueue(service, queue, false, false);

                return true;
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in handleCueFile FTP, " + e);
        } finally
        {
            try
            {
                // The disconnect in finally also runs on the early returns above, such as a failed
                // login or a missing track list.
                if (ftpClient != null)
                    ftpClient.disconnect();
            } catch (Exception e) {
                Progress.logE("disconnect ftp cue", e);
            }
        }

        return false;
    }

    /**
     * Clears the play queue, then builds and starts it on a background task from an ISO image, a
     * cue sheet or a folder's track items. Playback begins at the selected file.
     */
    boolean setupSongs(final NetworkShareConfig networkInfo, final String fileName, final List<TrackItem> trackItems) {
        // The lock covers only clearing the queue and starting the task, and the background work
        // runs after it has been released.
        synchronized (this) {
            try {

                // The queue is emptied before any new items exist, so the ISO and cue handlers
                // append to an empty queue.
                service.queue.clearQueue(service);

                new AsyncTask<Void, Integer, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        Progress.openProgressWindow("Adding to queue");
                    }

                    protected void onProgressUpdate(Integer... progress) {
                        Progress.updateProgressValue(progress[0]);
                    }

                    protected Boolean doInBackground(Void... paramao) {
                        try {
                            boolean retval = true;
                            // An .iso name sends the share-prefixed path to handleISOFile in
                            // append mode, and playback starts at the first track.
                            if (fileName.toLowerCase().endsWith(".iso"))
                            {
                                retval = handleISOFile(service, networkInfo.username + fileName, ArtistItem.this, false, false);
                                if (retval)
                                    service.queue.setCurrentPlayPosition(0);

                                return retval;
                            } else if (fileName.toLowerCase().endsWith(".cue")) {
                                retval = handleCueFile(networkInfo, fileName);
                                if (retval)
                                    service.queue.setCurrentPlayPosition(0);

                                return retval;
                            } else {
                                if (trackItems == null) {
                                    Progress.appendErrorLog("i_entriesInFolder is null!");
                                    return false;
                                }

                                // The position starts at -1, so if no item matches fileName it
                                // stays there and onPostExecute does not start playback.
                                service.queue.setCurrentPlayPosition(-1);

                                ArrayList<MediaQueue.QueueItem> queue = new ArrayList<>();

                                Progress.setProgressMax(trackItems.size());

                                SambaShareProvider.loadNetworkShares(service);

                                ESDTrackInfo trackInfoToStart = null;
                                boolean firstTrackOK = true;

                                for (int index = 0; index < trackItems.size(); index++) {
                                    // Entries flagged local and those whose mimeType ends in .iso
                                    // are left out of the folder queue.
                                    if (!trackItems.get(index).isLocal && !trackItems.get(index).mimeType.toLowerCase().endsWith(".iso")) {
                                        // doGaplessCheck is false, so this reads no metadata. It
                                        // fails only on a null share or an exception, and a
                                        // failure sets firstTrackOK, which is passed on as
                                        // i_local.
                                        if (ArtistItem.preAddToQueueStatic(trackItems.get(index).trackInfo, firstTrackOK, false, false, service, networkInfo)) {
                                            queue.add(new MediaQueue.QueueItem(trackItems.get(index).trackInfo, ArtistItem.this));

                                            // The item whose mimeType equals fileName is
                                            // remembered as the one to start playing.
                                            if (trackItems.get(index).mimeType.contentEquals(fileName))
                                                trackInfoToStart = trackItems.get(index).trackInfo;
                                        } else {
                                            firstTrackOK = false;
                                        }
                                    }

                                    publishProgress(index);
                                }

                                // Items are sorted by track number before queuing, so the start
                                // track's index can change and is found afterwards.
                                FileQueueLoader.sortByTrackNumber(queue);

                                service.queue.addTracksToQueue(service, queue, false, false);

                                // The start track is matched by reference, not by name, after
                                // sorting and adding.
                                for (int index = 0; index < queue.size(); index++) {
                                    if (queue.get(index).trackInfo == trackInfoToStart)
                                        service.queue.setCurrentPlayPosition(index);
                                }

                                return true;
                            }
                        } catch (OutOfMemoryError e) {
                            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread setupSongs FTP", e, true);
                        }

                        // Reached only after an error was caught in the block above.
                        Logger.logError("Network bg NOT ok FTP");

                        return false;
                    }

                    protected void onPostExecute(Boolean result) {
                        try {
                            Progress.closeProgressWindow();
                            // Playback starts only on success and when a start position was set.
                            if (result && service.queue.getCurrentPosition() >= 0)
                                service.playAtPosition(service.queue.getCurrentPosition(), true);

                            // The queue-changed notice is sent whether or not the task succeeded.
                            service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                        } catch (OutOfMemoryError e) {
                            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post setupSongs", e, true);
                        }
                    }
                }.execute((Void[]) null);

            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in samba setupSongs", e, true);
                return false;
            }
        }

        // Every path returns false, including after the task has started, so success shows only
        // through the queue and playback the task sets up.
        return false;
    }
}
