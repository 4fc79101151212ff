package com.talridex.usbaudioplayershared;

import androidx.fragment.app.FragmentActivity;

import com.talridex.usbplayernative.ESDAlbum;

import java.util.List;

// Once the user confirms, loads the album's tracks so they can be deleted from local storage.
class ConfirmDeleteCallback implements PlaybackListener
{
    ConfirmDeleteCallback(LibraryProvider b, List i_albums, int i_position, FragmentActivity i_activity, ActionListener i_listener)
    {
        lib = b;
        albums = i_albums;
        position = i_position;
        activity = i_activity;
        listener = i_listener;
    }

    final LibraryProvider lib;
    final List albums;
    final int position;
    final FragmentActivity activity;
    final ActionListener listener;


    @Override
    public void onReady() {

    }

    /**
     * Deletion starts from onFailure, and onReady does nothing. The cast assumes the menu offered
     * deletion, which it only does for a LibraryDatabase provider.
     */
    @Override
    public void onFailure() {
        final LibraryDatabase db = (LibraryDatabase) lib;
        // The album is looked up by the position captured when the menu was shown.
        lib.getTracksOfAlbum(((ESDAlbum) albums.get(position)).getID(), new DeleteTracksCallback(this, db), 0, 0);
    }
}
