/*
 * Keeps playlists as XML files in a PlayListsV3 folder under the app directory and shows the
 * dialogs that pick, create or extend them. Creating a playlist writes an empty file and then
 * appends to it. Appending reads the existing entries, checks the new items for duplicates and
 * rewrites the whole file through savePlayList. Reading parses a file and hands each Queue element
 * to the service's queue, which fills the caller's list. Any indices the queue reports as missing
 * are then revisited on a background thread that probes network hosts and prepares remote tracks.
 * Names are compared case-insensitively and get an .xml suffix when they lack one.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.talridex.usbplayernative.ESDPlayList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// v3 storage
public class PlayListStorage {

    /**
     * Appends the given items to an existing playlist file as one block; nothing happens when the
     * file is missing or the list is null. Example: existing entries a.flac and b.flac and new
     * list c.flac and b.flac. c matches nothing, but b matches, so the user is asked instead. The
     * onFailure branch would then save a, b, c, b.
     */
    public static void appendToPlayList(String name, ArrayList<MediaQueue.QueueItem> list, final MediaPlaybackService service) {
        // The service serves as the Context for locating the folder and for the question's
        // strings, so without it nothing is done.
        if (service == null) {
            Progress.appendErrorLog("appendToExistingPlayList called with null service");
            return;
        }

        // The test lowercases the name first: "Mix" becomes "Mix.xml" and "Mix.XML" is kept as it
        // is. This lets callers pass the extension-less labels shown in the dialogs.
        if (!name.toLowerCase().endsWith(".xml"))
            name += ".xml";

        // The folder is null when the app directory is unknown or the folder cannot be created,
        // and then nothing is written.
        File dir = PlayListStorage.getPlayListsFolder(service);
        if (dir == null)
            return;

        // check for duplicates in playlist
        File thePlayList = new File(PlayListStorage.getPlayListsFolder(service), name);
        try {
            if (thePlayList.exists() && thePlayList.isFile() && list != null) {
                // Read existing items
                final ArrayList<MediaQueue.QueueItem> existingItems = PlayListStorage.readPlayListFile(thePlayList.getAbsolutePath(), service);

                // One flag covers the whole new list. The first duplicate found ends the inner
                // loop, and the check below ends the outer one, so the remaining items are not
                // examined.
                boolean found = false;

                // Iterate through new selection
                for (MediaQueue.QueueItem newItem : list) {
                    String file = newItem.trackInfo.getFileName();
                    // Tidal entries are compared by ID and everything else by file name. The kind
                    // of the new item decides which field is compared on both sides.
                    if (newItem.model instanceof DeferredTrack)
                        file = newItem.trackInfo.getID();

                    // and check all existing items
                    for (MediaQueue.QueueItem item : existingItems) {
                        if (newItem.model instanceof DeferredTrack) {
                            if (item.trackInfo.getID().contentEquals(file)) {
                                found = true;
                                break;
                            }
                        } else if (item.trackInfo.getFileName().contentEquals(file)) {
                            found = true;
                            break;
                        }
                    }
                    if (found)
                        break;
                }

                // if we found no duplicates, append whole block
                if (!found) {
                    // readPlayListFile returns a freshly built list. Adding to it and saving
                    // rewrites the file with the old entries first, followed by the new ones in
                    // their given order.
                    existingItems.addAll(list);
                    PlayListStorage.savePlayList(name, existingItems, service);
                } else {
                    final String finalName = name;
                    // The question is hosted by the static ScreenSlidePagerActivity.m_activity,
                    // and its texts come from the service. In the anonymous listener, onFailure
                    // appends the whole list, duplicates included, and saves; onReady leaves the
                    // file unchanged.
                    ErrorReporter.askQuestionWithLinks(ScreenSlidePagerActivity.m_activity, service.getString(StringIds.stringItemsAlreadyInPlayList),
                            service.getString(android.R.string.yes), service.getString(android.R.string.no), new PlaybackListener() {
                                @Override
                                public void onFailure() {
                                    // This runs later, from the dialog, after the surrounding try
                                    // has returned, so it must catch its own exceptions.
                                    try {
                                        existingItems.addAll(list);
                                        PlayListStorage.savePlayList(finalName, existingItems, service);
                                    } catch (Exception ex) {
                                        Progress.appendErrorLog("Exception " + ex.getMessage());
                                    }
                                }

                                @Override
                                public void onReady() {
                                }
                            });
                }


            }
        } catch (Exception e1) {
            // Failures while reading or saving are only logged; the caller gets no signal.
            Progress.appendErrorLog("Exception in appendToExistingPlayListV3 " + e1);
        }
    }

    /**
     * Shows a list dialog whose entries are, in order: the add-to-queue label when
     * includingSelectedOption is set, the new-playlist label, then each playlist name. Playlist
     * names are sorted ignoring case. PlayListSelectListener receives this same label list and
     * matches entries by text.
     */
    static void askToAddToPlayList(final Activity activity, final ArrayList<MediaQueue.QueueItem> list, final MediaPlaybackService service, boolean includingSelectedOption) {
        if (service == null) {
            Progress.appendErrorLog("askToAddToPlayList called with null service");
            return;
        }
        if (activity == null) {
            Progress.appendErrorLog("askToAddToPlayList called with null activity");
            return;
        }

        // listPlayListFiles builds and returns a new vector on every path, so the result here is
        // never null.
        Vector<File> playListFiles = PlayListStorage.listPlayListFiles(service);

        ArrayList<String> items = new ArrayList<String>();
        if (includingSelectedOption)
            items.add(activity.getString(StringIds.stringAddToQueue));
        items.add(activity.getString(StringIds.stringNewPlayList));
        for (int i = 0; i < playListFiles.size(); i++) {
            // The displayed label is what appendToPlayList later receives as the playlist name.
            // appendToPlayList appends .xml when the name lacks it.
            items.add(AppUtils.stripFileExtension(playListFiles.get(i).getName()));
        }
        CharSequence[] cs = items.toArray(new CharSequence[0]);
        android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(activity);
        builder1.setItems(cs, new PlayListSelectListener(items, activity, list, service));
        android.app.AlertDialog alert1 = builder1.create();
        alert1.show();

    }

    /**
     * Builds the chooser used with a StringListener. The new-playlist label is always added first,
     * which PlayListChoiceListener relies on when it treats position 0 as "create". The sorted
     * playlist names follow.
     */
    static void showPlayListChooser(final Activity activity, MediaPlaybackService service, final StringListener listener) {
        Vector<File> playListFiles = PlayListStorage.listPlayListFiles(service);

        ArrayList<String> items = new ArrayList<String>();
        items.add(activity.getString(StringIds.stringNewPlayList));
        if (playListFiles != null) {
            for (int i = 0; i < playListFiles.size(); i++) {
                items.add(AppUtils.stripFileExtension(playListFiles.get(i).getName()));
            }
        }
        final CharSequence[] cs = items.toArray(new CharSequence[items.size()]);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setItems(cs, new PlayListChoiceListener(activity, listener, service, items));
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Creates an empty playlist file and then fills it through appendToPlayList. If a playlist
     * with the same name exists, it only shows a toast.
     */
    public static void createPlayList(Activity activity, String playListName, ArrayList<MediaQueue.QueueItem> selectedItems, MediaPlaybackService service) {
        if (service == null) {
            Progress.appendErrorLog("createPlayList called with null service");
            return;
        }

        if (!playListName.toLowerCase().endsWith(".xml"))
            playListName += ".xml";

        // The name comparison ignores case. For example, "party" matches an existing "Party.xml",
        // so the method returns without writing anything, showing a toast only when an activity
        // was given.
        Vector<File> playListFiles = PlayListStorage.listPlayListFiles(service);
        if (playListFiles != null) {
            for (int i1 = 0; i1 < playListFiles.size(); i1++) {
                if (playListFiles.get(i1).getName().toLowerCase().contentEquals(playListName.toLowerCase())) {
                    if (activity != null)
                        ErrorReporter.showShortToast(activity, activity.getString(StringIds.stringPlayListExists));
                    return;
                }
            }
        }

        File dir = PlayListStorage.getPlayListsFolder(service);
        if (dir != null) {
            File file = new File(PlayListStorage.getPlayListsFolder(service), playListName);
            try {
                // createNewFile returns false if the file already exists, and then nothing is
                // appended. Otherwise appendToPlayList reads the zero-length file as empty, finds
                // no duplicates and saves selectedItems as the whole content. With an empty list
                // the saved file holds only the PlayQueue root.
                if (file.createNewFile()) {
                    PlayListStorage.appendToPlayList(playListName, selectedItems, service);
                }
            } catch (Exception e1) {
                Progress.appendErrorLog("Exception in createPlayList " + e1);
            }
        } else {
            Logger.logError("getPlayListsFolder == null!");
        }
    }

    /**
     * Returns the .xml files in the playlists folder, checking the suffix case-insensitively,
     * sorted by name ignoring case. Example: "b.xml", "A.xml" and "c.XML" come back as A, b, c. An
     * empty vector is returned when the folder is unavailable or listFiles returns null.
     */
    static Vector<File> listPlayListFiles(Context context) {
        Vector<File> results = new Vector<File>();
        File dir = getPlayListsFolder(context);
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null)
                for (File f : files) {
                    if (f.getAbsolutePath().toLowerCase().endsWith(".xml"))
                        results.add(f);
                }
        }
        // Sort list
        Collections.sort(results, new Comparator<File>() {
            @Override
            public int compare(File object1, File object2) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        });

        return results;
    }

    /**
     * Builds one ESDPlayList per file. Its title is the full file name including .xml, and
     * updatedAt is File.lastModified in milliseconds since the epoch. renamePlayList uses that
     * title directly as the old file name, so the extension must stay in it.
     */
    static ArrayList<ESDPlayList> getPlayLists(Context context) {
        ArrayList<ESDPlayList> outputList = new ArrayList<ESDPlayList>();
        Vector<File> playListFiles = PlayListStorage.listPlayListFiles(context);

        for (File file : playListFiles) {
            ESDPlayList list = ESDPlayList.createNew();
            list.setTitle(file.getName());
            list.setUpdatedAt(file.lastModified());
            outputList.add(list);
        }

        return outputList;
    }

    /**
     * Returns the PlayListsV3 subfolder of the app directory, creating it when absent. mkdir
     * creates only that last level, so the app directory itself must already exist. The result is
     * null when the app directory is unknown or creation fails. Each call checks again, so
     * repeated calls are consistent with the disk.
     */
    public static File getPlayListsFolder(Context context) {
        String UAPPFolder = MediaPlaybackService.getUappDirectory(context);
        if (UAPPFolder != null) {
            File pLFolder = new File(UAPPFolder + "/PlayListsV3");
            if (pLFolder.exists())
                return pLFolder;
            if (pLFolder.mkdir())
                return pLFolder;
        }
        return null;
    }

    /**
     * Parses the file into a DOM and passes the document, the output list and the mode to
     * readQueueDocument. A missing file returns silently and leaves the list unchanged. An
     * unreadable file is only logged, and parsing is still attempted. Any read or parse exception
     * is logged, so callers may get a partly filled or empty list.
     */
    static void loadPlayListFile(File playListFile, MediaPlaybackService service, ArrayList<MediaQueue.QueueItem> outputItems, int mode) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = dbf.newDocumentBuilder();

            if (!playListFile.exists())
                return;
            if (!playListFile.canRead()){
                Logger.logVerbose("cannot read");
            }

            org.w3c.dom.Document doc = builder.parse(playListFile);
            if (doc == null) {
                Progress.appendErrorLog("Error reading queue file " + playListFile.getAbsolutePath());
            } else
                PlayListStorage.readQueueDocument(doc, service, outputItems, mode);
        } catch (Exception e) {
            Progress.logE("reloadQueue PlayListV3Model", e);
        }
    }


    /**
     * Accepts only a document whose root is PlayQueue. Each Queue child element goes to
     * service.queue.loadPlayQueueInfo, which appends to outputItems and records indices in
     * missingFiles. The mode is forwarded unchanged. Text and whitespace nodes are skipped by the
     * element-type check, and a null service.queue skips every element.
     */
    static void readQueueDocument(org.w3c.dom.Document doc, MediaPlaybackService service, ArrayList<MediaQueue.QueueItem> outputItems, int mode) {
        try {
            Element top = doc.getDocumentElement();
            if (top != null && top.getNodeName().contentEquals("PlayQueue")) {
                Node n = top.getFirstChild();

                Vector<Integer> missingFiles = new Vector<>();

                while (n != null) {
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element) n;

                        if (n.getNodeName().contentEquals("Queue")) {
                            if (service.queue != null) {
                                service.queue.loadPlayQueueInfo(e, service, missingFiles, outputItems, mode);
                            }
                        }
                    }
                    n = n.getNextSibling();
                }
                // The follow-up runs only when indices were reported. It runs on the thread-pool
                // executor, so the caller gets outputItems back before host probing and track
                // preparation finish.
                if (missingFiles.size() > 0) {
                    final Vector<Integer> finalizedMissingFiles = missingFiles;
                    new AsyncTask<Vector<Integer>, Void, Boolean>() {
                        final Vector<Integer> failedIndices = new Vector<Integer>();
                        ArrayList<MediaQueue.QueueItem> itemsCopy = new ArrayList<MediaQueue.QueueItem>();
                        @Override
                        protected void onPostExecute(Boolean result) {
                        }

                        @Override
                        protected void onPreExecute() {
                            // The copy is taken before doInBackground starts, so the background
                            // work uses its own list of item references. The items themselves are
                            // still shared with outputItems.
                            itemsCopy.addAll(outputItems);
                        }

                        @Override
                        protected Boolean doInBackground(Vector<Integer>... params) {
                            boolean result = true;
                            try {
                                // params[0] is the missing-index vector passed to
                                // executeOnExecutor.
                                if (params.length > 0) {
                                    Vector<Integer> indices = params[0];

                                    // Check availability of URLs
                                    Vector<String> nonavailableHosts = new Vector<String>();
                                    Vector<String> availableHosts = new Vector<String>();

                                    // Check if the network is available which can take a big amount of time,
                                    // especially when there are many tracks (which are on the network/samba).
                                    // Remember this for the next network track, so you don't need to repeat the test
                                    for (int i = 0; i < indices.size(); i++) {
                                        // In this first pass only network-backed models are
                                        // probed, by the host in their file name. Each host is
                                        // probed at most once per task. Example: five tracks on
                                        // one unreachable host cost one probe of up to 2000 ms.
                                        // The other four are then failed straight from
                                        // nonavailableHosts.
                                        final int theIndex = indices.get(i);
                                        // Indices outside the snapshot are logged and skipped
                                        // rather than allowed to throw.
                                        if (theIndex < 0 || theIndex >= itemsCopy.size()) {
                                            Progress.appendErrorLog("Postprocessed item " + theIndex + " was larger than queue size " + itemsCopy.size());
                                            continue;
                                        }
                                        if (itemsCopy.get(theIndex) != null) {
                                            StreamProviderCallbacks theItem = itemsCopy.get(theIndex).model;
                                            if (theItem instanceof SambaShareProvider ||
                                                            theItem instanceof SambaTrack ||
                                                            theItem instanceof RadioStationModel ||
                                                            theItem instanceof DlnaPlaybackModel ||
                                                            theItem instanceof WebDavModel ||
                                                            theItem instanceof PlaylistUrlResolver
                                                    ) {
                                                String file = itemsCopy.get(theIndex).trackInfo.getFileName();
                                                try {
                                                    final String host = AppUtils.getHostFromUrl(file);
                                                    // An empty host gives no probe, and the index is not
                                                    // failed, so the second pass still prepares the
                                                    // item.
                                                    if (host.length() > 0) {
                                                        boolean foundInInvalid = false;
                                                        for (int j = 0; j < nonavailableHosts.size(); j++) {
                                                            if (nonavailableHosts.get(j).contentEquals(host)) {
                                                                foundInInvalid = true;
                                                                break;
                                                            }
                                                        }
                                                        // A host already known to be unreachable fails the
                                                        // index at once, without another probe.
                                                        if (foundInInvalid) {
                                                            failedIndices.add(theIndex);
                                                            continue;
                                                        }

                                                        boolean foundInValid = false;
                                                        for (int k = 0; k < availableHosts.size(); k++) {
                                                            if (availableHosts.get(k).contentEquals(host)) {
                                                                foundInValid = true;
                                                                break;
                                                            }
                                                        }
                                                        // A host already known to be reachable needs no
                                                        // probe, and its index stays out of failedIndices.
                                                        if (foundInValid) {
                                                            continue;
                                                        } else {
                                                            // Name resolution failures throw into the catch
                                                            // below. isReachable waits at most 2000 ms for a
                                                            // reply.
                                                            InetAddress theInet = InetAddress.getByName(host);
                                                            if (theInet.isReachable(2000)) {


                                                                foundInValid = false;
                                                                for (int k = 0; k < availableHosts.size(); k++) {
                                                                    if (availableHosts.get(k).contentEquals(host)) {
                                                                        foundInValid = true;
                                                                        break;
                                                                    }
                                                                }
                                                                if (foundInValid) {
                                                                    continue;
                                                                } else {
                                                                    // Add it to the list
                                                                    availableHosts.add(host);
                                                                }
                                                            } else {
                                                                // An unreachable host marks this index as failed and
                                                                // is remembered, so later tracks on the same host
                                                                // skip the probe.
                                                                Progress.appendErrorLog("Network wasn't reachable");
                                                                // Add it to the list
                                                                failedIndices.add(theIndex);
                                                                nonavailableHosts.add(host);
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e1) {
                                                    // On an exception the index is not added to
                                                    // failedIndices, so the second pass still prepares
                                                    // the item.
                                                    Progress.appendErrorLog("Exception when trying to get inetaddress " + e1.getMessage());
                                                }
                                            }
                                        }
                                    }

                                    // Add items found
                                    boolean shownDialog = false;
                                    // In the second pass each in-range index that did not fail is
                                    // prepared according to its model type. Models of other types
                                    // are left as loaded.
                                    MediaPlaybackService theService = service;
                                    for (int i = 0; i < indices.size(); i++) {
                                        final int theIndex = indices.get(i);
                                        if (theIndex >= itemsCopy.size() || theIndex < 0) {
                                            Progress.appendErrorLog("Postprocessed item " + theIndex + " was larger than queue size " + itemsCopy.size() + ", i = " + i);
                                            continue;
                                        }
                                        // Items on unreachable hosts get no prepare call.
                                        if (failedIndices.contains(theIndex))
                                            continue;

                                        StreamProviderCallbacks theItem = itemsCopy.get(theIndex).model;

                                        // DeferredTrack items are not prepared here. When
                                        // tidalDatabase is not logged in, goOnline is called once
                                        // per task, however many such items there are, and the
                                        // result becomes false. The listener passed to goOnline
                                        // does nothing.
                                        if (theItem instanceof DeferredTrack) {
                                                if (theService.tidalDatabase.isLoggedIn() == false) {
                                                    // Go online first, asking only once
                                                    if (!shownDialog) {
                                                        shownDialog = true;
                                                        theService.tidalDatabase.goOnline(theService, new PlaybackListener() {
                                                            @Override
                                                            public void onReady() {
                                                            }

                                                            @Override
                                                            public void onFailure() {
                                                            }
                                                        });
                                                        result = false;
                                                    }
                                                }
                                        } else if (theItem instanceof SambaShareProvider) {
                                            SambaShareProvider theFileItem = (SambaShareProvider) theItem;
                                            // SambaShareProvider and SambaTrack items go through
                                            // prepareForQueue, and WebDavModel items through
                                            // preAddToQueue, each with the same three false flags.
                                            theFileItem.prepareForQueue(itemsCopy.get(theIndex).trackInfo, false, false, false);
                                        } else if (theItem instanceof SambaTrack) {
                                            SambaTrack theFileItem = (SambaTrack) theItem;
                                            theFileItem.prepareForQueue(itemsCopy.get(theIndex).trackInfo, false, false, false);
                                        } else if (theItem instanceof WebDavModel) {
                                            WebDavModel theFolderItem = (WebDavModel) theItem;
                                            theFolderItem.preAddToQueue(itemsCopy.get(theIndex).trackInfo, false, false, false);
                                        }
                                    }
                                }
                                // The result is true unless the login request was issued, and
                                // onPostExecute ignores it.
                                return result;
                            } catch (OutOfMemoryError e) {
                                // Both catch paths show a dialog on the static
                                // ScreenSlidePagerActivity.m_activity and then fall through to
                                // return false.
                                ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringIds.stringOutOfMemory) + "!",
                                        ScreenSlidePagerActivity.m_activity.getString(StringIds.stringOutOfMemoryMessage));
                            } catch (Exception ex) {
                                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread reloadQueue", ex, true);
                            }

                            return false;
                        }

                        ;
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalizedMissingFiles);
                }
            } else {
                // With a wrong or missing root the output list is left untouched.
                Progress.appendErrorLog("Error with root node of queue file");
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception " + e);
            e.printStackTrace();
        }
    }


    /**
     * Accepts a full path or a bare playlist name, with or without .xml. Example: "Party" becomes
     * "Party.xml". If that does not exist relative to the working directory, it is looked up in
     * the playlists folder. Missing or zero-length files give an empty list without parsing. Mode
     * 40000 is forwarded to loadPlayQueueInfo.
     */
    public static ArrayList<MediaQueue.QueueItem> readPlayListFile(String filePathIn, MediaPlaybackService service) {
        ArrayList<MediaQueue.QueueItem> selectedItems = new ArrayList<MediaQueue.QueueItem>();

        if (filePathIn != null) {
            String filePath = filePathIn;
            if (!filePath.toLowerCase().endsWith(".xml"))
                filePath += ".xml";

            File file = new File(filePath);
            if (!file.exists())
                file = new File(PlayListStorage.getPlayListsFolder(service), filePath);
            if (file.exists() && file.length() > 0) {
                try {
                    PlayListStorage.loadPlayListFile(file, service, selectedItems, 40000);
                } catch (Exception e1) {
                    Progress.appendErrorLog("Exception in readPlayListFile " + e1);
                }
            }
        }

        return selectedItems;
    }

    /**
     * Uses the same path lookup as readPlayListFile but forwards mode 1 instead of 40000. What the
     * mode changes is decided inside loadPlayQueueInfo.
     */
    public static ArrayList<MediaQueue.QueueItem> readPlayListFileSingleItem(String filePathIn, MediaPlaybackService service) {
        ArrayList<MediaQueue.QueueItem> selectedItems = new ArrayList<MediaQueue.QueueItem>();

        if (filePathIn != null) {
            String filePath = filePathIn;
            if (!filePath.toLowerCase().endsWith(".xml"))
                filePath += ".xml";

            File file = new File(filePath);
            if (!file.exists())
                file = new File(PlayListStorage.getPlayListsFolder(service), filePath);
            if (file.exists() && file.length() > 0) {
                try {
                    PlayListStorage.loadPlayListFile(file, service, selectedItems, 1);
                } catch (Exception e1) {
                    Progress.appendErrorLog("Exception in readPlayListFileSingleItem " + e1);
                }
            }
        }

        return selectedItems;
    }

    /**
     * Takes the old file name from the title that getPlayLists set, including .xml. The new name
     * gets .xml when it lacks it and is written into the title before the rename is attempted. A
     * false result from renameTo is only logged, and the title keeps the new name. Nothing happens
     * when the folder is unavailable.
     */
    public static void renamePlayList(ESDPlayList theList, String newName, Context context) {
        String oldName = theList.getTitle();
        File dir = PlayListStorage.getPlayListsFolder(context);
        if (dir != null) {
            if (!newName.toLowerCase().endsWith(".xml"))
                newName += ".xml";

            theList.setTitle(newName);

            File from = new File(PlayListStorage.getPlayListsFolder(context), oldName);
            File to = new File(PlayListStorage.getPlayListsFolder(context), newName);
            try {
                if (from.renameTo(to) == false)
                    Progress.appendErrorLog("Rename failed from " + from.getAbsolutePath() + " to " + to.getAbsolutePath() + " in renamePlayList");
            } catch (Exception e1) {
                Progress.appendErrorLog("Exception in renamePlayList " + e1);
            }
        }
    }

    /**
     * Acts only when a playlist with this name exists, compared ignoring case. It deletes that
     * file and creates it again through createPlayList. Once the file is gone, createPlayList's
     * existence check passes and selectedItems become the whole content. A failed delete is
     * logged, but createPlayList is still called.
     */
    public static void replacePlayList(Activity activity, String playListName, ArrayList<MediaQueue.QueueItem> selectedItems, MediaPlaybackService service) {
        if (service == null) {
            Progress.appendErrorLog("replacePlayList called with null service");
            return;
        }

        if (!playListName.toLowerCase().endsWith(".xml"))
            playListName += ".xml";

        boolean found = false;
        Vector<File> playListFiles = PlayListStorage.listPlayListFiles(service);
        if (playListFiles != null) {
            for (int i1 = 0; i1 < playListFiles.size(); i1++) {
                if (playListFiles.get(i1).getName().toLowerCase().contentEquals(playListName.toLowerCase())) {
                    {
                        if (PlayListStorage.getPlayListsFolder(service) != null) {
                            File file = new File(PlayListStorage.getPlayListsFolder(service), playListName);
                            try {
                                if (!file.delete())
                                    Logger.logError("Failed deleting playlist in replacePlayList");
                                PlayListStorage.createPlayList(activity, playListName, selectedItems, service);
                            } catch (Exception e1) {
                                Progress.appendErrorLog("Exception in replacePlayList " + e1);
                            }
                        } else {
                            Logger.logError("getPlayListsFolder == null!");
                        }
                    }
                    found = true;
                    break;
                }
            }
        }
        // Also reached when the folder holds no playlists at all.
        if (!found)
            ErrorReporter.showShortToast(activity, "Internal error replacing playlist!");

    }

    /**
     * Writes the whole list, replacing any existing file: it deletes the file, creates it anew and
     * serializes a DOM into it. It accepts any Context because only the folder lookup needs one.
     * If createNewFile returns false, it returns without writing.
     */
    public static void savePlayList(String playListName, ArrayList<MediaQueue.QueueItem> selectedItems, Context context) {
        File dir = PlayListStorage.getPlayListsFolder(context);
        if (dir == null)
            return;

        if (!playListName.toLowerCase().endsWith(".xml"))
            playListName += ".xml";
        File file1 = new File(PlayListStorage.getPlayListsFolder(context), playListName);
        try {
            if (file1.exists())
                file1.delete();
            File file = new File(PlayListStorage.getPlayListsFolder(context), playListName);
            if (!file.createNewFile())
                return;

            DocumentBuilderFactory dbf = DocumentBuilderFactory
                    .newInstance();

            DocumentBuilder db = null;
            try {
                db = dbf.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                return;
            }

            org.w3c.dom.Document doc = db.newDocument();

            org.w3c.dom.Element rootElement = doc.createElement("PlayQueue");
            doc.appendChild(rootElement);
            // An empty list produces a document with only the PlayQueue root, which
            // readQueueDocument accepts and turns into no items.
            if (selectedItems.size() > 0) {
                org.w3c.dom.Node queueNode = MediaQueue.createQueueNode(doc, selectedItems);

                if (queueNode != null)
                    rootElement.appendChild(queueNode);
            }

            // out the content into xml

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = null;
            try {
                transformer = tf.newTransformer();

                // The output carries an XML declaration with version 1.0 and ISO-8859-1 encoding
                // and is indented. The parser in loadPlayListFile reads the encoding from that
                // declaration.
                Properties outFormat = new Properties();
                outFormat.setProperty( OutputKeys.METHOD, "xml" );
                outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
                outFormat.setProperty( OutputKeys.VERSION, "1.0" );
                outFormat.setProperty( OutputKeys.ENCODING, "ISO-8859-1" );
                outFormat.setProperty( OutputKeys.INDENT, "yes" );

                transformer.setOutputProperties( outFormat );

                DOMSource source = new DOMSource(doc.getDocumentElement());
                FileOutputStream fs = new FileOutputStream(file);

                StreamResult result = new StreamResult(fs);
                try {
                    // A transform error is only logged, and the stream is still closed afterwards.
                    // Errors opening the stream fall to the generic catch.
                    transformer.transform(source, result);
                } catch (TransformerException e) {
                    Progress.appendErrorLog("TransformerException in save playqueue");
                }
                fs.close();
            } catch (TransformerConfigurationException e) {
                Progress.appendErrorLog("TransformerConfigurationException in save playlistv3");
            } catch (Exception e) {
                Progress.appendErrorLog("Error saving playlistv3!");
            }

        } catch (IOException e) {
            // An IOException, for example from createNewFile, is only printed, and the method
            // returns normally.
            e.printStackTrace();
        }
    }
}
