/*
 * Shows a list of ESDAlbum items through BaseListAdapter's hook methods, filling each row's title,
 * artist, optional year, quality badge and artwork tag. Opening a row builds an
 * AlbumDetailFragment whose arguments carry the album's fields and shared-element transition data,
 * and swaps it into the fragment container. Each row's menu button opens a popup whose entries
 * depend on the provider type. handlePopupMenuSelection matches the chosen entry by its localized
 * title, fetches the album's tracks asynchronously, and hands them to the playback binder, a
 * playlist dialog or a favorites call. runAction gathers the tracks of every album one album at a
 * time on a new thread, and removals edit the shared item list before a listener redraws it.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talridex.usbplayernative.ESDAlbum;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AlbumListAdapter extends BaseListAdapter<ESDAlbum>
{
    /**
     * Passed on to the detail fragment as i_fillDetails each time an album is opened from this
     * list.
     */
    boolean fillDetails;
    boolean deletable;
    /**
     * Default shared preferences, read on every view creation and every bind for the ShowAlbumYear
     * flag, so a changed setting shows up on the next bind.
     */
    SharedPreferences preferences;

    /**
     * Most arguments go straight to BaseListAdapter; i_canDelete becomes the base's canDelete,
     * which later picks the favorites-view menu entries and the detail fragment's i_deletable
     * argument.
     */
    AlbumListAdapter(AppCompatActivity i_activity, ArrayList<ESDAlbum> i_albums, LibraryProvider b, int i_drawableHeight, boolean i_enableFastScroll, boolean i_canDelete, AlbumBrowserFragment i_albumBrowserFragment, boolean i_fillDetails, boolean i_deletable, String i_title)
    {
        super(i_activity, i_albums, b, i_canDelete, i_drawableHeight,  i_enableFastScroll, i_albumBrowserFragment, i_title);
        fillDetails = i_fillDetails;
        deletable = i_deletable;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        clickListenerAttached = true;
    }

    /**
     * Copies the album's fields into the bundle under keys prefixed with ESDAlbum_, so whatever
     * rebuilds the album from the fragment arguments has to read the same keys and types; a null
     * album leaves the bundle unchanged.
     */
    static void putAlbumInBundle(Bundle b, ESDAlbum i_esdAlbum)
    {
        if (i_esdAlbum != null)
        {
            b.putString("ESDAlbum_Title", i_esdAlbum.getTitle());
            b.putString("ESDAlbum_Artist", i_esdAlbum.getArtist());
            b.putString("ESDAlbum_Genre", i_esdAlbum.getGenre());
            b.putString("ESDAlbum_ID", i_esdAlbum.getID());
            b.putInt("ESDAlbum_NrOfTracks", i_esdAlbum.getNrOfTracks());
            b.putString("ESDAlbum_ArtURL", i_esdAlbum.getArtURL());
            b.putString("ESDAlbum_ThumbnailArtURL", i_esdAlbum.getThumbnailArtURL());
            b.putInt("ESDAlbum_Year", i_esdAlbum.getYear());
            b.putString("ESDAlbum_AddedAt", i_esdAlbum.getAddedAt());
            b.putBoolean("ESDAlbum_Is_MQA", i_esdAlbum.isMQA());
            b.putBoolean("ESDAlbum_Is_MultiDisc", i_esdAlbum.isMultiDisc());
            b.putString("ESDAlbum_ArtistID", i_esdAlbum.getArtistID());
            b.putInt("ESDAlbum_Rating", i_esdAlbum.getRating());
            b.putString("ESDAlbum_AudioQuality", i_esdAlbum.getAudioQuality());
            b.putString("ESDAlbum_ArtFile", i_esdAlbum.getArtFile());
            b.putString("ESDAlbum_EmbeddedArtTrackID", i_esdAlbum.getEmbeddedArtTrackID());
            b.putString("ESDAlbum_CacheArtFileName", i_esdAlbum.getCacheArtFileName());
        }
    }

    /**
     * Opens the album's track list as a new AlbumDetailFragment on the back stack, so Back returns
     * to this list. Nothing happens when the main ScreenSlidePagerActivity instance is not set,
     * and any exception is shown in an error dialog instead of propagating.
     */
    @SuppressLint("NewApi")
    public static void displayTracksOfAlbum(ESDAlbum i_esdAlbum, AppCompatActivity i_activity, LibraryProvider b, boolean i_fillDetails, boolean i_useExistingFragment, boolean i_deletable, ArrayList<View> i_squareImages, MediaMetadata i_sharedAlbumTransitionInfo)
    {
        try {
            final ScreenSlidePagerActivity m_activity = ScreenSlidePagerActivity.m_activity;
            if (m_activity == null)
                return;
            m_activity.collapseBottomSheet();

            FragmentManager fm = i_activity.getSupportFragmentManager();
            Fragment albumTracks;
            // Shared-element transitions are used only when the caller passed at least one view; a
            // null or empty list gives a plain fragment replacement.
            boolean useSharedTransitions = i_squareImages != null && i_squareImages.size() > 0;

            albumTracks = new AlbumDetailFragment();
            Bundle b_albumTracks = new Bundle();
            b_albumTracks.putBoolean("i_fillDetails", i_fillDetails);
            b_albumTracks.putBoolean("i_deletable", i_deletable);
            // ModelNr records the kind of source the provider is, as reported by
            // MediaPlaybackService.getSourceType.
            b_albumTracks.putInt("ModelNr", MediaPlaybackService.getSourceType(b)); 
            
            // Gson turns the transition info into a JSON string so it fits a string argument; a
            // null value becomes the text null.
            b_albumTracks.putString("SharedTransitionInfo", new Gson().toJson(i_sharedAlbumTransitionInfo));
            putAlbumInBundle(b_albumTracks, i_esdAlbum);

            albumTracks.setArguments(b_albumTracks);
            FragmentTransaction ft = fm.beginTransaction();
            if (useSharedTransitions)
            {
                // Fragment shared-element transitions need reordering allowed on the transaction
                // to run.
                ft.setReorderingAllowed(true);
                // Views without a non-empty transition name are skipped, because addSharedElement
                // pairs each view with its name.
                for (View v : i_squareImages)
                {
                    // Defining Shared Element Transitions
                    if (v != null && v.getTransitionName() != null && v.getTransitionName().length() > 0) {
                        // addSharedElement throws IllegalArgumentException when a transition name
                        // was already added to this transaction. The error is logged with every
                        // view's name, and the loop goes on, so the transition runs with the other
                        // elements.
                        try {
                            ft.addSharedElement(v, v.getTransitionName());
                        } catch (IllegalArgumentException iae) {
                            for (View v2 : i_squareImages) {
                                Progress.appendErrorLog("java.lang.IllegalArgumentException2 " + v2.getTransitionName() + ", v = " + v2);
                            }
                        }
                    }
                }
            }
            // replace removes the fragment currently in the container, and addToBackStack(null)
            // lets Back restore it.
            ft.replace(ResourceIds.fragmentContainer, albumTracks);
            ft.addToBackStack(null);
            ft.commit();
        }
        catch (Exception ex){
            ErrorReporter.showExceptionDialog(i_activity, "in displayTracksOfAlbum, i_esdAlbum = " + i_esdAlbum, ex, true);
        }
    }

    /**
     * Fetches tracks album by album. Each callback hands its tracks to dispatchBatch with the
     * album's index and then requests the next album, so a request starts only after the previous
     * result arrives and the order of i_list is kept. For three albums the indexes run 0, 1, 2,
     * and index 3 ends in finishBatch.
     */
    static void gatherTracksOfAlbums(final int i_startPos, final ArrayList<MediaQueue.QueueItem> trackBatch, final ArrayList<MediaQueue.QueueItem> reallyAllTracks, final ResultCallback<MediaQueue.QueueItem> successCallback, final ResultCallback<MediaQueue.QueueItem> failureCallback, final Activity activity, final LibraryProvider b, final List<ESDAlbum> i_list)
    {
        // An empty list or a negative start ends the chain at once with finishBatch instead of
        // indexing the list.
        if (i_startPos < 0 || i_startPos >= i_list.size())
        {
            finishBatch(trackBatch, reallyAllTracks, successCallback, failureCallback);
            return;
        }

        b.getTracksOfAlbum(i_list.get(i_startPos).getID(), new ResultCallback<MediaQueue.QueueItem>() {
            @SuppressLint("NewApi")
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                // If dispatching throws, the error dialog appears and the next album is never
                // requested, so finishBatch is not reached for this run.
                try {
                    dispatchBatch(trackBatch, reallyAllTracks, tracks, successCallback, failureCallback, i_startPos);
                    gatherTracksOfAlbums(i_startPos + 1, trackBatch, reallyAllTracks, successCallback, failureCallback, activity, b, i_list);
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(activity, "in onSuccess gatherTracksOfAlbums", ex, true);
                }
            }
        }, 0, 0);
    }

    /**
     * Compares the chosen menu title with the localized string of each action, so the titles must
     * be the exact strings added in showPopupMenu. Returns true for any recognized action, even
     * when its work finishes later in a callback. Returns false for an unknown title or when an
     * exception is thrown before a branch returns; such exceptions are only logged.
     */
    public static boolean handlePopupMenuSelection(final FragmentActivity activity, final LibraryProvider b, final int i_position, final List<ESDAlbum> i_albums, String i_action, final ActionListener i_listener)
    {
        try {

            if (i_action.compareTo(activity.getString(StringResources.playNow)) == 0)
            {
                // Each fetched track gets this album set on its track info before playback starts
                // at index 0.
                b.getTracksOfAlbum(i_albums.get(i_position).getID(), new ResultCallback<MediaQueue.QueueItem>() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                        try {
                            // Without a playback binder the fetched tracks are dropped and nothing
                            // plays.
                            if (AppUtils.playbackBinder != null) {
                                for (int k = 0; k < tracks.size(); k++)
                                {
                                    tracks.get(k).trackInfo.setESDAlbum(i_albums.get(i_position));
                                }
                                TrackListAdapter.playTrackAt(0, tracks, false, false, AppUtils.playbackBinder);
                            }
                        } catch (Exception ex) {
                            ErrorReporter.showExceptionDialog(activity, "in onSuccess handlePopupMenuSelection ESDAlbumAdapter", ex, true);
                        }
                    }
                }, 0, 0);

                return true;
            }
            else if (i_action.compareTo(activity.getString(StringResources.addToPlaylist)) == 0)
            {
                b.getTracksOfAlbum(i_albums.get(i_position).getID(), new ResultCallback<MediaQueue.QueueItem>() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                        try {
                            if (AppUtils.playbackBinder != null) {
                                // The playlist dialog gets the playback service from the main
                                // activity instance.
                                PlayListStorage.askToAddToPlayList(activity, tracks, ScreenSlidePagerActivity.m_activity.getPlaybackService(), false);
                            }
                        } catch (Exception ex) {
                            ErrorReporter.showExceptionDialog(activity, "in onSuccess handlePopupMenuSelection ESDAlbumAdapter", ex, true);
                        }
                    }
                }, 0, 0);
                return true;
            }
            else if (i_action.compareTo(activity.getString(StringResources.addToQueue)) == 0)
            {
                b.getTracksOfAlbum(i_albums.get(i_position).getID(), new ResultCallback<MediaQueue.QueueItem>() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                        try {
                            if (AppUtils.playbackBinder != null)
                                AppUtils.playbackBinder.addToQueue(tracks, false);
                        } catch (Exception ex) {
                            ErrorReporter.showExceptionDialog(activity, "in onSuccess handlePopupMenuSelection ESDAlbumAdapter", ex, true);
                        }
                    }
                }, 0, 0);
                return true;
            }
            else if (i_action.compareTo(activity.getString(StringResources.shuffle)) == 0)
            {
                // The binder is checked before the fetch and again in the callback, since it may
                // be gone by the time the tracks arrive.
                if (AppUtils.playbackBinder != null) {
                    b.getTracksOfAlbum(i_albums.get(i_position).getID(), new ResultCallback<MediaQueue.QueueItem>() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                            try {
                                if (AppUtils.playbackBinder == null)
                                    return;
                                // The tracks are loaded with shuffle on and a start index of -1,
                                // then playNextTrack and startPlayback begin playback.
                                AppUtils.playbackBinder.playList(tracks, -1 , false, MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON);
                                AppUtils.playbackBinder.playNextTrack();
                                AppUtils.playbackBinder.startPlayback();
                            } catch (Exception ex) {
                                ErrorReporter.showExceptionDialog(activity, "in onSuccess handlePopupMenuSelection ESDAlbumAdapter", ex, true);
                            }
                        }
                    }, 0, 0);
                }
                return true;
            }
            else if (i_action.compareTo(activity.getString(StringResources.addToTidalFavorites)) == 0)
            {
                // The cast throws when the provider is not a TidalDatabase; the outer catch logs
                // it and the method returns false. The null check covers only a null provider.
                TidalDatabase db = (TidalDatabase) b;
                if (db != null)
                    db.addAlbumToFavorites(i_albums.get(i_position).getID());
                return true;
            }
            else if (i_action.compareTo(activity.getString(StringResources.addToTidalPlaylist)) == 0)
            {
                final TidalDatabase db = (TidalDatabase) b;
                if (db != null) {
                    db.getTracksOfAlbum(i_albums.get(i_position).getID(), new ResultCallback<MediaQueue.QueueItem>() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                            try {
                                db.askToAddToPlayList(activity, tracks);
                            } catch (Exception ex) {
                                ErrorReporter.showExceptionDialog(activity, "in onSuccess handlePopupMenuSelection ESDAlbumAdapter Tidal", ex, true);
                            }
                        }
                    }, 0, 0);
                }
                return true;
            }
            else if (i_action.compareTo(activity.getString(StringResources.addToVeltabexPlaylist)) == 0)
            {
                // Same pattern for the LocalDatabase provider: a wrong type makes the cast throw
                // into the outer catch.
                final LocalDatabase qob = (LocalDatabase) b;
                if (qob != null) {
                    qob.getTracksOfAlbum(i_albums.get(i_position).getID(), new ResultCallback<MediaQueue.QueueItem>() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                            try {
                                qob.askToAddToPlaylist(activity, tracks);
                            } catch (Exception ex) {
                                ErrorReporter.showExceptionDialog(activity, "in onSuccess handlePopupMenuSelection ESDAlbumAdapter Veltabex", ex, true);
                            }
                        }
                    }, 0, 0);
                }

                return true;
            }
            else if (i_action.compareTo(activity.getString(StringResources.addToVeltabexFavorites)) == 0)
            {
                LocalDatabase qob = (LocalDatabase) b;
                if (qob != null)
                    qob.addAlbumToFavorites(i_albums.get(i_position).getID());
                return true;
            }
            else if (i_action.compareTo(activity.getString(StringResources.openArtist)) == 0)
            {
                // The provider type is checked, so with any other provider this entry does nothing
                // but still returns true; an empty or null artist ID shows an error dialog
                // instead.
                if (b instanceof LocalDatabase) {
                    LocalDatabase qob = (LocalDatabase) b;
                    String artistID = i_albums.get(i_position).getArtistID();
                    if (artistID != null && artistID.length() > 0)
                        HorizontalArtistAdapter.displayAlbumsOfArtist(artistID, i_albums.get(i_position).getArtist(), activity, qob, false, null, null);
                    else
                        ErrorReporter.showErrorDialog(activity, "Error looking up artist!");
                } else
                if (b instanceof TidalDatabase) {
                    TidalDatabase t = (TidalDatabase) b;
                    String artistID = i_albums.get(i_position).getArtistID();
                    if (artistID != null && artistID.length() > 0)
                        HorizontalArtistAdapter.displayAlbumsOfArtist(artistID, i_albums.get(i_position).getArtist(), activity, t, false, null, null);
                    else
                        ErrorReporter.showErrorDialog(activity, "Error looking up artist!");
                }
                return true;
            } else if (i_action.compareTo(activity.getString(StringResources.removeFromVeltabexFavorites)) == 0)
            {
                LocalDatabase qob = (LocalDatabase) b;
                if (qob != null) {

                    // removeFromFavorites takes three lists; only the album list is filled here.
                    ArrayList<ESDAlbum> localAlbums = new ArrayList<>();
                    localAlbums.add(i_albums.get(i_position));
                    qob.removeFromFavorites(new ArrayList<>(), localAlbums, new ArrayList<>());

                    // The album leaves the shared list right after the call; from a row's menu the
                    // listener is notifyDataSetChanged, which redraws the list.
                    i_albums.remove(i_position);

                    if (i_listener != null)
                        i_listener.onAction();
                }
                return true;
            }
            else if (i_action.compareTo(activity.getString(StringResources.removeFromTidalFavorites)) == 0)
            {
                TidalDatabase tidal = (TidalDatabase) b;
                if (tidal != null) {
                    // Here the favorites call takes only the album ID, and the row is removed from
                    // the shared list in the same way.
                    tidal.removeAlbumFromFavorites(i_albums.get(i_position).getID());
                    i_albums.remove(i_position);
                    if (i_listener != null)
                        i_listener.onAction();
                }
                return true;
            }
            else if (i_action.compareTo(activity.getString(StringResources.deleteFromDevice)) == 0)
            {
                // Deletion is offered only for a LibraryDatabase. The user's answer goes to
                // ConfirmDeleteCallback, which carries the list, position and listener needed to
                // remove the row afterwards.
                if (b instanceof LibraryDatabase) {
                    String question = activity.getString(StringResources.confirmDeleteAlbum, i_albums.get(i_position).getTitle());
                    ErrorReporter.askQuestionWithLinks(activity, question, activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel),

                            new ConfirmDeleteCallback(b, i_albums, i_position, activity, i_listener));
                }
                return true;
            }
        }
        catch (Exception ex)
        {
            Progress.appendErrorLog("Exception in handlePopupMenuSelection ESDAlbumAdapter " + ex);
        }
        return false;
    }

    /**
     * Builds the row's popup: four common entries, then provider-specific favorites and playlist
     * entries, then a delete entry when the album can be deleted from storage. i_isFavoritesView
     * swaps adding to favorites for removing from them. An out-of-range position shows nothing.
     */
    @SuppressLint("RestrictedApi")
    public static void showPopupMenu(final int position, final LibraryProvider b, final FragmentActivity activity, final List<ESDAlbum> i_albums, boolean i_isFavoritesView, final ActionListener i_listener, View menuButton)
    {
        if (position < 0 || position >= i_albums.size())
            return;
        PopupMenu popup = new PopupMenu(activity, menuButton);

        MenuItem item = popup.getMenu().add(activity.getString(StringResources.playNow));
        item.setIcon(DrawableIds.playIcon);

        item = popup.getMenu().add(activity.getString(StringResources.addToPlaylist));

        item.setIcon(DrawableIds.playlistIcon);

        item = popup.getMenu().add(activity.getString(StringResources.addToQueue));

        item.setIcon(DrawableIds.queueIcon);
        item = popup.getMenu().add(activity.getString(StringResources.shuffle));

        item.setIcon(DrawableIds.shuffleIcon);
        if (b instanceof TidalDatabase)
        {
            if (i_isFavoritesView)
            {
                item = popup.getMenu().add(activity.getString(StringResources.removeFromTidalFavorites));

                item.setIcon(DrawableIds.deleteIcon);
            }
            else
            {
                TidalDatabase d = (TidalDatabase) b;
                // For a TidalDatabase, the add-to-favorites entry appears only when the cached
                // favorite IDs are loaded and do not contain this album; with no cache, the entry
                // is hidden.
                if (d.getCachedFavoriteIds() != null && !d.getCachedFavoriteIds().ALBUM.contains(i_albums.get(position).getID())) {

                    item = popup.getMenu().add(activity.getString(StringResources.addToTidalFavorites));
                    item.setIcon(DrawableIds.favoriteIcon);
                }
                item = popup.getMenu().add(activity.getString(StringResources.addToTidalPlaylist));

                item.setIcon(DrawableIds.playlistIcon);
            }
        }
        else if (b instanceof LocalDatabase)
        {
            item = popup.getMenu().add(activity.getString(StringResources.addToVeltabexPlaylist));
            item.setIcon(DrawableIds.playlistIcon);

            if (i_isFavoritesView)
            {
                item = popup.getMenu().add(activity.getString(StringResources.removeFromVeltabexFavorites));
                item.setIcon(DrawableIds.deleteIcon);
            }
            else
            {
                item = popup.getMenu().add(activity.getString(StringResources.addToVeltabexFavorites));
                item.setIcon(DrawableIds.favoriteIcon);
            }
        }
        if (b instanceof LibraryDatabase)
        {
            ESDAlbum album = i_albums.get(position);
            if (album.isDeletableFromStorage()) {
                item = popup.getMenu().add(activity.getString(StringResources.deleteFromDevice));
                item.setIcon(DrawableIds.deleteIcon);
            }
        }

        // MenuPopupHelper shows the popup's own menu so that setForceShowIcon can display the
        // icons set above.
        MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popup.getMenu(), menuButton);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item)
            {
                // Uses the position captured when the menu opened, and the clicked item's title
                // selects the action.
                return AlbumListAdapter.handlePopupMenuSelection(activity, b, position, i_albums, item.getTitle().toString(), i_listener);
            }
        });
    }
    
    /**
     * Builds the fast-scroll index: the first position of each upper-cased first title letter, in
     * order of first appearance because LinkedHashMap keeps insertion order. Titles Abba, beta,
     * apple give A→0 and B→1, so sections is [A, B]; empty titles are skipped, and Locale.US keeps
     * upper-casing independent of the device language.
     */
    @Override
    protected void reloadData() {
        sectionPositions = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            String tempString = items.get(i).getTitle();
            if (tempString.length() > 0)
            {
                String alpha = tempString.substring(0, 1).toUpperCase(Locale.US);
                if (!sectionPositions.containsKey(alpha))
                    sectionPositions.put(alpha, i);
            }
        }
        Set<String> sectionLetters = sectionPositions.keySet();
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    /**
     * Starts the gathering chain at album 0 with empty batch and total lists on a new thread, so
     * the first getTracksOfAlbum call is made off the calling thread.
     */
    @Override
    void runAction(ResultCallback<MediaQueue.QueueItem> successCallback, ResultCallback<MediaQueue.QueueItem> failureCallback, Activity activity, LibraryProvider b, ArrayList<ESDAlbum> i_albums) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                gatherTracksOfAlbums(0, new ArrayList<MediaQueue.QueueItem>(),
                        new ArrayList<MediaQueue.QueueItem>(), successCallback, failureCallback, activity, b, i_albums);
            }

        };

        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Collects the cover, title and subtitle views as shared elements and stores their transition
     * names under the album's unique ID. The overlay is added, with its name kept in path, only
     * when it is visible; album is cleared and title is set to the adapter's transitionPrefix.
     */
    @Override
    protected void fillItemState(MediaMetadata i_sharedAlbumTransitionInfo, ArrayList<View> i_squareImages, int position, ImageLoadTask.AlbumViews cells) {
        i_squareImages.add(cells.coverImage);
        i_squareImages.add(cells.titleText);
        i_squareImages.add(cells.subtitleText);
        i_sharedAlbumTransitionInfo.title = transitionPrefix;
        i_sharedAlbumTransitionInfo.album = "";

        ArrayList<String> transitionNames = new ArrayList<>();
        transitionNames.add(cells.coverImage.getTransitionName());
        transitionNames.add(cells.titleText.getTransitionName());
        transitionNames.add(cells.subtitleText.getTransitionName());
        if (cells.overlayImage != null && cells.overlayImage.getVisibility() == View.VISIBLE) {
            i_squareImages.add(cells.overlayImage);
            i_sharedAlbumTransitionInfo.path = cells.overlayImage.getTransitionName();
        }
        i_sharedAlbumTransitionInfo.putEntry(items.get(position).getUniqueID(), transitionNames);
    }

    /**
     * Fills the artist and year for the row and wires the menu button; any exception is shown in a
     * dialog instead of breaking the bind.
     */
    @SuppressLint("NewApi")
    @Override
    public void onItemBound(final ItemViewHolder h, final int position) {

        try {
            ESDAlbum esdAlbum = items.get(position);

            ImageLoadTask.AlbumViews cells = h.views;

            // Check for preference showing year of album
            boolean showAlbumYear = preferences.getBoolean("ShowAlbumYear", false);
            cells.detailText.setVisibility(showAlbumYear? View.VISIBLE : View.GONE);
            cells.subtitleText.setText(esdAlbum.getArtist());
            int year = esdAlbum.getYear();
            // A year of zero or less counts as unknown and shows as blank. A year below 100 is
            // read as 19xx, so 85 becomes 1985, while 2003 is shown as is.
            if (year <= 0)
            {
                cells.detailText.setText("");
            }
            else
            {
                if (year < 100)
                    year += 1900;
                cells.detailText.setText(Integer.toString(year));
            }

            cells.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getBindingAdapterPosition is read at click time, so the menu acts on the
                    // row's current position even after earlier rows were removed. canDelete is
                    // passed as the favorites-view flag, and the listener redraws the whole list
                    // after a removal.
                    showPopupMenu(h.getBindingAdapterPosition(), database, activity, items, canDelete, new ActionListener() {
                        @Override
                        public void onAction() {
                            notifyDataSetChanged();
                        }
                    }, view);
                }
            });
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "onBindViewHolder ESDAlbumAdapter", ex, true);
        }
    }

    /**
     * Does nothing outside selection mode; otherwise it flips the position's membership and
     * redraws only that row. The boxed Integer makes remove(pos) remove by value, even if
     * selectedPositions is a list.
     */
    void toggleSelection(Integer pos) {
        if (selectionMode) {
            if (selectedPositions.contains(pos))
                selectedPositions.remove(pos);
            else
                selectedPositions.add(pos);

            notifyItemChanged(pos);
        }
    }
    @Override
    public void onItemClick(int position, View view) {
    }

    /**
     * Returns the artwork URL when the album has one, preferring the thumbnail, and reports
     * through isArtUrlSet[0] whether it found one. Otherwise it returns the title, artist and ID
     * joined, skipping null artist or ID. An album titled X by Y with ID 7 and no URLs gives XY7
     * and false.
     */
    @Override
    String computeTag(ImageLoadTask.AlbumViews albumViews, ESDAlbum esdAlbum, boolean[] isArtUrlSet) {
        String filterText = esdAlbum.getTitle();
        if (esdAlbum.getArtist() != null)
            filterText += esdAlbum.getArtist();
        if (esdAlbum.getID() != null)
            filterText += esdAlbum.getID();

        String artUrl = null;
        if (esdAlbum.getThumbnailArtURL() != null && esdAlbum.getThumbnailArtURL().length() > 0) {
            artUrl = esdAlbum.getThumbnailArtURL();
            isArtUrlSet[0] = true;
        }
        else if (esdAlbum.getArtURL() != null && esdAlbum.getArtURL().length() > 0) {
            artUrl = esdAlbum.getArtURL();
            isArtUrlSet[0] = true;
        }
        else
        {
            isArtUrlSet[0] = false;
        }

        if (artUrl != null)
            filterText = artUrl;
        return filterText;
    }

    @Override
    String getKey(ESDAlbum esdItem) {
        return esdItem.getUniqueID();
    }

    /**
     * Always opens a new detail fragment, with i_useExistingFragment false, and passes canDelete
     * as the fragment's deletable flag.
     */
    @Override
    void onItemOpened(MediaMetadata i_sharedAlbumTransitionInfo, ESDAlbum esdItem, ArrayList<View> i_squareImages, int position) {
        displayTracksOfAlbum(esdItem, activity, database, fillDetails, false, canDelete, i_squareImages, i_sharedAlbumTransitionInfo);
    }

    /**
     * Inflates the album row and looks up every sub-view once into an AlbumViews holder that later
     * binds read from. boundKey starts empty, and the year view's visibility follows ShowAlbumYear
     * from the start.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View itemView = inflater.inflate(LayoutIds2.albumItem, parent, false);
        ImageLoadTask.AlbumViews cell = new ImageLoadTask.AlbumViews();
        cell.titleText = (TextView) itemView.findViewById(ResourceIds.titleText);
        cell.subtitleText = (TextView) itemView.findViewById(ResourceIds.subtitleText);
        cell.detailText = (TextView) itemView.findViewById(ResourceIds.detailText);
        cell.coverImage = (ImageView) itemView.findViewById(ResourceIds.coverImage);
        cell.menuButton = (ImageView) itemView.findViewById(ResourceIds.menuButton);
        cell.rowRelative = (RelativeLayout) itemView.findViewById(ResourceIds.rowRelative);
        cell.countText = (TextView) itemView.findViewById(ResourceIds.countText);
        cell.badgeImage = (ImageView) itemView.findViewById(ResourceIds.badgeImage);
        cell.playButton = (ImageView) itemView.findViewById(ResourceIds.playButton);
        cell.boundKey = "";
        cell.rowLayout = (LinearLayout) itemView.findViewById(ResourceIds.rowLayout);
        cell.frameContainer = (FrameLayout) itemView.findViewById(ResourceIds.frameContainer);
        cell.overlayImage = (ImageView) itemView.findViewById(ResourceIds.overlayImage);

        // Check for preference showing year of album
        boolean showAlbumYear = preferences.getBoolean("ShowAlbumYear", false);
        cell.detailText.setVisibility(showAlbumYear? View.VISIBLE : View.GONE);

        ItemViewHolder itemViewHolder = new ItemViewHolder(itemView);
        itemViewHolder.views = cell;
        return itemViewHolder;
    }

    /**
     * Shows the overlay logo only when the audio quality is exactly HI_RES and ImageLoadTask has
     * the hi-res logo enabled. For an MQA album with animations on, the overlay is left as it is
     * here and bindViews shows the badge instead.
     */
    @Override
    void prepareViews(ESDAlbum esdAlbum, ImageLoadTask.AlbumViews cells, int position) {
        if (!esdAlbum.isMQA() || !AppConfig.animationsEnabled)
        {
            if (esdAlbum.getAudioQuality() != null && ImageLoadTask.isHiResLogoEnabled(activity) && esdAlbum.getAudioQuality().contentEquals("HI_RES"))
                cells.overlayImage.setVisibility(View.VISIBLE);
            else
                cells.overlayImage.setVisibility(View.GONE);
        }
    }

    /**
     * SimpleAlbumListAdapter rows get only the title. Other rows place the text block between the
     * cover frame and either the badge, for MQA with animations on, or the menu button. For such
     * MQA albums whose quality is HI_RES, ' (HiRes)' is added to the title.
     */
    @Override
    void bindViews(ImageLoadTask.AlbumViews cells, ESDAlbum esdAlbum) {
        String albumText = esdAlbum.getTitle();
        if (this instanceof SimpleAlbumListAdapter) {
            cells.titleText.setText(esdAlbum.getTitle());
        } else {
            if (cells.rowRelative != null)
            {
                RelativeLayout.LayoutParams relLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (esdAlbum.isMQA() && AppConfig.animationsEnabled)
                    relLayout.addRule(RelativeLayout.LEFT_OF, cells.badgeImage.getId());
                else
                    relLayout.addRule(RelativeLayout.LEFT_OF, cells.menuButton.getId());
                relLayout.addRule(RelativeLayout.RIGHT_OF, cells.frameContainer.getId());
                relLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                cells.rowRelative.setLayoutParams(relLayout);
            }

            // hide or show MQA logo
            if (esdAlbum.isMQA() && AppConfig.animationsEnabled) {
                cells.badgeImage.setVisibility(View.VISIBLE);
                if (esdAlbum.getAudioQuality() != null && esdAlbum.getAudioQuality().contentEquals("HI_RES"))
                    albumText += " (HiRes)";
            } else
                cells.badgeImage.setVisibility(View.INVISIBLE);

            cells.titleText.setText(albumText);
        }
    }

    /**
     * Hands the album, its ID and title, the provider, the placeholder and the row height to the
     * task for album artwork lookup; always returns true.
     */
    @Override
    boolean loadArtwork(ImageLoadTask mt, ImageLoadTask.AlbumViews cells, ESDAlbum esdAlbum, String filterText, String isArtUrlSet) {
        mt.setupForAlbum(cells, esdAlbum, esdAlbum.getID(), esdAlbum.getTitle(), activity, isArtUrlSet, database, placeholder, itemHeight);
        return true;
    }

    /**
     * Passes the computeTag result in two argument slots together with the art URL, placeholder
     * and row height.
     */
    @Override
    void loadArtworkNow(ImageLoadTask mt, ImageLoadTask.AlbumViews cells, ESDAlbum esdAlbum, String artUrl, String filterText) {
        mt.setupCellWithUrl(cells, filterText, artUrl, activity, filterText, placeholder, itemHeight);
    }
}
