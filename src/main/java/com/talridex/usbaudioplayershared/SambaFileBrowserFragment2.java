/*
 * Browses an SMB share through an smbj DiskShare, showing folders and supported audio files and
 * letting the user play, queue, search or multi-select them. BrowseDirectoryTask does each browse
 * in the background: it reconnects the share from the static config list when needed, lists the
 * directory with listFiltered and passes the entries to fillList. fillList builds sorted rows off
 * the UI thread and swaps them into items on the UI thread for SambaFileAdapter. The current
 * directory, share list, share index and scroll positions are static, so they outlive a single
 * instance. The first listing waits for onServiceBound, after onViewCreated binds the service.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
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

import com.talridex.usbplayernative.ESDTrackInfo;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.smbj.share.DiskShare;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/********************
 * Fragment that browses an SMBv2 network share and lets the user play, queue or inspect its audio files
 */
public class SambaFileBrowserFragment2 extends ServiceFragment implements PlaybackEventListener {
    /**
     * Pairs an smbj listing entry, which carries only its own name, with the share-relative
     * directory it was listed from; getEntryPath joins the two.
     */
    public static class SambaFileEntry {
        String directory;
        FileIdBothDirectoryInformation info;

        SambaFileEntry(String directory, FileIdBothDirectoryInformation info) {
            this.directory = directory;
            this.info = info;
        }
    }

    /**
     * Share-relative path of the directory on screen, "" for the share root; being static, it
     * survives recreation of the fragment, and fillList reads it to restore the scroll position.
     */
    protected static String m_currentDirectory = "";

    /**
     * Connected smbj share; BrowseDirectoryTask and SearchTask reopen it through SmbSessionHolder
     * whenever it is null or disconnected.
     */
    protected DiskShare m_share = null;

    /**
     * Configured shares, indexed by m_currentIndex; the two-argument constructor replaces both for
     * every instance, and each m_shareConfigs.get(m_currentIndex) relies on the index being in
     * range.
     */
    protected static ArrayList<NetworkShareConfig> m_shareConfigs = new ArrayList<>();
    protected static int m_currentIndex = 0;
    protected TextView m_pathLabel;

    /**
     * Raw entries of the last listing or search; clicking a file passes them to service.addWithIds
     * together with the file's path.
     */
    protected ArrayList<SambaFileEntry> m_currentFiles = new ArrayList<>();

    /**
     * First visible row per directory path, saved when moving forward out of a directory and
     * restored by fillList when that directory is shown again.
     */
    static HashMap<String, Integer> scrollPositions = new HashMap<>();

    protected View sambaV2BrowserView;
    private ListView listView;
    /**
     * True while the contextual action mode is open; row clicks then toggle selection instead of
     * browsing.
     */
    boolean selectionMode = false;
    /**
     * Holds positions into items, not entries; positions past items.size() are skipped when the
     * selection is acted on.
     */
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();

    /**
     * Rows shown by the adapter, folders first and files after; fillList replaces them only on the
     * UI thread.
     */
    List<TrackItem> items = new ArrayList<>();

