/*
 * Browses one configured SMB network share folder by folder, listing subfolders first and then
 * files, and lets the user play, enqueue, delete and search entries. browseTo runs a BrowseTask on
 * the AsyncTask thread pool, whose background work lists the folder through listFilteredFiles and
 * fillList. fillList then posts a runnable that replaces entries on the UI thread and restores the
 * folder's saved scroll position. currentFile, auth, shares, selectedShareIndex and
 * scrollPositions are static, so every instance and the popup helper classes read and write the
 * same navigation state. onViewCreated must run before any browse, since BrowseTask reads listView
 * and the adapter is created there.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.talridex.usbplayernative.ESDTrackInfo;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

/**
 * Simple fragment to browse Samba directories
 */
public class SambaFileBrowserFragment extends ServiceFragment implements PlaybackEventListener {
    /**
     * Set by onCreateActionMode and cleared by onDestroyActionMode; while it is true, rows show
     * check icons instead of artwork and item clicks toggle selection instead of opening the
     * entry.
     */
    boolean selectionMode = false;
    private ListView listView;
    private FileAdapter adapter;
    protected TextView pathView;
    /**
     * Folder shown now; written by BrowseTask on a background thread and read on the UI thread by
     * refreshes, upOneLevel and onSearchButton.
     */
    protected static SmbFile currentFile;
    /**
     * Set by the two-argument constructor; the no-argument constructor leaves whatever an earlier
     * instance stored.
     */
    static ArrayList<NetworkShareConfig> shares;
    /**
     * Index into shares; onViewCreated resets it to 0 when it is past the end, for example index 4
     * with 3 shares.
     */
    static int selectedShareIndex;
    /**
     * First visible row per canonical folder path. It is locked on itself because BrowseTask
     * writes it in the background while upOneLevel and fillList's UI runnable use it on the main
     * thread. Entries are never removed, so a folder reopened later returns to its old row.
     */
    static HashMap<String, Integer> scrollPositions = new HashMap<>();

    /**
     * Single-thread pool for the artwork jobs submitted by getView; created in onCreate, replaced
     * on every item click and shut down in onDestroy.
     */
    private ExecutorService executor;
    protected View sambaBrowserView;
    /**
     * True only with the no-argument constructor; onViewCreated then keeps the existing static
     * auth and currentFile instead of rebuilding them from the share.
     */
    private final boolean autoBrowse;

    /**
     * Adapter positions into entries. They can outlive a relisting, so code reading them skips
     * positions past the end.
     */
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();

    /**
     * Rows shown by FileAdapter, folders first; only fillList's UI runnable replaces its content.
     */
    List<TrackItem> entries = new ArrayList<>();

    /**
     * Built in onViewCreated from the selected share and used for every SmbFile this fragment
     * creates, including those in the popup helper classes.
     */
    protected static NtlmPasswordAuthentication auth;

