/*
 * Runs on the UI thread after DeleteFileRunnable and relists whatever folder the static
 * currentFile names at that moment, without saving a scroll position.
 */
package com.talridex.usbaudioplayershared;

class RefreshAfterDeleteRunnable implements Runnable {
    final DeleteFileRunnable task;
    RefreshAfterDeleteRunnable(DeleteFileRunnable t) { task = t; }

    @Override
    public void run() {
        try {
            task.callback.listener.fragment.browseTo(SambaFileBrowserFragment.currentFile, false);
        } catch (Exception e) {
            Logger.logError("Exception in ImageDownloaderTask2 " + e);
        }
    }
}
