/*
 * Runs on the UI thread after a BrowseToTask finishes. It refills the fragment's entries in place
 * with the task's results, redraws, and restores the scroll offset saved for that folder, or
 * scrolls to the top when none is saved.
 */
package com.talridex.usbaudioplayershared;

class UpdateListRunnable implements Runnable{
    final BrowseToTask task;
    UpdateListRunnable(BrowseToTask task)
    {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.entries.clear();
        task.fragment.entries.addAll(task.results);

        task.fragment.adapter.notifyDataSetChanged();

        if(DropboxBrowserFragment.scrollPositions.containsKey(task.entry.mimeType) == true)
            task.fragment.listView.setSelection(DropboxBrowserFragment.scrollPositions.get(task.entry.mimeType));
        else
            task.fragment.listView.smoothScrollToPosition(0);
    }
}
