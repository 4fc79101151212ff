/*
 * Keeps the player's play queue, a list of track and model pairs with a current index, shuffle and
 * repeat state, and opens the current and next track on the playback service. Opening is
 * asynchronous, through the model's openTrackAsync callback when the model reports it is
 * connected, otherwise through an AsyncTask that moves on to following tracks when one fails to
 * open. An asyncInProgress flag is set before a current-track open and cleared in the callbacks,
 * so a second current-track open is refused while one runs. While shuffle is on, queue holds the
 * shuffled order and shuffledQueue the order from before shuffling, which setShuffleMode copies
 * back when shuffle is turned off. saveQueue writes the queue as PlayQueue.xml with items, current
 * track and modes, loadPlayQueueInfo reads items back one by one, and several mutators set
 * pendingReload while a load runs so that loading stops early.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Worker class handling all aspects of the media queue
 */
public class MediaQueue
{
    /**
     * Constructor
     */
    MediaQueue()
    {

    }

    /**
     * Tracks in play order, with currentPosition indexing into it; while shuffle is on this is the
     * shuffled order. The field is only cleared and refilled here and never reassigned, so a
     * reference obtained through getQueueList keeps seeing the current contents.
     */
    volatile ArrayList<QueueItem> queue = new ArrayList<>();
    /**
     * While shuffle is on, this holds the queue order from before shuffling plus tracks added
     * since; setShuffleMode(false) copies it back into queue and then empties it. It holds the
     * same QueueItem instances as queue, so indexOf and remove match by reference.
     * setQueueAndShuffle fills it on every call, even with shuffle off.
     */
    volatile ArrayList<QueueItem> shuffledQueue = new ArrayList<>();
    /**
     * Index of the current track in queue, or -1 when there is none; with -1 and a non-empty
     * queue, getNextPosition returns 0.
     */
    int currentPosition = -1;
    boolean shuffleOn = false;
    /**
     * Repeat mode as getNextPosition reads it without shuffle: 0 stops at the end of the queue, 1
     * repeats the current track unless wrapping is forced, 2 continues from the first track, and
     * any other value stops at the end like 0.
     */
    int repeatMode = 0;

    /**
     * Time of the last queue save
     */
    private long lastSaveTime = 0L;

    /**
     * Set while the queue is being loaded
     */
    public volatile boolean loadingQueue = false;

    public volatile boolean postProcessingQueue = false;

    /**
     * Whether to start playing once the queue has been loaded
     */
    public volatile boolean requestPlayAfterLoad = false;

    /**
     * Set when the queue was changed while it was being loaded
     */
    boolean pendingReload = false;

    /**
     * Request to stop loading the queue
     */
    public volatile boolean requestStopLoading = false;

