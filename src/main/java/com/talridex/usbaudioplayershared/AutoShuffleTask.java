/*
 * Gathers the tracks of every album off the UI thread and then applies them to the playback queue.
 * onPreExecute opens a progress window, and doInBackground requests each album's tracks through a
 * ShuffleAlbumTracksCallback that holds this task, reporting one progress step per album.
 * onPostExecute closes the window. The callback's addToQueue flag then decides between appending
 * and replacing the queue, and its shuffle flag decides whether playback begins with the next
 * track or at entry 0.
 */
package com.talridex.usbaudioplayershared;

import android.os.AsyncTask;

import com.talridex.usbaudioplayershared.MediaQueue.ShuffleAction;
import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;
import com.talridex.usbplayernative.ESDAlbum;

import java.util.ArrayList;

class AutoShuffleTask extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Raw list: each element is cast to ESDAlbum in doInBackground, so an element of another type
     * throws there and ends in the exception dialog.
     */
    final ArrayList albums;
    /**
     * Read by the count check in doInBackground and by onPostExecute, which passes the list to the
     * queue.
     */
    final ArrayList<QueueItem> tracks = new ArrayList<QueueItem>();
    final AutoShuffleCallback callback;

    AutoShuffleTask(AutoShuffleCallback callback, ArrayList esdAlbums) {
        this.callback = callback;
        this.albums = esdAlbums;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // The maximum equals the album count, while publishProgress reports the zero-based
            // index, so 5 albums report 0 through 4.
            Progress.setProgressMax(albums.size());
            for (int i = 0; i < albums.size(); ++i) {
                ESDAlbum ca = (ESDAlbum) albums.get(i);
                // ShuffleAlbumTracksCallback fills tracks. The count check below sees only the tracks
                // delivered by the time this loop ends.
                callback.dataSource.getTracksOfAlbum(ca.getID(), new ShuffleAlbumTracksCallback(this), 0, 0);

                publishProgress(i);
            }

            if (tracks.size() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (StackOverflowError e) {
            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, "StackOverflowError!", "Out of stack!\n.");
        } catch (OutOfMemoryError e) {
            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemory) + "!", ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemoryMessage));
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread updateAutoShuffleList", e, true);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            Progress.closeProgressWindow();
            // A false result, or a binder that is gone by now, leads to the no-tracks toast
            // instead.
            if (result && AppUtils.playbackBinder != null) {
                System.gc();

                if (tracks.size() > 0) {
                    if (callback.addToQueue) {
                        AppUtils.playbackBinder.getPlaylist().addTracksToQueue(AppUtils.playbackBinder.getServiceRef().get(), tracks, false, false);
                    } else {
                        // When replacing the queue, overridePlaypos is fixed at false. shuffle
                        // maps to SHUFFLE_ACTION_ON; otherwise SHUFFLE_ACTION_FOLLOW_PREFS is
                        // passed.
                        boolean overridePlaypos = false;
                        AppUtils.playbackBinder.getPlaylist().setQueueAndShuffle(AppUtils.playbackBinder.getServiceRef().get(), tracks, overridePlaypos,
                                callback.shuffle ? ShuffleAction.SHUFFLE_ACTION_ON : ShuffleAction.SHUFFLE_ACTION_FOLLOW_PREFS);
                    }
                }

                // After the queue is replaced, shuffle mode plays the next track and starts
                // playback. Otherwise playback starts at entry 0. Appending leaves playback
                // untouched.
                if (!callback.addToQueue) {
                    if (callback.shuffle) {
                        AppUtils.playbackBinder.playNextTrack();
                        AppUtils.playbackBinder.startPlayback();
                    } else {
                        AppUtils.playbackBinder.playAtPosition(0);
                        AppUtils.playbackBinder.startPlayback();
                    }
                }
            } else {
                ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringIds.noTracksFound));
            }

        } catch (OutOfMemoryError e) {
            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemory) + "!", ScreenSlidePagerActivity.m_activity.getString(StringIds.outOfMemoryMessage));
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post updateAutoShuffleList", e, true);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the album index sent by publishProgress.
        Progress.updateProgressValue(values[0]);
    }

    @Override
    protected void onPreExecute() {
        System.gc();
        // Opens on the UI thread before doInBackground sets the progress maximum.
        Progress.openProgressWindow(callback.activity.getString(StringIds.loadingTracks));
    }
}
