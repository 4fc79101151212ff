/*
 * Lets the user browse folders and play audio files from them, either as plain file-system paths
 * or as Storage Access Framework document trees. Navigation goes through showRoots, browseToPath
 * (file mode) or browseTo (SAF mode). Each of these starts a background AsyncTask (FillNormalTask,
 * FillSafTask2, or FillSafTask for search results). The task builds its own TrackItem list and
 * copies it into the shared items list on the UI thread, and FileListAdapter then redraws. The
 * safMode flag decides whether currentDirectory or currentItem is the current location;
 * saveCurrentFolder stores that location under "FolderDirectory", and onServiceBound reopens it
 * once the playback service is bound. Scroll positions live in static maps, so they survive when
 * the fragment is recreated.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class FileBrowserFragment extends ServiceFragment implements PlaybackEventListener {
    /**
     * First visible row for each file-mode folder, keyed by canonical path. It is written on
     * pause, on view destruction, when going up and when opening a subfolder, and read by
     * FillNormalTask.onPostExecute. Because it is static, every instance of this fragment shares
     * it.
     */
    private final static HashMap<String, Integer> folderScrollPositions = new HashMap<>();
    /**
     * First visible row for each SAF folder, keyed by TrackItem. Callers create fresh TrackItem
     * objects for the same folder, so lookups go through getSavedPosition, which matches on
     * mimeType instead of on the key object.
     */
    private final static HashMap<TrackItem, Integer> itemScrollPositions = new HashMap<>();
    /**
     * Time of the latest onCreate in any instance. onDestroyView skips saving scroll positions
     * within 2000 ms of it.
     */
    private static long lastCreateTime = 0;

    /**
     * Fills names and paths in step, so index i of one list belongs to index i of the other;
     * showRoots throws if the two sizes differ. Entries are added in this order: internal storage
     * (left out on the matched FiiO models), then app-specific external directories not under
     * emulated/0, then model-specific second card paths.
     */
    public static void collectStorageRoots(Context context, List<String> names, List<String> paths)
    {
        // Matches only when MODEL starts with "X5" or "X7" and BRAND is exactly "FiiO". Such
        // devices get no internal storage entry and get "/mnt/external_sd2" further down instead.
        boolean isFiiO = (android.os.Build.MODEL.startsWith("X5") || android.os.Build.MODEL.startsWith("X7")) && android.os.Build.BRAND.contentEquals("FiiO"); // From FiiO
        if (!isFiiO) {

            names.add(context.getString(StringResources.internalStorage));

            // From Android R on, the primary storage path comes from Environment; older releases
            // use a fixed path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            } else {
                paths.add("/storage/emulated/0");
            }
        }

        if (context != null) {
            File externalFilesDirs[] = context.getExternalFilesDirs(null);
            if (externalFilesDirs != null) {
                String subPath = "Android/data/" + context.getPackageName() + "/files";
                for(File f : externalFilesDirs) {
                    // Directories on the primary emulated volume are skipped because the internal
                    // storage entry already covers that volume.
                    if (f != null && !f.getAbsolutePath().contains("emulated/0")) {
                        if (f.getAbsolutePath().endsWith("/files")) {
                            // When the path ends with "Android/data/<package>/files", it is cut
                            // back to the volume's top directory. For example,
                            // "/storage/CARD/Android/data/<package>/files" becomes
                            // "/storage/CARD".
                            if (f.getAbsolutePath().endsWith(subPath)) {
                                try {
                                    // The extra -1 also removes the slash before subPath, so
                                    // topPath has no trailing separator.
                                    String topPath = f.getAbsolutePath().substring(0, f.getAbsolutePath().length() - subPath.length() - 1);
                                    names.add(topPath);
                                    paths.add(topPath);
                                } catch (Exception e) {
                                    Progress.appendErrorLog("Exception when adding a directory entry for " + f.getAbsolutePath());
                                }
                            } else {
                                names.add(f.getAbsolutePath());
                                paths.add(f.getAbsolutePath());
                            }
                        } else {
                            names.add(f.getAbsolutePath());
                            paths.add(f.getAbsolutePath());
                        }
                    }
                }
            }
        }
        // FiiO devices get this fixed second card path in place of the internal storage entry
        // skipped above.
        if (isFiiO) {
            paths.add("/mnt/external_sd2");
            names.add(context.getString(StringResources.sdCardNumber, 2));
        }

        // Extra card paths for specific device models. For the second group, the path itself is
        // used as the display name.
        if (android.os.Build.MODEL.contentEquals("XDP-100R")) {
            names.add(context.getString(StringResources.sdCardNumber, 2));
            paths.add("/storage/sdcard2");
        } else {
            if (android.os.Build.MODEL.contentEquals("XDP-300R") || (android.os.Build.BRAND.contentEquals("Onkyo") && android.os.Build.MODEL.startsWith("DP-X1"))) {
                names.add("/storage/sdcard2");
                paths.add("/storage/sdcard2");
            }
        }
    }

    /**
     * Persists the current location under "FolderDirectory", which onServiceBound reads back. A
     * value starting with "content" reopens a SAF folder, any other non-empty value a file path,
     * and "" the root list. apply() writes asynchronously.
     */
    final void saveCurrentFolder()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // In SAF mode, a null currentItem stores "", so the next start shows the root list. In
        // file mode with no currentDirectory, the earlier value is left as it was.
        if (safMode) {
            if (currentItem != null) {
                editor.putString("FolderDirectory", currentItem.mimeType);
            } else
                editor.putString("FolderDirectory", "");
            editor.apply();
        } else
        {
            if (currentDirectory != null) {
                editor.putString("FolderDirectory", currentDirectory.getAbsolutePath());
                editor.apply();
            }
        }
    }

    /**
     * The FillNormalTask that fills the list, if any. browseToPath and SearchTask cancel it when
     * it is not finished before starting a replacement.
     */
    protected FillNormalTask fillTask = null;
    /**
     * Folder passed in the fragment arguments. onServiceBound opens it in place of the saved
     * folder when folderPlaybackModel is 0 or more.
     */
    private String pendingFolder = "";
    /**
     * -1 means onViewCreated found no fragment arguments.
     */
    private int folderPlaybackModel = -1;

    /**
     * Uses execute(), so FillSafTask2 runs on AsyncTask's default serial executor rather than in
     * parallel.
     */
    private void loadSafFolder(TrackItem item)
    {
        try {
            FillSafTask2 mft = new FillSafTask2(item);
            mft.execute();
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in fillSAF2()", e, true);
        }
    }

    /**
     * Set to true by browseTo and to false by browseToPath. Decides whether currentItem (SAF) or
     * currentDirectory (file) is the location that saving, going up and search use.
     */
    protected boolean safMode = false;
    /**
     * While true, row clicks toggle entries in selectedPositions instead of opening them, and rows
     * show checkboxes.
     */
    protected boolean selectionMode = false;
    /**
     * Indices into items, toggled by toggleSelection and read by getView to draw the checkboxes.
     */
    protected ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * The rows the adapter shows. It is only replaced wholesale, in showRoots and in the fill
     * tasks' onPostExecute on the UI thread; the background work fills each task's own list.
     */
    final ArrayList<TrackItem> items = new ArrayList<>();

    /**
     * The open SAF folder, whose mimeType holds its URI string. Null together with
     * currentDirectory means the root list is showing.
     */
    protected TrackItem currentItem;
    /**
     * The open file-mode folder; showRoots sets it to null.
     */
    protected File currentDirectory;
    protected ListView listView;
    private Bitmap placeholderBitmap;
    protected FileListAdapter adapter;

    protected TextView pathTextView;

    /**
     * SAF counterpart of browseToPath. A folder item (isLocal) becomes currentItem and is listed
     * by FillSafTask2. A file item clears the play queue and is played according to its kind: cue
     * sheet, ISO image, playlist, single search hit, small folder, or large folder.
     */
    @SuppressLint("NewApi")
    void browseTo(TrackItem item) {
        try {
            safMode = true;
            Uri uri = Uri.parse(item.mimeType);
            // An empty mimeType returns at once, before safMode's new value is used.
            if (uri == null || item.mimeType.isEmpty()) return;

            if (item.isLocal) {
                try {
                    // Saves the scroll row of the folder being left before currentItem is
                    // replaced.
                    if (currentItem != null) itemScrollPositions.put(currentItem, listView.getFirstVisiblePosition());
                } catch (Exception e) {
                    Progress.logE("in onItemClick FileBrowser", e);
                }

                if (pathTextView != null) {
                    // Path label priority: searchKey (the document id set by the fill and search
                    // code), then title, then a segment of the URI, then the DocumentFile name.
                    if (item.searchKey != null && item.searchKey.length() > 0)
                        pathTextView.setText(item.searchKey);
                    else if (!item.title.isEmpty())
                        pathTextView.setText(item.title);
                    else {
                        // A children URI of the form tree/<treeId>/document/<docId>/children has
                        // five segments, so get(3) is the document id.
                        if (uri.getPathSegments() != null && uri.getPathSegments().size() == 5)
                            pathTextView.setText(uri.getPathSegments().get(3));
                        else {
                            androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(getContext(), uri);
                            if (documentFile != null)
                                pathTextView.setText(documentFile.getName());
                        }
                    }
                }
                else {
                    Progress.appendErrorLog("m_pathTextView was null!");
                }

                // currentItem must be set before the task starts: FillSafTask2 reads currentItem
                // through getChildDocumentsUri and for artworkUri, and saveCurrentFolder stores
                // currentItem.mimeType.
                currentItem = item;
                loadSafFolder(item);
                saveCurrentFolder();
            }
            else {
                // The folder being shown, kept before any change; the cue sheet branch parses
                // relative to it.
                String currentPath = null;
                if (currentItem != null)
                    currentPath = currentItem.mimeType;
                if (currentPath != null && currentPath.length() > 0)
                    saveCurrentFolder();

                try {
                    // The queue is cleared for every file kind, the playlist branch included, even
                    // though that branch only opens a browser fragment.
                    service.getPlaylist().clearQueue(service.getServiceRef().get());
                    int startPlaying = 0;
                    // Cue sheets are parsed by browse service 10, which this code casts to
                    // SafMediaSource. Playback then starts at queue position 0, and a
                    // queue-changed broadcast follows.
                    if (item.mimeType.toLowerCase().endsWith(".cue") && currentPath != null) {
                        ((SafMediaSource)service.getBrowseService(10)).parseCueSheet(uri, currentPath);
                        service.getServiceRef().get().playAtPosition(0, true);
                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                    } else {
                        // ISO images need a stream provider for their URI before FileQueueLoader
                        // can load their tracks into the queue.
                        if (item.mimeType.toLowerCase().endsWith(".iso")) {
                            SafMediaSource mediaSource = (SafMediaSource)service.getBrowseService(10);
                            IStreamProvider sp = mediaSource.createStreamProvider(getContext(), item.mimeType, "");
                            FileQueueLoader.loadIsoFile(service.serviceRef.get(), item.mimeType, mediaSource, false, sp, false);
                            service.getServiceRef().get().playAtPosition(0, true);
                            service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                        } else {
                            // Playlists are parsed and converted asynchronously. The resulting
                            // items open in a TrackInfoBrowserFragment instead of being played
                            // here.
                            if (AppUtils.isPlaylistFile(item.mimeType) && service != null && service.getServiceRef().get() != null) {
                                Vector<ItemInfo> itemInfos = PlaylistHelper.parseM3u(item.mimeType, service.getServiceRef().get(), 10);

                                PlaylistHelper.convertPlaylistAsync(service.getServiceRef().get(), itemInfos,
                                        new ResultCallback<MediaQueue.QueueItem>() {
                                            @Override
                                            public void onResult(ArrayList<MediaQueue.QueueItem> queueItems) {
                                                TrackInfoBrowserFragment fragment = new TrackInfoBrowserFragment(
                                                        queueItems, null, false, false,
                                                               false, null, "FileBrowserESDTrackInfoBrowserFragment");

                                                ScreenSlidePagerActivity act = ScreenSlidePagerActivity.m_activity;
                                                if (act == null) {
                                                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                                                    return;
                                                }
                                                act.showFragment(fragment, "ESDTrackInfoBrowserFragment", null, null, true);
                                            }
                                        }, "");
                            } else {
                                // In the search fragment only the clicked file is queued, since
                                // the listed rows are search hits rather than one folder's
                                // contents.
                                if (this instanceof FileBrowserSearchFragment && !item.mimeType.toLowerCase().endsWith(".cue") && !item.mimeType.toLowerCase().endsWith(".iso")) {
                                    ArrayList<MediaQueue.QueueItem> toInsert = new ArrayList<>();
                                    ESDTrackInfo trackInfo = item.trackInfo;
                                    if (trackInfo == null)
                                        trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                    trackInfo.setFileName(item.mimeType);
                                    // Reuses a meta stream provider already on the track info, so
                                    // a second provider is only created when none exists.
                                    if (trackInfo.getMetaStreamProvider() == null) {
                                        SafMediaSource mediaSource = (SafMediaSource) service.getBrowseService(10);
                                        IStreamProvider sp = mediaSource.createStreamProvider(getContext(), item.mimeType, "");
                                        trackInfo.setMetaStreamProvider(sp);
                                    }
                                    // The file is queued only if its details could be read;
                                    // otherwise nothing is queued and nothing is reported.
                                    boolean success = AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, trackInfo.getMetaStreamProvider(), false, false, 0, 0);
                                    if (success) {
                                        MediaQueue.QueueItem qi = new MediaQueue.QueueItem(trackInfo, service.getBrowseService(10));
                                        toInsert.add(qi);
                                        service.insertToQueue(toInsert, 0);
                                    }
                                } else {
                                    // Folders with fewer than 40 rows are queued directly from the
                                    // rows already in items. Larger ones go to FillAndPlayTask
                                    // below.
                                    if (items.size() < 40 && !item.mimeType.toLowerCase().endsWith(".cue") && !item.mimeType.toLowerCase().endsWith(".iso")) {
                                        ArrayList<MediaQueue.QueueItem> toInsert = new ArrayList<>();
                                        int count = 0;
                                        for (TrackItem child : items) {
                                            if (!child.isLocal) {
                                                if (child.trackInfo != null) {
                                                    if (!child.mimeType.toLowerCase().endsWith(".cue") &&
                                                            !child.mimeType.toLowerCase().endsWith(".iso") &&
                                                            !child.mimeType.toLowerCase().endsWith(".m3u") &&
                                                            !child.mimeType.toLowerCase().endsWith(".m3u8")) {
                                                        // startPlaying is the clicked file's index among
                                                        // queued rows, not among all rows. For example, rows
                                                        // [folder, a.flac, b.cue, c.flac] queue [a, c], and
                                                        // clicking c.flac gives 1. If no row matches,
                                                        // playback starts at 0.
                                                        if (item.mimeType.contentEquals(child.trackInfo.getFileName()))
                                                            startPlaying = count;
                                                        MediaQueue.QueueItem qi = new MediaQueue.QueueItem(child.trackInfo, service.getBrowseService(10));
                                                        toInsert.add(qi);
                                                        count++;
                                                    }
                                                } else {
                                                    // A file row without track info is skipped and not
                                                    // queued.
                                                    Progress.appendErrorLog("Error: one track info was null! " + child.mimeType);
                                                    continue;
                                                }
                                            }
                                        }
                                        // Folder rows (isLocal) and cue, ISO and playlist rows
                                        // have already been left out of toInsert.
                                        service.insertToQueue(toInsert, startPlaying);
                                    } else {
                                        // Hands the whole row list and the clicked URI to
                                        // FillAndPlayTask, which runs as its own AsyncTask.
                                        new SafMediaSource.FillAndPlayTask(items, item.mimeType, service.getServiceRef().get()).execute();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Progress.logE("browseTo FileBrowser SAF", e);
                }
            }

        }
        catch (Exception e)
        {
            ErrorReporter.showExceptionDialog(getActivity(), "in browseToSAF", e, true);
        }
    }

    /**
     * File-mode navigation. A directory becomes currentDirectory and is listed by FillNormalTask.
     * A file is played or, if it is a playlist, opened as a track list. Any other path falls back
     * to the root list. restoreTransition says whether this call must release the postponed enter
     * transition.
     */
    protected void browseToPath(File file, boolean restoreTransition) {
        safMode = false;
        if (file.isDirectory()) {
            currentDirectory = file;
            // Show the path navigated to on the screen
            if (pathTextView != null)
                pathTextView.setText(file.getAbsolutePath());

            try {
                // cancel() only sets a flag, and the 500 ms sleep runs on the calling thread. The
                // old task's onPostExecute then skips its update because cancelled is set.
                if (fillTask != null && !fillTask.finished) {
                    fillTask.cancel();
                    Thread.sleep(500);
                }

                // listFiles returns null when the folder cannot be read, which leads to the toast
                // and the transition release below.
                File files[] = listFilesFiltered(currentDirectory);

                if (files != null) {

                    fillTask = new FillNormalTask(files, restoreTransition);
                    // This will run in parallel
                    fillTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Under scoped storage a one-time notice is shown, keyed
                    // "FoldersScopedNotAllFiles".
                    boolean isScopedStorage = MediaPlaybackService.isScopedStorage();
                    if (isScopedStorage)
                        ErrorReporter.showTextBlockOnce(getActivity(), "FoldersScopedNotAllFiles", getString(StringResources.scopedStorageNotice));

                } else {
                    ErrorReporter.showShortToast(getActivity(), StringResources.folderReadError);
                    startPostponedEnterTransition();
                }
            } catch (Exception e) 	{
                // Without this release, a screen opened with restoreTransition would stay in its
                // postponed enter transition after the failure.
                if (restoreTransition) {
                    Progress.appendErrorLog("i_startPostPonedEnterTransition in 1b browseTo");
                    startPostponedEnterTransition();
                }
                ErrorReporter.showExceptionDialog(getActivity(), "in browseTo1", e, true);
            }
        } else {
            // For a file nothing has to be listed, so the postponed transition is released at
            // once.
            if (file.isFile()) {
                if (restoreTransition)
                    startPostponedEnterTransition();

                String path = file.getAbsolutePath();
                String parentPath = file.getParent();

                // Playlist files are converted and shown the same way as in browseTo's SAF branch,
                // but parsed with source 1 instead of 10.
                if (AppUtils.isPlaylistFile(path) && service != null && service.getServiceRef().get() != null) {
                    Vector<ItemInfo> itemInfos = PlaylistHelper.parseM3u(path, service.getServiceRef().get(), 1);

                    PlaylistHelper.convertPlaylistAsync(service.getServiceRef().get(), itemInfos,
                            new ResultCallback<MediaQueue.QueueItem>() {
                                @Override
                                public void onResult(ArrayList<MediaQueue.QueueItem> queueItems) {
                                    TrackInfoBrowserFragment fragment = new TrackInfoBrowserFragment(
                                            queueItems, null, false, false,
                                            false, null, "FileBrowserESDTrackInfoBrowserFragment");

                                    ScreenSlidePagerActivity act = ScreenSlidePagerActivity.m_activity;
                                    if (act == null) {
                                        Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                                        return;
                                    }
                                    act.showFragment(fragment, "ESDTrackInfoBrowserFragment", null, null, true);
                                }
                            }, "");

                } else {
                    // currentDirectory is unchanged here, so this re-saves the folder that holds
                    // the file.
                    if (parentPath != null && parentPath.length() > 0)
                        saveCurrentFolder();
                    try {
                        // Search hits are queued one at a time. The details are read from the path
                        // with no stream provider, and the file is queued only if that read
                        // succeeds.
                        if (this instanceof FileBrowserSearchFragment && !path.toLowerCase().endsWith(".cue") && !path.toLowerCase().endsWith(".iso")) {
                            ArrayList<MediaQueue.QueueItem> toInsert = new ArrayList<>();
                            ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                            trackInfo.setFileName(path);
                            boolean success = AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, null, false, false, 0, 0);
                            if (success) {
                                MediaQueue.QueueItem qi = new MediaQueue.QueueItem(trackInfo, service.getBrowseService(1));
                                toInsert.add(qi);
                                service.insertToQueue(toInsert, 0);
                            }
                        } else {
                            // Ordinary files start PlayTracksTask with the current rows. Cue and
                            // ISO files go to playFileFromSource together with their parent
                            // folder.
                            if (!path.toLowerCase().endsWith(".cue") && !path.toLowerCase().endsWith(".iso"))
                                new FileQueueLoader.PlayTracksTask(items, path, service.getServiceRef().get()).execute();
                            else {
                                service.playFileFromSource(parentPath, path, 1);
                            }
                        }
                    } catch (Exception e) {
                        Progress.logE("browseTo FileBrowser", e);
                    }
                }
            } else {
                // The path is neither a directory nor a file, for example a saved folder that no
                // longer exists, so the root list is shown instead.
                showRoots();
                if (restoreTransition) {
                    Progress.appendErrorLog("i_startPostPonedEnterTransition in 3 browseTo");
                    startPostponedEnterTransition();
                }
            }
        }
    }

    /**
     * Shows search results (already TrackItems) through FillSafTask on the serial default
     * executor.
     */
    protected void loadSafItems(TrackItem[] uris)
    {
        try {
            FillSafTask mft = new FillSafTask(uris);
            mft.execute();
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in fillSAF()", e, true);
        }
    }

    /**
     * Rebuilds items as the root list, in this order: storage roots, "/" before Android R, the
     * persisted SAF tree folders, and last the SAF picker entry. The flags mark the entry kinds.
     * isSelected with isQueued marks storage roots and the picker entry. isPlaying with isQueued
     * marks SAF tree roots, and showFolderMenu checks that pair for "remove folder".
     */
    void showRoots()
    {
        try {
            // Saves the folder being left before currentDirectory and currentItem are cleared
            // further down.
            saveCurrentFolder();
            List<String> devices = new ArrayList<>();
            List<String> directories = new ArrayList<>();

            collectStorageRoots(getContext(), devices, directories);

            // Cleared only after the storage roots are collected, so a failure there leaves the
            // old rows in place.
            items.clear();
            // create items
            if (devices.size() != directories.size())
                throw new RuntimeException("Directory sizes were not equal!");
            for(int i=0;i<devices.size();i++) {
                // The TrackItem arguments are title, filePath (shown as subtitle), date, isLocal,
                // mimeType (the path or URI), track info and a number that ends up in durationMs.
                TrackItem directoryEntry = new TrackItem(devices.get(i), "", new Date(), true, directories.get(i), null,0);
                directoryEntry.isSelected = true;
                directoryEntry.isQueued = true;
                items.add(directoryEntry);
            }

            // The file-system root "/" is only offered before Android R.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                TrackItem directoryEntry = new TrackItem("Root", "", new Date(), true, "/", null, 0);
                directoryEntry.isSelected = true;
                directoryEntry.isQueued = true;
                items.add(directoryEntry);
            }

            // Restore saved top folders for SAF mode
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The SAF tree URIs that onActivityResult adds after the picker returns.
            Set<String> selections = prefs.getStringSet("SAFtopfolders", new HashSet<>());
            if (getContext() != null) {
                for(String s : selections) {
                    androidx.documentfile.provider.DocumentFile tree = androidx.documentfile.provider.DocumentFile.fromTreeUri(getContext(), Uri.parse(s));
                    // Trees that DocumentFile cannot resolve, or that report no name, are left off
                    // the list.
                    if (tree != null && tree.getName() != null) {
                        TrackItem topItem = new TrackItem(tree.getName(), "", new Date(), true, s, null, 0);
                        topItem.isPlaying = true;
                        topItem.isQueued = true;
                        topItem.artworkUri = Uri.parse(s);

                        items.add(topItem);
                    }
                }
            }

            // Add an entry for SAF
            TrackItem directoryEntry = new TrackItem(getString(StringResources.safEntry), "", new Date(), true, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? "" : "(USB mass storage)", null, 0);
            directoryEntry.isSelected = true;
            directoryEntry.isQueued = true;
            items.add(directoryEntry);

            // Reset current directory/item
            currentDirectory = null;
            // With both fields null, tryUpOneLevel returns false, long clicks return false, and
            // the up menu item does nothing.
            currentItem = null;

            if (pathTextView != null)
                pathTextView.setText("");

            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in fillSDCards()", e, true);
        }
    }

    // Saved scroll position for a SAF folder, or -1
    int getSavedPosition(TrackItem entry)
    {
        // Linear scan, because the map's keys are TrackItem objects created anew for the same
        // folder. The first matching entry in map iteration order wins, and -1 means nothing is
        // stored.
        for (Map.Entry<TrackItem, Integer> pair : itemScrollPositions.entrySet()) {

            TrackItem key = pair.getKey();
            int value = pair.getValue();

            if (key.mimeType.contentEquals(entry.mimeType)) {
                return value;
            }
        }

        return -1;
    }

    /**
     * Builds the URI that lists a SAF folder's children. If currentItem's URI ends with
     * "children", its document id is used; otherwise the tree's root document id is. Any failure
     * returns null, and FillSafTask2 then lists nothing.
     */
    Uri getChildDocumentsUri(String uri)
    {
        try {
            Uri treeUri =  Uri.parse(uri);
            androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromTreeUri(getContext(), treeUri);
            if (df == null) {
                return null;
            }

            try {
                // Reads currentItem rather than the uri argument, so currentItem must already be
                // the folder being listed, as browseTo ensures.
                if (currentItem.mimeType.endsWith("children"))
                    return DocumentsContract.buildChildDocumentsUriUsingTree(df.getUri(), DocumentsContract.getDocumentId(treeUri));
                else
                    return DocumentsContract.buildChildDocumentsUriUsingTree(df.getUri(), DocumentsContract.getTreeDocumentId(treeUri));
            } catch (Exception e) {
                Progress.logE("", e);
            }
        } catch (Exception e) {
            Progress.logE("", e);
        }

        return null;
    }

    /**
     * The single-thread executor the adapter submits artwork loads to. Each row click replaces it,
     * and onDestroy shuts it down.
     */
    public ExecutorService getExecutor()
    {
        return executor;
    }

    /**
     * Returns the stored sort choice in showSortDialog's order: 0 name, 1 date ascending, 2 date
     * descending, 3 size ascending, 4 size descending. Any exception falls back to 0.
     */
    int getSortOption() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScreenSlidePagerActivity.m_activity);
            return prefs.getInt("FileSortOption", 0);
        }
        catch (Exception e) {
            Progress.appendErrorLog("Exception in getFileSortOption! " + e);
            return 0;
        }
    }

    /**
     * The "IncludeFiles" preference chooses between the two filters. The SAF tasks use the same
     * preference to choose between isSupportedAudioFile and isPlayableName.
     */
    public FileFilter getFileFilter()
    {
        FileFilter filter;
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("IncludeFiles", false))
            filter = new AudioFileFilter();
        else
            filter = new AudioFileFilter2();
        return filter;
    }

    private final SearchTask searchTask = null;
    /**
     * Returns null when the directory cannot be listed; browseToPath checks for that.
     */
    File[] listFilesFiltered(File dir) {
        return dir.listFiles(getFileFilter());
    }

    // Returns true when it navigated up, false when already at the top
    public boolean tryUpOneLevel()
    {
        // Both null means the root list is showing, so there is no level to go up to.
        if (currentDirectory == null && currentItem == null)
            return false;
        upOneLevel();
        return true;
    }

    /**
     * Searches for names containing a key, either recursively through a file-mode folder or
     * breadth-first through a SAF tree. Results go to FillNormalTask (files) or loadSafItems
     * (SAF). The cancelled flag is checked inside the search loops, and onPostExecute publishes
     * nothing after a cancel.
     */
    class SearchTask extends AsyncTask<String, Void, File[]> {

        ProgressDialog progressDialog = null;

        boolean cancelled = false;
        public synchronized void cancel()
        {
            cancelled = true;
        }

        /**
         * Depth-first recursion. An entry matches when the key is empty or the lowercase name
         * contains it, and both the passed filter and the task's own filter (when non-null) accept
         * it. Matching directories are added and are also searched.
         */
        void searchDirectory(File directory, String key, FileFilter filter)
        {
            File [] files = directory.listFiles();
            if (files != null)	{
                for(int nCount = 0; nCount < files.length && !cancelled; ++nCount)
                {
                    // key arrives already lowercased from doInBackground, so this match ignores
                    // case.
                    if ( (key.length() == 0 || files[nCount].getName().toLowerCase().contains(key)) && filter.accept(files[nCount]))
                    {
                        if (this.filter == null || this.filter.accept(files[nCount]))
                            foundFiles.add(files[nCount]);
                    }
                    // Unreadable directories are skipped instead of failing the whole search.
                    if (files[nCount].isDirectory() && files[nCount].canRead()) searchDirectory(files[nCount], key, filter);
                }
            }
        }

        /**
         * foundFiles holds file-mode results and foundItems holds SAF results. searchFolder clears
         * both at the start of every search.
         */
        private ArrayList<File> foundFiles = new ArrayList<>();
        private ArrayList<TrackItem> foundItems = new ArrayList<>();

        boolean safMode;
        FileFilter filter;
        /**
         * Opens a spinning progress window as soon as the task is built; onPostExecute closes it.
         */
        public SearchTask(boolean mode, FileFilter fileFilter)
        {
            safMode = mode;
            filter = fileFilter;
            Progress.openSpinningProgressWindow("Searching");
        }

        /**
         * params[0] is the folder path or tree URI and params[1] the search key. Returns null
         * after a cancel or on any error.
         */
        @Override
        protected File[] doInBackground(String... params) {
            try {
                String directory = params[0];
                String key = params[1];
                key = key.toLowerCase();

                searchFolder(directory, key);

                if (cancelled){
                    return null;
                }

                File[] filesFound = foundFiles.toArray(new File[foundFiles.size()]);

                return filesFound;
            } catch (OutOfMemoryError e) {
                Logger.logError("OutOfMemoryError");
            } catch (Exception e) {
                Logger.logError("exception "+e);
            }

            return null;
        }

        /**
         * Runs on the UI thread. If the activity is gone it returns before closing the progress
         * window. If the search was not cancelled, the results are shown.
         */
        @Override
        //-- called on foreground thread --//
        protected void onPostExecute(File files[])
        {
            try {
                if (getActivity() == null) return;
                Progress.closeProgressWindow();

                // Both AsyncTask's own cancel state and the task's cancelled flag stop publishing.
                if (!isCancelled() && !cancelled) {

                    // In SAF mode the found TrackItems are shown directly, and the file array
                    // passed in is not used.
                    if (safMode) {
                        loadSafItems(foundItems.toArray(new TrackItem[0]));
                    }
                    else {
                        try {
                            // Same cancel-and-wait step as browseToPath, so two FillNormalTasks do
                            // not both write items.
                            if (fillTask != null && !fillTask.finished) {
                                fillTask.cancel();
                                Thread.sleep(500);
                            }

                            // Fill new FillTask in background
                            fillTask = new FillNormalTask(files, false);
                            fillTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "in fillSAF()", e, true);
                        }
                    }
                }
            }
            catch (OutOfMemoryError e) {
                Progress.appendErrorLog("OutOfMemoryError onPost FileBrowser");
            }
            catch (Exception e) {
                Progress.logE("onPost FileBrowser", e);
            }
        }

        /**
         * Runs the search in the background thread. In SAF mode it walks the whole tree, queueing
         * every directory and building TrackItems for matches. In file mode it checks the top
         * folder's entries and recurses through searchDirectory.
         */
        void searchFolder(String directory, String key)
        {
            try {
                foundFiles.clear();
                foundItems.clear();
                // SAF results are filtered by name with the same "IncludeFiles" choice the SAF
                // fill tasks use.
                if (safMode) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    boolean allFiles = prefs.getBoolean("IncludeFiles", false);

                    Uri uri = Uri.parse(directory);
                    final ContentResolver resolver = getActivity().getContentResolver();

                    // The walk starts at the tree's root document, whatever folder the user had
                    // open.
                    String rootId = DocumentsContract.getTreeDocumentId(uri);
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, rootId);
                    List<Uri> list = new LinkedList<>();
                    list.add(documentUri);

                    // Breadth-first: each listed directory's children URI is appended to list, so
                    // the whole tree is visited whether or not its names match.
                    while (!list.isEmpty()) {
                        Cursor cursor = resolver.query(list.remove(0), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
                        try {
                            while (cursor.moveToNext()) {
                                final String documentId = cursor.getString(0);
                                final String name = cursor.getString(1);
                                final String mimeType = cursor.getString(2);
                                // Directory names that match become folder rows. searchKey holds
                                // the document id, which browseTo shows as the path label, and
                                // artworkUri holds the tree URI that upOneLevel treats as the top.
                                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                                    Uri newDirectoryUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId);
                                    list.add(newDirectoryUri);
                                    if (name.toLowerCase().contains(key)) {
                                        TrackItem item = new TrackItem(name, "", new Date(), true, newDirectoryUri.toString(), null, 0);
                                        item.isPlaying = true;
                                        item.artworkUri = uri;
                                        item.searchKey = documentId;

                                        foundItems.add(item);
                                    }
                                } else {
                                    // Only file rows check cancelled; directories keep being
                                    // queued.
                                    if (!cancelled) {
                                        boolean isplayable;
                                        if (allFiles)
                                            isplayable = AudioFileFilter.isSupportedAudioFile(name.toLowerCase());
                                        else
                                            isplayable = AudioFileFilter2.isPlayableName(name.toLowerCase());
                                        if (isplayable && name.toLowerCase().contains(key)) {
                                            Uri newDirectoryUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId);
                                            // Matching files get the child URI with its children
                                            // suffix removed by
                                            // SafMediaSource.stripChildrenSuffix, so the row
                                            // points at the file rather than at a listing.
                                            TrackItem item = new TrackItem(name, "", new Date(), false, SafMediaSource.stripChildrenSuffix(newDirectoryUri.toString()), null, 0);
                                            item.isPlaying = true;
                                            item.artworkUri = uri;
                                            item.searchKey = documentId;

                                            foundItems.add(item);
                                        }
                                    }
                                }
                            }
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    }
                } else {
                    // The top folder itself is never matched; only its entries and their subtrees
                    // are.
                    File topDir = new File(directory);
                    File files[] = topDir.listFiles();
                    if (files != null && getContext() != null)	{
                        FileFilter filter = getFileFilter();
                        for(int nCount = 0; nCount < files.length && !cancelled; ++nCount)
                        {
                            if ((key.length() == 0 || files[nCount].getName().toLowerCase().contains(key)) && filter.accept(files[nCount]))
                            {
                                if (this.filter == null || this.filter.accept(files[nCount]))
                                    foundFiles.add(files[nCount]);
                            }
                            if (files[nCount].isDirectory() && files[nCount].canRead()) searchDirectory(files[nCount], key, filter);
                        }
                    }
                }
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in folder searchFor", e, true);
            }
        }

    }

    protected ExecutorService executor;

    /**
     * Sets the flag the search loops check, then also cancels the AsyncTask with interruption.
     */
    void cancelSearch()
    {
        if (searchTask != null) {
            searchTask.cancel();
            searchTask.cancel(true);
        }
    }

    /**
     * Lists one file-mode folder: directories first, sorted by name, then files sorted by
     * sortItems. The rows are built in the task's own list and copied into the fragment on the UI
     * thread. cancel() and finished coordinate with the next browseToPath or search.
     */
    public class FillNormalTask extends AsyncTask<Void, Integer, Void> {

        File files[];
        /**
         * Shadows the fragment's items; onPostExecute refers to the shared list as
         * FileBrowserFragment.this.items.
         */
        List<TrackItem> items = new ArrayList<>();
        /**
         * Set by cancel(). It stops file rows from being built and stops onPostExecute from
         * touching the list.
         */
        boolean cancelled = false;
        /**
         * Set first thing in onPostExecute, so later callers stop trying to cancel this task.
         */
        boolean finished = false;
        private boolean restoreTransition;

        FillNormalTask(File [] files, boolean restoreTransition)
        {
            this.files = files;
            this.restoreTransition = restoreTransition;
        }

        /**
         * Folders with more than 30 entries (directories included) get a progress window. For
         * example, 35 entries set the maximum to 35, with one update per entry.
         */
        private final int progressThreshold = 30;

        /**
         * Runs on a pool thread. AudioServer.associateName and removeTidFromLogStack bracket the
         * work.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (getActivity() == null) return null;
                if (files != null) {
                    AudioServer.associateName("FBF normal");

                    for (File file : files) {
                        // Hidden directories (leading ".") are skipped. Files are left to the
                        // filter that produced the array.
                        if (file.isDirectory() && !file.getName().startsWith(".")) {
                            Date lastModified = new Date(file.lastModified());

                            TrackItem doubleItem = new TrackItem(file.getName(), "", lastModified, true, file.getAbsolutePath(), null, 0);
                            items.add(doubleItem);
                        }
                    }
                    // Folders are always ordered by name, whatever sort option is stored; only
                    // files follow the option.
                    java.util.Collections.sort(items, new NameComparator());
                    List<TrackItem> onlyFiles = new ArrayList<>();

                    if (!cancelled && files.length > progressThreshold) {
                        Progress.setProgressMax(files.length);
                    }

                    int itemCount = 0;
                    for (File file : files) {
                        if (file.isFile() && !cancelled) {
                            Date lastModified = new Date(file.lastModified());

                            // Cue and ISO files keep a null trackInfo. That also keeps them out of
                            // browseTo's direct queueing and out of sortItems' track-number check.
                            ESDTrackInfo trackInfo = null;
                            if (!file.getAbsolutePath().toLowerCase().endsWith(".cue") && !file.getAbsolutePath().toLowerCase().endsWith(".iso")) {
                                trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                trackInfo.setTitle(file.getName());
                                trackInfo.setFileName(file.getAbsolutePath());

                                // Track details are read up front only for small folders
                                if (files.length < 40)
                                    AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, null, true, true, 0, 0);
                            }

                            // The formatted size is the subtitle, and the byte length lands in
                            // durationMs, which SizeComparator sorts on.
                            TrackItem trackItem = new TrackItem(file.getName(), ErrorReporter.formatFileSize(file.length()), lastModified, false, file.getAbsolutePath(), trackInfo, file.length());
                            onlyFiles.add(trackItem);
                        }
                        if (!cancelled && files.length > progressThreshold)
                            publishProgress(++itemCount);
                    }
                    // After a cancel, the file rows are dropped; onPostExecute will not publish
                    // anyway.
                    if (!cancelled) {
                        sortItems(onlyFiles, false);

                        items.addAll(onlyFiles);
                    }

                    AudioServer.removeTidFromLogStack();
                }
            } catch (OutOfMemoryError e) {
                Progress.appendErrorLog("OutOfMemoryError in FillNormalTask");
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background FillNormalTask", e, true);
            }
            return null;
        }

        /**
         * Runs on the UI thread. It copies the rows into the shared list, restores the saved
         * scroll row or scrolls to the top, and releases the enter transition if asked.
         */
        @Override
        //-- called on foreground thread --//
        protected void onPostExecute(Void unused)
        {
            try {

                // Set before the cancel check, so even a cancelled task is no longer cancelled
                // again.
                finished = true;
                if (!cancelled) {
                    if (files.length > progressThreshold)
                        Progress.closeProgressWindow();

                    if (adapter != null) {
                        // Nothing is copied when no adapter exists yet; the rows built here are
                        // then not shown.
                        FileBrowserFragment.this.items.clear();
                        FileBrowserFragment.this.items.addAll(items);
                        adapter.notifyDataSetChanged();
                    }

                    // Scroll restore is keyed by the canonical path of the directory open when
                    // this runs.
                    if (currentDirectory != null && listView != null && folderScrollPositions != null) {
                        if (folderScrollPositions.containsKey(currentDirectory.getCanonicalPath()) ||
                                folderScrollPositions.containsKey(currentDirectory.getAbsolutePath())) {
                            final int position = folderScrollPositions.get(currentDirectory.getCanonicalPath());
                            // Posted so setSelection runs after the list has laid out the new
                            // rows.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listView.setSelection(position);
                                    } catch (Exception e) {
                                        Progress.appendErrorLog("Exception in m_listView.post " + e);
                                    }
                                }
                            });
                        } else {
                            // No stored position means the new folder opens at its first row.
                            listView.smoothScrollToPosition(0);
                        }
                    }
                }
                else {
                    Logger.logError("Not updating due to task killed");
                }
            }
            catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post FillNormalTask", e, true);
            }

            // Outside the try, so the transition is released even after an exception or a cancel.
            if (restoreTransition)
                startPostponedEnterTransition();
        }

        /**
         * Update the progress at regular intervals
         */
        @Override
        protected void onProgressUpdate(Integer... i_intProgress)
        {
            Progress.updateProgressValue(i_intProgress[0]);
        }

        /**
         * Closes the progress window here, because a cancelled task's onPostExecute skips closing
         * it.
         */
        public void cancel()
        {
            cancelled = true;
            Progress.closeProgressWindow();
        }

        /**
         * Runs on the UI thread before doInBackground and uses the same 30-entry threshold as the
         * rest of the task.
         */
        @Override
        protected void onPreExecute()
        {
            if (files != null && files.length > progressThreshold)
                Progress.openProgressWindow("Parsing folder...");
        }
    }

    /**
     * Lists one SAF folder with two queries on its children URI. The first collects non-hidden
     * subfolders, sorted by name. The second counts the playable names, rewinds the cursor and
     * builds file rows, which sortItems then orders. Rows carry isPlaying to mark them as SAF
     * entries.
     */
    public class FillSafTask2 extends AsyncTask<Void, Integer, Void> {

        /**
         * The task's own rows; onPostExecute copies them into the fragment's list.
         */
        List<TrackItem> items = new ArrayList<>();
        TrackItem folder;

        FillSafTask2(TrackItem folder)
        {
            this.folder = folder;
        }

        /**
         * If folder or its searchKey is null, the method returns with items empty, and
         * onPostExecute then shows an empty list.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (getActivity() == null) return null;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean allFiles = prefs.getBoolean("IncludeFiles", false);

                if (folder == null)
                    return null;

                if (folder.searchKey == null)
                    return null;

                AudioServer.associateName("FillSAFTask2");

                final ContentResolver resolver = getActivity().getContentResolver();
                // Returns null on failure, and then both queries are skipped.
                Uri uri = getChildDocumentsUri(folder.mimeType);
                if (uri != null) {

                    Cursor cursor = resolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
                    try {
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String rowDocumentId = cursor.getString(0);
                                String name = cursor.getString(1);
                                String mimeType = cursor.getString(2);

                                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                                    // Hidden folders (leading ".") are left out of the listing.
                                    if (!name.startsWith(".")) {
                                        // Child folders inherit the parent's artworkUri, so the
                                        // tree root is carried down for upOneLevel's top-of-tree
                                        // check.
                                        Uri newDirectoryUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, rowDocumentId);
                                        TrackItem doubleItem = new TrackItem(name, "", new Date(), true, newDirectoryUri.toString(), null, 0);
                                        doubleItem.isPlaying = true;
                                        doubleItem.artworkUri = folder.artworkUri;
                                        doubleItem.searchKey = rowDocumentId;
                                        items.add(doubleItem);
                                    }
                                }
                            }
                        } else {
                            Progress.appendErrorLog("Cursor was null in FillSAFTask2");
                        }
                    } catch (Exception e) {
                        Progress.logE("FillSAFTask2 ", e);
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }

                // Folders are sorted by name here; files follow the sort option later.
                java.util.Collections.sort(items, new NameComparator());
                List<TrackItem> onlyFiles = new ArrayList<>();

                int count = 0;
                if (uri != null) {
                    // The second query also asks for last-modified time and size, which become the
                    // row date and durationMs.
                    Cursor cursor = resolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
                    if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                String name = cursor.getString(1);
                                boolean isplayable;
                                if (allFiles)
                                    isplayable = AudioFileFilter.isSupportedAudioFile(name.toLowerCase());
                                else
                                    isplayable = AudioFileFilter2.isPlayableName(name.toLowerCase());

                                // The count is taken by name only and decides both the progress
                                // window and whether details are read.
                                if (isplayable) {
                                    count++;
                                }
                            }

                            // More than 40 playable names open a progress window with the count as
                            // its maximum.
                            if (count > 40) {
                                Progress.openProgressWindow("Reading folder");
                                Progress.setProgressMax(count);
                            }

                            // The counting pass consumed the cursor, so moveToFirst rewinds it
                            // before rows are built.
                            if (cursor.moveToFirst()) {
                                int pos = 0;
                                do {
                                    String rowDocumentId = cursor.getString(0);
                                    String name = cursor.getString(1);
                                    String mimeType = cursor.getString(2);
                                    long lastModified = cursor.getLong(3);
                                    long size = cursor.getLong(4);

                                    boolean isplayable;
                                    if (allFiles)
                                        isplayable = AudioFileFilter.isSupportedAudioFile(name.toLowerCase());
                                    else
                                        isplayable = AudioFileFilter2.isPlayableName(name.toLowerCase());

                                    if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) && isplayable) {
                                        if (service != null) {
                                            Date date = new Date(lastModified);

                                            // File rows get a document URI
                                            // (buildDocumentUriUsingTree), not a children URI like
                                            // folder rows.
                                            Uri newDirectoryUri = DocumentsContract.buildDocumentUriUsingTree(uri, rowDocumentId);

                                            ESDTrackInfo trackInfo = null;
                                            // Details are read only when fewer than 40 names are
                                            // playable, which lets sortItems use track numbers. At
                                            // exactly 40 there is neither a details pass nor a
                                            // progress window.
                                            if (count < 40 && !name.toLowerCase().endsWith(".cue") && !name.toLowerCase().endsWith(".iso")) {
                                                trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                                trackInfo.setTitle(name);
                                                trackInfo.setFileName(newDirectoryUri.toString());

                                                MediaQueue.QueueItem qi = new MediaQueue.QueueItem(trackInfo, service.getBrowseService(10));
                                                SafMediaSource.fillTrackInfo(qi, service.getServiceRef().get(), service.getLibrary());
                                            }

                                            // Size is formatted for the subtitle and stored raw in
                                            // durationMs for size sorting.
                                            TrackItem doubleItem = new TrackItem(name, ErrorReporter.formatFileSize(size), date, false, newDirectoryUri.toString(), trackInfo, size);
                                            doubleItem.isPlaying = true;
                                            // Taken from currentItem, which browseTo set to this
                                            // folder before starting the task.
                                            doubleItem.artworkUri = currentItem.artworkUri;
                                            onlyFiles.add(doubleItem);
                                        }
                                    }

                                    // The progress position counts every row read, folders and
                                    // unplayable rows included.
                                    if (count > 40)
                                        publishProgress(++pos);
                                } while (cursor.moveToNext());
                            }
                            if (count > 40)
                                Progress.closeProgressWindow();
                        } catch (Exception e) {
                            Progress.logE("FillSAFTask2 ", e);
                        } finally {
                            cursor.close();
                        }
                    }
                }

                sortItems(onlyFiles, false);
                items.addAll(onlyFiles);
                AudioServer.removeTidFromLogStack();
            } catch (OutOfMemoryError e) {
                Progress.appendErrorLog("OutOfMemoryError in FillSAFTask");
            } catch (SecurityException e) {
                ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity, "No permission was given to access the file/folder! " + e.getMessage());
            } catch (IllegalArgumentException e) {
                if (!e.getMessage().contains("Failed to determine")) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background FillSAFTask2", e, true);
                }
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background FillSAFTask2", e, true);
            }
            return null;
        }

        /**
         * Runs on the UI thread. It swaps in the rows, then restores the folder's saved scroll row
         * through getSavedPosition or scrolls the list to the top.
         */
        @Override
        //-- called on foreground thread --//
        protected void onPostExecute(Void unused)
        {
            try {

                if (adapter != null) {
                    FileBrowserFragment.this.items.clear();
                    FileBrowserFragment.this.items.addAll(items);
                    adapter.notifyDataSetChanged();
                }

                // With no currentItem there is no key to look up, so scrolling is left as is.
                if (currentItem != null) {
                    // Found by mimeType, so a fresh TrackItem for the same folder still finds its
                    // saved row.
                    final int position = getSavedPosition(currentItem);
                    if (position >= 0) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listView.setSelection(position);
                                } catch (Exception e) {
                                    Progress.appendErrorLog("Exception in m_listView.post " + e);
                                }
                            }
                        });
                    } else {
                        listView.scrollTo(0, 0);
                    }
                }
            }
            catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post FillSAFTask2", e, true);
            }
        }

        /**
         * Update the progress at regular intervals
         */
        @Override
        protected void onProgressUpdate(Integer... i_intProgress)
        {
            Progress.updateProgressValue(i_intProgress[0]);
        }

        @Override
        protected void onPreExecute()
        {
        }
    }

    /**
     * Turns search results (TrackItems from SearchTask) into display rows: matching folders sorted
     * by name, then playable files ordered by sortItems. Every row copies currentItem's
     * artworkUri.
     */
    public class FillSafTask extends AsyncTask<Void, Integer, Void> {

        List<TrackItem> items = new ArrayList<>();
        TrackItem [] entries;

        FillSafTask(TrackItem[] entries)
        {
            this.entries = entries;
        }

        /**
         * Runs on a pool thread. Progress advances once per result, and the maximum is the number
         * of results.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (getActivity() == null) return null;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean allFiles = prefs.getBoolean("IncludeFiles", false);

                if (entries != null) {
                    AudioServer.associateName("FillSAFTask");

                    for (TrackItem entry : entries) {
                        // Only folder results whose title does not start with "." become folder
                        // rows.
                        if (entry.isLocal && !entry.title.startsWith(".")) {
                            TrackItem doubleItem = new TrackItem(entry.title, "", new Date(), true, entry.mimeType, null, 0);
                            doubleItem.isPlaying = true;
                            doubleItem.artworkUri = currentItem.artworkUri;

                            items.add(doubleItem);
                        }
                    }
                    // Folders are sorted by name; files follow the stored sort option further
                    // down.
                    java.util.Collections.sort(items, new NameComparator());
                    List<TrackItem> onlyFiles = new ArrayList<>();

                    // The progress window opened in onPreExecute gets the number of results as its
                    // maximum.
                    Progress.setProgressMax(entries.length);

                    int pos = 0;
                    for (TrackItem item : entries) {
                        boolean isplayable;
                        // Playability is tested on the URI string here, not on the display name as
                        // in FillSafTask2.
                        if (allFiles)
                            isplayable = AudioFileFilter.isSupportedAudioFile(item.mimeType.toLowerCase());
                        else
                            isplayable = AudioFileFilter2.isPlayableName(item.mimeType.toLowerCase());

                        if (!item.isLocal && isplayable) {
                            if (service != null) {
                                ESDTrackInfo trackInfo = null;
                                // Details are read only when there are fewer than 40 results in
                                // total, and never for cue or ISO files.
                                if (entries.length < 40 && !item.title.toLowerCase().endsWith(".cue") && !item.title.toLowerCase().endsWith(".iso")) {
                                    trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                    trackInfo.setTitle(item.title);
                                    trackInfo.setFileName(item.mimeType);

                                    StreamProviderCallbacks streamProvider = service.getBrowseService(10);
                                    MediaQueue.QueueItem qi = new MediaQueue.QueueItem(trackInfo, streamProvider);
                                    SafMediaSource.fillTrackInfo(qi, service.getServiceRef().get(), service.getLibrary());
                                }

                                // Subtitle, date and durationMs are copied unchanged from the
                                // search result.
                                TrackItem doubleItem = new TrackItem(item.title, item.filePath, item.dateAdded, false, item.mimeType, trackInfo, item.durationMs);
                                doubleItem.isPlaying = true;
                                doubleItem.artworkUri = currentItem.artworkUri;
                                onlyFiles.add(doubleItem);
                            }
                        }

                        publishProgress(++pos);
                    }
                    sortItems(onlyFiles, false);

                    items.addAll(onlyFiles);
                    AudioServer.removeTidFromLogStack();
                }
            } catch (OutOfMemoryError e) {
                Progress.appendErrorLog("OutOfMemoryError in FillSAFTask");
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background FillSAFTask", e, true);
            }
            return null;
        }

        /**
         * Runs on the UI thread. It closes the progress window, swaps in the rows and restores the
         * saved scroll row for currentItem.
         */
        @Override
        //-- called on foreground thread --//
        protected void onPostExecute(Void unused)
        {
            try {
                Progress.closeProgressWindow();

                if (adapter != null) {
                    FileBrowserFragment.this.items.clear();
                    FileBrowserFragment.this.items.addAll(items);
                    adapter.notifyDataSetChanged();
                }

                if (currentItem != null && listView != null) {
                    final int position = getSavedPosition(currentItem);
                    if (position >= 0) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listView.setSelection(position);
                                } catch (Exception e) {
                                    Progress.appendErrorLog("Exception in m_listView.post " + e);
                                }
                            }
                        });
                    }
                    else {
                        listView.scrollTo(0, 0);
                    }
                }
            }
            catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post FillSAFTask", e, true);
            }
        }

        /**
         * Update the progress at regular intervals
         */
        @Override
        protected void onProgressUpdate(Integer... i_intProgress)
        {
            Progress.updateProgressValue(i_intProgress[0]);
        }

        /**
         * Always opens the progress window; onPostExecute closes it.
         */
        @Override
        protected void onPreExecute()
        {
            Progress.openProgressWindow("Reading folder");
        }
    }

    /**
     * Shows the five sort choices with the stored one checked. A choice is stored and then applied
     * to the rows on screen at once.
     */
    void showSortDialog()
    {
        CharSequence[] options = new CharSequence[] {getString(StringResources.sortByName),
                                                     getString(StringResources.sortByDateAscending),
                                                     getString(StringResources.sortByDateDescending),
                                                     getString(StringResources.sortBySizeAscending),
                                                     getString(StringResources.sortBySizeDescending)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringResources.sortTitle);
        // The option index doubles as the list position, so the order of options must match
        // sortItems' cases.
        int sortOption = getSortOption();
        builder.setSingleChoiceItems(options, sortOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                storeSortOption(which);
                dialog.dismiss();

                // Sorts the whole list, folders included, so until the next reload folder rows are
                // ordered together with files.
                sortItems(items, true);

            }
        });

        AlertDialog sortDialog = builder.create();
        sortDialog.show();
    }

    /**
     * Orders titles naturally by splitting them into digit and non-digit pieces. When
     * useTrackNumbers is set and both rows have track info, disc and track numbers decide instead.
     */
    public final static class FileNameComparator
            implements Comparator<TrackItem>
    {
        // Precompiled pattern that splits on digit/non-digit boundaries
        private static final Pattern splitPattern = Pattern.compile("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

        /**
         * When this is 2, up to three numeric pieces are compared as numbers. Any other value of 1
         * or more stops the comparison after the first numeric piece.
         */
        static int sortMode = 1;

        /**
         * Chosen by sortItems from whether the rows form a track-number sequence or span several
         * discs.
         */
        boolean useTrackNumbers;

        public FileNameComparator(boolean useTrackNumbers)
        {
            this.useTrackNumbers = useTrackNumbers;
        }

        @Override
        @SuppressWarnings("boxing")
        public final int compare(TrackItem a, TrackItem b)
        {
            // A null row sorts before a non-null one, and two nulls are equal.
            if (a == null || b == null)
                return (a == null && b == null) ? 0 : (a == null ? -1 : 1);

            // A row with no title compares equal to anything.
            if (a.title == null)
                return 0;
            if (b.title == null)
                return 0;

            try {
                if (useTrackNumbers) {
                    ESDTrackInfo ta = a.trackInfo;
                    ESDTrackInfo tb = b.trackInfo;
                    // A disc difference outweighs any track difference. For example, disc 1 track
                    // 12 against disc 2 track 3 gives (12-3) + (1-2)*10000 = -9991, so disc 1
                    // comes first.
                    if (ta != null && tb != null) {
                        int compareVal = (ta.getTrackNr() - tb.getTrackNr()) + (ta.getDiscNr() - tb.getDiscNr()) * 10000;
                        return compareVal;
                    }
                }

                // Values below 1 fall through to a plain case-insensitive title comparison.
                if (sortMode >= 1) {
                    String a1;
                    String b1;
                    int res = 0;

                    // Maximum number of numeric pieces that are compared
                    int iters = sortMode == 2 ? 3 : 1;

                    // Split on number OR non-number boundaries...
                    a1 = a.title;
                    b1 = b.title;
                    // The split happens at every boundary between a digit and a non-digit, so
                    // "Track 10.flac" becomes ["Track ", "10", ".flac"].
                    final String[] aPieces = splitPattern.split(a1);
                    final String[] bPieces = splitPattern.split(b.title);

                    // Compare the two arrays
                    for (int i =   0, len = Math.min(aPieces.length, bPieces.length);
                         i < len && iters > 0;
                         ++i) {
                        // A piece is compared as a number when aPieces[i] starts with a digit. If
                        // bPieces[i] then cannot be parsed, BigInteger throws and the catch below
                        // falls back to a case-insensitive title comparison.
                        if ('0' <= aPieces[i].charAt(0) && aPieces[i].charAt(0) <= '9' && bPieces[i].charAt(0) <= '9') {
                            BigInteger aInt = new BigInteger(aPieces[i]), bInt = new BigInteger(bPieces[i]);
                            iters--;
                            res = aInt.compareTo(bInt);
                        }
                        else
                            res = 0;
                        // Equal numbers with different text are then ordered as strings; for
                        // example, "01" sorts before "1".
                        if (res == 0) res = aPieces[i].compareTo(bPieces[i]);
                        // The first differing piece decides. For example, "Track 2" against "Track
                        // 10" returns at the numeric piece because 2 is less than 10.
                        if (res != 0) return res;
                    }
                    // If every compared piece is equal, the title with fewer pieces comes first.
                    // With sortMode 1 that point is reached right after the first number, so
                    // "a2b10" and "a2b9" compare equal.
                    return aPieces.length - bPieces.length;
                }
                // Reached only when sortMode is below 1.
                return a.title.compareToIgnoreCase(b.title);
            }
            catch (Exception e) {
                // Any exception, such as a failed number parse, falls back to a case-insensitive
                // title comparison.
                Progress.appendErrorLog("Exception in FileNameCompare FBF " + e + ", l = " + a.title + ", r = " + b.title);
                if (a.title != null && b.title != null)
                    return a.title.compareToIgnoreCase(b.title);
                else
                    return 0;
            }
        }
    }

    /**
     * Orders rows by durationMs, which the fill tasks set to the byte size; folder rows carry 0.
     * It returns -1, 0 or 1, with no subtraction that could overflow when narrowed to int.
     */
    static final class SizeComparator
            implements Comparator<TrackItem> {

        @Override
        public int compare(final TrackItem a, final TrackItem b) {
            int diff = 0;
            try {
                long l = a.durationMs;
                long r = b.durationMs;

                if (l < r)
                    diff = -1;
                else if (l > r)
                    diff = 1;
            }
            catch (Exception e) {
            }

            return diff;
        }

    }

    /**
     * Orders rows by dateAdded. A null date throws, and the catch then makes the pair compare
     * equal.
     */
    static final class ByKeyComparator
            implements Comparator<TrackItem> {

        @Override
        public int compare(final TrackItem a, final TrackItem b) {
            try {
                Date l = a.dateAdded;
                Date r = b.dateAdded;
                int comp = l.compareTo(r);
                return comp;
            }
            catch (Exception ignore) {
                return 0;
            }
        }

    }

    /**
     * Case-insensitive title order, used for folder rows. A null title makes the pair compare
     * equal.
     */
    static final class NameComparator
            implements Comparator<TrackItem> {

        @Override
        public int compare(final TrackItem a, final TrackItem b) {
            try {
                return a.title.compareToIgnoreCase(b.title);
            }
            catch (Exception ignore) {
                return 0;
            }
        }

    }

    /**
     * Sorts the list in place by the stored option. Descending choices sort ascending and then
     * reverse, so rows that compare equal also end up in reversed order. With update set, the
     * adapter is notified, so adapter must exist.
     */
    void sortItems(List<TrackItem> i, boolean update)
    {
        int sortOption = getSortOption();

        // Only do heavy sorting when there's a lower # of files to sort for performance reasons
        MediaPlaybackService.LocalBinder service = this.service;

        // Without a bound service nothing is sorted at all, the name sort included.
        if (service == null) return;

        switch(sortOption)
        {
            case 0:
            { // File name, using track and disc numbers if available
                boolean useTrackNumbers = true;
                // For fewer than 40 rows, the rows that have track info are checked for a
                // track-number sequence or for more than one disc; either one switches to disc and
                // track order.
                if (i.size() < 40) {
                    ArrayList<MediaQueue.QueueItem> qis = new ArrayList<>();
                    for(TrackItem item : i) {
                        if (item.trackInfo != null)
                            qis.add(new MediaQueue.QueueItem(item.trackInfo, service.getBrowseService(1)));
                    }

                    boolean multiDisc = FileQueueLoader.hasMultipleDiscs(qis);
                    useTrackNumbers = FileQueueLoader.isTrackNumberSequence(qis) || multiDisc;
                } else {
                    // Large lists always use the natural name order, since their rows usually have
                    // no details read.
                    useTrackNumbers = false;
                }

                Collections.sort(i, new FileNameComparator(useTrackNumbers));
            }
            break;
            case 1:
            {
                Collections.sort(i, new ByKeyComparator());
            }
            break;
            // Date descending.
            case 2:
            {
                Collections.sort(i, new ByKeyComparator());
                Collections.reverse(i);
            }
            break;
            // Size ascending; folder rows, with durationMs 0, come first.
            case 3:
            {
                Collections.sort(i, new SizeComparator());
            }
            break;
            case 4:
            {
                Collections.sort(i, new SizeComparator());
                Collections.reverse(i);
            }
            break;
        }
        if (update)
            adapter.notifyDataSetChanged();
    }

    /**
     * Stores the sort choice under "FileSortOption", the key getSortOption reads. Failures are
     * only logged.
     */
    void storeSortOption(int option) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScreenSlidePagerActivity.m_activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("FileSortOption", option);
            editor.apply();
        }
        catch (Exception e) {
            Progress.appendErrorLog("Exception in storeFileSortOption! " + e);
        }
    }

    /**
     * Adds or removes one row index while selection mode is on, then redraws so the checkboxes
     * update. Outside selection mode it does nothing.
     */
    void toggleSelection(Integer position)
    {
        if (selectionMode) {
            // position is an Integer, so remove(Object) removes that value rather than the entry
            // at that index. For example, with [5, 2], toggling 2 removes the 2.
            if (selectedPositions.contains(position))
                selectedPositions.remove(position);
            else
                selectedPositions.add(position);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Drives the selection action mode started by a long press.
     */
    private androidx.appcompat.view.ActionMode.Callback actionModeCallback = new ActionModeCallback(this);

    // Browse up one level in the directory tree
    void upOneLevel() {
        try {
            // File mode: saves the scroll row, then goes to the parent folder, or to the root list
            // when at the top. SAF mode: works out the parent document from the current children
            // URI, or shows the root list at the tree's top.
            if (!safMode) {
                if (currentDirectory == null)
                {
                    Progress.appendErrorLog("Error in upOneLevel!");
                    return;
                }
                // The file-system root has no parent, so it goes back to the root list.
                if (currentDirectory.getParent() != null) {
                    try {
                        // Saved before leaving, so coming back down restores the row.
                        folderScrollPositions.put(currentDirectory.getCanonicalPath(), listView.getFirstVisiblePosition());
                    } catch (Exception e) {
                        Progress.logE("upOneLevel FBF2", e);
                    }
                    // If we've reached the top, don't go further up
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // "FolderTop" is the storage root the user entered from the root list (set in
                    // onItemClick), so going up from it shows the root list instead of climbing
                    // further.
                    if (prefs.contains("FolderTop") && prefs.getString("FolderTop", "").contentEquals(currentDirectory.getAbsolutePath())) {
                        showRoots();
                    } else {
                        // restoreTransition is false because no postponed transition is pending
                        // during in-screen navigation.
                        if (currentDirectory.getParentFile() != null)
                            browseToPath(currentDirectory.getParentFile(), false);
                    }
                }
                else {
                    showRoots();
                }
            }
            else {
                // A null currentItem in SAF mode means there is nowhere to go up from.
                if (currentItem == null) {
                    showRoots();
                    return;
                }

                // The "/children" suffix is removed so the URI can be compared with the tree root.
                String currentMimeType = currentItem.mimeType;
                if (currentMimeType.endsWith("/children"))
                    currentMimeType = currentMimeType.substring(0, currentMimeType.length()-"/children".length());

                Uri parsedUri = Uri.parse(currentMimeType);
                // artworkUri holds the tree root URI that the fill and search code carry down to
                // every item.
                if (currentItem.artworkUri != null) {
                    // Don't navigate up more than from where we started
                    if (parsedUri.getPathSegments().size() == 4 && parsedUri.getPathSegments().get(3).contentEquals(currentItem.artworkUri.getPathSegments().get(1))) {
                        showRoots();
                        return;
                    }
                }

                // An empty URI cannot be resolved, so the root list is shown.
                if (currentItem.mimeType.isEmpty()) {
                    showRoots();
                    return;
                }
                // The open folder is the tree URI itself.
                if (currentItem.artworkUri != null && currentMimeType.contentEquals(currentItem.artworkUri.toString())) {
                    showRoots();
                    return;
                }

                try {
                    // Only children URIs carry a document id from which a parent can be derived.
                    if (currentItem.mimeType.endsWith("/children")) {
                        String document = DocumentsContract.getDocumentId(Uri.parse(currentItem.mimeType));

                        // A document id with neither "/" nor ":" gives no parent to work out, so
                        // the root list is shown.
                        if (document.contains("/") || document.contains(":")) {

                            Uri treeUri = Uri.parse(currentItem.mimeType);
                            Uri childUri = null;

                            // The parent id is everything before the last "/"; for example, an id
                            // "X:A/B" gives "X:A".
                            if (document.contains("/")) {
                                int ind = document.lastIndexOf("/");
                                // A "/" at index 0 leaves the id unchanged.
                                if (ind > 0) {
                                    String leftOf = document.substring(0, ind);
                                    childUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, leftOf);
                                } else
                                    childUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, document);
                            } else {
                                // An id like "X:" with no "/" is a volume's top, so the root list
                                // is shown.
                                if (document.lastIndexOf(":") > 0) {
                                    showRoots();
                                    return;
                                }

                                // With ":" at index 0, the child URI is built and then cut back by
                                // the "/document/<id>/children" tail, which leaves the tree URI.
                                childUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, document);
                                // Must match exactly the tail that buildChildDocumentsUriUsingTree
                                // appends, or the substring would cut at the wrong place.
                                final String appendix = "/document/" + document + "/children";
                                childUri = Uri.parse(childUri.toString().substring(0, childUri.toString().length() - appendix.length()));
                            }

                            if (childUri != null) {
                                try {
                                    // Stores the scroll row of the folder being left before
                                    // browseTo replaces currentItem.
                                    if (currentItem != null)
                                        itemScrollPositions.put(currentItem, listView.getFirstVisiblePosition());
                                } catch (Exception e) {
                                    Progress.logE("upOneLevel FBF2", e);
                                }

                                // The empty title makes browseTo take the path label from
                                // searchKey or the URI. isPlaying sends the click path into SAF
                                // mode, and artworkUri keeps the tree root for the next step up.
                                TrackItem fileEntry = new TrackItem("", "", new Date(), true, childUri.toString(), null, 0);
                                fileEntry.isPlaying = true;
                                fileEntry.artworkUri = currentItem.artworkUri;

                                browseTo(fileEntry);
                            } else
                                showRoots();
                        } else {
                            showRoots();
                        }
                    } else {
                        showRoots();
                    }
                } catch (Exception e) {
                    Logger.logVerbose("Exc " + e);
                    showRoots();
                }
            }
        }
        catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "upOneLevel", e, true);
        }
    }

    private View fileBrowserView;

    /**
     * Opens FileBrowserSearchFragment with the current mode and location: "CurrentDirectory" in
     * file mode, "CurrentSAFDirectory" for a SAF folder, or neither at the root list.
     */
    @Override
    public void onSearchButton() {
        Fragment fragment = new FileBrowserSearchFragment();
        ScreenSlidePagerActivity act = ScreenSlidePagerActivity.m_activity;
        if (act == null) {
            Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("SAFMode", safMode);
        // currentDirectory is checked first, although showRoots nulls both fields and SAF browsing
        // leaves currentDirectory as it was.
        if (currentDirectory != null) {
            bundle.putString("CurrentDirectory", currentDirectory.getAbsolutePath());
        } else {
            if (currentItem != null)
                bundle.putString("CurrentSAFDirectory", currentItem.mimeType);
        }

        fragment.setArguments(bundle);
        act.showFragment(fragment, "FileBrowserSearchFragment", null, null, true);
    }

    @Override
    public void onHomeButton() {
        showRoots();
    }

    @Override
    public void onSettingsButton() {

    }


    /**
     * Opens the system folder picker. Request code 10 must match the check in onActivityResult.
     */
    void launchTreePicker()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // Asks for a grant that can be made persistent, which onActivityResult then takes with
        // takePersistableUriPermission.
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // Without an app that handles ACTION_OPEN_DOCUMENT_TREE, this throws
            // ActivityNotFoundException and a toast is shown instead.
            startActivityForResult(intent, 10);
        } catch (ActivityNotFoundException anfe) {
            Progress.logE("startSAFIntent failed", anfe);
            ErrorReporter.showLongToast(getActivity(), "No app was found to handle file selection! Please make sure that the Files app is enabled.");
        }
    }

    /**
     * Handles the folder picker result. It keeps access to the chosen tree across restarts, adds
     * its URI to "SAFtopfolders" and rebuilds the root list so the tree appears there.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent fileReturnIntent) {
        // Make sure the request was successful
        if (resultCode != Activity.RESULT_OK) {
            Logger.logError("Result was not OK!");
            return;
        }

        // 10 is the request code launchTreePicker uses.
        if (requestCode == 10) {
            try {
                Uri uri = fileReturnIntent.getData();
                if (uri != null) {
                    // Only the read and write grant bits returned with the result are persisted.
                    int takePermissionFlags = (fileReturnIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    if (getContext() != null) {
                        getContext().getContentResolver().takePersistableUriPermission(uri, takePermissionFlags);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        // Copy, since the set returned by the preferences must not be modified
                        Set<String> selections = new HashSet<>(prefs.getStringSet("SAFtopfolders", new HashSet<String>()));
                        selections.add(uri.toString());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet("SAFtopfolders", selections);
                        editor.apply();

                        // showRoots rereads "SAFtopfolders", so the new tree shows up at once.
                        showRoots();
                    }
                }
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(getActivity(), "in onActivityResult", e, true);
            }
        }
    }

    /**
     * Records the creation time used by onDestroyView, creates the artwork executor and decodes
     * the folder icon. The adapter constructor reads the icon's size, so the icon must be decoded
     * before onViewCreated builds the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        lastCreateTime = System.currentTimeMillis();
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // A single thread, so artwork loads run one after another in submission order.
        executor = Executors.newSingleThreadScheduledExecutor();
        // Its width and height become the size every artwork bitmap is scaled to.
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.folderIcon);
        bindOnResume = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // When the fragment is not visible, the menu is passed on without being cleared or
        // inflated.
        if (!isVisible())
        {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
        menu.clear();

        inflater.inflate(MenuIds.fileBrowserMenu, menu);
        MenuItem set = menu.findItem(ViewIds.showRootsItem);
        // The search subclass hides the show-roots item.
        if (this instanceof FileBrowserSearchFragment)
            set.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout once and returns the same view on later calls. A view can only have one
     * parent, so it is removed from the old one first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootViewL = fileBrowserView;

        if (rootViewL != null) {
            //Remove from its current parent if applicable
            ViewGroup parent = (ViewGroup) rootViewL.getParent();

            if (parent != null)
                parent.removeView(fileBrowserView);

        } else {
            fileBrowserView = inflater.inflate(LayoutIds2.fileBrowserLayout, container, false);
        }

        return fileBrowserView;
    }

    /**
     * Saves the location, then shuts down the artwork executor, which interrupts any load still
     * running.
     */
    @Override
    public void onDestroy()
    {
        cancelSearch();
        if (getActivity() != null)
            getActivity().setProgressBarIndeterminateVisibility(false);

        saveCurrentFolder();
        // The executor is replaced on each row click; this shuts down whichever instance is
        // current.
        executor.shutdownNow();

        super.onDestroy();
    }

    /**
     * Stores the scroll row of the open folder before the view goes away. Nothing is stored within
     * 2000 ms of the last onCreate, so the earlier position stays.
     */
    @Override
    public void onDestroyView()
    {
        try {
            // We store the scroll position
            if (currentDirectory != null) {
                // lastCreateTime is static, so a recent onCreate in any instance suppresses saving
                // here.
                if ((System.currentTimeMillis() - lastCreateTime) > 2000)
                    folderScrollPositions.put(currentDirectory.getCanonicalPath(), listView.getFirstVisiblePosition());
            }
            else if (currentItem != null) {
                if ((System.currentTimeMillis() - lastCreateTime) > 2000)
                    itemScrollPositions.put(currentItem, listView.getFirstVisiblePosition());
            }
        } catch (Exception e) {
            Progress.logE("in onItemClick FileBrowser", e);
        }

        super.onDestroyView();
    }

    /**
     * Handles show roots, sort and up, and returns true only for those; exceptions are logged and
     * return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            boolean consume = true;

            int i = item.getItemId();
            if (i == ViewIds.showRootsItem) {
                showRoots();
            } else if (i == ViewIds.sortItem) {
                showSortDialog();
            } else if (i == ViewIds.upItem) {
                // Browse up
                if (currentDirectory != null || currentItem != null)
                    upOneLevel();
            } else {
                consume = false;
            }

            if (consume) return true;
        } catch (Exception e) {
            Progress.logE("onOptionsItemSelected FileBrowser", e);
        }

        return false;
    }

    /**
     * Unlike onDestroyView, saves the scroll row with no time check.
     */
    @Override
    public void onPause()
    {
        try {
            if (currentDirectory != null)
                folderScrollPositions.put(currentDirectory.getCanonicalPath(), listView.getFirstVisiblePosition());
            else if (currentItem != null) {
                itemScrollPositions.put(currentItem, listView.getFirstVisiblePosition());
            }
        } catch (Exception e) {
            Progress.logE("onPause FileBrowserFragment", e);
        }

        super.onPause();
    }

    /**
     * Sets the action bar title whenever the fragment resumes.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null)
        {
            ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (ab != null)
                ab.setTitle(getString(StringResources.foldersTitle));
        }
    }

    /**
     * Adapter over the fragment's items list. getView binds title, subtitle, checkbox, menu button
     * and playing highlight, and submits artwork loads to the fragment's executor. setFragment
     * lets a reused adapter follow a new fragment instance.
     */
    class FileListAdapter extends BaseAdapter {

        private FileBrowserFragment fragment;
        private Activity activity;

        FileListAdapter(Activity activity, FileBrowserFragment fragment) {
            this.fragment = fragment;
            this.activity = activity;

            // All artwork is scaled to the folder icon's size, which onCreate decodes before the
            // adapter exists.
            imageWidth = placeholderBitmap.getWidth();
            imageHeight = placeholderBitmap.getHeight();
        }

        private int imageWidth;
        private int imageHeight;

        /**
         * Called from onViewCreated when an adapter already exists, so rows are read from the
         * current fragment.
         */
        public void setFragment(FileBrowserFragment fileBrowserFragment)
        {
            fragment = fileBrowserFragment;
        }

        @Override
        public int getCount() {
            return fragment.items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < fragment.items.size())
                return fragment.items.get(position);
            else {
                Logger.logError("Strange: getItem with pos out of range! position = " + position);
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Row view holder. boundPath is the title whose artwork a file row already shows; folder
         * rows keep it empty.
         */
        class ViewHolder {
            TextView titleView;
            TextView subtitleView;
            ImageView artView;
            ImageView checkView;
            ImageView menuButton;
            /**
             * getView skips a new artwork load for a file row when this equals the item's title.
             */
            String boundPath;
            public ViewHolder (View v){
                titleView = v.findViewById(ViewIds.rowTitle);
                subtitleView = v.findViewById(ViewIds.rowSubtitle);
                artView = v.findViewById(ViewIds.rowArt);
                checkView = v.findViewById(ViewIds.rowCheck);
                menuButton = v.findViewById(ViewIds.rowMenuButton);
                boundPath = "";
            }
        }

        /**
         * Runs on the fragment's executor. It fills missing track details, picks the artwork for a
         * row, scales it and sets it on the UI thread. Weak references keep it from holding views
         * or the activity. The row's title text is checked before and after the work, so a
         * recycled row is not given another item's image.
         */
        class ImageDownloaderTask implements Runnable {
            private WeakReference<ImageView> imageRef = null;
            private WeakReference<ViewHolder> holderRef;
            private TrackItem item = null;
            private WeakReference<Activity> activityRef = null;
            private String tag;

            /**
             * Must be called before run(); run() reads holderRef and item without null checks.
             */
            public void bind(ImageView imageView, ViewHolder holder, TrackItem item, Activity activity, String tag)
            {
                imageRef = new WeakReference<>(imageView);
                holderRef = new WeakReference<>(holder);
                this.item = item;
                activityRef = new WeakReference<>(activity);
                this.tag = tag;
            }

            @Override
            public void run() {
                // Background priority raised one step by THREAD_PRIORITY_MORE_FAVORABLE.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                try {
                    // The row has been rebound to another item, so the work is dropped.
                    if (holderRef.get() != null && !item.title.contentEquals(holderRef.get().titleView.getText()))
                        return;

                    AudioServer.associateName("ImageDownloaderTask FBF");
                    // Creates track info on the shared TrackItem itself, so browseTo's queueing
                    // and later sorts see it.
                    if (item.trackInfo == null && !item.isLocal) {
                        item.trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                        item.trackInfo.setTitle(item.title);
                        item.trackInfo.setFileName(item.mimeType);
                    }
                    if (item.trackInfo != null && !item.isLocal) {
                        if (!item.trackInfo.getDetailsFilled()) {
                            IStreamProvider streamProvider = null;
                            // SAF files (isPlaying) without a meta stream provider get a temporary
                            // one, deleted after the details are read.
                            if (item.isPlaying && item.trackInfo.getMetaStreamProvider() == null) {
                                streamProvider = service.getBrowseService(10).createStreamProvider(getContext(), item.trackInfo.getFileName(), "");
                            }
                            AvCodecDecoderUtils.fillTrackInfoWithOptions(item.trackInfo, streamProvider, false, false, 0, 0);

                            // Only the provider created here is deleted; one already on the track
                            // info is left alone.
                            if (streamProvider != null)
                                NativeProviderFactory.deleteIStreamProvider(streamProvider);
                        }
                    }

                    Bitmap bmp;
                    // Embedded album art comes first, and is only read while the service is bound.
                    if (item.trackInfo != null && item.trackInfo.getContainsEmbeddedAlbumArt()) {
                        if (service != null) {
                            bmp = AppUtils.getArtwork(fragment.getActivity(), new MediaQueue.QueueItem(item.trackInfo, service.getBrowseService(1)), imageWidth, imageHeight, false);
                        } else
                            bmp = null;
                    } else {
                        // SAF rows use folder artwork. Folders use their own URI; files use their
                        // parent folder's.
                        if (item.isPlaying) {
                            if (item.isLocal) {
                                bmp = AppUtils.getSafFolderArtwork(getContext(), new SafFileEntry(getContext(), item.mimeType, true), imageWidth, imageHeight);
                            } else {
                                bmp = AppUtils.getSafFolderArtwork(getContext(), new SafFileEntry(getContext(), item.mimeType, true).getParent(), imageWidth, imageHeight);
                            }
                        } else {
                            // File-mode rows take their artwork from the path through
                            // getFolderFileArtwork.
                            bmp = AppUtils.getFolderFileArtwork(item.mimeType, imageWidth, imageHeight);
                        }
                    }

                    if (bmp != null) {
                        final Bitmap finalBmp = bmp;
                        // createScaledBitmap can return the same bitmap when it already has the
                        // target size, so the original is only recycled when it is a different
                        // object.
                        bmp = Bitmap.createScaledBitmap(bmp, imageWidth, imageHeight, true);
                        if (finalBmp != bmp)
                            finalBmp.recycle();

                        if (bmp == null) {
                            AudioServer.removeTidFromLogStack();
                            return;
                        }

                        if (imageRef != null) {
                            final ImageView imageView = imageRef.get();
                            if (imageView != null) {
                                // Checked again after the slow work; the row may have been
                                // recycled meanwhile, and the bitmap is then freed.
                                if (holderRef.get() != null && !item.title.contentEquals(holderRef.get().titleView.getText())) {
                                    bmp.recycle();
                                    AudioServer.removeTidFromLogStack();
                                    return;
                                }
                                final Bitmap finalBmp1 = bmp;
                                // The ImageView may only be changed on the UI thread.
                                activityRef.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (fragment.isVisible()) {
                                                // Folder rows fade in over 200 ms from the folder
                                                // icon getView put there.
                                                if (item.isLocal) {
                                                    Drawable[] layers = new Drawable[2];
                                                    layers[0] = new BitmapDrawable(getResources(), placeholderBitmap);
                                                    layers[1] = new BitmapDrawable(fragment.getResources(), finalBmp1);

                                                    TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                                                    imageView.setImageDrawable(transitionDrawable);
                                                    transitionDrawable.startTransition(200);
                                                } else {
                                                    // Recording the tag (the item's title) lets getView
                                                    // skip reloading this row while it shows the same
                                                    // file.
                                                    if (holderRef.get() != null) {
                                                        holderRef.get().boundPath = tag;
                                                    }
                                                    imageView.setImageBitmap(finalBmp1);
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.logError("Exception in ImageDownloaderTask " + e);
                                        }
                                    }
                                });
                            }
                        }
                    }

                    AudioServer.removeTidFromLogStack();
                } catch (OutOfMemoryError e) {
                    Logger.logError("OutOfMemoryError");
                } catch (Exception e) {
                    Logger.logError("exception " + e);
                }
            }
        }

        /**
         * Validates the position, inflates or reuses the row, binds text, selection state, artwork
         * and the menu button, and colours rows that lead to the track now playing.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;

                // Out-of-range positions are logged and give a null view.
                if (position < 0 || position >= fragment.items.size()) {
                    Progress.appendErrorLog("Position " + position + " out of range " + fragment.items.size() + " in getView FBF");
                    return null;
                }
                final TrackItem item = fragment.items.get(position);

                // A new row gets a ViewHolder stored as its tag; a reused row gets its holder back
                // from the tag.
                if (convertView == null) {
                    if (fragment.getActivity() != null) {
                        LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        if (inflater != null) {
                            convertView = inflater.inflate(
                                    LayoutIds2.fileBrowserRow,
                                    null);

                            holder = new ViewHolder(convertView);
                            convertView.setTag(holder);
                        } else {
                            return null;
                        }
                    }
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // No holder exists when the activity was null, so the unbound view is returned.
                if (holder == null)
                    return convertView;

                if (item != null) {
                    holder.titleView.setText(item.title);

                    // Root entries (isSelected) show their path as the subtitle unless they are
                    // SAF trees; other rows show filePath, which is the size text for files.
                    if (item.isSelected) {
                        if (!item.isPlaying)
                            holder.subtitleView.setText(item.mimeType);
                    }
                    else {
                        holder.subtitleView.setText(item.filePath);

                    }

                    // Selection mode
                    if (selectionMode) {
                        holder.checkView.setVisibility(View.VISIBLE);
                        holder.artView.setAlpha(0.5f);
                        if (selectedPositions.contains(position))
                            holder.checkView.setImageResource(DrawableIds.checkboxOn);
                        else
                            holder.checkView.setImageResource(DrawableIds.checkboxOff);
                    }
                    else {
                        holder.checkView.setVisibility(View.GONE);
                        holder.artView.setAlpha(1.0f);
                    }

                    // Folder rows reset to the folder icon and reload their artwork on every bind,
                    // with an empty tag.
                    if (item.isLocal) {
                        holder.artView.setImageResource(DrawableIds.folderIcon);
                        // Start download
                        ImageDownloaderTask imageDownloaderTask = new ImageDownloaderTask();
                        imageDownloaderTask.bind(holder.artView, holder, item, activity, "");
                        fragment.getExecutor().submit(imageDownloaderTask);

                        holder.boundPath = "";
                    }
                    else if (!holder.boundPath.contentEquals(item.title)) {
                        // The old image is cleared first so a recycled row does not briefly show
                        // another file's art.
                        holder.artView.setImageDrawable(null);
                        holder.artView.setImageResource(0);
                        // Start download
                        ImageDownloaderTask imageDownloaderTask = new ImageDownloaderTask();
                        imageDownloaderTask.bind(holder.artView, holder, item, activity, item.title);
                        fragment.getExecutor().submit(imageDownloaderTask);
                    }

                    // The menu button opens the file or folder popup and first cancels any search.
                    holder.menuButton.setVisibility(View.VISIBLE);
                    holder.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                fragment.cancelSearch();

                                if (!item.isLocal) { // Dropdown for a file
                                    fragment.showFileMenu(v, item);
                                } else {
                                    fragment.showFolderMenu(v, item);
                                }

                            } catch (Exception e) {
                                ErrorReporter.showExceptionDialog(getActivity(), "dropdown click", e, true);
                            }
                        }
                    });
                }

                // Resets to white because recycled rows may still carry the highlight colour.
                holder.titleView.setTextColor(Color.rgb(255, 255, 255));
                holder.subtitleView.setTextColor(Color.rgb(255, 255, 255));

                // Change the color of the text if this entry is currently being played
                if (service != null) {
                    // Only a track that is actually playing can highlight a row.
                    ESDTrackInfo currentTrack = service.getPlaylist().getCurrentTrackInfo();
                    if (currentTrack != null) {
                        if (item != null) {
                            FileEntry currentFO = StorageFileUtils.createFileObject(getContext(), currentTrack.getFileName(), item.isLocal);
                            String currentPath = currentTrack.getFileName();
                            // Folder rows compare against the playing track's parent folder, file
                            // rows against its own path.
                            if (item.isLocal) {
                                try {
                                    currentPath = currentFO.getParent().getPath();
                                } catch (Exception e ){
                                    Progress.logE("getView FBF", e);
                                }
                            }
                            String itemMimeType = item.mimeType;
                            // SAF folder rows drop the "/children" part through getParentPath
                            // before the prefix test.
                            if (item.isPlaying && itemMimeType.endsWith("/children")) {
                                itemMimeType = StorageFileUtils.getParentPath(itemMimeType);
                            }
                            // A prefix match highlights every folder on the way to the track. For
                            // example, with /music/A/01.flac playing, both /music and /music/A are
                            // coloured.
                            if (itemMimeType.length() > 0 && currentPath.startsWith(itemMimeType)) {
                                int currentColour = AppUtils.getDominantColour(currentTrack.getTitle(), currentTrack.getAlbum());
                                holder.titleView.setTextColor(currentColour);
                                holder.subtitleView.setTextColor(currentColour);
                                // Records that a row was coloured, so onMetaChanged redraws to
                                // clear it when the track changes.
                                playingPosition = position;
                            }
                        }
                    }
                }
            }
            catch(Exception e) {
                ErrorReporter.showExceptionDialog(getActivity(), "in filebrowser onBindViewHolder!", e, true);
            }

            return convertView;
        }

    }
    /**
     * Last row index getView coloured as playing; -1 means none has been.
     */
    private int playingPosition = -1;

    /**
     * Finds the list and path views, creates or rebinds the adapter, and installs click and
     * long-click handlers. It then postpones the enter transition and reads the arguments before
     * binding to the service; onServiceBound opens the first folder and releases the transition.
     */
    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        try {
            super.onViewCreated(rootView, savedInstanceState);

            listView = rootView.findViewById(ViewIds.fileList);
            pathTextView = rootView.findViewById(ViewIds.pathText);

            // May happen after rotation
            if (listView == null)
                return;

            // On a recreated view the existing adapter is kept and pointed at this instance.
            if (adapter == null) {
                if (getActivity() != null) {
                    adapter = new FileListAdapter(getActivity(), this);
                    listView.setAdapter(adapter);
                }
            } else {
                adapter.setFragment(this);
                listView.setAdapter(adapter);
            }

            // Touches on the disable layer go to BlockTouchListener together with the list.
            View disableLayer = rootView.findViewById(ViewIds.disableLayer);
            if (disableLayer != null)
                disableLayer.setOnTouchListener(new BlockTouchListener(disableLayer, listView));
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated FileBrowserFragment", e, true);
        }

        listView.setClickable(true);

        // Click
        listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            final View view,
                            int position,
                            long id
                    ) {
                        try {
                            if (getActivity() == null) return;

                            // Every click replaces the artwork executor. shutdownNow interrupts
                            // loads queued for the old rows.
                            cancelSearch();
                            executor.shutdownNow();
                            executor = Executors.newSingleThreadScheduledExecutor();

                            if (selectionMode) {
                                toggleSelection(position);
                            } else {
                                final TrackItem item;

                                item = items.get(position);
                                // The SAF picker entry is recognised by its title. The saved
                                // folder is cleared before the picker opens.
                                if (item
                                        .title
                                        .equals(getString(StringResources.safEntry))) {
                                    // Reset saved folder
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("FolderDirectory", "");
                                    editor.apply();

                                    launchTreePicker();
                                } else {
                                    // isPlaying marks SAF rows, which browseTo opens; any other
                                    // row is a file-system path for browseToPath.
                                    if (item.isPlaying) {
                                        browseTo(item);
                                    } else {
                                        File f = new File(
                                                item.mimeType);
                                        // The scroll row is saved only when entering a directory.
                                        if (f.isDirectory()) {
                                            try {
                                                if (currentDirectory != null) {
                                                    folderScrollPositions.put(currentDirectory.getCanonicalPath(), listView.getFirstVisiblePosition());
                                                }
                                            } catch (Exception e) {
                                                Progress.logE("in onItemClick FileBrowser", e);
                                            }
                                        }

                                        // A root entry (isSelected) becomes "FolderTop", where
                                        // upOneLevel stops and shows the root list.
                                        if (item.isSelected) {
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("FolderTop", item.mimeType);
                                            editor.apply();
                                        }

                                        // restoreTransition is false because the enter transition
                                        // was already released.
                                        browseToPath(f, false);
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "onItemClick FBF", e, true);
                        }
                    }
                });

        // Long click
        listView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                    ) {
                        try {
                            // At the root list a long press is not handled, so the normal click
                            // handling applies.
                            if (currentDirectory == null && currentItem == null)
                                return false;
                            ((AppCompatActivity)view.getContext()).startSupportActionMode(actionModeCallback);
                            toggleSelection(position);
                        }
                        catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "onItemLongClick FBF", e, true);
                        }
                        return true;
                    }
                });

        // Kept until a folder or the root list is shown: onServiceBound, browseToPath and
        // FillNormalTask call startPostponedEnterTransition.
        postponeEnterTransition();

        // Arguments come from callers that open this browser at a given folder.
        BaseBundle args = getArguments();
        if (args != null) {
            pendingFolder = args.getString("FolderDirectory");
            folderPlaybackModel = args.getInt("FolderPlaybackModel");
            // When the model argument is 10, the URI gets "/children" appended, so
            // getChildDocumentsUri and upOneLevel treat it as a folder listing.
            if (folderPlaybackModel == 10 && !pendingFolder.endsWith("/children"))
                pendingFolder += "/children";
        }

        // Loading starts in onServiceBound, because the fill and sort code needs the bound
        // service.
        bindToService();
    }

    /**
     * Redraws when the playing track changes. It redraws if a row was coloured before, or if a
     * row's path equals the new track's path, or that track's parent folder for folder rows.
     */
    @Override
    protected void onMetaChanged()
    {
        if (adapter != null && service != null) {
            // A row coloured for the previous track needs a redraw to lose its colour.
            if (playingPosition >= 0)
                adapter.notifyDataSetChanged();

            ESDTrackInfo currentTrack = service.getPlaylist().getCurrentTrackInfo();
            if (currentTrack != null) {

                for (TrackItem item : items) {
                    if (item != null) {
                        String currentPath = currentTrack.getFileName();
                        // Folder rows are compared with the track's parent folder path.
                        if (item.isLocal) {
                            currentPath = StorageFileUtils.getParentPath(currentPath);
                        }
                        // Here the match must be exact, unlike getView's prefix test, and one
                        // match is enough to redraw.
                        if (currentPath.contentEquals(item.mimeType)) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the folder to open first: the argument folder when arguments were given, otherwise
     * the saved "FolderDirectory". An empty value shows the root list, a "content" URI opens in
     * SAF mode, and anything else opens as a file path.
     */
    @Override
    protected void onServiceBound()
    {
        String folder;
        // folderPlaybackModel stays -1 only when there were no arguments.
        if (folderPlaybackModel >= 0) {
            folder = pendingFolder;
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (prefs.contains("FolderDirectory"))
                folder = prefs.getString("FolderDirectory", "");
            else
                folder = "";
        }

        // A first start, or a saved "" from SAF mode, lands on the root list.
        if (folder.contentEquals(""))  {
            showRoots();
            startPostponedEnterTransition();
        }
        else {
            // Values starting with "content" are SAF URIs saved by saveCurrentFolder or passed as
            // arguments.
            if (folder.startsWith("content")) {
                TrackItem fileEntry = new TrackItem("", "", new Date(), true, folder, null, 0);
                fileEntry.isPlaying = true;
                // The tree root from StorageFileUtils.getTreeRootUri becomes artworkUri, which
                // upOneLevel uses to stop at the top of the tree.
                fileEntry.artworkUri = StorageFileUtils.getTreeRootUri(Uri.parse(folder));
                browseTo(fileEntry);
                startPostponedEnterTransition();
            }
            else {
                File f = new File(folder);

                // restoreTransition is true, so the transition is released once FillNormalTask has
                // filled the list, or on failure.
                browseToPath(f, true);
            }
        }
    }

    /**
     * Builds the popup for a file row from string labels; FileMenuListener handles the choice.
     * Delete is offered for SAF files, or for any file when scoped storage is off.
     */
    @SuppressLint("RestrictedApi")
    public void showFileMenu(View v, TrackItem item)
    {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(v.getContext(), v);
        popup.getMenu().add(getString(StringResources.menuPlay)).setIcon(DrawableIds.playIcon);
        popup.getMenu().add(getString(StringResources.menuAddToQueue)).setIcon(DrawableIds.queueIcon);
        popup.getMenu().add(getString(StringResources.menuAddToPlaylist)).setIcon(DrawableIds.playlistIcon);
        // Delete is offered for SAF files, or for any file when scoped storage is off.
        if (item.isPlaying || MediaPlaybackService.isScopedStorage() == false)
            popup.getMenu().add(getString(StringResources.menuDelete)).setIcon(DrawableIds.deleteIcon);
        popup.getMenu().add(getString(StringResources.menuDetails)).setIcon(DrawableIds.detailsIcon);

        // "Go to folder" appears when a file-mode file is outside the open folder, or in the
        // search fragment. Only one of the two adds it, so it never appears twice.
        if (!item.isPlaying && currentDirectory != null && !currentDirectory.getAbsolutePath().contentEquals(StorageFileUtils.getParentPath(item.mimeType))) {
            popup.getMenu().add(getString(StringResources.menuGoToFolder)).setIcon(DrawableIds.goToFolderIcon);
        } else {
            if (this instanceof FileBrowserSearchFragment)
                popup.getMenu().add(getString(StringResources.menuGoToFolder)).setIcon(DrawableIds.goToFolderIcon);
        }

        // Force icons on popup menu
        androidx.appcompat.view.menu.MenuPopupHelper menuHelper = new androidx.appcompat.view.menu.MenuPopupHelper(v.getContext(), (androidx.appcompat.view.menu.MenuBuilder)popup.getMenu(), v);
        // MenuPopupHelper shows the popup's menu with icons forced on; the PopupMenu itself is
        // never shown.
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

        // The listener receives the clicked item and this fragment.
        popup.setOnMenuItemClickListener(new FileMenuListener(this, item));
    }

    /**
     * Builds the popup for a folder row; DirMenuListener handles the choice. The SAF picker entry
     * gets no menu.
     */
    @SuppressLint("RestrictedApi")
    public void showFolderMenu(View v, TrackItem item)
    {
        // The picker entry is recognised by its title, as in onItemClick.
        if (item.title.contentEquals(getString(StringResources.safEntry)))
            return;

        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(v.getContext(), v);
        popup.getMenu().add(getString(StringResources.menuPlay)).setIcon(DrawableIds.playIcon);

        popup.getMenu().add(getString(StringResources.menuAddToQueue)).setIcon(DrawableIds.queueIcon);
        popup.getMenu().add(getString(StringResources.menuShuffle)).setIcon(DrawableIds.shuffleIcon);
        popup.getMenu().add(getString(StringResources.menuAddFolderToPlaylist)).setIcon(DrawableIds.playlistIcon);

        // Root entries (isQueued) are never offered for deletion. Other folders can be deleted
        // when they are SAF folders or when scoped storage is off.
        if (!item.isQueued && (item.isPlaying || MediaPlaybackService.isScopedStorage() == false))
            popup.getMenu().add(getString(StringResources.menuDelete)).setIcon(DrawableIds.deleteIcon);
        // SAF tree roots from showRoots carry both isPlaying and isQueued and get "remove folder"
        // instead.
        if (item.isPlaying && item.isQueued)
            popup.getMenu().add(getString(StringResources.menuRemoveFolder)).setIcon(DrawableIds.deleteIcon);

        // Force icons on popup menu
        androidx.appcompat.view.menu.MenuPopupHelper menuHelper = new androidx.appcompat.view.menu.MenuPopupHelper(v.getContext(), (androidx.appcompat.view.menu.MenuBuilder)popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

        popup.setOnMenuItemClickListener(new DirMenuListener(this, item));
    }

}