    /**
     * Contextual action bar for multi-selection, started from a long click.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            if (getActivity() == null)
                return false;

            final ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
            // The close-button lookup is posted so it runs after this callback returns, when the
            // action bar views can be found in the decor view.
            decorView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The platform id is tried first and the app's R id second, so either
                    // action-mode implementation finds its close button.
                    int id = getResources().getIdentifier("action_mode_close_button", "id", "android");
                    View closeButton = decorView.findViewById(id);

                    if (closeButton == null) {
                        id = R.id.action_mode_close_button;
                        closeButton = decorView.findViewById(id);
                    }

                    if (closeButton != null &&
                            service.getPlaylist() != null &&
                            service.getPlaylist().getCurrentTrackInfo() != null) {
                        ESDTrackInfo track = service.getPlaylist().getCurrentTrackInfo();
                        // The close button's parent takes the dark vibrant colour of the playing
                        // track's cached artwork palette, falling back to black; with no track, no
                        // cache or no palette the bar is left unchanged.
                        OneImageCache thumb = AppUtils.findDefaultCache(track.getTitle(), track.getAlbum());
                        if (thumb != null) {
                            androidx.palette.graphics.Palette temp = thumb.getPalette();
                            if (temp != null) {
                                View vg = (View) closeButton.getParent();
                                vg.setBackgroundColor(temp.getDarkVibrantColor(Color.BLACK));
                            }
                        }
                    }
                }
            }, 1);

            // false tells the framework that the menu was not changed here.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode, including through mode.finish in onActionItemClicked, drops the
            // selection and redraws so the artwork icons return.
            selectionMode = false;
            selectedPositions.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            selectionMode = true;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mode_files, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_select_all) {
                // select all
                selectedPositions.clear();
                // Select all stores every index from 0 to size minus one, replacing any partial
                // selection.
                for (int i = 0; i < entries.size(); ++i) {
                    selectedPositions.add(i);
                }
                adapter.notifyDataSetChanged();
                return true;
            } else if (item.getItemId() == R.id.action_add_to_playlist ||
                    item.getItemId() == R.id.action_play) {
                // play/enqueue
                ArrayList<QueueItem> queueItems = new ArrayList<>();
                ArrayList<String> subdirectoryPaths = new ArrayList<>();

                // Sorting makes the queue follow list order whatever order the rows were tapped
                // in; for example, taps on 5 then 2 give 2, 5.
                Collections.sort(selectedPositions);
                for (final Integer selPosition : selectedPositions) {
                    // Positions from an older listing that lie past the end of entries are
                    // skipped.
                    if (selPosition < 0 || selPosition >= entries.size())
                        continue;

                    // Entries with isLocal set, which fillList gives to folders, are collected as
                    // paths for fetching; the rest become queue items straight away.
                    if (entries.get(selPosition).isLocal)
                        subdirectoryPaths.add(entries.get(selPosition).mimeType);
                    else {
                        QueueItem queueItem = new QueueItem(entries.get(selPosition).trackInfo, service.getBrowseService(3));
                        queueItems.add(queueItem);
                    }
                }

                // Play replaces the queue: it is cleared here and the new items are inserted at
                // position 0.
                if (item.getItemId() == R.id.action_play) {
                    service.clearAndSaveQueue(false);
                }

                if (subdirectoryPaths.size() > 0) {
                    // Folder contents are fetched asynchronously. The callback appends the
                    // directly selected files after all folder tracks, so with folder A and file b
                    // selected the result is A's tracks, then b. A null result or a missing
                    // service drops the action.
                    SambaShareProvider.SambaFetchFolderContentsTask worker = new SambaShareProvider.SambaFetchFolderContentsTask(subdirectoryPaths, new ResultCallback<QueueItem>() {
                        public void onResult(ArrayList<QueueItem> resultList) {
                            if (resultList != null && service != null) {
                                resultList.addAll(queueItems);
                                if (resultList.size() > 0) {
                                    if (item.getItemId() == R.id.action_play) {
                                        service.insertToQueue(resultList, 0);
                                    } else {
                                        PlayListStorage.askToAddToPlayList(getActivity(), resultList, service.getServiceRef().get(), true);
                                    }
                                }
                            }
                        }
                    }, service.getServiceRef().get());
                    worker.execute();
                } else if (queueItems.size() > 0) {
                    if (item.getItemId() == R.id.action_play) {
                        service.insertToQueue(queueItems, 0);
                    } else {
                        PlayListStorage.askToAddToPlayList(getActivity(), queueItems, service.getServiceRef().get(), true);
                    }
                }
            } else if (item.getItemId() == R.id.action_delete) {
                // delete
                final ArrayList<Integer> selectedCopy = new ArrayList<>(selectedPositions);
                final ArrayList<String> deletePaths = new ArrayList<>();
                // Only entries without isLocal, which are files, are deleted; selected folders are
                // ignored.
                for (Integer i : selectedCopy) {
                    if (i >= 0 && i < entries.size() && !entries.get(i).isLocal)
                        deletePaths.add(entries.get(i).trackInfo.getFileName());
                }
                // The paths are taken on the UI thread before the thread starts because
                // mode.finish() below clears selectedPositions and a later listing may replace
                // entries while the deletes may still be running.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Deletes run in order; the first failure skips the remaining paths
                            // and the refresh, and shows an error dialog instead.
                            for (String path : deletePaths) {
                                SmbFile mediaFile = new SmbFile(path, auth);
                                mediaFile.delete();
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // browseTo relists the static currentFile, which may be
                                        // another folder if the user moved on in the meantime.
                                        browseTo(currentFile, false);
                                    } catch (Exception e) {
                                        Logger.logError("Exception in action_delete run " + e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "in action_delete SMB multi", e, true);
                        }
                    }
                });
                t.start();
            }
            mode.finish(); // Action picked, so close the CAB
            return true;
        }
    };

    /**
     * Show a confirm dialog
     *
     * @param context               Context ref
     * @param dialogText            The text in the dialog
     * @param positiveText          The text for on the yes/ok button
     * @param negativeText          The text for on the no/cancel button
     * @param listener              The callback for the chosen button.
     */
    public static void showConfirmDialog(final Context context, String dialogText, String positiveText, String negativeText,
                                         final PlaybackListener listener) {
        // The positive button calls onFailure and the negative one calls onReady, so callers put
        // their confirmed action in onFailure, as DeleteConfirmCallback does.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(dialogText).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onFailure();
            }
        });
        alertDialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onReady();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Used when the framework recreates the fragment; shares and selectedShareIndex keep the
     * values stored by an earlier instance.
     */
    public SambaFileBrowserFragment() {
        autoBrowse = true;
    }

    /**
     * Lists a folder, or starts playback of a file, off the UI thread.
     */
    private class BrowseTask extends AsyncTask<Void, Void, Boolean> {
        SmbFile target;
        boolean openDirectly;
        int scrollPosition;

        BrowseTask(SmbFile aTarget, boolean aOpenDirectly) {
            target = aTarget;
            openDirectly = aOpenDirectly;
            // Read here on the UI thread, before the task runs in the background, so the saved
            // position is that of the folder being left.
            scrollPosition = listView.getFirstVisiblePosition();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

                if (target.isDirectory()) {
                    // Without openDirectly no scroll position is saved here; upOneLevel saves its
                    // own before calling, and refreshes keep the saved entry.
                    if (!openDirectly) {
                        currentFile = target;
                        fillList(listFilteredFiles(currentFile), false);
                    } else {
                        try {
                            // Opened directly: remember the scroll position of the folder being left
                            synchronized (scrollPositions) {
                                scrollPositions.put(currentFile.getCanonicalPath(), scrollPosition);
                            }
                        } catch (Exception e) {
                            com.talridex.usbaudioplayershared.Progress.logE("BrowseTask FBF", e);
                        }

                        currentFile = target;
                        fillList(listFilteredFiles(currentFile), false);
                    }
                } else if (target.isFile()) {
                    // A file target leaves entries as they are. Its parent becomes the share's
                    // saved sharePath, so the share reopens in this folder, and the service is
                    // asked to play the file.
                    String fileName = target.getCanonicalPath();
                    String parentFName = target.getParent();
                    if (parentFName != null && parentFName.length() > 0) {
                        shares.get(selectedShareIndex).sharePath = parentFName;
                        SambaShareProvider.saveNetworkShares(shares, getActivity());
                    }

                    try {
                        if (service != null) {
                            service.playTrack(selectedShareIndex, parentFName, fileName);
                        }
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(getActivity(), "Exception in browseTo SambaFileBrowserFragment", e, true);
                    }
                } else {
                    // A target that is neither a directory nor a file falls back to a path built
                    // from the share's username field.
                    currentFile = new SmbFile(shares.get(selectedShareIndex).username, auth);
                    fillList(listFilteredFiles(currentFile), false);
                }
            } catch (SmbException e) {
                // Every failure returns false, but onPostExecute does not read the result.
                Logger.logVerbose("smb exception = " + e.getMessage());
                if (getActivity() != null)
                    ErrorReporter.showTextBlock(getActivity(), getString(R.string.smb_error), e.getMessage());
                Logger.logVerbose("browseTo NOT ok");
                return false;
            }

            catch (OutOfMemoryError e) {
                ErrorReporter.showTextBlock(getActivity(), getString(R.string.out_of_memory), getString(R.string.out_of_memory_message));
                Logger.logVerbose("browseTo NOT ok");
                return false;
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(getActivity(), "in browseTo", e, true);
                Logger.logVerbose("browseTo NOT ok");
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                // Runs on the UI thread and shows currentFile's path, which a file target leaves
                // as the folder.
                pathView.setText(currentFile.getCanonicalPath());
            } catch (Exception e) {
                com.talridex.usbaudioplayershared.Progress.logE("onPostExecute BrowserTask samba", e);
            }
        }
    }

    /**
     * A null target is ignored. Each call starts its own task on the shared pool, so overlapping
     * browses can run side by side, and whichever finishes last sets currentFile and entries.
     */
    final void browseTo(SmbFile target, boolean openDirectly) {
        if (target == null)
            return;

        try {
            BrowseTask task = new BrowseTask(target, openDirectly);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in browseTo SambaFileBrowserFragment", e, true);
        }
    }

    /**
     * Called on a background thread; builds the rows and posts them to the UI thread. A null
     * array, as listFilteredFiles returns after an SMB error, yields an empty list that clears the
     * view.
     */
    private void fillList(SmbFile[] filesOrig, boolean isSearchResult) {
        try {
            List<TrackItem> lv_folders = new ArrayList<TrackItem>();

            List<TrackItem> lv_files = new ArrayList<TrackItem>();

            // add directories to their own list (folders will appear at the top)
            if (filesOrig != null) {
                for (SmbFile f : filesOrig) {
                    // Null elements are only logged.
                    if (f == null) {
                        Progress.appendLog("File is null!");
                    } else if (f.isDirectory()) {
                        Date lastModified = new Date(f.lastModified());
                        lv_folders.add(new TrackItem(f.getName(), "", lastModified, true, f.getCanonicalPath(), null, 0));
                    }
                }

                // Folders sort by title ignoring case, for example docs/, Music/, src/.
                Collections.sort(lv_folders, new Comparator<TrackItem>() {
                    @Override
                    public int compare(TrackItem t1, TrackItem t2) {
                        return t1.title.compareToIgnoreCase(t2.title);
                    }
                });

                // add files to their own list
                for (SmbFile f : filesOrig) {
                    if (f.isFile()) {
                        Date lastModified = new Date(f.lastModified());
                        ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                        // A file is listed only when ESDTrackInfo gives a new track info; the
                        // file's canonical path becomes the track's file name and its name becomes
                        // the title.
                        if (trackInfo != null) {
                            trackInfo.setFileName(f.getCanonicalPath());
                            trackInfo.setTitle(f.getName());
                            lv_files.add(new TrackItem(f.getName(), ErrorReporter.formatFileSize(f.length()),
                                    lastModified, false, f.getCanonicalPath(), trackInfo, f.length()));
                        }
                    }
                }

                // Files use FileBrowserFragment's comparator; the combined list puts every folder
                // before every file.
                Collections.sort(lv_files, new FileBrowserFragment.FileNameComparator(false));

                // combine the two lists (first the directories, then all files)
                lv_folders.addAll(lv_files);
            }

            // If the fragment is detached, the rows are dropped and entries stays as before.
            if (getActivity() == null)
                return;

            // Show the sorted list
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Integer savedScroll;
                        // A saved position for the new folder is restored; otherwise the list
                        // scrolls to the top.
                        synchronized (scrollPositions) {
                            savedScroll = scrollPositions.get(currentFile.getCanonicalPath());
                        }
                        if (savedScroll != null) {
                            final int savedPosition = savedScroll;
                            // Posting defers setSelection until after this runnable has swapped in
                            // the new rows, so the position refers to the new list.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelection(savedPosition);
                                }
                            });
                        } else {
                            listView.smoothScrollToPosition(0);
                        }

                        // entries is changed only here, on the UI thread, and the adapter is told
                        // in the same step.
                        entries.clear();
                        entries.addAll(lv_folders);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.logError("Exception in fill " + e);
                    }
                }
            });
        } catch (OutOfMemoryError e) {
            com.talridex.usbaudioplayershared.Progress.appendLog("OutOfMemoryError in Samba fill");
            ErrorReporter.showShortToast(getActivity(), "Out of memory browsing files!");
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in fill SambaFileBrowserFragment", e, true);
        }

    }

    /**
     * Adapter showing the entries of the current folder.
     */
    private class FileAdapter extends BaseAdapter {
        private final Activity activity;
        private final int thumbWidth;
        private final int thumbHeight;
        private final BitmapDrawable placeholder;
        private SambaFileBrowserFragment owner;

        FileAdapter(Activity a, SambaFileBrowserFragment aOwner) {
            owner = aOwner;
            activity = a;
            // The folder thumbnail is decoded once. Its width and height become the target size of
            // every artwork bitmap, and it also serves as the placeholder shown while artwork
            // loads.
            Bitmap mema = BitmapFactory.decodeResource(a.getResources(), R.drawable.folder_thumbnail);
            thumbWidth = mema.getWidth();
            thumbHeight = mema.getHeight();
            placeholder = new BitmapDrawable(a.getResources(), mema);
            placeholder.setFilterBitmap(false);
            placeholder.setDither(false);
        }

        @Override
        public int getCount() {
            return owner.entries.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position returns null; getView then fails on the entry, and its
            // catch returns the row unfilled.
            if (position < owner.entries.size())
                return owner.entries.get(position);

            Logger.logError("Strange: getItem with pos out of range! position = " + position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the enclosing fragment, which the constructor also receives as owner.
         */
        final SambaFileBrowserFragment getFragment() { return SambaFileBrowserFragment.this; }

        class ViewHolder {
            public TextView nameView;
            TextView detailView;
            ImageView iconView;
            ImageView menuButton;

            public ViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.row_title);
                detailView = (TextView) view.findViewById(R.id.row_details);
                iconView = (ImageView) view.findViewById(R.id.row_icon);
                menuButton = (ImageView) view.findViewById(R.id.row_menu);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                final TrackItem entry = (TrackItem) getItem(position);

                ViewHolder holder = null;
                // Rows are recycled: a new row is inflated with its ViewHolder stored as the tag,
                // and a reused row takes its holder from the tag. Without an activity or inflater
                // no holder exists, and null is returned.
                if (convertView == null) {
                    // This a new view we inflate the new layout
                    if (owner.getActivity() != null) {
                        LayoutInflater inflater = (LayoutInflater) owner.getActivity()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (inflater != null) {
                            convertView = inflater.inflate(R.layout.file_row, null);
                            holder = new ViewHolder(convertView);
                            convertView.setTag(holder);
                        }
                    }
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                if (holder == null)
                    return null;

                // Folder names from SMB listings end with a slash, which is cut for display; for
                // example, Music/ shows as Music.
                if (entry.title != null && entry.title.endsWith("/"))
                    holder.nameView.setText(entry.title.substring(0, entry.title.length() - 1));
                else
                    holder.nameView.setText(entry.title);
                holder.detailView.setText(entry.filePath);

                // In selection mode the icon shows whether this position is selected, replacing
                // any artwork.
                if (selectionMode) {
                    if (selectedPositions.contains(position))
                        holder.iconView.setImageResource(R.drawable.ic_checked);
                    else
                        holder.iconView.setImageResource(R.drawable.ic_unchecked);
                } else {
                    // Rows with isLocal set show the placeholder and queue an artwork job for
                    // their path, except for paths containing a dollar sign; other rows show no
                    // icon.
                    if (entry.isLocal) {
                        holder.iconView.setImageDrawable(placeholder);

                        if (entry.mimeType.length() > 0) {
                            try {
                                if (entry.mimeType != null && entry.mimeType.length() > 0 && !entry.mimeType.contains("$")) {
                                    ImageLoaderTask task = new ImageLoaderTask();
                                    task.bind(holder.iconView, holder, holder.nameView.getText().toString(), entry.mimeType, activity);
                                    owner.getExecutor().submit(task);
                                }
                            } catch (Exception e) {
                                Logger.logError("Exception in getView: " + e);
                            }
                        }
                    } else {
                        holder.iconView.setImageDrawable(null);
                    }
                }

                // Handle popup menu
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        owner.cancelTasks();
                        if (!entry.isLocal)
                            owner.showDirPopUpMenu(view, entry);
                        else
                            owner.showFilePopUpMenu(view, entry);
                    }
                });

                // Colours are reset to white on every bind so a recycled row does not keep another
                // row's highlight.
                holder.nameView.setTextColor(Color.rgb(255, 255, 255));
                holder.detailView.setTextColor(Color.rgb(255, 255, 255));

                // Handle currently playing song
                if (service != null) {
                    ESDTrackInfo currentlyPlaying = service.getPlaylist().getCurrentTrackInfo();
                    if (currentlyPlaying != null) {
                        String currentPath = currentlyPlaying.getFileName();
                        // For rows with isLocal set, the playing track's parent folder is compared
                        // with the row's path; for other rows, the track's own path is used. Both
                        // the playing file and its folder therefore take the dominant colour of
                        // its artwork.
                        String parentFolder = entry.isLocal ? StorageFileUtils.getParentPath(currentPath) : currentPath;

                        if (parentFolder.contentEquals(entry.mimeType)) {
                            int col = AppUtils.getDominantColour(currentlyPlaying.getTitle(), currentlyPlaying.getAlbum());
                            holder.nameView.setTextColor(col);

                            holder.detailView.setTextColor(col);
                        }
                    }
                }

            } catch (Exception e) {
                Logger.logError("Exception in getView SambaFileBrowserFragment!");
            }

            return convertView;
        }

        /**
         * Loads folder artwork for one row. The row may be recycled while the job waits, so the
         * row's title is compared with expectedName before the fetch, after it and before posting,
         * and a mismatch drops the bitmap.
         */
        class ImageLoaderTask implements Runnable {
            /**
             * Weak references let a queued job finish without keeping the row views or the
             * activity reachable.
             */
            private WeakReference<ImageView> imageRef = null;
            private WeakReference<ViewHolder> holderRef;
            private String expectedName = null;
            private String path = null;
            private WeakReference<Activity> activityRef = null;

            public void bind(ImageView imageView, ViewHolder aHolder, String aExpectedName, String aPath, Activity aActivity) {
                imageRef = new WeakReference<>(imageView);
                holderRef = new WeakReference<>(aHolder);
                expectedName = aExpectedName;
                path = aPath;
                activityRef = new WeakReference<>(aActivity);
            }

            @Override
            public void run() {

                // low priority, just above background
                android.os.Process.setThreadPriority(9);

                try {
                    if (holderRef.get() != null && !expectedName.contentEquals(holderRef.get().nameView.getText())) {
                        return;
                    }

                    // Fetched from the share that is selected when the job runs.
                    Bitmap mem = AppUtils.getSmbV1FolderArtwork(shares.get(selectedShareIndex), path, thumbWidth, thumbHeight);

                    if (mem != null) {
                        if (holderRef.get() != null && !expectedName.contentEquals(holderRef.get().nameView.getText())) {
                            mem.recycle();
                            return;
                        }
                        int desiredWidth = thumbWidth;
                        int desiredHeight = thumbHeight;
                        // createScaledBitmap may return the source itself when the size already
                        // matches, so the source is recycled only when a new bitmap came back.
                        Bitmap temp = Bitmap.createScaledBitmap(mem, desiredWidth, desiredHeight, true);
                        if (temp != mem) {
                            mem.recycle();
                        }

                        final Bitmap scaledBitmap = temp;

                        if (scaledBitmap == null)
                            return;

                        if (imageRef != null) {
                            final ImageView imageView = imageRef.get();
                            if (imageView != null) {
                                if (holderRef.get() != null && !expectedName.contentEquals(holderRef.get().nameView.getText())) {
                                    scaledBitmap.recycle();
                                    return;
                                }

                                activityRef.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The bitmap is set only while the fragment is visible
                                            // and not in selection mode, so it cannot overwrite
                                            // the check icons.
                                            if (owner.isVisible() && !getFragment().selectionMode) {
                                                if (owner != null) {
                                                    imageView.setImageDrawable(new BitmapDrawable(owner.getResources(), scaledBitmap));
                                                } else {
                                                    imageView.setImageDrawable(placeholder);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Logger.logError("Exception in ImageDownloaderTask1 " + ex + ", vis = " + (owner.isVisible()));
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    Logger.logError("OutOfMemoryError");
                } catch (Exception e) {
                    Logger.logError("exception");
                }
            }
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }


    /**
     * The IncludeFiles preference, false by default, picks MediaFileFilter when set and
     * NonMediaFileFilter otherwise; the search also uses the result as its base filter.
     */
    public SmbFileFilter getFileFilter() {
        boolean includeFiles = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("IncludeFiles", false);
        if (includeFiles) {
            return new MediaFileFilter();
        } else {
            return new NonMediaFileFilter();
        }
    }

    /**
     * Returns null after showing an authentication or listing error, and fillList shows null as an
     * empty folder. Other exceptions reach the caller.
     */
    SmbFile[] listFilteredFiles(SmbFile target) {
        try {
            return target.listFiles(getFileFilter());
        } catch (SmbAuthException e) {
            ErrorReporter.showTextBlock(getActivity(), getString(R.string.authentication_failed), e.getMessage());
        } catch (SmbException e) {
            ErrorReporter.showTextBlock(getActivity(), getString(R.string.smb_list_error), e.getMessage());
        }
        return null;
    }

    private void upOneLevel() {
        try {
            if (currentFile != null && currentFile.getParent() != null) {
                try {
                    // Stop browsing up when we arrive at the root
                    if (currentFile.getParent().contentEquals("smb://")) {
                        returnToShares();
                        return;
                    }

                    synchronized (scrollPositions) {
                        scrollPositions.put(currentFile.getCanonicalPath(), listView.getFirstVisiblePosition());
                    }
                    browseTo(new SmbFile(currentFile.getParent(), auth), false);
                } catch (MalformedURLException e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in upOneLevel", e, true);
                } catch (Exception e) {
                    Logger.logError("Other exception: " + e);
                }
            }
        } catch (Exception e) {
            com.talridex.usbaudioplayershared.Progress.appendErrorLog("Exception in Samba upOneLevel " + e);
        }
    }

    /**
     * Clears the share's saved path and stores the shares, so the share no longer reopens in the
     * last folder, then leaves this screen through the back stack.
     */
    void returnToShares() {
        // reset path
        shares.get(selectedShareIndex).sharePath = "";
        SambaShareProvider.saveNetworkShares(shares, getActivity());

        if (getActivity() != null)
            getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Always consumes back: it climbs one folder, or at the share's root returns to the share
     * list.
     */
    public boolean handleBack() {
        upOneLevel();

        return true;
    }

    /**
     * Does nothing outside selection mode. pos is an Integer, so remove drops that value rather
     * than the element at that index; for example, with [3, 7] selected, toggling 7 leaves [3].
     */
    void toggleSelection(Integer pos) {
        if (selectionMode) {
            if (selectedPositions.contains(pos)) {
                selectedPositions.remove(pos);
            } else {
                selectedPositions.add(pos);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Menu for entries with isLocal set, which fillList gives to folders, handled by
     * DirPopupListener. The items carry no ids, so the listener matches them by title.
     * MenuPopupHelper shows the same menu with icons forced on, and the listener is set right
     * after, before any click can be delivered.
     */
    @SuppressLint("RestrictedApi")
    public void showFilePopUpMenu(View v, final TrackItem trackItem) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        PopupMenu.OnMenuItemClickListener listener = new DirPopupListener(this, trackItem);
        popup.getMenu().add(getString(R.string.play)).setIcon(R.drawable.ic_play);
        popup.getMenu().add(getString(R.string.add_to_playlist)).setIcon(R.drawable.ic_add_to_playlist);
        popup.getMenu().add(getString(R.string.play_all)).setIcon(R.drawable.ic_play_all);
        popup.getMenu().add(getString(R.string.party_mode)).setIcon(R.drawable.ic_party);
        popup.getMenu().add(getString(R.string.party_mode_now)).setIcon(R.drawable.ic_play_all);

        MenuPopupHelper menuHelper = new MenuPopupHelper(v.getContext(), (MenuBuilder) popup.getMenu(),
                v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

        popup.setOnMenuItemClickListener(listener);
    }

    /**
     * Show popup menu with options for a file
     *
     * @param v         The view that was clicked
     * @param trackItem The file
     */
    @SuppressLint("RestrictedApi")
    public void showDirPopUpMenu(View v, final TrackItem trackItem) {
        // Menu for entries without isLocal, handled by FilePopupListener; go to folder is added
        // only in the search fragment, whose results come from many folders.
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        PopupMenu.OnMenuItemClickListener listener = new FilePopupListener(this, trackItem);
        popup.getMenu().add(getString(R.string.play)).setIcon(R.drawable.ic_play);
        popup.getMenu().add(getString(R.string.add_to_playlist)).setIcon(R.drawable.ic_add_to_playlist);
        popup.getMenu().add(getString(R.string.play_all)).setIcon(R.drawable.ic_play_all);
        popup.getMenu().add(getString(R.string.delete)).setIcon(R.drawable.ic_delete);
        popup.getMenu().add(getString(R.string.meta_data)).setIcon(R.drawable.ic_info);
        if (this instanceof SambaFileBrowserSearchFragment) // search results only
            popup.getMenu().add(getString(R.string.go_to_folder)).setIcon(R.drawable.ic_folder);

        MenuPopupHelper menuHelper = new MenuPopupHelper(v.getContext(), (MenuBuilder) popup.getMenu(),
                v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

        popup.setOnMenuItemClickListener(listener);
    }

    @Override
    public void onSearchButton() {
        // The search fragment gets the current folder as CurrentDirectory, or no such argument
        // when none is set.
        Fragment smbFragment = new SambaFileBrowserSearchFragment();
        ScreenSlidePagerActivity act = ScreenSlidePagerActivity.m_activity;
        if (act == null) {
            Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
            return;
        }

        Bundle bundle = new Bundle();
        if (currentFile != null)
            bundle.putString("CurrentDirectory", currentFile.getCanonicalPath());
        smbFragment.setArguments(bundle);
        act.showFragment(smbFragment, "SambaFileBrowserSearchFragment", null, null, true);
    }

    @Override
    public void onHomeButton() {
        returnToShares();
    }

    @Override
    public void onSettingsButton() {
        ScreenSlidePagerActivity.m_activity.openSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // One thread, so artwork jobs load one at a time in submission order.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the visible fragment replaces the menu with browser_options, so a hidden instance
        // does not clear the visible one's items.
        if (!isVisible()) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        menu.clear();
        inflater.inflate(R.menu.browser_options, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view recreation; it is first detached from its old
        // parent, since a view can have only one parent.
        if (sambaBrowserView != null) {
            ViewGroup parent = (ViewGroup) sambaBrowserView.getParent();
            if (parent != null)
                parent.removeView(sambaBrowserView);
        } else {
            sambaBrowserView = inflater.inflate(R.layout.fragment_samba_browser, container, false);
        }

        return sambaBrowserView;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts any artwork job that is still running.
        cancelTasks();
        if (executor != null)
            executor.shutdownNow();

        if (getActivity() != null)
            getActivity().setProgressBarIndeterminateVisibility(false);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // Only the up action is handled; other items return false for other handlers.
            if (id == R.id.action_up) {
                upOneLevel();
                return true;
            }


        } catch (Exception e) {
            com.talridex.usbaudioplayershared.Progress.logE("onOptionsItemSelected SambaFileBrowser", e);
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(R.string.samba_browser_title);
            }
        }
    }

    /**
     * Constructor used when you select a network share
     *
     * @param aShares        The list of network shares
     * @param aSharePosition The position of the share
     */
    public SambaFileBrowserFragment(ArrayList<NetworkShareConfig> aShares, int aSharePosition) {
        // Stores the shares and index in static fields, so they apply to every instance;
        // autoBrowse false makes onViewCreated rebuild auth and currentFile from this share.
        shares = aShares;
        selectedShareIndex = aSharePosition;
        autoBrowse = false;
    }

    void cancelTasks() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without shares nothing is set up, not even the adapter.
        if (shares == null)
            return;

        listView = (ListView) view.findViewById(R.id.file_list);
        pathView = (TextView) view.findViewById(R.id.current_path);

        if (listView == null) {
            return;
        }

        String shareUsername = "";
        String sharePassword = "";

        if (shares.size() > 0) {
            if (selectedShareIndex >= shares.size())
                selectedShareIndex = 0;

            // The share's domain field is passed as the user name, with an empty domain.
            shareUsername = shares.get(selectedShareIndex).domain;
            sharePassword = shares.get(selectedShareIndex).getPassword();
        }

        try {
            // With autoBrowse and existing state, the folder from before recreation is kept.
            if (autoBrowse && (auth != null) && (currentFile != null)) {
                // Re-use existing currentFile and auth
            } else {
                auth = new NtlmPasswordAuthentication("", shareUsername, sharePassword);
                currentFile = new SmbFile(shares.get(selectedShareIndex).sharePath, auth);
                pathView.setText(currentFile.getCanonicalPath());
            }
        } catch (MalformedURLException e) {
            // A malformed sharePath falls back to the share's username field as the path; if that
            // also fails, an error is shown and no adapter or listeners are set.
            try {
                currentFile = new SmbFile(shares.get(selectedShareIndex).username, auth);
                pathView.setText(currentFile.getCanonicalPath());
            } catch (Exception e2) {
                ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated2 SambaFileBrowserFragment", e, true);
                return;
            }
        } catch (Exception e) {
            Logger.logError("Other exception: " + e);
        }

        adapter = new FileAdapter(getActivity(), this);
        listView.setAdapter(adapter);

        final View intercept = view.findViewById(R.id.touch_blocker);
        BlockTouchListener listener2 = null;
        if (intercept != null) {
            listener2 = new BlockTouchListener(intercept, listView);
            intercept.setOnTouchListener(listener2);
        }

        try {
            // The search fragment lists results from its own search instead of the current folder;
            // other instances browse and record the share's host as LastUsedNetworkShare.
            if (!(this instanceof SambaFileBrowserSearchFragment)) {
                browseTo(currentFile, false);
                if (selectedShareIndex >= 0 && selectedShareIndex < shares.size()) {
                    SharedPreferences.Editor settings = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    String shareName = shares.get(selectedShareIndex).host;
                    settings.putString("LastUsedNetworkShare", shareName);
                    settings.apply();
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated SambaFileBrowserFragment", e, true);

        }

        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                cancelTasks();

                // Every click, in selection mode too, replaces the executor, so artwork jobs
                // queued for the old listing are dropped and interrupted.
                executor.shutdownNow();
                executor = Executors.newSingleThreadScheduledExecutor();

                if (selectionMode) {
                    toggleSelection(position);
                    return;
                }

                // Get the Item from adapter
                String trackItemPath = entries.get(position).mimeType;

                SmbFile smbFile = null;
                try {
                    smbFile = new SmbFile(trackItemPath, auth);
                } catch (Exception e) {
                    com.talridex.usbaudioplayershared.Progress.logE("onItemClick Samba browser", e);
                }
                if (smbFile != null)
                    browseTo(smbFile, true);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The long-pressed row is toggled right after the action mode starts, so it
                // becomes selected.
                AppCompatActivity activity = (AppCompatActivity) view.getContext();
                activity.startSupportActionMode(actionModeCallback);
                toggleSelection(position);
                return true;
            }
        });
    }

    @Override
    protected void onMetaChanged() {

        // Redrawing recomputes each row's playing-track highlight for the new track.
        BaseAdapter adapterRef = null;
        if (adapter != null)
            adapterRef = adapter;

        if (adapterRef != null)
            adapterRef.notifyDataSetChanged();
    }

    /**
     * Recursive name search under a folder. Matches must pass the preference filter and an
     * optional user filter, and the result replaces the list through fillList.
     */
    @SuppressLint("StaticFieldLeak")
    class SearchTask extends AsyncTask<String, Void, SmbFile[]> {
        boolean cancelled = false;
        private final ArrayList<SmbFile> matches = new ArrayList<>();
        SmbFileFilter userFilter;

        public SearchTask(SmbFileFilter aFilter) {
            super();
            userFilter = aFilter;

            // The progress indicator shown here is hidden again in onPostExecute.
            if (getActivity() != null)
                getActivity().setProgressBarIndeterminateVisibility(true);
        }

        /**
         * Sets a flag that the search loops test on each entry, so a search stops at the next
         * entry.
         */
        public synchronized void cancel() {
            cancelled = true;
        }

        /**
         * Searches the specified directory recursively for the search term.
         *
         * @param searchTerm the term to search for
         * @param dir        the directory to search
         */
        void searchDirectory(SmbFile dir, String searchTerm, SmbFileFilter baseFilter) {
            // Lists without a filter so every subfolder is reachable. An entry whose lowercase
            // name contains the term is added when both filters accept it, and only non-matching
            // readable folders are descended; for example, with the term live, a folder Live
            // Albums/ is added but not searched.
            try {
                final SmbFile[] dirfiles = dir.listFiles();

                for (int i = 0; i < dirfiles.length && !cancelled; i++) {
                    if (dirfiles[i].getName().toLowerCase().contains(searchTerm)) {
                        if (baseFilter.accept(dirfiles[i]))
                            if (userFilter == null || userFilter.accept(dirfiles[i]))
                                matches.add(dirfiles[i]);
                    } else if (dirfiles[i].isDirectory() && dirfiles[i].canRead()) {
                        searchDirectory(dirfiles[i], searchTerm, baseFilter);
                    }
                }
            } catch (SmbException e) {
                Logger.logError("Exception in search samba addAudioFiles " + e);
            }
        }

        /**
         * Recursively searches the folder in param[0] for files whose name
         * contains the search term in param[1].
         *
         * @param param the params needed to do the search
         * @return array of SMB files
         */
        @Override
        protected SmbFile[] doInBackground(String... param) {
            try {
                // The term is lowercased to match the lowercased names; a cancelled search returns
                // null and leaves the list unchanged.
                searchFolder(param[0], param[1].toLowerCase());
                if (cancelled) {
                    Logger.logVerbose("Aborted");
                    return null;
                }

                // construct an array and return it
                SmbFile[] files = new SmbFile[matches.size()];
                // Each match is rebuilt from its canonical path with the fragment's auth before
                // fillList shows the results.
                for (int i = 0; i < matches.size(); ++i)
                    files[i] = new SmbFile(matches.get(i).getCanonicalPath(), auth);
                fillList(files, true);
                return files;
            } catch (OutOfMemoryError e) {
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Out of memory in search samba doInBackground");
            } catch (Exception e) {
                Logger.logError("Exception in search samba doInBackground" 
                        + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(SmbFile[] result) {
            try{
                if (getActivity()!= null)
                    getActivity().setProgressBarIndeterminateVisibility(false);
            
            }
            catch(OutOfMemoryError e)
            {
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Out of memory in onPostExecute samba search");
            }
            catch(Exception e)
            {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onPostExecute samba", e, true);
            }
        }

        /**
         * Searches an SambaFile hierarchy recursively for matching files.
         *
         * @param folder the base directory to search
         */
        void searchFolder(String folder, String searchTerm) {
            try {
                // matches is cleared first, so a reused task starts empty.
                matches.clear();

                SmbFile dir = new SmbFile(folder, auth);
                final SmbFile[] dirfiles = dir.listFiles();
                // A null listing ends the search with no matches.
                if (dirfiles == null)
                    return;

                SmbFileFilter baseFilter = getFileFilter();

                // for all files in the base folder
                for (int i = 0; i < dirfiles.length && !cancelled; i++) {
                    if (dirfiles[i].getName().toLowerCase().contains(searchTerm)) {
                        if (baseFilter.accept(dirfiles[i]))
                            if (userFilter == null || userFilter.accept(dirfiles[i]))
                                matches.add(dirfiles[i]);
                    }
                    // Unlike searchDirectory, the top level descends into every readable folder
                    // even when the folder itself matched.
                    if (dirfiles[i].isDirectory() && dirfiles[i].canRead()) {
                        searchDirectory(dirfiles[i], searchTerm, baseFilter);
                    }
                }
            } catch (Exception e) {
                Logger.logError("Exception in folder searchFor " + e);
            }
        }
    }
}
