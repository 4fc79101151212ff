package com.talridex.usbaudioplayershared;

/**
 * Told by TrackPopupMenu which queue item its delete or remove action took away.
 */
public interface TrackDeleteListener
{
    void onTrackDeleted(MediaQueue.QueueItem item);
}
