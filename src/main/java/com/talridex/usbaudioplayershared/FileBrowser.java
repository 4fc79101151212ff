/*
 * Lists storage roots and folder contents for a file browser, from plain File folders or from
 * Storage Access Framework document trees, and hands sorted TrackItem lists to a ResultCallback.
 * browseTo filters a folder with the preference-chosen FileFilter and runs FillNormalTask on the
 * AsyncTask thread pool. browseToSaf builds a row for a tree URI and runs FillSafTask, which
 * queries child documents through the ContentResolver. Both tasks put folders first, sorted by
 * name, then files ordered by sortEntries, and deliver the list in onPostExecute on the UI thread.
 * getTopLevelEntries builds the root list and clears currentFolder and currentEntry, which
 * saveCurrentFolder reads to persist "FolderDirectory".
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;

import java.io.File;
import java.io.FileFilter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Class to browse files/folders
 */
public class FileBrowser {

    /**
     * Set to false by browseTo and true by browseToSaf; saveCurrentFolder uses it to choose
     * whether currentEntry or currentFolder is persisted.
     */
    protected boolean usingSaf = false;
    /**
     * Last directory accepted by browseTo; getTopLevelEntries resets it to null after saving it.
     */
    protected File currentFolder;
    /**
     * Row for the current SAF folder, set by browseToSaf; getChildUri(String) reads it, so that
     * overload only gives a useful result after a SAF browse.
     */
    protected TrackItem currentEntry;

    MediaPlaybackService service;
    boolean usbMassStorage;
    protected ExecutorService executor;
    /**
     * Most recent FillNormalTask. browseTo cancels it while its finished flag is still false, so a
     * slow listing cannot overwrite a newer one.
     */
    protected FillNormalTask fillTask = null;
    private Bitmap folderIcon;

    /**
     * usbMassStorage controls whether getTopLevelEntries adds the USB mass storage row: the row is
     * added only when this is false.
     */
    FileBrowser(MediaPlaybackService service, boolean usbMassStorage)
    {
        this.service = service;
        this.usbMassStorage = usbMassStorage;

        executor = Executors.newSingleThreadScheduledExecutor();
        // Decoded once here so every getFolderIcon call returns the same bitmap instead of
        // decoding per row.
        folderIcon = BitmapFactory.decodeResource(this.service.getResources(),
                DrawableIds.folder);
    }

    /**
     * Fill the list of files and folders in a SAF folder
     */
    private void fillSaf(final TrackItem row, final ResultCallback<TrackItem> callback)
    {
        // execute() uses AsyncTask's default serial executor, unlike browseTo's thread pool. Only
        // an exception while starting the task is caught here; failures inside the task are
        // handled in FillSafTask.
        try {
            new FillSafTask(row, callback).execute();


        } catch (Exception ex)
        {
            Progress.logE("in fillSAF2()", ex);
        }
    }


