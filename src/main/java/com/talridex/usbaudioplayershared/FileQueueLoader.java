/*
 * Builds or extends the MediaPlaybackService queue from local storage: a whole folder tree, one
 * folder's direct files, a cue sheet split into tracks, an ISO image's track list, or a prepared
 * list of track items. Folder scans go through collectFiles or listFolderContents with the filter
 * chosen by the IncludeFiles preference, and each found file is probed with AvCodecDecoderUtils.
 * Each group of tracks is ordered by disc and track number when the numbers form a gapless run or
 * span several discs; otherwise FolderFetchTask and the album navigation use a number-aware name
 * comparison. Probing runs in AsyncTask background methods, and large folder loads probe only the
 * first batch of folder groups before handing the rest to addTrackModels. Next and previous album
 * navigation walks the folder tree on its own thread and gives the found folder's tracks to
 * FolderFetchTask, which clears the queue before filling it.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.ESDTrackInfoVector;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.SacdDecoderUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Media source for files on local storage: builds queues from folders, cue sheets and ISO images
 */
public class FileQueueLoader extends AbstractMediaSource implements StreamProviderCallbacks {

    @Override
    public void onStart() {
    }

    /**
     * Moves to the album folder after the one holding trackInfo's file; the folder walk and the
     * queue loading run off the calling thread.
     */
    @Override
    public void playNextAlbum(ESDTrackInfo trackInfo) {
        playNextPrevAlbumCommon(trackInfo, true);
    }

    /**
     * Moves to the album folder before the one holding trackInfo's file, starting at that folder's
     * first track.
     */
    @Override
    public void playPreviousAlbum(ESDTrackInfo trackInfo) {
        playNextPrevAlbumCommon(trackInfo, false);
    }

    @Override
    public int getModelNr() {
        return 1;
    }

    /**
     * Keeps the playback service whose queue, strings, preferences and browse services the
     * instance methods use.
     */
    public FileQueueLoader(MediaPlaybackService service) {
        this.service = service;
    }

