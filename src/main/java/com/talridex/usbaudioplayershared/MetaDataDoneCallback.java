/*
 * Passes the end of the metadata dialog on to the finished callback of the task behind the given
 * runnable, if that task has one. Any exception from that callback is logged and not rethrown.
 */
package com.talridex.usbaudioplayershared;

class MetaDataDoneCallback implements FinishedCallback {
    final ShowMetaDataRunnable runnable;
    MetaDataDoneCallback(ShowMetaDataRunnable runnable){
        this.runnable = runnable;
    }

    @Override
    public void onFinished(){
        try {
            if (runnable.task.finishedCallback != null)
                runnable.task.finishedCallback.onFinished();
        }catch (Exception ex){
            Progress.appendErrorLog("Exception in go showMetaDataDialog " + ex);
        }
    }
}
