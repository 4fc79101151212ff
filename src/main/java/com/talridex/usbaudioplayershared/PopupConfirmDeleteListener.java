/*
 * Deletes one library track when its onFailure callback fires: the file goes through
 * StorageFileUtils, then the library database and the popup's list adapter drop it. Any exception
 * is shown in an error dialog, and onReady does nothing.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.ESDTrackInfo;

import java.util.ArrayList;

class PopupConfirmDeleteListener implements PlaybackListener {
    final PopupMenuClickListener popupListener;
    final ESDTrackInfo trackInfo;

    PopupConfirmDeleteListener(PopupMenuClickListener popupListener, ESDTrackInfo esdTrackInfo) {
        this.popupListener = popupListener;
        this.trackInfo = esdTrackInfo;
    }

    @Override
    public void onFailure() {
        try {
            LibraryDatabase libraryDB = (LibraryDatabase) this.popupListener.trackListAdapter.database;
            ArrayList<String> allDeletedFileNames = new ArrayList<>();
            allDeletedFileNames.add(this.trackInfo.getFileName());
            // The database and the list change only when the delete reports success. The adapter
            // item at the popup's stored position is removed, so that position must still point at
            // this track.
            if (StorageFileUtils.genericFileDelete(this.trackInfo.getFileName(), this.popupListener.trackListAdapter.activity)) {
                libraryDB.removeDeletedFiles(allDeletedFileNames);
                this.popupListener.trackListAdapter.items.remove(this.popupListener.position);
                this.popupListener.trackListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(this.popupListener.trackListAdapter.activity, "in onSuccess showPopUpMenu track Delete", e, true);
        }
    }

    @Override
    public void onReady() {
    }
}
