/*
 * Makes Dropbox a media source for the playback service. It lists folders recursively through the
 * Dropbox v2 client, turns audio files into track infos and queue items, and opens tracks by
 * fetching a temporary link and wrapping it in an HTTP stream provider. Queue building runs in
 * AsyncTasks that show progress and fill metadata in parallel for a bounded set of tracks; the
 * rest go to a background fill thread. ISO and cue selections are expanded into their own track
 * lists instead. The shared client field is built from credentials kept in the default shared
 * preferences, and most network calls need it to be non-null first.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.ESDTrackInfoVector;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.talridex.usbplayernative.SacdDecoderUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementing StreamProviderCallbacks lets the static handleIsoFile open streams through an
 * instance of this model. Each track info it creates carries model number 17.
 */
public class DropboxModel extends AbstractMediaSource implements StreamProviderCallbacks {
    // Dropbox app key
    final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    /**
     * Expands an ISO container into queue items through the SACD decoder utilities. It returns
     * true only if the decoder accepts the file and at least one track is listed. With
     * addToExistingQueue the tracks are appended to the queue; otherwise they replace it. Any
     * exception is logged and gives false.
     */
    static boolean handleIsoFile(MediaPlaybackService service, TrackItem i_cueFile, StreamProviderCallbacks modelIn, boolean addToExistingQueue)
    {
        try {
            // The item's mimeType field holds the Dropbox path, which is what createStreamProvider
            // passes to getTemporaryLink.
            IStreamProvider streamProvider = modelIn.createStreamProvider(service, i_cueFile.mimeType, "");
            if (SacdDecoderUtils.canDecodeStatic(i_cueFile.title, streamProvider)) {
                ESDTrackInfoVector tiv = SacdDecoderUtils.getTrackList(i_cueFile.mimeType, streamProvider);

                ArrayList<QueueItem> tracks = new ArrayList<>();
                for (int i = 0; i < tiv.size(); i++) {
                    // 17 is the same value getModelNr returns for tracks of this model.
                    tiv.get(i).setModelNr(17);
                    // Every track from the container gets the ISO's file name as its ID3 value, as
                    // createTrackInfo does for plain files.
                    tiv.get(i).setID3(i_cueFile.title);
                    tracks.add(new QueueItem(tiv.get(i), modelIn));
                }

                if (addToExistingQueue)
                    service.queue.addTracksToQueue(service, tracks, false, false);
                else
                    service.setQueue(tracks, false);

                // An empty track list still reaches the queue call above, but the method reports
                // false.
                return (tiv.size() > 0);
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in handleISOFile Dropbox " + e);
        }
        return false;
    }

    /**
     * Stays null until createClient finds stored credentials, and revokeAccess sets it back to
     * null. Callers check it, or go through getClient, before making network calls.
     */
    com.dropbox.core.v2.DbxClientV2 client = null;
    /**
     * Set to true only after startOAuth2PKCE returns without throwing.
     */
    public boolean authenticated = false;

    /**
     * The service supplies preferences, network state, the queue and string resources to every
     * method here.
     */
    public DropboxModel(MediaPlaybackService i_service) {
        service = i_service;
    }

    /**
     * Builds a new queue from i_files. The queue is cleared at once, and the rest runs in an
     * AsyncTask. An i_selectedTrack of -1 replaces the queue and applies i_shuffleAction. A valid
     * index appends the tracks and moves the play position to the selected file. An ISO or cue
     * selection is expanded instead of the file list.
     */
    void setupSongs(final int i_selectedTrack, final List<TrackItem> i_files, final MediaQueue.ShuffleAction i_shuffleAction){
        // The lock covers only clearing the queue and launching the task; the background work runs
        // after the lock is released.
        synchronized (this) {

            // The background loop iterates this copy, so later changes to the caller's list do not
            // affect which files are queued.
            final List<TrackItem> files = new ArrayList<>(i_files);
            try {

            service.queue.clearQueue(service);

            new AsyncTask<Void, Integer, Boolean>() {
                TrackItem selectedTrackItem;

                @Override
                protected void onPostExecute(Boolean result) {
                    try {
                        Progress.closeProgressWindow();

                        // Playback starts only when the background step succeeded and left a
                        // non-negative current position.
                        if (result) {
                            if (service.queue.getCurrentPosition() >= 0)
                                service.playAtPosition(service.queue.getCurrentPosition(), true);
                        }

                        service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                    }
                    catch (OutOfMemoryError e) {
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
                    }
                    catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post setupSongs Dropbox", e, true);
                    }
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    Progress.updateProgressValue(values[0]);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // Any index outside the list, including -1, leaves no selected item, so the
                    // ISO and cue branches and the current-track match are all skipped.
                    if (i_selectedTrack >= 0 && i_selectedTrack < i_files.size())
                        selectedTrackItem = i_files.get(i_selectedTrack);
                    else
                        selectedTrackItem = null;

                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        if (selectedTrackItem != null)
                        {
                            // An ISO or cue selection replaces the whole selection with that
                            // container's tracks, starting at position 0. The queue was cleared
                            // above, so the ISO's tracks are appended to it.
                            if (selectedTrackItem.title.toLowerCase().endsWith(".iso")) // Handle .ISO separately
                            {
                                // The ISO branch has no per-file work, so its progress bar has a
                                // maximum of 1 and is completed in one step.
                                Progress.openProgressWindow("Adding to queue");
                                Progress.setProgressMax(1);

                                if (handleIsoFile(service, selectedTrackItem, DropboxModel.this, true))
                                {
                                    onProgressUpdate(1);
                                    service.queue.setCurrentPlayPosition(0);

                                    return true;
                                }
                                else
                                    return false;

                            }

                            if (selectedTrackItem.title.toLowerCase().endsWith(".cue")) // Handle .CUE separately
                            {
                                // Passing null for both output lists makes handleCueFile append
                                // the cue tracks straight to the queue.
                                if (handleCueFile(selectedTrackItem, i_files, null, null))
                                {
                                    service.queue.setCurrentPlayPosition(0);
                                    return true;
                                }
                                else
                                    return false;
                            }
                        }

                        // No current track is set until the queue is filled below.
                        service.queue.setCurrentPlayPosition(-1);

                        // Without a network connection no metadata is filled now or deferred:
                        // every track goes only into tracksToPrioritize, and tracks stays empty.
                        boolean fillTrackInfo = service.isNetworkConnected();

                        ArrayList <QueueItem> tracksToPrioritize = new ArrayList<>();


                        // If more than 5 files, fill the 5 tracks starting at the selected one now and the rest on demand
                        int startIndex = 0;
                        int endIndex = i_files.size(); // default till the last
                        // Only five files, counted from the selected one, are filled now. For
                        // example, with 12 files and the selection at index 7, indices 7 to 11 are
                        // filled here and 0 to 6 are deferred. With five or fewer files the range
                        // is the whole list. Without a selection, startIndex stays 0. Indices
                        // count skipped ISO, cue and m3u files too.
                        if (i_files.size() > 5) {
                            startIndex = 0;

                            for (int i = 0; i < i_files.size(); i++)
                                if ((selectedTrackItem != null) && (i_files.get(i).mimeType.contentEquals(selectedTrackItem.mimeType))) {
                                    startIndex = i;
                                    break;
                                }
                            endIndex = startIndex + 5;
                        }


                        ArrayList<QueueItem> tracks = new ArrayList<>();
                        Progress.openProgressWindow("Adding to queue");
                        Progress.setProgressMax(files.size());

                        ArrayList<Runnable> allCalls = new ArrayList<>();
                        final AtomicInteger ato = new AtomicInteger(0);
                        // The value is passed unchanged to fillTrackInfoWithOptions: 2 for lists
                        // under 200 files, otherwise 0.
                        int detailsMode = 0;
                        // only use details mode 2 for lists smaller than 200
                        if (files.size() < 200)
                            detailsMode = 2;

                        ESDTrackInfo currentTrackInfo = null;

                        for (int i = 0; i < files.size(); i++)
                        {
                            // Local items and ISO, cue and m3u files (matched on the lower-cased
                            // title) are left out of a plain queue.
                            if (files.get(i).isLocal) continue;
                            if (files.get(i).title.toLowerCase().endsWith(".iso"))
                                continue; // skip
                            if (files.get(i).title.toLowerCase().endsWith(".cue"))
                                continue; // skip
                            if (files.get(i).title.toLowerCase().endsWith(".m3u"))
                                continue; // skip


                            final ESDTrackInfo textInfo = createTrackInfo(files.get(i));
                            // The selected track is matched by path. If the same path appears
                            // twice, the later one wins.
                            if ((selectedTrackItem != null) && (files.get(i).mimeType.contentEquals(selectedTrackItem.mimeType)))
                            {
                                currentTrackInfo = textInfo;
                            }


                            // The artist field holds the path of the folder's folder.jpg, set by
                            // getAllAudioFilesRecursively, so it becomes a dropbox-prefixed art
                            // URL.
                            if (files.get(i).artist.length() > 0)
                                textInfo.setArtURL("dropbox/" + files.get(i).artist);

                            if (fillTrackInfo) {
                                // Only fill metadata for the songs that have been selected
                                if ((i >= startIndex) && (i < endIndex)) {
                                    final int finalDetailsMode1 = detailsMode;
                                    // Each runnable opens its own stream provider, fills the track
                                    // info, and marks details filled only if the fill reports
                                    // success. It then deletes the provider and advances the
                                    // shared counter for progress. An exception is logged for that
                                    // track only, so the other fills carry on.
                                    allCalls.add(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                IStreamProvider streamProvider = createStreamProvider(service, textInfo.getFileName(), "");
                                                if (AvCodecDecoderUtils.fillTrackInfoWithOptions(textInfo, streamProvider, true, false, finalDetailsMode1, 256))
                                                    textInfo.setDetailsFilled(true);
                                                NativeProviderFactory.deleteIStreamProvider(streamProvider);

                                                onProgressUpdate(ato.incrementAndGet());
                                            } catch (Exception e) {
                                                Progress.logE("Fill", e);
                                            }
                                        }
                                    });

                                    // Tracks inside the window are filled by the runnables above,
                                    // so they are not added to the deferred list.
                                    tracksToPrioritize.add(new QueueItem(textInfo, DropboxModel.this));
                                }
                                else {
                                    tracksToPrioritize.add(new QueueItem(textInfo, DropboxModel.this));
                                    // The same QueueItem object goes into both lists, so the fill
                                    // thread later updates the item that sits in the queue.
                                    tracks.add(tracksToPrioritize.get(tracksToPrioritize.size() - 1));
                                }
                            }
                            else
                                tracksToPrioritize.add(new QueueItem(textInfo, DropboxModel.this));
                        }
                        // The queue is built only after this call returns, once the metadata fills
                        // have run.
                        WifiStreamProvider.runAllAndWait(allCalls);
                        // Sorting is skipped when no metadata was filled.
                        if (fillTrackInfo) FileQueueLoader.sortByTrackNumber(tracksToPrioritize);

                        // No selection means a fresh queue that is shuffled according to
                        // i_shuffleAction, starting at position 0.
                        if (i_selectedTrack == -1)
                        {
                            service.queue.setQueueAndShuffle(service, tracksToPrioritize, false, i_shuffleAction);
                            service.queue.setCurrentPlayPosition(0);
                        }
                        else
                        {
                            service.queue.addTracksToQueue(service, tracksToPrioritize, false, false);
                            service.queue.setCurrentPlayPosition(0);
                            // The current track is found by comparing object identity with
                            // currentTrackInfo. If it is not found, for example because the
                            // selected item was local, the position stays at 0.
                            for (int i=0; i<tracksToPrioritize.size(); i++) {
                                if (tracksToPrioritize.get(i).trackInfo == currentTrackInfo)
                                    service.queue.setCurrentPlayPosition(i);
                            }
                        }

                        // Tracks outside the five-track window are sent to the transport handler's
                        // fill thread as a single message.
                        if (tracks.size() > 0) {
                            final TrackInfoFillThread.FillMessage msg = new TrackInfoFillThread.FillMessage();
                            msg.type = TrackInfoFillThread.MessageType.MESSAGE_TYPE_FILL;
                            msg.tracks = tracks;
                            service.getTransportHandler().messageQueue.offer(msg);
                        }

                        return true;
                    }
                    catch (OutOfMemoryError e) {
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
                    }
                    catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread setupSongs Dropbox", e, true);
                    }

