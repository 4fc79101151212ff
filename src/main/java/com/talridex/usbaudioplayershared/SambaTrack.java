package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.ESDTrackInfoVector;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.talridex.usbplayernative.SacdDecoderUtils;
import com.talridex.usbplayernative.SambaV2InputStreamProvider;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Instance methods use the stored service to load share configs and change the queue; the static
 * helpers work only on the `DiskShare` and paths they are given.
 */
public class SambaTrack extends AbstractMediaSource implements StreamProviderCallbacks {

    /**
     * Keeps the playback service that every instance method uses for share lookup, the queue,
     * notifications and strings.
     */
    public SambaTrack(MediaPlaybackService service) {
        this.service = service;
    }

    /**
     * Reports a connection without checking the network, because sessions are fetched from
     * `SmbSessionHolder` only when a file is actually opened.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void onStart() {

    }

    /**
     * Returns 15, the same number this class passes to `service.getBrowseService` when it builds
     * queue items from ISO tracks and fetched folders.
     */
    @Override
    public int getModelNr() {
        return 15;
    }

    /**
     * Orders entries naturally, so digit runs compare by numeric value: "Track 2" comes before
     * "Track 10", which plain string order would reverse.
     */
    public static final class FileNameComparator implements
            Comparator<SambaFileBrowserFragment2.SambaFileEntry> {
        /**
         * Uses zero-width lookarounds to split wherever a digit meets a non-digit, without
         * dropping characters; for example, "Disc1Track10.flac" becomes "Disc", "1", "Track",
         * "10", ".flac".
         */
        private static final Pattern digitBoundary = Pattern
                .compile("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

        /**
         * This static setting applies to every comparator instance. A value below 1 selects a
         * plain case-insensitive compare of the whole name, 1 compares at most one digit run by
         * value, and 2 compares up to three.
         */
        static int sortMode = 1;

        @Override
        public final int compare(SambaFileBrowserFragment2.SambaFileEntry x,
                                 SambaFileBrowserFragment2.SambaFileEntry y) {
            // Entries without directory information sort before all others, and two such entries
            // compare as equal.
            if (x.info == null || y.info == null) {
                return (x.info == null) ? ((y.info == null) ? 0 : -1) : 1;
            }

            // Any exception in the natural compare, such as `charAt(0)` on the single empty part
            // produced by an empty name, falls back to the case-insensitive compare in the catch
            // block.
            try {
                if (sortMode >= 1) {
                    // maximum number of numeric parts that are compared by value
                    int max = sortMode == 2 ? 3 : 1;
                    int numP = 0;
                    // Only the last path component is compared, so entries from different
                    // directories are ordered by their own names.
                    String[] xParts = digitBoundary.split(StorageFileUtils.getNameFromPath(x.info.getFileName()));
                    String[] yParts = digitBoundary.split(StorageFileUtils.getNameFromPath(y.info.getFileName()));
                    // The loop stops at the shorter part list, or once `max` numeric parts have
                    // been compared by value. Any parts after that point are not looked at, and
                    // the part counts decide.
                    int len = Math.min(xParts.length, yParts.length);
                    for (int i = 0; i < len && numP < max; ++i) {
                        int result = 0;
                        // Each part is either all digits or all non-digits, so its first character
                        // is enough to tell which kind it is.
                        char xC = xParts[i].charAt(0);
                        char yC = yParts[i].charAt(0);
                        if ((xC >= '0' && xC <= '9') && (yC >= '0' && yC <= '9')) {
                            // `BigInteger` handles digit runs of any length, so a long run such as
                            // a 25-digit catalogue number cannot overflow the way
                            // `Integer.parseInt` would.
                            BigInteger xBI = new BigInteger(xParts[i]);
                            BigInteger yBI = new BigInteger(yParts[i]);
                            result = xBI.compareTo(yBI);
                            // Only numeric comparisons count towards the limit. Text parts can be
                            // compared without limit until the numeric quota is used up.
                            ++numP;
                        }
                        // Numerically equal runs such as "01" and "1" still differ as text, so the
                        // string compare breaks the tie and puts "01" first. Text parts that are
                        // both non-numeric also reach this line with `result` at 0.
                        if (result == 0) {
                            result = xParts[i].compareTo(yParts[i]);
                        }
                        if (result != 0) {
                            return result;
                        }
                    }
                    // When every compared part is equal, the name with fewer parts sorts first;
                    // for example, "Song" comes before "Song2".
                    return xParts.length - yParts.length;
                } else {
                    return x.info.getFileName().compareToIgnoreCase(y.info.getFileName());
                }
            } catch (Exception e) {
                return x.info.getFileName().compareToIgnoreCase(y.info.getFileName());
            }
        }
    }

    /**
     * Walks the directory tree depth-first in sorted order. It recurses into each subdirectory at
     * the point where it appears in the listing and appends each audio file as a full smb URL. An
     * exception stops the walk for this level only; the entries already added stay in
     * `currentList` and the error is logged.
     */
    static void addAudioFiles(final DiskShare diskShare, String directory, ArrayList<String> currentList, boolean replaceQueue, String rootFolder) {
        try {
            List<SambaFileBrowserFragment2.SambaFileEntry> files = listFilteredFiles(diskShare, directory);
            Collections.sort(files, new FileNameComparator());
            for (int i = 0; i < files.size(); i++) {
                if (SambaFileBrowserFragment2.isDirectory(files.get(i).info)) {
                    // The recursion depth follows the folder nesting on the share. Very deep trees
                    // can raise `StackOverflowError`, which `queueShuffledFolder` catches and
                    // reports.
                    addAudioFiles(diskShare, directory + "/" + files.get(i).info.getFileName(), currentList, replaceQueue, rootFolder);
                } else {
                    String fileName = files.get(i).info.getFileName();
                    String fullName = "smb://" + diskShare.getSmbPath().getHostname() + "/" + diskShare.getSmbPath().getShareName() + "/" + directory + "/" + fileName;
                    currentList.add(fullName);
                }
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in addAudioFiles1" + e.getMessage());
        }
    }

    /**
     * Top-level entry for collecting every audio file below `directory` into `currentList`,
     * updating the progress bar once per top-level entry. Subfolders are handed to
     * `addAudioFiles`; errors are logged and leave a partial list.
     */
    static void fillPartyShuffleList(final DiskShare diskShare, String directory, boolean replaceQueue, ArrayList<String> currentList, String rootFolder, MediaPlaybackService service) {
        try {
            List<SambaFileBrowserFragment2.SambaFileEntry> files = listFilteredFiles(diskShare, directory);
            // An empty or unreadable folder returns right away, so the caller sees an empty list
            // and the progress is never updated.
            if (files.size() == 0)
                return;

            Collections.sort(files, new FileNameComparator());

            for (int i = 0; i < files.size(); i++) {
                // update progress
                Progress.updateProgress((double) i / files.size());

                if (SambaFileBrowserFragment2.isDirectory(files.get(i).info)) {
                    // An empty `directory` means the share root. Passing only the child name there
                    // keeps the path relative to the share, without a leading slash.
                    if (directory.length() > 0)
                        addAudioFiles(diskShare, directory + "/" + files.get(i).info.getFileName(), currentList, replaceQueue, rootFolder);
                    else
                        addAudioFiles(diskShare, files.get(i).info.getFileName(), currentList, replaceQueue, rootFolder);
                } else {
                    String fullName = "smb://" + diskShare.getSmbPath().getHostname() + "/" + diskShare.getSmbPath().getShareName() + "/" + directory + "/" + files.get(i).info.getFileName();

                    currentList.add(fullName);
                }
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in fillPartyShuffleList" + e.getMessage());
        }
    }

    /**
     * Lists one directory of the share and keeps only entries worth browsing: directories whose
     * name does not end in "." (which drops the "." and ".." entries) and files the audio filter
     * accepts by lower-cased name. Each kept entry remembers `dir`. An exception is logged and
     * whatever was collected so far is returned, so the result is never null.
     */
    static ArrayList<SambaFileBrowserFragment2.SambaFileEntry> listFilteredFiles(final DiskShare diskShare, final String dir) {
        // `dir` must be a path inside the share; a full smb URL here is only logged, and the
        // listing is still attempted.
        if (dir.contains("smb:"))
            Progress.appendErrorLog("getFilteredFiles for " + diskShare.toString() + ", called with " + dir);

        final ArrayList<SambaFileBrowserFragment2.SambaFileEntry> files = new ArrayList<>();

        try {
            List<FileIdBothDirectoryInformation> list = diskShare.list(dir);

            for (FileIdBothDirectoryInformation file : list) {
                if ((!file.getFileName().endsWith(".") && SambaFileBrowserFragment2.isDirectory(file)) || AudioFileFilter.isSupportedAudioFile(file.getFileName().toLowerCase()))
                    files.add(new SambaFileBrowserFragment2.SambaFileEntry(dir, file));
            }
        } catch (Exception e) {
            Progress.logE("SMBv2 getFilteredFilesB " + dir, e);
        }
        return files;
    }

    static String getShareAndPath(String smbFile) {
        if (smbFile.startsWith("smb://")) {
            smbFile = smbFile.substring(6);
            int slashIndex = smbFile.indexOf("/");
            // Values below 1 cover both a missing slash (-1) and an empty host name (0); in both
            // cases the result is "".
            if (slashIndex < 1)
                return "";
            // cut off the host name
            smbFile = smbFile.substring(slashIndex + 1);
        } else
            smbFile = "";

        return smbFile;
    }

    static String getPathInShare(String smbFile) {
        if (smbFile.startsWith("smb://")) {
            smbFile = smbFile.substring(6);
            int slashIndex = smbFile.indexOf("/");
            if (slashIndex < 1)
                return "";
            // cut off the host name and the share name
            smbFile = smbFile.substring(slashIndex + 1);
            slashIndex = smbFile.indexOf("/");
            if (slashIndex < 1)
                return "";
            smbFile = smbFile.substring(slashIndex + 1);
        }

        return smbFile;
    }

    static String getShareName(String smbFile) {
        String pathAndShare = getShareAndPath(smbFile);
        int slashIndex = pathAndShare.indexOf("/");
        if (slashIndex < 0)
            return "";

        return pathAndShare.substring(0, slashIndex);
    }

    /**
     * Opens a file for reading only. Other clients may read it at the same time, and `FILE_OPEN`
     * makes the call fail when the file does not exist instead of creating it. Both full smb URLs
     * and share-relative paths work, through `getPathInShare`. The caller owns the returned handle
     * and must close it or pass it on to a provider.
     */
    static File openSmbFile(DiskShare diskShare, String fullFileName) {
        Set<SMB2ShareAccess> shareAccesses = new HashSet<>();
        shareAccesses.add(SMB2ShareAccess.FILE_SHARE_READ);

        // `FILE_RANDOM_ACCESS` tells the server that reads will jump around, which matches how the
        // native decoders seek inside the file.
        HashSet<SMB2CreateOptions> createOptions = new HashSet<>(EnumSet.of(SMB2CreateOptions.FILE_RANDOM_ACCESS));

        return diskShare.openFile(getPathInShare(fullFileName), EnumSet.of(AccessMask.GENERIC_READ), null, shareAccesses, SMB2CreateDisposition.FILE_OPEN, createOptions);
    }

    /**
     * Probes an ISO image through a temporary provider. If the SACD decoder accepts it, the method
     * gives every listed track its own provider on a fresh file handle and either appends the
     * tracks (`clearQueue` false) or replaces the queue (`clearQueue` true). It returns true only
     * when the image decodes and lists at least one track; a failure is logged and gives false.
     */
    public static boolean loadIsoFile(MediaPlaybackService service, DiskShare share, String isoFile, StreamProviderCallbacks browseItem, boolean clearQueue, boolean authors) {
        File smbFile = null;
        SambaV2InputStreamProvider sisp = null;
        try {
            smbFile = openSmbFile(share, isoFile);

            // The file's end-of-file value gives the provider the total stream length, which it
            // needs for seeking and size checks.
            sisp = NativeProviderFactory.newSambaV2InputStreamProvider(smbFile, smbFile.getFileInformation().getStandardInformation().getEndOfFile());
            if (SacdDecoderUtils.canDecodeStatic(isoFile, sisp)) {
                ESDTrackInfoVector trackList = SacdDecoderUtils.getTrackList(isoFile, sisp);

                if (!clearQueue) {
                    ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<>();
                    for (int i = 0; i < trackList.size(); i++) {
                        // Each track gets its own handle, so its reads do not depend on the probe
                        // handle that the finally block closes. The size is read from the probe
                        // handle because both handles open the same file.
                        SambaV2InputStreamProvider sisp2 = NativeProviderFactory.newSambaV2InputStreamProvider(openSmbFile(share, isoFile), smbFile.getFileInformation().getStandardInformation().getEndOfFile());
                        trackList.get(i).setMetaStreamProvider(sisp2);
                        // Stores the full smb URL as the track's name, so later share lookups by
                        // address can find this share again.
                        trackList.get(i).setFileName("smb://" + share.getSmbPath().getHostname() + "/" + share.getSmbPath().getShareName() + "/" + isoFile);
                        MediaQueue.QueueItem queueItem = new MediaQueue.QueueItem(trackList.get(i), service.getBrowseService(15));
                        queueItems.add(queueItem);
                    }
                    service.queue.addTracksToQueue(service, queueItems, false, false);
                } else {
                    ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<>();
                    for (int i = 0; i < trackList.size(); i++) {
                        SambaV2InputStreamProvider sisp2 = NativeProviderFactory.newSambaV2InputStreamProvider(openSmbFile(share, isoFile), smbFile.getFileInformation().getStandardInformation().getEndOfFile());
                        trackList.get(i).setMetaStreamProvider(sisp2);
                        trackList.get(i).setFileName("smb://" + share.getSmbPath().getHostname() + "/" + share.getSmbPath().getShareName() + "/" + isoFile);
                        MediaQueue.QueueItem queueItem = new MediaQueue.QueueItem(trackList.get(i), service.getBrowseService(15));
                        queueItems.add(queueItem);
                    }
                    service.setQueue(queueItems, false);
                }
                // On this success path the finally block still runs, releasing the probe provider
                // and handle while the per-track providers stay attached to their tracks.
                return trackList.size() > 0;
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in handleISOFile " + e);
        } finally {
            // Runs on every exit. It deletes the native probe provider and closes the probe
            // handle, whether decoding failed, threw, or succeeded.
            if (sisp != null)
                NativeProviderFactory.deleteSambaV2InputStreamProvider(sisp);
            if (smbFile != null)
                smbFile.closeSilently();
        }
        return false;
    }

    /**
     * Returns true when a configured SMB2 share matches the track's address, whether or not
     * metadata was read. When `getMetaData` is set and the track has no metadata provider yet, it
     * reads tags (and the picture if `getPicture`) through a short-lived provider. If no share
     * matches, it logs the configured shares and returns false.
     */
    public static boolean preAddToQueue(ESDTrackInfo track, boolean addToQueue, boolean getMetaData, boolean getPicture, MediaPlaybackService service) {
        try {
            ArrayList<NetworkShareConfig> shareData = SambaShareProvider.loadNetworkShares(service);
            if (shareData.size() == 0)
                return false;

            // Finds the config whose address the track's URL belongs to, limited to SMB2 shares.
            NetworkShareConfig share = SambaShareProvider.findShareForAddress(shareData, track.getFileName(), NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2);

            if (share != null) {

                if (getMetaData && track.getMetaStreamProvider() == null) {
                    // create meta data provider
                    DiskShare diskShare = SmbSessionHolder.getInstance().getShare(share, service);
                    if (diskShare != null) {
                        // The strict-mode policy is relaxed to allow network access on the current
                        // thread, because this method can be called from a thread whose policy
                        // forbids it. The previous policy is saved so it can be restored after the
                        // probe.
                        StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
                        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

                        File smbFile = SambaTrack.openSmbFile(diskShare, track.getFileName());

                        SambaV2InputStreamProvider sisp = NativeProviderFactory.newSambaV2InputStreamProvider(smbFile, smbFile.getFileInformation().getStandardInformation().getEndOfFile());
                        AvCodecDecoderUtils.fillTrackInfoWithOptions(track, sisp, getPicture, false, 0, 0);
                        // The probe provider is deleted straight after the tags are read; the
                        // track is left without a metadata provider of its own.
                        NativeProviderFactory.deleteSambaV2InputStreamProvider(sisp);
                        StrictMode.setThreadPolicy(old);
                    }
                }

                return true;
            } else {
                // Logs the username of each configured share and the requested file name, to show
                // why no share matched.
                Progress.appendErrorLog("SMBv2: preAddToQueue: shareData == null!");
                for (int i = 0; i < shareData.size(); i++) {
                    Progress.appendErrorLog("Share " + i + " = " + shareData.get(i).username);

                }
                Progress.appendErrorLog("filename = " + track.getFileName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Progress.appendErrorLog("Exception in preAddToQueue! " + e.getMessage());
        }
        // Reached by every path that did not return true: no matching share, or an exception.
        Progress.appendErrorLog("Failure in preAddToQueue!");

        return false;
    }

    /**
     * Collects every audio file below `currentPath`, turns each into a bare queue item titled by
     * its file name, and replaces the queue with them. The queue is shuffled unless `authors` is
     * set, and playback starts at position 0 once the UI thread regains control. A progress window
     * is open for the whole run.
     */
    @SuppressLint("StaticFieldLeak")
    public void queueShuffledFolder(final DiskShare currentShare, final String currentPath, final int cbStartIndex, final boolean authors) {
        new AsyncTask<Void, Void, Boolean>() {


            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean ok = false;

                try {
                    // create list of audio files
                    ArrayList<String> fullPathNames = new ArrayList<String>();

                    // `currentPath` is passed both as the folder to walk and as the root folder
                    // argument.
                    fillPartyShuffleList(currentShare, currentPath, true, fullPathNames, currentPath, service);

                    if (fullPathNames.size() > 0) {
                        ArrayList<MediaQueue.QueueItem> items = new ArrayList<>();
                        for (String fileName : fullPathNames) {
                            ESDTrackInfo track = ESDTrackInfo.getNewESDTrackInfo();
                            track.setFileName(fileName);

                            String title = StorageFileUtils.getNameFromPath(fileName);
                            track.setTitle(title);

                            // Items point at this instance as their source, so `SambaTrack` itself
                            // is asked to open them later. No metadata is read here, so the queue
                            // fills quickly even for large trees.
                            MediaQueue.QueueItem item = new MediaQueue.QueueItem(track, SambaTrack.this);

                            items.add(item);
                        }

                        if (items.size() > 0)
                            service.queue.setQueueAndShuffle(service, items, false, !authors ? MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON : MediaQueue.ShuffleAction.SHUFFLE_ACTION_OFF);
                        // `ok` is set only when at least one file was found; otherwise
                        // `onPostExecute` shows the "no songs found" toast.
                        ok = true;
                    }
                } catch (StackOverflowError ex) {
                    // Deep folder recursion in `addAudioFiles` can run out of stack. That error is
                    // reported here instead of crashing the worker thread.
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, "StackOverflowError!", "Out of stack!\n.");
                } catch (OutOfMemoryError e) {
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringError) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringOutOfMemory));
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread updateAutoShuffleList", e, true);
                }
                return ok;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                try {
                    Progress.closeProgressWindow();
                    if (ok) {
                        // Queue position 0 of the new queue is the first collected file, or the
                        // first item after shuffling.
                        System.gc();
                        // Playback starts at position 0 of the replaced queue.
                        service.queue.setCurrentPlayPosition(0);
                        service.playCurrentTrack();
                    } else
                        ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringNoSongsFound));
                } catch (OutOfMemoryError e) {
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringError) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringOutOfMemory));
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post updateAutoShuffleList", e, true);
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background walk, so the progress window is
                // visible while `fillPartyShuffleList` updates it.
                System.gc();
                Progress.openProgressWindow("Filling play queue");
            }


        }.execute((Void[]) null);

    }


    /**
     * Resolves `path` to a configured SMB2 share and hands the caller a raw `InputStream` of the
     * file through `callback`. A missing share config, failed session, missing file or exception
     * each report null, so the caller's null check is the only failure signal.
     */
    @Override
    public void openFileStream(final String path, final StreamCallback callback) {
        try {
            final ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);
            if (shares.size() == 0)
            {
                // No shares are configured, so the method reports right away on the calling
                // thread.
                callback.onStreamReady(null);
                return;
            }

            NetworkShareConfig share = SambaShareProvider.findShareForAddress(shares, path, NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2);

            if (share != null) {

                // Network access happens on a new plain thread, so `callback.onStreamReady` runs
                // on that worker thread and not on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DiskShare s = SmbSessionHolder.getInstance().getShare(share, service);
                            if (s != null)
                            {
                                // The existence check turns a missing file into a null result,
                                // without relying on an exception from the open.
                                if (s.fileExists(SambaTrack.getPathInShare(path)))
                                {
                                    File smbFile = openSmbFile(s, SambaTrack.getPathInShare(path));
                                    if (smbFile != null)
                                    {
                                        // The handle is not closed here, because the stream reads
                                        // through it; whoever consumes the stream ends up owning
                                        // the open file.
                                        InputStream is = smbFile.getInputStream();

                                        callback.onStreamReady(is);
                                    }
                                    else
                                        callback.onStreamReady(null);
                                }
                                else
                                    callback.onStreamReady(null);

                            }
                            else
                                callback.onStreamReady(null);

                        } catch (Exception ex) {
                            Progress.logE("", ex);
                            callback.onStreamReady(null);
                        }
                    }
                }).start();

            } else {
                callback.onStreamReady(null);
            }
        } catch (Exception e) {
            Progress.logE("getInputStream SambaV2", e);
            callback.onStreamReady(null);
        }
    }

    /**
     * Replaces the queue with the contents of the folder that holds `trackInfo`, through
     * `setupSongs`. That call also chooses the given track as the play position, or handles it as
     * an ISO or cue file. Nothing happens for a null track or when no SMB2 share matches its name.
     */
    @Override
    public void playContainingFolder(ESDTrackInfo trackInfo) {
        if (trackInfo != null) {
            final String fileName = trackInfo.getFileName();

            ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);
            int shareIndex = SambaShareProvider.findShareIndex(shares, trackInfo.getFileName(), NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2);
            // The index from `findShareIndex` is range-checked before use, because a negative
            // value means no share matched.
            if (shareIndex >= 0 && shareIndex < shares.size()) {
                final DiskShare diskShare = SmbSessionHolder.getInstance().getShare(shares.get(shareIndex), service);
                if (diskShare != null) {
                    // The parent is taken from the track's path inside the share.
                    String parent = StorageFileUtils.getParentPath(getPathInShare(fileName));
                    // `listFilteredFiles` records `parent` in every entry, which lets `setupSongs`
                    // rebuild each file's share path.
                    ArrayList<SambaFileBrowserFragment2.SambaFileEntry> songs = listFilteredFiles(diskShare, parent);
                    setupSongs(shareIndex, fileName, songs);
                } else
                    Progress.appendErrorLog("diskShare is null in playContainingFolder " + trackInfo.getFileName());
            }
        }
    }

    /**
     * Builds a native stream provider for `filename` synchronously on the calling thread. It
     * returns null when no SMB2 share matches or no session can be obtained. The share is looked
     * up twice: first by index, for the range check and error log, then by config for the session.
     */
    @Override
    public IStreamProvider createStreamProvider(Context context, String filename, String browsePath) {
        final ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(context);

        int shareIndex = SambaShareProvider.findShareIndex(shares, filename, NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2);
        if (shareIndex >= 0 && shareIndex < shares.size()) {
            NetworkShareConfig share = SambaShareProvider.findShareForAddress(shares, filename, NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2);

            SambaV2InputStreamProvider streamProvider = null;

            if (share != null) {
                DiskShare smbShare = SmbSessionHolder.getInstance().getShare(share, service);

                if (smbShare != null) {
                    File smbFile = openSmbFile(smbShare, filename);

                    // The handle opened on the previous line is passed to the provider together
                    // with its end-of-file size.
                    streamProvider = NativeProviderFactory.newSambaV2InputStreamProvider(smbFile, smbFile.getFileInformation().getStandardInformation().getEndOfFile());
                }
            }
            return streamProvider;
        } else {
            Progress.appendErrorLog("shareIndex " + shareIndex + " out of range " + shares.size());
            return null;
        }
    }

    /**
     * Opens a track in the background and passes a playback provider to `callback.onStreamReady`.
     * If the track's details are not yet filled, a second short-lived provider reads its metadata
     * first. Every failure path calls `callback.onComplete` instead, and a share that exists but
     * is disconnected triggers a toast on the UI thread.
     */
    @Override
    public void openTrackAsync(final ESDTrackInfo track, final StreamCallback2 callback) {
        try {
            // A one-element array lets the anonymous task set a flag in `doInBackground` and read
            // it in `onPostExecute`, since captured locals must be effectively final.
            final boolean[] disconnected = new boolean[]{false};
            final ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);
            // This runs on the calling thread; with no configured shares, `onComplete` is called
            // before any task starts.
            if (shares.size() == 0) {
                Progress.appendErrorLog("openAsync: no shares found!");
                callback.onComplete();
                return;
            }
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... arg0) {
                    try {
                        NetworkShareConfig share = SambaShareProvider.findShareForAddress(shares, track.getFileName(), NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2);
                        if (share != null) {
                            DiskShare diskShare = SmbSessionHolder.getInstance().getShare(share, service);
                            // A cached session whose connection has dropped is treated like a
                            // missing one, so no open is attempted on it.
                            if (diskShare != null && diskShare.isConnected()) {
                                Progress.appendVerboseLog("OPEN ASYNC SMBv2 " + track.getFileName());

                                File smbFile = openSmbFile(diskShare, track.getFileName());
                                SambaV2InputStreamProvider sisp = NativeProviderFactory.newSambaV2InputStreamProvider(smbFile, smbFile.getFileInformation().getStandardInformation().getEndOfFile());

                                if (callback != null) {
                                    if (!track.getDetailsFilled()) {
                                        // Metadata is read through its own handle and provider, so
                                        // the playback provider `sisp` is handed over with its
                                        // read position unused. The probe provider is deleted
                                        // right after.
                                        SambaV2InputStreamProvider sisp2 = NativeProviderFactory.newSambaV2InputStreamProvider(openSmbFile(diskShare, track.getFileName()), smbFile.getFileInformation().getStandardInformation().getEndOfFile());
                                        AvCodecDecoderUtils.fillTrackInfoWithOptions(track, sisp2, true, false, 0, 0);
                                        NativeProviderFactory.deleteSambaV2InputStreamProvider(sisp2);
                                    }

                                    callback.onStreamReady(track.getFileName(), sisp);
                                }
                                return true;
                            } else {
                                // The flag is set only when a session exists but is disconnected;
                                // a null session just completes without a toast.
                                if (diskShare != null && !diskShare.isConnected())
                                    disconnected[0] = true;

                                Progress.appendErrorLog("DiskShare was null in openAsync SMBv2");
                                if (callback != null)
                                    callback.onComplete();
                            }
                        } else
                        {
                            if (callback != null)
                                callback.onComplete();
                        }
                    } catch (OutOfMemoryError e) {
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringError) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringOutOfMemory));
                        if (callback != null)
                            callback.onComplete();
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread openAsync SambaV2", e, true);
                        if (callback != null)
                            callback.onComplete();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean drawStartProgress) {
                    try {
                        // Only the disconnect flag is examined; the Boolean result is not used for
                        // anything else.
                        if (disconnected[0])
                            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "Server was disconnected!");
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread openAsync SambaV2 post", e, true);
                    }
                }

                @Override
                protected void onPreExecute() {
                }
            }.execute((Void[]) null);
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in openAsync! " + e.getMessage());
        }

    }

    /**
     * Collects queue items for several folders, each walked recursively, with every file's
     * metadata read through `preAddToQueue`. All paths are resolved against the share that matches
     * the first path. The list, or null on failure, is passed to `callback` on the UI thread.
     */
    public static class SambaFetchFolderTask extends AsyncTask<Void, Integer, ArrayList<MediaQueue.QueueItem>> {

        ArrayList<String> paths;
        ResultCallback<MediaQueue.QueueItem> callback;

        MediaPlaybackService service;

        public SambaFetchFolderTask(ArrayList<String> paths, ResultCallback<MediaQueue.QueueItem> callback, MediaPlaybackService service)
        {
            this.paths = paths;
            this.callback = callback;
            this.service = service;
        }

        @Override
        protected ArrayList<MediaQueue.QueueItem> doInBackground(Void... arg0) {
            try {
                ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);
                // A missing share list or an empty path list gives a null result.
                if (shares == null || paths.size() == 0)
                    return null;


                // Only the first path picks the share; later paths are assumed to be on the same
                // share.
                int shareIndex = SambaShareProvider.findShareIndex(shares, paths.get(0), NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2);

                // A negative index means no SMB2 share matched, and the task returns null.
                if (shareIndex >= 0) {
                    final DiskShare diskShare = SmbSessionHolder.getInstance().getShare(shares.get(shareIndex), service);
                    ArrayList<MediaQueue.QueueItem> currentList = new ArrayList<>();

                    for (String path : paths) {
                        // create list of audio files
                        ArrayList<String> fullPathNames = new ArrayList<String>();

                        fillPartyShuffleList(diskShare, path, false, fullPathNames, path, service);

                        // The progress window is reopened for each path, with its maximum set to
                        // that path's file count. The values published below therefore count from
                        // 0 within each path.
                        Progress.closeProgressWindow();
                        Progress.openProgressWindow("Adding to queue");
                        Progress.setProgressMax(fullPathNames.size());

                        for (int i = 0; i < fullPathNames.size(); i++) {
                            ESDTrackInfo track = ESDTrackInfo.getNewESDTrackInfo();
                            track.setFileName(fullPathNames.get(i));

                            // Metadata is read without pictures. Files whose share cannot be
                            // matched are left out of the result.
                            boolean added = preAddToQueue(track, false, true, false, service);

                            if (added)
                                currentList.add(new MediaQueue.QueueItem(track, service.getBrowseService(15)));

                            publishProgress(i);
                        }

                    }
                    return currentList;
                }
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background SambaFetchFolderContentsTask", e, true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaQueue.QueueItem> items) {
            try {

                Progress.closeProgressWindow();

                // `items` can be null after any failure, so the callback must accept null.
                callback.onResult(items);
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post SambaFetchFolderContentsTask", e, true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Progress.updateProgressValue(values[0]);
        }

        @Override
        protected void onPreExecute() {
            System.gc();
            Progress.openProgressWindow("Adding songs");
        }
    }

    /**
     * Collects every audio file below `currentPath`, reads each file's metadata, and then acts on
     * the result. With `replaceQueue` set, the queue is replaced. Otherwise the items are appended
     * to the queue, or, when `stored` is true, appended to the named playlist instead. Unlike the
     * other tasks here, it runs on the thread-pool executor, so it is not serialized behind other
     * `AsyncTask`s.
     */
    @SuppressLint("StaticFieldLeak")
    public void addFolderToQueue(final DiskShare currentShare, final String currentPath, final boolean stored, final String storedName, final boolean replaceQueue) {
        new AsyncTask<Void, Integer, Boolean>() {
            // Holds the items to store, passing them from `doInBackground` to `onPostExecute`,
            // where the playlist is written.
            final ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... arg0) {
                try {
                    // create list of audio files
                    ArrayList<String> fullPathNames = new ArrayList<String>();

                    // A null share skips all the work, and the task returns false.
                    if (currentShare != null) {
                        fillPartyShuffleList(currentShare, currentPath, false, fullPathNames, currentPath, service);

                        Progress.closeProgressWindow();
                        Progress.openProgressWindow("Adding to queue");
                        Progress.setProgressMax(fullPathNames.size());

                        ArrayList<MediaQueue.QueueItem> currentQueueItems = new ArrayList<>();

                        for (int i = 0; i < fullPathNames.size(); i++) {
                            ESDTrackInfo track = ESDTrackInfo.getNewESDTrackInfo();
                            track.setFileName(fullPathNames.get(i));

                            // Reads metadata without pictures; a file whose share cannot be
                            // matched is skipped.
                            boolean added = prepareForQueue(track, false, true, false);

                            if (added)
                                currentQueueItems.add(new MediaQueue.QueueItem(track, SambaTrack.this));

                            publishProgress(i);
                        }

                        // When appending, fresh queue items are built from the collected tracks.
                        // With `stored` they go only to the playlist in `onPostExecute` and not to
                        // the queue. In replace mode `queueItems` stays empty, so a stored
                        // playlist gets nothing appended.
                        if (!replaceQueue) {
                            for (int i = 0; i < currentQueueItems.size(); i++)
                                queueItems.add(new MediaQueue.QueueItem(currentQueueItems.get(i).trackInfo, SambaTrack.this));

                            if (!stored) {
                                service.queue.addTracksToQueue(service, queueItems, false, false);
                            }

                        } else
                            service.setQueue(currentQueueItems, false);

                        // Announces the queue change in both the append and the replace branch,
                        // before `onPostExecute` runs.
                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                        return true;
                    }
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in addFolderToQueue", e, true);
                }

                return false;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                Progress.updateProgressValue(values[0]);
            }

            @Override
            protected void onPreExecute() {
                System.gc();
                Progress.openProgressWindow("Gathering songs");
            }

            @Override
            protected void onPostExecute(Boolean drawStartProgress) {
                try {
                    Progress.closeProgressWindow();
                    // The playlist is written on the UI thread after the background work, using
                    // the items collected in `queueItems`.
                    if (stored) {
                        PlayListStorage.appendToPlayList(storedName, queueItems, service);
                    }

                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post addFolderToQueue Samba", e, true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);


    }


    /**
     * Reads a cue sheet from the share and appends one queue entry per audio track. Each entry
     * holds its start offset in CD frames and its duration, with all tracks that point at the same
     * audio file sharing that file's metadata. It returns false when the sheet has no usable audio
     * track, when no entry is produced, or when any step throws.
     */
    protected boolean handleCueFile(String fullPath, DiskShare currentShare) {
        try {
            String encoding = service.getMetaDataEncoding();
            // An empty or missing encoding setting defaults to UTF8 when the sheet text is
            // decoded.
            if (encoding == null || encoding.length() == 0)
                encoding = "UTF8";

            File sourceFile = openSmbFile(currentShare, fullPath);
            InputStream cueStream = sourceFile.getInputStream();
            CueFormat.CueSheet cueSheet;
            // The finally block closes the stream and the handle even when parsing throws, so a
            // broken sheet does not leave the file open.
            try {
                cueSheet = CueFormat.CueReader.parse(cueStream, encoding);
            } finally {
                cueStream.close();
                sourceFile.close();
            }

            String albumTitle = cueSheet.getTitle();
            String albumArtist = cueSheet.getPerformer();

            List<CueFormat.CueTrack> cueTracks = cueSheet.getTracks();
            if (cueTracks == null)
                return false;

            ESDTrackInfo firstTrack = ESDTrackInfo.getNewESDTrackInfo();
            boolean firstTrackFound = false;
            double duration = 0.0;
            String currentTrackFileName = null;
            // This first pass finds only the first AUDIO track. It reads that track's file through
            // a provider, keeping the file's metadata as a template and its total duration.
            if (cueTracks.size() > 0) {
                for (int i = 0; i < cueTracks.size(); ++i) {
                    // Here a null data type is skipped, whereas the main loop below accepts a null
                    // type as audio.
                    if (cueTracks.get(i) == null || cueTracks.get(i).getDataType() == null || !cueTracks.get(i).getDataType().contentEquals("AUDIO"))
                        continue;

                    // Audio file names in a cue sheet are relative to the sheet's own folder.
                    String trackFileName = SambaFileBrowserFragment2.getParentPath(fullPath) + "/" + cueTracks.get(i).getFile().getFileName();

                    currentTrackFileName = trackFileName;
                    firstTrack.setFileName("smb://" + currentShare.getSmbPath().getHostname() + "/" + currentShare.getSmbPath().getShareName() + "/" + trackFileName);

                    File smbFile = openSmbFile(currentShare, trackFileName);
                    SambaV2InputStreamProvider sisp = NativeProviderFactory.newSambaV2InputStreamProvider(smbFile, smbFile.getFileInformation().getStandardInformation().getEndOfFile());
                    firstTrack.setMetaStreamProvider(sisp);

                    AvCodecDecoderUtils.fillTrackInfoWithOptions(firstTrack, sisp, true, false, 0, 0);

                    // The whole file's duration, in seconds, is needed later to work out the
                    // length of the last track in that file.
                    duration = firstTrack.getDuration();

                    firstTrackFound = true;
                    break;
                }

                if (!firstTrackFound) {
                    Progress.appendErrorLog("Error in cue file, couldn't find audio track");
                    return false;
                }
            } else
                return false;

            // Read the songs from the sheet
            ArrayList<ESDTrackInfo> trackInfos = new ArrayList<ESDTrackInfo>();
            // `currentOffset` is the start frame of the previous track in the current file, and
            // `nrTracksInSameFile` counts the tracks taken from that file so far.
            int currentOffset = 0;
            int nrTracksInSameFile = 0;
            double totalDurationInList = 0.0;
            for (CueFormat.CueTrack track : cueTracks) {
                String type = track.getDataType();

                if (track.getFile() == null || track.getFile().getFileName() == null)
                    continue;

                if (type != null && !type.contentEquals("AUDIO"))
                    continue;

                String trackFileName = SambaFileBrowserFragment2.getParentPath(fullPath) + "/" + track.getFile().getFileName();

                List<CueFormat.CueIndex> indexes = track.getIndices();

                // A track without index entries starts where the previous one did. That gives it a
                // zero-length predecessor, which is handled as a parse error below.
                int startOffset = currentOffset;
                int offsetInFile = 0;
                if (indexes != null && indexes.size() > 0) {
                    // Timestamps in frames (75/sec)
                    int baseOffset = indexes.get(0).getPosition().getTotalFrames();

                    startOffset = baseOffset;
                    offsetInFile = baseOffset;
                }

                // Copy template track info into new info
                ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                if (trackInfo == null)
                    return false;

                // Starts from the template's metadata, then overrides the file name, so each entry
                // points at its own audio file.
                ESDTrackInfo.copyTo(firstTrack, trackInfo);
                trackInfo.setFileName("smb://" + currentShare.getSmbPath().getHostname() + "/" + currentShare.getSmbPath().getShareName() + "/" + trackFileName);
                trackInfo.setDetailsFilled(true);

                // A file name different from the template's means this track starts a new audio
                // file, so the previous file's last track must be closed off and a new template
                // read.
                if (!firstTrack.getFileName().contentEquals(trackInfo.getFileName())) {
                    // if we are changing the file, we can't have a variable duration for the previous track
                    if (trackInfos.size() > 0) {
                        // The previous file's last track gets -1 frames. Its seconds are the
                        // file's duration minus the durations already given to earlier tracks; for
                        // example, 600 s minus 200 s and 150 s gives 250 s.
                        trackInfos.get(trackInfos.size() - 1).setDurationCDFrames(-1);
                        if (duration > 0.0) {
                            if (trackInfos.size() == 1) {
                                // only one track from this file
                                trackInfos.get(0).setDuration(duration);
                            } else
                                trackInfos.get(trackInfos.size() - 1).setDuration(duration - totalDurationInList);
                        }
                    }

                    // A fresh template with its own provider is read for the new file. Its
                    // duration and the per-file counters replace the old ones, and `trackLength`
                    // is ignored for this track because the count is back at 0.
                    firstTrack = ESDTrackInfo.getNewESDTrackInfo();
                    firstTrack.setFileName("smb://" + currentShare.getSmbPath().getHostname() + "/" + currentShare.getSmbPath().getShareName() + "/" + trackFileName);
                    File smbFile = openSmbFile(currentShare, trackFileName);
                    SambaV2InputStreamProvider sisp = NativeProviderFactory.newSambaV2InputStreamProvider(smbFile, smbFile.getFileInformation().getStandardInformation().getEndOfFile());
                    firstTrack.setMetaStreamProvider(sisp);
                    AvCodecDecoderUtils.fillTrackInfoWithOptions(firstTrack, sisp, true, false, 0, 0);

                    duration = firstTrack.getDuration();
                    totalDurationInList = 0.0;
                    nrTracksInSameFile = 0;
                }


                // The distance between this track's start and the previous start is the previous
                // track's length; for example, 11250 minus 0 gives 11250 frames, which is 150 s.
                int trackLength = startOffset - currentOffset;

                // The track's own performer wins over the album performer, and the album-title tag
                // wins over the sheet title.
                if (track.getPerformer() != null) {
                    trackInfo.setArtist(track.getPerformer());
                } else if (albumArtist != null)
                    trackInfo.setArtist(albumArtist);

                if (track.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE) != null)
                    trackInfo.setAlbum(track.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE));
                else if (albumTitle != null)
                    trackInfo.setAlbum(albumTitle);

                // The start frame within the audio file, from which playback of this entry begins.
                trackInfo.setOffsetCDFramesInFile(offsetInFile);

                trackInfo.setContainsEmbeddedAlbumArt(firstTrack.getContainsEmbeddedAlbumArt());

                // Every entry gets its own handle and provider, so entries from the same file do
                // not share a read position.
                File trackFile = openSmbFile(currentShare, trackFileName);
                SambaV2InputStreamProvider sisp2 = NativeProviderFactory.newSambaV2InputStreamProvider(trackFile, trackFile.getFileInformation().getStandardInformation().getEndOfFile());
                trackInfo.setMetaStreamProvider(sisp2);

                String title = track.getTitle();

                // If the cue sheet's own path is no longer found on the share, an error is shown
                // and the loop stops. The entry being built is not added, but earlier entries are
                // kept.
                if (!currentShare.fileExists(getPathInShare(fullPath))) {
                    Progress.appendVerboseLog(fullPath + " does not exist!");
                    if (ScreenSlidePagerActivity.m_activity != null)
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, service.getString(StringResources.stringError), service.getString(StringResources.stringFileNotFound));
                    break;
                }

                if (title != null)
                    trackInfo.setTitle(title);

                // From the second track of a file onward, the previous entry's length can be fixed
                // because this track's start is now known.
                if (nrTracksInSameFile > 0 && trackInfos.size() > 0) {
                    // Two tracks starting at the same frame cannot both be real, so the previous
                    // entry is dropped and parsing stops, keeping the entries before it.
                    if (startOffset == currentOffset) {
                        Progress.appendErrorLog("Error parsing cue file!");
                        trackInfos.remove(trackInfos.size() - 1);
                        break;
                    } else {
                        // Set the length of the last previous song
                        trackInfos.get(trackInfos.size() - 1).setDurationCDFrames(trackLength);
                        double trackDuration = trackLength / 75.0;
                        trackInfos.get(trackInfos.size() - 1).setDuration(trackDuration);

                        totalDurationInList += trackDuration;
                    }
                }

                // A missing or zero track number falls back to the entry's position in the list,
                // counting from 1.
                if (track.getNumber() > 0)
                    trackInfo.setTrackNr(track.getNumber());
                else
                    trackInfo.setTrackNr(trackInfos.size() + 1);


                trackInfos.add(trackInfo);


                nrTracksInSameFile++;
                // This track's start becomes the reference for the next track's length
                // calculation.
                currentOffset = startOffset;
            }

            // Append to the queue
            if (trackInfos.size() > 0) {
                // The last entry overall always runs to the end of its file, and its seconds are
                // derived from the file duration in the same way as at a file change.
                trackInfos.get(trackInfos.size() - 1).setDurationCDFrames(-1);
                if (duration > 0.0) {
                    if (trackInfos.size() == 1) {
                        // only one track from this file
                        trackInfos.get(0).setDuration(duration);
                    } else
                        trackInfos.get(trackInfos.size() - 1).setDuration(duration - totalDurationInList);
                }

                ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<>();
                for (ESDTrackInfo info : trackInfos) {
                    // Marking details as filled tells later steps that the metadata is already
                    // set, so the tracks are not probed again when opened.
                    info.setDetailsFilled(true);
                    queueItems.add(new MediaQueue.QueueItem(info, this));
                }

                service.queue.addTracksToQueue(service, queueItems, false, false);
            } else
                return false;
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in handleCueFile Samba, " + ex);
            return false;
        }

        return true;
    }

    /**
     * Instance shortcut for `preAddToQueue` that passes this source's service.
     */
    public boolean prepareForQueue(ESDTrackInfo track, boolean addToQueue, boolean getMetaData, boolean getPicture) {

        return preAddToQueue(track, addToQueue, getMetaData, getPicture, service);
    }


    /**
     * Clears the queue, then rebuilds it in the background according to the start file. An ".iso"
     * file is loaded as SACD tracks and a ".cue" file through `handleCueFile`. Any other file
     * causes the whole folder to be prepared, sorted by track number and queued, with the start
     * file selected. On the UI thread, playback then begins at the selected position, if one was
     * set.
     */
    void setupSongs(final int indexInShareList, final String startFileName, final ArrayList<SambaFileBrowserFragment2.SambaFileEntry> songsOfFolder) {
        // The list is copied, so sorting it in the background does not reorder the caller's list.
        final ArrayList<SambaFileBrowserFragment2.SambaFileEntry> songsInFolder = new ArrayList<>(songsOfFolder);

        // The lock covers only clearing the queue and starting the task; the background work runs
        // after it has been released.
        synchronized (this) {

            try {
                service.queue.clearQueue(service);

                final ArrayList<NetworkShareConfig> shareList = SambaShareProvider.loadNetworkShares(service);

                // The index is checked against a freshly loaded share list, because the list may
                // have changed since the index was computed.
                if (indexInShareList < shareList.size()) {
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... arg0) {
                            try {
                                if (startFileName.toLowerCase().endsWith(".iso")) {
                                    final DiskShare diskShare = SmbSessionHolder.getInstance().getShare(shareList.get(indexInShareList), service);
                                    if (diskShare != null && loadIsoFile(service, diskShare, startFileName, SambaTrack.this, false, false)) {
                                        service.queue.setCurrentPlayPosition(0);
                                        return true;
                                    } else {
                                        return false;
                                    }
                                } else if (startFileName.toLowerCase().endsWith(".cue")) {
                                    final DiskShare diskShare = SmbSessionHolder.getInstance().getShare(shareList.get(indexInShareList), service);
                                    if (diskShare != null && handleCueFile(startFileName, diskShare)) {
                                        service.queue.setCurrentPlayPosition(0);
                                        return true;
                                    } else {
                                        return false;
                                    }

                                } else {

                                    // Populate the queue with this folder
                                    Collections.sort(songsInFolder, new FileNameComparator());
                                    // -1 means no track has been chosen yet; if the start file is
                                    // never matched it stays -1, and `onPostExecute` does not
                                    // start playback.
                                    service.queue.setCurrentPlayPosition(-1);
                                    ArrayList<MediaQueue.QueueItem> newQueue = new ArrayList<MediaQueue.QueueItem>();
                                    ESDTrackInfo trackToPlay = null;
                                    boolean oneFailed = false;
                                    for (int i = 0; i < songsInFolder.size(); i++) {

                                        // In folder mode, ISO images and subfolders are left out,
                                        // since each of them would need its own handling.
                                        if (!songsInFolder.get(i).info.getFileName().toLowerCase().endsWith(".iso")
                                                && !SambaFileBrowserFragment2.isDirectory(songsInFolder.get(i).info)) {
                                            Logger.logVerbose("Adding track " + songsInFolder.get(i).info.getFileName());
                                            ESDTrackInfo track = ESDTrackInfo.getNewESDTrackInfo();
                                            track.setFileName(shareList.get(indexInShareList).username + "/" + shareList.get(indexInShareList).statusText + "/" + songsInFolder.get(i).directory + "/" + songsInFolder.get(i).info.getFileName());
                                            String title = StorageFileUtils.getNameFromPath(songsInFolder.get(i).info.getFileName());
                                            track.setTitle(title);

                                            // Once one file fails, later calls pass false for
                                            // `addToQueue`. Pictures are loaded only for folders
                                            // with fewer than 30 entries, which keeps large
                                            // folders from loading every cover.
                                            boolean added = prepareForQueue(track, !oneFailed, true, songsInFolder.size() < 30);
                                            if (added) {
                                                MediaQueue.QueueItem newItem = new MediaQueue.QueueItem(track, SambaTrack.this);
                                                newQueue.add(newItem);

                                                // The start file is recognised by comparing its name
                                                // with the entry's directory and file name joined by
                                                // "/".
                                                if ((songsInFolder.get(i).directory + "/" + songsInFolder.get(i).info.getFileName()).contentEquals(startFileName))
                                                    trackToPlay = track;
                                            } else
                                                oneFailed = true;
                                        }
                                    }

                                    // Sorting by track number can move the start track, so its
                                    // position is found only after the sort.
                                    FileQueueLoader.sortByTrackNumber(newQueue);

                                    service.queue.addTracksToQueue(service, newQueue, false, false);

                                    for (int i = 0; i < newQueue.size(); i++) {
                                        // Reference equality finds the exact `ESDTrackInfo` object
                                        // picked earlier, even if other entries have the same
                                        // name.
                                        if (newQueue.get(i).trackInfo == trackToPlay)
                                            service.queue.setCurrentPlayPosition(i);
                                    }

                                    return true;
                                }
                            } catch (OutOfMemoryError e) {
                                ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringError) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringOutOfMemory));

                            } catch (Exception e) {
                                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread setupSongs", e, true);
                            }
                            Progress.appendErrorLog("SMBv2 setupSongs NOT ok");

                            return false;
                        }

                        @Override
                        protected void onPostExecute(Boolean drawStartProgress) {
                            try {
                                // The task result gates playback; a successful ISO or cue load has
                                // already set position 0.
                                if (drawStartProgress) {
                                    if (service.queue.getCurrentPosition() >= 0)
                                        service.playAtPosition(service.queue.getCurrentPosition(), true);
                                }

                                service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                            } catch (OutOfMemoryError e) {
                                ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringError) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringOutOfMemory));

                            } catch (Exception e) {
                                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post setupSongs", e, true);
                            }
                        }

                        @Override
                        protected void onPreExecute() {
                        }
                    }.execute((Void[]) null);
                } else {
                    // An invalid share index shows an error and still sends the queue-changed
                    // notice, so listeners see the queue that was just cleared.
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, "Error", "Share index was out of bounds!");

                    service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                }
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in samba setupSongs", e, true);
            }
        }
    }
}
