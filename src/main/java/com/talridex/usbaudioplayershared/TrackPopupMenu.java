/*
 * Builds a track's popup menu and turns the chosen entry into an action on the playback service, a
 * playlist, a library source or a file. showPopUpMenu picks entries from the queue position, the
 * track's database number and the type of the item's model, then passes the clicked title to
 * handlePopupMenuSelection. That dispatcher compares the title with the same string resources, so
 * an entry added in one method needs a matching branch in the other. Both methods read the shared
 * static playbackBinder and stop early while it is null.
 */
package com.talridex.usbaudioplayershared;

import static com.talridex.usbaudioplayershared.AppUtils.playbackBinder;
import static com.talridex.usbaudioplayershared.Progress.showMetaDataDialog;
import static com.talridex.usbaudioplayershared.ScreenSlidePagerActivity.m_activity;
import static com.talridex.usbaudioplayershared.TrackListAdapter.startTidalRadio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDTrackInfo;

import java.util.ArrayList;

/**
 * Holds only static methods and keeps no state of its own.
 */
class TrackPopupMenu {

    /**
     * Tests menuItemTitle against each entry's resource string in turn and runs the first branch
     * that matches. Returns true when a branch ends with an explicit return true. It returns false
     * when the binder is null or no title matches. It also returns false when a branch falls
     * through to the end, as the go-to-folder entry with no file entry, the delete, the share and
     * the track radio branches do. An exception escaping a branch is shown in an error dialog and
     * also gives false.
     */
    static boolean handlePopupMenuSelection(final MediaQueue.QueueItem item, final FragmentActivity activity, final int queuePosition, final String menuItemTitle, final TrackDeleteListener deleteCallback, final FinishedCallback finishedCallback){
        try {
            // Checked first, so while the service is unbound no entry is handled, not even those
            // that never use the binder.
            if (playbackBinder == null)
                return false;

            // Titles are compared by text with the same resources showPopUpMenu used to add the
            // entries.
            if (menuItemTitle.contentEquals(activity.getString(StringResources.menuSelectQueuePosition))) {
                // This entry is offered only when showPopUpMenu got a queuePosition of 0 or more,
                // so the index passed here is never negative.
                playbackBinder.playAtPosition(queuePosition);
                return true;
            } else if (menuItemTitle.contentEquals(activity.getString(StringResources.menuPlayNow))) {
                playbackBinder.playQueueItemNow(item); // play track now
                return true;
            } else if (menuItemTitle.contentEquals(activity.getString(StringResources.menuRemoveFromQueue))) {
                playbackBinder.getPlaylist().removeQueueItem(playbackBinder.serviceRef.get(), item); // remove track from queue
                return true;
            } else if (menuItemTitle.contentEquals(activity.getString(StringResources.menuAddToPlaylist))) {
                // askToAddToPlayList takes a list of queue items, so the single item is wrapped in
                // a one-element list.
                ArrayList<MediaQueue.QueueItem> playTracks = new ArrayList<>();
                playTracks.add(item);
                PlayListStorage.askToAddToPlayList(activity, playTracks, playbackBinder.getServiceRef().get(), false);
                return true;
            } else if (menuItemTitle.contentEquals(activity.getString(StringResources.menuShowMetaData))) {
                // A null item is treated as handled without showing anything.
                if (item == null)
                    return true;

                final ESDTrackInfo trackInfo1 = item.trackInfo;

                // For example, a track from database 3 gets true, and one from database 1 gets
                // false.
                boolean needsFilesSearchOperaration = false;
                if (trackInfo1.getDatabaseNr() != 1) {
                    needsFilesSearchOperaration = true;
                }

                // Veltabex and deferred-track models show the dialog at once, with no done callback.
                // Other models first fill details on a worker thread, because that reads the
                // track's stream.
                if (item.model instanceof VeltabexPlaybackModel || item.model instanceof DeferredTrack) {
                    showMetaDataDialog(activity, item, null);
                } else {
                    // finishedCallback reaches the dialog only on this path, through
                    // ShowMetaDataTask, ShowMetaDataRunnable and MetaDataDoneCallback. The
                    // immediate path above never calls it.
                    new Thread(new ShowMetaDataTask(trackInfo1, item, activity, needsFilesSearchOperaration, finishedCallback)).start();
                }

                return true;
            } else if (menuItemTitle.contentEquals(activity.getString(StringResources.menuAddToQueue))){
                playbackBinder.addItem(item);
                return true;
            } else if (menuItemTitle.contentEquals(activity.getString(StringResources.menuSaveRadioStation))){
                // Loads the whole saved station list, appends this track and writes the whole list
                // back. No duplicate check is made, so saving the same station twice stores it
                // twice.
                ArrayList<ESDTrackInfo> trackInfoList = RadioStationModel.loadRadioStations(activity);
                trackInfoList.add(item.trackInfo);
                RadioStationModel.saveRadioStations(trackInfoList, activity);
                return true;
            } else if (menuItemTitle.contentEquals(activity.getString(StringResources.menuShowAlbumsOfArtist))){
                if (item != null) {
                    try {
                        // The library source is looked up by the track's database number. A null
                        // source makes this entry do nothing, though it still counts as handled.
                        LibraryProvider libraryProvider = playbackBinder.getSourceByIndex(item.trackInfo.getDatabaseNr());
                        if (libraryProvider != null) {
                            // If the track's artist ID is null or empty, the ID of its ESDArtist
                            // object is used instead. Only a non-empty result opens the albums;
                            // otherwise an error dialog is shown.
                            String artistID = item.trackInfo.getArtistID();
                            if (artistID == null || artistID.length() == 0) {
                                if(item.trackInfo.getESDArtist() != null){
                                    artistID = item.trackInfo.getESDArtist().getID();
                                }
                            }
                            if (artistID != null && artistID.length() > 0)
                                HorizontalArtistAdapter.displayAlbumsOfArtist(artistID, item.trackInfo.getArtist(), activity, libraryProvider, false, null, null);
                            else
                                ErrorReporter.showErrorDialog(activity, "Error looking up artist!");
                        }
                    } catch (Exception ex) {
                        // Caught here so a failure is reported under this entry's own label and
                        // the method still returns true.
                        ErrorReporter.showExceptionDialog(activity,"in handlePopupMenuSelection ShowAlbumsOfArtist", ex, true);
                    }
                }
                return true;
            } else if (menuItemTitle.contentEquals(activity.getString(StringResources.menuShowAlbum))){
                if (item != null) {
                    try {
                        // Same fallback as for the artist: a null or empty album ID is replaced by
                        // the ESDAlbum's ID.
                        String albumID = item.trackInfo.getAlbumID();
                        if (albumID == null || albumID.length() == 0){
                            ESDAlbum esdAlbum = item.trackInfo.getESDAlbum();
                            if (esdAlbum != null)
                                albumID = esdAlbum.getID();
                        }
                        if (albumID != null && albumID.length() > 0) {
                            // Copies the static binder into a local, so the null check and the
                            // lookup use the same reference.
                            MediaPlaybackService.LocalBinder playbackBinder1 = playbackBinder;
                            if (playbackBinder1 != null) {
                                LibraryProvider libraryProvider = playbackBinder1.getSourceByIndex(item.trackInfo.getDatabaseNr());
                                // The ID only decides whether the call is made;
                                // displayTracksOfAlbum gets the ESDAlbum object itself. The cast
                                // to AppCompatActivity throws if the activity is another type, and
                                // the catch below reports that.
                                if (libraryProvider != null)
                                    AlbumListAdapter.displayTracksOfAlbum(item.trackInfo.getESDAlbum(), (AppCompatActivity) activity, libraryProvider, false, false, false, null, null);
                            }
                        }
                    } catch (Exception ex) {
                        ErrorReporter.showExceptionDialog(activity,"in handlePopupMenuSelection ShowAlbum", ex, true);
                    }
                }
                return true;
            } else if (menuItemTitle.compareTo(activity.getString(StringResources.menuAddToTidalFavorites)) == 0){
                if (item != null && playbackBinder !=null){
                    final ESDTrackInfo trackInfo = item.trackInfo;
                    // Favorites are keyed by the track's ID. Without a TidalDatabase the entry is
                    // consumed silently.
                    TidalDatabase tidalDatabase = playbackBinder.getTidalDatabase();
                    if (tidalDatabase != null)
                        tidalDatabase.addTrackToFavorites(trackInfo.getID());
                }
                return true;
            } else if (menuItemTitle.compareTo(activity.getString(StringResources.menuAddToTidalPlaylist)) == 0){
                if (item != null && playbackBinder !=null){
                    TidalDatabase tidalDatabase = playbackBinder.getTidalDatabase();
                    if (tidalDatabase != null){
                        ArrayList<MediaQueue.QueueItem> tracksToAdd = new ArrayList<>();
                        tracksToAdd.add(item);
                        tidalDatabase.askToAddToPlayList(activity, tracksToAdd);
                    }
                }
                return true;
            } else if (menuItemTitle.compareTo(activity.getString(StringResources.menuTidalTrackRadio)) == 0){
                if (item != null && playbackBinder !=null){
                    // This branch has no return, so after the radio starts, control reaches the
                    // final return false.
                    startTidalRadio(playbackBinder.getTidalDatabase(), item.trackInfo.getID(), activity);
                }
            } else if (menuItemTitle.compareTo(activity.getString(StringResources.menuAddToVeltabexPlaylist)) == 0) {
                if (item != null && playbackBinder != null){
                    // getInstance is called each time the entry is used. A null instance still
                    // ends the entry as handled.
                    LocalDatabase veltabexManager = LocalDatabase.getInstance(activity);
                    if (veltabexManager == null)
                        return true;
                    ArrayList<MediaQueue.QueueItem> tracksToAdd = new ArrayList<>();
                    tracksToAdd.add(item);
                    veltabexManager.askToAddToPlaylist(activity, tracksToAdd);
                }
                return true;
            } else if (menuItemTitle.compareTo(activity.getString(StringResources.menuAddToVeltabexFavorites)) == 0) {
                if (item != null && playbackBinder != null){
                    LocalDatabase veltabexManager = LocalDatabase.getInstance(activity);
                    if (veltabexManager == null)
                        return true;
                    veltabexManager.addTrackToFavorites(item.trackInfo.getID());
                }
                return true;
            } else if (menuItemTitle.contentEquals(activity.getString(StringResources.menuGoToFolder))) {
                // Asks the item's model for the track's file entry, with false as the second
                // argument. When none is found, the branch falls through and the method returns
                // false.
                final FileEntry fileEntry = item.model.getFileEntry(item.trackInfo.getFileName(), false);
                if (fileEntry != null) {
                    // Start fragment with folder location
                    String folder = fileEntry.getParentPath();
                    Bundle args = new Bundle();
                    // The two keys carry the parent folder path and the track's model number to
                    // FileBrowserFragment.
                    args.putString("FolderDirectory", folder);
                    args.putInt("FolderPlaybackModel", item.trackInfo.getModelNr());
                    Fragment nextFragment = new FileBrowserFragment();
                    nextFragment.setArguments(args);
                    // The fragment is shown through the static main activity, not through the
                    // activity passed in.
                    m_activity.showFragment(nextFragment,"FileBrowserFragment", null, null, true);
                    return true;
                }
            } else if (menuItemTitle.compareTo(activity.getString(StringResources.menuDeleteFile)) == 0){
                // Captured for the listener below, which uses the source's type to decide whether
                // the library is updated after the delete.
                final LibraryProvider libraryProvider = playbackBinder.getSourceByIndex(item.trackInfo.getDatabaseNr());
                final ESDTrackInfo trackInfo = item.trackInfo;

                if (trackInfo == null)
                    return false;

                String message = activity.getString(StringResources.deleteTrackFromLibraryQuestion, trackInfo.getTitle());

                // The question text differs because only LibraryDatabase tracks are also removed
                // from the library below.
                if (!(libraryProvider instanceof LibraryDatabase)){
                    message = activity.getString(StringResources.deleteTrackQuestion, trackInfo.getTitle());
                }

                // The delete runs in the listener's onFailure callback, and onReady does nothing.
                // The method returns false right after asking, before any answer comes.
                ErrorReporter.askQuestionWithLinks(activity, message, activity.getString(android.R.string.ok),
                        activity.getString(android.R.string.cancel), new PlaybackListener() {
                            @Override
                            public void onFailure(){
                                try {
                                    // removeDeletedFiles takes a list, hence the one-element list.
                                    // The library and deleteCallback are updated only when
                                    // genericFileDelete reports success, so a failed delete
                                    // changes neither.
                                    ArrayList<String> filesToDelete = new ArrayList<>();
                                    filesToDelete.add(trackInfo.getFileName());
                                    if (StorageFileUtils.genericFileDelete(trackInfo.getFileName(), activity)){
                                        if (libraryProvider instanceof LibraryDatabase)
                                            ((LibraryDatabase)libraryProvider).removeDeletedFiles(filesToDelete);
                                        if (deleteCallback != null){
                                            deleteCallback.onTrackDeleted(item);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ErrorReporter.showExceptionDialog(activity,"in onSuccess handlePopupMenuSelection track Delete", ex, true);
                                }
                            }

                            @Override
                            public void onReady() {

                            }
                });

            } else if (menuItemTitle.compareTo(activity.getString(StringResources.menuShareTrack)) == 0){ // Share track
                final ESDTrackInfo trackInfo = item.trackInfo;
                // Only a TidalDatabase source builds a share intent. For any other source the
                // entry does nothing and the method returns false.
                final LibraryProvider libraryProvider = playbackBinder.getSourceByIndex(trackInfo.getDatabaseNr());

                if (libraryProvider instanceof TidalDatabase){

                    Intent sendIntent = new Intent();
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Listen to \"" + trackInfo.getTitle() + "\" on TIDAL");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The share text holds the title, the artist and a web link made from the
                    // track's ID.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this track on TIDAL: \"" + trackInfo.getTitle() + "\" by " + trackInfo.getArtist() + "\n" + "https://tidal.com/track/" + trackInfo.getID());
                    // createChooser lets the user pick which app receives the shared text.
                    activity.startActivity(Intent.createChooser(sendIntent, "Share by"));

                }
            }

        } catch (Exception ex) {
            // Catches anything a branch did not handle itself, including a null item in branches
            // that never check for it.
            ErrorReporter.showExceptionDialog(activity,"in showPopUpMenu ESDTrackInfoPlaybackTrackListAdapter", ex, true);
        }

        return false;
    }

    // Pops up a menu with the actions available for a track
    @SuppressLint("RestrictedApi")
    public static void showPopUpMenu(final MediaQueue.QueueItem item, final FragmentActivity activity, final int queuePosition, View view, final TrackDeleteListener deleteCallback, final FinishedCallback finishedCallback) {
        // Entries are added to this PopupMenu's menu, which the MenuPopupHelper below displays.
        androidx.appcompat.widget.PopupMenu pm = new androidx.appcompat.widget.PopupMenu(view.getContext(), view);
        // A queuePosition of 0 or more offers selecting that queue position. A negative one, for
        // example -1, offers play now instead.
        if (queuePosition >= 0) {
            pm.getMenu().add(activity.getString(StringResources.menuSelectQueuePosition)).setIcon(DrawableIds.ic_remove);
        } else {
            pm.getMenu().add(activity.getString(StringResources.menuPlayNow)).setIcon(DrawableIds.ic_add);
        }
        // These entries, with the one above, are added for every item before the binder check.
        pm.getMenu().add(activity.getString(StringResources.menuAddToPlaylist)).setIcon(DrawableIds.ic_queue_music);
        pm.getMenu().add(activity.getString(StringResources.menuRemoveFromQueue)).setIcon(DrawableIds.ic_delete);
        pm.getMenu().add(activity.getString(StringResources.menuShowMetaData)).setIcon(DrawableIds.ic_info);

        // Without a binder the method returns here, so the menu is built but never shown.
        if (playbackBinder == null)
            return;
        // Database number 1 always gets the artist and album entries. Their handlers fall back to
        // the ESDArtist and ESDAlbum IDs and show an error if no artist ID is found.
        if (item.trackInfo.getDatabaseNr() == 1) {
            pm.getMenu().add(activity.getString(StringResources.menuShowAlbumsOfArtist)).setIcon(DrawableIds.ic_artist);
            pm.getMenu().add(activity.getString(StringResources.menuShowAlbum)).setIcon(DrawableIds.ic_artist);
        } else {
            // Other databases branch on the model type. FileQueueLoader and both Samba models get
            // only the add-to-queue entry. A model that matches none of the three inner branches
            // gets no extra entries.
            if (!(item.model instanceof  FileQueueLoader) && !(item.model instanceof SambaShareProvider) && !(item.model instanceof SambaTrack)) {
                if (item.model instanceof PlaylistUrlResolver) {
                    pm.getMenu().add(activity.getString(StringResources.menuSaveRadioStation)).setIcon(DrawableIds.ic_playlist);
                } else if (item.model instanceof DeferredTrack){
                    final ESDTrackInfo trackInfo = item.trackInfo;
                    TidalDatabase tidalDatabase = playbackBinder.getTidalDatabase();
                    // The favorites entry is offered only when cached favorite IDs are loaded and
                    // do not contain this track. When the cache or its TRACK list is null, the
                    // entry is left out.
                    if (tidalDatabase.getCachedFavoriteIds() != null && tidalDatabase.getCachedFavoriteIds().TRACK != null){
                        if (!tidalDatabase.getCachedFavoriteIds().TRACK.contains(trackInfo.getID()))
                            pm.getMenu().add(activity.getString(StringResources.menuAddToTidalFavorites)).setIcon(DrawableIds.ic_favorite);
                    }
                    pm.getMenu().add(activity.getString(StringResources.menuAddToTidalPlaylist)).setIcon(DrawableIds.ic_queue_music);
                    pm.getMenu().add(activity.getString(StringResources.menuTidalTrackRadio)).setIcon(DrawableIds.ic_playlist);

                    // Unlike database 1, the artist and album entries here need both the linked
                    // object and its ID.
                    if (item.trackInfo.getESDArtist() != null && item.trackInfo.getESDArtist().getID() != null)
                        pm.getMenu().add(activity.getString(StringResources.menuShowAlbumsOfArtist)).setIcon(DrawableIds.ic_artist);

                    if (item.trackInfo.getESDAlbum() != null && item.trackInfo.getESDAlbum().getID() != null)
                        pm.getMenu().add(activity.getString(StringResources.menuShowAlbum)).setIcon(DrawableIds.ic_artist);

                    pm.getMenu().add(activity.getString(StringResources.menuShareTrack)).setIcon(DrawableIds.ic_share);
                } else if (item.model instanceof VeltabexPlaybackModel){
                    pm.getMenu().add(activity.getString(StringResources.menuAddToVeltabexPlaylist)).setIcon(DrawableIds.ic_queue_music);
                    pm.getMenu().add(activity.getString(StringResources.menuAddToVeltabexFavorites)).setIcon(DrawableIds.ic_favorite);
                    if (item.trackInfo.getESDArtist() != null && item.trackInfo.getESDArtist().getID() != null)
                        pm.getMenu().add(activity.getString(StringResources.menuShowAlbumsOfArtist)).setIcon(DrawableIds.ic_artist);

                    if (item.trackInfo.getESDAlbum() != null && item.trackInfo.getESDAlbum().getID() != null)
                        pm.getMenu().add(activity.getString(StringResources.menuShowAlbum)).setIcon(DrawableIds.ic_artist);
                }

            } else {
                pm.getMenu().add(activity.getString(StringResources.menuAddToQueue)).setIcon(DrawableIds.ic_queue_add);
            }
        }

        // Go-to-folder is offered only for database number 1.
        if (item.trackInfo.getDatabaseNr() == 1) {
            pm.getMenu().add(activity.getString(StringResources.menuGoToFolder)).setIcon(DrawableIds.ic_folder);
        }

        // Delete needs all three conditions: database 1, a deleteCallback to report the removal,
        // and a track that reports it can be deleted from storage.
        if (item.trackInfo.getDatabaseNr() == 1 && deleteCallback != null){
            if (item.trackInfo.getDeletableFromStorage())
                pm.getMenu().add(activity.getString(StringResources.menuDeleteFile)).setIcon(DrawableIds.ic_delete_file);
        }

        // MenuPopupHelper and MenuBuilder are the restricted APIs covered by the RestrictedApi
        // suppression. They let the icons be shown, which setForceShowIcon turns on.
        androidx.appcompat.view.menu.MenuPopupHelper menuHelper = new androidx.appcompat.view.menu.MenuPopupHelper(view.getContext(), (androidx.appcompat.view.menu.MenuBuilder) pm.getMenu(), view);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

        // Each click passes the entry's title text to handlePopupMenuSelection, which does the
        // matching there.
        pm.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem clickedMenuItem) {
                return handlePopupMenuSelection(item, activity, queuePosition, clickedMenuItem.getTitle().toString(), deleteCallback, finishedCallback);
            }
        });
    }
}
