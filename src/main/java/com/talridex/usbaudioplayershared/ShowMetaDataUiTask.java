package com.talridex.usbaudioplayershared;

/**
 * Shows the metadata dialog for the entry whose stream ShowMetaDataTask attached.
 */
class ShowMetaDataUiTask implements Runnable {
    final ShowMetaDataTask task;
    ShowMetaDataUiTask(ShowMetaDataTask t) { task = t; }

    @Override
    public void run() {
        try {
            Progress.showMetaDataDialog(task.listener.fragment.getActivity(),
                    new QueueItem(task.listener.entry.trackInfo, task.listener.fragment.service.getItem(3)), null);
        } catch (Exception e) {
            DebugLog.logError("Exception in ImageDownloaderTask2 " + e);
        }
    }
}
