/*
 * Opens the path held by an OpenFileThread and queues it for playback, choosing one of three
 * routes by the path's prefix. An http or https URL replaces the queue with a single track whose
 * file name and title are the URL, and starts it. A content: URI becomes a track whose details are
 * read through a stream provider, inserted at the head of the queue. Any other path goes to the
 * file queue loader with its parent directory. It is run through runOnUiThread, and every
 * exception ends in an error dialog.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;

class OpenFileRunnable implements Runnable {
    final OpenFileThread thread;

    OpenFileRunnable(OpenFileThread openFileThread) {
        thread = openFileThread;
    }

    @Override
    public void run() {
        try {
            if (thread.path.startsWith("http://") || thread.path.startsWith("https://")) {
                thread.activity.service.getPlaylist().clearQueue(thread.activity.service.getServiceRef().get());
                ESDTrackInfo track = ESDTrackInfo.getNewESDTrackInfo();
                // getNewESDTrackInfo can yield null; the queue has already been cleared by then,
                // so nothing is queued or played.
                if (track != null) {
                    track.setFileName(thread.path);
                    track.setTitle(thread.path);
                    java.util.ArrayList<MediaQueue.QueueItem> queue = new java.util.ArrayList<MediaQueue.QueueItem>();
                    queue.add(new MediaQueue.QueueItem(track, thread.activity.service.getBrowseService(2)));
                    thread.activity.service.getPlaylist().addTracksToQueue(thread.activity.service.getServiceRef().get(), queue, false, false);
                    thread.activity.service.playAtPosition(0);
                    thread.activity.service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                }
            } else if (thread.path.startsWith("content:")) {
                SafFileEntry safFile = new SafFileEntry(thread.activity, thread.path, false);

                if (thread.activity.service.getServiceRef().get() != null)
                    thread.activity.service.getPlaylist().clearQueue(thread.activity.service.getServiceRef().get());
                java.util.ArrayList<MediaQueue.QueueItem> queueItems = new java.util.ArrayList<MediaQueue.QueueItem>();
                ESDTrackInfo track = ESDTrackInfo.getNewESDTrackInfo();
                track.setTitle(safFile.getName());
                track.setFileName(safFile.getPath());
                IStreamProvider itsp = thread.activity.service.getBrowseService(10).createStreamProvider(thread.activity, track.getFileName(), "");
                track.setMetaStreamProvider(itsp);
                // Fills the track's details from the stream provider just attached, before the
                // track is queued.
                AvCodecDecoderUtils.fillTrackInfoWithOptions(track, itsp, true, true, 0, 0);
                queueItems.add(new MediaQueue.QueueItem(track, thread.activity.service.getBrowseService(10)));
                thread.activity.service.insertToQueue(queueItems, 0);
            } else {
                // Only the parent directory and the absolute path are passed on; a bare file name
                // with no directory part has a null parent.
                java.io.File file = new java.io.File(thread.path);
                ((FileQueueLoader) thread.activity.service.getBrowseService(1)).setupSongsFromPath(file.getParent(), file.getAbsolutePath(), true);
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(thread.activity, "openFile", e, true);
        }
    }
}
