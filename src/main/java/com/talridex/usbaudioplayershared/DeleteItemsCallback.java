/*
 * Receives the queue items resolved for a delete and removes their files one at a time. It then
 * drops them from the LibraryDatabase and posts RemoveItemsRunnable to the UI thread to take the
 * rows out of the list. The first file lacking write permission, or whose delete fails, ends the
 * pass, so neither the database nor the list changes in that run.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class DeleteItemsCallback extends ResultCallback<MediaQueue.QueueItem> {
    final ConfirmDeleteListener owner;

    DeleteItemsCallback(ConfirmDeleteListener callback) {
        owner = callback;
    }

    @Override
    public void onResult(final ArrayList<MediaQueue.QueueItem> items) {
        if (items.size() > 0) {
            try {
                ArrayList<String> fileNames = new ArrayList<>();
                for (MediaQueue.QueueItem item : items)
                    fileNames.add(item.trackInfo.getFileName());

                for (String fileName : fileNames) {

                    // Without write permission, the delete is still attempted through
                    // genericFileDelete, and the pass ends whatever that returns.
                    if (!StorageFileUtils.hasWritePermission(fileName, owner.callback.adapter.activity)) {
                        StorageFileUtils.genericFileDelete(fileName, owner.callback.adapter.activity);
                        return;
                    }
                    boolean deleteFailed = !StorageFileUtils.genericFileDelete(fileName, owner.callback.adapter.activity);

                    if (deleteFailed) {
                        Progress.appendErrorLog("Error deleting track " + fileName);
                        return;
                    }
                }
                ((LibraryDatabase) owner.callback.adapter.database).removeDeletedFiles(fileNames);
            } catch (Exception err) {
                ErrorReporter.showExceptionDialog(owner.callback.adapter.activity, "in onSuccess ESDSuperAdapter Delete multi-selection", err, true);
                return;
            }

            // This is not posted after an exception caught above.
            owner.callback.adapter.activity.runOnUiThread(new RemoveItemsRunnable(this));
        }
    }
}
