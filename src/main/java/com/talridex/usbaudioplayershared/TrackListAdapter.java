package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;
import com.talridex.usbplayernative.ESDPlayList;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Adapter for a list of tracks.
 */
public class TrackListAdapter extends BaseListAdapter<QueueItem> {

    /**
     * When set, item clicks are passed to this callback instead of starting playback
     */
    private OnTrackClickListener positionCallback = null;

    /**
     * The name of the playlist which is being displayed
     */
    final String playlistName;

    /**
     * The Tidal or local playlist that is being displayed here
     */
    final ESDPlayList playList;

    /**
     * Should we shuffle the tracks upon starting playback?
     */
    private final boolean shuffleOnPlay;

    /**
     * Should we start playing only the selected item?
     */
    private final boolean playSingleTrack;

    /**
     * The current sort mode of the tracks
     */
    private final BaseSortDecorator<QueueItem> sortMode;

    /**
     * Should we prefix track titles with numbers?
     */
    private final boolean showTrackNumbers = isShowTrackNumbers(activity);

    /**
     * The constructor for the TrackListAdapter
     */
    public TrackListAdapter(Activity activity, ArrayList<QueueItem> trackItems, LibraryProvider db,
                            String playlistName /* Else the tracks are just the album songs */,
                            boolean needToAutoLoad /* Indicates whether we have to load tracks ourselves */,
                            boolean enableRemove /* Indicates whether we allow removal of tracks in the playlist */,
                            ESDPlayList esdPlaylist, /* The esdPlaylist if applicable */
                            boolean shuffleOnPlay /* Whether to shuffle when playing */,
                            boolean playSingleTrack /* Whether to play single track only */,
                            BaseSortDecorator<QueueItem> sortMode /* Initial sort mode */, int viewHeight /* The desired tile/view height */,
                            String transitionPrefix /* Prefix for shared element transitions */,
                            PlaybackSource source /* The source for playback */) {
        // Field initialisers such as showTrackNumbers run right after this call returns, so they
        // see the activity field as the superclass constructor left it. A plain Activity that is
        // not an AppCompatActivity fails this cast.
        super((AppCompatActivity) activity, trackItems, db, enableRemove, viewHeight, needToAutoLoad, source, transitionPrefix);
        this.playlistName = playlistName;
        this.playList = esdPlaylist;
        this.shuffleOnPlay = shuffleOnPlay;
        this.playSingleTrack = playSingleTrack;
        this.sortMode = sortMode;
    }

    /**
     * Should we display the currently selected track after playing from within items, e.g., an album?
     * @param context The current Context
     * @return The result
     */
    static boolean isDisplayCurrentTrackAfterSelection(Context context) {
        // A missing context reads as "off" without touching preferences.
        if (context == null)
            return false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("DisplayCurrentTrackAfterTrackSelection", false);
    }

