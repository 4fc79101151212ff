/*
 * Receives the tracks of an album the user confirmed for deletion and deletes each track's file
 * from storage. Only after every delete succeeds does it remove those files from the
 * LibraryDatabase, drop the album from the owner's list and call its listener. A failed delete is
 * logged, and the row stays listed.
 */
package com.talridex.usbaudioplayershared;

import java.util.ArrayList;

class DeleteTracksCallback extends ResultCallback<MediaQueue.QueueItem>
{
    DeleteTracksCallback(ConfirmDeleteCallback i_owner, LibraryDatabase i_database)
    {
        owner = i_owner;
        database = i_database;
    }

    final ConfirmDeleteCallback owner;
    final LibraryDatabase database;

    @Override
    public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
        try {

            ArrayList<String> fileNames = new ArrayList<>();
            for(MediaQueue.QueueItem i : tracks)
            {
                fileNames.add(i.trackInfo.getFileName());
            }

            // Stop at the first file that could not be deleted, leaving the database untouched
            for(String fileName : fileNames)
            {
                if (!StorageFileUtils.genericFileDelete(fileName, owner.activity)) {
                    Progress.appendErrorLog("Error deleting track " + fileName);
                    return;
                }
            }

            database.removeDeletedFiles(fileNames);
            // The position is the one captured when the menu opened.
            owner.albums.remove(owner.position);

            if (owner.listener != null)
                owner.listener.onAction();
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(owner.activity, "in onSuccess handlePopupMenuSelection ESDAlbumAdapter Delete", ex, true);
        }
    }
}
