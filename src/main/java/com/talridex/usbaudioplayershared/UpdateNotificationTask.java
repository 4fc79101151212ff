/*
 * Runnable that starts a notification refresh: it requests album art for the service's current
 * queue item and passes a NotificationArtCallback that builds the notification once the art is
 * ready. The remote-views flag reaches the callback unchanged.
 */
package com.talridex.usbaudioplayershared;

/**
 * Update notification in a separate thread
 */
class UpdateNotificationTask implements Runnable {
    // Instance variables.
    final MediaPlaybackService service;
    final boolean useRemoteViews;

    UpdateNotificationTask(final MediaPlaybackService mediaPlaybackService, final boolean useRemoteViews) {
        this.service = mediaPlaybackService;
        this.useRemoteViews = useRemoteViews;
    }

    @Override
    public void run() {
        try {
            NotificationArtCallback cb = new NotificationArtCallback(this);

            // Failures here, including out-of-memory, are logged and swallowed so the thread ends
            // quietly.
            AppUtils.createImageCacheForCurrentTrack(service.queue.getCurrentQueueItem(), service, cb);

        } catch (OutOfMemoryError e) {
            Progress.appendErrorLog("Out of memory in updateNotification thread()! " + e);
        } catch (Exception e) {
            Progress.appendErrorLog("===> Exception in thread updateNotification getting album art! " + e);
        }
    }
}
