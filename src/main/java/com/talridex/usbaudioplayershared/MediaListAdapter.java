/*
 * Lists genres with a first-letter index and offers per-genre actions to queue, shuffle, add to a
 * playlist or browse all tracks. showGenreMenu builds a popup whose items are matched back by
 * title to loadGenreAlbums (albums go to AutoShuffleCallback and then AutoShuffleTask),
 * enqueueGenreAlbums (collected tracks go to a playlist prompt) or showGenreTracks (opens a
 * TrackInfoBrowserFragment). The BaseListAdapter hooks build the section letters, bind titles and
 * menu buttons, pick an artwork key, and record the transition names of up to five cover views in
 * a MediaMetadata that is stored on the host. runAction collects the tracks of a multi-genre
 * selection on a new thread.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.talridex.usbaudioplayershared.ImageLoadTask.AlbumViews;
import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDGenre;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Row clicks are ignored in onItemClick; each row's menu button opens showGenreMenu.
 */
public class MediaListAdapter extends BaseListAdapter<ESDGenre>
{
    public MediaListAdapter(Activity activityIn, ArrayList<ESDGenre> itemsIn, LibraryProvider dbIn, int itemHeight, GenreBrowserFragment host, String transactionPrefix) {
        // The activity must be an AppCompatActivity, or this cast throws ClassCastException.
        super((AppCompatActivity) activityIn, itemsIn, dbIn, false, itemHeight, false, host, transactionPrefix);
        clickListenerAttached = true;
    }


    /**
     * Fetches the genre's albums, then each album's tracks, and offers the collected list to
     * askToAddToPlayList. The list is handed over right after the per-album requests are issued,
     * holding the results that have arrived by then. pos must index items, or items.get throws.
     */
    public static void enqueueGenreAlbums(int pos, LibraryProvider database, Activity activity, List<ESDGenre> items) {
        // The arguments 10000, 0, 0 are passed on unchanged; loadGenreAlbums passes the same
        // three.
        database.getAlbumsOfGenre(items.get(pos), new ResultCallback<ESDAlbum>() {
            @Override
            public void onResult(ArrayList<ESDAlbum> albums) {
                try {
                    if (AppUtils.playbackBinder != null) {
                        final ArrayList<QueueItem> tracks = new ArrayList<QueueItem>();
                        for (int i = 0; i < albums.size(); ++i) {
                            database.getTracksOfAlbum(albums.get(i).getID(), new ResultCallback<QueueItem>() {
                                @Override
                                public void onResult(ArrayList<QueueItem> result) {
                                    tracks.addAll(result);
                                }
                            }, 0, 0);

                        }

                        // The playback service comes from ScreenSlidePagerActivity.m_activity
                        // rather than from the activity argument, so that static must be set.
                        PlayListStorage.askToAddToPlayList(activity, tracks, ScreenSlidePagerActivity.m_activity.getPlaybackService(), false);
                    }

                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(activity, "in onSuccess showPopUpMenu ESDAlbumAdapter", e, true);
                }
            }
        }, 10000, 0, 0);
    }

    /**
     * Passes addToQueue and shuffle through AutoShuffleCallback to AutoShuffleTask. For example,
     * addToQueue true appends the genre's tracks, while addToQueue false with shuffle true
     * replaces the queue and starts with the next track.
     */
    public static void loadGenreAlbums(int pos, LibraryProvider database, Activity activity, List<ESDGenre> items, boolean addToQueue, boolean shuffle) {
        database.getAlbumsOfGenre(items.get(pos), new AutoShuffleCallback(activity, database, addToQueue, shuffle), 10000, 0, 0);
    }

    /**
     * Opens a track browser over all tracks of the genre. The fragment tag and the showFragment
     * tag are fixed strings, so every genre uses the same tags.
     */
    static void showGenreTracks(LibraryProvider database, Activity activity, ESDGenre studio) {
        database.getTracksOfGenre(studio, new ResultCallback<QueueItem>() {
            @Override
            public void onResult(ArrayList<QueueItem> tracks) {
                try {
                    TrackInfoBrowserFragment etib = new TrackInfoBrowserFragment(tracks, database, false, true, false, null, "AllTracksGenreESDTrackInfoBrowserFragment");
                    ScreenSlidePagerActivity ssp = ScreenSlidePagerActivity.m_activity;
                    if (ssp == null) {
                        Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                        return;
                    }

                    ssp.showFragment(etib, "showAllTracksForGenre", null, null, true);

                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(activity, "in onSuccess showPopUpMenu ESDAlbumAdapter", e, true);
                }
            }

        }, 10000, 0);
    }


