package com.talridex.usbaudioplayershared;

/**
 * Runs on the UI thread and shows metadata for the entry FtpShowMetaDataRunnable prepared.
 */
class MetaDataDialogRunnable implements Runnable {
    final FtpShowMetaDataRunnable parent;

    MetaDataDialogRunnable(FtpShowMetaDataRunnable runnable) {
        parent = runnable;
    }

    @Override
    public void run() {
        try {
            Progress.showMetaDataDialog(parent.listener.fragment.getActivity(), new MediaQueue.QueueItem(parent.listener.entry.trackInfo, parent.listener.fragment.service.getBrowseService(14)), null);
        } catch (Exception e) {
            Progress.logE("Exception in showMetaDataDialog ftp ", e);
        }
    }
}
