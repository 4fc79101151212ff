/*
 * Imports a supplied list of queue items from a stream provider into the library database on a
 * background thread. Track metadata is filled in parallel batches, and the results are written
 * sequentially on the scan thread. onPreExecute decides whether analysis runs and, without a
 * progress listener, opens a cancelable progress window. doInBackground registers the scan source,
 * optionally marks existing files, then loops over batches under a wake lock, committing
 * periodically. onPostExecute marks the database ready, reports the outcome and reloads the view;
 * cancellation goes through the cancelled flag and the library's stopScan flag, both checked
 * before each batch.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.NativeProviderFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

// Task for filling the database from another source
class FillDatabaseTask extends AsyncTask<Void, Void, Boolean> {
    final LibraryDatabase library;
    final StreamProviderCallbacks provider;
    final String sourceFolder;
    final String sourceType;
    final String sourceKey;
    final String sourceExtra;
    /**
     * When true, the file names of all items are passed to markExistingFiles before scanning, and
     * the final track-count log is skipped.
     */
    final boolean updateExisting;
    /**
     * Holds MediaQueue.QueueItem objects; every use casts each element to QueueItem.
     */
    final ArrayList files;

    FillDatabaseTask(LibraryDatabase library, StreamProviderCallbacks provider, String sourceFolder, String sourceType, String sourceKey, String sourceExtra, boolean updateExisting, ArrayList files) {
        this.library = library;
        this.provider = provider;
        this.sourceFolder = sourceFolder;
        this.sourceType = sourceType;
        this.sourceKey = sourceKey;
        this.sourceExtra = sourceExtra;
        this.updateExisting = updateExisting;
        this.files = files;
    }

    /**
     * Set on the UI thread in onPreExecute and read later by the fill runnables.
     */
    boolean analyzeTracks = false;
    /**
     * Atomic because the cancel listener sets it on the UI thread while the scan loop reads it in
     * the background.
     */
    final AtomicBoolean cancelled = new AtomicBoolean(false);


    /**
     * Cancelling only stops the loop at the next batch boundary, and tracks already written in the
     * open transaction are still committed after the loop.
     */
    class FillCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            try {
                cancelled.set(true);
                Progress.closeProgressWindow();
                ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, library.service.getString(StringResources.cancelledMessage));
            } catch (Exception ex) {
                Progress.logE("onCancel", ex);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        Logger.logVerbose("Start scan (other)");
        long start_ts = System.currentTimeMillis();
        // The thread name is only registered when both the service and its audio server exist.
        if ((library.service!=null) && (library.service.audioServer!=null))
            AudioServer.associateName("fillDatabase other source");

        boolean denseLogging = PreferenceManager.getDefaultSharedPreferences(library.service).getBoolean("DenseDatabaseLogging", false);
        Progress.appendLog("Filling database from other source! model = " + provider + ", dense = " + denseLogging);

        PowerManager pm = (PowerManager) library.service.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. Because it is not
        // reference counted, the single release in the finally block frees it.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        wl.setReferenceCounted(false);
        wl.acquire();
        long otherSourceId;
        boolean scanOk = true;

        try {
            if (library.progressListener!=null) {
                // Resets the displayed rate to zero tracks per minute before any work starts.
                LibraryDatabase.progressMessage = library.service.getString(StringResources.tracksPerMinuteFormat,0);
                if (library.progressListener != null)
                    library.progressListener.onProgress(library.service.getString(StringResources.tracksPerMinuteFormat,0),0, 0);
            }

            SQLiteDatabase database = library.getWritableDatabase();
            // The returned id tags every written track and the known-files lookup, and finishScan
            // runs only when it is positive.
            otherSourceId = library.insertScanSource(sourceFolder.toString(), provider.getModelNr(), sourceType, sourceKey, sourceExtra);

            // Builds the set of file names in this import so the library can tell which stored
            // files are still present for this source.
            if (updateExisting) {
                HashSet<String> filesToKeep = new HashSet<String>();
                for (Object o : files)
                    filesToKeep.add(((MediaQueue.QueueItem)o).trackInfo.getFileName());
                library.markExistingFiles(filesToKeep, otherSourceId);
            }

            boolean fastPath = library.isFastPathEnabled();
            try {
                database.beginTransaction();
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                int processed = 0;
                int inserted = 0;
                int displayCount=0;
                long lastTS = System.currentTimeMillis();
                // Restarts the clock here, so the final log measures the batch loop and what
                // follows, not setup.
                start_ts = System.currentTimeMillis();

                Progress.setProgressMax(files.size());
                // One set is shared by every fill runnable in a batch.
                final HashSet knownFiles = library.loadKnownFiles(otherSourceId);

                // Batched parallel: fill N tracks per round in threads, then write
                // them sequentially.
                final int BATCH_SIZE = 4;
                ArrayList<Runnable> batchTasks = new ArrayList<Runnable>();
                for (int batchStart = 0; batchStart < files.size(); ) {
                    if (library.stopScan || cancelled.get()) {
                        Progress.appendVerboseLog("Received stop scan signal!");
                        break;
                    }
                    batchTasks.clear();
                    // The last batch takes the remainder; for example, 10 files give batches of 4,
                    // 4 and 2.
                    int thisBatch = Math.min(BATCH_SIZE, files.size() - batchStart);
                    // Per-thread success flags, pre-filled so each thread only sets its own slot
                    final ArrayList<Boolean> results = new ArrayList<Boolean>();
                    // Slots are pre-filled with FALSE, so a runnable that throws leaves its track
                    // unwritten. Calling set on an existing slot never changes the list size.
                    for (int i = 0; i < thisBatch; i++) results.add(Boolean.FALSE);
                    for (int bi = 0; bi < thisBatch; bi++) {
                        final int gi = batchStart + bi;
                        final QueueItem qi = (QueueItem) files.get(gi);
                        final int slot = bi;
                        // Copied into a final local so the anonymous runnable can capture it.
                        final boolean denseLoggingF = denseLogging;
                        batchTasks.add(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AudioServer.associateName("Fill thread " + gi + ", " + qi.trackInfo.getTitle());
                                    boolean ok = library.fillTrack(qi, knownFiles, provider, analyzeTracks, denseLoggingF);
                                    results.set(slot, ok);
                                } catch (Exception e) {
                                    Progress.logE("Fill", e);
                                }
                            }
                        });
                    }
                    // The loop below reads each result slot after this call returns, so it relies
                    // on every runnable having finished by then.
                    WifiStreamProvider.runAllAndWait(batchTasks);
                    // Writes run on this thread with the single database handle, in list order.
                    // The native track objects are freed for every item, whether written or not.
                    for (int bi = 0; bi < thisBatch; bi++) {
                        QueueItem qi = (QueueItem) files.get(batchStart + bi);
                        if (results.get(bi)) {
                            inserted++;
                            library.writeTrack(database, qi.trackInfo, fastPath, true, denseLogging, provider, null, false, otherSourceId);
                        }
                        // The meta stream provider is released and cleared before the track info
                        // itself is deleted.
                        if (qi.trackInfo.getMetaStreamProvider() != null) {
                            NativeProviderFactory.deleteIStreamProvider(qi.trackInfo.getMetaStreamProvider());
                            qi.trackInfo.setMetaStreamProvider(null);
                        }
                        ESDTrackInfo.deleteESDTrackInfo(qi.trackInfo);
                    }
                    batchStart += thisBatch;
                    processed += thisBatch;
                    // For example, 37 of 150 files processed gives (int) 24.67 = 24 percent.
                    LibraryDatabase.progressPercent = (int) ((double) processed / files.size() * 100.0);
                    // With batches of 4, processed stays a multiple of 4 until the final batch, so
                    // the transaction is committed every 100 tracks. A batch size that does not
                    // divide 100 would commit far less often.
                    if (processed % 100 == 0) {
                        if (inserted > 0)
                            Progress.appendVerboseLog("Writing (other) " + processed);
                        database.setTransactionSuccessful();
                        database.endTransaction();
                        System.gc();
                        database.beginTransaction();
                    }
                    displayCount += thisBatch;
                    // displayCount grows by 4, so this matches at multiples of 20 (20, 40, ...).
                    // The rate is an average since lastTS, which is never updated; for example, 20
                    // tracks in 30000 ms give 40 per minute.
                    if (displayCount % 10 == 0) {
                        long now = System.currentTimeMillis();
                        double tracksPerMinute = displayCount / ((now - lastTS) / 60000.0);
                        LibraryDatabase.progressMessage = library.service.getString(StringResources.tracksPerMinuteFormat, (int)tracksPerMinute);
                        if (library.progressListener != null)
                            library.progressListener.onProgress(library.service.getString(StringResources.tracksPerMinuteFormat, (int)tracksPerMinute),displayCount, files.size());
                        else {
                            Progress.setProgressTitle(library.service.getString(StringResources.tracksPerMinuteFormat, (int)tracksPerMinute));
                            Progress.updateProgressValue(displayCount);
                        }
                    }
                }

            } catch (Exception ex) {
                // An exception ends the whole loop, but the open transaction is still committed
                // below and finishScan still runs.
                Progress.appendErrorLog("Exception in doInBackground for loop " + ex);
                scanOk = false;
            }

            // Commits whatever was written since the last 100-track boundary, including after a
            // break or an exception.
            if (database.inTransaction()) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }

            if (otherSourceId > 0)
                library.finishScan(otherSourceId, true, true);

            if (library.closeDbAfterScan) {
                Progress.appendErrorLog("Closing DB in scan thread");
                database.close();
            }

            Progress.appendLog("DB filled!");
            // Clears the stop request so the next scan does not halt immediately.
            if (library.stopScan)
                library.stopScan = false;

        } finally {
            Progress.appendLog("DB scan finally");
            if (wl.isHeld())
                wl.release();
        }

        // The fragment refresh must run on the UI thread.
        if (ScreenSlidePagerActivity.m_activity!=null) {
            ScreenSlidePagerActivity.m_activity.runOnUiThread(new FragmentRefresher());
        }

        AudioServer.removeTidFromLogStack();

        long end_ts = System.currentTimeMillis();

        // The library's track total is only logged for scans that did not update an existing
        // source.
        if (!updateExisting)
            Logger.logVerbose("End scan, millis = "+(end_ts-start_ts)+", #tracks = "+library.getTracks().size());
        return scanOk;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        // The database is marked ready even when the scan failed.
        LibraryDatabase.databaseState = LibraryDatabase.DatabaseState.DB_READY;
        LibraryDatabase.progressPercent = 100;
        Progress.appendLog("DB is ready in fill! (other source)");

        if (library.progressListener!=null) {
            // A total of -1 tells the listener the scan has finished.
            library.progressListener.onProgress(library.service.getString(StringResources.scanFinishedMessage),0, -1);
        } else {
            Progress.closeProgressWindow();
        }

        if (!status) {
            if (ScreenSlidePagerActivity.m_activity!=null)
                ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity, "Error scanning database! Please contact support at support@vendor.example");
        }

        if (library.progressListener!=null)
            library.progressListener.onFinished();

        // The database view is reset only after a successful scan.
        if (status) {
            if (ScreenSlidePagerActivity.m_activity!=null)
                ScreenSlidePagerActivity.m_activity.resetDatabase(0);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Analysis needs both the library setting and animations enabled in the app configuration.
        analyzeTracks = library.isAnalysisEnabled() && AppConfig.animationsEnabled;
        if (library.progressListener == null)
            Progress.openProgressWindowWithCancelCallback("Analyzing tracks...",new FillCancelListener());
    }

    /**
     * Refreshes the current tab only when the fragment container holds a
     * DatabaseViewPagerFragment. Any exception is shown as a dialog rather than thrown on the UI
     * thread.
     */
    class FragmentRefresher implements Runnable {
        @Override
        public void run() {
            try {
                if (ScreenSlidePagerActivity.m_activity!=null) {
                    FragmentManager fm = ScreenSlidePagerActivity.m_activity.getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentById(ResourceIds.fragmentContainer);
                    if (fragment instanceof DatabaseViewPagerFragment) {
                        DatabaseViewPagerFragment dbViewFragment = (DatabaseViewPagerFragment) fragment;
                        dbViewFragment.refreshCurrentTab();
                    }
                }
            } catch (Exception ex) {
                if (ScreenSlidePagerActivity.m_activity!=null)
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "post fillDatabaseOther", ex, true);
            }
        }
    }


}
