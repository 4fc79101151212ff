/*
 * Shows the metadata dialog for the file entry held by the task's listener, building a track info
 * and queue item from the fragment's current model. Any exception is only logged, such as the one
 * raised when no service is bound and getModel returns null.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

class ShowMetaDataUiRunnable implements Runnable{
    final DropboxShowMetaDataTask task;

    ShowMetaDataUiRunnable(DropboxShowMetaDataTask task)
    {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            DropboxModel model = task.listener.fragment.getModel();
            QueueItem qe = new QueueItem(model.createTrackInfo(task.listener.entry), model);
            Progress.showMetaDataDialog(task.listener.fragment.getActivity(), qe, null);
        }
        catch(Exception e) {
            Logger.logError("Exception in ImageDownloaderTask2 " + e);
        }
    }
}
