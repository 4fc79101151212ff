/*
 * Lists composers in a sectioned grid and turns row actions into library queries and playback
 * commands. Rows are bound with a display name that can move a leading "The" to the end, which is
 * the same rule reloadData uses to build first-letter sections. Artwork cache keys come from
 * computeTag. A row's pop-up menu hands the chosen action to ComposerMenuListener, which queues,
 * plays or shuffles the composer's tracks, offers them for a playlist, or opens an album list
 * through ComposerAlbumsCallback. Bulk actions walk artists, then their albums, then their tracks
 * through chained asynchronous callbacks that all append to one shared list.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import androidx.fragment.app.FragmentActivity;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Adapter that lists composers.
 */
public class ComposerAdapter extends BaseListAdapter<ESDArtist>
{
	public ComposerAdapter(FragmentActivity activity,
                              ArrayList<ESDArtist> composers,
                              LibraryProvider db,
                              int textWidth,
                              boolean loadAtInit,
                              String ident,
                              PlaylistBrowser<ESDArtist> browserFragment)
	{
	    // The activity must be an AppCompatActivity; any other FragmentActivity makes this cast
	    // throw a ClassCastException.
	    super(   (AppCompatActivity) activity,
                composers,
                db,
                false,
                textWidth,
                loadAtInit,
                browserFragment,
                ident);
    }

