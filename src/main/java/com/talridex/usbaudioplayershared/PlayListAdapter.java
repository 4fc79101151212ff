/*
 * Shows ESDPlayList entries as list rows on top of BaseListAdapter, choosing a compact or default
 * row layout and a title, subtitle and artwork for each playlist. A row's popup menu is built in
 * onItemClick, and PlayListMenuListener handles the chosen entry. Opening an item shows either an
 * editable playlist screen or a track list fetched from the LibraryProvider. Playlists pass
 * between screens as Bundle entries written by putPlayListInBundle and read back by
 * getPlayListFromBundle, so both must use the same keys. The three flags are fixed at construction
 * and steer the layout, the menu entries and which screen opens.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.talridex.usbaudioplayershared.ImageLoadTask.AlbumViews;
import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;
import com.talridex.usbplayernative.ESDPlayList;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for an ESDPlayList
 */
public class PlayListAdapter extends BaseListAdapter<ESDPlayList> {
    /**
     * Selects the row layout in onCreateViewHolder and decides whether onItemBound wires the row's
     * menu button.
     */
    private final boolean compactLayout;
    /**
     * When true, the popup offers Remove from favorites instead of Delete, Rename and Add to
     * library.
     */
    private final boolean isBookmarkView;
    /**
     * Passed to displayTracksOfPlayList when a row is opened; only then can the editable playlist
     * screen be chosen.
     */
    private final boolean isEditable;

    /**
     * Constructor
     */
    PlayListAdapter(Activity activity, ArrayList<ESDPlayList> items, boolean compactLayout, boolean isBookmarkView, LibraryProvider database, boolean isEditable, boolean canDelete, PlaybackSource source, String TAG) {
        // The activity must be an AppCompatActivity, or this cast throws ClassCastException. The
        // int argument is 40 dp in pixels, truncated: for example, density 2.0 gives 80 and
        // density 1.5 gives 60.
        super((AppCompatActivity) activity, items, database, canDelete, (int) (activity.getResources().getDisplayMetrics().density * 40), false, source, TAG);
        this.compactLayout = compactLayout;
        this.isBookmarkView = isBookmarkView;
        this.isEditable = isEditable;

        clickListenerAttached = true;
    }

    /**
     * Put a playlist in a bundle
     */
    static void putPlayListInBundle(Bundle b, ESDPlayList i) {
        // A null playlist leaves the bundle untouched. getPlayListFromBundle then finds no title
        // key and returns null.
        if (i != null) {
            // The title key is the marker that getPlayListFromBundle checks, so it must always be
            // written whenever a playlist is stored.
            b.putString("ESDPlayList_Title", i.getTitle());
            b.putString("ESDPlayList_Description", i.getDescription());
            b.putString("ESDPlayList_ID", i.getID());
            b.putString("ESDPlayList_ArtURL", i.getArtURL());
            b.putString("ESDPlayList_ThumbnailArtURL", i.getThumbnailArtURL());
            b.putLong("ESDPlayList_CreatedAt", i.getCreatedAt());
            b.putLong("ESDPlayList_UpdatedAt", i.getUpdatedAt());
            b.putBoolean("ESDPlayList_IsBookmark", i.isBookmark());
            b.putString("ESDPlayList_AddedAt", i.getAddedAt());
            b.putString("ESDPlayList_References", i.getReferences());
            b.putBoolean("ESDPlayList_IsAndroidDB", i.isAndroidDB());
            b.putInt("ESDPlayList_ModelNr", i.getModelNr());
        }
    }