    /**
     * Adds the tracks of an ISO image to the queue, or replaces the queue with them
     */
    public static void loadIsoFile(MediaPlaybackService service, String fileName, StreamProviderCallbacks browser, boolean shuffle, IStreamProvider streamProvider, boolean isPlayingAfterLoad) {
        // Only images that SacdDecoderUtils accepts add tracks; any other file leaves the queue as
        // it is. The shuffle flag only chooses how the tracks arrive: false appends them through
        // addTracksToQueue, true hands the list to setQueue in place of the current queue.
        // Exceptions are logged and not rethrown.
        try {
            if (SacdDecoderUtils.canDecodeStatic(fileName, streamProvider)) {
                // Each entry of the vector becomes one queue item owned by browser, kept in the
                // order the decoder lists them.
                ESDTrackInfoVector trackInfoVector = SacdDecoderUtils.getTrackList(fileName, streamProvider);

                if (!shuffle) {
                    ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<MediaQueue.QueueItem>();
                    for (int i = 0; i < trackInfoVector.size(); i++) {
                        tracks.add(new MediaQueue.QueueItem(trackInfoVector.get(i), browser));
                    }

                    service.queue.addTracksToQueue(service, tracks, false, false);
                } else {
                    ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<MediaQueue.QueueItem>();
                    for (int i = 0; i < trackInfoVector.size(); i++) {
                        MediaQueue.QueueItem item = new MediaQueue.QueueItem(trackInfoVector.get(i), browser);
                        tracks.add(item);
                    }
                    service.setQueue(tracks, false);
                }
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in handleISOFile " + ex);
        }
    }

    /**
     * Adds the tracks of the CUE sheet to the queue
     */
    private void parseCueSheet(File file) {
        // Sheet-level values, used as fallbacks when a track has no performer or album title of
        // its own.
        String album = null;
        String artist = null;
        String genre = null;

        try {
            // An empty or missing metadata encoding preference falls back to UTF8, a charset alias
            // Java accepts; a name the platform doesn't know ends in the
            // UnsupportedEncodingException handler's toast.
            String encoding = service.getMetaDataEncoding();
            if (encoding == null || encoding.length() == 0)
                encoding = "UTF8";
            CueFormat.CueSheet sheet = CueFormat.CueReader.parse(new FileInputStream(file), encoding);

            album = sheet.getTitle();
            artist = sheet.getPerformer();
            genre = sheet.getGenre();

            List<CueFormat.CueTrack> tracks = sheet.getTracks();

            // A sheet without a track list adds nothing.
            if (tracks == null)
                return;

            // totalDuration holds the probed length in seconds of the audio file currently being
            // split; it is replaced each time the tracks move to another file.
            double totalDuration = 0;
            boolean foundAudioFileName = false;

            // Determine album duration

            ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
            // This loop probes only the file of the first track typed AUDIO to learn its length;
            // tracks without a type are skipped here, although the second loop accepts them when
            // they carry a title. A non-empty track list without any AUDIO track stops parsing,
            // while an empty list falls through and adds nothing.
            if (tracks.size() > 0) {
                for (int i = 0; i < tracks.size(); i++) {
                    if ((tracks.get(i) != null) && (tracks.get(i).getDataType() != null) && tracks.get(i).getDataType().contentEquals("AUDIO")) {
                        // File names in the sheet are resolved against the cue file's own folder.
                        String trackFileName = new File(file.getParent(), tracks.get(i).getFile().getFileName()).getAbsolutePath();
                        foundAudioFileName = true;
                        trackInfo.setFileName(trackFileName);
                        AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, null, true, false, 0, 0);
                        totalDuration = trackInfo.getDuration();
                        break;
                    }
                }

                // Without an audio track this cue sheet can't be used
                if (!foundAudioFileName) {
                    Progress.appendErrorLog("Error in cue file, couldn't find audio track");
                    return;
                }
            }

            // previousIndexCDFrames is the start of the last accepted track in CD frames,
            // sumTrackDurations the seconds already given to tracks of the current file, and
            // cueSheetTrackIndex counts accepted tracks within the current file, so the first
            // track of a file never sets a length on an entry of an earlier file.
            int previousIndexCDFrames = 0;
            double sumTrackDurations = 0;
            int cueSheetTrackIndex = 0;

            List<ESDTrackInfo> trackInfoList = new ArrayList<ESDTrackInfo>();
            for (CueFormat.CueTrack ct : tracks) {
                String type = ct.getDataType();
                // Accepted tracks need a file name and either the AUDIO type or no type at all;
                // untyped tracks also need a title.
                if ((ct.getFile() != null) && (ct.getFile().getFileName() != null) && ((type == null) || type.contentEquals("AUDIO"))) {

                    if ((type != null) || ((ct.getTitle() != null))) {

                        File trackFile = new File(file.getParent(), ct.getFile().getFileName());
                        int offsetCDFrames = 0;
                        // without an index the track starts where the previous one started
                        int indexCDFrames = previousIndexCDFrames;

                        List<CueFormat.CueIndex> ctIndexes = ct.getIndices();
                        if (ctIndexes != null && ctIndexes.size() > 0) {
                            // The first listed index gives both the track's start, used for length
                            // calculations, and the offset stored in the entry; a track with no
                            // index keeps offset 0.
                            indexCDFrames = ctIndexes.get(0).getPosition().getTotalFrames();
                            offsetCDFrames = indexCDFrames;
                        }

                        // Make a copy of the original trackInfo
                        ESDTrackInfo trackTitleMetaData = ESDTrackInfo.getNewESDTrackInfo();
                        // An entry that can't be allocated stops parsing before anything is added
                        // to the queue.
                        if (trackTitleMetaData == null)
                            return;

                        // When the track points at another file than the one probed last, the
                        // previous file's last entry is closed: its frame length becomes -1 so it
                        // plays to the end, and its seconds are the file's probed length minus the
                        // seconds given to its earlier tracks. The size check counts the whole
                        // list, so the full length is used only when that list holds a single
                        // entry. The new file is then probed and the per-file counters start over.
                        if (!trackInfo.getFileName().contentEquals(trackFile.getAbsolutePath())) { // this is a new file
                            if (trackInfoList.size() > 0) {
                                trackInfoList.get(trackInfoList.size() - 1).setDurationCDFrames(-1); // to end
                                if (totalDuration > 0) {
                                    if (trackInfoList.size() == 1)
                                        trackInfoList.get(trackInfoList.size() - 1).setDuration(totalDuration);
                                    else
                                        trackInfoList.get(trackInfoList.size() - 1).setDuration(totalDuration - sumTrackDurations);
                                }
                            }
                            cueSheetTrackIndex = 0;
                            sumTrackDurations = 0;
                            trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                            trackInfo.setFileName(trackFile.getAbsolutePath());
                            AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, null, true, false, 0, 0);
                            totalDuration = trackInfo.getDuration();
                        }

                        // Every entry starts as a copy of the info probed from its file, so probed
                        // values carry over unless the sheet sets them below.
                        ESDTrackInfo.copyTo(trackInfo, trackTitleMetaData);
                        // fill in proper filename
                        trackTitleMetaData.setFileName(trackFile.getAbsolutePath());

                        // Frames between the previous accepted track's start and this one; this
                        // becomes the previous entry's length, not this entry's.
                        int trackDuration = indexCDFrames - previousIndexCDFrames;

                        // Fill/update the new metadata element
                        if (ct.getPerformer() != null)
                            trackTitleMetaData.setArtist(ct.getPerformer());
                        else if (artist != null)
                            trackTitleMetaData.setArtist(artist);

                        if (ct.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE) != null)
                            trackTitleMetaData.setAlbum(ct.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE));
                        else if (album != null)
                            trackTitleMetaData.setAlbum(album);

                        // The sheet's genre only fills a genre that is missing or empty in the
                        // probed file.
                        if (genre != null && (genre.length() > 0) &&
                                ((trackTitleMetaData.getGenre() == null) || (trackTitleMetaData.getGenre().length() == 0)))
                            trackTitleMetaData.setGenre(genre);

                        trackTitleMetaData.setOffsetCDFramesInFile(offsetCDFrames);
                        trackTitleMetaData.setContainsEmbeddedAlbumArt(trackInfo.getContainsEmbeddedAlbumArt());

                        String title = ct.getTitle();

                        // A missing audio file stops parsing at this track; entries collected
                        // before it are still closed and queued below. The dialog needs the
                        // activity, so without one only the log line remains.
                        if (!trackFile.exists()) {
                            Progress.appendLog(trackFile.getAbsolutePath() + " does not exist!");
                            if (ScreenSlidePagerActivity.m_activity != null)
                                ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, service.getString(StringResources.missingFileTitle), service.getString(StringResources.missingFileMessage));
                            break;
                        } else if (title != null)
                            trackTitleMetaData.setTitle(title);

                        // Only later tracks of a file set the length of the entry before them,
                        // because the first track of a file has no predecessor there. A zero
                        // length means two tracks start at the same frame; the earlier entry is
                        // then dropped and parsing stops.
                        if (cueSheetTrackIndex > 0 && trackInfoList.size() > 0) {
                            if (trackDuration == 0) {
                                Progress.appendErrorLog("Error parsing cue file!");
                                trackInfoList.remove(trackInfoList.size() - 1);
                                break;
                            } else {
                                // N.B. we divide by 75 because CUE file uses 75 frames per second for CD
                                double trackDurationSeconds = trackDuration / 75.0;
                                trackInfoList.get(trackInfoList.size() - 1).setDurationCDFrames(trackDuration);
                                trackInfoList.get(trackInfoList.size() - 1).setDuration(trackDurationSeconds);
                                sumTrackDurations += trackDurationSeconds;
                            }
                        }

                        // Fill in proper track nr
                        if (ct.getNumber() > 0)
                            trackTitleMetaData.setTrackNr(ct.getNumber());
                        else
                            trackTitleMetaData.setTrackNr(trackInfoList.size() + 1);

                        trackInfoList.add(trackTitleMetaData);
                        cueSheetTrackIndex++;
                        // Skipped tracks don't move this marker, so their span is counted in the
                        // length of the accepted entry before them.
                        previousIndexCDFrames = indexCDFrames;
                    }
                }
            }

            // The final entry is closed the same way as at a file change. Example: a 600-second
            // file with tracks starting at 0, 200 and 450 seconds gives 200 and 250 seconds to the
            // first two, leaving 600 − 450 = 150 seconds for the last, whose frame length -1 lets
            // it run to the file's end.
            if (trackInfoList.size() > 0) {
                trackInfoList.get(trackInfoList.size() - 1).setDurationCDFrames(-1); // to end
                if (totalDuration > 0) {
                    if (trackInfoList.size() == 1)
                        trackInfoList.get(trackInfoList.size() - 1).setDuration(totalDuration);
                    else
                        trackInfoList.get(trackInfoList.size() - 1).setDuration(totalDuration - sumTrackDurations);
                }
            }

            // Add to list
            ArrayList<MediaQueue.QueueItem> tracks2 = new ArrayList<>();

            for (ESDTrackInfo tvi : trackInfoList) {
                tvi.setDetailsFilled(true); // details come from the cue sheet
                tracks2.add(new MediaQueue.QueueItem(tvi, this));
            }

            // Entries are appended to the queue as it stands; FolderFetchTask clears it before
            // calling this.
            service.queue.addTracksToQueue(service, tracks2, false, false);

        } catch (UnsupportedEncodingException e) {
            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "Unsupported encoding!");
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in parseCueSheet " + ex);
        }
    }

    /**
     * Find the next or previous album folder and start playing it
     */
    private void playNextPrevAlbumCommon(ESDTrackInfo queueItem, boolean next) {
        // A null item or an item without a file name does nothing.
        if (queueItem != null) {
            if (queueItem.getFileName() != null) {
                // The folder walk lists directories and probes files, so it runs on a new thread
                // instead of the caller's.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<MediaQueue.QueueItem>();
                            // Both walks start from the current file, fill tracks with the found
                            // folder's sorted items and return the track to start with, or an
                            // empty string when the walk finds nothing.
                            String nextTrack = (next ? findNextFile(queueItem.getFileName(), false, false, tracks)
                                    : findPreviousFile(queueItem.getFileName(), false, false, tracks));
                            if (nextTrack != null) {
                                if (nextTrack.length() > 0) {
                                    // FolderFetchTask clears the queue, adds the prepared tracks
                                    // and starts playback at nextTrack.
                                    FolderFetchTask task = new FolderFetchTask(tracks, nextTrack, service, FileQueueLoader.this, true);
                                    task.execute();
                                }
                            }
                        } catch (Exception ex) {
                            Progress.logE("playNextPrevAlbumCommon", ex);
                        }
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Starts a FolderFetchTask that replaces the queue with what folderPath and filePath select
     * and positions it on filePath. The lock only covers creating and starting the task, not its
     * background work, and only failures while starting it are caught here.
     */
    private void setupSongs(String filePath, boolean startPlaying, String folderPath) {
        synchronized (this) {
            try {
                FolderFetchTask task = new FolderFetchTask(folderPath, filePath, service, this, startPlaying);
                task.execute();
            } catch (Exception ex) {
                Logger.logError("Exception in setupSongs (folder) " + ex);
            }
        }
    }

    /**
     * Sorts in place by disc, then track number, only when the numbers form a gapless run or the
     * tracks of one album span several discs; the return value tells callers whether they still
     * need another order. The disc difference is weighted by 10000, so disc 1 track 12 against
     * disc 2 track 1 gives (12 − 1) + (1 − 2) × 10000 = −9989, putting disc 1 first as long as
     * track numbers differ by less than 10000.
     */
    public static boolean sortByTrackNumber(ArrayList<MediaQueue.QueueItem> queueItems) {
        boolean hasMultipleDiscs = hasMultipleDiscs(queueItems);
        if (isTrackNumberSequence(queueItems) || hasMultipleDiscs) {
            Collections.sort(queueItems, new Comparator<MediaQueue.QueueItem>() {
                @Override
                public int compare(MediaQueue.QueueItem t0, MediaQueue.QueueItem t1) {
                    return (t0.trackInfo.getTrackNr() - t1.trackInfo.getTrackNr())
                            + (t0.trackInfo.getDiscNr() - t1.trackInfo.getDiscNr()) * 10000;
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Walks directory depth-first, appending readable files that pass fileFilter and are not cue,
     * ISO or playlist files. Subfolders are visited in path order before the folder's own files,
     * which are also sorted by path, so /A/B/x.flac is appended before /A/y.flac and each folder's
     * files stay together. A listing that returns null ends that branch without output.
     */
    private static void collectFiles(ArrayList<String> foundTracks, File directory, FileFilter fileFilter) {
        File[] files = directory.listFiles(fileFilter);

        if (files == null)
            return; // Access error

        ArrayList<String> folders = new ArrayList<>();
        ArrayList<String> filesInFolder = new ArrayList<>();

        for (int fileIndex = 0; fileIndex < files.length; ++fileIndex) {
            if (files[fileIndex].isFile() &&
                    files[fileIndex].canRead()) {
                if (!files[fileIndex].getAbsolutePath().toLowerCase().endsWith(".cue") &&
                        !AppUtils.isPlaylistFile(files[fileIndex].getAbsolutePath()) &&
                        !files[fileIndex].getAbsolutePath().toLowerCase().endsWith(".iso")) {
                    filesInFolder.add(files[fileIndex].getAbsolutePath());
                }
            } else if (files[fileIndex].isDirectory() &&
                    files[fileIndex].canRead()) {
                folders.add(files[fileIndex].getAbsolutePath());
            }
        }

        // Sorting makes the order independent of the unspecified order listFiles returns.
        Collections.sort(folders);
        Collections.sort(filesInFolder);

        for (int pathIndex = 0; pathIndex < folders.size(); ++pathIndex) {
            // Call recursively
            collectFiles(foundTracks, new File(folders.get(pathIndex)), fileFilter);
        }

        // Now add the files after the recursive folder additions
        foundTracks.addAll(filesInFolder);
    }

    /**
     * True only for two or more tracks whose numbers are all non-zero, all different and
     * consecutive once sorted; the start value is free, so 5, 7, 6 passes while 1, 2, 4 or 1, 1, 2
     * fails. An empty or single-track list gives false.
     */
    static boolean isTrackNumberSequence(ArrayList<MediaQueue.QueueItem> tracks) {
        // Check for track-number sequence (1,2,3,etc)
        if (tracks.size() > 1) {
            ArrayList<Integer> foundIndexes = new ArrayList<>();
            for (int i = 0; i < tracks.size(); i++) {
                int trackNr = tracks.get(i).trackInfo.getTrackNr();
                if ((trackNr == 0) || (foundIndexes.contains(trackNr)))
                    return false;
                foundIndexes.add(trackNr);
            }
            Collections.sort(foundIndexes);
            boolean trackSequence = true;
            int oldTrackNr = -1;
            boolean firstPass = true;
            for (Integer i : foundIndexes) {
                if (firstPass) {
                    firstPass = false;
                    oldTrackNr = i;
                    continue;
                }
                // oldTrackNr + 1 is an int, so the Integer is unboxed and values are compared, not
                // references.
                if (i != (oldTrackNr + 1)) {
                    trackSequence = false;
                    break;
                }
                oldTrackNr = i;
            }
            return trackSequence;
        }
        return false;
    }

    /**
     * True only for two or more tracks of one album with at least two distinct disc numbers, for
     * example discs 1, 1, 2. Album names are compared against the first non-empty album met;
     * tracks before it are not checked, and any later mismatch gives false.
     */
    static boolean hasMultipleDiscs(ArrayList<MediaQueue.QueueItem> tracks) {
        // Check whether the tracks of one album span several discs
        if (tracks.size() > 1) {
            HashSet<Integer> foundIndexes = new HashSet<>();
            String album = "";
            for (int i = 0; i < tracks.size(); i++) {
                int discNr = tracks.get(i).trackInfo.getDiscNr();
                // Only consider tracks of the same album
                if (album.length() == 0)
                    album = tracks.get(i).trackInfo.getAlbum();
                else {
                    if (!album.contentEquals(tracks.get(i).trackInfo.getAlbum()))
                        return false;
                }
                if (!foundIndexes.contains(discNr)) {
                    foundIndexes.add(discNr);
                }
            }
            return (foundIndexes.size() > 1);
        }
        return false;
    }


    /**
     * Replaces results with the recursive, filtered listing of folder; an exception shows a dialog
     * and keeps whatever was collected before it.
     */
    private void fillFolderList(File folder, ArrayList<String> results) {
        try {
            results.clear();

            collectFiles(results, folder, getFileFilter(service));
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in folder fillPartyShuffleList", ex, true);
        }
    }

    /**
     * Returns the file filter that matches the "IncludeFiles" preference
     */
    public static FileFilter getFileFilter(Context context) {
        boolean includeAllAudioFile = false;
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to false, so AudioFileFilter2 is used when it was never set.
        includeAllAudioFile = SP.getBoolean("IncludeFiles", includeAllAudioFile);
        if (includeAllAudioFile)
            return new AudioFileFilter();
        else
            return new AudioFileFilter2();
    }

    /**
     * Replaces the queue with every playable file below folderPath and starts playing it, shuffled
     * unless inOrder. Files are grouped by parent folder in collectFiles order; the leading groups
     * are probed and queued in the background, playback starts in onPostExecute, and the remaining
     * groups go to addTrackModels. Example: X with 10 files and Y with 30 give a boundary of 1, so
     * X plays first and Y is appended later; X with 25 and Y with 10 give 2, so both load at once.
     */
    public void playAllTracksInFolder(String folderPath, boolean inOrder) {
        new AsyncTask<Void, Integer, Boolean>() {

            // queued holds the first batch; groupBoundry is the number of leading groups loaded
            // before playback, 0 until a new folder appears after 20 files; groupedTracks keeps
            // one list per folder and, once doInBackground ends, only the deferred ones.
            ArrayList<MediaQueue.QueueItem> queued = new ArrayList<>();
            int groupBoundry = 0;
            ArrayList<ArrayList<MediaQueue.QueueItem>> groupedTracks = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... param) {
                try {

                    // Group the files per folder, keeping the folder order and the file order
                    ArrayList<String> files = new ArrayList<>();

                    fillFolderList(new File(folderPath), files);

                    ArrayList<String> folders = new ArrayList<>();
                    int addedTracksCount = 0;
                    for (int i = 0; i < files.size(); i++) {
                        // Items start with only a file name; probing waits until their group is
                        // loaded.
                        ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                        trackInfo.setFileName(files.get(i));
                        String location = StorageFileUtils.getParentPath(trackInfo.getFileName());
                        boolean found = false;
                        int index = -1;
                        // Because collectFiles appends each folder's files in one block, a match
                        // here is always the most recently added group.
                        for (int j = 0; j < folders.size(); j++) {
                            if (folders.get(j).contentEquals(location)) {
                                found = true;
                                index = j;
                                break;
                            }
                        }
                        if (!found) {
                            folders.add(location);
                            groupedTracks.add(new ArrayList<MediaQueue.QueueItem>());
                            index = folders.size() - 1;

                            // Only the folders found within the first 20 tracks are filled now,
                            // the rest is added later
                            if (addedTracksCount >= 20) {
                                if (groupBoundry == 0) {
                                    groupBoundry = folders.size();
                                }
                            }
                        }
                        groupedTracks.get(index).add(new MediaQueue.QueueItem(trackInfo, FileQueueLoader.this));

                        addedTracksCount++;
                    }

                    // When no folder starts after the 20th file, only the first group is loaded
                    // now.
                    if (groupBoundry == 0) {
                        if (files.size() > 0) {
                            groupBoundry = 1;
                        }
                    }

                    for (int i = 0; i < groupBoundry; i++) {
                        ArrayList<MediaQueue.QueueItem> files3 = groupedTracks.get(i);

                        for (MediaQueue.QueueItem item : files3) {
                            // Each item in the batch is fully probed, which the track-number sort
                            // below needs.
                            AvCodecDecoderUtils.fillTrackInfoWithOptions(item.trackInfo, null, true, false, 0, 0);
                        }

                        // Without inOrder the batch keeps collectFiles order and the queue is set
                        // with shuffle on.
                        if (inOrder)
                            sortByTrackNumber(files3);

                        queued.addAll(files3);
                    }
                    // Loaded groups are removed from the front, leaving in groupedTracks only what
                    // onPostExecute passes to addTrackModels.
                    for (int i = 0; i < groupBoundry; i++) {
                        groupedTracks.remove(0);
                    }

                    // An empty batch leaves the queue as it was.
                    if (queued.size() > 0)
                        service.queue.setQueueAndShuffle(service, queued, false, (!inOrder ? MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON : MediaQueue.ShuffleAction.SHUFFLE_ACTION_OFF));

                } catch (OutOfMemoryError outOfMemoryError) {
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in folder playAllTracksInFolder", e, true);
                }

                // The result is always false and onPostExecute doesn't read it.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean unused) {
                try {
                    // Runs on the UI thread after the first batch has been set. Playback starts
                    // from position 0 before the remaining folders are appended with the same
                    // shuffle choice.
                    service.queue.setCurrentPlayPosition(0);
                    service.playCurrentTrack();

                    // Add the remaining folders in the background
                    if (groupedTracks.size() > 0) {
                        addTrackModels(groupedTracks, (!inOrder));
                    }
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in folder post playAllTracksInFolder", e, true);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progressValue) {
                Progress.updateProgressValue(progressValue[0]);
            }

            @Override
            protected void onPreExecute() {
                System.gc();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }


    /**
     * Orders queue items either by disc and track number or by a number-aware comparison of file
     * names, where digit runs compare as numbers so Track 2 sorts before Track 10. Null items sort
     * first, and an exception during comparison falls back to a case-insensitive comparison of
     * full paths.
     */
    public static final class TrackNameComparator implements Comparator<MediaQueue.QueueItem> {
        /**
         * Splits at each switch between a digit and a non-digit, so Track 10.flac becomes Track ,
         * 10 and .flac.
         */
        private static final Pattern DIGIT_BOUNDARY = Pattern.compile("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        /**
         * Shared by every instance: 2 compares up to three numeric parts, any other value of 1 or
         * more compares one, and values below 1 compare whole paths case-insensitively.
         */
        static int sortMode = 1;
        boolean byTrackNumber = false;

        public TrackNameComparator(boolean byTrackNumber) {
            this.byTrackNumber = byTrackNumber;
        }

        @Override
        public final int compare(MediaQueue.QueueItem a, MediaQueue.QueueItem b) {
            if ((a != null) && (b != null)) {
                // Numbers aware comparison of the file names

                try {
                    if (byTrackNumber) {
                        return (a.trackInfo.getTrackNr() - b.trackInfo.getTrackNr())
                                + (a.trackInfo.getDiscNr() - b.trackInfo.getDiscNr()) * 10000;
                    } else {
                        if (sortMode >= 1) {
                            int numsIdx, partLimit;
                            partLimit = 1;
                            if (sortMode == 2) {
                                partLimit = 3;
                            }

                            // split on number/non-number boundaries:
                            String[] as = DIGIT_BOUNDARY.split(StorageFileUtils.getNameFromPath(a.trackInfo.getFileName()));
                            String[] bs = DIGIT_BOUNDARY.split(StorageFileUtils.getNameFromPath(b.trackInfo.getFileName()));

                            int i, l = Math.min(as.length, bs.length);
                            // Comparison stops once partLimit numeric parts have been compared,
                            // leaving the part count to decide: with a limit of one, 01 A.flac and
                            // 01 B.flac each split into two parts and compare as equal.
                            for (i = 0, numsIdx = 0; numsIdx < partLimit && i < l; i++) {
                                // Parts at the same position compare as numbers only when both
                                // start with a digit; BigInteger keeps long digit runs from
                                // overflowing. Equal values such as 01 and 1 then fall back to
                                // plain string order, which puts 01 first.
                                char aa = as[i].charAt(0), ba = bs[i].charAt(0);
                                int res = 0;
                                if (aa >= '0' && aa <= '9' && ba >= '0' && ba <= '9') {
                                    BigInteger am = new BigInteger(as[i]);
                                    BigInteger bm = new BigInteger(bs[i]);
                                    numsIdx++;
                                    res = am.compareTo(bm);
                                }
                                if (res == 0) {
                                    res = as[i].compareTo(bs[i]);
                                }
                                if (res != 0) {
                                    return res;
                                }
                            }

                            // Names whose compared parts all match are ordered by number of parts,
                            // fewer first.
                            return as.length - bs.length;
                        } else {
                            // This branch compares full paths, while the numeric branch looks only
                            // at file names.
                            return a.trackInfo.getFileName().compareToIgnoreCase(b.trackInfo.getFileName());
                        }
                    }
                } catch (Exception e) {
                    // An exception, for example from an empty file name whose single part has no
                    // first character, falls back to comparing paths, or to 0 when either path is
                    // null.
                    Progress.appendErrorLog("Exception in ESDTrackInfoComparator FBF " + e + ", l = " + a.trackInfo.getFileName() + ", r = " + b.trackInfo.getFileName());
                    if ((a.trackInfo.getFileName() != null) && (b.trackInfo.getFileName() != null))
                        return a.trackInfo.getFileName().compareToIgnoreCase((b.trackInfo.getFileName()));
                    else
                        return 0;
                }
            } else {
                // Nulls sort first: null against an item gives -1, an item against null gives 1.
                return (a == null ? (b == null ? 0 : -1) : 1);
            }
        }
    }

    /**
     * Collects in the background the recursive filtered listing of each given path and passes the
     * combined path list to resultCallback on the UI thread. The service is held weakly and read
     * only to build the file filter. After a failure the callback still runs with whatever was
     * collected before it.
     */
    public static class FolderScanTask extends AsyncTask<Void, Integer, Void> {

        ArrayList<String> folders;
        ResultCallback<String> resultCallback;
        ArrayList<String> collectedFiles = new ArrayList<>();
        WeakReference<MediaPlaybackService> mService;

        public FolderScanTask(ArrayList<String> folders, ResultCallback<String> resultCallback, MediaPlaybackService service) {
            this.folders = folders;
            this.resultCallback = resultCallback;
            mService = new WeakReference<>(service);
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {
                FileFilter filter = getFileFilter(mService.get());
                for (String fileOrFolder : folders) {
                    File folder = new File(fileOrFolder);
                    // Paths are appended in the order the folders are given, each in collectFiles
                    // order.
                    collectFiles(collectedFiles, folder, filter);
                }
            } catch (OutOfMemoryError outOfMemoryError) {
                Progress.appendErrorLog("OutOfMemoryError in FetchFolderContentsTask2");
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background FetchFolderContentsTask2", e, true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                resultCallback.onResult(collectedFiles);
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post FetchFolderContentsTask2", e, true);
            }
        }
    }


    /**
     * Replaces the queue and starts playback either from a folder (a cue sheet, an ISO image, or
     * the folder's direct files) or from a prepared track list, then positions the queue on
     * filePath. setupSongs uses the folder constructor, album navigation the track-list one. The
     * background result is true when the queue was built, false when there was nothing to load and
     * null after an error; onPostExecute ignores it.
     */
    public static class FolderFetchTask extends AsyncTask<Void, Integer, Boolean> {

        String folderPath;
        MediaPlaybackService service;
        FileQueueLoader fileQueueLoader;
        String filePath;
        boolean autoPlay;
        ArrayList<MediaQueue.QueueItem> tracks;


        /**
         * folderTitle is the folder to scan; tracks stays null, which selects folder mode.
         */
        FolderFetchTask(String folderTitle, String filePath, MediaPlaybackService service, FileQueueLoader fileQueueLoader, boolean autoPlay) {
            folderPath = folderTitle;
            this.filePath = filePath;
            this.service = service;
            this.fileQueueLoader = fileQueueLoader;
            this.autoPlay = autoPlay;
        }

        /**
         * Prepared tracks are queued as given; folderPath null means no scanning.
         */
        FolderFetchTask(ArrayList<MediaQueue.QueueItem> tracks, String filePath, MediaPlaybackService service, FileQueueLoader fileQueueLoader, boolean autoPlay) {
            folderPath = null;
            this.tracks = tracks;
            this.filePath = filePath;
            this.service = service;
            this.fileQueueLoader = fileQueueLoader;
            this.autoPlay = autoPlay;
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            try {
                // Local list filled by the folder scan; in track-list mode it is replaced by the
                // prepared list.
                ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>(); // to use to add to queue when complete

                // An empty prepared list or an empty folder path ends the task before the queue is
                // touched.
                if (folderPath == null && this.tracks != null && this.tracks.size() == 0) {
                    Logger.logError("No folder selected!");
                    return false;
                }

                if (folderPath != null && folderPath.length() == 0)
                    return false;

                // From here on the queue is empty, so every branch below rebuilds it from nothing.
                service.queue.clearQueue(service);

                // Perform file-system based track selection
                if ((folderPath != null) && (this.tracks == null || this.tracks.size() == 0)) {
                    File dir = new File(folderPath);

                    // The selected file decides the mode: a cue sheet or ISO image is loaded by
                    // itself instead of the folder, and playback starts at its first entry.
                    if (filePath.toLowerCase().endsWith(".cue")) {
                        fileQueueLoader.parseCueSheet(new File(filePath));
                        service.playAtPosition(0, autoPlay);
                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                        return true;
                    } else if (filePath.toLowerCase().endsWith(".iso")) {
                        // shuffle false makes loadIsoFile append to the emptied queue; no stream
                        // provider is passed for a local image.
                        FileQueueLoader.loadIsoFile(service, filePath, fileQueueLoader, false, null, false);
                        service.playAtPosition(0, autoPlay);
                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                        return true;
                    } else {
                        // Only the folder's direct entries are read, not subfolders; readable
                        // files other than cue, ISO and playlist files become tracks.
                        File[] files = dir.listFiles(getFileFilter(service));
                        if (files == null)
                            return false;

                        Progress.appendVerboseLog("setupSongs folder, " + files.length);

                        Progress.setProgressMax(files.length);

                        for (int fileIndex = 0; fileIndex < files.length; ++fileIndex) {
                            if (files[fileIndex].isFile() &&
                                    files[fileIndex].canRead()) {
                                if (!files[fileIndex].getAbsolutePath().toLowerCase().endsWith(".cue") &&
                                        !files[fileIndex].getAbsolutePath().toLowerCase().endsWith(".iso") &&
                                        !AppUtils.isPlaylistFile(files[fileIndex].getAbsolutePath())) {

                                    ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();

                                    trackInfo.setFileName(files[fileIndex].getAbsolutePath());
                                    trackInfo.setTitle(files[fileIndex].getName());
                                    // The third option is false here, as in pickFirstTrack, while
                                    // the recursive loaders pass true.
                                    AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, null, false, false, 0, 0);

                                    tracks.add(new MediaQueue.QueueItem(trackInfo, service.getBrowseService(1)));
                                }
                                // Progress is published for every readable file, including skipped
                                // ones, against a maximum of all listed entries.
                                publishProgress(fileIndex);
                            }
                        }

                        // Track-number order is used when it applies; otherwise names are compared
                        // number-aware.
                        if (!FileQueueLoader.sortByTrackNumber(tracks)) {
                            final TrackNameComparator comparator = new TrackNameComparator(false);
                            Collections.sort(tracks, comparator);
                        }
                    }
                } else {
                    tracks = this.tracks;
                }

                // For every tracks selection... common code below:
                service.queue.addTracksToQueue(service, tracks, tracks.size() < 50, false);

                // The queue position goes to the entry whose path equals filePath; if several
                // match, the last one wins, and with no match the position is left unchanged.
                for (int i = 0; i < tracks.size(); i++) {
                    if (tracks.get(i).trackInfo.getFileName().contentEquals(filePath)) {
                        service.queue.setCurrentPlayPosition(i);
                    }
                }

                // With autoPlay and a position still at -1, playback starts at the first track;
                // without autoPlay such a queue is not played.
                if (autoPlay && service.queue.getQueueSize() > 0 && service.queue.getCurrentPosition() == -1) {
                    service.queue.setCurrentPlayPosition(0);
                }

                if (service.queue.getCurrentPosition() >= 0)
                    service.playAtPosition(service.queue.getCurrentPosition(), autoPlay);

                service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");

                return true;
            } catch (OutOfMemoryError outOfMemoryError) {
                Progress.appendErrorLog("OutOfMemoryError in FetchFolderContentsTask");
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background FetchFolderContentsTask", e, true);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progressValue) {
            Progress.updateProgressValue(progressValue[0]);
        }

        @Override
        protected void onPreExecute() {
            System.gc();
            Progress.openProgressWindow("Adding songs");
        }

        @Override
        protected void onPostExecute(Boolean unused) {
            try {
                Progress.closeProgressWindow();
                // With this setting on, the bottom sheet is expanded so the current track is shown
                // after the load.
                if (TrackListAdapter.isDisplayCurrentTrackAfterSelection(ScreenSlidePagerActivity.m_activity)) {
                    if (ScreenSlidePagerActivity.m_activity != null) {
                        View dragView = ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.bottomSheet);
                        BottomSheetBehavior.from(dragView).setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post FetchFolderContentsTask", e, true);
            }
        }
    }

    /**
     * Appends every playable file below folderPath to the queue, or with toPlaylist to the named
     * playlist, grouped by parent folder as in playAllTracksInFolder. For the queue, groups before
     * the boundary are probed, sorted and added one by one in the background, and the rest go to
     * addTrackModels without shuffle. For a playlist the boundary covers every group, so all are
     * probed before one appendToPlayList call. A boundary of 0 is not raised to 1 here, so when no
     * folder starts after the 20th file, every group is left to addTrackModels.
     */
    public void addFolderToQueue(String folderPath, boolean toPlaylist, String playListName) {
        new AsyncTask<Void, Integer, Boolean>() {

            ArrayList<MediaQueue.QueueItem> queued = new ArrayList<>();
            int groupBoundry = 0;
            ArrayList<ArrayList<MediaQueue.QueueItem>> groupedTracks = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... param) {
                try {

                    // Group the files per folder, keeping the folder order and the file order
                    ArrayList<String> files = new ArrayList<>();

                    fillFolderList(new File(folderPath), files);

                    ArrayList<String> folders = new ArrayList<>();
                    int addedTracksCount = 0;
                    for (int i = 0; i < files.size(); i++) {
                        ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                        trackInfo.setFileName(files.get(i));
                        String location = StorageFileUtils.getParentPath(trackInfo.getFileName());
                        boolean found = false;
                        int index = -1;
                        for (int j = 0; j < folders.size(); j++) {
                            if (folders.get(j).contentEquals(location)) {
                                found = true;
                                index = j;
                                break;
                            }
                        }
                        if (!found) {
                            folders.add(location);
                            groupedTracks.add(new ArrayList<MediaQueue.QueueItem>());
                            index = folders.size() - 1;

                            // Only the folders found within the first 20 tracks are filled now,
                            // the rest is added later
                            if (addedTracksCount >= 20) {
                                if (groupBoundry == 0) {
                                    groupBoundry = folders.size();
                                }
                            }
                        }
                        groupedTracks.get(index).add(new MediaQueue.QueueItem(trackInfo, FileQueueLoader.this));

                        addedTracksCount++;
                    }

                    // The progress maximum counts folder groups, not files.
                    if (!toPlaylist) {
                        Progress.setProgressMax(groupBoundry);
                    } else {
                        groupBoundry = groupedTracks.size();
                        Progress.setProgressMax(groupBoundry);
                    }

                    int progress = 0;
                    for (int i = 0; i < groupBoundry; i++) {
                        ArrayList<MediaQueue.QueueItem> files3 = groupedTracks.get(i);

                        for (MediaQueue.QueueItem item : files3) {
                            AvCodecDecoderUtils.fillTrackInfoWithOptions(item.trackInfo, null, true, false, 0, 0);
                        }

                        // Each group is ordered by track number when that applies; otherwise it
                        // keeps path order.
                        sortByTrackNumber(files3);

                        if (!toPlaylist) {
                            // Each group is added as soon as it is probed rather than in one call
                            // at the end.
                            service.queue.addTracksToQueue(service, files3, false, false);
                        } else {
                            queued.addAll(files3);
                        }

                        progress++;
                        // The reported value is the index of the group just finished, starting at
                        // 0.
                        Progress.updateProgressValue(progress - 1);
                    }
                    for (int i = 0; i < groupBoundry; i++) {
                        groupedTracks.remove(0);
                    }

                } catch (OutOfMemoryError outOfMemoryError) {
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in folder addFolderToQueue", e, true);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean unused) {
                try {
                    Progress.closeProgressWindow();
                    if (!toPlaylist) {
                        // The queue change is announced now, and addTrackModels announces again
                        // after appending the deferred groups.
                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");

                        // Add the remaining folders in the background
                        addTrackModels(groupedTracks, false);
                    } else {

                        PlayListStorage.appendToPlayList(playListName, queued, service);
                    }
                } catch (final IllegalArgumentException e) {
                    // ignored
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in folder post addFolderToQueue", e, true);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progressValue) {
            }

            @Override
            protected void onPreExecute() {
                System.gc();
                // The progress window is opened only when the activity exists.
                if (ScreenSlidePagerActivity.m_activity != null)
                    Progress.openProgressWindow(service.getString(StringResources.addingFolderTitle));
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Probes and sorts the deferred folder groups in the background, then appends them in one call
     * on the UI thread. Nothing happens (and the groups are dropped) while
     * AppUtils.playbackBinder or its playlist is null.
     */
    public void addTrackModels(ArrayList<ArrayList<MediaQueue.QueueItem>> inputGroupedTracks, boolean shuffle) {
        if (AppUtils.playbackBinder != null && AppUtils.playbackBinder.getPlaylist() != null) {
            new AsyncTask<Void, Integer, Boolean>() {

                ArrayList<MediaQueue.QueueItem> queued = new ArrayList<>();

                @Override
                protected Boolean doInBackground(Void... param) {
                    try {
                        Logger.logVerbose("Do in bg");
                        // Groups are probed and sorted in their given order and concatenated, so
                        // appended tracks keep folder order.
                        for (int i = 0; i < inputGroupedTracks.size(); i++) {
                            ArrayList<MediaQueue.QueueItem> files3 = inputGroupedTracks.get(i);

                            for (MediaQueue.QueueItem item : files3) {
                                AvCodecDecoderUtils.fillTrackInfoWithOptions(item.trackInfo, null, true, false, 0, 0);
                            }

                            sortByTrackNumber(files3);
                            queued.addAll(files3);
                        }
                        Logger.logVerbose("Bg done");


                    } catch (OutOfMemoryError outOfMemoryError) {
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in addTrackModelsInBackground 1", e, true);
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean unused) {
                    try {
                        // All deferred tracks are appended in one call, with shuffle passed
                        // straight through.
                        service.queue.addTracksToQueue(service, queued, false, shuffle);
                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                        // Ends the in-progress state set in onPreExecute, after the append and the
                        // notification.
                        service.queue.clearAsyncInProgress();
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in addTrackModelsInBackground 2", e, true);
                    }
                }

                @Override
                protected void onProgressUpdate(Integer... progressValue) {
                }

                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread before background probing starts.
                    AppUtils.playbackBinder.getPlaylist().setAsyncInProgress(true);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Same as setupSongs with the arguments in another order.
     */
    public void setupSongsFromPath(String folderPath, String fileName, boolean startPlaying) {
        setupSongs(fileName, startPlaying, folderPath);
    }

    /**
     * Fills folders and files with the readable direct entries of dir that pass the file filter,
     * clearing both lists first. Files are sorted case-sensitively and folders case-insensitively;
     * the album navigation steps through siblings in this folder order. A missing directory or a
     * listing that returns null leaves both lists empty.
     */
    void listFolderContents(String dir, ArrayList<String> folders, ArrayList<String> files) {
        folders.clear();
        files.clear();

        File dir2 = new File(dir);

        if (!dir2.exists()) {
            return;
        }

        File[] sources = dir2.listFiles(getFileFilter(service));

        if (sources != null) {
            for (final File f : sources) {

                if (!f.canRead())
                    continue;

                if (f.isDirectory()) {
                    folders.add(f.getAbsolutePath());
                } else {
                    files.add(f.getAbsolutePath());
                }
            }

            Collections.sort(files);

            Collections.sort(folders, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return a.compareToIgnoreCase(b);
                }
            });
        }
    }

    /**
     * Passes callback an open stream for the path, or null when the path doesn't exist or can't be
     * opened; the stream is not closed here.
     */
    @Override
    public void openFileStream(String folderPath, StreamCallback callback) {
        File dir2 = new File(folderPath);

        if (dir2.exists()) {
            try {
                InputStream inputStream = new FileInputStream(dir2);

                callback.onStreamReady(inputStream);
            } catch (Exception e) {
                Progress.logE("getInputStream", e);
                callback.onStreamReady(null);
            }
        } else {
            callback.onStreamReady(null);
        }
    }

    /**
     * Wraps the path in a LocalFile; titleOnly doesn't change the result.
     */
    @Override
    public FileEntry getFileEntry(String url, boolean titleOnly) {
        return new LocalFile(url);
    }

    /**
     * Replaces the queue with the track's folder and starts playing at that track.
     */
    @Override
    public void playContainingFolder(ESDTrackInfo trackInfo) {
        if (trackInfo != null) {
            setupSongs(trackInfo.getFileName(), true, StorageFileUtils.getParentPath(trackInfo.getFileName()));
        }
    }

    @Override
    public IStreamProvider createStreamProvider(Context mContext, String parentFolder, String fileName) {
        if (parentFolder != null && mContext != null) {
            if (parentFolder.contains("content://")) {
                // content:// locations are handled by another browse service
                return service.getBrowseService(10).createStreamProvider(mContext, parentFolder, "");
            }
        }

        return null;
    }

    /**
     * Find the first track, and keep a list of sorted files in "tracks"
     */
    String pickFirstTrack(ArrayList<String> files, ArrayList<MediaQueue.QueueItem> tracks) {
        // Appends to tracks without clearing it; cue, ISO and playlist files are skipped, and each
        // item's title is set to its full path.
        for (int i = 0; i < files.size(); i++) {
            if (!files.get(i).toLowerCase().endsWith(".cue") &&
                    !files.get(i).toLowerCase().endsWith(".iso") &&
                    !AppUtils.isPlaylistFile(files.get(i))) {
                ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                trackInfo.setFileName(files.get(i));
                trackInfo.setTitle(files.get(i));
                AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, null, false, false, 0, 0);
                tracks.add(new MediaQueue.QueueItem(trackInfo, FileQueueLoader.this));
            }
        }

        // The start track is the first after sorting, not the first listed; an empty string means
        // no playable file was found.
        if (tracks.size() > 0) {
            boolean selectedByTrackNumber = FileQueueLoader.sortByTrackNumber(tracks);
            if (!selectedByTrackNumber) {
                final TrackNameComparator comparator = new TrackNameComparator(false);
                Collections.sort(tracks, comparator);
            }
            return tracks.get(0).trackInfo.getFileName();
        }

        return "";
    }

    /**
     * Find the first track in the next album folder, enqueue all tracks in the found folder
     */
    String findNextFile(String currentfolder, boolean sourceIsFolder, boolean checkSiblings, ArrayList<MediaQueue.QueueItem> tracks) {
        // Walks the folder tree in listFolderContents order. sourceIsFolder false means
        // currentfolder is a track path; checkSiblings true means move on to the sibling after
        // currentfolder instead of entering it. A null path, or a folder not found among its
        // parent's folders, ends the walk with an empty string.
        if (currentfolder != null) {
            ArrayList<String> folders = new ArrayList<>();
            ArrayList<String> files = new ArrayList<>();

            // From a track, the walk enters the first subfolder of the track's folder if there is
            // one, otherwise moves to the sibling after that folder.
            if (!sourceIsFolder) {
                String startFolder = StorageFileUtils.getParentPath(currentfolder);

                listFolderContents(startFolder, folders, files);
                // Try in siblings
                if (folders.size() > 0) {
                    return findNextFile(folders.get(0), true, false, tracks);
                }

                return findNextFile(startFolder, true, true, tracks);
            } else {
                if (!checkSiblings) {
                    listFolderContents(currentfolder, folders, files);
                    // On entering a folder, its own playable files take priority over subfolders;
                    // they are queued in tracks, sorted, and the first is returned. Example:
                    // /Music/A holding 02.flac and 01.flac without usable track numbers returns
                    // /Music/A/01.flac with both queued.
                    if (files.size() > 0) {
                        // enqueue all files in the folder
                        for (int i = 0; i < files.size(); i++) {
                            if (!files.get(i).toLowerCase().endsWith(".cue") &&
                                    !files.get(i).toLowerCase().endsWith(".iso") &&
                                    !AppUtils.isPlaylistFile(files.get(i))) {
                                ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                trackInfo.setFileName(files.get(i));
                                trackInfo.setTitle(files.get(i));
                                AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, null, false, false, 0, 0);
                                tracks.add(new MediaQueue.QueueItem(trackInfo, FileQueueLoader.this));
                            }
                        }

                        if (tracks.size() > 0) {
                            boolean selectedByTrackNumber = FileQueueLoader.sortByTrackNumber(tracks);
                            if (!selectedByTrackNumber) {
                                final TrackNameComparator comparator = new TrackNameComparator(false);
                                Collections.sort(tracks, comparator);
                            }
                            return tracks.get(0).trackInfo.getFileName();
                        }
                    }

                    // If there are folders in this source, just return the first one
                    if (folders.size() > 0) {
                        return findNextFile(folders.get(0), true, false, tracks);
                    }

                    // If this source doesn't contain anything, let's check in the next sibling folder
                    String startFolder = StorageFileUtils.getParentPath(currentfolder);
                    return findNextFile(startFolder, true, true, tracks);
                } else {
                    // Now check in the siblings on this level
                    String grandParent = StorageFileUtils.getParentPath(currentfolder);
                    listFolderContents(grandParent, folders, files);
                    for (int i = 0; i < folders.size(); i++) {
                        if (folders.get(i).contentEquals(currentfolder)) {
                            // found the one matching
                            if (i < (folders.size() - 1))
                                return findNextFile(folders.get(i + 1), true, false, tracks);
                            else { // no siblings anymore in this level, then take grandparents sibling
                                return findNextFile(StorageFileUtils.getParentPath(currentfolder), true, true, tracks);
                            }
                        }
                    }
                }
            }
        }

        return "";
    }


    /**
     * Find the first track in the previous album folder, enqueue all tracks in the found folder
     */
    String findPreviousFile(String currentfolder, boolean sourceIsFolder, boolean checkSiblings, ArrayList<MediaQueue.QueueItem> tracks) {
        // Walks backwards through the same tree as findNextFile, but a found folder still starts
        // at its first track, chosen by pickFirstTrack.
        if (currentfolder != null) {
            ArrayList<String> folders = new ArrayList<>();
            ArrayList<String> files = new ArrayList<>();

            if (!sourceIsFolder) {
                // From a track, the walk goes straight to the sibling before the track's folder,
                // without looking at that folder's subfolders.
                String startFolder = StorageFileUtils.getParentPath(currentfolder);

                return findPreviousFile(startFolder, true, true, tracks);
            } else {
                if (!checkSiblings) {
                    listFolderContents(currentfolder, folders, files);

                    // If there are folders in this source, check in the last one
                    if (folders.size() > 0) {
                        return findPreviousFile(folders.get(folders.size() - 1), true, false, tracks);
                    }

                    // see if there are files we might be able to use
                    if (files.size() > 0) {
                        String firstFile = pickFirstTrack(files, tracks);
                        if (firstFile.length() > 0)
                            return firstFile;
                    }

                    // If this source doesn't contain anything, let's check in the previous sibling folder
                    String startFolder = StorageFileUtils.getParentPath(currentfolder);
                    return findPreviousFile(startFolder, true, true, tracks);
                } else {
                    // Backward sibling step: enter the folder before currentfolder; for the first
                    // folder, the parent's own files are tried next, then the walk climbs a level.
                    // Example: leaving /Music/B with siblings A, B, C enters /Music/A and descends
                    // to its last subfolder if it has any.
                    listFolderContents(StorageFileUtils.getParentPath(currentfolder), folders, files);
                    for (int i = 0; i < folders.size(); i++) {
                        if (folders.get(i).contentEquals(currentfolder)) {
                            // found the one matching
                            if (i > 0)
                                return findPreviousFile(folders.get(i - 1), true, false, tracks);
                            else { // no earlier sibling on this level, try the files of the parent, then go up
                                if (files.size() > 0) {
                                    String firstFile = pickFirstTrack(files, tracks);
                                    if (firstFile.length() > 0)
                                        return firstFile;
                                }

                                return findPreviousFile(StorageFileUtils.getParentPath(currentfolder), true, true, tracks);
                            }
                        }
                    }
                }
            }
        }
        return "";
    }


    /**
     * Turns a list of TrackItems into queue items and plays them from the requested track. Each
     * item's mimeType value serves as the file path, both for matching trackToPlayAudioSource and
     * for loading. Tracks near the one to play are filled right away from the library database or
     * by probing; the rest only get a title and are handed to the metadata fill thread, after
     * which onPostExecute starts playback with playListAt.
     */
    public static class PlayTracksTask extends AsyncTask<Void, Integer, ArrayList<MediaQueue.QueueItem>> {
        ArrayList<TrackItem> itemsToPlay;
        MediaPlaybackService service;
        String trackToPlayAudioSource;
        /**
         * Index of the track to play within the result list, which can differ from its index in
         * itemsToPlay because skipped items aren't added; stays 0 when the track isn't found in
         * the filled range.
         */
        int trackToPlayAudioSourceIndex = 0;

        PlayTracksTask(ArrayList<TrackItem> itemsToPlay, String trackToPlayAudioSource, MediaPlaybackService service) {
            this.itemsToPlay = itemsToPlay;
            this.trackToPlayAudioSource = trackToPlayAudioSource;
            this.service = service;
        }

        @Override
        protected ArrayList<MediaQueue.QueueItem> doInBackground(Void... param) {
            try {
                // Progress is shown only for more than 30 items; onPreExecute and onPostExecute
                // use the same limit to open and close the window.
                if (itemsToPlay.size() > 30) {
                    Progress.setProgressMax(itemsToPlay.size());
                }

                ArrayList<MediaQueue.QueueItem> resultTracks = new ArrayList<>();
                ArrayList<MediaQueue.QueueItem> tracksForMetaDataOnly = new ArrayList<>();

                final LibraryDatabase uappDB = service.library;

                System.currentTimeMillis();

                StreamProviderCallbacks browseService = service.getBrowseService(1);

                // Range of tracks whose details are filled right away: the 15 tracks
                // starting at the track to play, or all tracks for short lists
                int fillStartIndex = 0;
                // Lists of up to 15 items are filled completely. Longer lists fill 15 positions
                // from the track to play, or the first 15 when it isn't found; with 40 items and
                // the track at 30, positions 30 to 39 are filled, since the stop index of 45 lies
                // past the end.
                int fillStopIndex = itemsToPlay.size();
                if (itemsToPlay.size() > 15) {
                    boolean found = false;
                    for (int i = 0; i < itemsToPlay.size(); i++) {
                        if (itemsToPlay.get(i).mimeType.contentEquals(trackToPlayAudioSource)) {
                            found = true;
                            fillStartIndex = i;
                            break;
                        }
                    }
                    if (found) {
                        fillStopIndex = fillStartIndex + 15;
                    } else {
                        fillStartIndex = 0;
                        fillStopIndex = 15;
                    }
                }

                int trackIndex = 0;
                if (uappDB != null) {
                    for (int i = 0; i < itemsToPlay.size(); i++) {
                        TrackItem item = itemsToPlay.get(i);

                        // Items flagged isLocal are left out of the result entirely.
                        if (item.isLocal)
                            continue;

                        String fileName = item.mimeType;
                        String fileNameLowerCase = fileName.toLowerCase();
                        // Empty paths, cue sheets, ISO images and m3u or m3u8 playlists are
                        // skipped without advancing trackIndex.
                        if (fileNameLowerCase.length() > 0 &&
                                (!fileNameLowerCase.endsWith(".cue") && !fileNameLowerCase.endsWith(".iso") && !fileNameLowerCase.endsWith(".m3u") && !fileNameLowerCase.endsWith(".m3u8"))) {

                            if ((i >= fillStartIndex) && (i < fillStopIndex)) {
                                if (item.trackInfo == null) {
                                    // A library entry, when present, is used as it is, and
                                    // item.trackInfo stays null.
                                    MediaQueue.QueueItem queueItem = uappDB.findQueueItem(fileName);

                                    if (queueItem != null) {
                                        resultTracks.add(queueItem);
                                    } else {
                                        item.trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                        item.trackInfo.setFileName(fileName);

                                        AvCodecDecoderUtils.fillTrackInfoWithOptions(item.trackInfo, null, false, false, 0, 0);

                                        resultTracks.add(new MediaQueue.QueueItem(item.trackInfo, browseService));
                                    }
                                } else {
                                    // Items whose details are already filled are not probed again.
                                    if (!item.trackInfo.getDetailsFilled()) {
                                        AvCodecDecoderUtils.fillTrackInfoWithOptions(item.trackInfo, null, false, false, 0, 0);
                                    }

                                    resultTracks.add(new MediaQueue.QueueItem(item.trackInfo, browseService));
                                }

                                if ((trackToPlayAudioSource.contentEquals(item.mimeType)))
                                    trackToPlayAudioSourceIndex = trackIndex;
                            } else {
                                // Other tracks only get a title now
                                if (item.trackInfo == null) {
                                    // Items outside the range get the file name without its
                                    // extension as title, leaving probing to the fill thread.
                                    item.trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                    item.trackInfo.setFileName(fileName);
                                    item.trackInfo.setTitle(AppUtils.stripFileExtension(StorageFileUtils.getNameFromPath(fileName)));
                                }

                                // The same QueueItem object goes into both lists, so the fill
                                // thread works on entries already in the result.
                                resultTracks.add(new MediaQueue.QueueItem(item.trackInfo, browseService));
                                // Add to list for meta-data-filling
                                tracksForMetaDataOnly.add(resultTracks.get(resultTracks.size() - 1));
                            }

                            trackIndex++;

                            // Progress is published at input positions 0, 50, 100 and so on, only
                            // while the window is shown.
                            if ((i % 50) == 0 && itemsToPlay.size() > 30) {
                                publishProgress(i);
                            }
                        }
                    }
                } else {
                    // Without the library database no track is added, so onPostExecute neither
                    // plays nor notifies.
                    Progress.appendErrorLog("uappDB == null!");
                }

                System.currentTimeMillis();

                if (tracksForMetaDataOnly.size() > 0) {
                    // One fill message carries every deferred item to the transport handler's
                    // message queue.
                    TrackInfoFillThread.FillMessage msg = new TrackInfoFillThread.FillMessage();
                    msg.type = TrackInfoFillThread.MessageType.MESSAGE_TYPE_FILL;
                    msg.tracks = tracksForMetaDataOnly;

                    // Hand the remaining tracks to the metadata thread
                    service.getTransportHandler().messageQueue.offer(msg);
                }

                return resultTracks;
            } catch (OutOfMemoryError outOfMemoryError) {
                Progress.appendErrorLog("OutOfMemoryError in FillAndPlayTask");
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background FillAndPlayTask", e, true);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progressValue) {
            Progress.updateProgressValue(progressValue[0]);
        }

        @Override
        protected void onPreExecute() {
            if (itemsToPlay.size() > 30)
                Progress.openProgressWindow("Adding tracks");
        }

        @Override
        protected void onPostExecute(ArrayList<MediaQueue.QueueItem> resultTracks) {
            try {
                if (itemsToPlay.size() > 30)
                    Progress.closeProgressWindow();
                // A null or empty result, including the null returned after an error, neither
                // plays nor notifies.
                if (resultTracks != null && resultTracks.size() > 0) {

                    if (trackToPlayAudioSourceIndex >= 0) {
                        // Replaces the playing list with the result and starts at the computed
                        // index.
                        service.playListAt(resultTracks, trackToPlayAudioSourceIndex);
                    }

                    if (ScreenSlidePagerActivity.m_activity != null) {
                        if (TrackListAdapter.isDisplayCurrentTrackAfterSelection(ScreenSlidePagerActivity.m_activity)) {
                            View dragView = ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.bottomSheet);
                            BottomSheetBehavior.from(dragView).setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                }

            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post FillAndPlayTask", e, true);
            }
        }
    }

    /**
     * Builds queue items for every playable file below the given folders, fully probed, grouped by
     * parent folder with each group ordered by track number when that applies, then passes the
     * flat list to resultCallback on the UI thread. The callback receives null after an error and
     * is skipped when absent.
     */
    public static class FolderTracksTask extends AsyncTask<Void, Integer, ArrayList<MediaQueue.QueueItem>> {

        MediaPlaybackService service;
        ArrayList<String> folders;
        ResultCallback<MediaQueue.QueueItem> resultCallback;
        ArrayList<String> collectedFiles = new ArrayList<>();

        public FolderTracksTask(ArrayList<String> folders, ResultCallback<MediaQueue.QueueItem> resultCallback, MediaPlaybackService service) {
            this.folders = folders;
            this.resultCallback = resultCallback;
            this.service = service;
        }

        @Override
        protected ArrayList<MediaQueue.QueueItem> doInBackground(Void... param) {
            try {
                FileFilter filter = getFileFilter(service);
                for (String fileOrFolder : folders) {
                    File folder = new File(fileOrFolder);
                    collectFiles(collectedFiles, folder, filter);
                }

                // Progress runs over the number of collected files.
                Progress.setProgressMax(collectedFiles.size());

                ArrayList<String> folderName = new ArrayList<>();
                ArrayList<ArrayList<MediaQueue.QueueItem>> groupedTracks = new ArrayList<>();

                for (int j = 0; j < collectedFiles.size(); j++) {

                    ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                    // A file whose info can't be allocated is skipped but still counted in the
                    // progress.
                    if (trackInfo != null) {
                        trackInfo.setFileName(collectedFiles.get(j));

                        AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, null, true, false, 0, 0);

                        String location = StorageFileUtils.getParentPath(trackInfo.getFileName());
                        boolean found = false;
                        int index = -1;
                        // Groups form in first-seen order; since collectFiles keeps each folder's
                        // files together, each folder becomes one group.
                        for (int k = 0; k < folderName.size(); k++) {
                            if (folderName.get(k).contentEquals(location)) {
                                found = true;
                                index = k;
                                break;
                            }
                        }
                        if (!found) {
                            folderName.add(location);
                            groupedTracks.add(new ArrayList<MediaQueue.QueueItem>());
                            index = folderName.size() - 1;
                        }
                        groupedTracks.get(index).add(new MediaQueue.QueueItem(trackInfo, service.getBrowseService(1)));
                    }

                    publishProgress(j);
                }
                for (int k = 0; k < groupedTracks.size(); k++) {
                    ArrayList<MediaQueue.QueueItem> tracksInOneFolder = groupedTracks.get(k);

                    // Groups without a track-number run or several discs keep path order; no name
                    // sort is applied here.
                    sortByTrackNumber(tracksInOneFolder);
                }

                // Groups are concatenated in the order their folders were first met.
                ArrayList<MediaQueue.QueueItem> result = new ArrayList<>();
                for (int i = 0; i < groupedTracks.size(); i++)
                    result.addAll(groupedTracks.get(i));

                return result;
            } catch (OutOfMemoryError outOfMemoryError) {
                Progress.appendErrorLog("OutOfMemoryError in FetchFolderContentsTask");
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background FetchFolderContentsTask", e, true);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progressValue) {
            Progress.updateProgressValue(progressValue[0]);
        }

        @Override
        protected void onPreExecute() {
            System.gc();
            Progress.openProgressWindow("Adding songs");
        }

        @Override
        protected void onPostExecute(ArrayList<MediaQueue.QueueItem> queueItems) {
            try {
                Progress.closeProgressWindow();
                if (resultCallback != null)
                    resultCallback.onResult(queueItems);
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post FetchFolderContentsTask", e, true);
            }
        }
    }
}
