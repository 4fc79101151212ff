/*
 * Backs a list of artists: it builds a first-letter section index, binds each row's title and
 * artwork, and opens a popup of queue, playlist, play, shuffle and favorite actions for a row.
 * Queueing goes through chained LibraryProvider callbacks. gatherTracksOfArtists asks for one
 * artist's albums, ArtistTracksGatherer runs gatherTracksOfAlbums over them, and
 * ArtistStepCallback moves on to the next artist. Every step appends to one shared track list
 * until success receives it. The flag sortIgnoringThe is read by both reloadData and bindViews, so
 * section letters and shown names move a leading "The " the same way. Playback actions go through
 * the static AppUtils.playbackBinder and do nothing when it is null.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Adapter that lists artists
 */
public class ArtistListAdapter extends BaseListAdapter<ESDArtist> {

    /**
     * Passed as the include-all flag when this adapter requests an artist's albums for queueing,
     * for the playlist, for artwork and when opening an artist; gatherTracksOfArtists passes false
     * in that place instead.
     */
    protected boolean includeAllAlbums;
    /**
     * Only forwarded to ArtistBrowserFragment.displayAlbumsOfArtist when an artist is opened.
     */
    protected boolean showThumbnails;
    /**
     * When true, a name whose upper-cased form starts with "THE " is shown and indexed as the rest
     * of the name plus ", The".
     */
    protected boolean sortIgnoringThe;

    /**
     * Only the three flags are stored here; everything else, including fragment and
     * placeHolderFileName, is handed to BaseListAdapter.
     */
    public ArtistListAdapter(AppCompatActivity activity_, ArrayList<ESDArtist> items_, LibraryProvider db_, boolean includeAllAlbums_, boolean autoLoad, int itemHeight_, boolean showThumbnails_, boolean canDelete_, ArtistBrowserFragment fragment, boolean sortIgnoringThe, String placeHolderFileName) {
        super(activity_, items_, db_, autoLoad, itemHeight_, canDelete_, fragment, placeHolderFileName);

        includeAllAlbums = includeAllAlbums_;
        showThumbnails = showThumbnails_;
        this.sortIgnoringThe = sortIgnoringThe;
    }