    /**
     * Open a track of the queue on an async thread, trying the following tracks if opening fails
     * @param i_service MediaPlaybackService
     * @param i_position position to load
     * @param isNextPosition whether the track is opened as the next track
     * @param setNextTrack whether to set the next track as well
     * @param i_playImmediately whether to start playing immediately
     * @param i_seekPosition position to seek to
     */
    private void loadAndOpenTrackAsync(MediaPlaybackService i_service, int i_position, boolean isNextPosition, boolean setNextTrack, boolean i_playImmediately, long i_seekPosition)
    {
        // The task copies i_position into id before it runs, and doInBackground advances id past
        // tracks that fail to open. onPostExecute therefore makes the first track that did open
        // the current one, which may lie after the requested position.
        new AsyncTask<Void, Void, Boolean>()
        {
            int id = 0;

            @Override
            protected void onPreExecute()
            {
                id = i_position;
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try {
                    // While the service has paused or isActive set, no open is tried and the task
                    // reports failure without reading the queue.
                    if (i_service.paused || i_service.isActive) {
                        Progress.appendErrorLog("queueAsync background called when service is killed");
                        return false;
                    }

                    if (i_service.audioServer != null)
                        com.talridex.usbplayernative.AudioServer.associateName("queueAsync");

                    // Marks an open as running for playCurrentTrack and setCurrentOrNextPosition.
                    // onPostExecute clears it at its end and in its exception handler, but not on
                    // its early returns for a null service or a paused service with an audio
                    // server.
                    asyncInProgress = true;

                    boolean opened = false;

                    // The loop makes six attempts, since retries is decremented before each try
                    // and runs from 5 down to 0. Each failure moves to the next index: with
                    // requested position 3 and tracks 3 and 4 failing, track 5 is the third try.
                    int retries = 5;

                    while (retries >= 0)
                    {
                        --retries;

                        QueueItem item;
                        // The lock only covers the bounds check and the read, so the queue can
                        // change between attempts; an index past the end ends the loop with opened
                        // still false.
                        synchronized (MediaQueue.this) {
                            if (id >= queue.size())
                            {
                                break;
                            }
                            item = queue.get(id);
                        }

                        if (i_service.audioServer == null)
                            break;

                        ESDTrackInfo trackInfo = item.trackInfo;
                        StreamProviderCallbacks model = item.model;
                        // A track without a file name or model ends the whole attempt, not just
                        // this index, and the task reports failure.
                        if (trackInfo == null || trackInfo.getFileName() == null || model == null) {
                            Progress.appendErrorLog("current was null or filename was empty!");
                            com.talridex.usbplayernative.AudioServer.removeTidFromLogStack();
                            return false;
                        }

                        // Only tracks whose details are not filled yet and whose model is a
                        // FileQueueLoader get their details read here, on the background thread.
                        if (!trackInfo.getDetailsFilled() && model instanceof FileQueueLoader) {
                            double durationBefore = trackInfo.getDuration();

                            AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, null, true, false, 0, 0);

                            // Keep the duration that was known before the details were filled in
                            if (trackInfo.getDuration() != durationBefore) {
                                Progress.appendErrorLog("Duration different: " + durationBefore + " to " + trackInfo.getDuration());
                                // For example a stored 245.0 s that comes back as 244.9 s is
                                // logged and set back to 245.0 s.
                                trackInfo.setDuration(durationBefore);
                            }
                        }

                        // id is checked against the size again because the queue can shrink after
                        // the locked read. openTrack gets true for a current-track open and false
                        // for a next-track open, each with its own stream provider label.
                        if (model.canPlay(trackInfo) && i_service.multiPlayer != null && id < queue.size())
                        {
                            opened = (!isNextPosition) ? i_service.multiPlayer.openTrack(item, model.createStreamProvider(i_service, trackInfo.getFileName(), "openCheck1"), true) : i_service.multiPlayer.openTrack(item, model.createStreamProvider(i_service, trackInfo.getFileName(), "openCheck2"), false);
                        }

                        // On failure id moves to the following track, so a current-track open can
                        // end up on a later track and a next-track open can choose a track beyond
                        // the one right after the current.
                        if (opened) break;

                        ++id;

                    }

                    com.talridex.usbplayernative.AudioServer.removeTidFromLogStack();

                    if (opened) {
                        return true;
                    }
                    else
                        return false;
                }
                catch (OutOfMemoryError e)
                {
                    // Errors are reported through the activity, and the task then returns false,
                    // which onPostExecute handles as a failed open.
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemory) + "!", ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemoryHint));
                }
                catch (Exception e)
                {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in queueAsync", e, true);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                try {
                    // These early returns leave both the queue position and asyncInProgress
                    // untouched.
                    if (i_service == null) return;

                    if (i_service.audioServer != null && i_service.paused) return;

                    if (result) {
                        // A current-track open moves currentPosition to id, the track that
                        // actually opened. A next-track open leaves it alone and, on UPnP output
                        // while the engine plays, sends the current track to the renderer again.
                        if (!isNextPosition)
                            setCurrentPlayPosition(id);
                        else {
                            if (i_service.audioServer != null && i_service.audioServer.getOutputType() == AudioServer.OutputType.UPNP) {
                                if (i_service.isEnginePlaying()) {
                                    i_service.getUpnpHandler().sendCurrentTrack();
                                }
                            }
                        }

                        // When a next track will also be set and this is not the last track,
                        // playback is not started here; it starts once the next-track open below
                        // finishes, because that call passes i_playImmediately with isNextPosition
                        // true. Without immediate play, a positive seek position is applied to a
                        // current-track open only.
                        if (i_playImmediately) {
                            if (isNextPosition || !setNextTrack || currentPosition == queue.size() - 1)
                                i_service.startPlayback();
                        }
                        else if (i_seekPosition > 0 && !isNextPosition)
                            i_service.seekTo(i_seekPosition);

                        // getNextPosition runs after currentPosition was updated above, so the
                        // next track follows the one that really opened. It is opened with
                        // setNextTrack false, so the chain stops after one step; with no next
                        // position and the engine playing, the audio server's queued next file is
                        // cleared.
                        if (setNextTrack) {
                            int npos = getNextPosition(i_service, false);
                            if (npos >= 0) {
                                setCurrentOrNextPosition(i_service, npos, true, false, i_playImmediately, -1, true, false);
                            } else {
                                if (i_service.isEnginePlaying()) {
                                    if (i_service.audioServer != null && !i_service.paused && !i_service.isActive) {
                                        i_service.audioServer.getFileQueue().clearNext();
                                    }
                                }
                            }
                        }
                    } else {
                        // The failure toast is only shown while the activity exists and the
                        // service is neither paused nor isActive; in the demo version a reached
                        // file-queue limit gets its own message.
                        if (ScreenSlidePagerActivity.m_activity != null && !i_service.paused && !i_service.isActive) {
                            if (AppConfig.listener.isDemoVersion() && i_service.audioServer.getFileQueue().isLimitReached())
                                ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "Demo limit reached!");
                            else
                                ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, StringIds.openTrackFailed);
                        }

                        // A failed current-track open stops playback, while a failed next-track
                        // open leaves the current track playing.
                        if (!isNextPosition && !i_service.paused && !i_service.isActive) {
                            i_service.stopPlayback(false, true);
                        }
                    }

                    asyncInProgress = false;
                }
                catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post getAndProcessURL", e, true);
                    asyncInProgress = false;
                }
            }
        }.execute((Void[])null);
    }
    /**
     * Write a node to xml
     * @param node node
     * @param out buffer to write to
     */
    static void writeNodeXml(Node node, StringWriter out)
    {
        // Serializes recursively. An element with attributes is written as a self-closed tag with
        // escaped values, one without attributes as an opening tag, and any element with children
        // is followed by each child and a closing tag. Text nodes are written as their content,
        // other node types produce no output. In the document saveQueue builds, only PlayQueue and
        // Queue have children and neither has attributes, while Item, CurrentTrack and Misc carry
        // only attributes.
        if(node.getNodeType() == Node.ELEMENT_NODE)
        {
            out.write("<" + node.getNodeName());
            if(node.hasAttributes())
            {
                NamedNodeMap attr = node.getAttributes();

                for(int i=0; i<attr.getLength(); i++)
                    try {
                        // Values are escaped with commons-text escapeXml10; if that throws, the
                        // error is logged and the commons-lang3 escapeXml10 is used for the same
                        // value.
                        out.write(" " + attr.item(i).getNodeName() + "=\"" + org.apache.commons.text.StringEscapeUtils.escapeXml10(attr.item(i).getNodeValue()) + "\"");
                    } catch (Exception e) {
                        Logger.logError("Exc " + e);
                        out.write(" " + attr.item(i).getNodeName()
                                + "=\"" + org.apache.commons.lang3.StringEscapeUtils.escapeXml10(attr.item(i).getNodeValue()) + "\"");
                    }
                out.write("/>\n");
            }else
                out.write(">\n");

            if(node.hasChildNodes())
            {
                NodeList children = node.getChildNodes();

                for(int i=0; i<children.getLength(); i++)
                    writeNodeXml(children.item(i), out);
                out.write("</" + node.getNodeName() + ">\n");
            }
        }

        if(node.getNodeType() == Node.TEXT_NODE)
            out.write(node.getTextContent());
    }


    /**
     * Create a Node with the misc information of the queue (shuffle, repeat)
     *
     * @param xmlDoc xml document
     * @return the misc element
     */
    private synchronized Node createMiscElement(Document xmlDoc)
    {
        // Shuffle is written as 1 or 0 and repeat mode as its number. The method is synchronized,
        // so both are read under the same lock the mode setters hold.
        Element ResumeInfo = xmlDoc.createElement("Misc");

        ResumeInfo.setAttribute("ShuffleMode", (shuffleOn == true) ? "1" : "0");
        ResumeInfo.setAttribute("RepeatMode", Integer.toString(repeatMode));

        return ResumeInfo;
    }

    /**
     * Create a Node with the current track that is playing
     *
     * @param xmlDoc xml document
     * @return the current track element
     */
    private synchronized Node createCurrentTrackElement(Document xmlDoc, MediaPlaybackService i_service)
    {
        // Stores currentPosition and the service's last known playback position.
        // loadPosAndTrackFromFiles only returns a position from PosA.txt or PosB.txt when that
        // file is newer than this PlayQueue.xml.
        Element ResumeInfo = xmlDoc.createElement("CurrentTrack");

        Progress.appendLog("WRITE current item " + currentPosition + ", pos = " + i_service.getLastKnownPosition() + ", size = " + queue.size());
        ResumeInfo.setAttribute("CurrentItem", Integer.toString(currentPosition));
        ResumeInfo.setAttribute("CurrentPos", Long.toString(i_service.getLastKnownPosition()));

        return ResumeInfo;
    }


    /**
     * Create XML queue node
     *
     * @param xmlDoc xml document
     * @param queue queue
     * @return resulting xml node
     */
    public static Node createQueueNode(Document xmlDoc, ArrayList<QueueItem> queue)
    {
        // Writes one Item element per queue entry with all track fields as strings. It returns
        // null when no item was written, which happens for an empty queue or one whose entries all
        // have model number 7; saveQueue then leaves the Queue node out of the document.
        Node queueNode = xmlDoc.createElement("Queue");

        int nrTracks = 0;
        for (int i = 0; i < queue.size(); ++i) {
            ESDTrackInfo trackInfo = queue.get(i).trackInfo;
            StreamProviderCallbacks queueModel = queue.get(i).model;

            // Entries of model number 7 are never written, so they are not restored on the next
            // load.
            if (queueModel.getModelNr() == 7)
                continue;

            Element ResumeInfo = xmlDoc.createElement("Item");

            // Model number
            ResumeInfo.setAttribute("Model", Integer.toString(queueModel.getModelNr()));
            // Null text fields are written as empty strings, and loadPlayQueueInfo reads empty
            // strings back for them.
            ResumeInfo.setAttribute("Title", (trackInfo.getTitle() != null) ? trackInfo.getTitle() : "");
            ResumeInfo.setAttribute("Artist", (trackInfo.getArtist() != null) ? trackInfo.getArtist() : "");
            ResumeInfo.setAttribute("AlbumArtist", (trackInfo.getAlbumArtist() != null) ? trackInfo.getAlbumArtist() : "");
            ResumeInfo.setAttribute("Album", (trackInfo.getAlbum() != null) ? trackInfo.getAlbum() : "");
            ResumeInfo.setAttribute("Genre", (trackInfo.getGenre() != null) ? trackInfo.getGenre() : "");
            ResumeInfo.setAttribute("TrackNr", Integer.toString(trackInfo.getTrackNr()));

            // Model numbers 5 and 9 are stored without a file name; loadPlayQueueInfo accepts
            // exactly these two without one, clears the name and lists them for detail parsing.
            if (queueModel.getModelNr() != 5 && queueModel.getModelNr() != 9) {
                String fileName = "";

                if (trackInfo.getFileName() != null) {
                    fileName = trackInfo.getFileName();
                }

                ResumeInfo.setAttribute("FileName", fileName);
            }else
                ResumeInfo.setAttribute("FileName", "");

            ResumeInfo.setAttribute("ArtURL", (trackInfo.getArtURL() != null) ? trackInfo.getArtURL() : "");
            ResumeInfo.setAttribute("ID", (trackInfo.getID() != null) ? trackInfo.getID() : "");
            ResumeInfo.setAttribute("OffsetCDFramesInFile", Integer.toString(trackInfo.getOffsetCDFramesInFile()));
            ResumeInfo.setAttribute("DurationCDFrames", Integer.toString(trackInfo.getDurationCDFrames()));
            ResumeInfo.setAttribute("Duration", Double.toString(trackInfo.getDuration()));
            ResumeInfo.setAttribute("Seekable", Boolean.toString(trackInfo.getSeekable()));
            ResumeInfo.setAttribute("SwitchToNextSongOnFailure", Boolean.toString(trackInfo.getSwitchToNextSongOnFailure()));
            ResumeInfo.setAttribute("DecodeByAVCodec", Boolean.toString(trackInfo.getDecodeByAVCodec()));
            ResumeInfo.setAttribute("DelayedAVCodecInit", Boolean.toString(trackInfo.getDelayedAVCodecInit()));
            ResumeInfo.setAttribute("Resolution", Integer.toString(trackInfo.getResolution()));
            ResumeInfo.setAttribute("SampleRate", Integer.toString(trackInfo.getSampleRate()));
            ResumeInfo.setAttribute("ArtistID", (trackInfo.getArtistID() != null) ? trackInfo.getArtistID() : "");
            ResumeInfo.setAttribute("AlbumID", (trackInfo.getAlbumID() != null) ? trackInfo.getAlbumID() : "");
            if (trackInfo.getESDAlbum() != null) {
                ResumeInfo.setAttribute("ESDAlbumID", trackInfo.getESDAlbum().getID());
                ResumeInfo.setAttribute("ESDAlbumTitle", trackInfo.getESDAlbum().getTitle());

                // Use the album's art URL only when the track has no embedded art and no art URL of its own
                boolean thereIsAnArtURL = (trackInfo.getArtURL() != null) ? trackInfo.getArtURL().length() > 0 : false;
                // This overwrites the ArtURL attribute written above, which is empty whenever this
                // branch runs.
                if (!trackInfo.getContainsEmbeddedAlbumArt() && trackInfo.getESDAlbum().getArtURL() != null && !thereIsAnArtURL)
                    ResumeInfo.setAttribute("ArtURL", trackInfo.getESDAlbum().getArtURL());
            }

            if (trackInfo.getESDArtist() != null) {
                ResumeInfo.setAttribute("ESDArtistID", trackInfo.getESDArtist().getID());
                ResumeInfo.setAttribute("ESDArtistName", trackInfo.getESDArtist().getName());
            }
            ResumeInfo.setAttribute("EmbeddedAlbumArt", Boolean.toString(trackInfo.getContainsEmbeddedAlbumArt()));
            ResumeInfo.setAttribute("HasTrackRPG", Boolean.toString(trackInfo.getHasReplayTrackGain()));
            ResumeInfo.setAttribute("ReplayTrackGain", Float.toString(trackInfo.getReplayTrackGain()));
            ResumeInfo.setAttribute("HasAlbumRPG", Boolean.toString(trackInfo.getHasReplayAlbumGain()));
            ResumeInfo.setAttribute("ReplayAlbumGain", Float.toString(trackInfo.getReplayAlbumGain()));
            ResumeInfo.setAttribute("ExternalID", (trackInfo.getExternalID() != null) ? trackInfo.getExternalID() : "");
            // MQA, OriginalSampleRate, Encoder and ID3 are written only when set, and
            // loadPlayQueueInfo only applies them when present or non-empty, so missing attributes
            // keep the defaults.
            if (trackInfo.getM_MQA())
                ResumeInfo.setAttribute("MQA", Boolean.toString(true));
            if (trackInfo.getOriginalSampleRate() > 0)
                ResumeInfo.setAttribute("OriginalSampleRate", Integer.toString(trackInfo.getOriginalSampleRate()));
            if (trackInfo.getEncoder().length() > 0)
                ResumeInfo.setAttribute("Encoder", trackInfo.getEncoder());
            if (trackInfo.getID3().length() > 0)
                ResumeInfo.setAttribute("ID3", trackInfo.getID3());

            queueNode.appendChild(ResumeInfo);

            ++nrTracks;
        }

        if (nrTracks == 0)
            return null;

        return queueNode;
    }

    /**
     * Add a track to the given queue
     *
     * @param trackInfo ESDTrackInfo to add
     * @param model currently active StreamProviderCallbacks
     * @param allowMetaStreamProvider bool to load the track details
     * @param queue queue to add the track to
     */
    static void addToQueue(ESDTrackInfo trackInfo, StreamProviderCallbacks model, boolean allowMetaStreamProvider, ArrayList<QueueItem> queue) {
        // A null track or model is only logged, and nothing is appended to the queue.
        if (trackInfo!=null && model!=null) {
            // Details are read through the track's meta stream provider only when allowed, not
            // filled yet, with a non-empty file name, and for a model that is neither a
            // RadioStationModel nor a PlaylistUrlResolver. The read runs on the caller's thread,
            // under the queue lock when the caller is synchronized.
            if (allowMetaStreamProvider && !trackInfo.getDetailsFilled() &&
                    trackInfo.getFileName() != null && trackInfo.getFileName().length() > 0 &&
                    !(model instanceof RadioStationModel) &&
                    !(model instanceof PlaylistUrlResolver))
            {
                com.talridex.usbplayernative.AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, trackInfo.getMetaStreamProvider(), allowMetaStreamProvider, false, 0, 0);
            }

            queue.add(new QueueItem(trackInfo, model));
        } else
            Progress.appendErrorLog("addToQueue failed because i_newTrack = " + trackInfo + ", i_model = " + model);
    }

    /**
     * Get the next track position
     *
     * @param i_service     MediaPlaybackService
     * @param i_wrapAtEnd     when true, continue from the start at the end of the queue
     * @return the next track position, -1 if playback should stop
     */
    private int getNextPosition(MediaPlaybackService i_service, boolean i_wrapAtEnd) {
        // repeat one
        if (repeatMode == 1 && !i_wrapAtEnd) {
            // With repeat-one and no forced wrap the current track is chosen again, and -1 maps to
            // the first track.
            if (currentPosition < 0)
                return 0;
            return currentPosition;
        }
        // This branch is also taken for an empty queue, where -1 >= -1 holds. Example without
        // shuffle at the end of a five-track queue (currentPosition 4): repeat 0 gives -1, repeat
        // 2 gives 0, and i_wrapAtEnd true gives 0 for any repeat mode.
        if (currentPosition >= getQueueSize() - 1) {
            // we are at the end of the queue
            if (shuffleOn) {
                Logger.logVerbose("End of queue, shuffle is on");
                // With shuffle on, the end of the queue leads back to 0 for all repeat modes other
                // than repeat-one, unless the stop preference applies.
                if (this.isStopWhenQueueEndsAndShuffle(i_service)) {
                    return -1;
                } else {
                    return 0;
                }
            } else if (repeatMode == 0 && !i_wrapAtEnd) {
                // normal playback
                return -1;
            } else if (repeatMode == 2 ||
                    i_wrapAtEnd) {
                // start from beginning
                return 0;
            }
            return -1;
        } else {
            // Inside the queue the next index is simply the following one; shuffle needs no extra
            // step because queue already holds the shuffled order.
            return currentPosition + 1;
        }
    }

    /**
     * Is next album on end queue
     *
     * @param i_context context
     * @return boolean to see if we need to go to next album in database if queue ends
     */
    private boolean isNextAlbumOnEndQueue(Context i_context) {
        // Get the preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(i_context);

        // The preference defaults to false, so the queue end only leads to the next album when it
        // was switched on.
        return prefs.getBoolean("NextAlbumOnEndQueue", false);
    }

    /**
     * Check whether stop when queue ends and shuffle preference is displayed
     * @param i_context context
     * @return boolean to say whether we need to stop when the queue ends
     */
    public boolean isStopWhenQueueEndsAndShuffle(Context i_context)
    {
        // Get the preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(i_context);

        // StopWhenQueueEndsAndShuffle is read only when the ShuffleAndAddToQueueBehavior key has
        // been stored at all; otherwise the answer is false whatever the stop preference holds.
        if (prefs.contains("ShuffleAndAddToQueueBehavior")) {
            boolean stopWhenQueueEndsAndShuffle = prefs.getBoolean("StopWhenQueueEndsAndShuffle", false);
            return stopWhenQueueEndsAndShuffle;
        }
        return false;
    }

    /**
     * To allow us to hold information of the track and track model we need a class
     */
    public static class QueueItem
    {
        /**
         * Pairs a track with the model that plays it. equals is not overridden, so indexOf and
         * remove on the queue lists match the same instance only, which is why removeQueueItem
         * falls back to comparing file names.
         */
        public ESDTrackInfo trackInfo;
        public StreamProviderCallbacks model;

        public QueueItem(ESDTrackInfo i_trackInfo, StreamProviderCallbacks i_model)
        {
            trackInfo = i_trackInfo;
            model = i_model;
        }
    }

    /**
     * Find the queue item inside the queue of a track info
     * @param i_trackInfo track info
     * @return queue item
     */
    public QueueItem findQueueItem(ESDTrackInfo i_trackInfo)
    {
        // check if we can find i_trackInfo in the mediaqueue

        for (QueueItem item : queue) {
            // Compares the getCPtr values of the two track infos instead of the Java references
            // and returns the first match in queue order, or null. It iterates without taking the
            // lock.
            if (ESDTrackInfo.getCPtr(i_trackInfo) == ESDTrackInfo.getCPtr(item.trackInfo))
                return item;
        }

        return null;
    }

    /**
     * Insert a track model at a given positon into the queue and optionally the shuffled queue
     * @param i_service MediaPlaybackService
     * @param i_pos position to insert
     * @param i_shuffledPos shuffled position to insert
     * @param i_insertModel track model to insert
     * @param i_allowMetaStreamProvider boolean to allow the track details loading
     */
    public void insertTrackModelAt(MediaPlaybackService i_service, int i_pos, int i_shuffledPos, QueueItem i_insertModel, boolean i_allowMetaStreamProvider)
    {
        // Unlike addToQueue, details are read here even when already filled. An i_pos at or past
        // the end appends; shuffledQueue gets the item only while shuffle is on and i_shuffledPos
        // is not negative. currentPosition is not shifted when the insert lands at or before it,
        // and the method neither locks nor sets pendingReload.
        if (i_insertModel != null) {
            if (i_allowMetaStreamProvider && i_insertModel.trackInfo.getFileName() != null && i_insertModel.trackInfo.getFileName().length() > 0 && !(i_insertModel.model instanceof RadioStationModel) && !(i_insertModel.model instanceof PlaylistUrlResolver)) {
                AvCodecDecoderUtils.fillTrackInfoWithOptions(i_insertModel.trackInfo, i_insertModel.trackInfo.getMetaStreamProvider(), i_allowMetaStreamProvider, false, 0, 0);
            }

            if (i_pos >= queue.size())
                queue.add(i_insertModel);
            else
                queue.add(i_pos, i_insertModel);

            if (shuffleOn && i_shuffledPos >= 0) {
                if (i_shuffledPos >= shuffledQueue.size())
                    shuffledQueue.add(i_insertModel);
                else
                    shuffledQueue.add(i_shuffledPos, i_insertModel);
            }

            i_service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
        } else
            Progress.appendErrorLog("insertTrackModelAt failed because i_model = " + i_insertModel);
    }

    /**
     * Checks whether an async call is still in progress
     * @return boolean to check if an async call is still in progress
     */
    boolean isAsyncInProgress()
    {
        return asyncInProgress;
    }

    /**
     * Load the play queue from XML
     * @param rootNode xml node
     * @param i_service media player service
     * @param i_pendingCDParsing queue indices of tracks whose details still need to be parsed
     * @param i_queue queue to which we need to add the stuff
     * @param maxTracksInQueue maximum number of tracks to load
     * @return false if an item without file name was found
     */
    public boolean loadPlayQueueInfo(Element rootNode,
                                          MediaPlaybackService i_service,
                                          Vector<Integer> i_pendingCDParsing,
                                          ArrayList<QueueItem> i_queue,
                                          int maxTracksInQueue) {
        // counter counts Item elements that passed the file-name check, including those dropped
        // later because their file is missing. It caps loading at maxTracksInQueue and limits the
        // SAF existence check below to the first 30 counted items.
        int counter = 0;
        boolean result = true;
        // Read in the tracks
        Node current = rootNode.getFirstChild();

        Progress.appendLog("loadPlayQueueInfo");

        long time = System.currentTimeMillis();

        // Loading stops early once pendingReload or requestStopLoading is set; items read so far
        // stay in i_queue.
        while (current != null && !pendingReload && !requestStopLoading) {
            if (current.getNodeName().contentEquals("Item")) {
                // Items past maxTracksInQueue are skipped, while the loop still walks the
                // remaining siblings.
                if (counter < maxTracksInQueue) {
                    int oldCounter = counter;
                    try {
                        Element Item = (Element) current;
                        // getAttribute returns an empty string for a missing attribute, so a
                        // missing Model makes parseInt throw and the item is skipped through the
                        // catch below. Optional attributes are read only after a hasAttribute
                        // check, so files without them still load with defaults.
                        String Model = Item.getAttribute("Model");
                        String Title = Item.getAttribute("Title");
                        String Artist = Item.getAttribute("Artist");
                        String AlbumArtist = "";
                        if (Item.hasAttribute("AlbumArtist"))
                            AlbumArtist = Item.getAttribute("AlbumArtist");
                        String Album = Item.getAttribute("Album");
                        String Genre = "";
                        if (Item.hasAttribute("Genre"))
                            Genre = Item.getAttribute("Genre");
                        String FileName = Item.getAttribute("FileName");
                        String ArtURL = Item.getAttribute("ArtURL");
                        String ID = Item.getAttribute("ID");
                        String OffsetCD = Item.getAttribute("OffsetCDFramesInFile");
                        String DurCD = Item.getAttribute("DurationCDFrames");
                        String Dur = Item.getAttribute("Duration");
                        String Seekable = Item.getAttribute("Seekable");
                        String SwitchToNextSongOnFailure = Item.getAttribute("SwitchToNextSongOnFailure");
                        String decodeByAVCodec = Item.getAttribute("DecodeByAVCodec");
                        String delayedAVCodecInit = Item.getAttribute("DelayedAVCodecInit");

                        String trackNr = "";
                        String resolution = "";
                        String sampleRate = "";

                        if (Item.hasAttribute("TrackNr"))
                            trackNr = Item.getAttribute("TrackNr");
                        if (Item.hasAttribute("Resolution"))
                            resolution = Item.getAttribute("Resolution");
                        if (Item.hasAttribute("SampleRate"))
                            sampleRate = Item.getAttribute("SampleRate");

                        String artistID = Item.getAttribute("ArtistID");
                        String albumID = Item.getAttribute("AlbumID");
                        String externalID = Item.getAttribute("ExternalID");
                        String M_MQA = Item.getAttribute("MQA");

                        String esdAlbumID = "";
                        String esdAlbumTitle = "";
                        String esdArtistID = "";
                        String esdArtistName = "";
                        String containsEmbeddedAlbumArt = Item.getAttribute("EmbeddedAlbumArt");
                        String hasTrackRPG = "";
                        String trackRPG = "";
                        String hasAlbumRPG = "";
                        String albumRPG = "";
                        String originalSampleRate = "";
                        String encoder = "";
                        String ID3 = "";

                        if (Item.hasAttribute("ESDAlbumID")) {
                            esdAlbumID = Item.getAttribute("ESDAlbumID");
                            esdAlbumTitle = Item.getAttribute("ESDAlbumTitle");
                        }

                        if (Item.hasAttribute("ESDArtistID")) {
                            esdArtistID = Item.getAttribute("ESDArtistID");
                            esdArtistName = Item.getAttribute("ESDArtistName");
                        }

                        if (Item.hasAttribute("HasTrackRPG")) {
                            hasTrackRPG = Item.getAttribute("HasTrackRPG");
                            trackRPG = Item.getAttribute("ReplayTrackGain");
                            hasAlbumRPG = Item.getAttribute("HasAlbumRPG");
                            albumRPG = Item.getAttribute("ReplayAlbumGain");
                        }

                        if (Item.hasAttribute("OriginalSampleRate"))
                            originalSampleRate = Item.getAttribute("OriginalSampleRate");
                        if (Item.hasAttribute("Encoder"))
                            encoder = Item.getAttribute("Encoder");
                        if (Item.hasAttribute("ID3"))
                            ID3 = Item.getAttribute("ID3");

                        // Model number 0 is read as model 1.
                        if (Integer.parseInt(Model) == 0)
                            Model = Integer.toString(1);

                        int model = Integer.parseInt(Model);

                        // An empty file name is accepted only for model numbers 5 and 9; any other
                        // such entry makes the method return false, but loading goes on with the
                        // next item.
                        if (FileName.length() > 0 || model == 5 || model == 9) {

                            ESDTrackInfo newTrack = com.talridex.usbplayernative.ESDTrackInfo.getNewESDTrackInfo();

                            // The database number follows from the model number: 5 gives 2, 9
                            // gives 3, and 1 or 10 give 1 only when an album ID was stored.
                            if (model == 5) {
                                newTrack.setDatabaseNr(2);
                            } else if (model == 9) {
                                newTrack.setDatabaseNr(3);
                            } else if (model == 10 || model == 1){
                                if (!albumID.isEmpty()) {
                                    newTrack.setDatabaseNr(1);
                                }
                            }

                            newTrack.setModelNr(model);

                            newTrack.setTitle(Title);
                            newTrack.setArtist(Artist);
                            newTrack.setAlbumArtist(AlbumArtist);

                            newTrack.setAlbum(Album);
                            newTrack.setFileName(FileName);
                            newTrack.setGenre(Genre);
                            newTrack.setArtURL(ArtURL);
                            newTrack.setID(ID);
                            newTrack.setExternalID(externalID);
                            if (ID3.length() > 0)
                                newTrack.setID3(ID3);
                            if (artistID != null && artistID.length() > 0)
                                newTrack.setArtistID(artistID);
                            if (albumID != null && albumID.length() > 0) {
                                newTrack.setAlbumID(albumID);
                            }

                            // Each numeric or boolean field is parsed on its own, so an unparsable
                            // value only leaves that field at its default instead of dropping the
                            // whole item.
                            if (OffsetCD.length() > 0) {
                                try {
                                    newTrack.setOffsetCDFramesInFile(Integer.parseInt(OffsetCD));
                                } catch (Exception e) {

                                }
                            }
                            if (DurCD.length() > 0) {
                                try {
                                    newTrack.setDurationCDFrames(Integer.parseInt(DurCD));
                                } catch (Exception e) {

                                }
                            }
                            if (Dur.length() > 0) {
                                try {
                                    newTrack.setDuration(Double.parseDouble(Dur));
                                } catch (Exception e) {

                                }
                            }
                            if (Seekable.length() > 0) {
                                try {
                                    newTrack.setSeekable(Boolean.parseBoolean(Seekable));
                                } catch (Exception e) {

                                }
                            }

                            if (SwitchToNextSongOnFailure.length() > 0) {
                                try {
                                    newTrack.setSwitchToNextSongOnFailure(Boolean.parseBoolean(SwitchToNextSongOnFailure));
                                } catch (Exception e) {

                                }
                            }

                            if (decodeByAVCodec.length() > 0) {
                                try {
                                    newTrack.setDecodeByAVCodec(Boolean.parseBoolean(decodeByAVCodec));
                                } catch (Exception e) {

                                }
                            }

                            if (delayedAVCodecInit.length() > 0) {
                                try {
                                    newTrack.setDelayedAVCodecInit(Boolean.parseBoolean(delayedAVCodecInit));
                                } catch (Exception e) {

                                }
                            }

                            // ESD album and artist objects are created only when an ID was stored,
                            // and get the stored title or name.
                            if (esdAlbumID.length() > 0) {
                                com.talridex.usbplayernative.ESDAlbum esdAlbum = com.talridex.usbplayernative.ESDAlbum.createNew();
                                esdAlbum.setID(esdAlbumID);
                                esdAlbum.setTitle(esdAlbumTitle);
                                newTrack.setESDAlbum(esdAlbum);
                            }

                            if (esdArtistID.length() > 0) {
                                com.talridex.usbplayernative.ESDArtist esdArtist = com.talridex.usbplayernative.ESDArtist.createNew();
                                esdArtist.setID(esdArtistID);
                                esdArtist.setName(esdArtistName);
                                newTrack.setESDArtist(esdArtist);
                            }

                            if (containsEmbeddedAlbumArt.length() > 0) {
                                try {
                                    newTrack.setContainsEmbeddedAlbumArt(Boolean.parseBoolean(containsEmbeddedAlbumArt));
                                } catch (Exception e) {

                                }
                            }

                            if (hasTrackRPG.length() > 0) {
                                try {
                                    newTrack.setHasReplayTrackGain(Boolean.parseBoolean(hasTrackRPG));
                                } catch (Exception e) {

                                }
                            }

                            if (trackRPG.length() > 0) {
                                try {
                                    newTrack.setReplayTrackGain(Float.parseFloat(trackRPG));
                                } catch (Exception e) {

                                }
                            }

                            if (hasAlbumRPG.length() > 0) {
                                try {
                                    newTrack.setHasReplayAlbumGain(Boolean.parseBoolean(hasAlbumRPG));
                                } catch (Exception e) {

                                }
                            }

                            if (albumRPG.length() > 0) {
                                try {
                                    newTrack.setReplayAlbumGain(Float.parseFloat(albumRPG));
                                } catch (Exception e) {

                                }
                            }

                            if (trackNr.length() > 0) {
                                try {
                                    newTrack.setTrackNr(Integer.parseInt(trackNr));
                                } catch (Exception e) {

                                }
                            }

                            if (resolution.length() > 0) {
                                try {
                                    newTrack.setResolution(Integer.parseInt(resolution));
                                } catch (Exception e) {

                                }
                            }

                            if (sampleRate.length() > 0) {
                                try {
                                    newTrack.setSampleRate(Integer.parseInt(sampleRate));
                                } catch (Exception e) {

                                }
                            }

                            if (originalSampleRate.length() > 0) {
                                try {
                                    newTrack.setOriginalSampleRate(Integer.parseInt(originalSampleRate));
                                } catch (Exception e) {
                                    Progress.logE("parse originalSampleRate", e);
                                }
                            }

                            if (encoder.length() > 0) {
                                newTrack.setEncoder(encoder);
                            }

                            if (M_MQA.length() > 0) {
                                try {
                                    newTrack.setM_MQA(Boolean.parseBoolean(M_MQA));
                                } catch (Exception e) {

                                }
                            }

                            // A folder track with a content:// file name is handled as a SAF track
                            if (model == 1 && FileName.startsWith("content://"))
                            {
                                Progress.appendLog("File was stored as folder, but is SAF " + FileName);
                                model = 10;
                            }

                            // For model 8 a missing file is looked up again on Android 10 and
                            // later: a path containing mnt/sdcard is retried with
                            // storage/emulated/0, so /mnt/sdcard/Music/a.flac becomes
                            // /storage/emulated/0/Music/a.flac, and a content: name is checked as
                            // a SAF entry and switched to model 10. If no variant exists, the
                            // track is dropped.
                            if (model == 8) {
                                if (!new File(FileName).exists()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && FileName.contains("mnt/sdcard")) {
                                        String FileName2 = FileName.replace("mnt/sdcard", "storage/emulated/0");
                                        if (!new File(FileName2).exists()) { // check if the converted path exists
                                            Progress.appendErrorLog("File " + FileName2 + " does not exist!");
                                            newTrack = null;
                                        } else
                                            newTrack.setFileName(FileName2);
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && FileName.startsWith("content:")) {
                                        // perhaps we have a SAF file
                                        SafFileEntry safFile = new SafFileEntry(i_service, FileName, false);
                                        if (!safFile.isFile()) {
                                            Progress.appendErrorLog("SAFFile " + FileName + " does not exist!");
                                            newTrack = null;
                                        } else {
                                            newTrack.setFileName(FileName);
                                            newTrack.setModelNr(10);
                                            model = 10;
                                        }

                                    } else {
                                        Progress.appendErrorLog("File " + FileName + " does not exist!");
                                        newTrack = null;
                                    }
                                }
                            } else if (model == 3 ||
                                    model == 15 ||
                                    model == 2 ||
                                    model == 4 ||
                                    model == 14 ||
                                    model == 13 ||
                                    model == 16 ||
                                    model == 17 ||
                                    model == 6
                            ) {

                                // i_queue.size() is the index this track gets when addToQueue
                                // appends it below, so i_pendingCDParsing lists the queue
                                // positions whose details still need parsing.
                                if (newTrack.getFileName() != null && newTrack.getFileName().length() > 0)
                                    i_pendingCDParsing.add(i_queue.size());
                            } else if (model == 5 ||
                                    model == 9) {
                                // Model 5 and 9 entries keep no file name; it is cleared, and the
                                // entry is always listed for parsing.
                                newTrack.setFileName("");
                                i_pendingCDParsing.add(i_queue.size());
                            } else if (model == 10) {
                                SafFileEntry safFile = new SafFileEntry(i_service, FileName, false);
                                // Only the first 30 counted items get the SAF existence check;
                                // later SAF entries are kept without it.
                                if (counter < 30 && !safFile.isFile()) {
                                    Progress.appendLog("SAF " + FileName + " does not exist, remove");
                                    newTrack = null;
                                }
                            } else if (model == 1) {
                                // On Android 10 and later a missing mnt/sdcard path is retried
                                // under storage/emulated/0; in every other case a missing file
                                // drops the track without a log line.
                                if (!new File(FileName).exists()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && FileName.contains("mnt/sdcard")) {
                                        String FileName2 = FileName.replace("mnt/sdcard", "storage/emulated/0");
                                        if (!new File(FileName2).exists()) {
                                            Progress.appendErrorLog("File " + FileName2 + " does not exist!");
                                            newTrack = null;
                                        } else
                                            newTrack.setFileName(FileName2);
                                    } else {
                                        newTrack = null;
                                    }
                                }
                            }

                            // Tracks stored with a sample rate and an album are marked as filled,
                            // so the getDetailsFilled check in loadAndOpenTrackAsync skips reading
                            // their details again.
                            if (newTrack != null && newTrack.getSampleRate() > 0 && newTrack.getAlbum().length() > 0) {
                                newTrack.setDetailsFilled(true);
                            }


                            // The browse service for the model number, possibly changed above,
                            // supplies the model, and addToQueue is told not to read details, so
                            // no metadata is read during loading.
                            if (newTrack != null && ((newTrack.getFileName() != null && newTrack.getFileName().length() > 0) || model == 5 || model == 9))
                                MediaQueue.addToQueue(newTrack, i_service.getBrowseService(model), false, i_queue);

                            ++counter;
                        } else {
                            result = false;
                        }

                    } catch (Exception e) {
                        // to make sure we do not count a false item
                        counter = oldCounter;
                        Progress.appendErrorLog("Exception while loading queue item: " + e.getMessage());
                    }
                }
            }
            current = current.getNextSibling();
        }

        if (requestStopLoading)
            Progress.appendVerboseLog("loadPlayQueueInfo has stopped because of m_requestStopLoadingQueue");

        Progress.appendLog("loadPlayQueueInfo done, diff = " + (System.currentTimeMillis() - time) + ", counter = " + counter + ", i_queue.size = " + i_queue.size());

        return result;
    }

    /**
     * Current position holding class
     */
    static class SavedPosition
    {
        /**
         * All three stay -1 unless loadPosAndTrackFromFiles read a position file that is newer
         * than the saved queue.
         */
        long position = -1;
        int trackIndex = -1;
        int queueIndex = -1;
    }

    /**
     * Load the current track, queue index and position
     * @param context context
     * @param posInfo output variable in which the position will be returned
     */
    void loadPosAndTrackFromFiles(Context context, MediaQueue.SavedPosition posInfo)
    {
        try {
            // PosA.txt and PosB.txt are alternatives, and the more recently modified one is used;
            // fileA wins on equal times, which includes the case where neither exists.
            File fileA = new File(MediaPlaybackService.getUappDirectory(context) + "/PosA.txt");
            File fileB = new File(MediaPlaybackService.getUappDirectory(context) + "/PosB.txt");
            File queueFile = new File(MediaPlaybackService.getUappDirectory(context) + "/PlayQueue.xml");

            long timeA = 0;
            long timeB = 0;
            long timeQueue = 0;
            if (fileA.exists())
                timeA = fileA.lastModified();

            if (fileB.exists())
                timeB = fileB.lastModified();

            if (queueFile.exists())
                timeQueue = queueFile.lastModified();

            File mostRecentPosition = (timeA < timeB) ? fileB : fileA;
            long mostRecentTime = (timeA < timeB) ? timeB : timeA;

            // A position is used only when both files exist and the position file is newer than
            // the queue file; a position file modified at 5000 ms against a queue file at 3000 ms
            // qualifies.
            if (mostRecentPosition.exists() && queueFile.exists()) {
                // Only use the position when it is newer than the saved queue
                if (timeQueue < mostRecentTime) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(mostRecentPosition))) {

                    // Expected layout is START, playback position, track index, queue index, END.
                    // A wrong first or fifth line returns without filling posInfo, lines after the
                    // fifth are ignored, a file that ends early leaves the unread fields at -1,
                    // and a number that fails to parse ends in the outer catch with posInfo
                    // unchanged. START 83000 2 5 END gives position 83000, trackIndex 2,
                    // queueIndex 5.
                    String line = reader.readLine();
                    int lineNr = 0;
                    long position = -1;
                    int trackIndex = -1;
                    int queueIndex = -1;

                    while (line != null) {
                        if (lineNr == 0 && !line.contentEquals("START")) {
                            Logger.logError("BROKEN1");
                            return;
                        }

                        if (lineNr == 1)
                            position = Long.parseLong(line);
                        else if (lineNr == 2)
                            trackIndex = Integer.parseInt(line);
                        else if (lineNr == 3)
                            queueIndex = Integer.parseInt(line);
                        else if (lineNr == 4 && !line.contentEquals("END")) {
                            Logger.logError("BROKEN2");
                            return;
                        }

                        line = reader.readLine();
                        ++lineNr;
                    }

                    posInfo.position = position;
                    posInfo.trackIndex = trackIndex;
                    posInfo.queueIndex = queueIndex;

                    reader.close();
                    }
                }
            }
        } catch (Exception e) {
            Progress.logE("loadPosAndTrackFromFiles", e);
        }
    }

    /**
     * Move a queue item from one place to another
     *
     * @param i_service MediaPlaybackService
     * @param i_origPos original position
     * @param i_newPos new position
     * @param i_notify whether to notify of changes
     */
    void moveQueueItem(MediaPlaybackService i_service, int i_origPos, int i_newPos, boolean i_notify)
    {
        synchronized (this) {

            // Only upper bounds are clamped, so an index past the end becomes the last index; a
            // negative index or an empty queue makes queue.get or add throw.
            int origPos = i_origPos;
            int newPos = i_newPos;

            if (origPos >= queue.size())
                origPos = queue.size()-1;

            if (newPos >= queue.size())
                newPos = queue.size()-1;

            int persistCurrentPos = currentPosition;

            // Example with five tracks and currentPosition 2: moving 0 to 3 shifts the current
            // track down to 1, moving 4 to 1 shifts it up to 3, and moving 2 itself makes
            // currentPosition the new index.
            MediaQueue.QueueItem toMove = queue.get(origPos);
            queue.remove(origPos);
            queue.add(newPos, toMove);

            if (currentPosition == origPos)
                currentPosition = newPos;
            else if (origPos < newPos) {
                if (currentPosition >= origPos && currentPosition <= newPos)
                    --currentPosition;
            }
            else if (newPos < origPos) {
                if (currentPosition >= newPos && currentPosition <= origPos)
                    ++currentPosition;
            }

            // The prepared next track is chosen again when an item left or entered the slot after
            // the current track or the current index changed. On UPnP output this only happens
            // while there is no handler or it is gapless.
            if (origPos == currentPosition + 1 ||
               newPos == currentPosition + 1 ||
               persistCurrentPos != currentPosition) {
                if (i_service.audioServer != null && i_service.audioServer.getOutputType() == AudioServer.OutputType.UPNP) {
                    UPnPHandler upnp = i_service.upnpHandler;
                    if (upnp == null || upnp.isGapless())
                        playNextTrackFromQueue(i_service);
                } else
                    playNextTrackFromQueue(i_service);
            }

            if (i_notify)
                i_service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
        }
    }

    /**
     * Go to the next track
     * @param i_service MediaPlaybackService
     * @param allowEndOfQueue whether to continue from the start at the end of the queue
     */
    void gotoNextTrack(MediaPlaybackService i_service, boolean allowEndOfQueue)
    {
        synchronized (this) {
            int queueSize = getQueueSize();

            if (queueSize > 0) {

                boolean nextAlbumOnEndQueue = isNextAlbumOnEndQueue(i_service);

                // With NextAlbumOnEndQueue set, repeat 0 and shuffle off, wrapping is suppressed,
                // so the end of the queue yields -1 and the service pauses and moves on to the
                // next album; otherwise allowEndOfQueue decides whether to wrap.
                int pos = getNextPosition(i_service, (nextAlbumOnEndQueue && (repeatMode == 0) && !shuffleOn) ? false : allowEndOfQueue);
                if (pos < 0) {
                    if (nextAlbumOnEndQueue) {
                        i_service.pausePlayback();
                        i_service.playNextAlbum();
                    }
                    else
                        i_service.pausePlayback();

                    return;
                }

                // currentPosition is advanced first because playCurrentTrack opens the track at
                // currentPosition. It is restored when the open could not start, for example while
                // another open is in progress; a later asynchronous failure is not reported back
                // here.
                int currentPos = currentPosition;
                currentPosition = pos;

                boolean openSucceeded = playCurrentTrack(i_service, true, -1, false, false);
                if (!openSucceeded) {
                    currentPosition = currentPos;
                }
            } else {
                // An empty queue only shows a toast and changes nothing.
                ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, StringIds.queueIsEmpty);
            }
        }
    }

    /**
     * Play a current track, start the queue if necessary
     * @param i_service MediaPlaybackService
     * @param i_playImmediately whether we want to start playing immediately
     * @param i_seekPosition position to seek to
     * @param i_stopCurrentTrackIfArtworkSlideShow passed on when stopping the current playback
     * @param i_seekOnReady whether to seek when the stream is ready
     * @return boolean to say whether we were successful in playing the track
     */
    synchronized boolean playCurrentTrack(MediaPlaybackService i_service, boolean i_playImmediately, long i_seekPosition, boolean i_stopCurrentTrackIfArtworkSlideShow, boolean i_seekOnReady)
    {
        // Returns true once the open has been started, not when it succeeded: the open runs
        // asynchronously in setCurrentOrNextPosition with setNextTrack true, which also stops
        // current playback and prepares the following track. It returns false for an empty queue,
        // a negative position, or while an earlier open is still marked in progress.
        if (getQueueSize() != 0 && getCurrentPosition() >= 0)
        {
            if (asyncInProgress) {
                Logger.logError("Premature return because async in progress");
                return false;
            }

            setCurrentOrNextPosition(i_service, getCurrentPosition(), false, true, i_playImmediately, i_seekPosition, i_stopCurrentTrackIfArtworkSlideShow, i_seekOnReady);
            return true;
        }

        return false;
    }

    /**
     * Called after the queue has been loaded
     * @param i_service MediaPlaybackService
     * @param i_seekPosition position to continue from
     */
    void postReloadQueue(MediaPlaybackService i_service, long i_seekPosition)
    {
        // Opens the current track after loading, playing it only if a play request came in during
        // loading, and seeks to i_seekPosition when that is positive and no play was requested.
        // The request flag is cleared afterwards, so it applies once.
        if (i_service != null) {

            if (i_service.audioServer == null)
                return;

            Progress.appendLog("postReloadQueue, i_currentPos = " + i_seekPosition + ", m_requestPlayAfterQueueHasLoaded = " + requestPlayAfterLoad + ", qsize " + queue.size());
            playCurrentTrack(i_service, requestPlayAfterLoad, i_seekPosition, true, false);
            requestPlayAfterLoad = false;
            i_service.notifyChange("com.talridex.usbaudioplayershared.metachanged");
            i_service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
        }
    }

    /**
     * Fill queue after loading
     *
     * @param i_queue        queue to put tracks in
     * @param i_currentPos   current position of the queue
     * @param i_m_shuffleOn shuffle mode, on when greater than 0
     * @param i_repeatMode repeat mode
     */
    void fillQueueAfterReload(ArrayList<QueueItem> i_queue, int i_currentPos, int i_m_shuffleOn, int i_repeatMode) {
        // Contents are copied into the existing queue list instead of replacing the field. An
        // out-of-range i_currentPos leaves currentPosition unchanged, as setCurrentPlayPosition
        // ignores it.
        queue.clear();
        queue.addAll(i_queue);

        setCurrentPlayPosition(i_currentPos);

        // Any value above 0 turns shuffle on; shuffledQueue is not touched here.
        shuffleOn = (i_m_shuffleOn > 0);
        if (i_repeatMode >= 0 && i_m_shuffleOn <= 2)
            repeatMode = i_repeatMode;

        // Clearing pendingReload lets later loads run past changes made while this one was in
        // progress.
        pendingReload = false;

        try {
            if (ScreenSlidePagerActivity.m_activity != null) {
                // The shuffle and repeat buttons of the fragment found under its tag are
                // refreshed; failures are only logged.
                CurrentSongFragment csf = ((CurrentSongFragment) ScreenSlidePagerActivity.m_activity.getSupportFragmentManager().findFragmentByTag("CurrentSongFragmentTag"));
                if (csf != null) {
                    csf.updateShuffleButton();
                    csf.updateRepeatButton();
                }
            }
        }catch (Exception e) {
            Progress.logE("postReloadQueueFillQueue CSF", e);
        }
    }

    /**
     * Go to the previous track
     * @param i_service MediaPlaybackService
     */
    void playPreviousTrack(MediaPlaybackService i_service)
    {
        synchronized (this) {
            // From the first track, or with no current track, this wraps to the last one: with
            // four tracks, position 0 becomes 3. An empty queue yields -1, which playCurrentTrack
            // refuses, and any refused open restores the old position.
            int currentPos = currentPosition;
            // At the beginning of the queue continue with the last track
            if (currentPosition > 0) {
                --currentPosition;
            } else {
                currentPosition = getQueueSize() - 1;
            }

            boolean openSucceeded = playCurrentTrack(i_service, true, -1,false, false);
            if (!openSucceeded) {
                currentPosition = currentPos;
            }

        }
    }

    /**
     * Tells setQueueAndShuffle how to treat shuffle: force it off, force it on, or turn it off
     * only when the AutoDisableShuffle preference, default true, is set and otherwise keep the
     * current mode.
     */
    public enum ShuffleAction
    {
        SHUFFLE_ACTION_OFF,
        SHUFFLE_ACTION_ON,
        SHUFFLE_ACTION_FOLLOW_PREFS
    }

    /**
     * Reload the queue on a background task
     *
     * @param i_service MediaPlaybackService
     */
    public synchronized void reloadQueue(MediaPlaybackService i_service) {
        // Without storage permission on Android 6 and later nothing is loaded, while on earlier
        // versions loading goes ahead. LoadQueueTask runs on the shared thread pool executor
        // instead of the serial default, so it does not wait behind other AsyncTasks.
        try {
            // Check read external storage permission
            if (!ScreenSlidePagerActivity.hasStoragePermission(i_service)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Logger.logError("No permission to read storage in reloadQueue!");
                    return;
                }
            }

            // create load queue task
            LoadQueueTask m_task = new LoadQueueTask(this, i_service);
            m_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex)
        {
            Progress.appendErrorLog("Exception " + ex);
        }
    }

    /**
     * Remove a track from the queue
     *
     * @param i_service     media player service
     * @param i_removeModel track model to remove
     */
    synchronized void removeQueueItem(MediaPlaybackService i_service, QueueItem i_removeModel) {
        // indexOf matches the same QueueItem instance only; if that is not found, the first entry
        // whose file name equals that of i_removeModel is removed instead. At most one entry is
        // removed either way.
        int foundIndex = queue.indexOf(i_removeModel);
        if (foundIndex >= 0) {
            removeQueueRange(i_service, foundIndex, foundIndex);
        } else // try harder
        {
            for (int i = 0; i < queue.size(); ++i) {
                QueueItem queueItem = queue.get(i);
                if (queueItem != null && queueItem.trackInfo.getFileName().contentEquals(i_removeModel.trackInfo.getFileName())) {
                    removeQueueRange(i_service, i, i);
                    break;
                }
            }
        }
    }

    /**
     * Remove a range of tracks from the queue
     *
     * @param i_service media player service
     * @param start first position to remove
     * @param end last position to remove
     * @return number of removed tracks
     */
    public int removeQueueRange(MediaPlaybackService i_service, int start, int end) {
        synchronized (this) {
            // An end below start removes nothing. Otherwise start is raised to 0 and end lowered
            // to the last index before anything is removed.
            if (end < start)
                return 0;

            if (start < 0)
                start = 0;

            if (end >= getQueueSize())
                end = getQueueSize() - 1;

            boolean gotoNext = false;
            // If the current track is removed, the current index moves to start and the track now
            // there is opened like a next press. If it lies after the range, it shifts down by the
            // removed count: with currentPosition 7, removing 2 to 4 leaves it at 4.
            if (start <= currentPosition && currentPosition <= end) {
                currentPosition = start;
                gotoNext = true;
            } else if (currentPosition > end)
                currentPosition = currentPosition - (end - start + 1);

            // Each pass removes the entry at start, since the list shifts left after every
            // removal; with shuffle on, the same item is first removed from shuffledQueue so both
            // lists hold the same tracks.
            for (int i = 0; i < (end - start + 1); ++i) {
                if (shuffleOn)
                    shuffledQueue.remove(queue.get(start));
                queue.remove(start);
            }

            // When the current track stays but the range began right after it,
            // playNextTrackFromQueue prepares a new next track instead.
            if (gotoNext) { // treat as if next pressed
                // An emptied queue stops playback and clears the current index. If the range ran
                // to the end, the current index wraps to 0, and the new current track only plays
                // if the engine was playing.
                if (getQueueSize() == 0) {
                    i_service.stopPlayback(true, true);
                    currentPosition = -1;
                } else {
                    if (currentPosition >= getQueueSize())
                        currentPosition = 0;
                    playCurrentTrack(i_service, i_service.isEnginePlaying(), -1, true, false);
                }
                i_service.notifyChange("com.talridex.usbaudioplayershared.metachanged");
            } else // removed next track
                if (start == currentPosition + 1)
                    playNextTrackFromQueue(i_service);

            // The returned count uses the clamped bounds.
            return end - start + 1;
        }
    }


    /**
     * Save the queue to PlayQueue.xml on a background thread
     * @param i_service MediaPlaybackService
     */
    public void saveQueue(MediaPlaybackService i_service) {

        // Saves at most once per second: a call within 1000 ms of the last save that built a
        // document, for example 400 ms later, is dropped and not retried. Saving is also skipped
        // while a queue load runs, so a partly loaded queue is not written over the file.
        if (System.currentTimeMillis() - lastSaveTime < 1000)
            return;

        if (loadingQueue) {
            Progress.appendErrorLog("saveQueue canceled because loading queue");
            return;
        }

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory
                    .newInstance();

            Document xmlDoc;

            try {
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                xmlDoc = docBuilder.newDocument();
            } catch (ParserConfigurationException ex) {
                // When no DOM builder can be created, nothing is saved and lastSaveTime stays
                // unchanged.
                return;
            }

            // Create root node
            Element rootNode = xmlDoc.createElement("PlayQueue");
            xmlDoc.appendChild(rootNode);

            // The DOM is built on the calling thread, so it captures the queue as it is at this
            // call; only serialization and the file write run on the background thread.
            if (queue.size() > 0) {
                // Create queue node
                Node queueNode = createQueueNode(xmlDoc, queue);
                if (queueNode != null)
                    rootNode.appendChild(queueNode);
            }

            // Create current node
            Node currentTrackNode = createCurrentTrackElement(xmlDoc, i_service);
            rootNode.appendChild(currentTrackNode);

            // Create Misc node
            Node miscNode = createMiscElement(xmlDoc);
            rootNode.appendChild(miscNode);

            // The timestamp is set before the write completes, so the one-second throttle counts
            // from when the document was built.
            lastSaveTime = System.currentTimeMillis();

            final Document document = xmlDoc;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringWriter out = new StringWriter();
                        writeNodeXml(document.getDocumentElement(), out);

                        String eventXML = out.getBuffer().toString();

                        File newxmlfile = new File(MediaPlaybackService.getUappDirectory(i_service) + "/PlayQueue.xml");
                        OutputStreamWriter fw = null;
                        try {
                            // The file is written as UTF-16 with a matching declaration, replacing
                            // the previous PlayQueue.xml; write errors are logged and the stream
                            // closed.
                            fw = new OutputStreamWriter(new FileOutputStream(newxmlfile), "UTF-16");
                            fw.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n");
                            fw.write(eventXML);
                            fw.flush();
                            fw.close();//Close stream
                        } catch (Exception ex) {
                            Progress.appendErrorLog("Exception in save queue: " + ex);
                            if (fw != null) {
                                try {
                                    fw.close();
                                } catch (Exception e2) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        Progress.appendErrorLog("Error saving playqueue!");
                    } catch (OutOfMemoryError e) {
                        Progress.appendErrorLog("Out of memory saveQueue2 " + e);
                    }
                }
            }, "saveQueue");

            thread.start();
        } catch (OutOfMemoryError e) {
            Progress.appendErrorLog("Out of memory saveQueue " + e);
        }
    }

    /**
     * Whether a stop was requested
     */
    private volatile boolean stopRequested = false;

    /**
     * Set when a stop is pending
     */
    private volatile boolean stopPending = false;

    /**
     * Set the stop requested boolean
     *
     * @param i_stop boolean to indicate whether stop was requested
     */
    synchronized void setStopRequested(boolean i_stop) {
        // Setting the requested flag also clears the pending flag.
        stopRequested = i_stop;
        stopPending = false;
    }

    /**
     * Set boolean to indicate that a stop is pending
     *
     * @param i_stopPending not used
     */
    synchronized void setStopPending(boolean i_stopPending) {
        stopPending = true;
    }

    /**
     * Open the track at the given position as the current or as the next track
     *
     * @param i_nextPosition position of the track to open
     * @param i_isNextPosition whether the track is opened as the next track
     * @param i_setNextTrack whether to set the following track as next track as well
     * @param i_playImmediately whether to start playing immediately
     * @param i_seekPosition position to seek to
     * @param i_stopCurrentTrackIfArtworkSlideShow passed on when stopping the current playback
     * @param i_seekOnReady whether to seek when the stream is ready
     */
    public void setCurrentOrNextPosition(MediaPlaybackService i_service, int i_nextPosition, boolean i_isNextPosition, boolean i_setNextTrack, boolean i_playImmediately, long i_seekPosition, boolean i_stopCurrentTrackIfArtworkSlideShow, boolean i_seekOnReady) {
        // Nothing is opened while the service has isActive or paused set, and this return leaves
        // asyncInProgress as it is, unlike the range checks below.
        if (i_service.isActive || i_service.paused) {
            Progress.appendErrorLog("setCurrentOrNextPosition called when service is killed");
            return;
        }

        // Do not set a next track on a UPnP renderer that is not gapless
        if (i_setNextTrack && i_service.audioServer.getOutputType() == AudioServer.OutputType.UPNP && i_service.upnpHandler != null && !i_service.upnpHandler.isGapless()) {
            Logger.logVerbose("Overruling set next track");
            i_setNextTrack = false;
        }

        // An invalid position, or an entry without track or model, clears asyncInProgress, so a
        // next-track request past the end also releases the flag that the current-track open set.
        if (i_nextPosition < 0 || i_nextPosition >= queue.size()) {
            i_service.logState("Setting m_asyncInProgress to false in D");
            asyncInProgress = false;
            return;
        }

        if (queue.get(i_nextPosition).trackInfo == null || queue.get(i_nextPosition).model == null ) {
            i_service.logState("Setting m_asyncInProgress to false in D");
            asyncInProgress = false;
            return;
        }

        // Prevent two concurrent calls to this method
        if (asyncInProgress && i_setNextTrack && !i_isNextPosition) {
            Progress.appendErrorLog("Async was in progress, returning!");
            // The snackbar action lets the user clear asyncInProgress through
            // clearAsyncInProgress.
            Progress.showSnackBar("Async in progress", 0, i_service.getString(StringIds.snackbarAction), new FinishedCallback() {
                @Override
                public void onFinished() {
                    clearAsyncInProgress();
                }
            });
            return;
        }

        // Opening a new current track together with a next one stops current playback first and
        // marks an open in progress; the callbacks, or the following next-track open, clear the
        // flag.
        if (!i_isNextPosition && i_setNextTrack) {
            boolean stopCurrentTrackIfArtworkSlideShow = i_stopCurrentTrackIfArtworkSlideShow;
            i_service.stopPlayback(false, stopCurrentTrackIfArtworkSlideShow);
            asyncInProgress = true;
        }

        // A connected model opens the stream itself and reports through StreamCallback2; any other
        // model goes through loadAndOpenTrackAsync, which tries following tracks on failure. The
        // final copies let the anonymous callback use the arguments.
        if (queue.get(i_nextPosition).model.isConnected()) {
            final int id = i_nextPosition;
            final MediaPlaybackService service = i_service;
            final boolean setNextCopy = i_setNextTrack;
            final boolean isNextPositionCopy = i_isNextPosition;
            i_service.logState("Open ASYNC: " + queue.get(i_nextPosition).trackInfo.getTitle());
            queue.get(i_nextPosition).model.openTrackAsync(queue.get(i_nextPosition).trackInfo, new StreamCallback2() {
                @Override
                public void onStreamReady(String path, IStreamProvider streamProvider) {
                    try {
                        int trackNr;

                        if (service == null) {
                            Progress.appendErrorLog("Returned in onPositiveResult because service was null!");
                            return;
                        }

                        service.logState("Async CB, i_isNextPosition = " + isNextPositionCopy);

                        // The queue and the service may have changed while the stream was opening,
                        // so the index and service state are checked again before anything is
                        // opened.
                        if (queue == null || id >= queue.size() || service.multiPlayer == null || service.paused || service.isActive) {
                            Progress.appendErrorLog("Else in onPositiveResult setCurrentOrNextPosition. idCopy = " + id);
                            return;
                        }

                        // When the callback arrives on the main thread, StrictMode is relaxed to
                        // permit network access on that thread before openTrack runs.
                        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                            Progress.appendErrorLog("===> setCurrentOrNextPosition async onPositive called from main thread!");
                            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
                        }

                        // Set when the next track still has to be set because the current one is short
                        boolean playbackStarted = false;
                        if (!isNextPositionCopy) {
                            // Current-track open: on success with i_playImmediately, the steps
                            // below decide whether playback starts now or after the next track is
                            // set.
                            boolean success = service.multiPlayer.openTrack(queue.get(id), streamProvider, true);

                            if (success) {
                                if (i_playImmediately) {
                                    boolean isLongEnoughDuration = true;
                                    if (service.audioServer != null && !service.paused && !service.isActive && service.audioServer.getFileQueue() != null && service.audioServer.getFileQueue().getCurrent() != null && id < queue.size() && !(queue.get(id).model instanceof RadioStationModel) && !(queue.get(id).model instanceof PlaylistUrlResolver)) {

                                        // A track that is neither a radio nor a playlist-URL model
                                        // and is shorter than 60 seconds, such as 45 s, counts as
                                        // too short to start before the next track is set.
                                        double dur = service.audioServer.getFileQueue().getCurrent().getDuration();
                                        if (dur < 60)
                                            isLongEnoughDuration = false;
                                    }

                                    if (i_seekOnReady) {
                                        service.seekTo(i_seekPosition);
                                    }

                                    // On UPnP with a next track to set, not at the last position
                                    // and not a radio model, playback is not started here.
                                    // Otherwise it starts when no next track is set, at the last
                                    // track, or when the track is long enough.
                                    if (service.audioServer != null && service.audioServer.getOutputType() == AudioServer.OutputType.UPNP && setNextCopy && !(currentPosition == queue.size() - 1) && !(queue.get(id).model instanceof RadioStationModel)) {
                                        // playback is not started here
                                    } else if (!setNextCopy || currentPosition == queue.size() - 1 || isLongEnoughDuration) {
                                        service.startPlayback();
                                    }

                                    // For a short track, playback waits; the next-track open below
                                    // passes i_playImmediately and starts playback when it is
                                    // done.
                                    if (setNextCopy && !isLongEnoughDuration) {
                                        playbackStarted = true;
                                        service.logState("Duration was not long enough, wait for next track to load");
                                    }
                                } else if (i_seekPosition > 0) {
                                    service.seekTo(i_seekPosition);
                                }
                            }
                        } else {
                            // Next-track open: the result of openTrack is not checked. On UPnP
                            // output a playing engine sends the current track again, while an
                            // engine that is not playing counts as such and is started.
                            service.multiPlayer.openTrack(queue.get(id), streamProvider, false);

                            boolean upnpNotPlaying = false;
                            if (service.audioServer != null && service.audioServer.getOutputType() == AudioServer.OutputType.UPNP) {
                                upnpNotPlaying = !service.isEnginePlaying();
                                if (!upnpNotPlaying) {
                                    service.getUpnpHandler().sendCurrentTrack();
                                }
                            }
                            if (i_playImmediately || upnpNotPlaying)
                                service.startPlayback();
                            else if (streamProvider != null && id < queue.size() &&
                                    queue.get(id).model instanceof DlnaPlaybackModel) {
                                // For a DLNA model, the next track's stream connection is closed
                                // when playback is not started now.
                                Progress.appendVerboseLog("Closing next connection for DLNA!");
                                streamProvider.closeConnection();
                            }
                            // A next-track open ends the chain here, so the flag is cleared.
                            asyncInProgress = false;
                        }

                        if (setNextCopy) {

                            // Radio and playlist-URL models never get a next track, and a
                            // current-track open then ends the chain and clears the flag.
                            if (id >= queue.size() || queue.get(id).model instanceof RadioStationModel || queue.get(id).model instanceof PlaylistUrlResolver) {
                                if (!isNextPositionCopy) {
                                    service.logState("Setting m_asyncInProgress to false in B");
                                    asyncInProgress = false;
                                }
                                return;
                            }

                            // need to find out next position
                            if (playbackStarted) {
                                // After a short current track, the next track is opened directly
                                // with setNextTrack false. With no next position, a playing engine
                                // drops its queued next file, and an engine that is not playing
                                // clears the flag.
                                trackNr = getNextPosition(service, false);
                                if (trackNr >= 0) {
                                    service.logState("Set next to play (first track too short)");
                                    setCurrentOrNextPosition(service, trackNr, true, false, i_playImmediately, -1, true, false);
                                } else {
                                    if (service.isEnginePlaying()) {
                                        if (!service.paused && !service.isActive) {
                                            service.audioServer.getFileQueue().clearNext();
                                        }
                                    } else {
                                        asyncInProgress = false;
                                    }
                                }
                            } else if (!playNextTrackFromQueue(service)) {
                                service.logState("There was no next track, setting m_asyncInProgress to false");
                                asyncInProgress = false;
                            }
                        } else
                        {
                            if (!isNextPositionCopy) {
                                service.logState("Setting m_asyncInProgress to false in B");
                                asyncInProgress = false;
                            }
                        }
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onPositiveResult setCurrentOrNextPosition", e, true);
                        asyncInProgress = false;
                    }
                }

                @Override
                public void onComplete() {
                    // When onComplete runs, the flag is cleared for a next-track open and for a
                    // current-track open with a next track, the latter with a read-failure toast;
                    // a current-track open without a next track leaves the flag as it is.
                    if (service == null) {
                        Progress.appendErrorLog("Returned in onNegativeResult because service was null!");
                        return;
                    }

                    if (isNextPositionCopy || setNextCopy) {
                        service.logState("Setting m_asyncInProgress to false in C");
                        asyncInProgress = false;
                        if (!isNextPositionCopy)
                            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "Failed to read track!");
                    } else
                        service.logState("Did not set async to false, i_isNextPosition = " + isNextPositionCopy + ", i_setNextTrack = " + setNextCopy);
                }
            });
        } else {
            final MediaPlaybackService service = i_service;
            // loadAndOpenTrackAsync sets asyncInProgress in its background step and clears it when
            // it finishes.
            loadAndOpenTrackAsync(service, i_nextPosition, i_isNextPosition, i_setNextTrack, i_playImmediately, i_seekPosition);
        }
    }

    /**
     * Set the current position in the queue if it is within range
     *
     * @param i_position new current position
     */
    synchronized void setCurrentPlayPosition(int i_position) {
        // Negative positions are ignored silently and positions past the end are logged and
        // ignored, so currentPosition only changes to a valid index here.
        if (i_position >= 0 && i_position < queue.size())
            currentPosition = i_position;
        else if (i_position >= 0)
            Progress.appendErrorLog("setCurrentPlayPosition " + i_position + " out of range (" + queue.size() + ")!");
    }

    /**
     * Insert a single track right after the current track
     *
     * @param i_service MediaPlaybackService
     * @param i_trackInfo track to insert
     * @param i_model model of the track
     * @param i_allowMetaStreamProvider whether to fill in track details
     */
    public void setNextPlayingTrack(MediaPlaybackService i_service, ESDTrackInfo i_trackInfo, StreamProviderCallbacks i_model, boolean i_allowMetaStreamProvider) {
        // Wraps one track in a list so it takes the same insert path as several tracks.
        ArrayList<QueueItem> newTracks = new ArrayList<>();
        newTracks.add(new QueueItem(i_trackInfo, i_model));
        setNextPlaying(i_service, newTracks, i_allowMetaStreamProvider);
    }

    /**
     * Insert tracks right after the current track
     *
     * @param i_service MediaPlaybackService
     * @param i_newTracks tracks to insert
     * @param i_allowMetaStreamProvider whether to fill in track details
     */
    public void setNextPlaying(MediaPlaybackService i_service, ArrayList<QueueItem> i_newTracks, boolean i_allowMetaStreamProvider) {
        // The tracks go directly after the current track in the given order: with currentPosition
        // 3, three tracks land at 4, 5 and 6, and with no current track (-1) at 0, 1 and 2.
        // currentPosition itself stays unchanged because every insert lies after it.
        if (i_newTracks != null && i_service != null) {
            if (loadingQueue)
                pendingReload = true;

            int currentPos = currentPosition;
            int shuffledPos = -1;
            // With shuffle on, the tracks are also inserted after the current item's place in
            // shuffledQueue, so they still follow it when shuffle is turned off; if the current
            // item is not found there, they go into queue only.
            if (shuffleOn && currentPos >= 0 && currentPos < queue.size()) {
                QueueItem currentItem = queue.get(currentPos);
                if (currentItem != null) {
                    shuffledPos = shuffledQueue.indexOf(currentItem);
                    if (shuffledPos == -1)
                        Progress.appendErrorLog("modelInShuffledQueue was not found in original queue!");
                }
            }

            for (int i = 0; i < i_newTracks.size(); ++i) {
                if (i_allowMetaStreamProvider && i_newTracks.get(i).trackInfo.getFileName() != null && i_newTracks.get(i).trackInfo.getFileName().length() > 0
                        && !(i_newTracks.get(i).model instanceof RadioStationModel) && !(i_newTracks.get(i).model instanceof PlaylistUrlResolver)) {
                    AvCodecDecoderUtils.fillTrackInfoWithOptions(i_newTracks.get(i).trackInfo, i_newTracks.get(i).trackInfo.getMetaStreamProvider(), i_allowMetaStreamProvider, false, 0, 0);
                }

                int insertPos = Math.max(0, currentPos + i + 1);
                if (insertPos >= queue.size())
                    queue.add(i_newTracks.get(i));
                else
                    queue.add(insertPos, i_newTracks.get(i));

                if (shuffleOn && shuffledPos >= 0) {
                    int shuffledInsertPos = Math.max(0, shuffledPos + i + 1);
                    if (shuffledInsertPos >= shuffledQueue.size())
                        shuffledQueue.add(i_newTracks.get(i));
                    else
                        shuffledQueue.add(shuffledInsertPos, i_newTracks.get(i));
                }

                // A queue-changed notification is sent for each inserted track, and the method
                // takes no lock.
                i_service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
            }
        } else
            Progress.appendErrorLog("setNextPlaying failed because i_newTracks = " + i_newTracks + ", i_service = " + i_service);
    }

    /**
     * Boolean to indicate an async stream is being read
     */
    private boolean asyncInProgress = false;

    /**
     * Clear the async in progress boolean
     */
    void clearAsyncInProgress() {
        asyncInProgress = false;
    }

    void setAsyncInProgress(boolean inProgress) {
        asyncInProgress = inProgress;
    }

    /**
     * Check whether we have received a request to stop
     *
     * @return boolean to say whether we have received a request to stop
     */
    synchronized boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Check whether we have a pending stop to be processed
     *
     * @return boolean indicating whether a stop was requested
     */
    synchronized boolean isStopPending() {
        return stopRequested;
    }

    public static class CurrentAndNext {
        CurrentAndNext() {
        }

        public QueueItem current = null;
        public QueueItem next = null;
    }

    /**
     * get current track and next track
     *
     * @return the current and the next queue item, null where there is none
     */
    public synchronized CurrentAndNext getCurrentAndNext() {
        // next is simply the following entry, without wrap-around or repeat mode, and stays null
        // at the last track; both stay null without a valid current position.
        CurrentAndNext currentAndNext = new CurrentAndNext();

        if (currentPosition >= 0 && currentPosition < queue.size()) {

            currentAndNext.current = queue.get(currentPosition);
            if (currentPosition + 1 < queue.size())
                currentAndNext.next = queue.get(currentPosition + 1);
        }

        return currentAndNext;
    }

    public synchronized int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Get the current track info in the queue
     *
     * @return current track
     */
    synchronized ESDTrackInfo getCurrentTrackInfo() {
        if (currentPosition >= 0 && currentPosition < queue.size()) {
            ESDTrackInfo result = queue.get(currentPosition).trackInfo;
            return result;
        }

        return null;
    }

    /**
     * Get the current track model in the queue
     *
     * @return current track model
     */
    synchronized StreamProviderCallbacks getCurrentModel() {
        if (currentPosition >= 0 && currentPosition < queue.size()) {
            return queue.get(currentPosition).model;
        }

        return null;
    }

    /**
     * Get the current queue item (contains track and its model)
     * @return current queue item
     */
    synchronized QueueItem getCurrentQueueItem()
    {
        if (currentPosition >= 0 && currentPosition < queue.size()) {
            return queue.get(currentPosition);
        }

        return null;
    }

    /**
     * get the corresponding shuffled position of the track
     *
     * @param p_pos track position
     * @return the shuffled position
     */
    int getShuffledIndex(int p_pos) {
        // Looks up the queue entry at p_pos in shuffledQueue by reference and returns -1 for an
        // index out of range or an item not there, as after shuffle was turned off, which empties
        // that list.
        if (p_pos >= 0 && p_pos < queue.size()) {
            return shuffledQueue.indexOf(queue.get(p_pos));
        }
        return -1;
    }

    synchronized ArrayList<QueueItem> getQueueList()
    {
        // Returns the live list, not a copy; the lock only covers this return, so code that later
        // iterates it is not covered by this lock.
        return queue;
    }

    public synchronized int getQueueSize()
    {
        return queue.size();
    }

    public boolean isShuffleOn()
    {
        return shuffleOn;
    }

    public int getShuffleAndAddToQueueBehavior(Context i_context)
    {
        // The preference is stored as a string, and a missing key or an unparsable value gives 0.
        // addTracksToQueue re-shuffles when it is 1.
        int result = 0;
        // Get the preferences
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(i_context);

        if (prefs.contains("ShuffleAndAddToQueueBehavior")) {
            final String res = prefs.getString("ShuffleAndAddToQueueBehavior", "0");
            try {
                result = Integer.parseInt(res);
            } catch (Exception ex)
            {

            }
        }

        return result;
    }

    /**
     * Play the next track from the queue
     * @param i_service MediaPlaybackService
     * @return boolean to indicate whether there was a next track
     */
    synchronized boolean playNextTrackFromQueue(MediaPlaybackService i_service)
    {
        if (i_service == null)
            return false;

        // The next position is chosen without forced wrapping, with repeat mode and shuffle still
        // applied, and the method returns whether one existed.
        int nextPosition = getNextPosition(i_service, false);

        if (nextPosition >= 0) {
            boolean setNextTrack = true;

            // A UPnP renderer that is not gapless gets the track as current track
            if (i_service.audioServer != null && !i_service.paused && !AudioServer.wasKilled(i_service.audioServer) &&
                    i_service.audioServer.getOutputType() == AudioServer.OutputType.UPNP &&
                    i_service.upnpHandler != null && !i_service.upnpHandler.isGapless()) {
                // For a UPnP renderer that is not gapless, the track is opened as the current
                // track instead, and currentPosition moves to it at once.
                setNextTrack = false;
                currentPosition = nextPosition;
            }

            // setNextTrack is passed as i_isNextPosition, while i_setNextTrack is false, so only
            // this one track is prepared and current playback is not stopped.
            setCurrentOrNextPosition(i_service, nextPosition, setNextTrack, false, false, -1, true, false);
        } else if (i_service.isEnginePlaying()) {
            if (i_service.audioServer != null && !i_service.paused && !i_service.isActive) {
                if (i_service.audioServer.getFileQueue() != null) {
                    if (i_service.audioServer.getOutputType() == AudioServer.OutputType.UPNP) {
                        UPnPHandler upnp = i_service.upnpHandler;
                        if (upnp != null)
                            upnp.isGapless();
                    }
                    // With no next track while the engine plays, the audio server's queued next
                    // file is cleared.
                    i_service.audioServer.getFileQueue().clearNext();
                }
            }
        }

        return (nextPosition >= 0);
    }

    /**
     * Move the current position to the next position
     */
    synchronized void updateCurrentPosition(MediaPlaybackService service) {
        // This can set -1 when the queue ends and no wrap applies, and the track is not opened
        // here.
        currentPosition = getNextPosition(service, false);
    }

    /**
     * Set the current play queue
     *
     * @param i_service              media player service
     * @param i_addList              tracks to add
     * @param i_allowMetaStreamProvider allow to fill in the details
     * @param i_shuffleAction        shuffle overruling flag
     */
    synchronized void setQueueAndShuffle(MediaPlaybackService i_service, ArrayList<QueueItem> i_addList, boolean i_allowMetaStreamProvider, ShuffleAction i_shuffleAction) {
        // If a queue is being loaded, then this will be pending
        if (loadingQueue)
            pendingReload = true;

        // Both lists are emptied before the new tracks are added, and currentPosition is not
        // adjusted here, so it keeps its old value.
        queue.clear();
        shuffledQueue.clear();

        if (i_shuffleAction == MediaQueue.ShuffleAction.SHUFFLE_ACTION_OFF) {
            shuffleOn = false;
        }
        else if (i_shuffleAction == MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON) {
            shuffleOn = true;
        }
        else if (i_shuffleAction == MediaQueue.ShuffleAction.SHUFFLE_ACTION_FOLLOW_PREFS) {
            // Get the preferences
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(i_service);
            // When AutoDisableShuffle is false, the current shuffle mode is kept.
            if (prefs.getBoolean("AutoDisableShuffle", true))
                shuffleOn = false;
        }

        boolean playNext = (currentPosition == queue.size() - 1 && queue.size() > 0);

        // First add to the queue and load metadata
        for (int i = 0; i < i_addList.size(); ++i) {
            // Entries with a null track or model are left out by addToQueue, so the queue can end
            // up shorter than i_addList. shuffledQueue then gets the unshuffled order before queue
            // is shuffled, matching the layout setShuffleMode uses.
            addToQueue(i_addList.get(i).trackInfo, i_addList.get(i).model, i_allowMetaStreamProvider, queue);
        }

        // Copy to shuffled
        shuffledQueue.addAll(queue);

        // and shuffle if needed
        if (shuffleOn)
            Collections.shuffle(queue);

        if (shuffleOn == false && i_service.isEnginePlaying() && playNext == true)
            playNextTrackFromQueue(i_service);

        i_service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");

        // The save is subject to the one-second throttle in saveQueue and is skipped while a load
        // runs.
        saveQueue(i_service);
    }

    /**
     * Set the repeat mode
     * @param i_service MediaPlaybackService
     * @param i_repeat desired repeat mode
     */
    public void setRepeatMode(MediaPlaybackService i_service, int i_repeat)
    {
        synchronized (this) {
            // The value is stored without a range check. While the engine plays, the next track is
            // chosen again because getNextPosition depends on the repeat mode.
            repeatMode = i_repeat;
            if (i_service.isEnginePlaying())
                playNextTrackFromQueue(i_service);
        }
    }

    /**
     * Change the shuffle on mode
     * @param i_service MediaPlaybackService
     * @param i_shuffle desired shuffle mode
     */
    public void setShuffleMode(MediaPlaybackService i_service, boolean i_shuffle)
    {
        synchronized (this) {
            // If a queue is being loaded, then this will be pending
            if (loadingQueue)
                pendingReload = true;

            // The method returns when the mode is unchanged, but with an empty queue it runs
            // through anyway.
            if (shuffleOn == i_shuffle && getQueueSize() > 0)
                return;

            shuffleOn = i_shuffle;

            QueueItem currentItem = null;
            if (currentPosition >= 0 && currentPosition < queue.size())
                currentItem = queue.get(currentPosition);

            // Turning shuffle on saves the current order into shuffledQueue and shuffles queue;
            // turning it off copies that saved order back, including tracks added in between. If
            // the saved list is empty, the queue is kept as it is instead of being cleared.
            if (shuffleOn) {
                shuffledQueue.clear();
                shuffledQueue.addAll(queue);

                queue.clear();
                queue.addAll(shuffledQueue);

                Collections.shuffle(queue);
            } else {
                if (shuffledQueue.size() > 0) {
                    queue.clear();
                    queue.addAll(shuffledQueue);
                    shuffledQueue.clear();
                } else
                    Progress.appendLog("Prevented the queue from clearing");
            }

            // The current track is looked up by instance in the new order so it stays current: if
            // it moved from 2 to 7, currentPosition becomes 7.
            int foundPosition = queue.indexOf(currentItem);
            if (foundPosition >= 0) {
                currentPosition = foundPosition;
            } else if (shuffleOn) {
                Progress.appendErrorLog("CurrentModel wasn't found after shuffle!");
            }

            // While the engine plays, the next track is chosen again, since it follows from the
            // new order.
            if (i_service.isEnginePlaying())
                playNextTrackFromQueue(i_service);

            i_service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
        }
    }

    /**
     * Add tracks to the queue
     *
     * @param i_service              MediaPlaybackService
     * @param newTracks              tracks to add
     * @param allowMetaStreamProvider Whether to fill in track details
     * @param p_addToShuffledAlso whether to add to the shuffled queue also and re-shuffle
     */
    synchronized void addTracksToQueue(MediaPlaybackService i_service, ArrayList<QueueItem> newTracks, boolean allowMetaStreamProvider, boolean p_addToShuffledAlso) {
        // If a queue is being loaded, then this will be pending
        if (loadingQueue)
            pendingReload = true;

        // playNext is true when the current track was the last one before appending, so the first
        // new track then becomes the next track while the engine plays without shuffle.
        boolean playNext = (currentPosition == queue.size() - 1 && queue.size() > 0);
        int firstNewIndex = queue.size();

        for (int i = 0; i < newTracks.size(); i++) {
            addToQueue(newTracks.get(i).trackInfo, newTracks.get(i).model, allowMetaStreamProvider, queue);
        }

        if (shuffleOn || p_addToShuffledAlso) {
            // Only the entries appended by this call, from firstNewIndex on, go into
            // shuffledQueue; with shuffle on they also sit at the end of queue until a re-shuffle.
            shuffledQueue.addAll(queue.subList(firstNewIndex, queue.size()));
            if (getShuffleAndAddToQueueBehavior(i_service) == 1 || p_addToShuffledAlso) // re-shuffle
            {
                // Re-shuffling toggles shuffle off and on: off restores the saved order, now with
                // the new tracks, and on saves it again and shuffles the whole queue while keeping
                // the current track current. With shuffle off before, the first call returns early
                // and the second turns shuffle on.
                setShuffleMode(i_service, false);
                setShuffleMode(i_service, true);
            }
        }

        if (shuffleOn == false && i_service.isEnginePlaying() && playNext == true)
            playNextTrackFromQueue(i_service);

        i_service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");

        saveQueue(i_service);
    }

    /**
     * Clear the current queue
     *
     * @param i_service MediaPlaybackService
     */
    synchronized void clearQueue(MediaPlaybackService i_service)
    {
        // Playback is stopped before the lists are emptied, and the empty queue is not saved here.
        i_service.stopPlayback(true, true);

        if (loadingQueue)
            pendingReload = true;

        queue.clear();
        shuffledQueue.clear();

        currentPosition = -1;
    }

    /**
     * Clear the queue after the current track
     *
     * @param i_service MediaPlaybackService
     */
    synchronized void clearQueueAfterCurrentTrack(MediaPlaybackService i_service)
    {
        // Check there is a queue
        if (queue.size() > 1) {

            // Check that the current track is not the last track
            if (currentPosition < 0 || currentPosition >= queue.size() - 1)
                return;

            Progress.appendVerboseLog("clearQueueAfterCurrentTrack");

            // The tracks after the current one are collected by reference before removeQueueRange
            // shifts the indices, so they can also be removed from shuffledQueue afterwards.
            ArrayList<QueueItem> toRemove = new ArrayList<>();
            if (shuffleOn) {
                // make a list of tracks to remove from queue
                for (int i = currentPosition + 1; i < queue.size(); ++i)
                    toRemove.add(queue.get(i));
            }

            // Remove all tracks after the current track
            removeQueueRange(i_service, currentPosition + 1, queue.size() - 1);

            // Also remove them from the shuffled queue
            if (toRemove.size() > 0) {
                for (QueueItem item : toRemove)
                    shuffledQueue.remove(item);
            }

            // Finally the audio server's queued next file is dropped, since no track follows the
            // current one any more.
            if (i_service.audioServer != null && !i_service.paused && !i_service.isActive) {
                if (i_service.audioServer.getFileQueue() != null) {
                    i_service.audioServer.getFileQueue().clearNext();
                }
            }
        }
    }
}