    /**
     * directories holds display names and actualDirectories the matching paths. Every branch must
     * add to both at the same index, since getTopLevelEntries pairs them by index and throws on a
     * size mismatch.
     */
    private void addStorageRoots(List<String> directories, List<String> actualDirectories)
    {
        String build = Build.MODEL;;
        // FiiO X5 and X7 devices get no internal storage row and instead get /mnt/external_sd2
        // further down.
        boolean isFiio = (build.startsWith("X5") || build.startsWith("X7")) && Build.BRAND.contentEquals("FiiO");

        if (!isFiio)
        {
            directories.add(service.getString(StringResources.internalStorage));
            // From Android R on, the primary storage path comes from Environment; older versions
            // use the fixed emulated path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                actualDirectories.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            else
                actualDirectories.add("/storage/emulated/0");

        }
            if (service != null) {
                // getExternalFilesDirs gives one app-specific directory per storage volume, and an
                // element can be null for a volume that is not available. Paths containing
                // "emulated/0" are skipped because primary storage was handled above.
                File[] ext_files = service.getExternalFilesDirs(null);

                if (ext_files != null) {
                    String postfix = "Android/data/" + service.getPackageName() + "/files";
                    for (File eFile : ext_files) {
                        if (eFile != null && !eFile.getAbsolutePath().contains("emulated/0")) {
                            // eFile is expected to end with Android/data/<package>/files,
                            // in which case the storage root in front of it is used
                            if (eFile.getAbsolutePath().endsWith("/files"))
                            {
                                if (eFile.getAbsolutePath().endsWith(postfix)) {
                                    try {
                                        // Strips the postfix and the slash before it. Example:
                                        // "/storage/sdcard1/Android/data/p/files" with postfix
                                        // "Android/data/p/files" leaves "/storage/sdcard1", which
                                        // becomes both the label and the path.
                                        String strangeDirectoryName = eFile.getAbsolutePath().substring(0, eFile.getAbsolutePath().length() - postfix.length() - 1);
                                        directories.add(strangeDirectoryName);
                                        actualDirectories.add(strangeDirectoryName);
                                    } catch (Exception ex) {
                                        // On an exception neither list gets an entry, so the two
                                        // lists stay the same length.
                                        Progress.appendErrorLog("Exception when adding a directory entry for " + eFile.getAbsolutePath());
                                    }

                                } else {
                                    // Ends in "/files" but not under this package's data folder,
                                    // so the full path is listed unchanged.
                                    directories.add(eFile.getAbsolutePath());
                                    actualDirectories.add(eFile.getAbsolutePath());
                                }
                            }
                            else {
                                // Paths that do not end in "/files" are listed as they are.
                                directories.add(eFile.getAbsolutePath());
                                actualDirectories.add(eFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }

        if (isFiio) {
            // Added to actualDirectories before directories. That is harmless because both lists
            // still grow by one entry.
            actualDirectories.add("/mnt/external_sd2");
            directories.add(service.getString(StringResources.externalSdCard, 2));
        }

        String build2 = Build.MODEL;
        // Device models whose second card sits at /storage/sdcard2. XDP-100R shows a localized
        // label, while the other models show the raw path.
        if (build2.contentEquals("XDP-100R")) {
            directories.add(service.getString(StringResources.externalSdCard, 2));
            actualDirectories.add("/storage/sdcard2");
        } else if (build2.contentEquals("XDP-300R")
                || (Build.BRAND.contentEquals("Onkyo") && build2.startsWith("DP-X1"))) {
            directories.add("/storage/sdcard2");
            actualDirectories.add("/storage/sdcard2");
        }
    }

    /**
     * Persists the location being left under the "FolderDirectory" key. In SAF mode it stores
     * currentEntry.mimeType, the URI string FillSafTask passes to getChildUri, or an empty string
     * when there is no entry. In plain mode with no folder nothing is written, so the previous
     * value stays.
     */
    private void saveCurrentFolder()
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service).edit();
        if (usingSaf)
        {
            if (currentEntry != null)
            {
                String path = currentEntry.mimeType;
                editor.putString("FolderDirectory", path);
            }
            else {
                editor.putString("FolderDirectory", "");
            }
            editor.apply();
        }
        else
        {
            if (currentFolder != null)
            {
                String path = currentFolder.getAbsolutePath();
                editor.putString("FolderDirectory", path);
                editor.apply();
            }
        }
    }

    protected void browseTo(final File folder, final ResultCallback<TrackItem> callback) {

        usingSaf = false;
        // usingSaf is already false when a non-directory is rejected. In that case currentFolder
        // is unchanged and the callback is never called.
        if (!folder.isDirectory())
        {
            return;
        }
        currentFolder = folder;
        try {
            // A stale listing is flagged as cancelled, so its onPostExecute skips the callback.
            // The 500 ms sleep blocks the calling thread; the old task keeps running until its
            // loop checks the flag.
            if (fillTask != null && !fillTask.finished) {
                fillTask.cancelTask();
                Thread.sleep(500);
            }

            // listFiles returns null when the folder cannot be read. In that case no task starts
            // and the callback is not invoked.
            File[] files = listAudioFiles(folder);
            if (files != null)
            {
                fillTask = new FillNormalTask(files, callback);
                // THREAD_POOL_EXECUTOR lets this listing run alongside other AsyncTasks instead of
                // waiting behind them on the serial executor.
                fillTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } catch (Exception ex)
        {
            Progress.logE("in browseTo1", ex);
        }
    }

    /**
     * topLevelName is the folder URI string and is used as both title and path of the row.
     * locationUri becomes searchKey, which FillSafTask requires to be non-null. sdPermissionUri
     * becomes artworkUri, which is copied to every child folder row. An empty name leaves usingSaf
     * true but starts nothing.
     */
    @SuppressLint("NewApi")
    void browseToSaf(String topLevelName, String locationUri, Uri sdPermissionUri, final ResultCallback<TrackItem> callback)
    {
        try {
            usingSaf = true;

            Uri uri = Uri.parse(topLevelName);

            Logger.logVerbose("browseTo " + topLevelName + ", " + locationUri);

            if (uri != null && ! topLevelName.isEmpty()) {
                TrackItem row = new TrackItem(topLevelName, "", null, true, topLevelName, null, 0);
                row.searchKey = locationUri;
                row.artworkUri = sdPermissionUri;
                Logger.logVerbose("row = " + row + ", i_uri = " + sdPermissionUri);
                currentEntry = row;
                fillSaf(row, callback);
            }
        } catch (Exception ex)
        {
            Progress.logE("in browseToSAF", ex);
        }
    }

    Uri getChildUri(String uriString) {
        return getChildUri(uriString, currentEntry);
    }

    /**
     * Builds the child-documents URI that FillSafTask queries. Any exception, including a null
     * entry, is logged and gives null.
     */
    private Uri getChildUri(String uriString, TrackItem entry) {
        try {
            Uri uri = Uri.parse(uriString);

            androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(service, uri);

            if (documentFile != null) {
                try {
                    // The choice depends on entry, not on uriString. A URI ending in
                    // "children" already names a child-documents listing, so its document id is
                    // reused; otherwise the tree's root document id is used. A null entry
                    // throws here and null is returned.
                    if (entry.mimeType.endsWith("children"))
                        return DocumentsContract.buildChildDocumentsUriUsingTree(documentFile.getUri(),
                                DocumentsContract.getDocumentId(uri));
                    else
                        return DocumentsContract.buildChildDocumentsUriUsingTree(documentFile.getUri(),
                                DocumentsContract.getTreeDocumentId(uri));
                } catch (Exception ex) {
                    Progress.logE("getChildUriA", ex);
                }
                return null;
            }
        } catch (Exception ex) {
            Progress.logE("getChildUriB", ex);
        }
        return null;
    }

    /**
     * The "IncludeFiles" preference picks the filter here. FillSafTask reads the same key to
     * choose between AudioFileFilter.isSupportedAudioFile and AudioFileFilter2.isPlayableName, so
     * both browsing modes accept the same kind of names.
     */
    public FileFilter getFileFilter()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
        if (sharedPreferences.getBoolean("IncludeFiles", false)) {
            return new AudioFileFilter();
        }
        else
        {
            return new AudioFileFilter2();
        }
    }

    File[] listAudioFiles(File directory)
    {
        // The filter is rebuilt on each call, so a changed preference takes effect on the next
        // browse.
        return directory.listFiles(getFileFilter());
    }

    Bitmap getFolderIcon() {
        return folderIcon;
    }

    /**
     * Builds the root list in this order: storage roots, a "Root" entry below Android R, SAF trees
     * saved in "SAFtopfolders", then the USB row. Storage rows are marked isSelected and isQueued.
     * SAF tree rows are marked isPlaying and isQueued, like the rows FillSafTask produces.
     */
    ArrayList<TrackItem> getTopLevelEntries()
    {
        ArrayList<TrackItem> entries = new ArrayList<>();
        try {

            // Must run before currentFolder and currentEntry are cleared at the end, or the folder
            // being left would not be saved.
            saveCurrentFolder();

            List<String> directories = new ArrayList<>();


            List<String> actualDirectories = new ArrayList<>();
            addStorageRoots(directories, actualDirectories);

            // A mismatch throws into the catch below, which logs it and returns the list built so
            // far, which is empty at that point.
            if (directories.size() != actualDirectories.size()) {
                throw new RuntimeException("Directory sizes were not equal!");
            }

            for (int i = 0; i < directories.size(); i++) {
                TrackItem trd = new TrackItem(directories.get(i), "", new Date(), true, actualDirectories.get(i), null, 0);
                trd.isSelected = true;
                trd.isQueued = true;
                entries.add(trd);
            }

            if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.R) {
                TrackItem trdRoot;
                trdRoot = new TrackItem("Root", "", new Date(), true, "/", null, 0);
                trdRoot.isSelected = true;
                trdRoot.isQueued = true;
                entries.add(trdRoot);
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
            // The default is an empty set, so with no saved trees the loop adds nothing.
            Set<String> uriSet = sharedPreferences.getStringSet("SAFtopfolders", new HashSet<>());

            // Get documentFile for providerRoot
            if (service != null) {
                for (String uriToLeaf : uriSet) {
                    androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromTreeUri(service, Uri.parse(uriToLeaf));
                    // Trees whose DocumentFile or display name cannot be obtained are left out.
                    // Each kept row's artworkUri is the tree URI itself, which browseToSaf later
                    // receives as the permission URI.
                    if (df != null && df.getName() != null) {
                        TrackItem trd = new TrackItem(df.getName(), "", new Date(), true, uriToLeaf, null, 0);
                        trd.isPlaying = true;
                        trd.isQueued = true;
                        trd.artworkUri = Uri.parse(uriToLeaf);
                        entries.add(trd);
                    }
                }
            }

            if (!usbMassStorage)
            {
                TrackItem trdUsb;
                // The path is the literal text "(USB mass storage)" rather than a file system
                // path.
                trdUsb = new TrackItem(service.getString(StringResources.usbMassStorage), "", new Date(), true, "(USB mass storage)", null, 0);
                trdUsb.isSelected = true;
                trdUsb.isQueued = true;
                entries.add(trdUsb);
            }
            // After this, a plain-mode saveCurrentFolder writes nothing, while a SAF-mode one
            // writes an empty string.
            currentFolder = null;
            currentEntry = null;

        } catch (Exception ex)
        {
            Progress.logE("in getTopLevelEntries()", ex);
        }
        return entries;
    }

    /**
     * Chooses between track/disc order and natural name order. Only lists under 40 entries are
     * checked; larger lists always use natural name order, matching the tasks' rule of reading
     * metadata only for small folders.
     */
    void sortEntries(List<TrackItem> entries, boolean removeDuplicates)
    {
        // Check if we want to sort according to track/disk number
        boolean trackDiskSort = false;
        if (entries.size() < 40) {
            ArrayList<MediaQueue.QueueItem> items = new ArrayList<>();
            for (TrackItem i : entries) {
                // Items without trackInfo are left out of the check but are still sorted.
                // FileNameComparator compares any pair missing trackInfo by name.
                if (i.trackInfo != null)
                    items.add(new MediaQueue.QueueItem(i.trackInfo, service.getBrowseService(1)));
            }

            boolean sameDiscNumbers = FileQueueLoader.hasMultipleDiscs(items);
            // Track/disc order is used when the tracks form a track-number sequence or when
            // FileQueueLoader.hasMultipleDiscs reports true.
            trackDiskSort = FileQueueLoader.isTrackNumberSequence(items) || sameDiscNumbers;
        }

        Collections.sort(entries, new FileNameComparator(trackDiskSort));
    }
    /**
     * Lists a plain folder on a background thread: folders first, then accepted files with
     * optional metadata. It delivers the result through the callback only if cancelTask was not
     * called.
     */
    public class FillNormalTask extends AsyncTask<Void, Integer, Void> {

        // File to fill
        File[] files;
        // Resulting array of track/directory items
        ArrayList<TrackItem> entries;

        /**
         * Set by cancelTask. It is checked before the file loop, for each file and before sorting;
         * onPostExecute skips the callback when it is set.
         */
        boolean cancelled = false;
        /**
         * Set only in onPostExecute. browseTo reads it to decide whether this task still needs
         * cancelling.
         */
        boolean finished = false;
        private final ResultCallback<TrackItem> callback;

        FillNormalTask(File[] files, final ResultCallback<TrackItem> callback)
        {
            this.entries = new ArrayList<>();
            this.files = files;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
        }


        /**
         * Folders with more than 30 entries set a progress maximum; this task never sets progress
         * itself.
         */
        private final int progressThreshold = 30;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Returning early still reaches onPostExecute, which delivers the empty entries
                // list.
                if (service == null)
                    return null;

                if (files != null) {
                    AudioServer.associateName("FBFAA normal");

                    // Get all folders first
                    for (File eFile : files) {

                        // Hidden folders whose names start with "." are skipped. Folder rows get
                        // size 0 and the folder's modification date.
                        if (eFile.isDirectory() && !(eFile.getName().startsWith(".")))
                        {
                            Date d = new Date(eFile.lastModified());
                            long lengthInByte = 0;
                            TrackItem trd = new TrackItem(eFile.getName(), "", d, true, eFile.getAbsolutePath(), null, lengthInByte);
                            entries.add(trd);
                        }
                    }
                    // Folders are ordered by case-insensitive title only, never by track numbers.
                    Collections.sort(entries, new NameComparator());

                    List<TrackItem> files_entries = new ArrayList<>();

                    if (!cancelled && files.length > progressThreshold)
                        Progress.setProgressMax(files.length);

                    for (File eFile : files) {
                        if (eFile.isFile() && !cancelled)
                        {
                            Date d = new Date(eFile.lastModified());
                            long lengthInByte = eFile.length();
                            ESDTrackInfo trackInfo = null;
                            // Only fill the metadata if the number of files is lower than 40
                            if (files.length < 40 && !eFile.getAbsolutePath().toLowerCase().endsWith(".cue") && !eFile.getAbsolutePath().toLowerCase().endsWith(".iso")) {
                                trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                trackInfo.setTitle(eFile.getName());
                                trackInfo.setFileName(eFile.getAbsolutePath());
                                // The null stream provider means metadata comes from the file name
                                // set just above.
                                AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, null, false, false, 0, 0);
                            }
                            // The row carries both a formatted size text and the raw byte length.
                            TrackItem trd = new TrackItem(eFile.getName(), ErrorReporter.formatFileSize(eFile.length()), d, false, eFile.getAbsolutePath(), trackInfo, lengthInByte);
                            files_entries.add(trd);
                        }
                    }

                    // On cancel the files are neither sorted nor added; onPostExecute will drop
                    // the result anyway.
                    if (!cancelled) {
                        sortEntries(files_entries, false);

                        entries.addAll(files_entries);
                    }
                    AudioServer.removeTidFromLogStack();
                }
            }
            catch(OutOfMemoryError ex)
            {
                // An OutOfMemoryError is logged instead of crashing. Whatever was collected so far
                // is still delivered.
                Progress.appendErrorLog("OutOfMemoryError in FillNormalTask");
            }
            catch (Exception ex)
            {
                Progress.logE("in background FillNormalTask", ex);
            }
            return null;
        }

        public void cancelTask() {
            cancelled = true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                finished = true;
                if (!cancelled) {
                    callback.onResult(entries);
                }
                else
                    Logger.logError("Not updating due to task killed");
            } catch (Exception ex)
            {
                Progress.logE("in post FillNormalTask", ex);
            }
        }

    }
    /**
     * Lists a SAF folder on a background thread. It runs two queries on the same child-documents
     * URI: one for folders and one with date and size for files. It has no cancel flag, so
     * onPostExecute always passes the possibly partial list to the callback.
     */
    public class FillSafTask extends AsyncTask<Void, Integer, Void> {

        // Folder to fill
        TrackItem folder;
        private final ResultCallback<TrackItem> callback;
        // Resulting array of track/directory items
        ArrayList<TrackItem> entries;

        FillSafTask(TrackItem folder, final ResultCallback<TrackItem> callback)
        {
            this.entries = new ArrayList<>();
            this.folder = folder;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        protected Void doInBackground(Void... voids) {
            try {
                if (service == null)
                    return null;

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
                boolean readAllFiles = sharedPreferences.getBoolean("IncludeFiles", false);

                // searchKey must be set: browseToSaf sets it to locationUri, and child folder rows
                // get their document id.
                if (folder == null || folder.searchKey == null)
                    return null;

                AudioServer.associateName("FillSAFTask2");

                final ContentResolver resolver = service.getContentResolver();

                // folder.mimeType holds the URI string. For a top-level row it is the tree URI
                // from browseToSaf. For a child row it is the subUri built below, which ends in
                // "children", so getChildUri reuses its document id.
                Uri uri = getChildUri(folder.mimeType, folder);

                // Get all folders first
                Cursor rootsCursor = resolver.query(uri, new String[]{
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE},
                        null, null, null);

                try {
                    if (rootsCursor != null) {
                        while (rootsCursor.moveToNext()) {
                            final String docId = rootsCursor.getString(0);
                            final String docName = rootsCursor.getString(1);
                            final String mimeType = rootsCursor.getString(2);
                            // Only directory documents whose names do not start with "." become
                            // folder rows.
                            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType))
                                if (!docName.startsWith(".")) {
                                    // The child folder URI is built on the same tree, so the row
                                    // can be queried later without a new grant.
                                    Uri subUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                                            docId);

                                    TrackItem trd = new TrackItem(docName, "", new Date(), true, subUri.toString(), null, 0);
                                    trd.isPlaying = true;
                                    // The permission URI is carried down to every subfolder row.
                                    trd.artworkUri = folder.artworkUri;
                                    trd.searchKey = docId;
                                    Logger.logVerbose("folder: rd.m_rootUri = " + trd.artworkUri);
                                    entries.add(trd);
                                }
                        }
                    }
                    else
                        Progress.appendErrorLog("Cursor was null in FillSAFTask2");
                } catch (Exception ex) {
                    Progress.logE("FillSAFTask2 ", ex);
                } finally {
                    // Closed in finally so the cursor is released even when reading a row throws.
                    if (rootsCursor != null)
                        rootsCursor.close();
                }

                Collections.sort(entries, new NameComparator());

                List<TrackItem> files_entries = new ArrayList<>();

                // The first two columns sit at the same indexes as in the folder query, so
                // getString(0) and getString(1) mean the same thing in both loops.
                String[] columns = new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                        DocumentsContract.Document.COLUMN_SIZE
                };


                Cursor cursor = resolver.query(uri,
                        columns,
                        null, null, null);

                try {
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final String docId = cursor.getString(0);
                            final String docName = cursor.getString(1);
                            final String mimeType = cursor.getString(2);
                            final long lastModified = cursor.getLong(3);
                            final long length = cursor.getLong(4);
                            boolean accept;
                            // The "IncludeFiles" preference switches between the broader
                            // supported-audio check and the playable-name check. Names are
                            // lowercased first.
                            if (readAllFiles) {
                                accept = AudioFileFilter.isSupportedAudioFile(docName.toLowerCase());
                            } else {
                                accept = AudioFileFilter2.isPlayableName(docName.toLowerCase());
                            }

                            // Directories were collected by the first query, so here they are
                            // skipped even when their name passes the filter.
                            if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                                if (accept) {

                                    if (service == null)
                                        continue;

                                    Date d = new Date(lastModified);
                                    // The document URI, not the child listing URI, becomes the
                                    // row's path and the track file name.
                                    Uri pathUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);

                                    ESDTrackInfo trackInfo = null;
                                    // Only fill the metadata if the number of files is lower than 40
                                    if (cursor.getCount() < 40 && !docName.toLowerCase().endsWith(".cue") && !docName.toLowerCase().endsWith(".iso")) {
                                        trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                        trackInfo.setTitle(docName);
                                        trackInfo.setFileName(pathUri.toString());
                                        // A stream provider is opened for the document and stored
                                        // on trackInfo so later reads can reuse it instead of
                                        // opening the document again.
                                        IStreamProvider streamProvider = service.getBrowseService(10).createStreamProvider(service, pathUri.toString(), "");
                                        trackInfo.setMetaStreamProvider(streamProvider); // store pointer to stream provider to be reused
                                        AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, streamProvider, true, true, 0, 0);
                                    }
                                    TrackItem trd = new TrackItem(docName, ErrorReporter.formatFileSize(length), d, false, pathUri.toString(), trackInfo, length);
                                    trd.isPlaying = true;
                                    files_entries.add(trd);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Progress.logE("FillSAFTask2 ", ex);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                sortEntries(files_entries, false);

                entries.addAll(files_entries);
                AudioServer.removeTidFromLogStack();
            }
            catch(OutOfMemoryError ex)
            {
                Progress.appendErrorLog("OutOfMemoryError in FillSAFTask");
            }
            catch(SecurityException ex)
            {
                // A missing permission shows an error dialog on the pager activity. onPostExecute
                // still delivers the rows collected so far.
                ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity,  "No permission was given to access the file/folder! " + ex.getMessage());
            }
            catch (Exception ex)
            {
                Progress.logE("in background FillSAFTask2 Auto", ex);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Called even when doInBackground returned early, so the callback may receive an
                // empty list.
                callback.onResult(entries);
            } catch (Exception ex)
            {
                Progress.logE("in post FillSAFTask2", ex);
            }
        }
    }

    /**
     * Orders rows by case-insensitive title. Any exception, such as a null title, makes the pair
     * compare as equal.
     */
    static final class NameComparator implements Comparator<TrackItem> {
        @Override
        public int compare(TrackItem l, TrackItem r) {
            int res = 0;
            try {
                res = l.title.compareToIgnoreCase(r.title);
            } catch (Exception ex) {

            }
            return res;
        }
    }

    /**
     * Orders rows by disc and track number when enabled and both rows have trackInfo, otherwise by
     * a natural name order that compares digit runs as numbers.
     */
    public static final class FileNameComparator implements Comparator<TrackItem>
    {
        boolean useTrackNumbers;

        public FileNameComparator(boolean useTrackNumbers)
        {
            this.useTrackNumbers = useTrackNumbers;
        }

        /**
         * Splits at every boundary between digits and non-digits. For example, "Track10b" becomes
         * "Track", "10" and "b".
         */
        static private final Pattern splitPattern = Pattern.compile("(?<=\\D)(?=\\d)"
                + "|(?<=\\d)(?=\\D)");
        /**
         * Static, so a change affects every comparator. Below 1, titles are compared plainly,
         * ignoring case. A value of 2 allows up to three numeric fragments to be compared; any
         * other value allows one.
         */
        static int sortMode = 1;

        @Override
        public final int compare(TrackItem a, TrackItem b) {
            int result;
            if (a == null || b == null) {
                // Null rows sort before non-null ones, and two nulls are equal.
                result = (a == null) ? (b == null ? 0 : -1) : 1;
                return result;
            }

            String aName = a.title;
            String bName = b.title;

            if (aName == null || bName == null) {
                return 0;
            }

            try {

                if (useTrackNumbers) {
                    ESDTrackInfo trackInfoA = a.trackInfo;
                    ESDTrackInfo trackInfoB = b.trackInfo;

                    if (trackInfoA != null && trackInfoB != null) {
                        int trackNrDiff = trackInfoA.getTrackNr() - trackInfoB.getTrackNr();
                        int discNrDiff = trackInfoA.getDiscNr() - trackInfoB.getDiscNr();
                        // Disc difference is weighted by 10000 so it outranks track difference.
                        // Disc 1 track 12 against disc 2 track 3 gives 9 + 10000 × (−1) = −9991,
                        // so disc 1 comes first.
                        int result2 = trackNrDiff + 10000 * discNrDiff;
                        return result2;
                    }

                }

                if (sortMode < 1) {
                    return aName.compareToIgnoreCase(bName);
                }
                if (sortMode == 2) {
                    result = 3;
                } else {
                    result = 1;
                }



                // After the allowed number of equal numeric fragments, the loop ends and only
                // fragment counts decide. In mode 1, "Disc1 Track2" and "Disc1 Track10" split into
                // four fragments each. The loop stops after the equal "1" and returns 4 − 4 = 0.
                String[] aFrags = splitPattern.split(aName);
                String[] bFrags = splitPattern.split(b.title);
                int aLen = aFrags.length;
                int bLen = bFrags.length;
                int len = (aLen < bLen) ? aLen : bLen;
                int numOfDigitsPartsCompares = 0;
                for (int i = 0; (i < len) && (numOfDigitsPartsCompares < result); i++) {
                    int localResult = 0;
                    // An empty title gives one empty fragment, so charAt throws. The catch then
                    // falls back to a case-insensitive comparison.
                    char aFirst = aFrags[i].charAt(0);
                    char bFirst = bFrags[i].charAt(0);
                    if (aFirst >= '0' && aFirst <= '9' && bFirst >= '0' && bFirst <= '9') {
                        // BigInteger keeps long digit runs from overflowing. "007" and "7" are
                        // numerically equal, so the string comparison below orders "007" first.
                        BigInteger aNum = new BigInteger(aFrags[i]);
                        BigInteger bNum = new BigInteger(bFrags[i]);
                        localResult = aNum.compareTo(bNum);
                        ++numOfDigitsPartsCompares;
                    }
                    if (localResult == 0) {
                        // Equal numbers and text fragments are compared case-sensitively here.
                        localResult = aFrags[i].compareTo(bFrags[i]);
                    }
                    if (localResult != 0) {
                        return localResult;
                    }
                }
                // When every compared fragment is equal, the name with fewer fragments sorts
                // first.
                return aLen - bLen;
            } catch (Exception ex)
            {
                // Errors are logged and the pair is then ordered by case-insensitive title.
                Progress.appendErrorLog("Exception in FileNameCompare FBFAA " + ex + ", l = " + a.title + ", r = " + b.title);

                if (a.title != null && b.title != null)
                    return a.title.compareToIgnoreCase(b.title);
                else
                    return 0;
            }
        }

    }
}
