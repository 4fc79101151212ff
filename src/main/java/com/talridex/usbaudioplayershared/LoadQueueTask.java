/*
 * Restores the play queue from PlayQueue.xml in the app directory on a background thread, then
 * hands the result to MediaQueue on the UI thread. onPreExecute clears the live queue and raises
 * loadingQueue. doInBackground walks the root's child elements, collecting items into queueItems
 * and recording the current item, position and modes. onPostExecute either drops everything when
 * the queue was touched meanwhile, or fills the queue and finishes. It finishes directly, or
 * through PostProcessQueueTask when loadPlayQueueInfo listed items for post-processing. The fields
 * below are written in the background step and read afterwards in onPostExecute.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class LoadQueueTask extends AsyncTask<Void, Void, Boolean> {
    final ArrayList<MediaQueue.QueueItem> queueItems = new ArrayList<>();
    /**
     * -1 marks a value not found in the file; the CurrentTrack and Misc sections overwrite these
     * four.
     */
    long currentPos = -1;
    int currentItem = -1;
    int shuffleMode = -1;
    int repeatMode = -1;
    final MediaQueue queue;
    final MediaPlaybackService service;
    /**
     * Indices into queueItems that loadPlayQueueInfo flags for the follow-up pass; it is passed as
     * PostProcessQueueTask's Vector parameter.
     */
    final Vector<Integer> itemsToPostProcess = new Vector<>();

    LoadQueueTask(MediaQueue mediaQueue, MediaPlaybackService mediaPlaybackService) {
        this.queue = mediaQueue;
        this.service = mediaPlaybackService;
    }

    @Override
    protected Boolean doInBackground(Void... voidArr) {
        try {
            DocumentBuilder newDocumentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            File file = new File(MediaPlaybackService.getUappDirectory(this.service), "PlayQueue.xml");
            // A missing file returns false without logging, so onPostExecute leaves the queue that
            // onPreExecute cleared empty.
            if (!file.exists()) {
                return Boolean.FALSE;
            }
            Document document = newDocumentBuilder.parse(file);
            if (document == null) {
                com.talridex.usbaudioplayershared.Progress.appendErrorLog("Error reading queue file " + MediaPlaybackService.getUappDirectory(this.service) + "/PlayQueue.xml");
                return Boolean.FALSE;
            }
            Node documentElement = document.getDocumentElement();
            // Only a root named PlayQueue is accepted; any other root, or none, falls through to
            // the error log below.
            if (documentElement != null && documentElement.getNodeName().contentEquals("PlayQueue")) {
                Node child = documentElement.getFirstChild();
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.service).edit();
                // The LoadingQueue timestamp is committed synchronously before the children are
                // parsed, and onPostExecute removes it only when loading returned true.
                edit.putLong("LoadingQueue", System.currentTimeMillis());
                edit.commit();
                boolean queueLoaded = false;
                while (child != null) {
                    // Type 1 is the DOM element node type, so text and comment nodes between the
                    // sections are skipped.
                    if (child.getNodeType() == 1) {
                        Element element = (Element) child;
                        if (child.getNodeName().contentEquals("Queue")) {
                            queueLoaded = this.queue.loadPlayQueueInfo(element, this.service, this.itemsToPostProcess, this.queueItems, 40000);
                        } else if (child.getNodeName().contentEquals("CurrentTrack")) {
                            // CurrentTrack counts only after a Queue element earlier in the file
                            // loaded; if it comes first or loading failed, the current item and
                            // position stay -1.
                            if (queueLoaded) {
                                // A missing or non-numeric CurrentItem throws here and the outer
                                // catch turns the whole load into false; CurrentPos is optional
                                // and parsed only when it has text.
                                this.currentItem = Integer.parseInt(element.getAttribute("CurrentItem"));
                                if (element.getAttribute("CurrentPos") != null && element.getAttribute("CurrentPos").length() > 0) {
                                    this.currentPos = Long.parseLong(element.getAttribute("CurrentPos"));
                                }
                                MediaQueue.SavedPosition savedPosition = new MediaQueue.SavedPosition();
                                this.queue.loadPosAndTrackFromFiles(this.service, savedPosition);
                                // Values saved in separate files win over the XML ones only when
                                // they describe a queue of the same length and both are
                                // non-negative: with 12 loaded items and a saved queueIndex 12,
                                // trackIndex 3, position 45000, the result is item 3 at 45000.
                                if (savedPosition.queueIndex == this.queueItems.size()) {
                                    int i = savedPosition.trackIndex;
                                    if (i >= 0) {
                                        long j = savedPosition.position;
                                        if (j >= 0) {
                                            this.currentItem = i;
                                            this.currentPos = j;
                                            com.talridex.usbaudioplayershared.Progress.appendVerboseLog("Replacing current track and pos with " + this.currentItem + ", " + this.currentPos);
                                        }
                                    }
                                }
                            }
                        } else if (child.getNodeName().contentEquals("Misc")) {
                            // Misc has its own catch, so bad mode values only log; shuffle is
                            // parsed first, so a bad RepeatMode leaves shuffleMode set and
                            // repeatMode at -1.
                            try {
                                String attribute = element.getAttribute("ShuffleMode");
                                String attribute2 = element.getAttribute("RepeatMode");
                                this.shuffleMode = Integer.parseInt(attribute);
                                this.repeatMode = Integer.parseInt(attribute2);
                            } catch (Exception e2) {
                                Logger.logError("Exception in reloadQueue, Misc section " + e2.getMessage());
                            }
                        }
                    }
                    child = child.getNextSibling();
                }
                com.talridex.usbaudioplayershared.Progress.appendLog("Load queue done, " + this.queueItems.size() + " items, currentpos = " + this.currentItem + ", " + this.currentPos + ", sh = " + this.shuffleMode + ", rp = " + this.repeatMode + ", post = " + this.itemsToPostProcess.size());
                return Boolean.TRUE;
            }
            com.talridex.usbaudioplayershared.Progress.appendErrorLog("Error with root node of queue file");
            return Boolean.FALSE;
        } catch (Exception e3) {
            com.talridex.usbaudioplayershared.Progress.logE("pq", e3);
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        try {
            com.talridex.usbaudioplayershared.Progress.appendLog("onPostExecute reloadQueue");
            if (bool.booleanValue()) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.service).edit();
                edit.remove("LoadingQueue");
                edit.commit();
                // pendingReload or requestStopLoading set while the file was parsed means the
                // loaded items are stale, so they are dropped, both flags reset and metachanged
                // sent; this return also skips the shared cleanup below.
                if (this.queue.pendingReload || this.queue.requestStopLoading) {
                    com.talridex.usbaudioplayershared.Progress.appendErrorLog("Queue has changed during loading!");
                    this.queue.loadingQueue = false;
                    this.service.notifyChange("com.talridex.usbaudioplayershared.metachanged");
                    this.queue.pendingReload = false;
                    this.queue.requestStopLoading = false;
                    return;
                }
                com.talridex.usbaudioplayershared.Progress.appendLog("itemsToBePostProcessed = " + this.itemsToPostProcess.size());
                // PostProcessQueueTask's constructor copies queue.queue, so the fill must happen
                // before it is created below.
                this.queue.fillQueueAfterReload(this.queueItems, this.currentItem, this.shuffleMode, this.repeatMode);
                // With nothing to check, the reload finishes here; otherwise PostProcessQueueTask
                // runs on the thread pool and calls postReloadQueue itself when it succeeds.
                if (this.itemsToPostProcess.size() == 0) {
                    this.queue.postReloadQueue(this.service, this.currentPos);
                } else {
                    new PostProcessQueueTask(this, this.currentPos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.itemsToPostProcess);
                }
            }
        } catch (OutOfMemoryError unused) {
            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemory) + "!", ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemoryHint));
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post reloadQueue", e, true);
        }
        // Reached after success, failure or a caught error, so loadingQueue is cleared on each of
        // those paths; a failure in notifyChange is ignored.
        this.queue.loadingQueue = false;
        this.queue.pendingReload = false;
        try {
            this.service.notifyChange("com.talridex.usbaudioplayershared.metachanged");
        } catch (Exception unused2) {
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; pendingReload is reset so onPostExecute
        // only sees requests made during this load.
        this.queue.clearQueue(this.service);
        this.queue.loadingQueue = true;
        this.queue.pendingReload = false;
    }
}