    /**
     * Passed to the composer artwork setup in loadArtwork. It is not assigned in this class, so it
     * keeps Java's default of false until set.
     */
    protected boolean showCovers;
    /**
     * When true, a leading "THE " in any case moves to the end as ", The", both for section
     * letters in reloadData and for row titles in bindViews.
     */
    protected boolean ignoreArticles;
    /**
     * Fetches all tracks of the composer at position and, once they arrive, offers them to the
     * user for adding to a playlist. Nothing is shown when no playback binder is bound.
     */
    final void showComposerMenu(final int position)
    {
        database.getTracksOfComposer(items.get(position).getID(), new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> results)
            {
                try {
                    if (AppUtils.playbackBinder != null) {
                        PlayListStorage.askToAddToPlayList(activity, results, ScreenSlidePagerActivity.m_activity.getPlaybackService(), false);
                    }
                } catch (Exception e)
                {
                    ErrorReporter.showExceptionDialog(activity, "in onSuccess showPopUpMenu ESDAlbumAdapter", e, true);
                }
            }
        });
    }

    /**
     * Appends each album's tracks to the shared list in album order. The next album is requested
     * only from inside the previous result's callback. Past the last album, next runs.
     */
    static void gatherAlbumTracks(final int position, final ArrayList<MediaQueue.QueueItem> tracks, final Activity activity, final LibraryProvider database, final List<ESDAlbum> albums, final Runnable next)
    {
        // A negative or past-the-end index ends the chain, so an empty album list runs next at
        // once. When next is null the walk just stops.
        if (position<0 || position>=albums.size())
        {
            if (next != null)
                next.run();
            return;
        }

        database.getTracksOfAlbum(albums.get(position).getID(), new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> results) {
                try {
                    // Tracks are appended before the recursive call, so the shared list keeps
                    // album order even though each request finishes asynchronously. If this block
                    // throws, the error dialog is shown and next is never run.
                    tracks.addAll(results);
                    gatherAlbumTracks(position+1, tracks, activity, database, albums, next);
                }
                catch (Exception e)
                {
                    ErrorReporter.showExceptionDialog(activity, "in onSuccess gatherTracksOfAlbums", e, true);
                }
            }
        }, 0, 0);
    }
    /**
     * Walks the artists one at a time: for each one it requests the albums, then gathers their
     * tracks through gatherAlbumTracks, whose finishing Runnable moves on to the next artist. For
     * example, with two artists holding two albums and one album, three track requests run in turn
     * and completion receives one list with all their tracks in that order.
     */
    static void gatherArtistTracks(final int position, final ArrayList<MediaQueue.QueueItem> tracks,
                                   final ResultCallback<MediaQueue.QueueItem> completion,
                                   final Activity activity,
                                   final LibraryProvider database,
                                   final List<ESDArtist> artists)
    {
        if (position<0 || position>=artists.size())
        {
            // Reached once, after the last artist, with the shared list. With no artists the list
            // is empty.
            completion.onResult(tracks);
            return;
        }

        database.getAlbumsOfArtist(artists.get(position).getID(), new ResultCallback<ESDAlbum>() {
            @Override
            public void onResult(final ArrayList<ESDAlbum> albums) {
                try {
                    gatherAlbumTracks(0, tracks, activity, database, albums, new Runnable() {
                        public void run() {
                            gatherArtistTracks(position+1, tracks, completion, activity, database, artists);
                        }
                    });
                }
                catch (Exception e)
                {
                    ErrorReporter.showExceptionDialog(activity, "in onSuccess gatherTracksOfArtists ESDComposer", e, true);
                }
            }
        }, AlbumBrowserFragment.calcColumnWidth(activity),
                false, "", 0);

    }
    /**
     * Fetches the composer's tracks and appends them to the playback queue when they arrive. With
     * no playback binder the result is dropped.
     */
    final void queueComposerTracks(int position) {
        database.getTracksOfComposer(items.get(position).getID(), new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> results)
            {
                try {
                    if (AppUtils.playbackBinder != null)
                        AppUtils.playbackBinder.getPlaylist().addTracksToQueue(AppUtils.playbackBinder.serviceRef.get(), results, false, false);
                } catch (Exception e)
                {
                    ErrorReporter.showExceptionDialog(activity, "in onSuccess showPopUpMenu ESDAlbumAdapter", e, true);
                }
            }
        });
    }

    @Override
    protected void reloadData()
    {
        // Rebuilt from scratch. LinkedHashMap keeps insertion order, so sections appear in the
        // order their first item occurs in items, and each letter maps to the index of that first
        // item.
        sectionPositions = new LinkedHashMap<String, Integer>();
        for (int i=0; i<items.size(); i++)
        {
            ESDArtist composer = items.get(i);
            String composerName = composer.getName();
            // Empty names get no section, and they could not be cut by substring below.
            if (composerName.length() > 0)
            {
                // Example: with ignoreArticles on, "The Sixteen" is treated as "Sixteen, The" and
                // falls under S, which matches the title shown by bindViews.
                if (ignoreArticles && composerName.toUpperCase().startsWith("THE "))
                    composerName = composerName.substring(4) + ", The";

                // Locale.US keeps the letter the same whatever the device locale is.
                String firstLetter = composerName.substring(0, 1).toUpperCase(Locale.US);
                // Only the first item for each letter is recorded. For the items Albinoni, Bach
                // and Beethoven the map becomes A→0 and B→1.
                if (!sectionPositions.containsKey(firstLetter))
                {
                    sectionPositions.put(firstLetter, i);
                }
            }
        }
        Set<String> sectionSet = sectionPositions.keySet();
        List<String> sectionList = new ArrayList<String>(sectionSet);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    @Override
    protected void onPreBind() {}

    /**
     * Gathers the tracks of every composer in items on a new thread and delivers the full list to
     * callback, passed as gatherArtistTracks' completion.
     */
    @Override
    void runAction(final ResultCallback<MediaQueue.QueueItem> callback, final ResultCallback<MediaQueue.QueueItem> completion, final Activity activity, final LibraryProvider database, final ArrayList<ESDArtist> items)
    {
        Thread t = new Thread(new Runnable() {
            public void run() {
                gatherArtistTracks(0, new ArrayList<MediaQueue.QueueItem>(), callback, activity, database, items);
            }
        });

        t.start();
    }

    @Override
    protected void fillItemState(MediaMetadata metadata, ArrayList<View> transitionViews, int position, final ImageLoadTask.AlbumViews vh)
    {
        // set transition views
        transitionViews.add(vh.titleText);
        // metadata.album carries the title view's transition name so the opened screen can match
        // its shared element.
        metadata.album = vh.titleText.getTransitionName();

        transitionViews.add(vh.coverImage);
        // Each cover with a key maps that key to a one-element list holding its view's transition
        // name.
        if (vh.coverKeys != null && vh.coverKeys.size()>0) {
            ArrayList<String> cids = new ArrayList<String>();
            cids.add(vh.coverImage.getTransitionName());
            metadata.putEntry(vh.coverKeys.get(0), cids);
        }

        if (vh.cover2Image != null && vh.cover2Image.getVisibility()==View.VISIBLE) {
            transitionViews.add(vh.cover2Image);
            if (vh.coverKeys != null && vh.coverKeys.size()>1) {
                ArrayList<String> cids = new ArrayList<String>();
                cids.add(vh.cover2Image.getTransitionName());
                metadata.putEntry(vh.coverKeys.get(1), cids);
            }
        }

        if (vh.cover3Image != null && vh.cover3Image.getVisibility()==View.VISIBLE) {
            transitionViews.add(vh.cover3Image);
            if (vh.coverKeys != null && vh.coverKeys.size()>1) {
                ArrayList<String> cids = new ArrayList<String>();
                cids.add(vh.cover3Image.getTransitionName());
                metadata.putEntry(vh.coverKeys.get(2), cids);
            }
        }

        if (vh.cover4Image != null && vh.cover4Image.getVisibility()==View.VISIBLE) {
            transitionViews.add(vh.cover4Image);
            if (vh.coverKeys != null && vh.coverKeys.size()>1) {
                ArrayList<String> cids = new ArrayList<String>();
                cids.add(vh.cover4Image.getTransitionName());
                metadata.putEntry(vh.coverKeys.get(3), cids);
            }
        }

        if (vh.cover5Image != null && vh.cover5Image.getVisibility()==View.VISIBLE) {
            transitionViews.add(vh.cover5Image);
            if (vh.coverKeys != null && vh.coverKeys.size()>1) {
                ArrayList<String> cids = new ArrayList<String>();
                cids.add(vh.cover5Image.getTransitionName());
                metadata.putEntry(vh.coverKeys.get(4), cids);
            }
        }

        // The filled metadata is handed to host as the transition target.
        host.setTarget(metadata);
    }

    /**
     * Displays the pop-up menu for a composer.
     *
     * @param position the last known clicked position
     * @param view     the clicked child view
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void onItemClick(final int position, View view) {
        // The menu items are told apart later only by their title text, so ComposerMenuListener
        // compares against the same string resources used here.
        PopupMenu popup = new PopupMenu(activity, view);

        popup.getMenu().add(activity.getString(StringResources.addToQueue)).setIcon(DrawableIds.queueIcon);
        popup.getMenu().add(activity.getString(StringResources.addToPlaylist)).setIcon(DrawableIds.playlistIcon);
        popup.getMenu().add(activity.getString(StringResources.play)).setIcon(DrawableIds.playIcon);
        popup.getMenu().add(activity.getString(StringResources.autoPlay)).setIcon(DrawableIds.autoPlayIcon);
        popup.getMenu().add(activity.getString(StringResources.showAlbums)).setIcon(DrawableIds.albumsIcon);
        // Showing the menu through MenuPopupHelper with setForceShowIcon makes the icons appear
        // next to the titles. These are restricted AppCompat classes, which is why the lint check
        // is suppressed.
        MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder)popup.getMenu(), view);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
        // The listener keeps position, so the chosen action applies to the row that was clicked.
        popup.setOnMenuItemClickListener(new ComposerMenuListener(this, position));
    }

    /**
     * Maps a chosen menu title to its action for one row. Exceptions from any action are logged,
     * and the click is still reported as handled because the method returns true.
     */
    class ComposerMenuListener implements PopupMenu.OnMenuItemClickListener
    {
        final ComposerAdapter adapter;
        final int position;
        ComposerMenuListener(ComposerAdapter _adapter, int _position)
        {
            adapter = _adapter;
            position = _position;
        }
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            try
            {
                String title = item.getTitle().toString();
                // Titles are compared as exact strings against the same resources the menu was
                // built from, so the menu and this match stay consistent.
                if (title.compareTo(adapter.activity.getString(StringResources.addToQueue)) == 0) {
                    queueComposerTracks(position);
                } else if (title.compareTo(adapter.activity.getString(StringResources.addToPlaylist)) == 0)   // add to playlist
                {
                    showComposerMenu(position);
                } else if (title.compareTo(adapter.activity.getString(StringResources.play)) == 0) {
                    // playAtPosition(0) and startPlayback run as soon as the track request is
                    // issued. The queue append happens later, inside the request's callback,
                    // unless getTracksOfComposer calls back before returning.
                    if (AppUtils.playbackBinder != null) {
                        // The queue is cleared before the tracks are requested so that it ends up
                        // holding only this composer's tracks.
                        AppUtils.playbackBinder.clearAndSaveQueue(false);
                        queueComposerTracks(position);
                        AppUtils.playbackBinder.playAtPosition(0);
                        AppUtils.playbackBinder.startPlayback();
                    }
                }
                else if (title.compareTo(adapter.activity.getString(StringResources.autoPlay)) == 0)
                {
                    // Same order as Play: the queue is cleared, the track request is issued,
                    // shuffle is turned on and the next track is started, while the tracks
                    // themselves arrive through the asynchronous callback.
                    if (AppUtils.playbackBinder != null) {
                        AppUtils.playbackBinder.clearAndSaveQueue(false);
                        queueComposerTracks(position);
                        AppUtils.playbackBinder.setQueueShuffle(true);
                        AppUtils.playbackBinder.playNextTrack();
                        AppUtils.playbackBinder.startPlayback();
                    }
                } else if (title.compareTo(adapter.activity.getString(StringResources.showAlbums)) == 0) {
                    try {
                        // Albums are derived from the composer's tracks rather than requested
                        // directly; ComposerAlbumsCallback does the grouping.
                        adapter.database.getTracksOfComposer(adapter.items.get(position).getID(), new ComposerAlbumsCallback(this));
                    } catch (Exception e)
                    {
                        ErrorReporter.showExceptionDialog(adapter.activity, "in getTracksOfComposer", e, true);
                    }
                }
            }
            catch (Exception e)
            {
                Logger.logError("Exception " + e);
            }
            return true;
        }
    }

    /**
     * Turns a composer's track list into a distinct, title-sorted album list and opens it in an
     * AlbumFragment titled with the composer's name.
     */
    class ComposerAlbumsCallback extends ResultCallback<MediaQueue.QueueItem>
    {
        final ComposerMenuListener menuListener;
        ComposerAlbumsCallback(ComposerMenuListener _menuListener)
        {
            super();
            menuListener = _menuListener;
        }
        @Override
        public void onResult(ArrayList<MediaQueue.QueueItem> tracks)
        {
            try {
                // The TreeSet orders and deduplicates with AlbumNameComparator, so albums with
                // equal titles count as one. For example, tracks from albums titled B, A and B
                // give the list A, B.
                Set<ESDAlbum> s = new TreeSet(new AlbumNameComparator(this));
                for (MediaQueue.QueueItem qi: tracks)
                {
                    // Tracks without an album are skipped, so the comparator never receives null
                    // from here.
                    if (qi.trackInfo.getESDAlbum() != null)
                        s.add(qi.trackInfo.getESDAlbum());
                }
                ArrayList<ESDAlbum> elements = new ArrayList<ESDAlbum>(s);

                AlbumFragment af = new AlbumFragment(elements, menuListener.adapter.database, false,
                    0, MenuIds.albumMenu,
                        true,
                        menuListener.adapter.items.get(menuListener.position).getName(),
                    "UAPPComposerAlbum",
                        false, "", "UAPPComposerAlbumSort");
                ScreenSlidePagerActivity m_activity = ScreenSlidePagerActivity.m_activity;
                // Without the pager activity the fragment can't be shown, so the result is dropped
                // after logging.
                if (m_activity == null)
                {
                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                    return;
                }
                m_activity.showFragment(af, "UAPPAlbumFragment", null, null, true);

            } catch (Exception e)
            {
                ErrorReporter.showExceptionDialog(menuListener.adapter.activity, "in onSuccess showPopUpMenu Composer", e, true);
            }
        }
    }

    class AlbumNameComparator implements Comparator<ESDAlbum>
    {
        final ComposerAlbumsCallback callback;
        AlbumNameComparator(ComposerAlbumsCallback _callback)
        {
            callback = _callback;
        }
        @Override
        public int compare(ESDAlbum a1, ESDAlbum a2)
        {
            // A null album compares as equal to anything.
            if (a1 == null || a2 == null)
                return 0;
            else
                return a1.getTitle().compareTo(a2.getTitle());
        }
    }

    @Override
    String getKey(ESDArtist item)
    {
        // Rows are keyed by the unique ID, not by the display name.
        return item.getUniqueID();
    }

    @Override
    void onItemOpened(MediaMetadata metaData,
                              ESDArtist item,
                              ArrayList<View> transitionViews,
                              int columnWidth)
    {
        // using the metadata, open the fragment
        ScreenSlidePagerActivity.m_activity.showFragment(
                new ComposerTabsFragment(item),
                "ComposerSlidingTabsFragment",
                transitionViews,
                new Gson().toJson(metaData),
                true
        );
    }

    /**
     * Creates the view holder for a composer row.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(LayoutIds2.composerItem, parent, false);
        ItemViewHolder vh = new ItemViewHolder(v);

        vh.views = new ImageLoadTask.AlbumViews();
        vh.views.coverImage = (ImageView) v.findViewById(ResourceIds.coverImage);
        vh.views.playButton = (ImageView) v.findViewById(ResourceIds.playButton);
        vh.views.titleText = (TextView) v.findViewById(ResourceIds.titleText);
        vh.views.menuButton = (ImageView) v.findViewById(ResourceIds.menuButton);
        // Both start empty, so fillItemState adds no cover entries for a row until loading fills
        // coverKeys.
        vh.views.boundKey = "";
        vh.views.coverKeys = new ArrayList<>();
        return vh;
    }

    @Override
    void bindViews(ImageLoadTask.AlbumViews h,
                   ESDArtist item)
    {
        // Mirrors the ignoreArticles rule in reloadData so that the shown title matches its
        // section letter.
        if (ignoreArticles && item.getName().toUpperCase().startsWith("THE ")) {
            String newAlbumTitle = item.getName().substring(4) + ", The";
            h.titleText.setText(newAlbumTitle);
        }
        else {
            h.titleText.setText(item.getName());
        }
    }

    /**
     * Sets up composer artwork from the library by ID, and a textWidth above 10 also fixes the
     * image height. The last flag passed to setupForComposer is false only when this adapter is an
     * AlbumArtistAdapter. Always returns true.
     */
    @Override
    boolean loadArtwork(ImageLoadTask task,
                       ImageLoadTask.AlbumViews h,
                       ESDArtist item,
                       String tag,
                       String boundKey)
    {
        // set the height
        if (textWidth > 10)
            task.setImageHeight(textWidth);

        // bind cover image
        task.setupForComposer(h,
                item.getID(),
                tag,
                activity,
                boundKey,
                database,
                placeholder,
                showCovers,
                itemHeight,
                !(this instanceof AlbumArtistAdapter));
        return true;
    }

    @Override
    void loadArtworkNow(ImageLoadTask task,
                              ImageLoadTask.AlbumViews h,
                              ESDArtist item,
                              String tag,
                              String boundKey)
    {
        // set the height
        if (textWidth > 10)
            task.setImageHeight(textWidth);

        // prefer the thumbnail art URL, fall back to the art URL
        String artUrl = item.getThumbnailArtURL();

        // An empty thumbnail URL also falls back, so artUrl can still be null or empty when
        // neither URL is set.
        if (artUrl == null || artUrl.isEmpty())
            artUrl = item.getArtURL();

        task.setupCellWithUrl(h,
                artUrl,
                tag,
                activity,
                boundKey,
                placeholder,
                itemHeight);
    }
    /**
     * Builds the cache key for a row's artwork and reports through useBackgroundThread[0] whether
     * to load it on a background thread.
     */
    @Override
    String computeTag(ImageLoadTask.AlbumViews h,
                     ESDArtist item,
                     boolean[] useBackgroundThread)
    {
        // Reads the title that is already bound, so bindViews must have run for this row first.
        String label = h.titleText.getText().toString();

        if (item.getID() != null)
            label = label + item.getID();

        // Example: title "Bach" with ID "42" gives "Bach42". A non-empty thumbnail URL replaces
        // the label entirely and sets the flag to true, and an art URL is the second choice. With
        // neither, the title plus ID is kept and the flag is false.
        if (item.getThumbnailArtURL() != null && item.getThumbnailArtURL().length() > 0)
        {
            label = item.getThumbnailArtURL();
            useBackgroundThread[0] = true;
        }
        else if (item.getArtURL() != null && item.getArtURL().length() > 0)
        {
            label = item.getArtURL();
            useBackgroundThread[0] = true;
        }
        else
        {
            useBackgroundThread[0] = false;
        }

        return label;

    }


}
