/*
 * Browses one FTP share as a list of folders and media files and hands chosen items to the
 * playback service. onViewCreated picks the share by shareIndex and a start folder, then browseTo
 * runs BrowseTask. That task either lists a folder through fillList, or for a file stores its
 * folder in the share settings and passes the current listing (just the file in the search
 * fragment) to service.addItemsFromDevice. fillList and SearchTask build their lists off the UI
 * thread and swap them into entries on it, so the adapter only sees whole lists. Folder thumbnails
 * come from ImageDownloaderTask on a single-thread executor over a second FTP connection kept in
 * ftpClient, and the static currentPath and scrollPositions carry the folder and scroll offsets
 * across instances.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.talridex.usbplayernative.ESDTrackInfo;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import androidx.palette.graphics.Palette;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpFileBrowserFragment extends ServiceFragment implements PlaybackEventListener {

    /**
     * Static map from folder path to the first visible row. It is written when leaving a folder,
     * by a user click in BrowseTask or by upOneLevel, and read in fillList to restore the position
     * on return.
     */
    static HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();
    /**
     * Static and shared by every instance, including the search fragment. FtpFileMenuListener sets it
     * before opening a new browser, so that browser starts in that folder.
     */
    protected static String currentPath = null;
    private ListView listView;
    private FileListAdapter adapter;
    /**
     * Runs thumbnail downloads one at a time so they never share ftpClient concurrently. It is
     * created in onCreate, replaced on every item click and shut down in onDestroy.
     */
    private ExecutorService executor;
    boolean selectionMode = false;
    /**
     * Row positions into entries; they are only meaningful while selectionMode is on and are
     * cleared when the action mode ends.
     */
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();
    protected TextView pathText;
    protected View ftpBrowserView;
    /**
     * Index into the share list from SambaShareProvider, taken from the selectedShareIndex
     * argument. Every use checks it against 0 and the list size, so -1 means no share is known.
     */
    int shareIndex = -1;
    NetworkShareConfig share = null;
    /**
     * The list the adapter shows, with folders first and then files. It is only replaced on the UI
     * thread, in the fillList runnable or in SearchTask.onPostExecute.
     */
    List<TrackItem> entries = new ArrayList<TrackItem>();
    /**
     * Link speed from StorageFileUtils.getWiFiLinkSpeed, where -1 means not measured yet.
     * Thumbnails load only at 50 or more; below that, BrowseTask shows a spinner instead.
     */
    private int imageLoadLevel = -1;

    /**
     * Empty in this class; it is called before popup menus open, on item clicks and in onDestroy.
     */
    void stopLoading() {
    };

    @SuppressLint("StaticFieldLeak")
    private class BrowseTask extends AsyncTask<Void, Void, Boolean> {

        TrackItem item;
        boolean showProgress;
        /**
         * Captured in onPreExecute on the UI thread so doInBackground can store it without
         * touching the ListView.
         */
        int firstVisiblePosition;
        boolean progressShown = false;

        BrowseTask(TrackItem _item, boolean _showProgress) {
            item = _item;
            showProgress = _showProgress;
        }

        @Override
        protected Boolean doInBackground(Void... p) {
            try {
                android.os.Process.setThreadPriority(-1);

                // The browsing connection comes from FtpConnectionHolder, which is separate from
                // the thumbnail connection in ftpClient.
                FTPClient client = FtpConnectionHolder.getInstance().getClient(FtpFileBrowserFragment.this.share);
                if (client == null) {
                    Progress.appendErrorLog("No client in browsetask ftp");
                    return false;
                }
                if (item.isLocal) {
                    // Browse folder
                    String destPath = item.mimeType;
                    // Only user clicks (showProgress true) save the old folder's scroll position
                    // here; upOneLevel saves it itself before calling browseTo with false.
                    if (showProgress) {
                        try {
                            scrollPositions.put(currentPath, firstVisiblePosition);
                        } catch (Exception e) {
                            Progress.logE("BrowseTask FTP", e);
                        }
                    }
                    // currentPath must be set first because fillList lists currentPath and only
                    // checks its own argument for null.
                    currentPath = destPath;
                    fillList(destPath, false);
                } else {
                    // File selected
                    String folderToBrowseTo = item.mimeType;

                    // Remember the folder of the file in the share settings
                    String newFolder = parentPath(folderToBrowseTo);
                    if (!newFolder.isEmpty() && (shareIndex >= 0)) {
                        ArrayList<NetworkShareConfig> handles = SambaShareProvider.loadNetworkShares(getActivity());
                        if (handles != null) {
                            if ((handles.size() > 0) && (shareIndex < handles.size())) {
                                FtpFileBrowserFragment.this.share.sharePath = newFolder;
                                handles.get(shareIndex).sharePath = newFolder;

                                SambaShareProvider.saveNetworkShares(handles, getActivity());
                            }
                        }
                    }

                    // The spinner is closed before the playback call so it does not stay up while
                    // the service loads the tracks.
                    if (progressShown) {
                        Progress.closeProgressWindow();
                        progressShown = false;
                    }
                    try {
                        if (service != null) {
                            // Search results come from many folders, so only the chosen file is
                            // passed on; the normal browser passes the whole listing of the
                            // folder.
                            if (FtpFileBrowserFragment.this instanceof FtpFileSearchFragment) {
                                ArrayList<TrackItem> singleFile = new ArrayList<TrackItem>();
                                singleFile.add(item);
                                service.addItemsFromDevice(FtpFileBrowserFragment.this.share, newFolder, folderToBrowseTo, singleFile);
                            } else {
                                service.addItemsFromDevice(FtpFileBrowserFragment.this.share, newFolder, folderToBrowseTo, entries);
                            }
                        }
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(getActivity(), "Exception in browseTo FTPFileBrowserFragment", e, true);
                    }
                }
                // Both branches report success here; fillList catches and reports its own errors,
                // so a failed listing still returns true.
                return true;
            } catch (Exception e) {
                Progress.logE("FTP BrowseTask", e);
                if (getActivity() != null) {
                    ErrorReporter.showTextBlock(getActivity(), getString(StringResources.browseError), e.getMessage());
                }
            } catch (OutOfMemoryError e) {
                ErrorReporter.showTextBlock(getActivity(), getString(StringResources.outOfMemory), getString(StringResources.outOfMemoryMessage));
            }

            // Reached only after an exception or OutOfMemoryError has been reported above.
            Logger.logError("browseTo FTP NOT ok");
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                if (progressShown) {
                    Progress.closeProgressWindow();
                    progressShown = false;
                }

                pathText.setText(currentPath);
            } catch (Exception e) {
                Progress.logE("onPostExecute BrowserTask FTP", e);
            }
        }

        @Override
        protected void onPreExecute() {
            // Without a service the speed cannot be measured, so the spinner always shows.
            // Otherwise the speed is measured again on each browse, and the spinner shows only on
            // links below 50, where thumbnails are skipped.
            if (service == null) {
                Progress.openSpinningProgressWindow("Reading...");
                progressShown = true;
            } else {
                imageLoadLevel = StorageFileUtils.getWiFiLinkSpeed(service.getServiceRef().get());

                if (imageLoadLevel < 50)
                {
                    // Show progress before loading images
                    Progress.openSpinningProgressWindow("Reading...");
                    progressShown = true;
                }
            }

            // Keep track of position
            firstVisiblePosition = listView.getFirstVisiblePosition();
        }
    }

    /**
     * Adapter over the outer entries list. It binds rows through ViewHolder tags, queues thumbnail
     * downloads for folder rows, and colours the row that matches the current track.
     */
    private class FileListAdapter extends BaseAdapter {

        private Activity activity;

        class ViewHolder {
            public TextView titleView;
            TextView subtitleView;
            ImageView iconView;
            ImageView menuButton;

            public ViewHolder(View baseView) {
                titleView = (TextView) baseView.findViewById(ResourceIds.rowTitle);
                subtitleView = (TextView) baseView.findViewById(ResourceIds.rowSubtitle);
                iconView = (ImageView) baseView.findViewById(ResourceIds.rowIcon);
                menuButton = (ImageView) baseView.findViewById(ResourceIds.rowMenu);
            }
        }

        FileListAdapter(Activity _activity, FtpFileBrowserFragment _fragment) {
            fragment = _fragment;
            activity = _activity;
            final Resources r = activity.getResources();
            // The placeholder icon's pixel size sets thumbWidth and thumbHeight, so downloaded
            // artwork is scaled to match it.
            final Bitmap baseImage = BitmapFactory.decodeResource(r, DrawableIds.iconPlaceholder);
            thumbWidth = baseImage.getWidth();
            thumbHeight = baseImage.getHeight();
            placeholder = new BitmapDrawable(r, baseImage);
            placeholder.setFilterBitmap(false);
            placeholder.setDither(false);
        }

        /**
         * Downloads one folder's artwork over ftpClient and posts it into a row's icon. Because
         * list rows are recycled, it compares the title it was queued with against the holder's
         * current title before downloading, before scaling and before posting, and gives up on any
         * mismatch.
         */
        class ImageDownloaderTask implements Runnable {
            private WeakReference<ImageView> imageViewRef = null;
            private WeakReference<ViewHolder> holderRef;
            private String title = null;
            private String path = null;
            private WeakReference<Activity> activityRef = null;

            public void setTarget(ImageView imageView, ViewHolder holder, String _title, String _path, Activity activity) {
                imageViewRef = new WeakReference<ImageView>(imageView);
                holderRef = new WeakReference<ViewHolder>(holder);
                title = _title;
                path = _path;
                activityRef = new WeakReference<Activity>(activity);
            }

            @Override
            public void run() {
                android.os.Process.setThreadPriority(9);
                try {
                    // The first task opens its own connection and keeps it in ftpClient for later
                    // tasks until onDestroy disconnects it. After a failed login the task ends
                    // without a thumbnail, and the next task tries again.
                    if (ftpClient == null) {
                        FTPClient client = new FTPClient();
                        client.connect(ArtistItem.getFtpHost(share.username));
                        if (!client.login(share.domain, share.getPassword())) {
                            Progress.appendErrorLog("FTP ImageDownloaderTask: Failed to log in!");
                            client.disconnect();
                            return;
                        }

                        client.setFileType(2);
                        ftpClient = client;
                    }

                    // The title might have been changed, try aborting
                    if (holderRef.get() != null)
                        if (!title.contentEquals(holderRef.get().titleView.getText())) {
                            return;
                        }

                    final Bitmap bm = AppUtils.getFtpArtwork(ftpClient, getFragment().share, path, thumbWidth, thumbHeight, getContext());
                    if (bm != null) {
                        // The title might have been changed, try aborting
                        if (holderRef.get() != null)
                            if (!title.contentEquals(holderRef.get().titleView.getText())) {
                                bm.recycle();
                                return;
                            }

                        // createScaledBitmap can return the same bitmap when the size already
                        // matches, so the original is recycled only when a new one was made.
                        final Bitmap scaledBm = Bitmap.createScaledBitmap(bm, thumbWidth, thumbHeight, true);
                        if (scaledBm != bm)
                            bm.recycle();

                        if (scaledBm == null)
                            return;

                        if (imageViewRef != null) {
                            final ImageView imageView = imageViewRef.get();
                            if (imageView != null) {
                                // The title might have been changed, try aborting
                                if (holderRef.get() != null)
                                    if (!title.contentEquals(holderRef.get().titleView.getText())) {
                                        scaledBm.recycle();
                                        return;
                                    }

                                // Views may only be changed on the UI thread, so the drawable is
                                // set through the activity.
                                activityRef.get().runOnUiThread(new Runnable() {
                                    public void run() {

                                        try {

                                            // In selection mode the same ImageView shows check
                                            // boxes, so artwork is not written over them.
                                            if (isVisible() && !getFragment().selectionMode) {
                                                if (fragment != null) {
                                                    final Drawable drawable = new BitmapDrawable(fragment.getResources(), scaledBm);
                                                    imageView.setImageDrawable(drawable);
                                                } else {
                                                    imageView.setImageDrawable(placeholder);
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.logError("Exception in ImageDownloaderTask1 " + e + ", vis = " + isVisible());
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    Progress.appendErrorLog("OutOfMemoryError FTP");
                } catch (Exception e) {
                    Progress.logE("ImageDownloaderTask run", e);
                }

            }
        }

        private int thumbWidth;
        private int thumbHeight;
        private final BitmapDrawable placeholder;
        private FtpFileBrowserFragment fragment;

        /**
         * Always returns the enclosing fragment, unlike the fragment field, which holds whatever
         * the constructor received.
         */
        FtpFileBrowserFragment getFragment() {
            return FtpFileBrowserFragment.this;
        }

        public int getCount() {
            return entries.size();
        }

        public Object getItem(int position) {

            // A position past the end returns null and is logged.
            if (position < entries.size())
                return entries.get(position);
            else {
                Logger.logError("Strange: getItem with pos out of range! position = " + position);
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns null when no activity or inflater is available, or when a reused view has no
         * holder tag. Any other exception is logged and the view built so far is returned.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;

            try {
                final TrackItem entry = (TrackItem) getItem(position);
                if (convertView == null) {
                    if (getActivity() != null) {
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (inflater != null) {
                            view = inflater.inflate(LayoutIds2.ftpListItem, null);

                            holder = new ViewHolder(view);

                            view.setTag(holder);

                        } else
                            return null;
                    } else
                        return null;
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }

                if (holder == null)
                    return null;

                // Folder names that end with a slash lose it for display, so Rock/ shows as Rock.
                if (entry.title != null && entry.title.endsWith("/"))
                    holder.titleView.setText(entry.title.substring(0, entry.title.length() - 1));
                else
                    holder.titleView.setText(entry.title);
                holder.subtitleView.setText(entry.filePath);

                // Show check box for selection
                if (selectionMode) {
                    if (selectedPositions.contains(position)) {
                        holder.iconView.setImageResource(com.talridex.usbaudioplayershared.DrawableIds.iconChecked);
                    } else {
                        holder.iconView.setImageResource(com.talridex.usbaudioplayershared.DrawableIds.iconUnchecked);
                    }
                } else {
                    // Folder rows first show the placeholder and may get artwork later, while file
                    // rows get no icon.
                    if (entry.isLocal) {
                        holder.iconView.setImageDrawable(placeholder);
                        if (entry.mimeType.length() > 0) {
                            try {
                                // The speed is measured here only if no BrowseTask has measured it
                                // yet.
                                if (imageLoadLevel == -1)
                                    imageLoadLevel = StorageFileUtils.getWiFiLinkSpeed(service.getServiceRef().get());

                                if (entry.mimeType != null)
                                    if (entry.mimeType.length() > 0 && (imageLoadLevel >= 50)) {
                                        ImageDownloaderTask tempTask = new ImageDownloaderTask();
                                        // The title is read back from the holder just after being
                                        // set, so the task compares against exactly what this row
                                        // shows.
                                        tempTask.setTarget(holder.iconView, holder, holder.titleView.getText().toString(), entry.mimeType, activity);
                                        // The task goes to the fragment's current executor, which
                                        // an item click replaces and so drops tasks still queued.
                                        fragment.getExecutor().submit(tempTask);
                                    }
                            } catch (Exception e) {
                                Logger.logError("Exception in getView: " + e);
                            }
                        }
                    } else
                    {
                        holder.iconView.setImageDrawable(null);
                    }
                }

                // The listener is set on every bind so a recycled row opens the menu for the entry
                // it now shows.
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        stopLoading();
                        if (!entry.isLocal) {
                            showFilePopUpMenu(v, entry);
                        } else {
                            showDirPopUpMenu(v, entry);
                        }
                    }
                });

                // Every row is reset to white first, because a recycled view may still carry the
                // highlight colour.
                holder.titleView.setTextColor(Color.rgb(255, 255, 255));
                holder.subtitleView.setTextColor(Color.rgb(255, 255, 255));
                if (service != null) {
                    ESDTrackInfo currentSong = service.getPlaylist().getCurrentTrackInfo();
                    if (currentSong != null) {
                        String compareToPath = currentSong.getFileName();
                        // The stored name carries the username prefix and the ISO-8859-1 form of
                        // the path bytes.
                        if (compareToPath.startsWith(share.username))
                            compareToPath = new String(compareToPath.substring(share.username.length()).getBytes("ISO-8859-1"), "UTF-8");
                        // Folder rows compare against the current track's parent folder. Example:
                        // while /music/a.flac plays, the file row /music/a.flac and the folder row
                        // /music are both highlighted.
                        if (entry.isLocal)
                            compareToPath = StorageFileUtils.getParentPath(compareToPath);

                        if (compareToPath.contentEquals(entry.mimeType)) {
                            // The highlight colour is derived from the current song's title and
                            // album.
                            int primaryColor = AppUtils.getDominantColour(currentSong.getTitle(), currentSong.getAlbum());
                            holder.titleView.setTextColor(primaryColor);
                            holder.subtitleView.setTextColor(primaryColor);
                        }
                    }
                }

                return view;
            } catch (Exception e) {
                Logger.logError("Exception in getView FTPFileBrowserFragment!");
            }

            return view;
        }
    }

    /**
     * Avoids a double slash at the root: ("/", "a") gives /a, and ("/x", "a") gives /x/a. The path
     * is expected to have no trailing slash.
     */
    static String joinPath(String path, String s) {
        if (path.contentEquals("/"))
            return path + s;
        else
            return path + "/" + s;
    }

    /**
     * Drops one trailing slash and then cuts at the last slash. Examples: /music/rock/ gives
     * /music, /music gives /, and a path with no slash also gives /.
     */
    static String parentPath(String pathIn) {
        String path = pathIn;
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        int n = path.lastIndexOf("/");
        if (n > 0)
            return path.substring(0, n);
        else
            return "/";
    }

    /**
     * Lists currentPath, not s, which is only checked for null. On the calling thread it builds
     * folder and file lists: folders are sorted case-insensitively, files with FileNameComparator,
     * and the files are appended after the folders. The UI-thread runnable then restores scroll
     * and swaps the combined list into the field entries. A null client or listing returns early
     * and leaves the list as it was.
     */
    private void fillList(String s, boolean showAudioFilesOnly) {
        try {
            // This local shadows the field entries; it holds only the files until they are
            // appended to folders.
            final List<TrackItem> entries = new ArrayList<TrackItem>();
            final List<TrackItem> folders = new ArrayList<TrackItem>();

            FTPFile[] resources = null;
            if (s != null) {
                FTPClient client = FtpConnectionHolder.getInstance().getClient(share);
                if (client == null)
                    return;

                resources = FtpConnectionHolder.getInstance().listFiles(client, share, currentPath);
                if (resources == null)
                    return;

                for (FTPFile res : resources) {

                    if (res == null) {
                        Progress.appendLog("Resource is null!");
                        continue;
                    }

                    if (res.isDirectory()) {
                        Date date = (res.getTimestamp() != null) ? res.getTimestamp().getTime() : null;
                        if (date == null)
                            date = new Date();

                        // Nameless folders are skipped; a missing timestamp becomes the current
                        // time.
                        if (res.getName() == null || res.getName().isEmpty())
                            continue;

                        TrackItem entry = new TrackItem(res.getName(), "", date, true, joinPath(currentPath, res.getName()), null, 0);

                        folders.add(entry);

                    } else {
                        // Files that MediaFileFilter2 does not accept are left out of the listing.
                        if (MediaFileFilter2.isMediaFile(res.getName())) {

                            Date date = (res.getTimestamp() != null) ? res.getTimestamp().getTime() : null;

                            ESDTrackInfo esdTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                            if (esdTrackInfo == null)
                                continue;

                            // The UTF-8 bytes of the path are read as ISO-8859-1 characters, one
                            // character per byte, so é becomes the two characters Ã©. The stored
                            // file name is the share's username followed by that string, and
                            // getView reverses the step when comparing.
                            String convertedPath = new String(joinPath(currentPath, res.getName()).getBytes("UTF-8"), "ISO-8859-1");
                            esdTrackInfo.setFileName(share.username + convertedPath);
                            esdTrackInfo.setTitle(res.getName());

                            String fileSizeString = ErrorReporter.formatFileSize(res.getSize());

                            if (date == null)
                                date = new Date();

                            // The TrackItem itself keeps the plain path; only the track info's
                            // file name carries the converted form.
                            TrackItem entry = new TrackItem(res.getName(), fileSizeString, date, false, joinPath(currentPath, res.getName()), esdTrackInfo, res.getSize());
                            entries.add(entry);

                        }
                    }
                }
                Collections.sort(folders, new Comparator<TrackItem>() {
                    @Override
                    public int compare(TrackItem o1, TrackItem o2) {
                        return o1.title.compareToIgnoreCase(o2.title);
                    }
                });

                Collections.sort(entries, new FileBrowserFragment.FileNameComparator(false));
                folders.addAll(entries);
            }

            // Without an activity the new listing is dropped and the old one stays.
            if (getActivity() == null)
                return;

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The saved position is applied through listView.post so it runs after
                        // this runnable has swapped the list in; folders with no saved position
                        // start at the top.
                        if (scrollPositions.containsKey(currentPath)) {
                            final int n = scrollPositions.get(currentPath);
                            listView.post(new Runnable() {
                                public void run() {
                                    listView.setSelection(n);
                                }
                            });
                        } else {
                            listView.smoothScrollToPosition(0);
                        }

                        FtpFileBrowserFragment.this.entries.clear();
                        FtpFileBrowserFragment.this.entries.addAll(folders);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.logError("Exception in fill " + e);
                    }
                }
            });
        } catch (OutOfMemoryError e) {
            Progress.appendErrorLog("OutOfMemoryError in FTP fill");
            ErrorReporter.showShortToast(getActivity(), "Out of memory browsing files!");
        } catch (SocketTimeoutException e) {
            Progress.appendErrorLog("SocketTimeoutException FTP " + e);
            ErrorReporter.showErrorDialog(getActivity(), "Timed out! " + e);
        } catch (java.net.ConnectException e) {
            Progress.appendErrorLog("java.net.ConnectException FTP " + e);
            ErrorReporter.showErrorDialog(getActivity(), "Failed to connect to server!\n" + e.getMessage());
        } catch (Exception e) {
            Progress.logE("fill FTP ", e);
            ErrorReporter.showErrorDialog(getActivity(), e.getMessage());
        }
    }

    /**
     * Searches the share recursively from args[0] for media files whose lowercased names contain
     * args[1] lowercased, keeping only names the optional filter accepts. The results replace
     * entries in onPostExecute. cancel only sets a flag that stops the folder loops, so a
     * cancelled search still reaches onPostExecute and shows what it had found.
     */
    class SearchTask extends AsyncTask<String, Void, Void> {

        private ArrayList<TrackItem> results = new ArrayList<TrackItem>();
        boolean cancelled = false;
        ExtensionFilter filter;

        public SearchTask(ExtensionFilter _filter) {
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(true);
            }
            filter = _filter;
        }

        public synchronized void cancel() {
            cancelled = true;
        }

        /**
         * Walks depth-first: each subfolder is listed and searched before the loop moves on. An
         * error in one folder is logged and ends that folder's walk only, and the results found so
         * far remain.
         */
        void addMatchingFiles(FTPClient client, String path, String searchFor) {
            try {
                FTPFile[] resources = FtpConnectionHolder.getInstance().listFiles(client, share, path);
                if (resources == null)
                    return;

                for (int i = 0; (i < resources.length) && !cancelled; i++) {
                    // Both sides are lowercase, so the term "blue" matches Blue Train.flac.
                    if (resources[i].isFile() && (resources[i].getName().toLowerCase().contains(searchFor))) {
                        if (MediaFileFilter2.isMediaFile(resources[i].getName())) {
                            Date date = (resources[i].getTimestamp() != null) ? resources[i].getTimestamp().getTime() : null;
                            ESDTrackInfo esdTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                            if (esdTrackInfo != null) {
                                String convertedPath = new String(joinPath(path, resources[i].getName()).getBytes("UTF-8"), "ISO-8859-1");
                                esdTrackInfo.setFileName(share.username + convertedPath);
                                esdTrackInfo.setTitle(resources[i].getName());


                                // A null filter accepts every media file.
                                if ((filter == null) || filter.accept(resources[i].getName())) {
                                    if (date == null)
                                        date = new Date();

                                    TrackItem entry = new TrackItem(resources[i].getName(), ErrorReporter.formatFileSize(resources[i].getSize()), date, false, joinPath(path, resources[i].getName()), esdTrackInfo, resources[i].getSize());
                                    results.add(entry);
                                }
                            }
                        }
                    } else if (resources[i].isDirectory()) {
                        addMatchingFiles(client, joinPath(path, resources[i].getName()), searchFor);
                    }
                }
            } catch (Exception e) {
                Logger.logError("Exception in search FTP addAudioFiles " + e);
            }
        }

        @Override
        protected Void doInBackground(final String... args) {

            try {
                searchFolder(args[0], args[1].toLowerCase());

                if (cancelled) {
                    Logger.logVerbose("Aborted");
                    return null;
                }
            } catch (OutOfMemoryError e) {
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Out of memory in search FTP doInBackground");
            } catch (Exception e) {
                Logger.logError("Exception in search FTP doInBackground" + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            try {
                if (getActivity() != null) {
                    getActivity().setProgressBarIndeterminateVisibility(false);

                    FtpFileBrowserFragment.this.entries.clear();
                    FtpFileBrowserFragment.this.entries.addAll(results);
                    adapter.notifyDataSetChanged();
                }
            } catch (OutOfMemoryError e) {
                ErrorReporter.showLongToast(ScreenSlidePagerActivity.m_activity, "Out of memory in onPostExecute FTP search");
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onPostExecute FTP", e, true);
            }
        }

        /**
         * Clears earlier results and then scans the start folder the same way addMatchingFiles
         * scans subfolders.
         */
        void searchFolder(String path, String searchFor) {
            try {
                results.clear();

                FTPClient client = FtpConnectionHolder.getInstance().getClient(share);
                FTPFile[] resources = FtpConnectionHolder.getInstance().listFiles(client, share, path);
                if (resources == null)
                    return;

                for (int i = 0; (i < resources.length) && !cancelled; i++) {

                    if (resources[i].isFile() && (resources[i].getName().toLowerCase().contains(searchFor))) {
                        if (MediaFileFilter2.isMediaFile(resources[i].getName())) {
                            Date date = (resources[i].getTimestamp() != null) ? resources[i].getTimestamp().getTime() : null;
                            ESDTrackInfo esdTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                            if (esdTrackInfo != null) {
                                String convertedPath = new String(joinPath(path, resources[i].getName()).getBytes("UTF-8"), "ISO-8859-1");
                                esdTrackInfo.setFileName(share.username + convertedPath);

                                esdTrackInfo.setTitle(resources[i].getName());

                                if ((filter == null) || filter.accept(resources[i].getName())) {

                                    if (date == null)
                                        date = new Date();

                                    TrackItem entry = new TrackItem(resources[i].getName(), ErrorReporter.formatFileSize(resources[i].getSize()), date, false, joinPath(path, resources[i].getName()), esdTrackInfo, resources[i].getSize());
                                    results.add(entry);
                                }
                            }
                        }
                    }

                    if (resources[i].isDirectory()) {
                        addMatchingFiles(client, joinPath(path, resources[i].getName()), searchFor);
                    }
                }
            } catch (Exception e) {
                Logger.logError("Exception in folder searchFor " + e);
            }
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Back always goes up one folder; at the root it leaves for the share list.
     */
    public boolean handleBack() {
        upOneLevel();
        return true;
    }

    private FTPClient ftpClient = null;

    /**
     * At / the fragment returns to the share selection. Otherwise it saves the scroll position and
     * browses to the parent without a progress window, unless parentPath returns the same path.
     */
    private void upOneLevel() {
        try {
            if (currentPath != null) {
                try {

                    if (currentPath.contentEquals("/")) {
                        backToNetworkSelection();
                        return;
                    }

                    scrollPositions.put(currentPath, listView.getFirstVisiblePosition());
                    String parentPath = parentPath(currentPath);
                    if (!parentPath.contentEquals(currentPath)) {
                        browseTo(new TrackItem(parentPath, "", new Date(), true, parentPath, null, 0), false);
                    }
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in upOneLevel FTP", e, true);
                }
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in FTP upOneLevel " + e);
        }
    }

    /**
     * Clears the share's saved folder so the share next opens at the root, since onViewCreated
     * turns an empty path into /, and then pops this fragment off the back stack.
     */
    private void backToNetworkSelection() {
        try {
            if (shareIndex >= 0) {
                ArrayList<NetworkShareConfig> handles = SambaShareProvider.loadNetworkShares(getActivity());
                if (handles != null) {
                    if (handles.size() > 0)
                    {
                        share.sharePath = "";
                        handles.get(shareIndex).sharePath = "";
                        SambaShareProvider.saveNetworkShares(handles, getActivity());
                    }
                }
            }
        } catch (Exception e) {
            Progress.logE("backToNetworkSelection FTP", e);
        }

        // Go back to network selection screen
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void browseTo(TrackItem file, boolean showProgress) {
        try {
            if (file == null)
                return;

            // The thread-pool executor lets a browse start even while other AsyncTasks run on the
            // default serial executor.
            new BrowseTask(file, showProgress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in browseTo FTPFileBrowserFragment", e, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Created here so it exists before onViewCreated's adapter first queues thumbnails.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A hidden fragment leaves the menu alone; only the visible one replaces it with the
        // browser menu.
        if (!isVisible()) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        menu.clear();
        inflater.inflate(MenuIds.browser, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Avoid re-creating same view by re-using the rootview
        if (ftpBrowserView != null) {
            // The same root view is reused when the view is created again, so it must be detached
            // from its old parent first, because a view can have only one parent.
            ViewGroup parent = (ViewGroup) ftpBrowserView.getParent();
            if (parent != null)
                parent.removeView(ftpBrowserView);
        } else {
            ftpBrowserView = inflater.inflate(LayoutIds2.ftpBrowser, container, false);
        }

        // Determine which share we need to view
        if (getArguments() != null) {
            shareIndex = getArguments().getInt("selectedShareIndex");
            // Without arguments, shareIndex stays -1 and the service is not bound here, so
            // BrowseTask runs with a null service.
            bindToService();
        }

        return ftpBrowserView;
    }

    @Override
    public void onDestroy() {
        stopLoading();
        executor.shutdownNow();
        // The field is cleared before the disconnect so no thumbnail task picks the client up. The
        // disconnect runs on its own thread because Android does not allow network calls on the
        // main thread.
        final FTPClient client = ftpClient;
        ftpClient = null;
        if (client != null) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        client.disconnect();
                    } catch (Exception e) {
                        Progress.logE("FTP disconnect", e);
                    }
                }
            }).start();
        }
        if (getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        super.onDestroy();
    }

    @Override
    public void onSearchButton() {
        Fragment searchFragment = new FtpFileSearchFragment();
        ScreenSlidePagerActivity activity = com.talridex.usbaudioplayershared.ScreenSlidePagerActivity.m_activity;
        if (activity == null) {
            Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
            return;
        }

        // Supply destination
        Bundle args = new Bundle();
        // The share index is passed only when a folder is open; otherwise the search fragment gets
        // empty arguments.
        if (currentPath != null) {
            args.putInt("selectedShareIndex", shareIndex);
        }
        searchFragment.setArguments(args);

        activity.showFragment(searchFragment, "FTPFileBrowserSearchFragment", null, null, true);
    }

    @Override
    public void onHomeButton() {
        backToNetworkSelection();
    }

    @Override
    public void onSettingsButton() {
        ScreenSlidePagerActivity.m_activity.openSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle item selection
            final int itemId = item.getItemId();

            // Only up-one-level is handled here; every other item returns false so the activity
            // can handle it.
            if (itemId == com.talridex.usbaudioplayershared.ResourceIds.upOneLevel) {
                upOneLevel();
                return true;
            }

        } catch (Exception e) {
            Progress.logE("onOptionsItemSelected FTPFileBrowser", e);
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            androidx.appcompat.app.ActionBar toolbar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();

            if (toolbar != null)
                toolbar.setTitle("FTP");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(ResourceIds.fileList);
        pathText = (TextView) view.findViewById(ResourceIds.pathText);
        if (listView == null)
            return;

        adapter = new FtpFileBrowserFragment.FileListAdapter(getActivity(), this);
        listView.setAdapter(adapter);

        try {
            ArrayList<NetworkShareConfig> handles = SambaShareProvider.loadNetworkShares(getActivity());

            // A share index outside the list leaves share as it was.
            if ((shareIndex >= 0) && (shareIndex < handles.size()))
                share = handles.get(shareIndex);

            // A static currentPath that is already set, for example by FtpFileMenuListener's
            // open-folder action, takes precedence over the share's saved path.
            if ((currentPath == null) && (shareIndex >= 0) && (shareIndex < handles.size())) {
                // Set current path local
                currentPath = share.sharePath;
            }

            // Order of start folders: a static currentPath already set, then the share's saved
            // path, and / when that is empty or equals the share's username.
            if ((currentPath == null) || (currentPath.isEmpty()) || (currentPath.contentEquals(share.username)))
                currentPath = "/";

            // The root item is a folder item (isLocal true), so BrowseTask lists it.
            TrackItem rootItem = new TrackItem(StorageFileUtils.getNameFromPath(currentPath), "", new Date(), true, currentPath, null, 0);

            if (!(this instanceof FtpFileSearchFragment)) {
                // Browse only if we are not used as search fragment
                browseTo(rootItem, false);

                if ((shareIndex >= 0) && (shareIndex < handles.size())) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    // The chosen share's host is stored in default preferences under
                    // LastUsedNetworkShare.
                    editor.putString("LastUsedNetworkShare", this.share.host);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated FTPFileBrowserFragment", e, true);
        }

        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                stopLoading();
                // shutdownNow drops the thumbnails still queued for the old listing and interrupts
                // the download in progress.
                final ExecutorService previous = executor;
                previous.shutdownNow();
                executor = Executors.newSingleThreadScheduledExecutor();
                // Later thumbnail tasks share ftpClient, so they wait until the previous
                // executor's download has ended.
                executor.submit(new Runnable() {
                    public void run() {
                        while (!previous.isTerminated()) {
                            try {
                                previous.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                                // Keep waiting, the previous task still uses ftpClient.
                            }
                        }
                    }
                });

                // In selection mode a tap toggles the row; otherwise a folder opens and a file
                // starts playback through BrowseTask.
                if (selectionMode) {
                    toggleSelection(position);
                } else {
                    final TrackItem item = entries.get(position);
                    if (item != null)
                        browseTo(item, true);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AppCompatActivity activity = (AppCompatActivity) view.getContext();

                // toggleSelection acts only once selectionMode is true, which actionModeCallback.onCreateActionMode
                // sets.
                activity.startSupportActionMode(actionModeCallback);
                toggleSelection(position);
                return true;
            }
        });

        // The touch blocker, if the layout has one, gets a BlockTouchListener tied to the list.
        View blockTouchView = view.findViewById(ResourceIds.touchBlocker);
        if (blockTouchView != null)
            blockTouchView.setOnTouchListener(new BlockTouchListener(blockTouchView, listView));

    }

    @Override
    protected void onMetaChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    /**
     * The parameter is an Integer, so remove takes the value, not the index: toggling position 3
     * removes the element 3 wherever it sits in the list.
     */
    void toggleSelection(Integer position) {
        if (selectionMode) {
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position);
            } else {
                selectedPositions.add(position);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Drives multi-selection: creating it turns selectionMode on, its actions act on the selected
     * rows, and destroying it clears the selection.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            selectionMode = true;
            mode.getMenuInflater().inflate(MenuIds.actionMode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (getActivity() == null)
                return false;

            final ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
            decor.postDelayed(new Runnable() {
                public void run() {
                    // background a very early stage of action menu
                    int closeId = getResources().getIdentifier("action_mode_close_button", "id", "android");
                    View actionModeLayout = decor.findViewById(closeId);
                    if (actionModeLayout == null) {
                        actionModeLayout = decor.findViewById(ResourceIds.actionModeCloseButton);
                    }
                    if (actionModeLayout != null) {
                        if ((service.getPlaylist() != null) && (service.getPlaylist().getCurrentTrackInfo() != null)) {
                            ESDTrackInfo info = service.getPlaylist().getCurrentTrackInfo();
                            OneImageCache holder = AppUtils.findDefaultCache(info.getTitle(), info.getAlbum());
                            if (holder != null) {
                                Palette texture = holder.getPalette();
                                if (texture != null) {
                                    View groupView = (View) actionModeLayout.getParent();
                                    groupView.setBackgroundColor(texture.getDominantColor(0xFF000000));
                                }
                            }
                        }
                    }
                }
            }, 1);

            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            final int itemId = item.getItemId();

            // Selects every position from 0 to entries.size() - 1.
            if (itemId == ResourceIds.selectAll) {
                selectedPositions.clear();
                for (int i = 0; i < entries.size(); i++) {
                    selectedPositions.add(i);
                }

                adapter.notifyDataSetChanged();
                return true;
            } else if ((itemId == ResourceIds.playTrackNext) || (itemId == ResourceIds.addTracksToPlayList)) {
                // Positions are sorted so tracks keep list order, and positions beyond the current
                // entries are skipped. Folder rows become paths whose contents are fetched; file
                // rows become queue items at once.
                final ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<MediaQueue.QueueItem>();
                final ArrayList<String> pathsToGet = new ArrayList<String>();

                Collections.sort(selectedPositions);
                for (Integer pos : selectedPositions) {
                    if ((pos < 0) || (pos >= entries.size()))
                        continue;

                    if (entries.get(pos).isLocal)
                        pathsToGet.add(entries.get(pos).mimeType);
                    else
                        queueItems.add(new MediaQueue.QueueItem(entries.get(pos).trackInfo, service.getBrowseService(14)));
                }

                // Play next clears the queue before inserting at position 0, so the selection
                // replaces the queue.
                if (itemId == ResourceIds.playTrackNext) {
                    service.clearAndSaveQueue(false);
                }

                if (pathsToGet.size() > 0) {
                    // Folder contents arrive asynchronously, and the directly selected files are
                    // appended after the folder tracks before use.
                    new ArtistItem.FetchFolderContentsTask(pathsToGet, share, new ResultCallback<MediaQueue.QueueItem>() {
                        @Override
                        public void onResult(ArrayList<MediaQueue.QueueItem> items) {
                            if ((items == null) || (service == null))
                                return;

                            // see if remote files are selected as well, then add those too
                            items.addAll(queueItems);

                            if (items.size() > 0) {
                                if (itemId == ResourceIds.playTrackNext) {
                                    service.insertToQueue(items, 0);
                                } else {
                                    PlayListStorage.askToAddToPlayList(getActivity(), items, service.getServiceRef().get(), true);
                                }
                            }
                        }
                    }, service.getServiceRef().get()).execute();
                } else {
                    if (queueItems.size() > 0) {
                        if (itemId == ResourceIds.playTrackNext) {
                            service.insertToQueue(queueItems, 0);
                        } else {
                            PlayListStorage.askToAddToPlayList(getActivity(), queueItems, service.getServiceRef().get(), true);
                        }
                    }
                }
            }

            // Every action, including ones not matched above, ends the action mode, and
            // onDestroyActionMode then clears the selection.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving selection mode lets getView show folder artwork again instead of check
            // boxes.
            selectionMode = false;
            selectedPositions.clear();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * FtpDirMenuListener dispatches on the item title, so these labels must match the strings it
     * compares.
     */
    @SuppressLint("RestrictedApi")
    public void showDirPopUpMenu(View v, final TrackItem entry) {
        PopupMenu menu = new PopupMenu(v.getContext(), v);
        menu.getMenu().add(getString(StringResources.addToQueue)).setIcon(DrawableIds.iconAddToQueue);
        menu.getMenu().add(getString(StringResources.addToPlaylist)).setIcon(DrawableIds.iconAddToPlaylist);
        menu.getMenu().add(getString(StringResources.play)).setIcon(DrawableIds.iconPlay);
        menu.getMenu().add(getString(StringResources.partyShuffle)).setIcon(DrawableIds.iconShuffle);
        menu.getMenu().add(getString(StringResources.playNext)).setIcon(DrawableIds.iconPlay);
        menu.setOnMenuItemClickListener(new FtpDirMenuListener(this, entry));

        // Force icons to show
        MenuPopupHelper menuHelper;
        menuHelper = new MenuPopupHelper(v.getContext(), (MenuBuilder) menu.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    /**
     * Builds the file-row menu; FtpFileMenuListener matches these labels by title.
     */
    @SuppressLint("RestrictedApi")
    public void showFilePopUpMenu(View v, final TrackItem entry) {
        PopupMenu menu = new PopupMenu(v.getContext(), v);
        menu.getMenu().add(getString(StringResources.addToQueue)).setIcon(DrawableIds.iconAddToQueue);
        menu.getMenu().add(getString(StringResources.addToPlaylist)).setIcon(DrawableIds.iconAddToPlaylist);
        menu.getMenu().add(getString(StringResources.play)).setIcon(DrawableIds.iconPlay);
        menu.getMenu().add(getString(StringResources.metadata)).setIcon(DrawableIds.iconInfo);

        // Only search results get the open-folder item, since a browser row is already shown
        // inside its folder.
        if (this instanceof FtpFileSearchFragment)
            menu.getMenu().add(getString(StringResources.openFolder)).setIcon(DrawableIds.iconOpen);

        menu.setOnMenuItemClickListener(new FtpFileMenuListener(this, entry));

        // Force icons to show
        MenuPopupHelper menuHelper;
        menuHelper = new MenuPopupHelper(v.getContext(), (MenuBuilder) menu.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

    }

}
