/*
 * Replaces the playback queue with the tracks found by a library search on an empty string, with
 * shuffle turned on or off, and then starts playback from the first item. onPreExecute opens a
 * progress window. doInBackground runs the search and swaps the queue inside the search callback.
 * onPostExecute closes the window and plays only when the background step returned true.
 * Out-of-memory and other failures are reported in dialogs built on the static activity.
 */
package com.talridex.usbaudioplayershared;

import android.os.AsyncTask;

import com.talridex.usbplayernative.AudioServer;

import java.util.ArrayList;

// Task for updating the auto shuffle song list
class LibraryAutoShuffleTask extends AsyncTask<Void, Void, Boolean> {
    final LibraryDatabase library;
    /**
     * True installs the new queue with shuffle off; false installs it with shuffle on.
     */
    final boolean turnOff;

    LibraryAutoShuffleTask(LibraryDatabase library, boolean turnOff) {
        this.library = library;
        this.turnOff = turnOff;
    }


    @Override
    protected Boolean doInBackground(Void... arg0) {
        try
        {
            // The name is associated only when a service with an audio server exists.
            if ((library.service!=null) && (library.service.audioServer!=null))
                AudioServer.associateName("updateAutoShuffleList");

            Progress.appendVerboseLog("searchTracks");
            // The callback receives the found items and installs them as the queue, with the
            // shuffle action picked by turnOff.
            library.searchTracks("", new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> queue) {
                    {
                        if (turnOff)
                            library.service.queue.setQueueAndShuffle(library.service, queue, false, MediaQueue.ShuffleAction.SHUFFLE_ACTION_OFF);
                        else
                            library.service.queue.setQueueAndShuffle(library.service, queue, false, MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON);
                    }
                }
            }, 0, 0, 0, true);

            // Reached only when searchTracks returns without throwing; a thrown error skips this
            // and leads to false.
            AudioServer.removeTidFromLogStack();
            return true;
        }
        catch(OutOfMemoryError ex)
        {
            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle)+"!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
        }
        catch(Exception ex)
        {
            Progress.appendErrorLog("Exception in thread updateAutoShuffleList UAPPDB " + ex);
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread updateAutoShuffleList UAPPDB", ex, true);
        }

        // Reached only after a catch, so onPostExecute gets false and does not touch playback.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        try
        {
            // Closed first, so the window goes away whether or not the search succeeded.
            Progress.closeProgressWindow();

            // After a successful queue swap, playback starts from the first item.
            if (status) {
                library.service.queue.setCurrentPlayPosition(0);
                library.service.playCurrentTrack();
            }
        }
        catch(OutOfMemoryError ex)
        {
            Progress.appendErrorLog("OutOfMemoryError updateAutoShuffleList UAPPDB");
            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryTitle)+"!", ScreenSlidePagerActivity.m_activity.getString(StringResources.outOfMemoryMessage));
        }
        catch(Exception ex)
        {
            Progress.appendErrorLog("Exception updateAutoShuffleList UAPPDB " + ex);
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post updateAutoShuffleList", ex, true);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the window is showing while the search
        // runs.
        Progress.openProgressWindow("Selecting songs...");
    }

}