    /**
     * RestrictedApi is suppressed for the appcompat MenuBuilder and MenuPopupHelper used to force
     * icons on.
     */
    @SuppressLint("RestrictedApi")
    public static void showGenreMenu(final int pos, View v, LibraryProvider database, Activity activity, List<ESDGenre> items) {
        // An out-of-range position, such as a negative one from a holder that is not bound, shows
        // no menu.
        if (pos < 0 || pos >= items.size())
            return;

        PopupMenu popup = new PopupMenu(v.getContext(), v);

        MenuItem playItem = popup.getMenu().add(activity.getString(StringIds.addToQueue));
        playItem.setIcon(DrawableIds.iconPlay);

        MenuItem enqueueItem = popup.getMenu().add(activity.getString(StringIds.addToPlaylist));
        enqueueItem.setIcon(DrawableIds.iconQueue);

        MenuItem addItem = popup.getMenu().add(activity.getString(StringIds.showAllTracks));
        addItem.setIcon(DrawableIds.iconQueue);

        // The dispatch below compares titles only, so the variable names such as shuffleItem play
        // no part in which action runs.
        MenuItem shuffleItem = popup.getMenu().add(activity.getString(StringIds.play));
        shuffleItem.setIcon(DrawableIds.iconShuffle);

        MenuItem shuffleAllItem = popup.getMenu().add(activity.getString(StringIds.shufflePlay));
        shuffleAllItem.setIcon(DrawableIds.iconShuffleAll);

        // Shown through MenuPopupHelper with icons forced on rather than through popup.show(); the
        // click listener is attached after the menu is displayed.
        MenuPopupHelper menuHelper = new MenuPopupHelper(v.getContext(), (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    if (item == null) {
                        return true;
                    }

                    if (AppUtils.playbackBinder == null)
                        return true;

                    // Each branch compares the title with a freshly resolved string; if two labels
                    // resolved to the same text, only the first matching branch would run.
                    String s = item.getTitle().toString();
                    if (s.compareTo(activity.getString(StringIds.addToQueue)) == 0) {
                        loadGenreAlbums(pos, database, activity, items, true, false);
                    } else if (s.compareTo(activity.getString(StringIds.addToPlaylist)) == 0) {
                        enqueueGenreAlbums(pos, database, activity, items);
                    } else if (s.compareTo(activity.getString(StringIds.showAllTracks)) == 0) {
                        showGenreTracks(database, activity, items.get(pos));
                    } else if (s.compareTo(activity.getString(StringIds.play)) == 0) {
                        if (AppUtils.playbackBinder != null) {
                            // The current queue is cleared and saved before the replacement load
                            // starts, so it is cleared even if that load finds no tracks.
                            AppUtils.playbackBinder.clearAndSaveQueue(false);
                            loadGenreAlbums(pos, database, activity, items, false, false);
                        }
                    } else if (s.compareTo(activity.getString(StringIds.shufflePlay)) == 0) {
                        if (AppUtils.playbackBinder != null) {
                            AppUtils.playbackBinder.clearAndSaveQueue(false);
                            loadGenreAlbums(pos, database, activity, items, false, true);
                        }
                    }

                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(activity, "in onClick showPopUpMenu ESDGenreAdapterGridView", e, true);
                }
                // Every path returns true, including a null item, a missing binder and a caught
                // exception, so the click always counts as handled.
                return true;
            }
        });
    }


    @Override
    protected void reloadData() {
        // Rebuilds the index from scratch. Each key is the upper-cased first character of a title,
        // mapped to the first position that has it; titles Ambient, acid, Blues give A->0 and
        // B->2. Empty titles are skipped. LinkedHashMap keeps letters in first-seen order, so the
        // sections follow item order rather than sorted order.
        sectionPositions = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            String name = items.get(i).getTitle();
            if (name.length() > 0) {
                // Locale.US makes the upper-casing independent of the device locale.
                String character = name.substring(0, 1).toUpperCase(Locale.US);
                if (!sectionPositions.containsKey(character)) {
                    sectionPositions.put(character, i);
                }
            }
        }

        Set<String> sectionLetters = sectionPositions.keySet();
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    @Override
    public void onPreBind() {

    }

    @Override
    void runAction(final ResultCallback<QueueItem> callback, final ResultCallback<QueueItem> singleTrackCallback,
                   Activity activity, final LibraryProvider database, final ArrayList<ESDGenre> currentSelection) {
        // The genre queries run off the UI thread, and callback.onResult is invoked on this worker
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<QueueItem> tracks = new ArrayList<QueueItem>();
                    for (int i = 0; i < currentSelection.size(); ++i) {
                        ESDGenre cg = currentSelection.get(i);
                        database.getTracksOfGenre(cg, new ResultCallback<QueueItem>() {
                            @Override
                            public void onResult(ArrayList<QueueItem> result) {
                                try {
                                    tracks.addAll(result);
                                } catch (Exception e) {
                                    ErrorReporter.showExceptionDialog(activity, "in collectTracksFromSelection", e, true);
                                }
                            }
                        }, 10000, 0);
                    }
                    // Invoked on the worker thread once a request has been issued for each
                    // selected genre.
                    callback.onResult(tracks);
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(activity, "in collectTracksFromSelection2", e, true);
                }
            }
        }).start();
    }

    @Override
    protected void fillItemState(MediaMetadata stateHolder, ArrayList<View> sharedElementsList, int position, AlbumViews holder) {
        // The title view is shared, and its transition name becomes stateHolder.album. The main
        // cover is always shared but gets a map entry only when coverKeys holds at least one key.
        sharedElementsList.add(holder.titleText);
        stateHolder.album = holder.titleText.getTransitionName();
        sharedElementsList.add(holder.coverImage);

        if (holder.coverKeys != null && holder.coverKeys.size() > 0) {
            ArrayList<String> coverKey = new ArrayList<>();
            coverKey.add(holder.coverImage.getTransitionName());
            stateHolder.putEntry(holder.coverKeys.get(0), coverKey);
        }

        // Covers two to five follow one pattern: each is shared only when present and VISIBLE, and
        // mapped only when coverKeys has a key at the same index. For example, a visible
        // cover3Image with only two keys is shared but not mapped.
        if (holder.cover2Image != null) {
            boolean has2ndCover = holder.cover2Image.getVisibility() == View.VISIBLE;

            if (has2ndCover) {
                sharedElementsList.add(holder.cover2Image);

                if (holder.coverKeys != null && holder.coverKeys.size() > 1) {
                    ArrayList<String> coverKey2 = new ArrayList<>();
                    coverKey2.add(holder.cover2Image.getTransitionName());
                    stateHolder.putEntry(holder.coverKeys.get(1), coverKey2);
                }
            }
        }

        if (holder.cover3Image != null) {
            boolean has3rdCover = holder.cover3Image.getVisibility() == View.VISIBLE;

            if (has3rdCover) {
                sharedElementsList.add(holder.cover3Image);

                if (holder.coverKeys != null && holder.coverKeys.size() > 2) {
                    ArrayList<String> coverKey = new ArrayList<>();
                    coverKey.add(holder.cover3Image.getTransitionName());
                    stateHolder.putEntry(holder.coverKeys.get(2), coverKey);
                }
            }
        }

        if (holder.cover4Image != null) {
            boolean has4thCover = holder.cover4Image.getVisibility() == View.VISIBLE;

            if (has4thCover) {
                sharedElementsList.add(holder.cover4Image);

                if (holder.coverKeys != null && holder.coverKeys.size() > 3) {
                    ArrayList<String> coverKey = new ArrayList<>();
                    coverKey.add(holder.cover4Image.getTransitionName());
                    stateHolder.putEntry(holder.coverKeys.get(3), coverKey);
                }
            }
        }

        if (holder.cover5Image != null) {
            boolean has5thCover = holder.cover5Image.getVisibility() == View.VISIBLE;

            if (has5thCover) {
                sharedElementsList.add(holder.cover5Image);

                if (holder.coverKeys != null && holder.coverKeys.size() > 4) {
                    ArrayList<String> coverKey = new ArrayList<>();
                    coverKey.add(holder.cover5Image.getTransitionName());
                    stateHolder.putEntry(holder.coverKeys.get(4), coverKey);
                }
            }
        }

        // The filled state is stored on the host fragment.
        host.setTarget(stateHolder);
    }

    @Override
    public void onItemClick(int position, View v) {
        // do nothing
    }

    @Override
    public void onItemBound(BaseListAdapter<ESDGenre>.ItemViewHolder base, final int position) {
        try {
            AlbumViews holder = base.views;
            Logger.logVerbose("GenreAdapter: onBind, pos = " + position);

            // setOnClickListener replaces the previous listener, so rebinding a holder leaves one
            // listener per button.
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is read from base.getBindingAdapterPosition() at click time, not from the position passed
                    // to onItemBound.
                    showGenreMenu(base.getBindingAdapterPosition(), v, database, activity, items);
                }
            });


        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "onBindViewHolderSpecial ESDGenreAdapter",e, true);
        }
    }

    /**
     * Produces the key that identifies a row's artwork: the thumbnail URL if it is non-empty, else
     * the art URL, else the title followed by the ID. For example, title Jazz with ID 7 and no
     * URLs gives Jazz7 and sets hasCustomArt[0] to false. hasCustomArt must have at least one
     * element.
     */
    @Override
    String computeTag(AlbumViews holder, ESDGenre item, boolean[] hasCustomArt) {
        String title = item.getTitle();
        if (item.getID() != null)
            title += item.getID();

        boolean hasCover = false;
        if (item.getThumbnailArtURL() != null && item.getThumbnailArtURL().length() > 0) {
            title = item.getThumbnailArtURL();
            hasCover = true;
        } else if (item.getArtURL() != null && item.getArtURL().length() > 0) {
            title = item.getArtURL();
            hasCover = true;
        }

        hasCustomArt[0] = hasCover;
        return title;
    }

    @Override
    String getKey(ESDGenre item) {
        return item.getUniqueID();
    }

    @Override
    boolean loadArtwork(ImageLoadTask binder, AlbumViews holder, ESDGenre item,
                         final String compoundKey, String transitionName) {
        // The flag is false only when this adapter is a GenreListAdapter; the method always
        // reports true.
        boolean remotePlayWhenAlbumClicked = !(this instanceof GenreListAdapter);
        binder.setupForGenre(holder, item, item.getTitle(),
                activity, transitionName, database, placeholder, itemHeight,
                remotePlayWhenAlbumClicked);
        return true;
    }

    @Override
    void loadArtworkNow(ImageLoadTask binder, AlbumViews holder, ESDGenre item,
                      String compoundKey, String transitionName) {
        // Unlike loadArtwork, this uses only the thumbnail URL, with no fallback to the full art
        // URL.
        binder.setupCellWithUrl(holder, item.getThumbnailArtURL(), item.getTitle(),
                activity, transitionName, placeholder, itemHeight);
    }

    @Override
    public BaseListAdapter<ESDGenre>.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only these four views are looked up; cover2Image to cover5Image are not assigned here,
        // and fillItemState checks each of them for null.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.genreItem, parent, false);

        AlbumViews holder = new AlbumViews();
        holder.coverImage = view.findViewById(ViewIds.coverImage);
        holder.playButton = view.findViewById(ViewIds.playButton);
        holder.titleText = view.findViewById(ViewIds.titleText);
        holder.menuButton = view.findViewById(ViewIds.menuButton);
        holder.boundKey = "";
        holder.coverKeys = new ArrayList<>();

        ItemViewHolder vh = new ItemViewHolder(view);
        vh.views = holder;
        return vh;
    }

    @Override
    void bindViews(AlbumViews holder, ESDGenre item) {
        holder.titleText.setText(item.getTitle());
    }

    @Override
    void onItemOpened(MediaMetadata stateHolder, ESDGenre item, ArrayList<View> sharedElementsList, int position) {
        // Only a GenreBrowserFragment host opens the genre; with any other host this does nothing.
        if (host instanceof GenreBrowserFragment)
            ((GenreBrowserFragment) host).openGenreTabs(stateHolder, item, sharedElementsList);
    }

}
