/*
 * Lets the user browse a WebDAV server folder by folder, using a Sardine client built from the
 * fragment arguments, and send folders or media files to the playback service's queue or to
 * playlists. Each navigation runs a BrowseTask off the UI thread, which lists the folder through
 * fillList; fillList then swaps the shared items list on the UI thread and refreshes
 * WebDavListAdapter. The static currentPath and scrollPositions carry the open folder and
 * per-folder scroll rows across fragment instances. The saved network-share entry at lastUsedShare
 * remembers the folder of the last opened file. Long-press selection, recursive folder collection,
 * searching and the per-row popup menus all read the same items list and davClient.
 */
package com.talridex.usbaudioplayershared;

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
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

import java.math.BigInteger;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

public class WebDavBrowserFragment extends ServiceFragment implements PlaybackEventListener
{
    /**
     * Static, so the open folder survives recreating the fragment and is shared with any other
     * instance, including the search subclass. onViewCreated resets it to address when it is null,
     * empty or not under address.
     */
    protected static String currentPath;
    /**
     * Maps a folder path to the first visible list row when the user left it. fillList looks up
     * the new currentPath here and jumps back to that row, or scrolls to the top when the path has
     * no entry.
     */
    static HashMap<String,Integer> scrollPositions = new HashMap<>();


    /**
     * Single-thread executor that the row click listener shuts down and replaces on every click,
     * dropping anything still queued on it.
     */
    private ExecutorService executor;
    private WebDavListAdapter adapter;
    private ListView listView;
    protected View webDavBrowserView;
    protected TextView pathView;
    /**
     * Indexes into items picked during the contextual action mode. onDestroyActionMode empties it,
     * and onActionItemClicked skips any index no longer inside items.
     */
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * True only between onCreateActionMode and onDestroyActionMode. While it is set, row clicks
     * toggle selection instead of browsing, and rows show check icons instead of folder icons.
     */
    boolean selectionMode = false;

    /**
     * Server root taken from the fragment arguments; listed paths are joined onto it, and reaching
     * it again while going up leaves the fragment. onViewCreated stops early if it is null or
     * empty.
     */
    String address = "";
    String username = "";
    String password = "";
    /**
     * Index into the list returned by SambaShareProvider.loadNetworkShares, or -1 when there is
     * none. It selects which saved entry gets its sharePath updated or cleared.
     */
    int lastUsedShare = -1;
    /**
     * When true, onCreateView builds the client through createClient with digest authentication;
     * otherwise the credentials are set on a default client.
     */
    boolean digest = false;
    /**
     * Backing list for the adapter: folders first, then files. It is replaced only on the UI
     * thread, in fillList's posted runnable and the search task's onPostExecute, and
     * selectedPositions index into it.
     */
    List<TrackItem> items = new ArrayList<>();

    /**
     * Created in onCreateView from the arguments. Listings, existence checks and the folder
     * actions handed to the service all go through it, so it must exist before any BrowseTask
     * runs.
     */
    com.thegrizzlylabs.sardineandroid.Sardine davClient = null;

    /**
     * Drives the multi-select mode started by a long press. Selection state lives in selectionMode
     * and selectedPositions, and each callback redraws the adapter so the check icons follow it.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            selectionMode = true;
            // The mode's own inflater builds the contextual menu from MenuIds.actionModeMenu;
            // returning true lets the mode start.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(MenuIds.actionModeMenu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after b(ActionMode, Menu),
        // but may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // make up icon action bar background the same color as the current album art
            if (getActivity() == null)
                return false;

            // Tints the parent of the action-mode close button with the dominant colour of the
            // current track's cached album art. The lookup is posted with a 1 ms delay, so it runs
            // on a later pass of the main loop rather than inside this callback. If neither the
            // platform id nor ResourceIds.resourceIdG finds the view, or there is no track, cache
            // or palette, nothing changes.
            final ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
            decor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int resId = getResources().getIdentifier("action_mode_close_button", "id", "android");
                    View actionModeView = decor.findViewById(resId);
                    if (actionModeView == null)
                        actionModeView = decor.findViewById(ResourceIds.resourceIdG);
                    if (actionModeView != null && service.getPlaylist()!=null && service.getPlaylist().getCurrentTrackInfo()!=null) {
                        ESDTrackInfo currentTrack = service.getPlaylist().getCurrentTrackInfo();
                        OneImageCache albumArtCache = AppUtils.findDefaultCache(
                                currentTrack.getTitle(),
                                currentTrack.getAlbum());
                        if (albumArtCache != null) {
                            androidx.palette.graphics.Palette palette = albumArtCache.getPalette();
                            if (palette != null) {
                                ((View) actionModeView.getParent()).setBackgroundColor(palette.getDominantColor(Color.BLACK));
                            }
                        }
                    }
                }
            }, 1);

            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            // Kept final so the asynchronous folder callback below can still tell which of the two
            // queueing actions started it.
            final int itemId = item.getItemId();
            // Selects every row by filling selectedPositions with 0 to items.size()-1. It returns
            // without finishing the mode, so the user can keep adjusting the selection.
            if (item.getItemId() == ResourceIds.resourceIdY) {
                selectedPositions.clear();
                for (int i = 0; i < items.size(); i++) {
                    selectedPositions.add(i);
                }
                adapter.notifyDataSetChanged();
                return true;
            }
            else if (item.getItemId() == ResourceIds.resourceIdLowerJ || item.getItemId() == ResourceIds.resourceIdK) {
                // Selected folders are gathered as paths for recursive collection. Selected files
                // become queue items at once, using the track info they already carry.
                final ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<>();
                final ArrayList<String> paths = new ArrayList<>();

                // Sorting makes the queued order follow the on-screen order rather than the tap
                // order; taps on rows 5, 2 and 3 give 2, 3, 5.
                Collections.sort(selectedPositions);
                for (Integer selectedPos : selectedPositions) {
                    // Indexes outside the current items list are skipped rather than throwing.
                    if (selectedPos >= 0 && selectedPos < items.size()) {
                        // isLocal marks a directory row, whose mimeType holds its full path.
                        if (items.get(selectedPos).isLocal)
                            paths.add(items.get(selectedPos).mimeType);
                        else
                            queueItems.add(new MediaQueue.QueueItem(items.get(selectedPos).trackInfo, service.getBrowseService(13)));
                    }
                }

                // For this action the queue is cleared before anything is inserted, so the new
                // batch replaces it.
                if (itemId == ResourceIds.resourceIdK)
                    service.clearAndSaveQueue(false);

                // When folders are selected, everything waits for FetchFolderContentsTask, and the
                // files chosen directly are appended after all folder tracks. One folder with 10
                // tracks plus 2 chosen files yields 12 items, with the 2 files last.
                if (paths.size()>0)
                {
                    new FetchFolderContentsTask(paths,
                            new ResultCallback<MediaQueue.QueueItem>() {
                                @Override
                                public void onResult(ArrayList<MediaQueue.QueueItem> items) {
                                    // A null list means the collection failed, and nothing is
                                    // queued. service is checked again because this runs on the UI
                                    // thread only after the background task ends.
                                    if (items!=null && service != null) {
                                        items.addAll(queueItems);
                                        if (items.size() > 0) {
                                            if (itemId == ResourceIds.resourceIdK) {
                                                // Inserting at 0 puts the batch at the front of the
                                                // queue that was just cleared.
                                                service.insertToQueue(items, 0);
                                            } else {
                                                // The other action offers the batch to a playlist
                                                // instead of inserting it into the queue.
                                                PlayListStorage.askToAddToPlayList(getActivity(), items, service.getServiceRef().get(), true);
                                            }
                                        }
                                    }
                                }
                            },
                            service.getServiceRef().get()
                    ).execute();
                }
                else if (queueItems.size()>0)
                {
                    if (itemId == ResourceIds.resourceIdK)
                        service.insertToQueue(queueItems, 0);
                    else
                        PlayListStorage.askToAddToPlayList(getActivity(), queueItems, service.getServiceRef().get(), true);
                }
            }

            // Action picked, so close the action mode
            mode.finish();
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode drops every selection and redraws, so rows return to folder icons.
            selectionMode = false;
            selectedPositions.clear();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds an OkHttp client that answers digest challenges with the given credentials. The
     * caching decorator and the interceptor share one authCache map, so once a host has been
     * authenticated, later requests can reuse the stored authenticator without waiting for another
     * challenge.
     */
    public static OkHttpClient createClient(String username, String password){
        com.burgstaller.okhttp.digest.DigestAuthenticator credentialsProvider = new com.burgstaller.okhttp.digest.DigestAuthenticator(new com.burgstaller.okhttp.digest.Credentials(
                username,
                password
        ));
        ConcurrentHashMap<String, com.burgstaller.okhttp.digest.CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        return new OkHttpClient.Builder()
                .authenticator(new com.burgstaller.okhttp.CachingAuthenticatorDecorator(credentialsProvider, authCache))
                .addInterceptor(new com.burgstaller.okhttp.AuthenticationCacheInterceptor(authCache))
                .build();
    }

