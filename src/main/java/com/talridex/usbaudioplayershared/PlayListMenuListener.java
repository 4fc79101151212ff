/*
 * Handles a choice from a playlist row's popup menu. It compares the chosen entry's title with the
 * localized menu strings and dispatches to delete confirmation, rename input, favorite removal,
 * queueing, shuffled playback, adding to the library or sharing. It holds the adapter, row
 * position and playlist captured when the menu was built, and DeleteConfirmListener,
 * RenameConfirmListener, AddToQueueRunnable and PlayShuffledRunnable read these fields back. Most
 * actions look the playlist up again by position in adapter.items, so that position must still
 * refer to the same entry when they run.
 */
package com.talridex.usbaudioplayershared;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.talridex.usbplayernative.ESDPlayList;

class PlayListMenuListener implements PopupMenu.OnMenuItemClickListener {
    final PlayListAdapter adapter;
    final int position;
    /**
     * DeleteConfirmListener reads this captured playlist for its "xml" title test; the other
     * actions read adapter.items at position instead.
     */
    final ESDPlayList playList;

    PlayListMenuListener(PlayListAdapter adapter, int position, ESDPlayList playList) {
        this.adapter = adapter;
        this.position = position;
        this.playList = playList;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            String name = item.getTitle().toString();
            // The bare file name is used only to fill the delete question and the rename dialog's
            // starting text.
            String playListName = StorageFileUtils.getNameFromPath(adapter.items.get(position).getTitle());
            // A compareTo result of 0 means exact string equality, so dispatch depends on the menu
            // titles matching the strings added in onItemClick character for character.
            if (name.compareTo(adapter.activity.getString(StringResources.stringDelete)) == 0) {
                ErrorReporter.askQuestionWithLinks(adapter.activity, adapter.activity.getString(StringResources.stringDeleteQuestion, AppUtils.stripFileExtension(playListName)), adapter.activity.getString(android.R.string.ok), adapter.activity.getString(android.R.string.cancel), new DeleteConfirmListener(this));
            } else if (name.compareTo(adapter.activity.getString(StringResources.stringRename)) == 0) {
                ErrorReporter.showTextInputDialog(adapter.activity.getString(StringResources.stringRenameTitle), AppUtils.stripFileExtension(playListName), adapter.activity, new RenameConfirmListener(this), new FileNameInputFilter());
            } else if (name.compareTo(adapter.activity.getString(StringResources.stringRemoveFromFavorites)) == 0) {
                // A database of any other type makes this cast throw ClassCastException, which
                // ends in the error dialog below. When the database is null, neither the service
                // call nor the row removal happens.
                final TidalDatabase database = (TidalDatabase) adapter.database;
                if (database != null) {
                    ESDPlayList pl = adapter.items.get(position);
                    // A non-bookmark playlist is deleted outright; a bookmark is only removed from
                    // favorites. In both cases the row is then removed from the list.
                    if (!pl.isBookmark())
                        database.deletePlaylist(pl.getID());
                    else
                        database.removeFavoritePlaylist(pl.getID());

                    adapter.items.remove(position);
                    adapter.notifyDataSetChanged();
                }
            } else if (name.compareTo(adapter.activity.getString(StringResources.stringAddToQueue)) == 0) {
                // Queueing and shuffled play each start their own thread, so the track loading
                // they begin runs off the menu's click thread.
                new Thread(new AddToQueueRunnable(this)).start();
            } else if (name.compareTo(adapter.activity.getString(StringResources.stringShufflePlay)) == 0) {
                new Thread(new PlayShuffledRunnable(this)).start();
            } else if (name.compareTo(adapter.activity.getString(StringResources.stringAddToLibrary)) == 0) {
                // This cast throws ClassCastException for any other database type, and that
                // exception is caught below.
                final LibraryDatabase database = (LibraryDatabase) adapter.database;
                if (database != null) {
                    database.addPlayListToLibrary(adapter.items.get(position));
                }
            } else if (name.compareTo(adapter.activity.getString(StringResources.stringShare)) == 0) {
                ESDPlayList playList = adapter.items.get(position);

                // The share text combines the playlist title with its ID.
                if (adapter.database instanceof TidalDatabase && playList != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Listen to \"" + playList.getTitle() + "\" on TIDAL");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this playlist on TIDAL: \"" + playList.getTitle() + "\"\nhttps://tidal.com/playlist/" + playList.getID());
                    Intent shareIntent = Intent.createChooser(sendIntent, "Share by");
                    adapter.activity.startActivity(shareIntent);
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(adapter.activity, "in showPopUpMenu ESDPlayListAdapter", e, true);
        }
        // Returns true for every click, including unmatched titles and clicks that threw, so the
        // menu event always counts as handled.
        return true;
    }
}