    /**
     * Drives the multi-select bar that a long press on a row starts.
     */
    private androidx.appcompat.view.ActionMode.Callback actionModeCallback = new androidx.appcompat.view.ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            selectionMode = true;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(MenuIds.menuSelection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            if (getActivity() == null)
                return false;

            final ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
            // The close-button lookup is posted to the decor view instead of run inline, and the
            // method returns false to say the menu itself was not changed.
            decorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The following line uses Android's private id name to get the id. As a result, it may stop working in future versions
                    int buttonId = getResources().getIdentifier("action_mode_close_button", "id", "android");

                    View v = decorView.findViewById(buttonId);
                    // However, if it fails then we use our own resource id
                    if (v == null)
                        v = decorView.findViewById(ResourceIds.actionModeCloseButton);

                    if (v != null) {
                        // Tints the close button's parent with the dark vibrant colour of the
                        // playing track's cached artwork, or black when the palette has no such
                        // swatch.
                        if (service.getPlaylist() != null && service.getPlaylist().getCurrentTrackInfo() != null) {
                            ESDTrackInfo currentTrack = service.getPlaylist().getCurrentTrackInfo();
                            OneImageCache cache = AppUtils.findDefaultCache(currentTrack.getTitle(), currentTrack.getAlbum());
                            if (cache != null) {
                                androidx.palette.graphics.Palette palette = cache.getPalette();
                                if (palette != null) {
                                    ((View) v.getParent()).setBackgroundColor(palette.getDarkVibrantColor(Color.BLACK));
                                }
                            }
                        }
                    }
                }
            }, 1);

            return false;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            try {
                // Select all marks every current row and returns before mode.finish(), so the bar
                // stays open.
                if (item.getItemId() == ResourceIds.actionSelectAll) {
                    selectedPositions.clear();
                    for (int i = 0; i < items.size(); i++) {
                        selectedPositions.add(i);
                    }
                    adapter.notifyDataSetChanged();
                    return true;
                } else {
                    // Both actions gather the same items: folders need their tracks fetched over
                    // the network, while files already carry track info.
                    if (item.getItemId() == ResourceIds.actionAddToPlaylist ||
                            item.getItemId() == ResourceIds.actionPlayNow) {


                        ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<>();
                        ArrayList<String> pathsToFetch = new ArrayList<>();

                        // Positions are stored in tap order, so sorting restores on-screen order;
                        // for example, tapping rows 5 then 2 queues row 2 first.
                        Collections.sort(selectedPositions);

                        for (Integer position : selectedPositions) {
                            if (position >= 0 && position < items.size()) {
                                // In this fragment isLocal rows are folders, so their path goes to
                                // the fetch list; every other row queues its trackInfo at once.
                                if (items.get(position).isLocal)
                                    pathsToFetch.add(items.get(position).mimeType);
                                else {
                                    queueItems.add(new MediaQueue.QueueItem(items.get(position).trackInfo, service.getBrowseService(15)));
                                }
                            }
                        }
                        // Kept in a local so the asynchronous callback below can still tell the
                        // two actions apart after this method returns.
                        int itemId = item.getItemId();
                        // The queue is cleared before any fetch starts, so the items later
                        // inserted at index 0 begin the new queue.
                        if ( itemId == ResourceIds.actionPlayNow)
                            service.clearAndSaveQueue(false);

                        if (pathsToFetch.size() > 0) {
                            // Folder contents are fetched in the background, and the callback
                            // merges the file items into the result.
                            new SambaTrack.SambaFetchFolderTask(pathsToFetch, new ResultCallback<MediaQueue.QueueItem>() {
                                @Override
                                public void onResult(ArrayList<MediaQueue.QueueItem> queueItems2) {
                                    // A null result, or a fragment that has lost its service,
                                    // drops the whole selection without a message.
                                    if (queueItems2 != null && service != null) {
                                        // Tracks from fetched folders come first and directly
                                        // selected files follow, whatever their screen order; for
                                        // example, selecting file row 1 and folder row 3 queues
                                        // the folder's tracks before the file.
                                        queueItems2.addAll(queueItems);
                                        if (queueItems2.size() > 0) {
                                            if (itemId == ResourceIds.actionPlayNow)
                                                service.insertToQueue(queueItems2, 0);
                                            else
                                                PlayListStorage.askToAddToPlayList(getActivity(), queueItems2, service.getServiceRef().get(), true);
                                        }
                                    }
                                }
                            }, service.getServiceRef().get()).execute();
                        } else {
                            if (queueItems.size() > 0) {
                                if (itemId == ResourceIds.actionPlayNow)
                                    service.insertToQueue(queueItems, 0);
                                else
                                    PlayListStorage.askToAddToPlayList(getActivity(), queueItems, service.getServiceRef().get(), true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Progress.logE("onActionItemClicked SambaV2", e);
                ErrorReporter.showExceptionDialog(getActivity(), "onActionItemClicked SambaV2", e, true);
            }

            // Every other action, and every failure, closes the bar; onDestroyActionMode then
            // clears the selection.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            // Resetting here covers both finish() and the user closing the bar, so selectionMode
            // and selectedPositions never outlive the bar.
            selectionMode = false;
            selectedPositions.clear();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Starts a background browse of a share-relative path and ignores null; addToHistory makes the
     * task save the current scroll position before the directory changes.
     */
    private void browseTo(String dir, boolean addToHistory) {
        if (dir == null)
            return;

        try {
            BrowseDirectoryTask task = new BrowseDirectoryTask(dir, addToHistory);
            // Run the task on the thread pool
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in browseTo SambaFileBrowserFragment", e, true);
        }

    }

    /**
     * Resolves dir against the share: a folder is listed and shown, a file is handed to the
     * service with the folder's entries, and a path that is neither falls back to the share's
     * saved start path. It returns false only when no service or connected share is available, or
     * when an error is caught.
     */
    @SuppressLint("StaticFieldLeak")
    private class BrowseDirectoryTask extends AsyncTask<Void, Void, Boolean> {
        String dir;
        boolean addToHistory;
        BrowseDirectoryTask(String dir, boolean addToHistory) {
            this.dir = dir;
            this.addToHistory = addToHistory;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // Runs the listing one step above normal priority (-1 on the Android scale).
                Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);

                if (service != null && service.serviceRef != null && service.serviceRef.get() != null) {
                    // Reconnects only when the share is missing or dropped and the index is in
                    // range; otherwise the next check fails the task.
                    if (m_share == null || !m_share.isConnected()) {
                        if (m_currentIndex >= 0 && m_currentIndex < m_shareConfigs.size())
                            m_share = SmbSessionHolder.getInstance().getShare(m_shareConfigs.get(m_currentIndex), service.serviceRef.get());
                    }

                    if (m_share == null || !m_share.isConnected()) {
                        Progress.appendErrorLog("Couldn't find share or not connected");
                        return false;
                    }

                    if (m_share.folderExists(dir)) {
                        if (addToHistory) {
                            try {
                                // Saved under the directory being left, before m_currentDirectory
                                // changes below.
                                scrollPositions.put(m_currentDirectory, listView.getFirstVisiblePosition());
                            } catch (Exception e) {
                                Progress.logE("BrowseTask FBF", e);
                            }
                        }

                        // m_currentDirectory is updated before listing, because the scroll
                        // restore in fillList reads it.
                        m_currentDirectory = dir;
                        m_currentFiles = listFiltered(m_share, m_currentDirectory);

                        fillList(m_currentFiles, false);
                    } else if (m_share.fileExists(dir)) {
                        // Opening a file stores its folder as the share's start path; for example,
                        // "Music/Album/01.flac" saves "Music/Album", while a file at the share
                        // root gives "" and nothing is saved.
                        final StringBuilder parentDirectory = new StringBuilder(getParentPath(dir));
                        if (parentDirectory.length() > 0) {
                            // Update the startup directory for next time
                            m_shareConfigs.get(m_currentIndex).sharePath = parentDirectory.toString();
                            SambaShareProvider.saveNetworkShares(m_shareConfigs, getActivity());
                        }
                        // It's a file, add to service
                        try {
                            if (service != null) {
                                // Search results mix entries from many folders, so only the entry
                                // whose full path equals dir is passed; the plain browser passes
                                // the whole current listing with dir.
                                if (SambaFileBrowserFragment2.this instanceof FileSearchFragment) {
                                    for (SambaFileEntry fileLoc : m_currentFiles) {
                                        if ((fileLoc.directory + "/" + fileLoc.info.getFileName()).contentEquals(dir)) {
                                            ArrayList<SambaFileEntry> filesToAdd = new ArrayList<>();
                                            filesToAdd.add(fileLoc);
                                            service.addWithIds(m_currentIndex, dir, filesToAdd);
                                            break;
                                        }
                                    }
                                } else
                                    service.addWithIds(m_currentIndex, dir, m_currentFiles);
                            }
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "Exception in browseTo SambaFileBrowserFragment", e, true);
                        }
                    } else {
                        // The path no longer exists on the share, so the browser resets to the
                        // configured start path and lists that instead.
                        Progress.appendErrorLog("Error: m_currentDirectory was " + m_currentDirectory);
                        m_currentDirectory = m_shareConfigs.get(m_currentIndex).sharePath;
                        m_currentFiles = listFiltered(m_share, m_currentDirectory);
                        fillList(m_currentFiles, false);
                    }

                    return true;
                } else {
                    Progress.appendErrorLog("Service null in BrowseTask SMBv2");
                    return false;
                }

            } catch (OutOfMemoryError err) {
                // An out-of-memory error during the listing shows a message block, and the task
                // reports failure through the final return.
                ErrorReporter.showTextBlock(getActivity(), getString(StringResources.outOfMemoryTitle), getString(StringResources.outOfMemoryMessage));
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(getActivity(), "in browseTo", e, true);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                Progress.closeProgressWindow();
                m_pathLabel.setText(m_shareConfigs.get(m_currentIndex).statusText + "/" + m_currentDirectory);

                if (!success) {
                    // Show alert that we couldn't connect...
                    ErrorReporter.showShortToast(getActivity(), "Failure in retrieving files! Please check your network connection.");
                }
            } catch (Exception e) {
                Progress.logE("onPostExecute BrowserTask samba", e);
            }
        }

        @Override
        protected void onPreExecute() {
            Progress.openSpinningProgressWindow("Retrieving contents...");
        }
    }

    /**
     * Builds the rows off the UI thread: folders first, sorted by name ignoring case, then
     * supported files in FileBrowserFragment.FileNameComparator order. Only the swap into items
     * and the scroll restore run on the UI thread, so the adapter never sees a half-built list. A
     * null list clears the rows.
     */
    private void fillList(final ArrayList<SambaFileEntry> files, final boolean searchResultsParameter) {

        try {
            ArrayList<TrackItem> filesRight = new ArrayList<>();
            // Built apart from items and copied in one step on the UI thread.
            List<TrackItem> itemsCopy = new ArrayList<>();

            if (files != null) {

                // Add folders first
                for (SambaFileEntry file : files) {
                    if (file == null) {
                        Progress.appendLog("File is null!");
                        continue;
                    }
                    if (isDirectory(file.info)) {
                        Date date  = file.info.getLastWriteTime().toDate();

                        // Folder rows get an empty detail string, no track info and a size of 0.
                        itemsCopy.add(new TrackItem(file.info.getFileName(),
                                "",
                                date,
                                true,
                                getEntryPath(file),
                                null, 0L));
                    }
                }

                // Sort the folders
                Collections.sort(itemsCopy, new Comparator<TrackItem>() {
                    @Override
                    public int compare(TrackItem t1, TrackItem t2) {
                        return t1.title.compareToIgnoreCase(t2.title);
                    }
                });

                for (SambaFileEntry file : files) {
                    if (!isDirectory(file.info)) {
                        Date date  = file.info.getLastWriteTime().toDate();

                        ESDTrackInfo info = ESDTrackInfo.getNewESDTrackInfo();
                        if (info != null) {
                            info.setFileName("smb://" + m_share.getSmbPath().getHostname() + "/" + m_share.getSmbPath().getShareName() + "/" + getEntryPath(file));
                            info.setTitle(file.info.getFileName());
                            filesRight.add(new TrackItem(file.info.getFileName(),
                                    ErrorReporter.formatFileSize(file.info.getEndOfFile()),
                                    date,
                                    false,
                                    getEntryPath(file),
                                    info, file.info.getAllocationSize()));

                        }
                    }
                }

                Collections.sort(filesRight, new FileBrowserFragment.FileNameComparator(false));
                itemsCopy.addAll(filesRight);
            }

            // A detached fragment drops the new rows and keeps the old ones.
            if (getActivity() == null)
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Try to restore scroll position for directory
                        if (scrollPositions.containsKey(m_currentDirectory)) {
                            final int pos = scrollPositions.get(m_currentDirectory);
                            // Posted so the saved position is applied after this runnable has
                            // swapped in the new rows.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelection(pos);
                                }
                            });
                        } else
                            listView.smoothScrollToPosition(0);

                        items.clear();
                        items.addAll(itemsCopy);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e1) {
                        Logger.logError("Exception in fill " + e1);
                    }
                }
            });

        } catch (OutOfMemoryError err) {
            Progress.appendLog("OutOfMemoryError in Samba fill");
            ErrorReporter.showShortToast(getActivity(), "Out of memory browsing files!");
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in fill SambaFileBrowserFragment", e, true);
        }
    }

    /**
     * Share-relative path of an entry; root entries have directory "" and get no leading slash, so
     * ("", "a.flac") gives "a.flac" and ("Music", "a.flac") gives "Music/a.flac".
     */
    private String getEntryPath(SambaFileEntry file) {
        if (file.directory.length() == 0)
            return file.info.getFileName();
        else
            return file.directory + "/" + file.info.getFileName();
    }

    /**
     * Strips one trailing slash, then cuts at the last slash: "Music/Album/" gives "Music", while
     * "Music" or "/Music" gives "", because the slash has to be past index 0.
     */
    static String getParentPath(String directory) {
        if (directory.endsWith("/"))
            directory = directory.substring(0, directory.length()-1);

        int pos = directory.lastIndexOf("/");
        if (pos > 0)
            return directory.substring(0,pos);
        else
            return "";
    }

    static boolean isDirectory(FileIdBothDirectoryInformation file) {
        // 0x10 is the directory file attribute
        return (file.getFileAttributes() & 0x10L) == 0x10L;
    }

    /**
     * At the share root, going up leaves the browser through returnToStartingDirectory; anywhere
     * else it browses to the parent without saving a scroll position.
     */
    private void upOneLevel() {
        try {

            if (m_currentDirectory != null) {
                try {
                    if (m_currentDirectory.contentEquals("")) {
                        returnToStartingDirectory();
                        return;
                    }

                    final String parentDirectory = getParentPath(m_currentDirectory);
                    // Skips the browse when the parent path equals the current one.
                    if (!parentDirectory.contentEquals(m_currentDirectory))
                        browseTo(parentDirectory, false);
                } catch (Exception exc) {
                    Logger.logError("Other exception: " + exc);
                }
            }
        } catch (Exception exc) {
            Progress.appendErrorLog("Exception in Samba upOneLevel " + exc);
        }
    }

    /**
     * Leaves the static share list, index and directory as they are, so a recreated fragment
     * resumes where it was.
     */
    public SambaFileBrowserFragment2() {
        bindOnResume = true;
    }

    /**
     * Replaces the static share list and index for all instances, and clears keepStartingDirectory
     * so onViewCreated starts from the share's saved path.
     */
    public SambaFileBrowserFragment2(ArrayList<NetworkShareConfig> shareConfigs, int index) {
        m_shareConfigs = shareConfigs;
        m_currentIndex = index;
        keepStartingDirectory = false;
        bindOnResume = true;
    }

    /**
     * Clears the share's saved start path, persists the whole list and pops the back stack, so the
     * share's saved start becomes its root.
     */
    void returnToStartingDirectory() {
        m_shareConfigs.get(m_currentIndex).sharePath = "";
        SambaShareProvider.saveNetworkShares(m_shareConfigs, getActivity());

        if (getActivity() != null)
            getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Keeps subfolders, except names ending in "." such as "." and "..", and files that
     * AudioFileFilter accepts by lower-cased name. Errors are logged, so a failed listing comes
     * back as an empty or partial list.
     */
    ArrayList<SambaFileEntry> listFiltered(DiskShare share, String dir) {
        if (dir.contains("smb:"))
            Progress.appendErrorLog("getFilteredFiles for " + share.toString() + ", called with " + dir);

        ArrayList<SambaFileEntry> files = new ArrayList<>();
        try {
            for (FileIdBothDirectoryInformation f : share.list(dir)) {
                if (((!f.getFileName().endsWith(".")) && isDirectory(f)) || AudioFileFilter.isSupportedAudioFile(f.getFileName().toLowerCase())) {
                    files.add(new SambaFileEntry(dir, f));
                }
            }
        } catch (Exception e) {
            Progress.logE("SMBv2 getFilteredFiles dir = " + dir, e);
        }
        return files;
    }

    /**
     * Back always goes up one level and always reports the event as handled, even at the root,
     * where the fragment pops itself.
     */
    public boolean handleBack() {
        upOneLevel();
        return true;
    }

    void clearPending() {
    }

    @SuppressLint("RestrictedApi")
    public void showDirectoryMenu(View view, TrackItem trackItem) {
        androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu(view.getContext(), view);
        popupMenu.getMenu().add(getString(StringResources.play)).setIcon(DrawableIds.iconPlay);
        popupMenu.getMenu().add(getString(StringResources.addToPlaylist)).setIcon(DrawableIds.iconPlaylist);
        MenuItem queueItem = popupMenu.getMenu().add(getString(StringResources.addToQueue));
        int queueIcon = DrawableIds.iconQueue;
        queueItem.setIcon(queueIcon);
        popupMenu.getMenu().add(getString(StringResources.party)).setIcon(DrawableIds.iconParty);
        popupMenu.getMenu().add(getString(StringResources.playFolderNow)).setIcon(queueIcon);

        // Force the icons to be shown
        androidx.appcompat.view.menu.MenuPopupHelper popupHelper = new androidx.appcompat.view.menu.MenuPopupHelper(view.getContext(),
                (androidx.appcompat.view.menu.MenuBuilder) popupMenu.getMenu(), view);
        popupHelper.setForceShowIcon(true);
        popupHelper.show();

        popupMenu.setOnMenuItemClickListener(new DirectoryPopupMenuListener(this, trackItem));
    }

    @SuppressLint("RestrictedApi")
    public void showFileMenu(View view, TrackItem trackItem) {
        androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu(view.getContext(), view);
        popupMenu.getMenu().add(getString(StringResources.play)).setIcon(DrawableIds.iconPlay);
        popupMenu.getMenu().add(getString(StringResources.addToPlaylist)).setIcon(DrawableIds.iconPlaylist);
        popupMenu.getMenu().add(getString(StringResources.addToQueue)).setIcon(DrawableIds.iconQueue);
        popupMenu.getMenu().add(getString(StringResources.info)).setIcon(DrawableIds.iconInfo);
        // Search results can jump to the folder of the file
        if (this instanceof FileSearchFragment)
            popupMenu.getMenu().add(getString(StringResources.goToFolder)).setIcon(DrawableIds.iconFolder);

        // Force the icons to be shown
        androidx.appcompat.view.menu.MenuPopupHelper popupHelper = new androidx.appcompat.view.menu.MenuPopupHelper(view.getContext(),
                (androidx.appcompat.view.menu.MenuBuilder) popupMenu.getMenu(), view);
        popupHelper.setForceShowIcon(true);
        popupHelper.show();

        popupMenu.setOnMenuItemClickListener(new SambaFilePopupMenuListener(this, trackItem));
    }

    /**
     * Searches the share below a start directory for names containing the lower-cased query,
     * optionally limited by an ExtensionFilter, and shows the hits through fillList. stopSearch
     * only sets a flag that the loops check between entries, so a listing already under way still
     * finishes.
     */
    class SearchTask extends AsyncTask<String, Void, Void> {
        /**
         * Filled on the background thread and handed over as m_currentFiles only when the search
         * completes.
         */
        private ArrayList<SambaFileEntry> results = new ArrayList<>();

        volatile boolean cancelled = false;
        ExtensionFilter filter;

        /**
         * The progress indicator started here is turned off in onPostExecute.
         */
        public SearchTask(ExtensionFilter filter) {
            if (getActivity() != null)
                getActivity().setProgressBarIndeterminateVisibility(true);

            this.filter = filter;
        }

        public synchronized void stopSearch() {
            // The field is volatile, so the search thread sees the flag on its next check.
            cancelled = true;
        }

        /**
         * Recursive step below the top folder: a matching entry is kept and not descended into, so
         * a matching folder is listed without its contents being searched, while non-matching
         * folders are searched.
         */
        void searchDirectory(String dir, String searchFor) {
            try {
                List<SambaFileEntry> files = listFiltered(m_share, dir);
                for (int i = 0; i < files.size(); i++) {
                    if (cancelled)
                        break;
                    
                    // The query was lower-cased in doInBackground, so matching ignores case.
                    if (files.get(i).info.getFileName().toLowerCase().contains(searchFor)) {
                        if (filter == null || filter.accept(files.get(i).info.getFileName())) {
                            results.add(files.get(i));
                        }
                    } else {
                        if (isDirectory(files.get(i).info))
                            searchDirectory(dir + "/" + files.get(i).info.getFileName(), searchFor);
                    }
                }
            } catch (Exception e) {
                Logger.logError("Exception in search samba addAudioFiles " + e);
            }
        }

        @Override
        protected Void doInBackground(String... arg0) {
            try {
                if (service != null && service.serviceRef != null) {
                    // Check if share is still available
                    if (m_share == null || !m_share.isConnected()) {
                        m_share = SmbSessionHolder.getInstance().getShare(m_shareConfigs.get(m_currentIndex), service.serviceRef.get());
                    }

                    if (m_share == null || !m_share.isConnected()) {
                        Progress.appendErrorLog("Couldn't find share or not connected");
                        return null;
                    }

                    // Expects two arguments: the start directory and the query text.
                    String directory = arg0[0];
                    String searchFor = arg0[1].toLowerCase();

                    // Recursively collect the matching files from this directory
                    searchFolder(directory, searchFor);

                    // A cancelled search leaves the previous list on screen.
                    if (cancelled) {
                        Logger.logVerbose("Aborted");
                        return null;
                    }

                    // The results replace m_currentFiles so that tapping a file in the search list
                    // can find its entry there.
                    m_currentFiles = results;
                    fillList(m_currentFiles, true);
                }
            } catch (OutOfMemoryError error) {
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Out of memory in search samba doInBackground");
            } catch (Exception e) {
                Logger.logError("Exception in search samba doInBackground" + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            try {
                if (getActivity() != null)
                    getActivity().setProgressBarIndeterminateVisibility(false);
            } catch (OutOfMemoryError error) {
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Out of memory in onPostExecute samba search");
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onPostExecute samba", e, true);
            }
        }

        /**
         * Top level of the search: clears earlier results and, unlike searchDirectory, descends
         * into every subfolder, whether it matches or not. An empty or unreadable top folder ends
         * with no results; for example, a top-level "Jazz" matching "jazz" is both listed and
         * searched, but a deeper one is only listed.
         */
        void searchFolder(String directory, String searchFor) {
            try {
                results.clear();
                List<SambaFileEntry> files = listFiltered(m_share, directory);
                if (files.size() == 0)
                    return;

                // Sort by title
                Collections.sort(files, new Comparator<SambaFileEntry>() {
                    @Override
                    public int compare(SambaFileEntry fileLoc1, SambaFileEntry fileLoc2) {
                        return fileLoc1.info.getFileName().compareToIgnoreCase(fileLoc2.info.getFileName());
                    }
                });

                for (int i = 0; i < files.size(); i++) {
                    if (cancelled)
                        break;

                    if (files.get(i).info.getFileName().toLowerCase().contains(searchFor)) {
                        if (filter == null || filter.accept(files.get(i).info.getFileName())) {
                            results.add(files.get(i));
                        }
                    }

                    if (isDirectory(files.get(i).info))
                        searchDirectory(directory + "/" + files.get(i).info.getFileName(), searchFor);
                }

            } catch (Exception e) {
                Logger.logError("Exception in folder searchFor " + e);
            }
        }
    }

    @Override
    public void onSearchButton() {
        Fragment fileSearchFragment = new FileSearchFragment();
        ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
        if (activity == null) {
            Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
            return;
        }

        // The start directory goes to the search fragment under the key "CurrentDirectory".
        Bundle bundle = new Bundle();
        // Of course m_currentDirectory !=null, but just to be certain
        if (m_currentDirectory != null)
            bundle.putString("CurrentDirectory", m_currentDirectory);
        fileSearchFragment.setArguments(bundle);

        activity.showFragment(fileSearchFragment, "SambaV2FileBrowserSearchFragment", null, null, true);
    }

    @Override
    public void onHomeButton() {
        returnToStartingDirectory();
    }

    @Override
    public void onSettingsButton() {
        ScreenSlidePagerActivity.m_activity.openSettings();
    }

    /**
     * Cleared only by the two-argument constructor; while true, onViewCreated keeps a non-null
     * static m_currentDirectory left by an earlier instance.
     */
    private boolean keepStartingDirectory = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Created before any view exists, because the adapter submits thumbnail loads to it as
        // soon as rows are drawn.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuIds.menuBrowser, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is cached; detaching it from its old parent lets it be returned again
        // without Android's "child already has a parent" error.
        if (sambaV2BrowserView != null) {
            ViewGroup parent = (ViewGroup) sambaV2BrowserView.getParent();
            if (parent != null)
                parent.removeView(sambaV2BrowserView);
        } else
            sambaV2BrowserView = inflater.inflate(LayoutIds2.layoutBrowser, container, false);

        return sambaV2BrowserView;
    }

    /**
     * Runs thumbnail loads one at a time; a row click shuts it down with shutdownNow, dropping the
     * loads queued for the old listing, and starts a new one.
     */
    private ExecutorService executor;

    @Override
    public void onDestroy() {
        clearPending();
        if (executor != null)
            executor.shutdownNow();
        if(getActivity()!=null)
            getActivity().setProgressBarIndeterminateVisibility(false);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == ResourceIds.actionUpOneLevel) {
                upOneLevel();
                return true;
            } else if (id == ResourceIds.actionPlayShare) {
                service.shuffleSambaV2Folder(m_share, "", m_currentIndex, false);
                return true;
            }
            else if (id == ResourceIds.actionPlayFolderNow) {
                service.clearAndSaveQueue(false);
                service.shuffleSambaV2Folder(m_share, m_currentDirectory, m_currentIndex, true);
                return true;
            }
        } catch (Exception e) {
            Progress.logE("onOptionsItemSelected SambaBrowserV2", e);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity()!=null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(ab!=null)
                ab.setTitle(StringResources.sambaBrowserTitle);
        }
    }

    private SambaFileAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets up the list once the view exists; browsing waits for onServiceBound, which follows
        // bindToService at the end.
        super.onViewCreated(view, savedInstanceState);

        if (m_shareConfigs == null)
            return;

        listView = (ListView) view.findViewById(ResourceIds.fileList);
        m_pathLabel = (TextView) view.findViewById(ResourceIds.pathLabel);

        if (listView == null)
            return;

        // Limit m_currentIndex to appropriate range
        if (m_shareConfigs.size() > 0) {
            if (m_currentIndex >= m_shareConfigs.size())
                m_currentIndex = 0;
        }

        try {
            // Starts from the share's saved path unless a directory from an earlier instance is
            // being kept.
            if (keepStartingDirectory == false || m_currentDirectory == null || m_currentDirectory == null) {
                Logger.logVerbose("Samba browser: getStartingDirectory = " + m_shareConfigs.get(m_currentIndex).sharePath);
                m_currentDirectory = m_shareConfigs.get(m_currentIndex).sharePath;
                m_pathLabel.setText(m_shareConfigs.get(m_currentIndex).statusText + "/" + m_currentDirectory);
            }
        } catch (Exception exc) {
            Progress.logE("Other exception: ", exc);
        }

        adapter = new SambaFileAdapter(getActivity(), this);
        listView.setAdapter(adapter); // Assign adapter to ListView
        View leftBlocker = view.findViewById(ResourceIds.leftBlocker);
        if (leftBlocker != null) {
            leftBlocker.setOnTouchListener(new BlockTouchListener(leftBlocker, listView));
        }

        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                clearPending();

                // Replacing the executor cancels pending thumbnail loads for the rows about to
                // change.
                executor.shutdownNow();
                executor = Executors.newSingleThreadScheduledExecutor();

                // Check if we're in selectionMode
                if (selectionMode) // Yes
                    toggleSelection(position);
                else {
                    TrackItem item = items.get(position);

                    // Folders and files both browse by path, and BrowseDirectoryTask asks the
                    // share which one it is.
                    String file = item.mimeType;
                    if (file != null)
                        browseTo(file, true);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ((AppCompatActivity) view.getContext()).startSupportActionMode(actionModeCallback);
                toggleSelection(position);

                return true;
            }
        });

        bindToService();
    }

    @Override
    public void onServiceBound() {
        // First listing after binding: a null directory, or one equal to the share's username, is
        // treated as the root "". The share's host is then stored under LastUsedNetworkShare in
        // the default preferences.
        try {
            if (m_currentDirectory != null) {
                // Check if the folder isn't a share or base folder,
                // otherwise set to the root
                if (m_currentIndex >= 0 && m_currentIndex < m_shareConfigs.size() && m_currentDirectory.contentEquals(m_shareConfigs.get(m_currentIndex).username)) {
                    m_currentDirectory = "";
                }
            } else
                m_currentDirectory = "";

            browseTo(m_currentDirectory, false);

            if (m_currentIndex >= 0 && m_currentIndex < m_shareConfigs.size()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("LastUsedNetworkShare", m_shareConfigs.get(m_currentIndex).host);
                ed.apply();
            }

        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated SambaFileBrowserFragment", e, true);
        }

    }


    @Override
    protected void onMetaChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * A boxed Integer makes remove(Object) drop the value, not the element at that index; for
     * example, with selection [5, 2], toggling 2 leaves [5].
     */
    void toggleSelection(final Integer track) {
        if (selectionMode) {
            if (selectedPositions.contains(track)) {
                selectedPositions.remove(track);
            } else {
                selectedPositions.add(track);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Draws items as rows with a name, a path detail, a folder thumbnail or selection box, and a
     * menu button, and tints the row of the playing track, or of its folder, with its artwork
     * colour.
     */
    private class SambaFileAdapter extends BaseAdapter {
        private Activity activity;
        private SambaFileBrowserFragment2 m_fragment;

        private final BitmapDrawable placeholderDrawable;
        SambaFileAdapter(Activity activity, SambaFileBrowserFragment2 fragment) {
            m_fragment = fragment;
            this.activity = activity;

            // The placeholder's pixel size sets thumbWidth and thumbHeight, the size every loaded
            // folder thumbnail is scaled to.
            Bitmap placeholderBitmap = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.placeholderImage);
            thumbWidth = placeholderBitmap.getWidth();
            thumbHeight = placeholderBitmap.getHeight();

            placeholderDrawable = new BitmapDrawable(activity.getResources(), placeholderBitmap);
            placeholderDrawable.setFilterBitmap(false);
            placeholderDrawable.setDither(false);
        }

        class ViewHolder {
            TextView detailView;
            public TextView nameView;
            ImageView iconView;
            ImageView menuButton;

            public ViewHolder(View view) {
                nameView = (TextView) view.findViewById(ResourceIds.itemName);
                detailView = (TextView) view.findViewById(ResourceIds.itemDetail);
                iconView = (ImageView) view.findViewById(ResourceIds.itemIcon);
                menuButton = (ImageView) view.findViewById(ResourceIds.itemMenuButton);
            }
        }

        @Override public int getCount() {
            return m_fragment.items.size();
        }

        @Override public Object getItem(int position) {
            // A position past the end returns null instead of throwing.
            if (position < m_fragment.items.size())
                return m_fragment.items.get(position);
            else {
                Logger.logError("Strange: getItem with pos out of range! position = " + position);
                return null;
            }
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {

            try {
                final TrackItem item = (TrackItem)getItem(position);
                ViewHolder holder = null;

                // Rows are inflated once and recycled, with a ViewHolder in the tag; without an
                // activity or inflater the row comes back as null.
                if (convertView == null) {
                    if(m_fragment.getActivity()!=null) {
                        final LayoutInflater inflater = (LayoutInflater) m_fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (inflater != null) {
                            convertView = inflater.inflate(LayoutIds2.layoutListItem, null);
                            holder = new ViewHolder(convertView);
                            convertView.setTag(holder);
                        }
                    }
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                if (holder == null)
                    return null;

                // A trailing slash on a title is hidden.
                if (item.title != null && item.title.endsWith("/")) {
                    holder.nameView.setText(item.title.substring(0, item.title.length() - 1));
                } else {
                    holder.nameView.setText(item.title);
                }
                holder.detailView.setText(item.filePath);

                // In selection mode the icon slot shows a check box for every row, so no
                // thumbnails are loaded then.
                if (m_fragment.selectionMode) {
                    if (m_fragment.selectedPositions.contains(position))
                        holder.iconView.setImageResource(DrawableIds.iconChecked);
                    else
                        holder.iconView.setImageResource(DrawableIds.iconUnchecked);
                } else {
                    if (item.isLocal) {
                        final String filePath = item.mimeType;

                        // Folder rows show the placeholder at once and queue a thumbnail load,
                        // skipped for an empty path or one containing "$".
                        holder.iconView.setImageDrawable(placeholderDrawable);

                        if (item.mimeType.length() > 0) {
                            try {
                                if (item.mimeType.length() > 0 && item.mimeType.contains("$") == false) {
                                    final ThumbnailLoaderTask thumbnailLoaderTask = new ThumbnailLoaderTask();
                                    thumbnailLoaderTask.bind(holder.iconView, holder, holder.nameView.getText().toString(), filePath, activity);
                                    executor.submit(thumbnailLoaderTask);
                                }
                            } catch (Exception exc) {
                                Logger.logError("Exception in getView: " + exc);
                            }
                        }
                    } else
                        holder.iconView.setImageDrawable(null);
                }

                // A new listener on each bind captures this row's item, so a recycled view never
                // opens the menu of its earlier entry.
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearPending();

                        if (!item.isLocal)
                            m_fragment.showFileMenu(view, item);
                        else
                            m_fragment.showDirectoryMenu(view, item);

                    }
                });

                // Colours are reset to white on each bind so a recycled row does not keep another
                // entry's highlight.
                holder.nameView.setTextColor(Color.rgb(255,255,255));
                holder.detailView.setTextColor(Color.rgb(255,255,255));
                if (m_fragment.service != null) {
                    ESDTrackInfo currentTrack = m_fragment.service.getPlaylist().getCurrentTrackInfo();
                    if (currentTrack != null) {
                        String currentFile = currentTrack.getFileName();
                        // For a folder row the playing file's parent path is compared, so the
                        // folder holding the current track is highlighted as well.
                        if (item.isLocal)
                            currentFile = StorageFileUtils.getParentPath(currentFile);
                        if (currentFile.contentEquals(item.mimeType)) {
                            int color = AppUtils.getDominantColour(currentTrack.getTitle(), currentTrack.getAlbum());
                            holder.nameView.setTextColor(color);
                            holder.detailView.setTextColor(color);
                        }
                    }
                }

            } catch (Exception exc) {
                Logger.logError("Exception in getView SambaFileBrowserFragment!");
            }

            return convertView;
        }

        int thumbWidth;
        int thumbHeight;
        /**
         * Loads one folder's artwork on the executor thread and posts it to the row's ImageView.
         * The view, holder and activity are held weakly, and the row's name is checked three times
         * (before loading, before scaling and before posting); if the row now shows another entry,
         * the bitmap is recycled and the load stops.
         */
        class ThumbnailLoaderTask implements Runnable {
            private WeakReference<SambaFileAdapter.ViewHolder> holderRef;
            private WeakReference<ImageView> imageViewRef = null;
            private String fileName = null;
            private String filePath = null;
            private WeakReference<Activity> activityRef = null;

            /**
             * Must be called before the task is submitted, because run reads every field set here.
             */
            public void bind(ImageView view, SambaFileAdapter.ViewHolder holder, String _fileName, String _filePath, Activity activity) {
                this.imageViewRef = new WeakReference<>(view);
                this.holderRef = new WeakReference<>(holder);
                this.fileName = _fileName;
                this.filePath = _filePath;
                this.activityRef = new WeakReference<Activity>(activity);
            }

            @Override
            public void run() {
                // Background priority raised by one step: 10 plus -1 gives 9.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
                try {
                    // Skip if the row has been reused for another entry
                    if (holderRef.get() != null && fileName.contentEquals(holderRef.get().nameView.getText()) == false) {
                        return;
                    }

                    final Bitmap bitmap = AppUtils.getSmbV2FolderArtwork(getContext(), m_shareConfigs.get(m_currentIndex), filePath, thumbWidth, thumbHeight);
                    if (bitmap != null) {
                        if (holderRef.get() != null && fileName.contentEquals(holderRef.get().nameView.getText()) == false) {
                            bitmap.recycle();
                            return;
                        }

                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);
                        // createScaledBitmap returns the source itself when the size already
                        // matches, so the source is recycled only when a new bitmap was made.
                        if (scaledBitmap != bitmap)
                            bitmap.recycle();

                        if (scaledBitmap == null)
                            return;

                        if (imageViewRef != null) {
                            final ImageView imageView = imageViewRef.get();
                            final Bitmap bitmapFinal = scaledBitmap;
                            if (imageView != null) {

                                if (holderRef.get() != null && fileName.contentEquals(holderRef.get().nameView.getText()) == false) {
                                    bitmapFinal.recycle();
                                    return;
                                }


                                activityRef.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The image is set only while the fragment is visible
                                            // and not selecting, so a late load never covers a
                                            // check box.
                                            if (m_fragment.isVisible()) {
                                                if (!getFragment().selectionMode) {
                                                    if (m_fragment != null)
                                                        imageView.setImageDrawable(new BitmapDrawable(m_fragment.getResources(), bitmapFinal));
                                                    else
                                                        imageView.setImageDrawable(placeholderDrawable);
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.logError("Exception in ImageDownloaderTask1 " + e + ", vis = " + m_fragment.isVisible());
                                        }
                                    }
                                });

                            }
                        }
                    }
                } catch (OutOfMemoryError err) {
                    Logger.logError("OutOfMemoryError");
                } catch (Exception e) {
                    Logger.logError("exception");
                }
            }
        }

        /**
         * The outer fragment, used by the posted runnable to read selectionMode.
         */
        final SambaFileBrowserFragment2 getFragment() {
            return SambaFileBrowserFragment2.this;
        }
    }



}