    /**
     * Appends the tracks of the album at index, then of each later album, into tracks, one request
     * at a time. The next album is requested only from inside the previous album's callback, so
     * tracks end up in album order. An index outside the list ends the chain and hands the
     * accumulated list to callback; an empty album list does so at once. Example with albums A and
     * B: index 0 adds A's tracks, index 1 adds B's, and index 2 calls callback with A's tracks
     * followed by B's.
     */
    static void gatherTracksOfAlbums(int index, ArrayList<MediaQueue.QueueItem> tracks, Activity activity, LibraryProvider db, List<ESDAlbum> artists, ResultCallback<MediaQueue.QueueItem> callback) {

        if (index < 0 || index >= artists.size()) {
            // end
            callback.onResult(tracks);
            return;
        }

        db.getTracksOfAlbum(artists.get(index).getID(), new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> newTracks) {
                try {

                    tracks.addAll(newTracks);

                    // And gather tracks of next album
                    gatherTracksOfAlbums(index+1, tracks, activity, db, artists, callback);
                } catch (Exception ex) {
                    // An exception while appending, or thrown by a later step of the chain, is
                    // shown in a dialog; the chain stops there and callback is not reached from
                    // this path.
                    ErrorReporter.showExceptionDialog(activity, "in onSuccess gatherTracksOfAlbums", ex, true);
                }

            }
        }, 0, 0);

    }

    /**
     * Walks artists from index upward. For each artist it requests the albums with an
     * ArtistTracksGatherer as callback; that gatherer collects their tracks and, through
     * ArtistStepCallback, calls back here with index + 1. When index leaves the list, success
     * receives tracks with every gathered track in artist order, then album order. extraList and
     * failure are only handed along to each ArtistTracksGatherer.
     */
    static void gatherTracksOfArtists(int index, ArrayList<MediaQueue.QueueItem> tracks, ArrayList<MediaQueue.QueueItem> extraList, ResultCallback<MediaQueue.QueueItem> success, ResultCallback<MediaQueue.QueueItem> failure, Activity activity, LibraryProvider db, List<ESDArtist> artists) {

        if (index < 0 || index >= artists.size()) {
            // end
            success.onResult(tracks);
            return;
        }

        // The call passes false for the flag that the adapter's other album requests fill from
        // includeAllAlbums.
        db.getAlbumsOfArtist(artists.get(index).getID(), new ArtistTracksGatherer(tracks, activity, db, index, extraList, success, failure, artists), AlbumBrowserFragment.calcColumnWidth(activity),false, "", 0);
    }

    /**
     * Builds the alphabetical section index of the artists
     */
    @Override
    protected void reloadData() {

        // Maps each section letter to the position of the first artist whose adjusted name starts
        // with it; LinkedHashMap keeps letters in first-appearance order, which becomes the order
        // of sections. Example with sortIgnoringThe set and items ABBA, The Beatles, Bjork: A maps
        // to 0; The Beatles counts as "Beatles, The", so B maps to 1; Bjork adds nothing.
        sectionPositions = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            String name = items.get(i).getName();
            // Empty names get no section letter and leave no entry.
            if (name.length() > 0) {
                // Same rewrite as bindViews, so the section letter matches the text shown in the
                // row.
                if (sortIgnoringThe && name.toUpperCase().startsWith("THE "))
                    name = name.substring(4) + ", The";
                // Only the first character counts, upper-cased with Locale.US, so "a" and "A"
                // share one section.
                String letter = name.substring(0, 1).toUpperCase(Locale.US);
                if (!sectionPositions.containsKey(letter))
                    sectionPositions.put(letter, i);
            }
        }

        // sections holds the letters in the map's order; its length equals the number of distinct
        // letters.
        final Set<String> sectionSet = sectionPositions.keySet();
        ArrayList<String> sectionList = new ArrayList<>(sectionSet);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    /**
     * Gather the audio tracks that need to be added to the playback queue
     */
    @Override
    void runAction(final ResultCallback<MediaQueue.QueueItem> success, final ResultCallback<MediaQueue.QueueItem> failure, final Activity activity, final LibraryProvider database, final ArrayList<ESDArtist> list) {

        // Starts the chained gathering on a new thread so the caller returns at once. success is
        // called on that thread when list is empty, otherwise from within the provider's last
        // album callback.
        new Thread(new Runnable() {
            public void run() {

                // Both lists start empty; every artist's tracks are appended to the first one.
                gatherTracksOfArtists(0, new ArrayList<>(), new ArrayList<>(), success, failure, activity, database, list);

            }
        }).start();

    }

    /**
     * Collects the row's views for a shared-element transition and records their transition names
     * in md. The title's name goes into md.album, and each cover view is paired with the cover key
     * at the same index. The first cover is always added to transitionViews; covers two to five
     * are added only when not null and VISIBLE. A cover gets a key entry only when coverKeys has
     * an element at its index. With two keys and three visible covers, the third cover is added as
     * a view but gets no entry.
     */
    @Override
    protected void fillItemState(MediaMetadata md, ArrayList<View> transitionViews, int position, ImageLoadTask.AlbumViews views) {
        // Now from the current view, find all the dependencies
        {
            transitionViews.add(views.titleText);
            md.album = views.titleText.getTransitionName();

            transitionViews.add(views.coverImage);
            if (views.coverKeys != null && views.coverKeys.size() > 0) {
                ArrayList<String> list = new ArrayList<>();
                list.add(views.coverImage.getTransitionName());
                md.putEntry(views.coverKeys.get(0), list);
            }

            if (views.cover2Image != null && views.cover2Image.getVisibility() == View.VISIBLE) {
                transitionViews.add(views.cover2Image);
                if (views.coverKeys != null && views.coverKeys.size() > 1) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(views.cover2Image.getTransitionName());
                    md.putEntry(views.coverKeys.get(1), list);
                }
            }

            if (views.cover3Image != null && views.cover3Image.getVisibility() == View.VISIBLE) {
                transitionViews.add(views.cover3Image);
                if (views.coverKeys != null && views.coverKeys.size() > 2) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(views.cover3Image.getTransitionName());
                    md.putEntry(views.coverKeys.get(2), list);
                }
            }

            if (views.cover4Image != null && views.cover4Image.getVisibility() == View.VISIBLE) {
                transitionViews.add(views.cover4Image);
                if (views.coverKeys != null && views.coverKeys.size() > 3) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(views.cover4Image.getTransitionName());
                    md.putEntry(views.coverKeys.get(3), list);
                }
            }

            if (views.cover5Image != null && views.cover5Image.getVisibility() == View.VISIBLE) {
                transitionViews.add(views.cover5Image);
                if (views.coverKeys != null && views.coverKeys.size() > 4) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(views.cover5Image.getTransitionName());
                    md.putEntry(views.coverKeys.get(4), list);
                }
            }

        }
    }

    /**
     * Builds a popup for the artist at position with four fixed actions, plus at most one favorite
     * action chosen by provider type and canDelete; a provider that is neither TidalDatabase nor
     * LocalDatabase gets none. Clicks are matched back by comparing each item's title with the
     * same string resources, so these titles must stay distinct.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onItemClick(final int position, View view) {
        final PopupMenu popup = new PopupMenu(activity, view);

        MenuItem addToQueueItem = popup.getMenu().add(activity.getString(StringResources.addToQueue));
        addToQueueItem.setIcon(DrawableIds.iconQueueAdd);

        MenuItem queueItem = popup.getMenu().add(activity.getString(StringResources.addToPlaylist));
        queueItem.setIcon(DrawableIds.iconQueueAdd);

        MenuItem playItem = popup.getMenu().add(activity.getString(StringResources.play));
        playItem.setIcon(DrawableIds.iconPlay);

        MenuItem shuffleItem = popup.getMenu().add(activity.getString(StringResources.shuffle));
        shuffleItem.setIcon(DrawableIds.iconShuffle);

        // Favorite actions depend on the source. On Tidal, "add" is offered only when the artist
        // is not already a favorite. On Veltabex, "add" is always offered when not deleting.
        if (database instanceof TidalDatabase) {
            if (canDelete) {
                MenuItem delItem = popup.getMenu().add(activity.getString(StringResources.removeFromTidalFavorites));
                delItem.setIcon(DrawableIds.iconRemove);
            } else if (!((TidalDatabase)database).getCachedFavoriteIds().ARTIST.contains(items.get(position).getID())) {
                MenuItem addItem = popup.getMenu().add(activity.getString(StringResources.addToTidalFavorites));
                addItem.setIcon(DrawableIds.iconAdd);
            }

        }
        else if (database instanceof LocalDatabase) {
            if (canDelete) {
                MenuItem delItem = popup.getMenu().add(activity.getString(StringResources.removeFromVeltabexFavorites));
                delItem.setIcon(DrawableIds.iconRemove);
            } else {
                MenuItem addItem = popup.getMenu().add(activity.getString(StringResources.addToVeltabexFavorites));
                addItem.setIcon(DrawableIds.iconAdd);
            }

        }

        // Show the popup with its icons
        MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popup.getMenu(), view);
        // setForceShowIcon makes the icons set above appear, and the menu is shown through this
        // helper rather than through popup.show().
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

        // Set a listener so we are notified if a menu item is clicked
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                try {
                    // compareTo(...) == 0 is exact, case-sensitive string equality.
                    final String menuName = menuItem.getTitle().toString();

                    if (menuName.compareTo(activity.getString(StringResources.addToQueue)) == 0) {
                        addArtistAlbumsToQueue(position);
                    } else if (menuName.compareTo(activity.getString(StringResources.addToPlaylist)) == 0) {
                        // Add tracks to playlist
                        addArtistTracksToPlaylist(position);
                    } else if (menuName.compareTo(activity.getString(StringResources.play)) == 0) {
                        MediaPlaybackService.LocalBinder playbackBinder = AppUtils.playbackBinder;
                        if (playbackBinder != null) {
                            // Play clears the queue, requests the artist's albums for queueing,
                            // and starts playback from position 0.
                            playbackBinder.clearAndSaveQueue(false);
                            addArtistAlbumsToQueue(position);
                            AppUtils.playbackBinder.playAtPosition(0);
                            AppUtils.playbackBinder.startPlayback();
                        }
                    } else if (menuName.compareTo(activity.getString(StringResources.shuffle)) == 0) {
                        MediaPlaybackService.LocalBinder playbackBinder = AppUtils.playbackBinder;
                        if (playbackBinder != null) {
                            playbackBinder.clearAndSaveQueue(false);
                            addArtistAlbumsToQueue(position);
                            // Shuffle turns on queue shuffling and then advances with
                            // playNextTrack instead of playing position 0.
                            AppUtils.playbackBinder.setQueueShuffle(true);
                            AppUtils.playbackBinder.playNextTrack();
                            AppUtils.playbackBinder.startPlayback();
                        }
                    } else if (menuName.compareTo(activity.getString(StringResources.removeFromTidalFavorites)) == 0) {
                        if (database instanceof TidalDatabase) {
                            ((TidalDatabase) database).removeArtistFromFavorites(items.get(position).getID());
                            // The row is dropped from items and the whole list is redrawn;
                            // position must still point at the same artist when the click arrives.
                            items.remove(position);
                            ArtistListAdapter.this.notifyDataSetChanged();
                        }
                    } else if (menuName.compareTo(activity.getString(StringResources.addToTidalFavorites)) == 0){
                        if (database instanceof TidalDatabase) {
                            ((TidalDatabase) database).addArtistToFavorites(items.get(position).getID());
                        }
                    } else if (menuName.compareTo(activity.getString(StringResources.removeFromVeltabexFavorites)) == 0) {
                        if (database instanceof LocalDatabase) {
                            LocalDatabase qm = LocalDatabase.getInstance(activity);
                            if (qm != null) {
                                ArrayList<ESDArtist> list = new ArrayList<>();
                                list.add(items.get(position));
                                // Only the first list holds the artist; the other two lists are
                                // passed empty.
                                qm.removeFromFavorites(list, new ArrayList<>(), new ArrayList<>());
                                items.remove(position);
                                ArtistListAdapter.this.notifyDataSetChanged();
                            }
                        }
                    } else if (menuName.compareTo(activity.getString(StringResources.addToVeltabexFavorites)) == 0){
                        if (database instanceof LocalDatabase) {
                            LocalDatabase qm = LocalDatabase.getInstance(activity);
                            if (qm != null) {
                                // Adding a favorite leaves items and the shown list unchanged.
                                qm.addArtistToFavorites(items.get(position).getID());
                            }
                        }
                    }

                } catch (Exception e1) {
                    // Any exception is only written to the error log; the click still counts as
                    // handled.
                    Progress.appendErrorLog("Exception in showPopUpMenu ESDArtistAdapter "+e1.toString());
                }
                // Returning true marks every click as consumed, including a title that matches no
                // branch.
                return true;
            }
        });

    }

    /**
     * Add artist albums as tracks to playlist
     */
    void addArtistTracksToPlaylist(final int position) {
        // Requests the artist's albums, gathers their tracks in album order with
        // gatherTracksOfAlbums, and asks the user to add the full list to a playlist. Nothing
        // happens when AppUtils.playbackBinder is null, and the final prompt is skipped when
        // ScreenSlidePagerActivity.m_activity is null.
        database.getAlbumsOfArtist(items.get(position).getID(), new ResultCallback<ESDAlbum>() {
            @Override
            public void onResult(ArrayList<ESDAlbum> albums) {
                try {
                    if (AppUtils.playbackBinder != null) {
                        final ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();
                        gatherTracksOfAlbums(0, tracks, activity, database, albums, new ResultCallback<MediaQueue.QueueItem>() {
                            @Override
                            public void onResult(ArrayList<MediaQueue.QueueItem> allTracks) {
                                ScreenSlidePagerActivity m_activity = ScreenSlidePagerActivity.m_activity;
                                if (m_activity != null)
                                    PlayListStorage.askToAddToPlayList(activity, allTracks, m_activity.getPlaybackService(), false);
                            }
                        });
                    }

                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(activity, "in onSuccess showPopUpMenu ESDAlbumAdapter", ex, true);
                }

            }
        }, AlbumBrowserFragment.calcColumnWidth(activity),includeAllAlbums, "", 0);
    }

    /**
     * Produces the cache key for a row's artwork and reports in oURLValid[0] whether an artwork
     * URL exists. The key starts as the shown title plus the ID. A non-empty thumbnail URL
     * replaces it completely, or else a non-empty full art URL does. The title is read from the
     * view, so bindViews must already have set it. Example: title Adele, ID 42 and no URLs give
     * "Adele42" with false; with a thumbnail URL, the key is that URL and the flag is true.
     */
    @Override
    String computeTag(ImageLoadTask.AlbumViews views, ESDArtist artist, boolean[] oURLValid) {
        // Check which URL we can cache
        String key = views.titleText.getText().toString();

        if (artist.getID() != null) {
            key += artist.getID();
        }

        String url;
        if (artist.getThumbnailArtURL() != null && artist.getThumbnailArtURL().length() > 0) {
            url = artist.getThumbnailArtURL();
            key = url;
            oURLValid[0] = true;
        } else if (artist.getArtURL() != null && artist.getArtURL().length() > 0) {
            url = artist.getArtURL();
            key = url;
            oURLValid[0] = true;
        }
        else
            oURLValid[0] = false;

        return key;
    }

    /**
     * Row identity comes from getUniqueID, not from getID, which is used for library requests.
     */
    @Override
    String getKey(ESDArtist albumData) {
        return albumData.getUniqueID();
    }

    /**
     * host must be an ArtistBrowserFragment, or the cast throws ClassCastException.
     */
    @Override
    void onItemOpened( MediaMetadata md, ESDArtist artist, ArrayList<View> transitionViews, int position) {
        // Find all the dependencies
        ArtistBrowserFragment.displayAlbumsOfArtist(artist.getID(), artist.getName(), activity, database, showThumbnails, autoLoad, canDelete, includeAllAlbums, (ArtistBrowserFragment) host, transitionViews, md);
    }

    /**
     * Inflates the artist row and keeps its child views in an AlbumViews holder. boundKey starts
     * empty and coverKeys starts as an empty list, so fillItemState adds no cover key entries
     * until keys are put into that list.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(LayoutIds2.artistItem, parent, false);

        ImageLoadTask.AlbumViews views2 = new ImageLoadTask.AlbumViews();
        views2.coverImage = (ImageView) view.findViewById(ResourceIds.coverImage);
        views2.playButton = (ImageView) view.findViewById(ResourceIds.playButton);
        views2.titleText = (TextView) view.findViewById(ResourceIds.titleText);
        views2.menuButton = (ImageView) view.findViewById(ResourceIds.menuButton);
        views2.boundKey = "";
        views2.coverKeys = new ArrayList<>();

        ItemViewHolder evh = new ItemViewHolder(view);
        evh.views = views2;
        return evh;
    }

    /**
     * Add artist albums to queue
     */
    void addArtistAlbumsToQueue(final int position) {
        // Requests the artist's albums, then asks for every album's tracks without waiting between
        // requests. Each album's tracks are appended to the playback queue when its own callback
        // arrives, so queue order follows arrival order, unlike the chained gatherTracksOfAlbums.
        database.getAlbumsOfArtist(items.get(position).getID(), new ResultCallback<ESDAlbum>() {
            @Override
            public void onResult(ArrayList<ESDAlbum> albums) {
                try {
                    if (AppUtils.playbackBinder != null) {
                        for (int iI = 0; iI < albums.size(); iI++) {
                            database.getTracksOfAlbum(albums.get(iI).getID(), new ResultCallback<MediaQueue.QueueItem>() {
                                @Override
                                public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                                    try {
                                        // Binder and playlist are checked again inside each
                                        // callback, since it runs after the outer check.
                                        if (AppUtils.playbackBinder != null && AppUtils.playbackBinder.getPlaylist() != null)
                                            AppUtils.playbackBinder.getPlaylist().addTracksToQueue(AppUtils.playbackBinder.serviceRef.get(), tracks, false, false);
                                    } catch (Exception e) {
                                        // Failures while queueing an album are ignored
                                    }
                                }
                            }, 0, 0);
                        }
                    }
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(activity, "in onSuccess showPopUpMenu ESDAlbumAdapter", ex, true);
                }

            }
        }, AlbumBrowserFragment.calcColumnWidth(activity),includeAllAlbums, "", 0);
    }

    @Override
    void bindViews(ImageLoadTask.AlbumViews views, ESDArtist album) {
        // Shows the name with a leading "THE " in any case moved to the end, as reloadData indexes
        // it, so The Beatles becomes "Beatles, The"; substring(4) drops the prefix together with
        // its space.
        if (sortIgnoringThe && album.getName().toUpperCase().startsWith("THE ")) {
            String name = album.getName().substring(4) + ", The";
            views.titleText.setText(name);
        }
        else
            views.titleText.setText(album.getName());
    }

    @Override
    boolean loadArtwork(ImageLoadTask task, ImageLoadTask.AlbumViews views, ESDArtist artist, String placeHolderFileName, String columnString) {

        // Widths of 10 or less leave the task's image height unchanged; otherwise the height is
        // set to textWidth.
        if (textWidth > 10)
            task.setImageHeight(textWidth);

        // The final argument is false only for ArtistGridAdapter and its subclasses; the method
        // always returns true.
        task.setupForArtist(views, artist.getID(), placeHolderFileName, activity, columnString, database, placeholder, includeAllAlbums, itemHeight, !(this instanceof ArtistGridAdapter));
        return true;
    }

    @Override
    void loadArtworkNow(ImageLoadTask task, ImageLoadTask.AlbumViews views, ESDArtist artist, String placeHolderFileName, String columnString) {
        if (textWidth > 10)
            task.setImageHeight(textWidth);

        // Sets up the cell directly from a URL instead of by artist ID: the thumbnail URL when
        // non-empty, else the full art URL, which may itself be null or empty.
        String url = artist.getThumbnailArtURL();
        if (url == null || url.isEmpty())
            url = artist.getArtURL();
        task.setupCellWithUrl(views, url, placeHolderFileName,activity, columnString, placeholder, itemHeight);
    }

}