    /**
     * Tells whether pathA ends with pathB, ignoring one trailing slash on each; it is used to skip
     * the listing's own entry for the folder being listed. "music/rock/" against "rock" fails at
     * first, but after trimming, "music/rock" ends with "rock" and the result is true. A null
     * argument throws inside the try and yields false after logging.
     */
    static boolean pathEndsWith(String pathA, String pathB)
    {
        try {
            if (pathA.endsWith(pathB))
                return true;
            else {
                if (pathA.endsWith("/"))
                    pathA = pathA.substring(0, pathA.length() - 1);
                if (pathB.endsWith("/"))
                    pathB = pathB.substring(0, pathB.length() - 1);

                if (pathA.endsWith(pathB))
                    return true;
            }
        } catch (Exception e) {
            Progress.logE("endsWithSpecial"+pathA+", " +pathB, e);
        }
        return false;

    }

    /**
     * Runs on the BrowseTask worker thread. It lists folderPath through davClient, builds folder
     * rows and then file rows, and hands the combined list to the UI thread. A null folderPath
     * skips the fetch and shows an empty list. Network and library failures are caught and
     * reported here, so the caller returns normally even when nothing loaded.
     */
    private void fillList(String folderPath) {
        try {
            // Do the actual fetch
            List<com.thegrizzlylabs.sardineandroid.DavResource> resources;
            List<TrackItem> folderItems = new ArrayList<>();
            List<TrackItem> fileItems = new ArrayList<>();

            if (folderPath != null) {
                // A depth-one WebDAV listing includes the requested collection itself; the
                // pathEndsWith test below drops that entry.
                resources = davClient.list(folderPath);

                for (com.thegrizzlylabs.sardineandroid.DavResource resource : resources) {
                    if (resource == null)
                    {
                        Progress.appendLog("Resource is null!");
                        continue;
                    }
                    // Only directories other than the listed folder, and with a non-empty name,
                    // become rows. A missing modification date falls back to the current time.
                    if (resource.isDirectory() && !pathEndsWith(folderPath, resource.getPath())) {
                        Date date = resource.getModified();
                        if (resource.getName() != null && !resource.getName().isEmpty())
                            folderItems.add(new TrackItem(resource.getName(), "", date != null ? date : new Date(), true, joinPath(address, resource.getPath()), null, 0));
                    }
                }

                // Folders are ordered by title ignoring case, so "beta" sorts before "Gamma".
                Collections.sort(folderItems, new Comparator<TrackItem>() {
                    @Override
                    public int compare(TrackItem x, TrackItem y) {
                        return x.title.compareToIgnoreCase(y.title);
                    }

                });

                // A second pass over the same listing keeps only non-directories that
                // MediaFileFilter2 accepts. Each gets a fresh track info whose file name is the
                // full joined path and whose title is the bare name.
                for (com.thegrizzlylabs.sardineandroid.DavResource resource : resources) {
                    if (!resource.isDirectory() && MediaFileFilter2.isMediaFile(resource.getName())) {
                        Date date = resource.getModified();
                        ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                        // When getNewESDTrackInfo returns null, the file is left out of the
                        // listing.
                        if (trackInfo != null) {
                            trackInfo.setFileName(joinPath(address, resource.getPath()));
                            trackInfo.setTitle(resource.getName());

                            fileItems.add(new TrackItem(resource.getName(), ErrorReporter.formatFileSize(resource.getContentLength()), date != null ? date : new Date(), false, joinPath(address,resource.getPath()), trackInfo, resource.getContentLength()));
                        }
                    }
                }

                // Files use FileBrowserFragment's comparator and are then appended after the
                // folders, so every directory row precedes every file row.
                Collections.sort(fileItems, new FileBrowserFragment.FileNameComparator(false));

                folderItems.addAll(fileItems);
            }

            // A detached fragment has no activity to post to, so the listing is dropped.
            if (getActivity() == null)
                return;

            // The adapter reads items on the UI thread, so the list is swapped only inside this
            // runnable.
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // restore the scroll position that was saved when this folder was left
                                if (scrollPositions.containsKey(currentPath)) {
                                    // The saved row is applied in a posted runnable, so it lands
                                    // after the adapter has been told about the new data further
                                    // down this runnable.
                                    final Integer scrollPos = scrollPositions.get(currentPath);
                                    listView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listView.setSelection(scrollPos);
                                        }
                                    });
                                } else
                                    listView.smoothScrollToPosition(0);

                                // Clear items list
                                items.clear();

                                // Add items to list
                                items.addAll(folderItems);

                                // Notify the adapter that the data has changed
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Logger.logError("Exception in fill " + e.toString());
                            }
                        }

                    }

            );
        }
        catch(OutOfMemoryError e)
        {
            // Running out of memory while listing shows a short toast. The handlers below show
            // dialogs for timeouts, refused connections, Sardine request failures and anything
            // else, in that order of specificity.
            Progress.appendLog("OutOfMemoryError in WebDAV fill");
            ErrorReporter.showShortToast(getActivity(), "Out of memory browsing files!");
        }
        catch(SocketTimeoutException e)
        {
            Progress.appendLog("SocketTimeoutException WebDav " + e);
            ErrorReporter.showErrorDialog(getActivity(), "Timed out! "+e);
        }
        catch(ConnectException e)
        {
            Progress.appendLog("java.net.ConnectException WebDav " + e);
            ErrorReporter.showErrorDialog(getActivity(), "Failed to connect to server!\n"+e.getMessage());
        }
        catch(com.thegrizzlylabs.sardineandroid.impl.SardineException e)
        {
            Progress.appendLog("SardineException WebDav " + e);
            ErrorReporter.showErrorDialog(getActivity(), "Failed to retrieve data! "+e.getMessage());
        }
        catch(Exception e)
        {
            ErrorReporter.showErrorDialog(getActivity(), e.getMessage());
        }
    }

    /**
     * Joins a server base and a path from a listing without doubling the part they share. Starting
     * at index 15, it tries each suffix of base, longest first; if end starts with that suffix, it
     * keeps base up to it and appends end. A base whose tail past index 15 is "/dav", joined with
     * "/dav/a.flac", therefore contains "/dav" once. Otherwise exactly one slash is placed between
     * them: "root" and "a.flac" give "root/a.flac".
     */
    static String joinPath(String base, String end)
    {
        for (int i=15; i<base.length(); i++) {
            if (end.startsWith(base.substring(i))) {
                return base.substring(0, i) + end;
            }
        }

        if (!base.endsWith("/") && !end.startsWith("/"))
            return base+"/"+end;
        else
            return base+end;
    }

    /**
     * Strips one trailing slash, then cuts at the last slash if it lies past index 0: "a/b/c/"
     * becomes "a/b". A path with no slash, or whose only slash is at index 0 such as "/x", comes
     * back unchanged apart from the trailing slash; upOneLevel treats that as having no parent.
     */
    static String parentPath(String current)
    {
        if (current.endsWith("/"))
            current = current.substring(0, current.length()-1);

        int lastSlash = current.lastIndexOf("/");
        if (lastSlash>0)
        {
            current = current.substring(0, lastSlash);
        }
        return current;
    }

    /**
     * Handles back navigation. At the server root it leaves through goBack; otherwise it saves the
     * current scroll row and browses to the parent. When parentPath returns the same path, there
     * is nowhere to go and nothing happens.
     */
    private void upOneLevel() {
        try {

            try {
                if (currentPath == null)
                    return;
                if (currentPath.contentEquals(address)) {
                    // go back to Network Selection Fragment
                    goBack();
                } else {

                    // The row is saved here because the browse below is started with saveScroll
                    // false.
                    scrollPositions.put(currentPath, listView.getFirstVisiblePosition());
                    String path = parentPath(currentPath);
                    if (!path.contentEquals(currentPath))
                        browseTo(new TrackItem(path, "", new Date(), true, path, null, 0), false);
                }
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(getActivity(), "in upOneLevel WebDAV", e, true);
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in Samba upOneLevel " + e);
        }
    }

    /**
     * Clears the remembered sharePath of the last used share so the next visit starts at the
     * server root, then pops this fragment off the back stack. The pop happens even if updating
     * the share list fails.
     */
    private void goBack()
    {
        try {
            if (lastUsedShare >= 0) {
                ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(getActivity());
                if (shares != null && shares.size() > 0) {
                    // reset main share path
                    shares.get(lastUsedShare).sharePath = "";

                    SambaShareProvider.saveNetworkShares(shares, getActivity());
                }
            }
        } catch (Exception e) {
                Progress.logE("backToNetworkSelection WebDAV", e);
            }
        // pop this fragment off the manager
        if (getActivity() != null)
            getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Starts a BrowseTask on the shared thread pool. saveScroll asks it to record the current
     * folder's first visible row before leaving. A null item is ignored.
     */
    private void browseTo(TrackItem item, boolean saveScroll)
    {
        if (item == null)
            return;
        try {
            new BrowseTask(item, saveScroll).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in browseTo WebDAVFileBrowserFragment", e, true);
        }
    }

    /**
     * Always consumes the back press; upOneLevel decides whether to go up a folder or leave.
     */
    public boolean onBackPressed() {
        upOneLevel();

        return true;
    }


    /**
     * Called before navigation and from onDestroy. This fragment holds nothing cancellable of its
     * own, so the body is empty.
     */
    void cancelTasks() {
        // nothing to cancel here
    }

    /**
     * Opens a row off the UI thread. For a directory it lists the folder and updates currentPath.
     * For a file it records the file's folder on the saved share and asks the service to add it,
     * passing the current listing. onPostExecute then shows currentPath in the path bar.
     */
    private class BrowseTask extends AsyncTask<Void, Void, Boolean> {
        TrackItem item;
        boolean saveScroll;

        BrowseTask(TrackItem item, boolean saveScroll)
        {
            this.item = item;
            this.saveScroll = saveScroll;
        }

        @Override
        protected void onPreExecute() {
            // doInBackground closes this spinner on its normal paths once the listing or the
            // queueing is done.
            Progress.openSpinningProgressWindow("Reading...");
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                // On Android a negative value means a higher priority than the default of 0.
                android.os.Process.setThreadPriority(-1);

                if (item.isLocal) {
                    // If the requested folder no longer exists on the server, browsing falls back
                    // to the root address instead of failing.
                    if (!davClient.exists(item.mimeType)) {
                        Progress.appendErrorLog("WebDAV directory " +currentPath+ " did not exist, resetting to "+ address);
                        currentPath = address;
                        // overwrite current item
                        item = new TrackItem(currentPath, "", new Date(), true, currentPath, null, 0);
                    }

                    // Records the row of the folder being left, keyed by the old currentPath,
                    // before currentPath is overwritten below.
                    if (saveScroll)
                    {
                        try {
                            scrollPositions.put(currentPath, listView.getFirstVisiblePosition());
                        } catch (Exception e) {
                            Progress.logE("BrowseTask WebDAV", e);
                        }
                    }

                    // currentPath is set before fillList so that fillList's UI runnable restores
                    // the scroll row for the new folder.
                    currentPath = item.mimeType;
                    fillList(currentPath);
                    Progress.closeProgressWindow();
                }
                else {
                    // A file row: mimeType holds its full path, and parentPath gives its folder.
                    String newPath = item.mimeType;
                    String parentPath = parentPath(newPath);
                    // Storing the folder on the saved share lets a later visit reopen it. This is
                    // skipped when there is no share index or the path has no parent.
                    if (parentPath.length()>0 && lastUsedShare >= 0) {
                        // get whole path from list of network shares
                        ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(getActivity());
                        if (shares != null && shares.size() > 0 && lastUsedShare < shares.size()) {
                            // save main share path
                            shares.get(lastUsedShare).sharePath = parentPath;

                            SambaShareProvider.saveNetworkShares(shares, getActivity());
                        }
                    }

                    // add an item to the service
                    try {
                        if (service != null) {
                            Progress.closeProgressWindow();

                            // The search subclass sends only the chosen result, while the plain
                            // browser passes the whole current listing along with the chosen path.
                            if (WebDavBrowserFragment.this instanceof WebDavSearchFragment) {
                                ArrayList<TrackItem> searchItems = new ArrayList<>();
                                searchItems.add(item);
                                service.addItemsFromServer(parentPath, newPath, searchItems);
                            } else
                                service.addItemsFromServer(parentPath, newPath, items);
                        }
                        else
                            Progress.closeProgressWindow();
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(getActivity(), "Exception in browseTo WebDAVFileBrowserFragment", e, true);
                        Progress.closeProgressWindow();
                    }
                }

                // Both branches report success even when fillList caught and reported its own
                // error.
                return true;
            } catch (Exception e) {
                Progress.logE("WebDAV BrowseTask", e);
                if (getActivity() != null) {
                    ErrorReporter.showTextBlock(getActivity(), getString(StringResources.stringLowY2), e.getMessage());
                    Progress.closeProgressWindow();
                }
            }
            catch(OutOfMemoryError e)
            {
                ErrorReporter.showTextBlock(getActivity(), getString(StringResources.stringCapQ0), getString(StringResources.stringLowF3));
            }
            // Reached only after one of the catches above.
            Logger.logError("browseTo WebDAV NOT ok");
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                // The path bar shows whatever currentPath now holds, including the root when a
                // missing folder was reset.
                pathView.setText(currentPath);
            } catch (Exception e) {
                Progress.logE("onPostExecute BrowserTask WebDAV", e);
            }
        }

    }

    // implement a Comparator for sorting our file list
    public static final class TrackFileNameComparator implements Comparator<ESDTrackInfo> {
        /**
         * Shared by all instances. A value of 2 lets up to three numeric runs decide the order;
         * any other value of at least 1 lets only one decide.
         */
        static int sortMode = 1; // below 1: plain case-insensitive name order, otherwise natural order
        /**
         * When set, tracks are ordered by disc and track number instead of by file name.
         */
        boolean byTrackNumber = false;

        public TrackFileNameComparator(boolean byTrackNumber) {
            this.byTrackNumber = byTrackNumber;
        }

        /**
         * Splits a name at every boundary between a digit and a non-digit, so "cd2track10.flac"
         * becomes "cd", "2", "track", "10", ".flac".
         */
        private static final Pattern splitPattern = Pattern
                .compile("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

        /**
         * Null sorts before any track, and two nulls are equal.
         */
        @Override
        public final int compare(ESDTrackInfo a, ESDTrackInfo b) {
            try {
                if (a == null || b == null) {
                    if (a == null) {
                        if (b == null)
                            return 0;
                        else
                            return -1;
                    }
                    else
                        return 1;
                }

                if (byTrackNumber)
                {
                    // The disc difference is weighted by 10000 so it outweighs the track
                    // difference. Disc 1 track 12 against disc 2 track 1 gives (12 - 1) + (1 - 2)
                    // * 10000 = -9989, so disc 1 comes first. The weighting holds only while track
                    // numbers differ by less than 10000.
                    return a.getTrackNr() - b.getTrackNr() + (a.getDiscNr() - b.getDiscNr()) * 10000;
                }
                else {
                    if (sortMode < 1) {
                        return a.getFileName().compareToIgnoreCase(b.getFileName());
                    } else {
                        // maximum number of numeric parts that are compared
                        int stepSize = 1;
                        if (sortMode == 2)
                            stepSize = 3;

                        String string1 = a.getFileName();
                        String string2 = b.getFileName();

                        string1 = StorageFileUtils.getNameFromPath(string1);
                        string2 = StorageFileUtils.getNameFromPath(string2);

                        // Names are compared part by part after the path is stripped. Two digit
                        // parts are compared as BigInteger, so long runs cannot overflow and "9"
                        // sorts before "10". Plain string order breaks ties such as "01" against
                        // "1".
                        String[] stringParts1 = splitPattern.split(string1);
                        String[] stringParts2 = splitPattern.split(string2);

                        int minLength = Math.min(stringParts1.length, stringParts2.length);
                        int nrDigits = 0;

                        // The loop stops after stepSize numeric comparisons even if later parts
                        // differ. With one step, "a1b" and "a1c" have equal numeric parts "1", so
                        // the loop ends and the equal part counts give 0.
                        for (int i = 0; i < minLength && nrDigits < stepSize; i++) {
                            int abit = 0;
                            char char1 = stringParts1[i].charAt(0);
                            char char2 = stringParts2[i].charAt(0);
                            if ((char1 >= '0' && char1 <= '9') && (char2 >= '0' && char2 <= '9')) {
                                BigInteger int1 = new BigInteger(stringParts1[i]);
                                BigInteger int2 = new BigInteger(stringParts2[i]);
                                abit = int1.compareTo(int2);
                                nrDigits++;
                            }
                            if (abit == 0)
                                abit = stringParts1[i].compareTo(stringParts2[i]);

                            if (abit != 0) {
                                return abit;
                            }
                        }
                        // When every compared part matches, the name with fewer parts sorts first.
                        return stringParts1.length - stringParts2.length;
                    }
                }
            } catch (Exception e) {
                // Any failure, such as an empty name whose first part has no character, falls back
                // to comparing full file names ignoring case, or to 0 if either name is null.
                Progress.appendErrorLog("Exception in ESDTrackInfoLastFileNamePartComparator FBF " + e+", l = " + a.getFileName() + ", r = " + b.getFileName());
                if (a.getFileName() == null || b.getFileName() == null)
                    return 0;
                else
                    return a.getFileName().compareToIgnoreCase(b.getFileName());
            }
        }
    }


    /**
     * Gathers every media file below a list of folders into queue items on a background thread. It
     * passes the list, or null on failure, to the callback on the UI thread.
     */
    public class FetchFolderContentsTask extends AsyncTask<Void, Integer, ArrayList<MediaQueue.QueueItem>> {
        ArrayList<String> paths;
        ResultCallback<MediaQueue.QueueItem> callback;
        /**
         * Playback service supplied by the caller; inside this task it shadows the fragment's own
         * service field.
         */
        MediaPlaybackService service;

        /**
         * Collects the audio files below the given folders.
         *
         * @param paths Folders to collect from
         */
        public FetchFolderContentsTask(ArrayList<String> paths, ResultCallback<MediaQueue.QueueItem> callback, MediaPlaybackService service) {
            this.paths = paths;
            this.callback = callback;
            this.service = service;
        }


        @Override
        protected void onPreExecute() {
            System.gc();
            Progress.openProgressWindow("Adding songs");
        }

        /**
         * Walks the tree depth first. Subfolders are collected as they appear in the listing, and
         * this folder's own files are sorted and appended only after the loop; for folder A
         * holding file x and subfolder B holding file y, the result is y then x. An error in one
         * folder is logged, and only that folder's unadded files and later subfolders are lost.
         */
        void collectTracks(String path,  ArrayList<MediaQueue.QueueItem> items)
        {
            try {
                List<com.thegrizzlylabs.sardineandroid.DavResource> contents = davClient.list(path);

                if (contents == null)
                    return;

                ArrayList<ESDTrackInfo> tracks = new ArrayList<ESDTrackInfo>();
                for(int i=0; i<contents.size(); i++)
                {
                    if (!contents.get(i).isDirectory()) {
                        if (MediaFileFilter2.isMediaFile(contents.get(i).getName())) {
                            ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                            if (trackInfo != null) {
                                trackInfo.setFileName(joinPath(address, contents.get(i).getPath()));
                                trackInfo.setTitle(contents.get(i).getName());
                                tracks.add(trackInfo);
                            }
                        }
                    }
                    else if (contents.get(i).isDirectory() && !pathEndsWith(path, contents.get(i).getPath())) {
                        // Subfolder paths are built from the parent path and the entry name, not
                        // from the entry's server path.
                        String newPath = path + "/" + contents.get(i).getName();
                        collectTracks(newPath, items);
                    }
                }

                // Files are sorted by file name with natural number handling from
                // TrackFileNameComparator.
                Collections.sort(tracks, new TrackFileNameComparator(false));

                for(ESDTrackInfo track : tracks)
                {
                    items.add(new MediaQueue.QueueItem(track, service.getBrowseService(13)));
                }
            } catch (Exception e) {
                Logger.logError("Exception in search WebDAV addAudioFiles " + e.toString());
            }

        }

        /**
         * Do the work in the background
         */
        @Override
        protected ArrayList<MediaQueue.QueueItem> doInBackground(Void... args) {
            // Each requested path is walked in the order given, and all of them append into one
            // result list.
            try {
                ArrayList<MediaQueue.QueueItem> result = new ArrayList<>();

                for (String path : paths) {
                    collectTracks(path, result);
                }
                return result;
            }
            catch(OutOfMemoryError e)
            {
                Progress.appendLog("OutOfMemoryError in WebDAV FetchFolderContentsTask");
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Out of memory adding songs!");
            }
            catch(Exception e)
            {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background WebDAVFetchFolderContentsTask", e, true);
            }
            // Returns null after an out-of-memory or other error, so the callback can tell failure
            // from an empty result.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Progress.updateProgressValue(progress[0]);
        }

        // Called when done
        @Override
        protected void onPostExecute(final ArrayList<MediaQueue.QueueItem> fileList) {
            try {
                Progress.closeProgressWindow();

                // The callback runs even when fileList is null, so every callback must check for
                // it.
                callback.onResult(fileList);
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post WebDAVFetchFolderContentsTask", e, true);
            }
        }
    }

    /**
     * Redraws rows so the highlight follows the newly playing track.
     */
    @Override
    protected void onMetaChanged() {
        if (adapter!=null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Opens the search fragment with the connection settings this browser was given, so the search
     * fragment can build its own client.
     */
    @Override
    public void onSearchButton() {
        // Create new fragment and transaction
        Fragment newFragment = new WebDavSearchFragment();
        ScreenSlidePagerActivity m_activity = ScreenSlidePagerActivity.m_activity;
        if (m_activity == null)
        {
            Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
            return;
        }

        Bundle bundle = new Bundle();
        if (address != null) {
            bundle.putString("address", address);
            bundle.putString("username", username);
            bundle.putString("password", password);
            bundle.putInt("lastusednetworkshare", lastUsedShare);
            bundle.putBoolean("digest", digest);
        }

        newFragment.setArguments(bundle);
        m_activity.showFragment(newFragment, "WebDAVFileBrowserSearchFragment", null, null, true);
    }

    /**
     * Leaves the browser the same way as going up from the root, clearing the saved share path.
     */
    @Override
    public void onHomeButton() {
        goBack();
    }

    @Override
    public void onSettingsButton() {
        ScreenSlidePagerActivity.m_activity.openSettings();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
        // Each fragment gets its own single-thread executor; the row click listener replaces it on
        // every click.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A hidden fragment leaves the menu alone, so only the visible one replaces it with the
        // browse menu.
        if (!isVisible()) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        menu.clear();

        inflater.inflate(MenuIds.browseMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (webDavBrowserView!=null)
        {
            // A view kept from an earlier onCreateView is reused. It must be detached from its old
            // parent before being returned, because Android rejects adding a view that already has
            // a parent.
            ViewGroup parent = (ViewGroup) webDavBrowserView.getParent();
            if (parent != null) {
                parent.removeView(webDavBrowserView);
            }
        }
        else {
            webDavBrowserView = inflater.inflate(LayoutIds2.browserLayout,
                    container, false);
        }


        // The arguments carry the connection settings; without them no client is built and the
        // service is not bound.
        if (getArguments()!=null) {
            Bundle bundle = getArguments();
            address = bundle.getString("address");
            username = bundle.getString("username");
            password = bundle.getString("password");
            // A missing key yields 0 here, not the field's initial -1.
            lastUsedShare = bundle.getInt("lastusednetworkshare");
            digest = bundle.getBoolean("digest");

            // Digest mode wraps the OkHttp client from createClient; otherwise the default Sardine
            // client gets the credentials through setCredentials.
            if (digest)
                davClient = new com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine(WebDavBrowserFragment.createClient(username, password));
            else {
                davClient = new com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine();
                davClient.setCredentials(username, password);
            }

            bindToService();
        }

        return webDavBrowserView;
    }

    /**
     * Turns off the activity's indeterminate progress indicator, which WebDavSearchTask turns on.
     */
    @Override
    public void onDestroy() {
        cancelTasks();

        if (getActivity()!=null) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The single handled id navigates up; other ids return false so the activity can
            // handle them.
            if (item.getItemId() == ResourceIds.resourceIdLowerN0) {
                upOneLevel();
                return true;
            }
        }
        catch (Exception e)
        {
            Progress.logE("onOptionsItemSelected FTPFileBrowser", e);
        }
        return false;
    }

    @Override
    public void onResume() {
        // Sets the action bar title each time the fragment comes back to the foreground.
        super.onResume();

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(StringResources.stringCapF5);
        }
    }


    /**
     * An adapter for our file and directory list
     */
    private class WebDavListAdapter extends BaseAdapter {
        private Activity activity;
        private WebDavBrowserFragment owner;
        private int iconWidth;
        private int iconHeight;
        /**
         * Decoded once in the constructor and shared by every folder row, with filtering and
         * dithering turned off.
         */
        private final BitmapDrawable folderIcon;

        /**
         * Constructor
         *
         * @param activity       The activity
         */
        WebDavListAdapter(Activity activity, WebDavBrowserFragment owner) {
            // owner supplies the items list, the selection state and the popup menus.
            this.owner = owner;
            this.activity = activity;

            // preload the folder icon
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.folderIcon);
            iconWidth = bitmap.getWidth();
            iconHeight = bitmap.getHeight();
            folderIcon = new BitmapDrawable(activity.getResources(), bitmap);
            folderIcon.setFilterBitmap(false);
            folderIcon.setDither(false);
        }

        @Override
        public int getCount() {
            // Reads the owner's list live, so the count changes as soon as items is altered, even
            // before notifyDataSetChanged.
            return owner.items.size();
        }

        /**
         * Return an item from the list by position
         *
         * @param position Item number
         */
        @Override
        public Object getItem(int position) {
            // A position at or past the end returns null after logging.
            if (position < owner.items.size())
                return owner.items.get(position);
            else {
                Logger.logError("Strange: getItem with pos out of range! position = " + position);
                return null;
            }
        }

        /**
         * Return the item a list by position number
         *
         * @param position The list position
         */
        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable across refreshes.
            return position;
        }

            /**
         * Create a view for the item.
         *
         * @param position    Item number
         * @param convertView The view to use
         * @param parent      The parent
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds or reuses a row. It shows the name without a trailing slash and the path as
            // detail, picks an icon by selection state or row kind, binds the menu button to this
            // row's item, and highlights the row when it matches what is playing. Any exception is
            // logged, and the view is returned as far as it got.
            try {
                ItemViewHolder holder = null;
                TrackItem item = (TrackItem) getItem(position);

                // First see if there is a convertView that we can re-use
                if (convertView == null) {
                    if (owner.getActivity() != null) {
                        // there is no such view yet, so create a holder for this view
                        LayoutInflater inflater = (LayoutInflater) owner.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (inflater != null)
                        {
                            convertView = inflater.inflate(LayoutIds2.listItemLayout, null);

                            // create a class containing the different views
                            holder = new ItemViewHolder(convertView);

                            // use the setTag method on the convertView to store
                            // a reference to our holder structure
                            convertView.setTag(holder);
                        }
                    }
                } else {
                    // there is already a view, so get the holder structure back
                    holder = (ItemViewHolder) convertView.getTag();
                }

                // Without an activity or inflater there is no row to fill, and null is returned.
                if (holder == null)
                    return null;

                // Folder names from the server may end in "/", which is dropped for display, so
                // "Rock/" shows as "Rock".
                if (item.title!=null && item.title.endsWith("/"))
                    holder.nameView.setText(item.title.substring(0, item.title.length()-1));
                else
                    holder.nameView.setText(item.title);
                holder.detailView.setText(item.filePath);

                // In selection mode every row shows a checked or unchecked box by position.
                // Outside it, folders get the preloaded icon and files get no icon.
                if (selectionMode) {
                    if (selectedPositions.contains(position))
                        holder.iconView.setImageResource(DrawableIds.checkedIcon);
                    else
                        holder.iconView.setImageResource(DrawableIds.uncheckedIcon);
                }
                else {
                    // Directory?
                    if (item.isLocal) {
                        holder.iconView.setImageDrawable(folderIcon);
                        int testExtPos = item.mimeType.length();
                    } else {
                        // regular file
                        holder.iconView.setImageDrawable(null);
                    }
                }

                // set onClick for the menu button
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Directory rows open the folder menu and file rows open the file menu;
                        // both menus hold this row's item.
                        owner.cancelTasks();
                        if (!item.isLocal)
                            owner.showFileMenu(item);
                        else
                            owner.showDirMenu(item);
                    }
                });

                // Colours are reset on every bind because a recycled row may still carry the
                // highlight from another item.
                holder.nameView.setTextColor(Color.rgb(255, 255, 255));
                holder.detailView.setTextColor(Color.rgb(255, 255, 255));

                // highlight the item that is currently playing
                if (service != null) {
                    // For a folder row, the playing file's parent path is compared, so the folder
                    // containing the current track lights up. A file row matches on its full path.
                    ESDTrackInfo trackInfo = service.getPlaylist().getCurrentTrackInfo();
                    if (trackInfo != null) {
                        String trackPath = trackInfo.getFileName();
                        if (item.isLocal)
                            trackPath = StorageFileUtils.getParentPath(trackPath);

                        if (trackPath.contentEquals(item.mimeType))
                        {
                            // this is the item that's currently playing
                            int fillColour = AppUtils.getDominantColour(trackInfo.getTitle(), trackInfo.getAlbum());
                            holder.nameView.setTextColor(fillColour);
                            holder.detailView.setTextColor(fillColour);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logError("Exception in getView WebDAVFileBrowserFragment!");
            }

            return convertView;
        }

        /**
         * Stores references to objects in the list a row
         */
        class ItemViewHolder {
            public TextView nameView;
            TextView detailView;
            ImageView iconView;
            ImageView menuButton;

            public ItemViewHolder(View convertView) {
                nameView = (TextView) convertView.findViewById(ResourceIds.resourceIdLowerP2);
                detailView = (TextView) convertView.findViewById(ResourceIds.resourceIdLowerQ2);
                iconView = (ImageView) convertView.findViewById(ResourceIds.resourceIdLowerG2);
                menuButton = (ImageView) convertView.findViewById(ResourceIds.resourceIdLowerW3);
            }
        }
    }

    /**
     * Finishes setup once the view exists. It wires the adapter, picks the starting folder, starts
     * the first browse unless this is the search subclass, and installs the click, long-click and
     * touch handlers. With no address it returns before any of this.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (address == null || address.isEmpty()) {
            Logger.logError("PREMATURE RETURN");
            return;
        }

        // Find the list view
        listView = (ListView) view.findViewById(ResourceIds.resourceIdLowerA5);
        pathView = (TextView) view.findViewById(ResourceIds.resourceIdLowerS3);

        if (listView==null)
            return;

        // Create an adapter for the list
        adapter = new WebDavListAdapter(getActivity(), this);
        listView.setAdapter(adapter);

        try {
            // get whole path from list of network shares
            ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(getActivity());

            // The starting folder is the static currentPath, then the saved share path, then
            // address. Anything that does not start with address is replaced by it, so a path left
            // from another server is not reused.
            if (currentPath == null) {
                // set address to last used share path
                if (lastUsedShare >= 0 && lastUsedShare < shares.size())
                    currentPath = shares.get(lastUsedShare).sharePath;
            }

            if (currentPath != null && !currentPath.startsWith(address))
                currentPath = address;

            if (currentPath == null || currentPath.isEmpty())
                currentPath = address;

            TrackItem browseItem = new TrackItem(currentPath, "", new Date(), true, currentPath, null, 0);
            // The search subclass fills its list from searches, so no initial listing runs.
            if (!(this instanceof WebDavSearchFragment))
            {
                browseTo(browseItem, false);
                if (lastUsedShare >= 0 && lastUsedShare < shares.size()) {
                    // remember last used share
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    // Remembers the host of the share in use under "LastUsedNetworkShare".
                    editor.putString("LastUsedNetworkShare", shares.get(lastUsedShare).host);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated WebDAVFileBrowserFragment", e, true);
        }

        listView.setClickable(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                // Action, depending on whether we picked a file or a directory
                // directory got picked, descend into the directory
                cancelTasks();
                // Every click drops queued executor work by replacing the executor.
                executor.shutdownNow();
                executor = Executors.newSingleThreadScheduledExecutor();

                if (selectionMode)
                    toggleSelection(position);
                else {
                    TrackItem item = items.get(position);
                    if (item != null)
                        browseTo(item, true);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                // The row's context is cast to AppCompatActivity to start the support action mode.
                AppCompatActivity activity = ((AppCompatActivity) view.getContext());
                // onCreateActionMode runs during this call and sets selectionMode, so the toggle
                // below already takes effect.
                activity.startSupportActionMode(actionModeCallback);
                toggleSelection(position);
                return true;
            }
        });

        final View testView = view.findViewById(ResourceIds.resourceIdLowerC4);
        if (testView!=null) {
            testView.setOnTouchListener(new BlockTouchListener(testView, listView));
        }
    }

    /**
     * Because pos is an Integer, remove(Object) removes that value rather than the element at
     * index pos: with [7, 2], toggling 2 leaves [7]. Outside selection mode it does nothing.
     */
    void toggleSelection(Integer pos)
    {
        if (selectionMode) {
            if (selectedPositions.contains(pos))
                selectedPositions.remove(pos);
            else
                selectedPositions.add(pos);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Five-entry folder menu. DirPopupClickListener maps the tapped index 0 to 4 onto service
     * calls, so the entry order here must stay in step with it.
     */
    public void showDirMenu(final TrackItem item) {
        final CharSequence[] items = {getString(StringResources.stringLowH), getString(StringResources.stringCapK5), getString(StringResources.stringLowL3), getString(StringResources.stringCapH6), getString(StringResources.stringLowS6)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(StringResources.stringLowC3));
        builder.setItems(items, new DirPopupClickListener(this, item));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Four-entry file menu. FilePopupClickListener acts on indexes 0 to 3 in this order.
     */
    public void showFileMenu(final TrackItem item) {
        final CharSequence[] items = {getString(StringResources.stringLowH), getString(StringResources.stringCapK5), getString(StringResources.stringLowL3), getString(StringResources.stringLowZ4)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(StringResources.stringLowC3));
        builder.setItems(items, new FilePopupClickListener(this, item));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Recursive file-name search under a folder. The constructor opens a cancellable progress
     * window, doInBackground lower-cases the filter and walks the tree, and onPostExecute replaces
     * items with the results.
     */
    class WebDavSearchTask extends AsyncTask<String, Void, Void> {
        private ArrayList<TrackItem> results = new ArrayList<TrackItem>();
        /**
         * Set by the progress dialog's cancel or by cancel(). Loops check it between entries, so a
         * davClient.list call already running finishes before the walk stops.
         */
        boolean cancelled = false;
        /**
         * Optional second test on file names; null accepts every matching media file.
         */
        ExtensionFilter filterCallback;

        public WebDavSearchTask(ExtensionFilter filterCallback) {
            if (getActivity() != null)
                getActivity().setProgressBarIndeterminateVisibility(true);
            this.filterCallback = filterCallback;
            Progress.openProgressWindowWithCancelCallback(getString(StringResources.stringLowK4),
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelled = true;
                        }

                    }
            );
        }

        public synchronized void cancel() {
            cancelled = true;
        }


        /**
         * Below the top level, each folder's matches go into tempResults and are sorted with
         * NaturalOrderComparator. Results from its subfolders are added during the loop, so deeper
         * matches come before this folder's own. A failed listing is logged and skipped.
         */
        void searchDirectory(String parentPath, String filter)
        {
            try {
                List<com.thegrizzlylabs.sardineandroid.DavResource> contents = davClient.list(parentPath);

                if (contents == null)
                    return;

                ArrayList<TrackItem> tempResults = new ArrayList<>();
                for(int i=0; i<contents.size() && !cancelled; i++)
                {
                    // A match needs a non-directory whose lower-cased name contains the filter,
                    // which doInBackground already lower-cased; "Live" matches "my_live_set.flac".
                    boolean fileNameMatchesFilter = !contents.get(i).isDirectory() && contents.get(i).getName().toLowerCase().contains(filter);
                    if (fileNameMatchesFilter) {
                        if (MediaFileFilter2.isMediaFile(contents.get(i).getName())) {
                            Date date = contents.get(i).getModified();
                            ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                            if (trackInfo != null) {
                                trackInfo.setFileName(joinPath(address, contents.get(i).getPath()));
                                trackInfo.setTitle(contents.get(i).getName());

                                // The detail path is built from the folder being walked, while the
                                // track's file name comes from the server path joined to address.
                                if (filterCallback == null || filterCallback.accept(contents.get(i).getName()))
                                    tempResults.add(new TrackItem(contents.get(i).getName(), ErrorReporter.formatFileSize(contents.get(i).getContentLength()), date != null ? date : new Date(), false, joinPath(parentPath, contents.get(i).getName()), trackInfo, contents.get(i).getContentLength()));
                            }
                        }
                    }
                    else if (contents.get(i).isDirectory() && !pathEndsWith(parentPath, contents.get(i).getPath())) {
                        String newPath = parentPath + "/" + contents.get(i).getName();
                        searchDirectory(newPath, filter);
                    }
                }

                Collections.sort(tempResults, new WebDavModel.NaturalOrderComparator());
                results.addAll(tempResults);
            } catch (Exception e) {
                Logger.logError("Exception in search WebDAV addAudioFiles " + e.toString());
            }

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // params[0] is the start folder and params[1] the filter text. Fewer than two
                // params throws, and the error is logged below.
                searchFolder(params[0], params[1].toLowerCase());

                if (cancelled) {
                    Logger.logVerbose("Aborted");
                    return null;
                }
            }
            catch(OutOfMemoryError e)
            {
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Out of memory in search WebDAV doInBackground");
            }
            catch(Exception e)
            {
                Logger.logError("Exception in search WebDAV doInBackground" + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void foo) {
            try {
                // The progress window is closed before the list is replaced; a detached fragment
                // keeps its old items.
                Progress.closeProgressWindow();

                if (getActivity() != null) {
                    getActivity().setProgressBarIndeterminateVisibility(false);

                    // Clear items list
                    items.clear();

                    // Add items to list
                    items.addAll(results);

                    // Notify the adapter that the data has changed
                    if (adapter!=null)
                        adapter.notifyDataSetChanged();
                }
            }
            catch(OutOfMemoryError e)
            {
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Out of memory in onPostExecute WebDAV search");
            }
            catch(Exception e)
            {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onPostExecute WebDAV", e, true);
            }
        }

        /**
         * Top-level pass. It clears earlier results, sets the progress maximum to this folder's
         * entry count and ticks once per entry. Top-level matches are added unsorted in listing
         * order, interleaved with each subfolder's results as that subfolder's entry comes up.
         */
        void searchFolder(String path, String filter)
        {
            try {
                results.clear();
                // Do the actual fetch
                List<com.thegrizzlylabs.sardineandroid.DavResource> contents = davClient.list(path);

                if (contents == null)
                    return;

                Progress.setProgressMax(contents.size());
                for(int i=0; i<contents.size() && !cancelled; i++)
                {
                    boolean fileNameMatchesFilter = !contents.get(i).isDirectory() && contents.get(i).getName().toLowerCase().contains(filter);
                    if (fileNameMatchesFilter) {
                        if (MediaFileFilter2.isMediaFile(contents.get(i).getName())) {
                            Date date = contents.get(i).getModified();
                            ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                            if (trackInfo != null) {
                                trackInfo.setFileName(joinPath(address, contents.get(i).getPath()));
                                trackInfo.setTitle(contents.get(i).getName());

                                if (filterCallback == null || filterCallback.accept(contents.get(i).getName()))
                                    results.add(new TrackItem(contents.get(i).getName(), ErrorReporter.formatFileSize(contents.get(i).getContentLength()), date!=null?date:new Date(), false, joinPath(path,contents.get(i).getName()), trackInfo, contents.get(i).getContentLength()));
                            }
                        }
                    }
                    // A separate if rather than else if, but the match test above already excludes
                    // directories.
                    if (contents.get(i).isDirectory() && !pathEndsWith(path, contents.get(i).getPath())) {
                        String newPath = path + "/" + contents.get(i).getName();
                        searchDirectory(newPath, filter);
                    }
                    Progress.updateProgressValue(i);
                }
            } catch (Exception e) {
                Logger.logError("Exception in folder searchFor " + e.toString());
            }
        }

    }

    /**
     * Maps folder-menu indexes to service calls on the item's path, using the fragment's client. 0
     * queues the folder, 1 picks a playlist to add it to, 2 queues it with the last flag set, 3
     * calls shuffleWebDavFolder without clearing, and 4 clears the queue and then calls it with
     * true.
     */
    class DirPopupClickListener implements DialogInterface.OnClickListener
    {
        final WebDavBrowserFragment fragment;
        final TrackItem item;

        DirPopupClickListener(WebDavBrowserFragment fragment, TrackItem item)
        {
            this.fragment = fragment;
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == 3) {
                try {
                    fragment.service.shuffleWebDavFolder(item.mimeType, fragment.lastUsedShare, false, fragment.davClient);

                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in party showDirPopUpMenu WebDAV");
                }
            }

            if (whichButton == 1) //add to playlist
            {
                try {
                    dialog.dismiss();

                    // The chosen name comes back through PlaylistSelectionCallback, which sends
                    // the folder to that playlist.
                    PlayListStorage.showPlayListChooser(fragment.getActivity(), fragment.service.serviceRef.get(), new PlaylistSelectionCallback(this));


                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in playlist showDirPopUpMenu WebDAV");
                }
            }
            else if (whichButton == 0 || whichButton == 4) // play, play buffered
            {
                try {
                    if (whichButton == 4) {
                        fragment.service.clearAndSaveQueue(false);
                        fragment.service.shuffleWebDavFolder(item.mimeType, fragment.lastUsedShare, true, fragment.davClient);
                    } else {
                        fragment.service.addWebDavFolderToQueue(item.mimeType, false, "", false, fragment.davClient);
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in 0/4 showDirPopUpMenu WebDAV");
                }
            }
            else if (whichButton == 2) {
                try {
                    fragment.service.addWebDavFolderToQueue(item.mimeType, false, "", true, fragment.davClient);
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in play all showDirPopUpMenu WebDAV");
                }
            }
        }

    }


    class PlaylistSelectionCallback implements StringListener {
        final DirPopupClickListener popup;

        PlaylistSelectionCallback(DirPopupClickListener popup)
        {
            this.popup = popup;
        }

        @Override
        public void accept(String item) {
            String selectedPlaylist = item;
            // Calls addWebDavFolderToQueue with true and the chosen playlist name, unlike the
            // direct queueing calls, which pass false and an empty name.
            popup.fragment.service.addWebDavFolderToQueue(popup.item.mimeType, true, selectedPlaylist, false, popup.fragment.davClient);
        }
    }


    /**
     * UI-thread half of the metadata action. It opens the metadata dialog for the file's track
     * info, to which ShowMetaRunnable has attached a stream provider.
     */
    class ShowMetaDialogRunnable implements Runnable {
        final ShowMetaRunnable parent;

        ShowMetaDialogRunnable(ShowMetaRunnable parent)
        {
            this.parent = parent;
        }

        @Override
        public void run() { // on UI thread
            try {
                Progress.showMetaDataDialog(parent.popup.fragment.getActivity(), new MediaQueue.QueueItem(parent.popup.item.trackInfo, parent.popup.fragment.service.getBrowseService(13)), null);
            } catch (Exception e) {
                Logger.logError("Exception in meta webdav "+ e.toString());
            }
        }
    }

    /**
     * Background half of the metadata action. It creates a stream provider for the file's path on
     * this worker thread, attaches it to the track info, then posts the dialog to the UI thread.
     */
    class ShowMetaRunnable implements Runnable {
        final FilePopupClickListener popup;

        ShowMetaRunnable(FilePopupClickListener popup)
        {
            this.popup = popup;
        }

        @Override
        public void run() {
            try {
                IStreamProvider streamProvider = popup.fragment.service.getBrowseService(13).createStreamProvider(popup.fragment.getActivity(), popup.item.mimeType, "");
                popup.item.trackInfo.setMetaStreamProvider(streamProvider);

                popup.fragment.getActivity().runOnUiThread(new ShowMetaDialogRunnable(this));
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(popup.fragment.getActivity(), "in showFilePopUpMenu Meta WebDAV", e, true);
            }
        }
    }


    /**
     * UI-thread half of adding one file to a playlist. It asks which playlist should take the
     * prepared queue item, using the activity's playback service.
     */
    class AddToPlaylistUiRunnable implements Runnable {
        final AddToPlaylistRunnable parent;
        final ArrayList queued;

        AddToPlaylistUiRunnable(AddToPlaylistRunnable parent, ArrayList queued)
        {
            this.parent = parent;
            this.queued = queued;
        }

        @Override
        public void run() {
            try {
                PlayListStorage.askToAddToPlayList(parent.popup.fragment.getActivity(), queued, ScreenSlidePagerActivity.m_activity.getPlaybackService(), false);
            } catch (Exception e) {
                Logger.logError("Exception in ImageDownloaderTask2 "+ e.toString());
            }
        }
    }

    /**
     * Opens a stream to the file, reads its metadata into the track info and wraps it as a single
     * queue item. It then detaches and deletes the provider before posting the playlist prompt. A
     * detached fragment stops after the cleanup.
     */
    class AddToPlaylistRunnable implements Runnable {
        final FilePopupClickListener popup;

        AddToPlaylistRunnable(FilePopupClickListener popup)
        {
            this.popup = popup;
        }

        @Override
        public void run() {
            try {
                IStreamProvider streamProvider = popup.fragment.service.getBrowseService(13).createStreamProvider(popup.fragment.getActivity(), popup.item.mimeType, "");
                popup.item.trackInfo.setMetaStreamProvider(streamProvider);
                ArrayList<MediaQueue.QueueItem> queued = new ArrayList<>();
                AvCodecDecoderUtils.fillTrackInfoWithOptions(popup.item.trackInfo, streamProvider, true, false, 0, 0);
                queued.add(new MediaQueue.QueueItem(popup.item.trackInfo, popup.fragment.service.getBrowseService(13)));

                // The provider is detached before it is deleted, so the track info no longer
                // refers to it.
                popup.item.trackInfo.setMetaStreamProvider(null);
                NativeProviderFactory.deleteIStreamProvider(streamProvider);

                if (popup.fragment.getActivity() == null)
                    return;

                popup.fragment.getActivity().runOnUiThread(new AddToPlaylistUiRunnable(this, queued));

            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(popup.fragment.getActivity(), "AddToPlaylist WebDAV", e, true);
            }
        }
    }

    /**
     * Plays or queues one file on a worker thread. which is the menu index: 0 plays now and 2 adds
     * to the queue.
     */
    class AddToQueueRunnable implements Runnable {
        final FilePopupClickListener popup;
        final int which;

        AddToQueueRunnable(FilePopupClickListener popup, int which)
        {
            this.popup = popup;
            this.which = which;
        }

        @Override
        public void run() {
            try {
                // first handle .iso
                if (popup.item.title.endsWith(".iso"))
                {
                    // Names ending in ".iso" go to WebDavModel.handleISOFile with which == 2 as
                    // its flag, followed by a queue-changed notification.
                    WebDavModel.handleISOFile(popup.fragment.service.serviceRef.get(), popup.item.mimeType, popup.fragment.service.getBrowseService(13), which == 2);
                    popup.fragment.service.serviceRef.get().notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                }
                else {
                    // The provider stays attached only for the service call, then is detached and
                    // deleted.
                    IStreamProvider newStreamProvider = popup.fragment.service.getBrowseService(13).createStreamProvider(popup.fragment.getActivity(), popup.item.mimeType, "");
                    popup.item.trackInfo.setMetaStreamProvider(newStreamProvider);

                    if (which == 0)
                        popup.fragment.service.playInfo(popup.item.trackInfo, 13, true);
                    else
                        popup.fragment.service.addQueueItem(new MediaQueue.QueueItem(popup.item.trackInfo, popup.fragment.service.getBrowseService(13)), false);

                    popup.item.trackInfo.setMetaStreamProvider(null);
                    NativeProviderFactory.deleteIStreamProvider(newStreamProvider);
                }
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(popup.fragment.getActivity(), "AddToQueue WebDAV", e, true);
            }
        }
    }



    /**
     * Runs the file-menu actions. Each action runs on a new thread, since its runnable creates a
     * stream provider for the file before touching the service.
     */
    class FilePopupClickListener implements DialogInterface.OnClickListener
    {
        final WebDavBrowserFragment fragment;
        final TrackItem item;

        FilePopupClickListener(WebDavBrowserFragment fragment, TrackItem item)
        {
            this.fragment = fragment;
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {

            switch(whichButton){
                case 0:
                case 2: // add to queue
                {
                    // Both indexes share one runnable, which branches on whichButton.
                    new Thread(new AddToQueueRunnable(this, whichButton)).start();
                    break;
                }
                case 1: {
                    dialog.dismiss();
                    new Thread(new AddToPlaylistRunnable(this)).start();
                    break;
                }
                case 3: {
                    dialog.dismiss();
                    new Thread(new ShowMetaRunnable(this)).start();
                    break;
                }
                default: break;
            }
        }

    }
}
