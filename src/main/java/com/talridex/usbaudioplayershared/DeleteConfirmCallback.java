/*
 * Receives the answer to the delete confirmation; showConfirmDialog calls onFailure for the OK
 * button, so only confirming starts a delete thread.
 */
package com.talridex.usbaudioplayershared;

class DeleteConfirmCallback implements PlaybackListener {
    final FilePopupListener listener;
    DeleteConfirmCallback(FilePopupListener l) { listener = l; }

    @Override
    public void onReady() {

    }

    @Override
    public void onFailure() {
        Thread t3 = new Thread(new DeleteFileRunnable(this));
        t3.start();
    }
}