    /**
     * Should we display track numbers?
     * @param context The current context
     * @return The result
     */
    static boolean isShowTrackNumbers(Context context) {
        // Stays false when the context is null or reading the preference throws.
        boolean displayTrackNumberInAlbumTrackList = false;

        if (context != null) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                displayTrackNumberInAlbumTrackList = prefs.getBoolean("ShowTrackNumbers", false);
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in getShowTrackNumbers! " + e);
            }
        }

        return displayTrackNumberInAlbumTrackList;
    }

    /**
     * Get the image width
     * @param context The current Context
     * @return The width
     */
    public static int getTrackImageWidth(Context context) {
        // The fallback of 130 px is used only when there is no context.
        int distanceDisplacement = 130;
        if (context != null) {
            // The cast truncates. Density 2.0 gives 130 px, 3.0 gives 195 px, and 1.5 gives 97.5,
            // which becomes 97.
            distanceDisplacement = (int) (context.getResources().getDisplayMetrics().density * 65.0);  // 65dp in pixels
        } else {
            Progress.appendErrorLog("No activity in getTrackImageWidth!");
        }
        return distanceDisplacement;
    }

    /**
     * Start a track radio
     * @param db The Tidal database
     * @param trackId The track ID to get the radio for
     * @param activity The current Activity
     */
    public static void startTidalRadio(LibraryProvider db, String trackId, final Activity activity)
    {
        // Start Track Radio for this track
        final TidalDatabase tidalData = (TidalDatabase) db;
        // The cast runs before this check, so db must be a TidalDatabase or null. Null skips the
        // radio without a message.
        if (tidalData != null)
        {
            // Get track radio based on this track id.
            tidalData.fetchTrackRadio(trackId, new ResultCallback<QueueItem>() {
                @Override
                public void onResult(final ArrayList<QueueItem> trackItems) {
                    try {
                        // Any failure building or showing the fragment ends in the catch below.
                        TrackInfoBrowserFragment fragment  = new TrackInfoBrowserFragment(trackItems, tidalData, false, false, false, null, "TrackRadioESDTrackInfoBrowserFragment");

                        // The fragment is shown only while the static pager activity exists.
                        // Otherwise the result is logged and dropped.
                        ScreenSlidePagerActivity m_activity = ScreenSlidePagerActivity.m_activity;
                        if (m_activity != null) {
                            m_activity.showFragment(fragment, "ESDTrackInfoBrowserFragmentTidalRadio", null, null, true);
                        }
                        else
                        {
                            Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                        }
                    } catch (Exception e) {
                        // Without an activity, an exception here is swallowed silently.
                        if (activity != null) {
                            ErrorReporter.showExceptionDialog(activity, "in onSuccess getTracksOfTrackRadio", e, true);
                        }
                    }

                }
            });
        }
    }

    /**
     * Play a track in the list at pos
     * @param startPos The position of the track in the list
     * @param items The list of tracks
     * @param shuffle Should be shuffled?
     * @param playSingleTrack Should we only play the selected track?
     * @param playbackBinder The current playback binder
     */
    public static void playTrackAt(int startPos, ArrayList<QueueItem> items, boolean shuffle, boolean playSingleTrack, MediaPlaybackService.LocalBinder playbackBinder) {
        try {
            // An out-of-range start position does nothing. A null list throws and ends in the
            // exception dialog below.
            if ((startPos >= 0) && (startPos < items.size())) {
                if ((playbackBinder != null) && (playbackBinder.getServiceRef() != null)) {
                    if (!playSingleTrack) {
                        playbackBinder.playList(items, startPos, shuffle, MediaQueue.ShuffleAction.SHUFFLE_ACTION_FOLLOW_PREFS);
                    } else {
                        // Single-track mode queues a one-item list, so the start index becomes 0.
                        ArrayList<QueueItem> newItems = new ArrayList<>();
                        newItems.add(items.get(startPos));
                        playbackBinder.playList(newItems, 0, shuffle, MediaQueue.ShuffleAction.SHUFFLE_ACTION_FOLLOW_PREFS);
                    }

                    // This method is static, so the preference is read through the service's
                    // context rather than an adapter's activity.
                    if (isDisplayCurrentTrackAfterSelection(playbackBinder.getServiceRef().get())) {
                        if (ScreenSlidePagerActivity.m_activity != null) {
                            View sheet = ScreenSlidePagerActivity.m_activity.findViewById(R.id.standard_bottom_sheet);
                            // Any exception from looking up the sheet or its behaviour is caught
                            // below and shown as a dialog.
                            BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(sheet);
                            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onItemClick ESDTrackInfoBrowserFragment", e, true);
        }
    }

    /**
     * Bind a thumbnail for the cell
     * @param imageLoader The image loader
     * @param albumViews The references for the text views in a cell
     * @param item The current track item
     * @param s Internal string buffer
     * @param appendString Internal string buffer
     */
    @Override
    void loadArtworkNow(ImageLoadTask imageLoader, ImageLoadTask.AlbumViews albumViews, QueueItem item, String s, String appendString) {
        ESDTrackInfo trackInfo = item.trackInfo;

        // The track's own thumbnail wins over the album's. The URL also serves as the cache ID,
        // and with neither URL no image is set up here.
        if (trackInfo.getThumbnailArtURL() != null && trackInfo.getThumbnailArtURL().length() > 0)
        {
            imageLoader.setupCellWithUrl(albumViews, trackInfo.getThumbnailArtURL(), albumViews.titleText.getText().toString(), activity, trackInfo.getThumbnailArtURL() /* unique ID! */, null, itemHeight);
        }
        else if ((trackInfo.getESDAlbum() != null) &&  (trackInfo.getESDAlbum().getThumbnailArtURL() != null))
        {
            imageLoader.setupCellWithUrl(albumViews, trackInfo.getESDAlbum().getThumbnailArtURL(), albumViews.titleText.getText().toString(), activity, trackInfo.getESDAlbum().getThumbnailArtURL() /* unique ID! */, null, itemHeight);
        }
    }

    /**
     * Handle creation of ESD view holder
     * @param parent The view group of this adapter
     * @param viewType An integer which indicates the holder type
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent only supplies layout params; the list attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_row, parent, false);

        ImageLoadTask.AlbumViews albumViews = new ImageLoadTask.AlbumViews();
        albumViews.titleText = v.findViewById(R.id.track_title);
        albumViews.subtitleText = v.findViewById(R.id.track_subtitle);
        albumViews.coverImage = v.findViewById(R.id.cover_image);
        albumViews.menuButton = v.findViewById(R.id.menu_button);
        albumViews.rowRelative = v.findViewById(R.id.row_relative);
        albumViews.countText = v.findViewById(R.id.count_text);
        albumViews.badgeImage = v.findViewById(R.id.badge_image);
        albumViews.playButton = v.findViewById(R.id.play_button);
        albumViews.boundKey = "";
        albumViews.frameContainer = v.findViewById(R.id.frame_container);

        // Return a view holder
        ItemViewHolder vh = new ItemViewHolder(v);
        vh.views = albumViews;
        return vh;
    }

    @Override
    void bindViews(ImageLoadTask.AlbumViews albumViews, QueueItem album) {
        ESDTrackInfo trackInfo = album.trackInfo;
        // Read once when the adapter is built, so a changed preference needs a new adapter. Disc
        // 2, track 5 on a multi-disc album gives "2.5. Title". A single disc gives "5. Title". A
        // track number of 0 or less gives the bare title.
        if (showTrackNumbers) {
            if (trackInfo.getTrackNr() > 0) {
                if ((trackInfo.getDiscNr() > 0) && (trackInfo.getESDAlbum() != null) && trackInfo.getESDAlbum().isMultiDisc()) {
                    albumViews.titleText.setText(trackInfo.getDiscNr() + "." + trackInfo.getTrackNr() + ". " + trackInfo.getTitle());
                } else {
                    albumViews.titleText.setText(trackInfo.getTrackNr() + ". " + trackInfo.getTitle());
                }
            } else {
                albumViews.titleText.setText(trackInfo.getTitle());
            }
        } else {
            albumViews.titleText.setText(trackInfo.getTitle());
        }
    }

    /**
     * Handle binding of data to the ItemViewHolder
     * @param holder The view holder
     * @param position The position in the list
     */
    @Override
    public void onItemBound(ItemViewHolder holder, int position)
    {
        try {
            ESDTrackInfo trackInfo = items.get(position).trackInfo;

            ImageLoadTask.AlbumViews albumViews = holder.views;

            // The hi-res badge needs both the flag and animations enabled. Otherwise the lossless
            // check decides.
            if (trackInfo.getM_MQA() && AppConfig.animationsEnabled) {
                albumViews.badgeImage.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.hi_res_badge));
                albumViews.badgeImage.setVisibility(View.VISIBLE);
            } else if (trackInfo.getFromVariousMap("HiResLossless").contentEquals("1")) {
                albumViews.badgeImage.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.lossless_badge));
                albumViews.badgeImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE still reserves the badge's space. The rules below then anchor the text
                // to the menu button instead.
                albumViews.badgeImage.setVisibility(View.INVISIBLE);
            }

            if (albumViews.rowRelative != null) {
                // Holders are reused, so fresh params replace any LEFT_OF anchor left from an
                // earlier row with a different badge state.
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                relativeParams.addRule(RelativeLayout.LEFT_OF, ((albumViews.badgeImage.getVisibility() == View.VISIBLE) ? albumViews.badgeImage.getId() : albumViews.menuButton.getId()));
                relativeParams.addRule(RelativeLayout.RIGHT_OF, albumViews.frameContainer.getId());
                relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                albumViews.rowRelative.setLayoutParams(relativeParams);
            }

            // Artist "A", album "B" and extra "X" give "A / B  X". Album only gives "B  X". No
            // artist and no album gives "X".
            String subTitle = "";

            if (trackInfo.getArtist() != null && trackInfo.getArtist().length() > 0 && trackInfo.getAlbum() != null && trackInfo.getAlbum().length() > 0) {
                subTitle += trackInfo.getArtist() + " / " + trackInfo.getAlbum();
            } else {
                if (trackInfo.getArtist() != null && trackInfo.getArtist().length() > 0)
                    subTitle += trackInfo.getArtist();
                if (trackInfo.getAlbum() != null && trackInfo.getAlbum().length() > 0)
                    subTitle += trackInfo.getAlbum();
            }
            if ((trackInfo.getExtraDescription() != null) && (trackInfo.getExtraDescription().length() > 0)) {
                if (subTitle.length() > 0) {
                    subTitle += "  ";
                }
                subTitle += trackInfo.getExtraDescription();
            }

            albumViews.subtitleText.setText(subTitle);

        } catch (OutOfMemoryError e) {
            // Errors are only logged, so the row may stay partly bound with an earlier item's
            // text.
            Progress.appendErrorLog("OutOfMemoryError in onBindViewHolder ESDTrackInfoAdapter " + e);
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in onBindViewHolder ESDTrackInfoAdapter " + e);
        }

    }

    /**
     * ResultCallback which handles actions on album selections that require fetching tracks first (e.g., add to play list)
     * @param callback A general callback
     * @param transition_callback The specific callback (for preparing transitions)
     * @param activity Activity in use
     * @param db Current database
     * @param tracks List fetched tracks
     */
    @Override
    void runAction(ResultCallback<QueueItem> callback, ResultCallback<QueueItem> transition_callback, Activity activity, LibraryProvider db, ArrayList<QueueItem> tracks) {
        // Tracks arrive already fetched, so they go straight to the callback; transition_callback
        // is not used for tracks.
        if (callback != null) {
            callback.onResult(tracks);
        }
    }

    /**
     * Show the popup menu for an item
     * @param position The position in the list of the item
     * @param view The corresponding view
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onItemClick(int position, View view) {
        try {
            // The position can be stale if the list shrank after the row was bound.
            if (position >= items.size()) {
                // The position is no longer valid
                return;
            }

            MediaPlaybackService.LocalBinder playbackBinder = AppUtils.playbackBinder;
            if (playbackBinder != null) {
                // This replaces the adapter's database field for good. Later menus and all menu
                // actions use the last looked-up database.
                LibraryProvider db = playbackBinder.getSourceDatabase(items.get(position).model);
                if (db != null && (db != this.database)) {
                    // The track belongs to a different database
                    this.database = db;
                }
            }

            androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(view.getContext(), view);

            // PopupMenuClickListener dispatches by title text, so these titles must match its
            // string lookups exactly.
            popup.getMenu().add(activity.getString(R.string.play_now)).setIcon(R.drawable.menu_play);
            popup.getMenu().add(activity.getString(R.string.add_to_playlist)).setIcon(R.drawable.menu_queue);
            popup.getMenu().add(activity.getString(R.string.remove_from_queue)).setIcon(R.drawable.menu_edit);
            popup.getMenu().add(activity.getString(R.string.show_metadata)).setIcon(R.drawable.menu_info);

            // tracks of the library database can show their album
            if ((this.database instanceof LibraryDatabase) || (items.get(position).trackInfo.getDatabaseNr() == 1)) {
                popup.getMenu().add(activity.getString(R.string.show_album)).setIcon(R.drawable.menu_album);
            }

            if (database instanceof TidalDatabase) {
                // canDelete comes from enableRemove. With a playlist it offers removal from that
                // playlist, except for bookmarks; without one it offers removal from favourites.
                if (canDelete) {
                    if (playList != null) {
                        if (!playList.isBookmark()) {
                            popup.getMenu().add(activity.getString(R.string.tidal_remove_from_playlist)).setIcon(R.drawable.menu_remove);
                        }
                    } else {
                        popup.getMenu().add(activity.getString(R.string.tidal_remove_from_favorites)).setIcon(R.drawable.menu_delete);
                    }
                } else {
                    // "Add to favourites" is offered only when the track ID is not already in the
                    // favourite track set.
                    if (!((TidalDatabase) database).getCachedFavoriteIds().TRACK.contains(items.get(position).trackInfo.getID())) {
                        popup.getMenu().add(activity.getString(R.string.tidal_add_to_favorites)).setIcon(R.drawable.menu_favorite);
                    }

                    popup.getMenu().add(activity.getString(R.string.tidal_add_to_playlist)).setIcon(R.drawable.menu_queue);
                }
                popup.getMenu().add(activity.getString(R.string.track_radio)).setIcon(R.drawable.menu_radio);
                popup.getMenu().add(activity.getString(R.string.show_artist)).setIcon(R.drawable.menu_artist);
                popup.getMenu().add(activity.getString(R.string.show_album)).setIcon(R.drawable.menu_album);
                popup.getMenu().add(activity.getString(R.string.share)).setIcon(R.drawable.menu_share);
            } else if (database instanceof LocalDatabase) {
                if (canDelete) {
                    if (playList != null) {
                        popup.getMenu().add(activity.getString(R.string.local_remove_from_playlist)).setIcon(R.drawable.menu_remove);
                    } else {
                        popup.getMenu().add(activity.getString(R.string.local_remove_from_favorites)).setIcon(R.drawable.menu_delete);
                    }
                } else {
                    popup.getMenu().add(activity.getString(R.string.local_add_to_favorites)).setIcon(R.drawable.menu_favorite);
                    popup.getMenu().add(activity.getString(R.string.local_add_to_playlist)).setIcon(R.drawable.menu_queue);
                }
                if ((items.get(position).trackInfo.getESDAlbum() != null) &&
                        (items.get(position).trackInfo.getESDAlbum().getID() != null))
                    popup.getMenu().add(activity.getString(R.string.show_album)).setIcon(R.drawable.menu_album);
            }

            // if we are showing albums or at the library database, and
            // the track can be deleted according to the metadata, we should allow deleting of tracks
            if (((this.database instanceof LibraryDatabase) || (items.get(position).trackInfo.getDatabaseNr() == 1)) &&
                    items.get(position).trackInfo.getDeletableFromStorage()) {
                // Deleting needs both a library track and the track's own deletable flag.
                popup.getMenu().add(activity.getString(R.string.delete_from_storage)).setIcon(R.drawable.menu_delete);
            }

            // Force icons to show
            androidx.appcompat.view.menu.MenuPopupHelper mPopup = new androidx.appcompat.view.menu.MenuPopupHelper(view.getContext(), (androidx.appcompat.view.menu.MenuBuilder) popup.getMenu(), view);
            mPopup.setForceShowIcon(true);
            mPopup.show();

            // The listener keeps this position. If the list changes before a click, the action
            // applies to whatever item is then at that index.
            popup.setOnMenuItemClickListener(new PopupMenuClickListener(this, position, view));
        } catch (Exception e) {
            Progress.logE("showPopupMenu ESDTrackInfoAdapter", e);
        }
    }

    /**
     * Get the artworkKey for this object
     * @param albumViews The strings for display purposes
     * @param trackItem The current track item
     * @param haveCorrectURL Set to true if the key is an artwork URL
     */
    @Override
    String computeTag(ImageLoadTask.AlbumViews albumViews, QueueItem trackItem, boolean[] haveCorrectURL) {
        ESDTrackInfo info = trackItem.trackInfo;
        // Only index 0 of the array is written; it stays false when no URL is found.
        haveCorrectURL[0] = false;
        // Without any URL the key is title + artist + ID; the ID is appended only when the artist
        // is non-null. Title "T", artist "A", ID "7" gives "TA7".
        String artworkKey = info.getTitle();

        if (info.getArtist() != null) {
            artworkKey += info.getArtist();
            if (info.getID() != null)
                artworkKey += info.getID();
        }
        if (((info.getThumbnailArtURL() != null) && (info.getThumbnailArtURL().length() > 0)) ||
                ((info.getESDAlbum() != null) &&
                        (info.getESDAlbum().getThumbnailArtURL() != null) && (info.getESDAlbum().getThumbnailArtURL().length() > 0)))
        {
            // URL priority is the track thumbnail, then the album thumbnail, then the art URL.
            artworkKey = ((info.getThumbnailArtURL() != null) && (info.getThumbnailArtURL().length() > 0)) ? info.getThumbnailArtURL() : info.getESDAlbum().getThumbnailArtURL();
            haveCorrectURL[0] = true;
        } else if ((info.getArtURL() != null) && (info.getArtURL().length() > 0)) {
            artworkKey = info.getArtURL();
            haveCorrectURL[0] = true;
        }

        return artworkKey;
    }

    /**
     * Get the tracks of this adapter
     * @return The raw ESDTrackInfo list
     */
    ArrayList<QueueItem> getTracks()
    {
        // Returns the adapter's own list, so changes by the caller change the displayed items.
        return items;
    }

    /**
     * Get the key for a given item
     * @param item The track
     * @return The item key
     */
    @Override
    String getKey(QueueItem item) {
        // Keys are only as distinct as getUniqueID values are across the list.
        return item.trackInfo.getUniqueID();
    }

    /**
     * Handle onClick events for track items
     * @param albumViews The transition data
     * @param albumItem The clicked track item
     * @param albumViewsList The list of corresponding views
     * @param position The position in the list
     */
    @Override
    void onItemOpened(MediaMetadata albumViews, QueueItem albumItem, ArrayList<View> albumViewsList, int position) {
        // A position callback replaces playback completely; nothing is played.
        if (positionCallback != null) {
            positionCallback.onPositionChanged(position);
        }
        else {
            MediaPlaybackService.LocalBinder playbackBinder = AppUtils.playbackBinder;
            if (playbackBinder != null) {
                playTrackAt(position, items, shuffleOnPlay, playSingleTrack, playbackBinder);
                // The transition action runs only when a binder was available and playback was
                // attempted.
                if (transitionViews != null) {
                    transitionViews.onAction();
                }
            }
        }
    }

    /**
     * Not used for tracks
     * @param albumViews The transition data
     * @param albumViewsList The list of corresponding views
     * @param position The position in the list
     * @param itemInfo The views of the cell
     */
    @Override
    protected void fillItemState(MediaMetadata albumViews, ArrayList<View> albumViewsList, int position, ImageLoadTask.AlbumViews itemInfo) {
    }

    /**
     * Conditionally set the OnClickListener for clicks on cover images
     * @param imageLoader The image loading object as part of the album adapter
     * @param albumViews The references for the different text views and images of a cell
     * @param trackItem The current track item
     * @param time_start String buffer
     * @param forceUpdate String buffer
     */
    @Override
    boolean loadArtwork(ImageLoadTask imageLoader, ImageLoadTask.AlbumViews albumViews, QueueItem trackItem, String time_start, String forceUpdate) {
        ESDTrackInfo trackInfo = trackItem.trackInfo;

        // Only library tracks get the cover set up here; this returns true only for a
        // LibraryDatabase.
        if (database instanceof LibraryDatabase) {
            // Now show the albumArt
            if (trackInfo.getESDAlbum() != null) {
                imageLoader.setupForTrackInfo(albumViews, trackInfo.getESDAlbum().getID(), albumViews.titleText.getText().toString(), activity, forceUpdate, database, placeholder, itemHeight, trackInfo);
            } else {
                imageLoader.setupForTrack(albumViews, trackItem, albumViews.titleText.getText().toString(), activity, forceUpdate, placeholder, itemHeight);
            }
            return true;
        }

        return false;
    }

    /**
     * Rebuild the section index for the current sort mode
     */
    @Override
    protected void reloadData() {
        // Maps each upper-cased initial to the first index that has it. Titles "apple", "Avocado",
        // "banana" give {"A":0, "B":2}. LinkedHashMap keeps first-seen order, so sections follow
        // list order.
        sectionPositions = new LinkedHashMap<>();

        // Any mode other than 0, 1 or 2, or a missing sort decorator's default of 0 aside, leaves
        // the section index empty.
        int sortMode = 0;

        if ((this.sortMode != null)) {
            sortMode = this.sortMode.getSortOption();
        }

        // 0: by title, 1: by album artist, 2: by artist
        if (sortMode == 0) {
            for (int i = 0; i < items.size(); i++) {
                String alb = items.get(i).trackInfo.getTitle();
                // In title mode getTitle must not return null. Empty titles get no section.
                if (alb.length() > 0) {
                    // A fixed locale keeps upper-casing the same on every device.
                    Locale locale = Locale.US;
                    String s = alb.substring(0, 1).toUpperCase(locale);
                    if (!sectionPositions.containsKey(s)) {
                        sectionPositions.put(s, i);
                    }
                }
            }
        } else if (sortMode == 1) {
            for (int i = 0; i < items.size(); i++) {
                String alb = items.get(i).trackInfo.getAlbumArtist();
                // A null or empty album artist gets no section.
                if (alb != null && alb.length() > 0) {
                    Locale locale = Locale.US;
                    String s = alb.substring(0, 1).toUpperCase(locale);
                    if (!sectionPositions.containsKey(s)) {
                        sectionPositions.put(s, i);
                    }
                }
            }
        } else if (sortMode == 2) {
            for (int i = 0; i < items.size(); i++) {
                String alb = items.get(i).trackInfo.getArtist();
                if (alb != null && alb.length() > 0) {
                    Locale locale = Locale.US;
                    String s = alb.substring(0, 1).toUpperCase(locale);
                    if (!sectionPositions.containsKey(s)) {
                        sectionPositions.put(s, i);
                    }
                }
            }
        }

        Set<String> sectionLetters = sectionPositions.keySet();
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);
        // The array holds the keys in the map's insertion order.
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    void setPositionCallback(OnTrackClickListener callback) {
        positionCallback = callback;
    }

    public void setTracks(ArrayList<QueueItem> items) {
        // The list is taken by reference, not copied. Sections are rebuilt only for auto-loading
        // adapters, but the list is always refreshed.
        this.items = items;
        if (autoLoad)
            reloadData();
        notifyDataSetChanged();
    }

}
