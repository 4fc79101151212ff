/*
 * Runs a background loop that takes FillMessage objects from messageQueue and, for each fill
 * request, reads metadata for the given tracks in parallel on a pool of at most eight threads. A
 * message of type MESSAGE_TYPE_EXIT ends the loop. Setting stopRequested makes tasks that have not
 * started yet return without work, but it does not end the loop. Tracks whose stream cannot be
 * opened are removed from the service queue.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// Thread that fills the track infos of the tracks
// it receives through |messageQueue|
public class TrackInfoFillThread extends Thread {
    MediaPlaybackService service;
    /**
     * Checked only at the start of each task, so a fill already running finishes.
     */
    public AtomicBoolean stopRequested = new AtomicBoolean(false);

    TrackInfoFillThread( MediaPlaybackService service) {
        this.service = service;

        Progress.appendLog("Create ESDTrackInfoFillThread thread, this = " + this);
    }

    enum MessageType {
        MESSAGE_TYPE_FILL,
        MESSAGE_TYPE_EXIT,
    };

    public static class FillMessage {
        ArrayList<MediaQueue.QueueItem> tracks;
        public MessageType type;
    }

    // Our interesting data is transported via a thread-safe LinkedBlockingQueue
    public LinkedBlockingQueue<FillMessage> messageQueue=new LinkedBlockingQueue<FillMessage>();


    // Fill up the track infos of the given |tracks|
    private void fillTrackInfos(ArrayList<MediaQueue.QueueItem> tracks) {
        // Lists shorter than 200 tracks pass options 2 to fillTrackInfoWithOptions; longer lists
        // pass 0.
        int options = tracks.size() < 200 ? 2 : 0;

        final ArrayList<Runnable> runList = new ArrayList<>();

        for (MediaQueue.QueueItem item : tracks) {
            runList.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (stopRequested.get()) {
                            return;
                        }

                        if (item.trackInfo == null) {
                            return;
                        }

                        // already filled
                        if (item.trackInfo.getFillState() == 2){
                            return;
                        }

                        IStreamProvider stream = item.trackInfo.getMetaStreamProvider();
                        if (stream == null)
                            stream = item.model.createStreamProvider(service, item.trackInfo.getFileName(), "fillESDTrackInfos");

                        boolean opened = AvCodecDecoderUtils.fillTrackInfoWithOptions(item.trackInfo, stream, true, false, options, 128);
                        if (opened == false) {
                            // The worker thread removes a track from the service queue when its
                            // stream cannot be opened.
                            service.queue.removeQueueItem(service, item);
                        }
                        if (stream != null)
                            NativeProviderFactory.deleteIStreamProvider(stream);
                    } catch (Exception e) {
                        Progress.logE("Fill", e);
                    }
                }
            });
        }

        if (runList.size() == 0)
            return;

        // One thread per task up to eight: 3 tracks get 3 threads, 50 tracks get 8.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(8, runList.size()));

        try {
            for(Runnable runnable : runList) {
                 pool.submit(runnable);
            }
            pool.shutdown();
            // Waits 2 seconds per track with a floor of 26: 5 tracks wait 26 seconds and 100
            // tracks wait 200. On timeout only a log entry is written, and the submitted tasks
            // still run, since shutdown does not stop them.
            if (pool.awaitTermination(Math.max(runList.size() * 2, 26), TimeUnit.SECONDS)) {
                return;
            }
            Progress.appendErrorLog("Failed to execute fill");
        } catch (InterruptedException e) {
            Progress.logE("InterruptedException", e);
        }
    } // fillTrackInfos()

    @Override
    public void run() {
        try {
            AudioServer.associateName("ESDTrackInfoFillThread");
            boolean stopped = false;
            while (!stopped) {
                // take blocks until a message arrives. An interrupt ends the loop through the
                // outer catch, which also skips removeTidFromLogStack.
                FillMessage m = messageQueue.take();
                if (m == null)
                    break;

                try {
                    // Errors while handling one message, such as a fill message with null tracks,
                    // are logged by the inner catch, and the loop goes on to the next message.
                    switch (m.type) {
                        case MESSAGE_TYPE_FILL:
                            Logger.logVerbose("Received " + m.tracks.size() + " to fill!");
                            fillTrackInfos(m.tracks);
                            break;

                        case MESSAGE_TYPE_EXIT:
                            stopped = true;
                    }
                } catch (Exception e) {
                    Progress.logE("FillMessage run inner, msg.m_messageType = " + m.type, e);
                }
            }
            // Reached only when the loop ends normally through an exit message.
            AudioServer.removeTidFromLogStack();

        } catch (Exception e) {
            Progress.logE("FillMessage run", e);
        }
        Progress.appendLog("Exited FillMessage thread " + this);
    }
}
