/*
 * Checks the items a queue reload flagged before they become playable, working on a private copy
 * of the live queue. The background pass first probes each network host once and marks items on an
 * unreachable host as failed. It then lets each model type prepare or validate its item, which may
 * wait on a provider or start database initialization. On the UI thread, failed items are removed
 * from the copy. On success the copy replaces the live queue and postReloadQueue resumes at
 * resumePos; a deferred run leaves that to ReloadCallback. The LoadingQueue marker and
 * postProcessingQueue flag bracket the whole run.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.AudioServer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class PostProcessQueueTask extends AsyncTask<Vector<Integer>, Void, Boolean> {
    /**
     * True only when this run started tidalDatabase initialization; written in the background and
     * read in onPostExecute, which AsyncTask runs after doInBackground returns.
     */
    boolean deferred;
    /**
     * Indices into localQueue in discovery order, possibly repeated; onPostExecute sorts and
     * dedupes them before removing.
     */
    final Vector<Integer> failedIndices = new Vector<>();
    /**
     * A separate list from the live queue; the indices in the input Vector refer to it.
     */
    final ArrayList<MediaQueue.QueueItem> localQueue;
    final LoadQueueTask loadTask;
    /**
     * Playback position handed on to postReloadQueue, here or in ReloadCallback.
     */
    final long resumePos;

    PostProcessQueueTask(LoadQueueTask loadQueueTask, long j) {
        this.loadTask = loadQueueTask;
        this.resumePos = j;
        // The copy is shallow: the QueueItem objects are shared with the live queue, only the list
        // is new.
        this.localQueue = new ArrayList<>(loadQueueTask.queue.queue);
        this.deferred = false;
    }

    @Override
    protected Boolean doInBackground(Vector<Integer>... vectorArr) {
        try {
            if (this.loadTask.service.audioServer != null) {
                AudioServer.associateName("reloadQueue");
            }
            com.talridex.usbaudioplayershared.Progress.appendLog("process q bg");
            boolean success;
            // Only the first Vector argument is used; with none there is nothing to check and the
            // run succeeds.
            if (vectorArr.length > 0) {
                Vector<Integer> vector = vectorArr[0];
                Vector<String> unreachableHosts = new Vector<>();
                Vector<String> reachableHosts = new Vector<>();
                // Items on network hosts that cannot be reached are marked as failed
                nextItem:
                for (int i = 0; i < vector.size(); i++) {
                    int index = vector.get(i).intValue();
                    // Out-of-range indices are logged and skipped, not marked as failed.
                    if (index < this.localQueue.size() && index >= 0) {
                        // Only these six model types are probed; every other type goes straight to
                        // the preparation pass.
                        if ((this.localQueue.get(index).model instanceof SambaShareProvider) || (this.localQueue.get(index).model instanceof SambaTrack) || (this.localQueue.get(index).model instanceof RadioStationModel) || (this.localQueue.get(index).model instanceof DlnaPlaybackModel) || (this.localQueue.get(index).model instanceof WebDavModel) || (this.localQueue.get(index).model instanceof PlaylistUrlResolver)) {
                            String fileName = this.localQueue.get(index).trackInfo.getFileName();
                            try {
                                String hostFromUrl = AppUtils.getHostFromUrl(fileName);
                                // When no host is found in the file name, the probe is skipped and
                                // the item passes on unchanged.
                                if (hostFromUrl.length() > 0) {
                                    // A host already found unreachable fails the item at once, so
                                    // three tracks on one down host cost one 2-second wait, not
                                    // three.
                                    for (int j = 0; j < unreachableHosts.size(); j++) {
                                        if (unreachableHosts.get(j).contentEquals(hostFromUrl)) {
                                            this.failedIndices.add(Integer.valueOf(index));
                                            continue nextItem;
                                        }
                                    }
                                    checkHost:
                                    {
                                        // A host already seen reachable skips the network lookup.
                                        for (int j = 0; j < reachableHosts.size(); j++) {
                                            if (reachableHosts.get(j).contentEquals(hostFromUrl)) {
                                                break checkHost;
                                            }
                                        }
                                        // getByName may block on name resolution; if it throws,
                                        // the catch below only logs, so the item is not marked
                                        // failed.
                                        InetAddress address = InetAddress.getByName(hostFromUrl);
                                        // isReachable waits up to 2000 ms; a failure records the
                                        // host so later items on it fail without waiting.
                                        if (!address.isReachable(2000)) {
                                            com.talridex.usbaudioplayershared.Progress.appendErrorLog("Network address " + address.getHostAddress() + " wasn't reachable for " + fileName);
                                            this.failedIndices.add(Integer.valueOf(index));
                                            unreachableHosts.add(hostFromUrl);
                                            continue;
                                        }
                                        for (int j = 0; j < reachableHosts.size(); j++) {
                                            if (reachableHosts.get(j).contentEquals(hostFromUrl)) {
                                                break checkHost;
                                            }
                                        }
                                        reachableHosts.add(hostFromUrl);
                                    }
                                }
                            } catch (Exception e) {
                                com.talridex.usbaudioplayershared.Progress.appendErrorLog("Exception when trying to get inetaddress " + e.getMessage());
                            }
                        }
                        // Between items, a stop request ends this pass early, and the second
                        // loop's condition then stops it before anything is prepared.
                        if (this.loadTask.queue.requestStopLoading) {
                            com.talridex.usbaudioplayershared.Progress.appendVerboseLog("Aborting postprocess queue in background");
                            break;
                        }
                    } else {
                        com.talridex.usbaudioplayershared.Progress.appendErrorLog("Postprocessed item " + index + " was larger than queue size " + this.localQueue.size() + ", i = " + i);
                    }
                }
                // success stays true unless a DeferredTrack starts initialization below; items
                // that fail preparation are removed but do not make the run fail.
                success = true;
                boolean tidalInitRequested = false;
                for (int j = 0; j < vector.size() && !this.loadTask.queue.requestStopLoading; j++) {
                    int index = vector.get(j).intValue();
                    // Items that failed the probe are not prepared.
                    if (!this.failedIndices.contains(Integer.valueOf(index))) {
                        if (index >= this.localQueue.size() || index < 0) {
                            com.talridex.usbaudioplayershared.Progress.appendErrorLog("Postprocessed2 item " + index + " was larger than queue size " + this.localQueue.size());
                        } else if (this.localQueue.get(index).model instanceof DeferredTrack) {
                            // Only the first DeferredTrack starts initialization. Because success is
                            // false, onPostExecute leaves the live queue alone and ReloadCallback
                            // reloads it later.
                            if (!this.loadTask.service.tidalDatabase.isInitialized() && !tidalInitRequested) {
                                success = false;
                                tidalInitRequested = true;
                                this.deferred = true;
                                TidalDatabase tidalDatabase = this.loadTask.service.tidalDatabase;
                                MediaPlaybackService mediaPlaybackService = this.loadTask.service;
                                tidalDatabase.initialize(mediaPlaybackService, new ReloadCallback(this));
                            }
                        } else if (this.localQueue.get(index).model instanceof SambaShareProvider) {
                            // A false result from prepareForQueue marks the item for removal;
                            // WebDavModel's preAddToQueue below is handled the same way.
                            if (!((SambaShareProvider) this.localQueue.get(index).model).prepareForQueue(this.localQueue.get(index).trackInfo, false, false, false)) {
                                this.failedIndices.add(Integer.valueOf(index));
                            }
                        } else if (this.localQueue.get(index).model instanceof SambaTrack) {
                            if (!((SambaTrack) this.localQueue.get(index).model).prepareForQueue(this.localQueue.get(index).trackInfo, false, false, false)) {
                                this.failedIndices.add(Integer.valueOf(index));
                            }
                        } else if (this.localQueue.get(index).model instanceof WebDavModel) {
                            if (!((WebDavModel) this.localQueue.get(index).model).preAddToQueue(this.localQueue.get(index).trackInfo, false, false, false)) {
                                this.failedIndices.add(Integer.valueOf(index));
                            }
                        } else if (this.localQueue.get(index).model instanceof WifiStreamProvider) {
                            WifiStreamProvider wifiStreamProvider = (WifiStreamProvider) this.localQueue.get(index).model;
                            // LatchCallback counts the latch down when the provider reports, so
                            // this thread blocks until then; the reported value is ignored and the
                            // item is not marked failed here.
                            CountDownLatch countDownLatch = new CountDownLatch(1);
                            wifiStreamProvider.setListener(new LatchCallback(this, countDownLatch));
                            // Wait at most 5 seconds for the provider to answer
                            if (!countDownLatch.await(5000L, TimeUnit.MILLISECONDS)) {
                                // A timeout only logs; an interrupt while waiting throws into the
                                // outer catch and returns false.
                                Logger.logError("Waited 5 seconds!");
                            }
                        } else if ((this.localQueue.get(index).model instanceof DropboxModel) && !((DropboxModel) this.localQueue.get(index).model).isAuthenticated(this.loadTask.service)) {
                            this.failedIndices.add(Integer.valueOf(index));
                        }
                    }
                }
            } else {
                success = true;
            }
            com.talridex.usbaudioplayershared.Progress.appendLog("process q bg END");
            AudioServer.removeTidFromLogStack();
            // The stop request is consumed here so it does not cut short the next run.
            this.loadTask.queue.requestStopLoading = false;
            return Boolean.valueOf(success);
        } catch (OutOfMemoryError e) {
            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemory) + "!", ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemoryHint));
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread reloadQueue", e, true);
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        try {
            // When initialization was deferred, postProcessingQueue stays set until ReloadCallback clears
            // it.
            if (!this.deferred) {
                this.loadTask.queue.postProcessingQueue = false;
            }
            if (this.failedIndices.size() > 0) {
                // Walks failedIndices from the end. The entries are first sorted and made unique,
                // so later entries hold higher indices: for example, failed [2, 5] on 6 items
                // removes 5, then 2. The loop stops at the first index past the end.
                TreeSet<Integer> uniqueIndices = new TreeSet<>(this.failedIndices);
                // Sorting through a TreeSet also drops repeats; without it a doubled index would
                // remove two different items, e.g. [5, 2, 5] becomes [2, 5].
                this.failedIndices.clear();
                this.failedIndices.addAll(uniqueIndices);
                // Going from the highest index down keeps each lower index pointing at the item it
                // was recorded for.
                for (int size = this.failedIndices.size() - 1; size >= 0; size--) {
                    if (this.failedIndices.get(size).intValue() >= this.localQueue.size()) {
                        com.talridex.usbaudioplayershared.Progress.appendErrorLog("Removing item " + String.valueOf(this.failedIndices.get(size)) + " aborted because m_localQueue.size() = " + this.localQueue.size());
                        break;
                    }
                    // intValue() selects remove(int index); passing the Integer would call
                    // remove(Object) and look for an equal element instead.
                    this.localQueue.remove(this.failedIndices.get(size).intValue());
                }
            }
            // The marker set in onPreExecute is cleared whatever the result, including the
            // deferred case.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.loadTask.service).edit();
            edit.remove("LoadingQueue");
            edit.commit();
            // False, from a deferred initialization or an error, leaves the live queue untouched;
            // on success it is replaced by the cleaned copy and postReloadQueue runs with
            // resumePos.
            if (bool.booleanValue()) {
                this.loadTask.queue.queue.clear();
                // Cloning keeps the live queue a separate list from localQueue.
                this.loadTask.queue.queue = (ArrayList) this.localQueue.clone();
                LoadQueueTask loadQueueTask = this.loadTask;
                loadQueueTask.queue.postReloadQueue(loadQueueTask.service, this.resumePos);
            }
        } catch (OutOfMemoryError e) {
            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemory) + "!", ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemoryHint));
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post reloadQueue", e, true);
        }
    }

    @Override
    protected void onPreExecute() {
        // commit() writes synchronously, so the start-time marker is stored before background work
        // begins. The marker and postProcessingQueue are both cleared after the task finishes.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.loadTask.service).edit();
        edit.putLong("LoadingQueue", System.currentTimeMillis());
        edit.commit();
        this.loadTask.queue.postProcessingQueue = true;
    }
}