                    // Reached only after one of the catch blocks above has reported an error.
                    Logger.logError("setupSongs Dropbox not OK");
                    return false;
                }

            }.execute((Void[]) null);
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in Dropbox setupSongs", e, true);
            }
        }
    }

    /**
     * Collects every audio file under the selected folder in the background, then rebuilds the
     * queue through setupSongs with no selected track. The shuffle action is the inverse of
     * i_isShuffleList: true gives SHUFFLE_ACTION_OFF and false gives SHUFFLE_ACTION_ON. If the
     * listing finds nothing, the progress window closes and the queue is left as it was.
     */
    public void updateAutoShuffleList(final TrackItem i_selectedItem, final boolean i_isShuffleList)
    {
        new AsyncTask<Void, Integer, Boolean>() {

            final ArrayList<TrackItem> files = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {

                    // getAllAudioFilesRecursively logs its own exceptions, so a listing failure
                    // usually still returns true with fewer or no files.
                    getAllAudioFilesRecursively(i_selectedItem.mimeType, files);
                    return true;
                } catch (OutOfMemoryError e) {
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread updateAutoShuffleList Dropbox", e, true);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    Progress.closeProgressWindow();
                    if (result) {
                        if (files.size() > 0)
                            setupSongs(-1, files, !i_isShuffleList ? MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON : MediaQueue.ShuffleAction.SHUFFLE_ACTION_OFF);
                    } else
                        ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.failedToGetFiles));
                }
                catch (OutOfMemoryError e) {
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
                }
                catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post updateAutoShuffleList Dropbox", e, true);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                Progress.updateProgressValue(values[0]);
            }

            @Override
            protected void onPreExecute() {
                Progress.openProgressWindow(service.getString(StringResources.gatheringFiles));
            }

        }.execute((Void[]) null);
    }

    /**
     * Serialises the credential and stores it under "DropboxCredentials", then rebuilds the
     * client. apply updates the in-memory preferences at once, so the loadCredentials call inside
     * createClient already sees the new value.
     */
    void saveCredentials(final com.dropbox.core.oauth.DbxCredential i_credentials){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        SharedPreferences.Editor edit = prefs.edit();
        String serializedCred = com.dropbox.core.oauth.DbxCredential.Writer.writeToString(i_credentials);
        edit.putString("DropboxCredentials", serializedCred);
        edit.apply();

        createClient();
    }

    @Override
    public void onStart() {

    }


    /**
     * Matches the model number handleIsoFile writes into ISO tracks, so all tracks from this
     * source share one number.
     */
    @Override
    public int getModelNr() {
        return 17;
    }

    /**
     * The callback is called exactly once: with the download stream, or with null if the
     * downloader is null or any exception occurs, including a null client.
     */
    @Override
    public void openFileStream(String dirName, StreamCallback callback){
        try {
            com.dropbox.core.DbxDownloader<com.dropbox.core.v2.files.FileMetadata> downloader = client.files().download(dirName);
            if (downloader != null) {
                callback.onStreamReady(downloader.getInputStream());
                return;
            }
            callback.onStreamReady(null);
        }
        catch(Exception e)
        {
            Progress.logE("getInputStream Dropbox", e);
            callback.onStreamReady(null);
        }
    }

    @Override
    public void playContainingFolder(ESDTrackInfo trackInfo) {

    }

    /**
     * Reports connected without checking the client or the network.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Opens a file for playback by asking Dropbox for a temporary link and wrapping it in an
     * ESDHTTPClient-backed native provider. It returns null for a null name, a failed init or
     * setURL, or any exception, including a null client. Callers release the provider with
     * NativeProviderFactory.deleteIStreamProvider.
     */
    @Override
    public IStreamProvider createStreamProvider(Context context, String i_fileName, String metaName) {
        if (i_fileName == null )
        {
            Progress.appendErrorLog("getMetaStreamProvider Dropbox, i_fileName is null");
            return null;
        }

        try {
            com.dropbox.core.v2.files.GetTemporaryLinkResult result = client.files().getTemporaryLink(i_fileName);

            if (result != null) {

                String fileURL = result.getLink();

                ESDHTTPClient httpClient = new ESDHTTPClient("DropboxPlaybackModel");
                if (httpClient.init(service, false))
                {
                    if (httpClient.setURL(fileURL)) {
                        return NativeProviderFactory.newHttpStreamProvider(httpClient);
                    }
                }
            }
        }
        catch (Exception e) {
            Progress.appendErrorLog("Exception in Dropbox getMetaStreamProvider " + e);
        }
        return null;
    }

    /**
     * Opens a track in the background. When the engine is idle it sets service.isLocked and
     * broadcasts a buffering-state change. It fills details with mode 2 and 1024 if they are
     * missing, then hands a new provider to the callback and clears the lock. A null client gives
     * onComplete; an error clears the lock and gives onComplete.
     */
    @Override
    public void openTrackAsync(final ESDTrackInfo i_ESDTrackInfo, final StreamCallback2 i_callBack) {
        try {

            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        if (client != null) {
                            if (i_callBack != null) {
                                if (!service.isEnginePlaying()
                                        && (ScreenSlidePagerActivity.m_activity != null)
                                        && (ScreenSlidePagerActivity.m_activity.getPlaybackService() != null)) {
                                    service.isLocked = true;

                                    ScreenSlidePagerActivity.m_activity.getPlaybackService().notifyChange("com.talridex.usbaudioplayershared.bufferingstatechanged");
                                }

                                if (!i_ESDTrackInfo.getDetailsFilled()) {
                                    IStreamProvider streamProvider = createStreamProvider(service, i_ESDTrackInfo.getFileName(), "");
                                    AvCodecDecoderUtils.fillTrackInfoWithOptions(i_ESDTrackInfo, streamProvider, true, false, 2, 1024);
                                    NativeProviderFactory.deleteIStreamProvider(streamProvider);
                                }
                                // A second provider is created because the one used for filling
                                // was deleted; the callback receives a fresh stream positioned at
                                // the start.
                                i_callBack.onStreamReady(i_ESDTrackInfo.getFileName(), createStreamProvider(service, i_ESDTrackInfo.getFileName(), ""));
                                service.isLocked = false;

                                return true;
                            } else {
                                Progress.appendErrorLog("i_callBack was null in openAsync Dropbox!");
                            }

                            Progress.appendErrorLog("openAsync failed Dropbox");
                        } else {
                            if (i_callBack != null)
                                i_callBack.onComplete();
                        }
                    }
                    catch (OutOfMemoryError e) {
                        service.isLocked = false;

                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
                        if (i_callBack != null)
                            i_callBack.onComplete();
                    }
                    catch (Exception e) {
                        service.isLocked = false;

                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread openAsync Dropbox", e, true);
                        if (i_callBack != null)
                            i_callBack.onComplete();
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                }

            }.execute((Void[]) null);
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in openAsync Dropbox! " + e.getMessage());
        }
    }

    /**
     * True only when a client exists and getMetadata returns an entry for the path. Any exception,
     * such as a missing path, is logged and gives false.
     */
    @Override
    public boolean isSupported(String dirName) {

        boolean result = false;

        if (client != null) {
                try {
                    if (client.files().getMetadata(dirName) != null)
                        result = true;
                } catch (Exception e) {
                    Progress.appendErrorLog("Dropbox dir " + dirName + " was not accessible: " + e);
                    return false;
                }

        }
        return result;
    }

    @Override
    public boolean canPlay(ESDTrackInfo i_info) {
        return true;
    }

    /**
     * Collects every audio file under folderName and fills metadata for all of them in parallel,
     * with no five-track window. With i_prependList the tracks replace the queue through
     * service.setQueue. Otherwise new QueueItems sharing the same track infos are built; they are
     * appended to the queue, or appended to the playlist afterwards when i_saveAsPlaylist is set.
     * With both flags set, trackList stays empty and nothing is saved.
     */
    public void addFolderToQueue(final String folderName, final boolean i_saveAsPlaylist, final String i_playListName, boolean i_prependList) {
        new AsyncTask<Void, Integer, Boolean>() {
            // A field of the task, so onPostExecute on the main thread can read the list that
            // doInBackground built.
            @SuppressLint("StaticFieldLeak")
            ArrayList<QueueItem> trackList = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    final ArrayList<TrackItem> files = new ArrayList<>();
                    getAllAudioFilesRecursively(folderName, files);
                    // Closes the "Gathering songs" window opened in onPreExecute before opening
                    // the per-track progress window.
                    Progress.closeProgressWindow();

                    Progress.openProgressWindow("Adding to queue");
                    Progress.setProgressMax(files.size());

                    ArrayList<Runnable> allCalls = new ArrayList<>();
                    final AtomicInteger ato = new AtomicInteger(0);
                    // Mode 0 is used when saving a playlist or for lists of 200 files or more.
                    int detailsMode = 0;
                    // only use details mode 2 when not saving a playlist and for lists smaller than 200
                    if (!i_saveAsPlaylist && files.size() < 200)
                        detailsMode = 2;

                    service.isNetworkConnected();

                    final ArrayList<QueueItem> tracks = new ArrayList<>();
                    for (int i = 0; i < files.size(); i++) {
                        if (files.get(i).isLocal) continue;
                        if (files.get(i).title.toLowerCase().endsWith(".iso"))
                            continue; // skip
                        if (files.get(i).title.toLowerCase().endsWith(".cue"))
                            continue; // skip
                        if (files.get(i).title.toLowerCase().endsWith(".m3u"))
                            continue; // skip

                        final ESDTrackInfo textInfo = createTrackInfo(files.get(i));

                        final int finalDetailsMode1 = detailsMode;

                        allCalls.add(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    IStreamProvider streamProvider = createStreamProvider(service, textInfo.getFileName(), "");
                                    if (AvCodecDecoderUtils.fillTrackInfoWithOptions(textInfo, streamProvider, true, false, finalDetailsMode1, 256))
                                        textInfo.setDetailsFilled(true);
                                    NativeProviderFactory.deleteIStreamProvider(streamProvider);

                                    onProgressUpdate(ato.incrementAndGet());
                                } catch (Exception e) {
                                    Progress.logE("Fill", e);
                                }
                            }
                        });
                        // Files are queued in listing order; unlike setupSongs, no sort by track
                        // number is done.
                        tracks.add(new QueueItem(textInfo, DropboxModel.this));
                    }
                    WifiStreamProvider.runAllAndWait(allCalls);

                    if (!i_prependList) {
                        for (int i=0; i<tracks.size(); i++)
                            trackList.add(new QueueItem(tracks.get(i).trackInfo, DropboxModel.this));

                        if (!i_saveAsPlaylist)
                            service.queue.addTracksToQueue(service, trackList, false, false);
                    }
                    else {
                        service.setQueue(tracks, false);
                    }
                    service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");

                    return true;
                }
                catch (OutOfMemoryError e) {
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle) + "!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
                }
                catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in addFolderToQueue", e, true);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    Progress.closeProgressWindow();
                    if (i_saveAsPlaylist)
                        PlayListStorage.appendToPlayList(i_playListName, trackList, service);
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post addFolderToQueue Dropbox", e, true);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                Progress.updateProgressValue(values[0]);
            }

            @Override
            protected void onPreExecute() {
                Progress.openProgressWindow("Gathering songs");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

    }

    /**
     * Returns true at once when a client already exists. Otherwise it starts the PKCE OAuth flow
     * on a new thread, and cb receives false if starting the flow throws.
     */
    void authenticate( final BooleanResultCallback cb)
    {
        if (client != null) {
            cb.onResult(true);
            return;
        }

        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    com.dropbox.core.DbxRequestConfig config = com.dropbox.core.DbxRequestConfig.newBuilder("com.talridex.usbaudioplayerpro").build();

                    com.dropbox.core.android.Auth.startOAuth2PKCE(service, APP_KEY, config);
                    authenticated = true;

                } catch (Exception e) {
                    Progress.logE("dbx authenticate", e);
                    cb.onResult(false);
                }
            }
        }).start();
    }

    /**
     * Does nothing when no credential is stored, leaving any existing client as it is.
     */
    public void createClient() {
        final com.dropbox.core.oauth.DbxCredential i_credentials = loadCredentials(service);
        if (i_credentials != null) {
            // The rebuilt credential keeps the stored access and refresh tokens, sets the expiry
            // to 0L and uses APP_KEY as the client id.
            com.dropbox.core.oauth.DbxCredential i_credentials2 = new com.dropbox.core.oauth.DbxCredential(i_credentials.getAccessToken(), 0L, i_credentials.getRefreshToken(), APP_KEY);
            com.dropbox.core.DbxRequestConfig request_config = com.dropbox.core.DbxRequestConfig.newBuilder("com.talridex.usbaudioplayerpro").build();
            client = new com.dropbox.core.v2.DbxClientV2(request_config, i_credentials2);
        }
    }

    /**
     * The path becomes the file name used by every later stream call. The title drops the
     * extension, while ID3 keeps the full file name.
     */
    public ESDTrackInfo createTrackInfo(TrackItem i_trackItem)
    {
        ESDTrackInfo newTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
        newTrackInfo.setFileName(i_trackItem.mimeType);
        newTrackInfo.setTitle(AppUtils.stripFileExtension(i_trackItem.title));

        newTrackInfo.setModelNr(getModelNr());
        newTrackInfo.setID3(i_trackItem.title);
        return newTrackInfo;
    }

    /**
     * Returns the first item whose title exactly equals i_name (case-sensitive), or null. Cue
     * files name their audio by bare file name, so a match on title is what resolves them.
     */
    TrackItem findFileByName(List<TrackItem> i_tracks, String i_name)
    {
        for(TrackItem track : i_tracks)
        {
            if (i_name.contentEquals(track.title))
                return track;
        }

        return null;
    }


    /**
     * Lists a folder page by page with listFolder and listFolderContinue, recursing into
     * subfolders as they appear. A subfolder's files therefore land in o_files before the current
     * folder's own files, which are added last. Each folder's media files are sorted by name,
     * ignoring case. An exception drops only this folder's pending files; files already added by
     * subfolder calls stay.
     */
    void getAllAudioFilesRecursively(String i_dirName, ArrayList<TrackItem> o_files) {
        try {
            com.dropbox.core.v2.files.ListFolderResult result = getClient().files().listFolder(i_dirName);
            List<TrackItem> tracksInFolder = new ArrayList<>();
            com.dropbox.core.v2.files.FileMetadata folderImage = null;
            while (result != null) {

                int i = 0;
                List<com.dropbox.core.v2.files.Metadata> entries = result.getEntries();
                for (final com.dropbox.core.v2.files.Metadata entry : entries) {

                    // The fraction covers only the current page, because i starts again at 0 for
                    // each page.
                    Progress.updateProgress((double)i / entries.size());

                    if (entry instanceof com.dropbox.core.v2.files.FolderMetadata) {
                        getAllAudioFilesRecursively(((com.dropbox.core.v2.files.FolderMetadata) entry).getPathDisplay(), o_files);
                    } else if (entry instanceof com.dropbox.core.v2.files.FileMetadata) {

                        com.dropbox.core.v2.files.FileMetadata fileMetadata = (com.dropbox.core.v2.files.FileMetadata) entry;
                        if (MediaFileFilter2.isMediaFile(entry.getName())) {

                            Date date = fileMetadata.getServerModified();
                            // The display path is stored as the item's path, and the size appears
                            // both as text and as a number.
                            TrackItem ti = new TrackItem(fileMetadata.getName(), Long.toString(fileMetadata.getSize()), date, false, fileMetadata.getPathDisplay(), null, fileMetadata.getSize());

                            tracksInFolder.add(ti);
                        }
                        else
                            if (fileMetadata.getName().toLowerCase().contentEquals("folder.jpg")) {
                                folderImage = fileMetadata;
                            }
                    }
                    i++;
                }
                if (!result.getHasMore())
                    break;

                result = getClient().files().listFolderContinue(result.getCursor());
            }

            if (folderImage != null)
            {
                // Every media file directly in this folder gets the image path in its artist
                // field; subfolders keep their own.
                for (TrackItem ti : tracksInFolder)
                    ti.artist = folderImage.getPathDisplay();
            }

            // Sort by name
            Collections.sort(tracksInFolder, new Comparator<TrackItem>(){
                public int compare(TrackItem a, TrackItem b){
                    return a.title.compareToIgnoreCase(b.title);
                }
            });

            o_files.addAll(tracksInFolder);

        } catch (Exception e) {
            Progress.appendErrorLog("Exception in getAllAudioFilesRecursively Dropbox" + e.getMessage());
        }
    }


    /**
     * Logs but still returns null, so the caller's next call throws and lands in its own catch
     * block.
     */
    com.dropbox.core.v2.DbxClientV2 getClient() {
        if (client == null)
        {
            Progress.appendErrorLog("Called getClient() when null!");
        }
        return client;
    }

    /**
     * Synchronous download. Returns null when there is no client, no downloader or an error.
     */
    public InputStream getInputStreamDirect(String url){
        try {
            if (client != null) {
                com.dropbox.core.DbxDownloader<com.dropbox.core.v2.files.FileMetadata> downloader = client.files().download(url);
                if (downloader != null) {
                    return downloader.getInputStream();
                }

            }
        }
        catch(Exception e)
        {
            Progress.logE("getInputStreamDirect Dropbox", e);
        }
        return null;
    }


    /**
     * Turns a cue sheet into track infos, one per audio track, with start offsets and durations. A
     * first pass reads the first AUDIO track's file to get its duration. A second pass builds a
     * track per entry, a previous track's length being the difference in offsets. Results go into
     * o_ESDTrackInfos if given, otherwise into the queue. False on a missing referenced file, a
     * failed provider, no tracks or any exception.
     */
    boolean handleCueFile(TrackItem i_cueFile, List<TrackItem> i_files, ArrayList<ESDTrackInfo> o_ESDTrackInfos, ArrayList<TrackItem> o_usedTracks)
    {
        try {
            String metaDataEncoding = service.getMetaDataEncoding();
            if (metaDataEncoding == null || metaDataEncoding.length() == 0)
                metaDataEncoding = "UTF8";
            CueFormat.CueSheet cueSheet = CueFormat.CueReader.parse(getInputStreamDirect(i_cueFile.mimeType), metaDataEncoding);

            String overAllTitle = cueSheet.getTitle();
            String overAllPerformer = cueSheet.getPerformer();

            List<CueFormat.CueTrack> tracks = cueSheet.getTracks();

            if (tracks == null)
                return false;

            boolean foundAudioFile = false;
            String audioFile = "";
            int previousFrameOffset = 0;
            double audioFileDuration = 0;
            double totalPreviousDurations = 0;
            int actualNrTracks = 0;
            ESDTrackInfo sharedTrackInfo = ESDTrackInfo.getNewESDTrackInfo();

            if (tracks.size() > 0) {
                // Get the file length from the first one and reuse that for other track items
                for (int i = 0; i < tracks.size(); i++) {
                    // This first pass needs an explicit "AUDIO" type, so a sheet whose tracks all
                    // lack a type fails below even though the second pass would accept them.
                    if (tracks.get(i) != null && tracks.get(i).getDataType() != null && tracks.get(i).getDataType().contentEquals("AUDIO")) {
                        audioFile = tracks.get(i).getFile().getFileName();
                        TrackItem trackItem = findFileByName(i_files, audioFile);
                        if (trackItem == null) {
                            Progress.appendErrorLog("Referenced cue file not found! " + audioFile);
                            return false;
                        }

                        // Each audio file the sheet uses is reported once per switch, starting
                        // with this first one.
                        if (o_usedTracks != null)
                            o_usedTracks.add(trackItem);

                        sharedTrackInfo =  createTrackInfo(trackItem);

                        IStreamProvider streamProvider = createStreamProvider(service, trackItem.mimeType, "");
                        if (streamProvider == null)
                            return false;
                        try {
                            // Mode 0 with size 0 is enough here; only the duration and format of
                            // the shared info are reused.
                            AvCodecDecoderUtils.fillTrackInfoWithOptions(sharedTrackInfo, streamProvider, true, false, 0, 0);
                        } finally {
                            NativeProviderFactory.deleteIStreamProvider(streamProvider);
                        }
                        audioFileDuration = sharedTrackInfo.getDuration();
                        foundAudioFile = true;
                        break;
                    }

                }
                if (!foundAudioFile) {
                    Progress.appendErrorLog("Error in cue file (Dropbox), couldn't find audio track");
                    return false;
                }
            }

            ArrayList<ESDTrackInfo> cueFileTracks = new ArrayList<>();

            for (CueFormat.CueTrack cueTrack : tracks) {

                String trackType = cueTrack.getDataType();
                // Entries without a FILE reference are skipped entirely.
                if (cueTrack.getFile() == null || cueTrack.getFile().getFileName() == null)
                    continue;

                if (trackType == null || trackType.contentEquals("AUDIO")) {
                    String cueAudioFile = cueTrack.getFile().getFileName();

                    // If a track has no INDEX, its offset repeats the previous one. That gives a
                    // zero duration and stops the parse below.
                    int currentFrameOffset = previousFrameOffset; // by default the previous offset
                    int startFrameOffset = 0;
                    // Get the offset in frames
                    List<CueFormat.CueIndex> indexes = cueTrack.getIndices();
                    if (indexes != null && indexes.size() > 0) {
                        currentFrameOffset = indexes.get(0).getPosition().getTotalFrames();
                        startFrameOffset = currentFrameOffset;
                    }

                    ESDTrackInfo textInfo = ESDTrackInfo.getNewESDTrackInfo();
                    if (textInfo == null)
                        return false;
                    // Each track starts as a copy of the shared file's info, then gets its own
                    // artist, album, title and offsets.
                    ESDTrackInfo.copyTo(sharedTrackInfo, textInfo);
                    textInfo.setDetailsFilled(true);

                    // A switch to another audio file closes the previous file's last track and
                    // loads the new file's duration. The first entry normally names the file found
                    // in the first pass, so it does not switch.
                    if (!audioFile.contentEquals(cueAudioFile)) {
                        // close old, open new
                        if (cueFileTracks.size() > 0) {
                            // -1 clears the frame duration so that the seconds value set next is
                            // used for the last track.
                            cueFileTracks.get(cueFileTracks.size() - 1).setDurationCDFrames(-1); // reset to duration
                            // Fixup the duration of the last part
                            if (audioFileDuration > 0) {
                                if (cueFileTracks.size() == 1)
                                    cueFileTracks.get(0).setDuration(audioFileDuration);
                                else
                                    cueFileTracks.get(cueFileTracks.size()-1).setDuration(audioFileDuration - totalPreviousDurations);
                            }
                        }

                        audioFile = cueTrack.getFile().getFileName();
                        TrackItem trackItem = findFileByName(i_files, audioFile);
                        if (trackItem == null) {
                            Progress.appendErrorLog("Referenced cue file not found! " + audioFile);
                            return false;
                        }

                        if (o_usedTracks != null)
                            o_usedTracks.add(trackItem);

                        sharedTrackInfo = createTrackInfo(trackItem);

                        IStreamProvider streamProvider = createStreamProvider(service, trackItem.mimeType, "");
                        if (streamProvider == null)
                            return false;
                        try {
                            AvCodecDecoderUtils.fillTrackInfoWithOptions(sharedTrackInfo, streamProvider, true, false, 0, 0);
                        } finally {
                            NativeProviderFactory.deleteIStreamProvider(streamProvider);
                        }
                        audioFileDuration = sharedTrackInfo.getDuration();

                        // Resetting per file means the first track of the new file gets no
                        // duration from the previous file's offsets.
                        actualNrTracks = 0;
                        totalPreviousDurations = 0;
                    }

                    int durationFrames = 0;
                    if (actualNrTracks > 0) {
                        // For example, offsets of 0 and 15000 frames give the previous track 15000
                        // frames, which is 200 s at 75 frames per second.
                        durationFrames = currentFrameOffset - previousFrameOffset;
                    }

                    // The track's own PERFORMER wins; otherwise the sheet-level performer is used.
                    // If both are null, the copied artist stays.
                    String trackPerformer = cueTrack.getPerformer();
                    if (trackPerformer != null) {
                        textInfo.setArtist(trackPerformer);
                    } else {
                        trackPerformer = overAllPerformer;
                        if (trackPerformer != null) {
                            textInfo.setArtist(trackPerformer);
                        }
                    }

                    if (cueTrack.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE) != null) {
                        textInfo.setAlbum(cueTrack.getTag(CueFormat.CueSheet.CueTag.ALBUMTITLE));
                    } else {
                        String albumTitle = overAllTitle;
                        if (albumTitle != null) {
                            textInfo.setAlbum(albumTitle);
                        }
                    }

                    // The start is stored in CD frames from the beginning of the audio file, 0
                    // when the track has no INDEX.
                    textInfo.setOffsetCDFramesInFile(startFrameOffset);
                    textInfo.setContainsEmbeddedAlbumArt(sharedTrackInfo.getContainsEmbeddedAlbumArt());

                    String title = cueTrack.getTitle();
                    if (title != null) {
                        textInfo.setTitle(title);
                    }

                    // Updated before the duration check so the next entry measures from this
                    // track's start.
                    previousFrameOffset = currentFrameOffset; // remember for next round

                    if (actualNrTracks > 0 && cueFileTracks.size() > 0) {
                        // A zero gap drops the previous track and stops reading. Tracks collected
                        // so far are still used, and the current entry is not added.
                        if (durationFrames == 0) {
                            // Zero duration frames: the same offset is listed twice in a row
                            Progress.appendErrorLog("Error parsing cue file!");
                            cueFileTracks.remove(cueFileTracks.size() - 1); // delete series of length 0
                            break;
                        }

                        cueFileTracks.get(cueFileTracks.size() - 1).setDurationCDFrames(durationFrames);
                        // Cue positions count 75 frames per second.
                        double oldDuration = durationFrames / 75.0;
                        cueFileTracks.get(cueFileTracks.size() - 1).setDuration(oldDuration);

                        totalPreviousDurations += oldDuration;
                    }

                    // A missing or zero track number falls back to the track's position in the
                    // list.
                    if (cueTrack.getNumber() > 0)
                    {
                        textInfo.setTrackNr(cueTrack.getNumber());
                    }
                    else
                        textInfo.setTrackNr(cueFileTracks.size() + 1);

                    textInfo.setDetailsFilled(true);
                    cueFileTracks.add(textInfo);

                    actualNrTracks++;
                }
            }

            // Fixup the duration of the last part
            if (cueFileTracks.size() > 0) {
                // The final track always has its duration derived from the file length; with a
                // single track it gets the whole file.
                cueFileTracks.get(cueFileTracks.size() - 1).setDurationCDFrames(-1); // reset to duration
                if (audioFileDuration > 0) {
                    if (cueFileTracks.size() == 1)
                        cueFileTracks.get(0).setDuration(audioFileDuration);
                    else
                        cueFileTracks.get(cueFileTracks.size()-1).setDuration(audioFileDuration - totalPreviousDurations);
                }


                // Details are flagged filled so the fill thread and openTrackAsync do not probe
                // these tracks again.
                ArrayList<QueueItem> tracks2 = new ArrayList<>();
                for (ESDTrackInfo track : cueFileTracks)
                {
                    track.setDetailsFilled(true); // flag details as filled
                    tracks2.add(new QueueItem(track, this));
                }

                // Add all the tracks together
                if (o_ESDTrackInfos != null)
                    o_ESDTrackInfos.addAll(cueFileTracks);
                else
                    service.queue.addTracksToQueue(service,tracks2, false, false);

                return true;
            }

            // No audio tracks were produced, so nothing was queued.
            return false;
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in handleCueFile Dropbox " + e);
        }
        return false;
    }


    /**
     * Returns true whenever stored credentials can be parsed, making sure a client is built. It
     * returns true even if rebuilding fails with an exception. synchronized stops two callers from
     * rewriting the credential or creating a client at the same time.
     */
    synchronized boolean isAuthenticated(Context context){
        com.dropbox.core.oauth.DbxCredential credential = loadCredentials(context);
        if (credential != null) {
            // A positive getExpiresAt() makes the credential be stored again with 0L, which also recreates
            // the client.
            if (credential.getExpiresAt() > 0) {
                try {
                    if (client == null) {
                        saveCredentials(new com.dropbox.core.oauth.DbxCredential(credential.getAccessToken(), 0L, credential.getRefreshToken(), APP_KEY));
                        createClient();
                    }
                }
                catch (Exception e)
                {
                    Progress.logE("Dropbox isAuthenticated", e);
                    return true;
                }
            }

            if (client == null) {
                createClient();
            }

            return true;
        }
        return false;
    }

    /**
     * Returns null when nothing is stored. Credentials that cannot be parsed are removed from
     * preferences and also give null.
     */
    com.dropbox.core.oauth.DbxCredential loadCredentials(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String serializedCred = prefs.getString("DropboxCredentials", "");
        if (serializedCred.length() == 0)
            return null;
        else {
            try {
                return com.dropbox.core.oauth.DbxCredential.Reader.readFully(serializedCred);
            } catch (Exception e) {
                Logger.logError("Something went wrong parsing the credential, clearing it");
                prefs.edit().remove("DropboxCredentials").apply();
                return null;
            }
        }
    }

    /**
     * Revokes the token on the server first. If that throws, the client and the stored credentials
     * are both kept. With no client, nothing is revoked and the stored credentials stay.
     */
    void revokeAccess(){
        if (client != null) {
            try {
                client.auth().tokenRevoke();
                // Clearing the client makes isAuthenticated and later calls rebuild it only from
                // newly saved credentials, since the stored ones are removed next.
                client = null;
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(service).edit();
                edit.remove("DropboxCredentials");
                edit.apply();
                Progress.appendVerboseLog("Revoked Dropbox access!");
            }
            catch (Exception e)
            {
                Progress.logE("revokeAccess", e);
            }
        }
    }

}