    /**
     * Display tracks of a certain playlist
     */
    public static void displayTracksOfPlayList(final ESDPlayList playList, final LibraryProvider m_database, final Activity activity, boolean isEditable, final boolean canDelete) {
        try {
            // Only editable playlists that are neither playlist files (as AppUtils.isPlaylistFile
            // judges them) nor Android DB entries open the editable screen. Every other playlist
            // loads its tracks into a read-only track list.
            if (isEditable && !AppUtils.isPlaylistFile(playList.getTitle()) && !playList.isAndroidDB()) {
                // editable playlist
                Fragment playListFrag = new EditablePlayListFragment();
                Bundle b = new Bundle();
                b.putBoolean("i_deletable", canDelete);
                // The model number stored here comes from the source type of the database, not
                // from the playlist.
                b.putInt("ModelNr", MediaPlaybackService.getSourceType(m_database));
                putPlayListInBundle(b, playList);
                playListFrag.setArguments(b);

                // Switch to the screen
                ScreenSlidePagerActivity m_activity = ScreenSlidePagerActivity.m_activity;
                // m_activity is a static field; when it is null the fragment is built but never
                // shown, and only an error is logged.
                if (m_activity != null) {
                    m_activity.showFragment(playListFrag, "ESDEditablePlayListFragment", null, null, true);
                } else
                    Logger.logError( "Couldn't cast to ScreenSlidePagerActivity!");

            } else {
                // The track list screen is created inside the load callback, so it appears only
                // after the provider delivers tracks.
                ArtistsLoader tracksProvider = m_database.getTracksOfPlayListProvider(playList);
                tracksProvider.load(new ResultCallback<QueueItem>() {
                    @Override
                    public void onResult(ArrayList<QueueItem> trackList) {

                        // A null track list shows no screen and reports nothing.
                        if (trackList != null) {
                            try {
                                // Create the track list fragment
                                PlayListInfoFragment browser = new PlayListInfoFragment(trackList, m_database, false, false, canDelete, playList);
                                // The fragment receives the same provider that produced this list,
                                // together with the database's batch size.
                                browser.setFetcher(tracksProvider, m_database.getBatchSize());

                                // Switch to the screen
                                ScreenSlidePagerActivity m_activity = ScreenSlidePagerActivity.m_activity;
                                if (m_activity != null) {
                                    m_activity.showFragment(browser, "ESDTrackInfoBrowserFragment", null, null, true);
                                } else
                                    Logger.logError( "Couldn't cast to ScreenSlidePagerActivity!");
                            }
                            catch (Exception ex) {
                                // This inner catch covers the callback's body, which the outer
                                // catch does not reach if the provider runs the callback after
                                // load has returned.
                                ErrorReporter.showExceptionDialog(activity, "in onSuccess displayTracksOfPlayList", ex, true);
                            }
                        }
                    }
                }, 0, 0);
            }
        }
        catch (Exception e) {
            ErrorReporter.showExceptionDialog(activity, "in displayTracksOfPlayList", e, true);
        }
    }

    /**
     * Get a playlist from a bundle
     */
    static ESDPlayList getPlayListFromBundle(Bundle b) {
        ESDPlayList i = null;
        // Only the presence of the title decides whether a playlist is rebuilt. Missing keys for
        // other fields fall back to Bundle defaults: null strings, 0 for long and int, and false
        // for boolean.
        if (b.get("ESDPlayList_Title") != null) {
            i = ESDPlayList.createNew();
            // When createNew yields null, the method returns null even though a title was present.
            if (i != null) {
                i.setTitle(b.getString("ESDPlayList_Title"));
                i.setDescription(b.getString("ESDPlayList_Description"));
                i.setID(b.getString("ESDPlayList_ID"));
                i.setArtURL(b.getString("ESDPlayList_ArtURL"));
                i.setThumbnailArtURL(b.getString("ESDPlayList_ThumbnailArtURL"));
                i.setCreatedAt(b.getLong("ESDPlayList_CreatedAt"));
                i.setUpdatedAt(b.getLong("ESDPlayList_UpdatedAt"));
                i.setIsBookmark(b.getBoolean("ESDPlayList_IsBookmark"));
                i.setAddedAt(b.getString("ESDPlayList_AddedAt"));
                i.setReferences(b.getString("ESDPlayList_References"));
                i.setIsAndroidDB(b.getBoolean("ESDPlayList_IsAndroidDB"));
                i.setModelNr(b.getInt("ESDPlayList_ModelNr"));
            }
        }
        return i;
    }

    @Override
    protected void reloadData() {
    }

