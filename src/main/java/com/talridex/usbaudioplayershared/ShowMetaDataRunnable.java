/*
 * Runs on the UI thread and opens the metadata dialog for its task's activity and item, with a
 * callback that reports completion back to that task.
 */
package com.talridex.usbaudioplayershared;

class ShowMetaDataRunnable implements Runnable {
    final ShowMetaDataTask task;
    ShowMetaDataRunnable(ShowMetaDataTask task){
        this.task = task;
    }

    @Override
    public void run(){
        Progress.showMetaDataDialog(task.activity, task.item, new MetaDataDoneCallback(this));
    }
}
