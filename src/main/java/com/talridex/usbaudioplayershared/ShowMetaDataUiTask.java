/*
 * Runs the metadata dialog call for the SmbShowMetaDataTask it holds. It wraps the entry's track
 * info in a new QueueItem with browse service 3 and passes null as the dialog's third argument;
 * failures are only logged.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

/**
 * Shows the metadata dialog for the entry whose stream SmbShowMetaDataTask attached.
 */
class ShowMetaDataUiTask implements Runnable {
    final SmbShowMetaDataTask task;
    ShowMetaDataUiTask(SmbShowMetaDataTask t) { task = t; }

    @Override
    public void run() {
        try {
            Progress.showMetaDataDialog(task.listener.fragment.getActivity(),
                    new QueueItem(task.listener.entry.trackInfo, task.listener.fragment.service.getBrowseService(3)), null);
        } catch (Exception e) {
            Logger.logError("Exception in ImageDownloaderTask2 " + e);
        }
    }
}
