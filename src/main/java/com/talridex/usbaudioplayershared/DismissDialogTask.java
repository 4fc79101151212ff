/*
 * Posted to the UI thread by SaveMetaTask on its failure paths to close the save's progress
 * dialog; a failing dismiss is only logged.
 */
package com.talridex.usbaudioplayershared;

class DismissDialogTask implements Runnable {
    final SaveMetaTask saveTask;

    DismissDialogTask(SaveMetaTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        try {
            saveTask.progressDialog.dismiss();
        } catch (Exception ex) {
            Logger.logError("Exception in pDialog.dismiss");
        }
    }
}