    @Override
    void runAction(ResultCallback<QueueItem> myQueueHandler, ResultCallback<QueueItem> shuffleCallback, Activity myActivity, LibraryProvider myDatabase, ArrayList<ESDPlayList> selectedItems) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        thread.start();
    }

    @Override
    protected void fillItemState(MediaMetadata metaData, ArrayList<View> selectedViews, int selectedPosition, AlbumViews v) {
    }

    @Override
    public void onItemBound(BaseListAdapter<ESDPlayList>.ItemViewHolder holder, final int position) {
        try {
            // Reads the playlist at the bound position; an out-of-range position throws and ends
            // in the error dialog below.
            final ESDPlayList playList = items.get(position);
            AlbumViews cachedViews = holder.views;

            // The views are attached in onCreateViewHolder; when they are missing, nothing in the
            // row is updated.
            if (cachedViews != null) {
                // In selection mode the cover image is reused as a checkbox, showing checked when
                // selectedPositions contains this position and unchecked otherwise.
                if (selectionMode) {
                    // Checkbox
                    if (selectedPositions.contains(position))
                        cachedViews.coverImage.setImageResource(DrawableIds.drawableChecked);
                    else
                        cachedViews.coverImage.setImageResource(DrawableIds.drawableUnchecked);
                }

                // The description takes precedence. Otherwise the last-modified time is shown if
                // it is above 0. If neither is set, the subtitle is cleared.
                if (playList.getDescription() != null && playList.getDescription().length() > 0)
                    cachedViews.subtitleText.setText(playList.getDescription());
                else if (playList.getUpdatedAt() > 0) {
                    // The Date constructor reads getUpdatedAt as milliseconds since the epoch. The
                    // text is formatted with the default locale's date-and-time style.
                    Date date = new Date(playList.getUpdatedAt());
                    cachedViews.subtitleText.setText("Last modified: " + DateFormat.getDateTimeInstance().format(date));
                } else
                    cachedViews.subtitleText.setText("");

                // Only the compact layout gets a menu-button listener here; in the default layout
                // this method leaves the menu button without one.
                if (compactLayout) {
                    cachedViews.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the holder's current position at click time rather than the
                            // captured position, which can be outdated after rows were removed. A
                            // negative value means the holder is no longer bound to an item, so
                            // the click is ignored.
                            int position = holder.getAdapterPosition(); // gets item position
                            if (position < 0)
                                return;
                            onItemClick(position, v);
                        }
                    });
                }

            }
        }
        catch (Exception e) {
            ErrorReporter.showExceptionDialog(activity, "onBindViewHolder ESDPlayListAdapter", e, true);
        }
    }

    /**
     * MenuBuilder and MenuPopupHelper are library-internal classes, hence the RestrictedApi
     * suppression. The menu is shown through MenuPopupHelper so that item icons are forced
     * visible.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onItemClick(int position, View v) {
        // Add to queue and Shuffle play are always added. A bookmark view adds Remove from
        // favorites; otherwise Delete is added, plus Rename and Add to library for titles ending
        // in "xml". Share is added for a TidalDatabase. PlayListMenuListener matches entries by
        // their title text, so these strings must stay distinct.
        PopupMenu popup = new PopupMenu(activity, v);

        ESDPlayList item = items.get(position);

        popup.getMenu().add(activity.getString(StringResources.stringAddToQueue)).setIcon(DrawableIds.drawablePlay);
        popup.getMenu().add(activity.getString(StringResources.stringShufflePlay)).setIcon(DrawableIds.drawableShuffle);

        if (isBookmarkView)
            popup.getMenu().add(activity.getString(StringResources.stringRemoveFromFavorites)).setIcon(DrawableIds.drawableRemove);
        else {
            popup.getMenu().add(activity.getString(StringResources.stringDelete)).setIcon(DrawableIds.drawableRemove);
            // This test is case-sensitive and has no dot, unlike the lowercased ".xml" test in
            // bindViews and loadArtwork. A title such as "list.XML" therefore gets no Rename or
            // Add to library entry.
            if (item.getTitle().endsWith("xml")) {
                popup.getMenu().add(activity.getString(StringResources.stringRename)).setIcon(DrawableIds.drawableRename);
                popup.getMenu().add(activity.getString(StringResources.stringAddToLibrary)).setIcon(DrawableIds.drawableLibrary);
            }
        }
        if (database instanceof TidalDatabase)
            popup.getMenu().add(activity.getString(StringResources.stringShare)).setIcon(DrawableIds.drawableShare);

        MenuBuilder menuBuilder = (MenuBuilder) popup.getMenu();
        MenuPopupHelper menuPopupHelper = new MenuPopupHelper(activity, menuBuilder, v);
        menuPopupHelper.setForceShowIcon(true);
        menuPopupHelper.show();
        // The listener keeps both the position and the item as they were when the menu was built.
        popup.setOnMenuItemClickListener(new PlayListMenuListener(this, position, item));
    }

    @Override
    String computeTag(AlbumViews v, ESDPlayList album, boolean[] needToFetch) {
        // The key is the thumbnail URL if it is non-empty, otherwise the art URL, otherwise title
        // plus ID with needToFetch cleared. For example, title "Road" with ID "7" and no URLs
        // gives key "Road7" and needToFetch[0] false. The one-element array is how the flag is
        // returned to the caller.
        String key = album.getTitle() + album.getID();
        needToFetch[0] = true;
        if (album.getThumbnailArtURL() != null && album.getThumbnailArtURL().length() > 0)
            key = album.getThumbnailArtURL();
        else if (album.getArtURL() != null && album.getArtURL().length() > 0)
            key = album.getArtURL();
        else
            needToFetch[0] = false;

        return key;
    }

    @Override
    String getKey(ESDPlayList item) {
        // Rows are identified by getUniqueID, which is separate from the artwork key built in
        // computeTag.
        return item.getUniqueID();
    }

    @Override
    void onItemOpened(MediaMetadata metaData, ESDPlayList item, ArrayList<View> selectedViews, int selectedPosition) {
        // Opening uses the adapter's own isEditable and canDelete flags, so the same item can open
        // different screens in different adapters.
        displayTracksOfPlayList(item, database, activity, isEditable, canDelete);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching to the parent, as a list row must.
        View v = LayoutInflater.from(parent.getContext()).inflate(compactLayout ? LayoutIds2.layoutCompact : LayoutIds2.layoutDefault, parent, false);

        AlbumViews albumViews = new AlbumViews();
        albumViews.titleText = (TextView) v.findViewById(ResourceIds.resourceIdTitle);
        albumViews.subtitleText = (TextView) v.findViewById(ResourceIds.resourceIdSubtitle);
        albumViews.coverImage = (ImageView) v.findViewById(ResourceIds.resourceIdCover);
        albumViews.menuButton = (ImageView) v.findViewById(ResourceIds.resourceIdMenu);
        albumViews.playButton = (ImageView) v.findViewById(ResourceIds.resourceIdPlay);
        albumViews.boundKey = "";
        // The views are stored both as the row's tag and on the holder; onItemBound reads them
        // from holder.views.
        v.setTag(albumViews);

        ItemViewHolder itemViewHolder = new ItemViewHolder(v);
        itemViewHolder.views = albumViews;

        return itemViewHolder;
    }

    @Override
    void bindViews(AlbumViews viewHolder, ESDPlayList playList) {
        // Title rules are tried in order. A ".xml" title, in any case, shows without its
        // extension. A playlist file, when a binder is connected, shows its file name with an m3u
        // read-only suffix. An Android DB entry shows its file name with a DB suffix. Anything
        // else shows the raw title. A playlist file with no binder falls through to the later
        // rules.
        if (playList.getTitle().toLowerCase().endsWith(".xml")) {
            String stripped = AppUtils.stripFileExtension(playList.getTitle());
            viewHolder.titleText.setText(stripped);
        } else if (AppUtils.isPlaylistFile(playList.getTitle()) && AppUtils.playbackBinder != null) {
            // A non-negative model number resolves the file through that model's browse service. A
            // negative one treats the title as a local path.
            if (playList.getModelNr() >= 0) {
                FileEntry file = AppUtils.playbackBinder.getBrowseService(playList.getModelNr()).getFileEntry(playList.getTitle(), false);
                // When the browse service finds no file, the title text is not set at all, so the
                // row keeps whatever text it had before.
                if (file != null){
                    viewHolder.titleText.setText(AppUtils.stripFileExtension(file.getName()) + " (m3u, read-only)");
                }
            } else {
                FileEntry file = new LocalFile(playList.getTitle());
                viewHolder.titleText.setText(AppUtils.stripFileExtension(file.getName()) + " (m3u, read-only)");
            }
        } else if (playList.isAndroidDB()) {
            // File is used here only to take the last path segment of the stored title.
            File f = new File(playList.getTitle());
            viewHolder.titleText.setText(AppUtils.stripFileExtension(f.getName()) + " (Android DB, read-only)");
        } else
            viewHolder.titleText.setText(playList.getTitle());
    }

    @Override
    boolean loadArtwork(ImageLoadTask loadForViewHolder, AlbumViews viewHolder, ESDPlayList item, String key, String ID) {
        // Only non-Android-DB playlists with a ".xml" title, in any case, get playlist artwork set
        // up, at 40 dp; density 3.0 gives 120 pixels. Both branches return true.
        if (!item.isAndroidDB() && item.getTitle().toLowerCase().endsWith(".xml")) {
            int dipHeight = (int) (40.0 * activity.getResources().getDisplayMetrics().density);
            loadForViewHolder.setupForPlayList(viewHolder, item, viewHolder.titleText.getText().toString(), activity, item.getID(), database, placeholder, dipHeight);
            return true;
        } else
            return true;
    }

    @Override
    void loadArtworkNow(ImageLoadTask loadForViewHolder, AlbumViews viewHolder, ESDPlayList item, String key, String ID) {
        // Load the cell properly with the url
        int dip = (int) (65.0 * activity.getResources().getDisplayMetrics().density);
        // itemHeight is 65 dp in pixels, truncated; for example, density 2.0 gives 130.
        itemHeight = dip;
        if (database instanceof TidalDatabase) {
            // With density 2.0, 130 × 0.66875 = 86.9375, truncated to 86, which is used both as
            // textWidth and as the image height. Both branches then set up the cell with the
            // thumbnail URL in the same way.
            textWidth = (int) (dip * 0.66875F);
            loadForViewHolder.setImageHeight(textWidth);
            loadForViewHolder.setupCellWithUrl(viewHolder, item.getThumbnailArtURL(), viewHolder.titleText.getText().toString(), activity, item.getTitle(), placeholder, dip);
        } else {
            loadForViewHolder.setupCellWithUrl(viewHolder, item.getThumbnailArtURL(), viewHolder.titleText.getText().toString(), activity, item.getTitle(), placeholder, dip);
        }
    }
}
