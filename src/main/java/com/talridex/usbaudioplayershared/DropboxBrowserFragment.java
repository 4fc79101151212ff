/*
 * Browses the user's Dropbox as a navigable list and turns folders or files into playback,
 * playlist and library actions. Navigation state lives in static fields, the folder stack, the
 * display path and the saved scroll offsets, so it outlives any one instance of the fragment. Each
 * browse starts a BrowseToTask thread whose result is posted back to replace entries, which
 * FileListAdapter draws. File taps hand entries to the model's setupSongs, while popup menus and
 * the selection action mode gather tracks on worker threads before queueing them on the UI thread.
 * The model comes from the bound playback service, and listing starts once it is bound and
 * authenticated.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.fragment.app.Fragment;

import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.ESDTrackInfoVector;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.SacdDecoderUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

public class DropboxBrowserFragment extends ServiceFragment implements PlaybackEventListener {
    /**
     * Static, so every instance shares the path from the root to the folder on screen: the top is
     * the folder being shown and the bottom is the root entry.
     */
    private static final Stack<TrackItem> folderStack = new Stack<>();
    /**
     * True while the contextual action mode is open; row taps then toggle selection instead of
     * opening items.
     */
    boolean selectionMode = false;
    protected View dropboxBrowserView;
    ListView  listView;
    FileListAdapter adapter;
    protected TextView pathView;
    /**
     * Display path built from folder titles joined by '/', one segment per folder above the root;
     * root, then Music, then Jazz gives "/Music/Jazz".
     */
    private static String currentPath = "";
    /**
     * Rows shown by the adapter. UpdateListRunnable refills this list in place, while a search
     * points the field at its own match list.
     */
    List<TrackItem> entries = new ArrayList<>();
    /**
     * Always true from the constructor, so onViewCreated keeps an existing stack and only seeds
     * the root entry when the stack is empty.
     */
    private final boolean restoreStack;
    /**
     * Row indexes chosen in selection mode; cleared when the action mode ends.
     */
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Set in onServiceBound and passed to DropboxFetchTask; getModel instead looks the model up
     * from the service on every call.
     */
    protected DropboxModel model = null;
    /**
     * Single worker that runs thumbnail tasks. A row tap replaces it, so work queued for the old
     * listing is dropped.
     */
    private ExecutorService executor;
    void clearPendingWork(){
    }

    public DropboxBrowserFragment() {
        super();
        restoreStack = true;
        bindOnResume = true;
    }

    /**
     * Static map from a folder's mimeType to the first visible row when the user left it;
     * UpdateListRunnable reads it back when that folder is listed again.
     */
    static HashMap<String, Integer> scrollPositions = new HashMap<>();

    /**
     * Starts an asynchronous listing of the given folder. The caller must update the stack and
     * currentPath first, because the path label shows currentPath at once while the rows arrive
     * later from the worker thread.
     */
    private void browseTo(final TrackItem i_selection)
    {
        try {
            // Listing only proceeds when canDoMQA returns 16; any other value returns without
            // doing anything.
            if (service.getAudioServer().canDoMQA() != 16)
                return;

            if (i_selection == null) {
                Progress.appendErrorLog("i_selection == null");
                return;
            }

            if (pathView != null)
                pathView.setText(currentPath);

            Thread t = new Thread(new BrowseToTask(this, i_selection));
            t.start();
        }
        catch(Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in browseTo DropboxBrowserFragment", e, true);
        }
    }

    /**
     * Returns null when no service is bound, so callers on worker threads or late callbacks can
     * get null here.
     */
    final DropboxModel getModel() {
        if (service != null)
            return (DropboxModel) service.getBrowseService(17);

        return null;
    }

    /**
     * Leaving a folder pops it, trims the last path segment ("/Music/Jazz" becomes "/Music"),
     * saves its scroll offset and lists the new top. With only the root on the stack nothing
     * happens.
     */
    private void upOneLevel() {
        try {
            if (folderStack.size() > 1) {
                try {
                    TrackItem ti = folderStack.pop();
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
                    // Saved under the folder being left, so coming back into it later restores the
                    // same scroll offset.
                    scrollPositions.put(ti.mimeType, listView.getFirstVisiblePosition());
                    browseTo(folderStack.peek());
                } catch (Exception ex) {
                    Logger.logError("Other exception: " + ex);
                }
            }
        }
        catch(Exception e) {
            Progress.appendErrorLog("Exception in Dropbox upOneLevel " + e);
        }
    }

    /**
     * The root entry has an empty title and path; the true flag marks it as a folder, like the
     * folder entries BrowseToTask builds.
     */
    TrackItem createRootEntry() {
        return new TrackItem("", "", null, true, "", null, 0);
    }

    /**
     * Returns true even at the root, where upOneLevel does nothing, so the press is always
     * consumed here.
     */
    public boolean onBackPressed() {
        upOneLevel();
        return true;
    }

    /**
     * Takes an Integer, so selectedPositions.remove removes that value rather than the element at
     * that index; does nothing outside selection mode.
     */
    void toggleSelection(Integer position) {
        if(selectionMode) {
            if (selectedPositions.contains(position))
                selectedPositions.remove(position);
            else
                selectedPositions.add(position);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Folder menu shown through MenuPopupHelper so that the items display their icons. Clicks are
     * told apart by comparing each item's title with the same string resources, so the titles must
     * stay distinct.
     */
    @SuppressLint("RestrictedApi")
    public void showDirPopUpMenu(View v, final TrackItem entry)
    {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(v.getContext(), v);
        MenuItem menuItem = popup.getMenu().add(getString(R.string.play));
        menuItem.setIcon(R.drawable.icon_play);

        menuItem = popup.getMenu().add(getString(R.string.add_to_playlist));
        menuItem.setIcon(R.drawable.icon_playlist);

        menuItem = popup.getMenu().add(getString(R.string.add_to_queue));
        menuItem.setIcon(R.drawable.icon_queue);

        menuItem = popup.getMenu().add(getString(R.string.party_shuffle));
        menuItem.setIcon(R.drawable.icon_shuffle);

        menuItem = popup.getMenu().add(getString(R.string.shuffle_play));
        menuItem.setIcon(R.drawable.icon_queue);

        menuItem = popup.getMenu().add(getString(R.string.add_to_library));
        menuItem.setIcon(R.drawable.icon_info);

        androidx.appcompat.view.menu.MenuPopupHelper menuHelper = new androidx.appcompat.view.menu.MenuPopupHelper(v.getContext(), (androidx.appcompat.view.menu.MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
        popup.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    // Every action needs the playback binder and an attached activity; without
                    // either the click is ignored.
                    if (AppUtils.playbackBinder == null)
                        return false;

                    if (getActivity() == null)
                        return false;

                    String menuText = item.getTitle().toString();
                    if(menuText.contentEquals(getString(R.string.party_shuffle))) {
                        try {
                            // Party shuffle passes false; shuffle play below passes true after
                            // clearing the queue.
                            getModel().updateAutoShuffleList(entry, false);
                        } catch(Exception e) {
                            Progress.appendErrorLog("Exception in party showDirPopUpMenu Dropbox");
                        }
                    } else if(menuText.contentEquals(getString(R.string.add_to_playlist))) {
                        try {
                            // The folder's path and the chosen name go to addFolderToQueue only
                            // after the user picks a playlist in the chooser.
                            PlayListStorage.showPlayListChooser(getActivity(), service.serviceRef.get(), new StringListener() {
                                @Override
                                public void accept(String playListName) {
                                    getModel().addFolderToQueue(entry.mimeType, true, playListName, false);
                                }
                            });
                        }
                        catch(Exception e)
                        {
                            Progress.appendErrorLog("Exception in playlist showDirPopUpMenu Dropbox");
                        }
                    } else if (menuText.contentEquals(getString(R.string.play)) || menuText.contentEquals(getString(R.string.shuffle_play))) {
                        try {
                            // Shuffle play empties the queue first and then fills it through
                            // updateAutoShuffleList; plain play hands the folder path to
                            // addFolderToQueue.
                            if (menuText.contentEquals(getString(R.string.shuffle_play))) {
                                service.clearAndSaveQueue(false);
                                getModel().updateAutoShuffleList(entry, true);
                            } else
                                getModel().addFolderToQueue(entry.mimeType, false, "", false);
                        }
                        catch(Exception e)
                        {
                            Progress.appendErrorLog("Exception in 0/4 showDirPopUpMenu Dropbox");
                        }
                    } else if (menuText.contentEquals(getString(R.string.add_to_queue))) {
                        try {
                            // The same call as play, but with the last argument true.
                            getModel().addFolderToQueue(entry.mimeType, false, "", true);
                        }
                        catch(Exception e)
                        {
                            Progress.appendErrorLog("Exception in play all showDirPopUpMenu Dropbox");
                        }
                    } else if(menuText.contentEquals(getString(R.string.add_to_library))) {
                        try {
                            // When canDoMQA is not 16, a purchase dialog is shown instead of the
                            // library import.
                            if (service.getAudioServer().canDoMQA() != 16) {
                                CastEntrySelectorFragment.showPurchaseDialog(LayoutInflater.from(getContext()), getActivity(), service.getServiceRef().get(), "");
                                return false;
                            }
                            // The recursive fetch runs on its own thread; the task's constructor,
                            // run here on the UI thread, opens the progress window first.
                            Thread t = new Thread(new DropboxFetchTask(entry.mimeType, entry.title, getActivity(), model));
                            t.start();
                        } catch (Exception e) {
                            Progress.logE("Exception in showDirPopUpMenu2 DLNA", e);
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in showPopUpMenu DropboxBrowserFragment", e, true);
                    return false;
                }

                return false;
            }
        });
    }

    /**
     * File menu with play, add to playlist, add to queue and metadata. Clicks go to
     * FilePopupMenuListener, which starts a worker thread for each action.
     */
    @SuppressLint("RestrictedApi")
    public void showFilePopUpMenu(View v, final TrackItem entry)
    {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(v.getContext(), v);
        MenuItem menuItem = popup.getMenu().add(getString(R.string.play));
        menuItem.setIcon(R.drawable.icon_play);

        menuItem = popup.getMenu().add(getString(R.string.add_to_playlist));
        menuItem.setIcon(R.drawable.icon_playlist);

        menuItem = popup.getMenu().add(getString(R.string.add_to_queue));
        menuItem.setIcon(R.drawable.icon_queue);

        // Metadata
        menuItem = popup.getMenu().add(getString(R.string.metadata));
        menuItem.setIcon(R.drawable.icon_metadata);

        androidx.appcompat.view.menu.MenuPopupHelper menuHelper = new androidx.appcompat.view.menu.MenuPopupHelper(v.getContext(), (androidx.appcompat.view.menu.MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
        popup.setOnMenuItemClickListener(new FilePopupMenuListener(this, entry));
    }

    @Override
    public void onSearchButton() {
        // Opens a search fragment scoped to the folder on top of the stack, passed as
        // "CurrentFolderID". Nothing opens when the main activity is missing or the stack is
        // empty.
        Fragment fragment = new BrowserSearchFragment();

        ScreenSlidePagerActivity m_activity = ScreenSlidePagerActivity.m_activity;
        if (m_activity == null) {
            Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
            return;
        }

        Bundle args = new Bundle();
        if (folderStack.size() == 0)
            return;

        TrackItem ti = folderStack.peek();
        args.putString("CurrentFolderID", ti.mimeType);
        fragment.setArguments(args);
        m_activity.showFragment(fragment, "DropboxBrowserSearchFragment", null, null, true);
    }

    @Override
    public void onHomeButton() {
        // Resets navigation to the root: clears the stack, pushes a fresh root entry, empties the
        // path and label, and lists the root.
        try {
            folderStack.clear();
            folderStack.add(createRootEntry());
            currentPath = "";
            pathView.setText("");

            browseTo(folderStack.peek());
        } catch (Exception e) {
            Progress.logE("home Dropbox", e);
        }
    }

    @Override
    public void onSettingsButton() {
        ScreenSlidePagerActivity.m_activity.openSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);


        // Created here and shut down in onDestroy; onItemClick swaps in a fresh one on every tap.
        executor = Executors.newSingleThreadScheduledExecutor();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_dropbox_browser, menu);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations. It is detached from its old parent
        // first, because an Android view can have only one parent.
        if (dropboxBrowserView != null) {
            ViewGroup parent = (ViewGroup) dropboxBrowserView.getParent();
            if (parent != null)
                parent.removeView(dropboxBrowserView);
        } else {
            dropboxBrowserView = inflater.inflate(com.talridex.usbaudioplayershared.R.layout.browser_layout,
                    container, false);
        }

        return dropboxBrowserView;
    }

    @Override
    public void onDestroy() {
        clearPendingWork();
        // shutdownNow tries to interrupt the running thumbnail task and drops queued ones.
        if (executor != null)
            executor.shutdownNow();

        if (getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            // Up one level returns true. Revoke access only shows the question and then falls
            // through to return false.
            if (itemId == R.id.action_up_one_level) {
                upOneLevel();
                return true;
            }
            if (itemId == R.id.action_revoke_access) {
                // The revoke runs from the question's onFailure callback, and onReady is empty.
                // After revoking, the main activity's onHomeSelected(0) is called if the fragment
                // still has an activity.
                ErrorReporter.askQuestionWithLinks(getContext(), getString(R.string.revoke_access_question), getString(android.R.string.yes), getString(R.string.no), new PlaybackListener() {
                    @Override
                    public void onReady() {

                    }

                    @Override
                    public void onFailure() {
                        try {
                            getModel().revokeAccess();
                            if (getActivity() != null) {
                                ScreenSlidePagerActivity.m_activity.onHomeSelected(0);
                            }
                        }
                        catch(Exception e)
                        {
                            Progress.logE("Revoke dropbox", e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Progress.logE("onOptionsItemSelected Dropbox", e);
        }
        return false;
    }

    @Override
    public void onResume(){
        super.onResume();

        if (getActivity() != null)
        {
            ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (bar != null)
                bar.setTitle(R.string.dropbox);
        }
    }

    /**
     * Searches the whole Dropbox in the background. doInBackground reads the term from params[1],
     * so callers must pass at least two strings. It lowercases the term and publishes the filtered
     * matches into entries on the UI thread unless the task was cancelled.
     */
    @SuppressLint("StaticFieldLeak")
    class SearchTask extends AsyncTask<String, Void, Void> {
        boolean cancelled = false;
        ArrayList<TrackItem> matches = new ArrayList<>();

        ExtensionFilter filter;

        public SearchTask(ExtensionFilter filter)
        {
            if (getActivity() != null)
                getActivity().setProgressBarIndeterminateVisibility(true);

            this.filter = filter;
        }

        /**
         * Sets the flag checked after the search. A search already running still completes; its
         * matches are just not shown.
         */
        public synchronized void cancel()
        {
            cancelled = true;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Returns without searching while no service or service reference exists.
                if (service == null || service.serviceRef == null)
                    return null;

                matches.clear();

                String searchTerm = params[1].toLowerCase();
                searchFor(searchTerm);

                if (!cancelled && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // entries now refers to the matches list itself rather than a
                                // copy.
                                entries = matches;
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Progress.logE("Exception in search Dropbox", e);
                            }
                        }
                    });
                } else
                    Logger.logVerbose("Aborted");
            }
            catch(OutOfMemoryError e)
            {
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Out of memory in search Dropbox doInBackground");
            }
            catch (Exception e) {
                Logger.logError("Exception in search Dropbox doInBackground" +e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void start) {
            try {
                if (getActivity() != null)
                    getActivity().setProgressBarIndeterminateVisibility(false);
            }
            catch(OutOfMemoryError e)
            {
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Out of memory in onPostExecute Dropbox search");
            }
            catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onPostExecute Dropbox", e, true);
            }
        }

        /**
         * Pages through searchV2 and searchContinueV2 until hasMore is false, keeping folders and
         * supported audio files, folders first. It then keeps only titles that contain the
         * lowercased query and pass the filter when one is set; the query "live" keeps "Live at
         * Leeds.flac" but drops a result whose name lacks it.
         */
        void searchFor(String query) {
            try {
                List<com.dropbox.core.v2.files.SearchMatchV2> resultList = new ArrayList<>();
                List<TrackItem> dirNames = new ArrayList<>();

                try {
                    com.dropbox.core.v2.files.SearchV2Result r = null;
                    do {
                        // The first request runs the search; each later one continues from the
                        // previous result's cursor.
                        r = (r == null) ? model.getClient().files().searchV2(query) : model.getClient().files().searchContinueV2(r.getCursor());
                        if (r != null)
                            resultList.addAll(r.getMatches());
                    } while (r != null && r.getHasMore());

                } catch (Exception ex) {
                    // If paging fails, the results gathered so far are still filtered and shown.
                    ErrorReporter.showExceptionDialog(getActivity(), "in searchFor Dropbox", ex, true);
                }

                List<TrackItem> folders = new ArrayList<>();
                List<TrackItem> files = new ArrayList<>();

                for (com.dropbox.core.v2.files.SearchMatchV2 md : resultList) {
                    com.dropbox.core.v2.files.MetadataV2 metadata = md.getMetadata();
                    // Only results carrying plain metadata are used, and non-audio files among
                    // them are dropped.
                    if (metadata.isMetadata()) {
                        com.dropbox.core.v2.files.Metadata m = metadata.getMetadataValue();

                        if (m instanceof com.dropbox.core.v2.files.FolderMetadata) {
                            com.dropbox.core.v2.files.FolderMetadata dm = (com.dropbox.core.v2.files.FolderMetadata) m;
                            folders.add(new TrackItem(dm.getName(), "", new Date(0), true, dm.getPathDisplay() , null, 0));
                        } else if (m instanceof com.dropbox.core.v2.files.FileMetadata) {
                            com.dropbox.core.v2.files.FileMetadata fm = (com.dropbox.core.v2.files.FileMetadata) m;

                            if (AudioFileFilter.isSupportedAudioFile(fm.getName())) {
                                TrackItem entry = new TrackItem(fm.getName(), Long.toString(fm.getSize()), fm.getServerModified(), false, fm.getPathDisplay() , null, fm.getSize());
                                files.add(entry);
                            }
                        }
                    }
                }

                dirNames.addAll(folders);
                dirNames.addAll(files);

                for (TrackItem ti : dirNames) {
                    // Titles are lowercased before the check, so it ignores case like the already
                    // lowercased query.
                    if (ti.title.toLowerCase().contains(query)) {
                        if (filter != null && !filter.accept(ti.title))
                            continue;

                        matches.add(ti);
                    }
                }
            } catch (Exception e) {
                Progress.logE("Exception in folder searchFor Dropbox", e);
            }
       }
    }

    /**
     * Finds the list and path views, seeds the root entry when the stack is empty, and installs
     * the adapter and the touch, tap and long-press listeners before binding to the playback
     * service. Without an activity or a list view it returns early and does not bind.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null)
            return;

        listView = view.findViewById(R.id.widgetGridView);
        pathView = view.findViewById(R.id.currentPathText);

        if (listView == null) {
            return;
        }

        try {
            if (!restoreStack || folderStack.size() == 0) {
                folderStack.add(createRootEntry());
                currentPath = "";
                pathView.setText("");
            }
        }
        catch(Exception e) {
            Progress.logE("Other exception: ", e);
        }

        adapter =  new FileListAdapter(getActivity(), this);
        listView.setAdapter(adapter);

        View lyout = view.findViewById(R.id.browserLayout);
        if (lyout != null)
            lyout.setOnTouchListener(new BlockTouchListener(lyout, listView));

        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // Replacing the executor drops thumbnail loads queued for the current listing
                // before the view changes.
                clearPendingWork();
                executor.shutdownNow();
                executor = Executors.newSingleThreadScheduledExecutor();

                if (selectionMode)
                    toggleSelection(position);
                else {
                    // A tapped folder is pushed, after saving the current folder's scroll offset,
                    // and then listed. A tapped file starts playback of the whole entries list
                    // from that position with shuffle off.
                    final TrackItem selection = entries.get(position);

                    // Rows with a null mimeType ignore the tap.
                    if(selection.mimeType != null) {
                        if (selection.isLocal) {
                            scrollPositions.put(folderStack.peek().mimeType, listView.getFirstVisiblePosition());
                            folderStack.add(selection);
                            currentPath = currentPath + "/" + selection.title;

                            browseTo(selection);
                        }
                        else {
                            try {
                                if (service != null) {
                                    ((DropboxModel)service.getBrowseService(17)).setupSongs(position,
                                            entries,
                                            MediaQueue.ShuffleAction.SHUFFLE_ACTION_OFF);
                                }
                            }
                            catch(Exception e) {
                                ErrorReporter.showExceptionDialog(getActivity(), "Exception in setupSongs Dropbox", e, true);
                            }
                        }
                    }
                }
            }
        });

        // startSupportActionMode calls onCreateActionMode right away, and that sets selectionMode,
        // so the toggle that follows records the pressed row.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                ((AppCompatActivity)v.getContext()).startSupportActionMode(actionModeCallback);
                toggleSelection(position);
                return true;
            }
        });

        bindToService();
    }

    /**
     * Drives multi-selection. Creating the mode turns selectionMode on, the menu acts on the
     * selected rows, and destroying the mode clears the selection.
     */
    private final androidx.appcompat.view.ActionMode.Callback actionModeCallback = new androidx.appcompat.view.ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            selectionMode = true;
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.selection_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Tints the bar behind the close button with the dark vibrant colour of the current
            // track's cached art, defaulting to opaque black. The tint runs from a post delayed by
            // 1 ms, and the method returns false, which tells the framework the menu was not
            // changed.
            if(getActivity() == null)
                return false;

            final ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
            decor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The platform's close button id is looked up by name at run time.
                    int id = getResources().getIdentifier("action_mode_close_button", "id", "android");
                    View v = decor.findViewById(id);
                    if (v == null) {
                        // Fall back to the app's own close button id
                        v = decor.findViewById(R.id.action_mode_close_button);
                    }

                    if (v != null) {
                        if (service.getPlaylist() != null && service.getPlaylist().getCurrentTrackInfo() != null) {
                            ESDTrackInfo trackInfo = service.getPlaylist().getCurrentTrackInfo();
                            OneImageCache cache = AppUtils.findDefaultCache(trackInfo.getTitle(), trackInfo.getAlbum());
                            if (cache != null) {
                                androidx.palette.graphics.Palette palette = cache.getPalette();
                                if (palette != null) {
                                    int color = palette.getDarkVibrantColor(0xFF000000);
                                    View parent = (View) v.getParent();
                                    parent.setBackgroundColor(color);
                                }
                            }
                        }
                    }
                }
            }, 1);
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            // Select all marks every row index from 0 to entries.size() - 1.
            if (item.getItemId() == R.id.action_select_all) {
                selectedPositions.clear();
                for (int index = 0; index < entries.size(); index++)
                    selectedPositions.add(index);

                adapter.notifyDataSetChanged();

                return true;
            }
            else if (item.getItemId() == R.id.action_add_to_playlist || item.getItemId() == R.id.action_play_selection) {
                final ArrayList<QueueItem> selection = new ArrayList<>();
                final ArrayList<String> selectedFolders = new ArrayList<>();
                // Sorting makes the queue follow list order, so rows picked as 5 then 2 become 2,
                // 5. Indexes outside entries are skipped.
                Collections.sort(selectedPositions);

                for (Integer position : selectedPositions) {
                    if (position < 0 || position >= entries.size())
                        continue;

                    // Gather selected items
                    if (entries.get(position).isLocal)
                        selectedFolders.add(entries.get(position).mimeType);
                    else {
                        // Files are converted here on the UI thread; folders are only recorded
                        // here and expanded in the thread below.
                        ESDTrackInfo trackInfo = getModel().createTrackInfo(entries.get(position));
                        selection.add(new QueueItem(trackInfo, service.getBrowseService(17)));
                    }
                }
                // Play selection empties the queue before the thread starts, so the later insert
                // at index 0 goes to the front of the cleared queue.
                if(item.getItemId() == R.id.action_play_selection)
                    service.clearAndSaveQueue(false);

                final int itemId = item.getItemId();
                final Activity activity = getActivity();
                // Captured here: service is cleared on pause, while the thread may still run.
                final MediaPlaybackService.LocalBinder binder = service;
                // getModel returns null once the service is cleared, so the model is also read
                // here, before the thread starts.
                final DropboxModel model = getModel();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each selected folder is fetched recursively off the UI thread. Its
                            // files come after all directly selected files.
                            for (int i = 0; i < selectedFolders.size(); i++) {
                                ArrayList<TrackItem> tisInFolder = new ArrayList<TrackItem>();
                                model.getAllAudioFilesRecursively(selectedFolders.get(i), tisInFolder);

                                // Convert to ESDTrackInfo
                                for (TrackItem tiInFolder : tisInFolder) {
                                    ESDTrackInfo trackInfo = model.createTrackInfo(tiInFolder);
                                    selection.add(new QueueItem(trackInfo, model));
                                }
                            }

                            // Without an activity the gathered items are dropped.
                            if (activity == null)
                                return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // An empty selection does nothing. Play selection inserts
                                        // the items at index 0, and add to playlist asks which
                                        // playlist to use.
                                        if (selection.size() > 0)
                                            if (itemId == R.id.action_play_selection)
                                                binder.insertToQueue(selection, 0);
                                            else
                                                PlayListStorage.askToAddToPlayList(activity, selection, binder.getServiceRef().get(), true);
                                    } catch (Exception e) {
                                        Progress.logE("Exception in selection Dropbox", e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Progress.logE("Exception in selection Dropbox", e);
                        }
                    }
                }).start();
            }
            // Add and play both end the mode, which clears the selection; select all returned
            // earlier and leaves the mode open.
            mode.finish();
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            // Clearing the flag and positions and redrawing brings the rows back from check icons
            // to their normal art.
            selectionMode = false;
            selectedPositions.clear();

            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onMetaChanged() {
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onServiceBound() {
        // Takes the model from the service and makes sure the stack has a root. It lists the top
        // folder only when the model reports it is authenticated; otherwise no listing starts.
        try {
            model = (DropboxModel) service.getBrowseService(17);
            if (model == null) {
                Progress.appendErrorLog("model was null in onServiceConnected Dropbox");
                return;
            }

            if (folderStack.size() == 0) {
                folderStack.add(createRootEntry());
            }

            if (model.isAuthenticated(getContext()))
                browseTo(folderStack.peek());
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated DropboxFileBrowserFragment", e, true);
        }
    }

    /**
     * Draws the fragment's entries as rows, recycling row views through ItemViewHolder; item ids
     * are simply the row positions.
     */
    class FileListAdapter extends BaseAdapter {
        private final Activity activity;
        private final BitmapDrawable placeholder;
        private DropboxBrowserFragment fragment;
        private int itemWidth;
        private int itemHeight;

        FileListAdapter(Activity activity, DropboxBrowserFragment fragment){
            super();
            this.fragment = fragment;
            this.activity = activity;

            // The default art is decoded once; its size is recorded and the bitmap is wrapped as
            // the placeholder drawn on folder rows.
            Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.defaultart);
            itemWidth = bmp.getWidth();
            itemHeight = bmp.getHeight();
            placeholder = new BitmapDrawable(activity.getResources(), bmp);
            placeholder.setFilterBitmap(false);
            placeholder.setDither(false);
        }

        @Override
        public int getCount() {
            return fragment.entries.size();
        }

        @Override
        public Object getItem(int i) {
            // An out-of-range position is logged and yields null, which getView then turns into a
            // null row view.
            if (i < fragment.entries.size())
                return fragment.entries.get(i);

            Logger.logError("Strange: getItem with pos out of range! position = " + i);
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            // Binds one row: the title, size text for files, an icon, a menu button, and a
            // highlight colour when the row matches the playing track. The icon shows the check
            // state in selection mode and placeholder art on folders otherwise. Any exception is
            // logged and the view is returned as far as it got bound.
            try {
                //This method is called when recycling is necessary
                final TrackItem entry = (TrackItem) getItem(i);
                ItemViewHolder holder;

                if (convertView == null) {
                    if (fragment.getActivity() == null)
                        return null;

                    LayoutInflater inflater = (LayoutInflater)
                            fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        convertView = inflater.inflate(R.layout.list_item_layout, viewGroup, false);
                        // create a viewHolder
                        holder = new ItemViewHolder(convertView);

                        // store the holder with the view.
                        convertView.setTag(holder);
                    } else
                        holder = null;
                } else {
                    // get the holder back... much faster than inflate
                    holder = (ItemViewHolder) convertView.getTag();
                }

                if (holder == null || entry == null)
                    return null;

                // A trailing slash is dropped for display, so "Jazz/" shows as "Jazz".
                if (entry.title != null && entry.title.endsWith("/"))
                    holder.title.setText(entry.title.substring(0, entry.title.length() - 1));
                else
                    holder.title.setText(entry.title);
                // Files show durationMs formatted as a file size; folders show no detail.
                if (entry.isLocal == false)
                    holder.detail.setText(ErrorReporter.formatFileSize(entry.durationMs));
                else
                    holder.detail.setText("");

                if (selectionMode) {
                    if (selectedPositions.contains(i))
                        holder.icon.setImageResource(R.drawable.icon_checked);
                    else
                        holder.icon.setImageResource(R.drawable.icon_unchecked);
                } else {
                    if (entry.isLocal) {
                        holder.icon.setImageDrawable(placeholder);

                        // Folders with a non-empty path that has no '$' in it get a thumbnail task
                        // on the executor; the placeholder stays in place meanwhile.
                        if (entry.mimeType.length() > 0) {
                            try {
                                if (!entry.mimeType.contains("$")) {
                                    ThumbnailLoaderTask task = new ThumbnailLoaderTask();
                                    task.load(holder.icon, holder, holder.title.getText().toString(), entry.mimeType, activity);
                                    executor.submit(task);
                                }
                            } catch (Exception ex) {
                                Logger.logError("Exception in getView: " + ex);
                            }
                        }
                    } else {
                        holder.icon.setImageDrawable(null);
                    }
                }

                // A new click listener is set on every bind, so a recycled row's button acts on
                // its current entry.
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.clearPendingWork();
                        if (entry.isLocal == false) {
                            // Showing the popup menu
                            fragment.showFilePopUpMenu(v, entry);
                        } else {
                            fragment.showDirPopUpMenu(v, entry);
                        }
                    }
                });

                // Colours are reset to white on every bind, because a recycled row may still carry
                // the highlight from an earlier entry.
                holder.title.setTextColor(Color.rgb(255,255,255));
                holder.detail.setTextColor(Color.rgb(255,255,255));

                if(service != null) {
                    ESDTrackInfo trackInfo = service.getPlaylist().getCurrentTrackInfo();
                    if (trackInfo != null) {
                        // File rows match the playing file's name directly, while folder rows
                        // match its parent path, so the folder holding the playing track is
                        // highlighted too.
                        String playingPath = trackInfo.getFileName();
                        if (entry.isLocal)
                            playingPath = StorageFileUtils.getParentPath(playingPath);
                        if (playingPath.contentEquals(entry.mimeType)) {
                            int dominantColor = AppUtils.getDominantColour(trackInfo.getTitle(), trackInfo.getAlbum());
                            holder.title.setTextColor(dominantColor);
                            holder.detail.setTextColor(dominantColor);
                        }
                    }
                }

            } catch (Exception ex) {
                Logger.logError("Exception in getView DropboxBrowserFragment!");
            }

            return convertView;
        }

        /**
         * Caches the four child views of a row so that rebinding a recycled view skips the
         * lookups.
         */
        class ItemViewHolder {
            public TextView title;
            ImageView icon;
            TextView detail;
            ImageView menuButton;

            public ItemViewHolder(View view){
                this.title = (TextView) view.findViewById(R.id.itemTitle);
                this.detail = (TextView) view.findViewById(R.id.itemDetail);
                this.icon = (ImageView) view.findViewById(R.id.itemIcon);
                this.menuButton = (ImageView) view.findViewById(R.id.itemMenuButton);
            }
        }


        /**
         * Captures a row's icon, holder, title and path for a thumbnail task that runs later on
         * the executor.
         */
        class ThumbnailLoaderTask implements Runnable {
            // Hold onto a weak reference of the ImageView
            // so that it can be garbage collected.
            private WeakReference<ImageView> iconRef = null;
            private WeakReference<ItemViewHolder> holderRef;
            private String title=null, path=null;
            private WeakReference<Activity> activityRef=null;

            // The method which sets the necessary data
            public void load(ImageView imageView, ItemViewHolder holder, String title_, String path_, Activity activity_) {
                this.iconRef = new WeakReference<>(imageView);

                // the weak reference will release the imageview during garbage collection
                this.holderRef = new WeakReference<>(holder);

                this.title = title_;
                this.path = path_;
                this.activityRef= new WeakReference<>(activity_);
            }

            // This is done on a background thread
            @Override
            public void run() {
                android.os.Process.setThreadPriority(9);

                try {
                    // If the holder is still reachable but now shows a different title, the row
                    // was rebound to another entry and the task stops.
                    if(holderRef.get() != null) {
                        if (title.contentEquals(holderRef.get().title.getText()) == false) {
                            return;
                        }
                    }
                } catch(OutOfMemoryError e) {
                    Logger.logError("OutOfMemoryError");
                }catch (Exception ex) {
                    Progress.logE("exception ImageDownloaderTask Dropbox", ex);
                }
            }
        }
    }

    /**
     * Imports a Dropbox folder tree into the library. The constructor opens a progress window
     * whose cancel sets the flag. run fetches every audio file below folderPath, expands SACD .iso
     * images and .cue sheets into tracks, removes plain entries that cue sheets cover, and passes
     * the rest to addToLibrary.
     */
    public static class DropboxFetchTask implements Runnable {
        final String folderPath;
        final String folderName;
        /**
         * Set from the progress window's cancel callback. run checks it only after the whole
         * recursive fetch returns, so a cancel discards the result rather than stopping the fetch.
         */
        AtomicBoolean canceled = new AtomicBoolean(false);
        Activity activity;
        DropboxModel model;

        DropboxFetchTask(String folderPath_, String folderName_, Activity activity_, DropboxModel model) {
            folderPath = folderPath_;
            folderName = folderName_;
            activity = activity_;
            this.model = model;

            Progress.openProgressWindowWithCancelCallback(activity.getString(R.string.fetching_files), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try
                    {
                        canceled.set(true);

                        Progress.closeProgressWindow();
                        ErrorReporter.showShortToast(activity,activity.getString(R.string.cancelled));
                    }
                    catch(Exception e) {
                        Progress.logE("r1", e);
                    }
                }
            });
            Progress.setProgressIndeterminate(true);
        }

        @Override
        public void run() {
            try {
                ArrayList<TrackItem> entries = new ArrayList<TrackItem>();

                model.getAllAudioFilesRecursively(folderPath, entries);

                Progress.appendVerboseLog("Fetched " + entries.size() + " files from Dropbox");

                if(!canceled.get()) {
                    ArrayList<QueueItem> selection = new ArrayList<QueueItem>();

                    ArrayList<TrackItem> cueEntries = new ArrayList<>();

                    for (TrackItem entry : entries) {
                        // An .iso becomes one queue item per track of the SACD track list, but
                        // only if the decoder accepts the file. Each track gets setModelNr(17) and
                        // the file's title as its ID3 value.
                        if (entry.title.toLowerCase().endsWith(".iso")) {
                            IStreamProvider sp = model.createStreamProvider(model.service, entry.mimeType, "");

                            if (SacdDecoderUtils.canDecodeStatic(entry.title, sp)) {
                                ESDTrackInfoVector tInfoVector = SacdDecoderUtils.getTrackList(entry.mimeType, sp);
                                for(int i = 0; i < tInfoVector.size(); i++) {
                                    tInfoVector.get(i).setModelNr(17);
                                    tInfoVector.get(i).setID3(entry.title);
                                    // A non-empty artist field becomes the art URL with a
                                    // "dropbox/" prefix; the same rule is applied in the cue and
                                    // plain branches.
                                    if (entry.artist.length() > 0)
                                        tInfoVector.get(i).setArtURL("dropbox/" + entry.artist);
                                    selection.add(new QueueItem(tInfoVector.get(i), model));
                                }
                            }
                        } else if (entry.title.toLowerCase().endsWith(".cue")) {
                            ArrayList<ESDTrackInfo> ESDTrackInfos = new ArrayList<>();
                            // cueEntries accumulates across all cue sheets and is what the removal
                            // loop below compares the queue items against.
                            model.handleCueFile(entry, entries, ESDTrackInfos, cueEntries);

                            for(int j=0; j<ESDTrackInfos.size(); j++) {
                                if (entry.artist.length() > 0)
                                    ESDTrackInfos.get(j).setArtURL("dropbox/" + entry.artist);
                                selection.add(new QueueItem(ESDTrackInfos.get(j), model));
                            }
                        } else {
                            ESDTrackInfo trackInfo = model.createTrackInfo(entry);
                            if (entry.artist.length() > 0)
                                trackInfo.setArtURL("dropbox/" + entry.artist);
                            selection.add(new QueueItem(trackInfo, model));
                        }
                    }

                    // Remove plain entries for files that are referenced by a cue sheet
                    for(int i=0; i<cueEntries.size(); i++) {
                        // For each cue-covered file, only the first queue item with the same file
                        // name and a zero CD-frame duration is removed. For album.cue over
                        // album.flac, the plain album.flac item with 0 frames goes, while cue
                        // tracks with non-zero durations stay.
                        for (int j = 0; j < selection.size(); j++) {
                            if (selection.get(j).trackInfo.getFileName().contentEquals(cueEntries.get(i).mimeType)) {
                                if (selection.get(j).trackInfo.getDurationCDFrames() == 0) {
                                    selection.remove(j);
                                    break;
                                }
                            }
                        }
                    }

                    // The progress window closes before the library import, which then runs on
                    // this worker thread.
                    Progress.closeProgressWindow();

                    LibraryDatabase library = model.service.library;
                    // Without a library on the service, the fetched items are dropped.
                    if (library != null)
                        library.addToLibrary(selection, model, false, folderPath, folderName, "", "");
                }
                else
                    Logger.logVerbose("Was canceled");
            } catch (Exception ex) {
                // Any failure closes the progress window and shows the exception in a dialog.
                Progress.closeProgressWindow();
                ErrorReporter.showExceptionDialog(activity, "", ex, true);
            }
        }
    }
}
