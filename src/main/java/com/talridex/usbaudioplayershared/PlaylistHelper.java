/*
 * Reads M3U playlist files into ItemInfo lists and turns those items into playback queue items on
 * a background task. parseM3u reads the file line by line, keeps the latest '#' line as an entry's
 * displayName, normalizes drive letters, storage prefixes and relative paths, and stores the
 * playlist's parent folder in each entry's description. convertPlaylistAsync runs
 * PlaylistItemsToTrackModelsTask, which shows progress and resolves each entry through several
 * path fallbacks to a library item or a new native track. On the UI thread it may offer to save
 * the result as a UAPP playlist before handing the list to the callback.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class PlaylistHelper {

    /**
     * Returns the PlayLists folder under the app directory only when that folder already exists,
     * and null when the app directory is unknown or the folder is absent.
     */
    public static File getPlayListsDir(Context context) {
        String uappDirectory = MediaPlaybackService.getUappDirectory(context);
        if (uappDirectory != null) {
            File path = new File(uappDirectory + "/PlayLists");
            if (path.exists()) {
                return path;
            }
        }

        return null;
    }

    /**
     * trackModels is filled in doInBackground and read in onPostExecute and in the dialog
     * callbacks, so the task instance carries the result from the worker thread to the UI thread.
     */
    static class PlaylistItemsToTrackModelsTask extends AsyncTask<Void, Integer, Boolean> {
        MediaPlaybackService service;
        Vector<ItemInfo> playlistItems;
        ResultCallback<MediaQueue.QueueItem> callback;
        String playlistName;

        /**
         * Holds resolved items in playlist order; entries that cannot be resolved are skipped, so
         * this list can be shorter than playlistItems.
         */
        ArrayList<MediaQueue.QueueItem> trackModels = new ArrayList<>();

        PlaylistItemsToTrackModelsTask(MediaPlaybackService service, Vector<ItemInfo> playlistItems, ResultCallback<MediaQueue.QueueItem> callback, String playlistName) {
            this.service = service;
            this.playlistItems = playlistItems;
            this.callback = callback;
            this.playlistName = playlistName;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The value is the number of entries handled so far, measured against the maximum set
            // in onPreExecute.
            Progress.updateProgressValue(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // Clear memory
            System.gc();

            Progress.openProgressWindow(service.getString(R.string.loadingPlaylist));
            // The maximum equals the entry count, so the bar is full once every entry, resolved or
            // skipped, has called publishProgress.
            Progress.setProgressMax(playlistItems.size());
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                if (playlistItems != null && playlistItems.size() > 0) {
                    // The database may be null; each later lookup checks it before use.
                    LibraryDatabase db = (LibraryDatabase) service.getSourceDatabase(service.getBrowseService(8));

                    int maxSize = 250;

                    int index = 0;
                    // Built lazily, only when some entry cannot be found as a file, and then
                    // reused for the remaining entries.
                    HashMap<String, Long> mapNamesToIDs = null;
                    for (ItemInfo item : playlistItems) {
                        // Entries starting with "http" become stream tracks directly, without any
                        // file check.
                        if (item.path.startsWith("http")) {
                            // Web radio
                            ESDTrackInfo nativeTrack = ESDTrackInfo.getNewESDTrackInfo();
                            if (nativeTrack != null) {
                                nativeTrack.setFileName(item.path);
                                String trackTitle = item.path;
                                // The title is the text after the 11-character prefix, e.g.
                                // "#EXTINF:-1,Jazz Radio" gives "Jazz Radio"; any other display
                                // name leaves the URL as the title.
                                if (item.displayName != null && item.displayName.length() > 0 && item.displayName.startsWith("#EXTINF:-1,")) {
                                    trackTitle = item.displayName.substring(11);
                                }

                                nativeTrack.setTitle(trackTitle);

                                trackModels.add(new MediaQueue.QueueItem(nativeTrack, service.getBrowseService(2)));
                            }
                        } else {
                            FileEntry playlistItem;

                            if (item.path.startsWith("content")) {
                                playlistItem = service.getBrowseService(10).getFileEntry(item.path, false);
                            } else {
                                playlistItem = new LocalFile(item.path);
                            }

                            // Unresolvable entries still advance the progress count so the bar
                            // reaches its maximum.
                            if (playlistItem == null) {
                                index++;
                                publishProgress(index);
                                continue;
                            }

                            // Locate the file by matching a folder of its path in the playlist's folder
                            if (playlistItem != null && !playlistItem.isFile() && (playlistItem instanceof LocalFile)) {
                                String[] parts = playlistItem.getPath().split("/");
                                for (int i = 0; i < parts.length; i++) {
                                    String currPart = parts[i];

                                    int index2 = item.description.indexOf("/" + currPart + "/");
                                    if (index2 > 0) {
                                        String prefix = item.description.substring(0, index2);
                                        String startPart = parts[0];
                                        for (int k = 1; k <= i; k++) {
                                            startPart += "/" + parts[k];
                                        }

                                        startPart = startPart + "/";

                                        int index3 = item.path.indexOf(startPart);
                                        String restOfFile = item.path.substring(index3);
                                        playlistItem = new LocalFile(prefix + restOfFile);
                                        break;
                                    }
                                }
                            }

                            // Treats the path as relative to the playlist folder: a local path
                            // becomes "folder/path". On Android 8 and later, a SAF entry gets an
                            // encoded "/" (%2F) and the URI-encoded path appended to the folder
                            // URI, so "a b.mp3" is appended as "a%20b.mp3".
                            if (!playlistItem.isFile()) {
                                // Try with description
                                if (item.description != null && item.description.length() > 0) {
                                    if (playlistItem instanceof LocalFile) {
                                        playlistItem = new LocalFile(item.description + "/" + item.path);
                                    } else if ((playlistItem instanceof SafFileEntry) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)){
                                        String newUriStr = item.description + "%2F";
                                        Uri myUri = Uri.parse(newUriStr + Uri.encode(item.path));

                                        playlistItem = new SafFileEntry(service, myUri.toString(), false);
                                    }
                                }
                            }

                            // Check for M3U files using /sdcard/
                            if (!playlistItem.isFile() && (playlistItem instanceof LocalFile)) {
                                if (item.path.startsWith("/sdcard/")) {
                                    String newFile = item.path.replace("/sdcard/", "/storage/emulated/0/");
                                    playlistItem = new LocalFile(newFile);
                                } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && item.path.startsWith("/mnt/sdcard/")) {
                                    // Try redirecting from /mnt/sdcard to /storage/emulated/0
                                    String newFile = item.path.replace("/mnt/sdcard/", "/storage/emulated/0/");
                                    playlistItem = new LocalFile(newFile);
                                } else {
                                    String newFile2 = "/storage/emulated/0" + item.path;
                                    playlistItem = new LocalFile(newFile2);

                                    Progress.appendErrorLog("Changed m3u file2 from " + item.path + " to " + playlistItem.getPath());
                                }
                            }

                            // As a last resort, the first library path ending with the entry's
                            // file name is used; HashMap iteration order decides which of several
                            // matches wins. Because playlistItem stays a non-file here, the block
                            // below adds nothing more for this entry.
                            if (!playlistItem.isFile() && (db != null)) {
                                if (mapNamesToIDs == null)
                                    mapNamesToIDs = db.getPathToIdMap();

                                if (mapNamesToIDs != null) {
                                    String fileName = StorageFileUtils.getNameFromPath(item.path);

                                    for (String currPath : mapNamesToIDs.keySet()) {
                                        if (currPath.endsWith(fileName)) {
                                            MediaQueue.QueueItem trackModel = db.findQueueItem(currPath);
                                            if (trackModel != null)
                                                trackModels.add(trackModel);
                                            break;
                                        }
                                    }
                                }
                            }

                            // Found files are added only while a database is available: the
                            // library's own item is preferred, otherwise a native track is built
                            // from the path.
                            if (playlistItem.isFile() && !playlistItem.isDirectory()) {
                                if (db != null) {
                                    try {
                                        MediaQueue.QueueItem trackModel = db.findQueueItem(playlistItem.getPath());
                                        if (trackModel != null) {
                                            trackModels.add(trackModel);
                                        } else {
                                            ESDTrackInfo nativeTrack = ESDTrackInfo.getNewESDTrackInfo();
                                            if (nativeTrack != null) {
                                                String canonicalPath = null;
                                                try {
                                                    canonicalPath = playlistItem.getPath();
                                                } catch (Exception e) {
                                                    Progress.logE("getCanonicalPath playListItemsToTrackModels", e);
                                                }

                                                if (canonicalPath == null)
                                                    canonicalPath = playlistItem.getPath();

                                                nativeTrack.setFileName(canonicalPath);
                                                nativeTrack.setTitle(playlistItem.getName());

                                                boolean override = false;

                                                StreamProviderCallbacks browseService = service.getBrowseService(1);
                                                if (canonicalPath.startsWith("smb://")) {
                                                    browseService = service.getBrowseService(3);
                                                }
                                                else if (canonicalPath.startsWith("http://")) {
                                                    browseService = service.getBrowseService(2);
                                                } else if (canonicalPath.startsWith("content://")) {
                                                    browseService = service.getBrowseService(10);
                                                    if (playlistItems.size() < maxSize) {
                                                        IStreamProvider streamProvider = service.getBrowseService(10).createStreamProvider(service, nativeTrack.getFileName(), "");
                                                        nativeTrack.setMetaStreamProvider(streamProvider);
                                                        AvCodecDecoderUtils.fillTrackInfoWithOptions(nativeTrack, streamProvider, true, override, 0, 0);
                                                    }
                                                } else if (canonicalPath.startsWith("/storage") && (playlistItems.size() < maxSize)) {
                                                    AvCodecDecoderUtils.fillTrackInfoWithOptions(nativeTrack, null, true, override, 0, 0);
                                                }
                                                trackModels.add(new MediaQueue.QueueItem(nativeTrack, browseService));
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A failure on one entry is logged and the loop continues
                                        // with the next.
                                        Progress.logE("playListItemsToTrackModels", e);
                                    }
                                }
                            }
                        }

                        index++;
                        publishProgress(index);
                    }

                }
            } catch (Exception ex) {
                // An exception outside the per-entry try ends the loop, but the tracks collected
                // so far are still delivered, because onPostExecute reads trackModels and not the
                // result flag.
                Progress.appendErrorLog("Exception in playListItemsToTrackModels " + ex);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                Progress.closeProgressWindow();
                // Offer to convert the playlist to a UAPP playlist
                if (playlistName.length() > 0) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ScreenSlidePagerActivity.m_activity);
                    if (sharedPref.getBoolean("AskConvertToUAPPPlaylist", true)) {
                        ErrorReporter.askQuestionWithLinks(ScreenSlidePagerActivity.m_activity, service.getString(R.string.convertToUappPlaylistQuestion),
                                service.getString(android.R.string.ok),
                                service.getString(android.R.string.cancel), new PlaybackListener() {

                                    @Override
                                    public void onFailure() {
                                        try {
                                            // The saved playlist is named from the playlist path,
                                            // with folders and extension stripped.
                                            String playListNameWithoutExtension = StorageFileUtils.getNameFromPath(playlistName);
                                            playListNameWithoutExtension = AppUtils.stripFileExtension(playListNameWithoutExtension);
                                            PlayListStorage.savePlayList(playListNameWithoutExtension,
                                                    trackModels, service);
                                        } catch (Exception ex) {
                                            Progress.appendErrorLog("Exception " + ex.getMessage());
                                        }
                                        // Reached whether or not saving succeeds. If saving throws,
                                        // the error is logged and the tracks are still delivered.
                                        callback.onResult(trackModels);
                                    }

                                    @Override
                                    public void onReady() {
                                        callback.onResult(trackModels);
                                    }
                                }        );
                    } else {
                        callback.onResult(trackModels);
                    }
                } else {
                    callback.onResult(trackModels);
                }
            } catch (Exception ex) {
                // If an exception is raised here, the error dialog is shown and the callback may
                // never receive the tracks.
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post PlayListItemsToTrackModelsTask", ex, true);
            }
        }
    }

    /**
     * AsyncTask.execute must be called on the UI thread; the callback later receives the whole
     * list on that thread.
     */
    public static void convertPlaylistAsync(MediaPlaybackService service, Vector<ItemInfo> playlistItems, ResultCallback<MediaQueue.QueueItem> callback, String playlistName) {
        PlaylistItemsToTrackModelsTask asyncTask = new PlaylistItemsToTrackModelsTask(service, playlistItems, callback, playlistName);
        asyncTask.execute();
    }

    /**
     * A non-negative source_index resolves fileName through that browse service; a negative one
     * builds the file object from the path. The result is never null and is empty when the file
     * cannot be opened.
     */
    public static Vector<ItemInfo> parseM3u(String fileName, MediaPlaybackService service, int source_index)
    {
        Vector<ItemInfo> playlistItems = new Vector<ItemInfo>();

        FileEntry f = null;
        BufferedReader reader = null;

        if (fileName != null) {

            if (source_index >= 0)
                f = service.getBrowseService(source_index).getFileEntry(fileName, false);
            else
                f = StorageFileUtils.createFileObject(service, fileName, false);

            if (f != null) {
                // A name that is not a file is retried inside the PlayLists folder through the
                // same browse service.
                if (!f.isFile()) {
                    // Otherwise look for it in the PlayLists directory
                    f = service.getBrowseService(source_index).getFileEntry(PlaylistHelper.getPlayListsDir(service) + "/" + fileName, false);
                }
            }

            if (f != null && f.isFile()) {
                try {
                    String encoding = service.getMetaDataEncoding();
                    if (encoding == null || encoding.length() == 0)
                        encoding = "UTF8";

                    reader = new BufferedReader(new InputStreamReader(f.getInputStream(), encoding));
                    String line = null;

                    Progress.appendLog("Reading M3U file " + fileName);

                    String description = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines of zero or one character are ignored; the byte-order mark is
                        // stripped only after this length check.
                        if (line.length() > 1) {
                            // on Android a line can contain Unicode BOM 0xFEFF, remove
                            if (line.charAt(0) == 0xFEFF)
                                line = line.substring(1);

                            // Only the latest '#' line before an entry is kept, and it is cleared
                            // after each entry, so a header line with no EXTINF after it attaches
                            // to the first entry.
                            if (line.startsWith("#")) {
                                description = line;
                                continue;
                            }

                            // Entries of three characters or fewer are dropped; backslashes become
                            // slashes and a drive letter is cut, so "C:\Music\a.mp3" becomes
                            // "/Music/a.mp3".
                            if (line.length() > 3) {
                                String item = line.replace('\\', '/');
                                ItemInfo newItemInfo = null;

                                if (item.charAt(1) == ':')
                                    item = item.substring(2);
                                if (item.startsWith("http")) {
                                    // Web radio case
                                    newItemInfo = new ItemInfo(item);
                                } else if (item.startsWith("content:")) {
                                    newItemInfo = new ItemInfo(item);
                                } else if (item.startsWith("primary/")) {
                                    // Try to set the path directly, if it starts with primary/
                                    String canonicalPath = "/storage/emulated/0" + item.substring(7);
                                    newItemInfo = new ItemInfo(canonicalPath);
                                } else if ((item.length() > 9) && (item.charAt(4) == '-') && (item.charAt(9) == '/')) {
                                    // this is a path to an SD Card with encoded volume
                                    String volume = "/storage/" + item.substring(0, 8);
                                    File[] externalDirs = service.getExternalFilesDirs(null);
                                    boolean alReadyFound = false;
                                    if (externalDirs != null) {
                                        for (File ext : externalDirs) {
                                            if (ext != null) {
                                                Logger.logVerbose("ext = " + ext);
                                                if (ext.getAbsolutePath().startsWith(volume)) {
                                                    // Found matching SD Card, create item
                                                    String canonicalPath = volume + item.substring(8);
                                                    newItemInfo = new ItemInfo(canonicalPath);

                                                    alReadyFound = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Without a matching external folder, a relative path is
                                    // resolved against the playlist file via getChild.
                                    if (alReadyFound == false) {
                                        if (!item.startsWith("/") && !item.startsWith("smb")) {
                                            // Create full path
                                            FileEntry newFileEntry = f.getChild(item);

                                            item = newFileEntry.getPath();
                                        }
                                        newItemInfo = new ItemInfo(item);
                                    }
                                } else {
                                    // Create full path
                                    if (!item.startsWith("/") && !item.startsWith("smb")) {
                                        FileEntry newFileEntry = f.getChild(item);

                                        item = newFileEntry.getPath();
                                    }
                                    newItemInfo = new ItemInfo(item);
                                }

                                if (description != null)
                                    newItemInfo.displayName = new String(description);

                                // Mark that it is relative to the location of this m3u file
                                newItemInfo.description = f.getParentPath();

                                playlistItems.add(newItemInfo);
                                description = null;
                            }
                        }
                    }

                    Progress.appendLog("Reading done");

                    reader.close();

                } catch (Exception ex) {
                    // A read error is logged and the entries parsed before it are still returned.
                    Progress.appendErrorLog("Exception when parsing m3u file: " + ex);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            Progress.logE("parseM3u close", e);
                        }
                    }
                }
            }
        }

        return playlistItems;

    }

}
