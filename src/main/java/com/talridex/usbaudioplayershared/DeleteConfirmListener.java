/*
 * Carries out a playlist deletion once the delete question dialog opened by PlayListMenuListener
 * answers. All of the work is in onFailure, and onReady does nothing. Android DB playlists are
 * removed through LibraryDatabase and then dropped from adapter.items. Other playlists are removed
 * by deleting their file, and the row is dropped only when that delete returns true.
 */
package com.talridex.usbaudioplayershared;

class DeleteConfirmListener implements PlaybackListener {
    final PlayListMenuListener listener;

    DeleteConfirmListener(PlayListMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onFailure() {
        try {
            if (listener.adapter.items.get(listener.position).isAndroidDB()) {
                LibraryDatabase.deletePlayList(listener.adapter.items.get(listener.position));
                listener.adapter.items.remove(listener.position);
                listener.adapter.notifyDataSetChanged();

            } else {
                FileEntry playListFile = null;
                // The test uses the captured listener.playList, but the name comes from
                // adapter.items at the stored position. Titles ending in "xml" are resolved as a
                // file of that name inside the playlists folder; any other title is used as the
                // full path itself.
                if (listener.playList.getTitle().endsWith("xml"))
                    playListFile = StorageFileUtils.createFileObject(listener.adapter.activity, String.valueOf(PlayListStorage.getPlayListsFolder(listener.adapter.activity)) + "/" + listener.adapter.items.get(listener.position).getTitle(), false);
                else
                    playListFile = StorageFileUtils.createFileObject(listener.adapter.activity, listener.adapter.items.get(listener.position).getTitle(), false);

                boolean deleted = playListFile.delete();
                // A failed delete only logs the path and keeps the row, so the list still shows
                // the file that remains in storage.
                if (!deleted) {
                    Logger.logError("Failed to delete " + playListFile.getPath());
                } else {
                    listener.adapter.items.remove(listener.position);
                    listener.adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(listener.adapter.activity, "in showPopUpMenu ESDPlayListAdapter", e, true);
        }
    }
}
