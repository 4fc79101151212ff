/*
 * Shows playlists as list rows and turns row actions into queue and library operations. Rows are
 * created in onCreateViewHolder and filled through bindViews, onItemBound and the artwork hooks. A
 * row click opens a popup menu: its choices load a playlist's tracks and hand them to the playback
 * binder, or call TidalDatabase to remove, favorite or share. runAction collects the tracks of
 * several playlists one after another, started on a new thread. The image size given to the image
 * binder is shared by all rows and guarded by the adapter's monitor.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.talridex.usbplayernative.ESDPlayList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Row adapter for playlists. As a SelectionListener it hands the image binder a source size
 * through getImageSize and getOrInitImageSize.
 */
public class PlaylistAdapter extends BaseListAdapter<ESDPlayList> implements SelectionListener {
    /**
     * Target of Play now and Add to queue. When it is null, those choices still load the tracks
     * but do nothing with them.
     */
    MediaPlaybackService.LocalBinder playbackService;
    /**
     * Stays null until the first getOrInitImageSize call fixes it. It is read and written by the
     * synchronized size methods.
     */
    OneImageCache.Dimensions imageSize = null;
    boolean  isEditable;
    private final int imageWidth;
    private final int imageHeight;

    public PlaylistAdapter(Activity activity, ArrayList<ESDPlayList> playLists, LibraryProvider database, int playerHeight, boolean enableSelection, boolean allowRemove, MediaPlaybackService.LocalBinder playbackService, boolean isEditable, String transitionPrefix, PlaybackSource listener){
        super((AppCompatActivity) activity, playLists, database, allowRemove, playerHeight, false, listener, transitionPrefix);

        this.playbackService = playbackService;
        this.isEditable = isEditable;
        Resources r = activity.getResources();
        // Width comes from playerHeight when that exceeds 10, otherwise from 65 dp. Height is
        // 0.66875 of the width, truncated. With playerHeight 0 and density 2.0 the size is 130 by
        // 86; with playerHeight 200 it is 200 by 133.
        if (playerHeight > 10)
            this.imageWidth = playerHeight;
        else
            this.imageWidth = (int) (65.0 * r.getDisplayMetrics().density);
        this.imageHeight =
                (int)(.66875F * this.imageWidth);

        // One placeholder drawable, taken from the art cache at the row image size, is handed to
        // the binder for every row of this adapter.
        Bitmap tmp = AppUtils.getArtCache(activity).findLargerOrScaled(new OneImageCache.Dimensions(imageWidth, imageHeight), true);
        placeholder = new BitmapDrawable(r, tmp);
        placeholder.setFilterBitmap(false);
        placeholder.setDither(false);
    }

    /**
     * Loads the playlists from index onward, one at a time. Each result is appended to tracks, and
     * only then is the next index requested, so tracks keep playlist order. An index outside the
     * list ends the chain and passes the gathered list to callback; for an empty playLists that
     * happens at once with an empty list. If appending or the next step throws, a dialog is shown
     * and callback is not called.
     */
    static void gatherTracksOfPlayLists(final int index, final ArrayList<MediaQueue.QueueItem> tracks, final ResultCallback<MediaQueue.QueueItem> callback, final Activity  activity, final LibraryProvider database, final List<ESDPlayList> playLists) {
        if (index < 0 || index >= playLists.size()) {
            callback.onResult(tracks);
            return;
        }

        database.getTracksOfPlayListProvider(playLists.get(index)).load(new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> _trackList) {
                try {
                    tracks.addAll(_trackList);
                    gatherTracksOfPlayLists(index + 1, tracks, callback, activity, database, playLists);
                }catch (Exception e) {
                    ErrorReporter.showExceptionDialog(activity, "in gatherTracksOfPlaylists", e, true);
                }
            }
        }, 0, 0);
    }

    /**
     * Returns at once. Gathering starts on a new thread with a fresh empty list, and callback
     * receives the merged tracks of all the given playlists.
     */
    @Override
    void runAction(final ResultCallback<MediaQueue.QueueItem> callback, ResultCallback<MediaQueue.QueueItem> callbackAdd, final Activity activity, final LibraryProvider database, final ArrayList<ESDPlayList> playLists) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                final ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();
                gatherTracksOfPlayLists(0, tracks, callback, activity, database, playLists);
            }
        });
        t.start();
    }

    @Override
    protected void reloadData() {

    }

    /**
     * Registers the cover, title and subtitle views as shared elements. Their transition names are
     * stored in the same order under the playlist's unique ID, and the loading state's title
     * carries transitionPrefix.
     */
    @Override
    protected void fillItemState(MediaMetadata loadingState, ArrayList<View> sharedElements, int position, ImageLoadTask.AlbumViews holder) {
        sharedElements.add(holder.coverImage);
        sharedElements.add(holder.titleText);
        sharedElements.add(holder.subtitleText);

        loadingState.title = transitionPrefix;

        ArrayList<String> transNames = new ArrayList<String>();
        transNames.add(holder.coverImage.getTransitionName());
        transNames.add(holder.titleText.getTransitionName());
        transNames.add(holder.subtitleText.getTransitionName());

        loadingState.putEntry(items.get(position).getUniqueID(), transNames);
    }

    /**
     * An OutOfMemoryError while binding is only logged, while other exceptions raise an error
     * dialog. In both cases the row keeps whatever was set before the failure.
     */
    @Override
    public void onItemBound(final ItemViewHolder holder, final int position) {
        try {
            final ESDPlayList esdPlayList = items.get(position);

            ImageLoadTask.AlbumViews vh = holder.views;

            // A null or empty description clears the subtitle text.
            if (esdPlayList.getDescription() != null && esdPlayList.getDescription().length() > 0)
                vh.subtitleText.setText(esdPlayList.getDescription());
            else
                vh.subtitleText.setText("");

            vh.rowLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // The position is read at click time rather than captured at bind time,
                    // because the row may have moved since binding. A negative value means the
                    // holder no longer has an adapter position, and the click is ignored.
                    int position = holder.getAdapterPosition();
                    if (position < 0)
                        return;
                    PlaylistAdapter.this.onItemClick(position, view);
                }
            });
        }catch(OutOfMemoryError e) {
            Progress.appendErrorLog("Out of memory in onBindViewHolder HorizontalESDPlayListAdapter");
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(activity, "in onBindViewHolder HorizontalESDPlayListAdapter", e, true);
        }
    }

    @Override
    public synchronized OneImageCache.Dimensions getImageSize() {
        return imageSize;
    }

    /**
     * The first caller's width and height win. After a call with 120 by 80, a later call with 200
     * by 150 still returns the 120 by 80 object. Because this method and getImageSize share the
     * monitor, concurrent first calls create only one object.
     */
    @Override
    public synchronized OneImageCache.Dimensions getOrInitImageSize(int width, int height) {
        if (imageSize == null)
            imageSize = new OneImageCache.Dimensions(width, height);
        return imageSize;
    }

    /**
     * Builds the menu on each click. Play now and Add to queue are always present. For a
     * TidalDatabase, Remove appears when canDelete is set. Otherwise Favorite appears, but only
     * when the cached favorite IDs are loaded and do not include this playlist's ID. Share is
     * added in both cases.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void onItemClick(final int index, final View root) {
        PopupMenu popup = new PopupMenu(root.getContext(), root);
        Menu menu = popup.getMenu();

        MenuItem playNowItem = menu.add(root.getContext().getString(StringIds.stringLowH));
        playNowItem.setIcon(DrawableRes.iconPlay);
        MenuItem addItemToQueue = menu.add(root.getContext().getString(StringIds.stringLowL3));
        addItemToQueue.setIcon(DrawableRes.iconAddToQueue);
        if (database instanceof TidalDatabase) {
            if (this.canDelete) {
                MenuItem removeItem = menu.add(activity.getString(StringIds.stringCapY3));
                removeItem.setIcon(DrawableRes.iconDelete);
            } else {
                TidalDatabase tidalDB = (TidalDatabase) database;
                if ((tidalDB.getCachedFavoriteIds() != null) && (!tidalDB.getCachedFavoriteIds().PLAYLIST.contains(items.get(index).getID()))) {
                    MenuItem favoriteItem = menu.add(activity.getString(StringIds.stringLowI));
                    favoriteItem.setIcon(DrawableRes.iconFavorite);
                }
            }
            MenuItem shareItem = menu.add(activity.getString(StringIds.stringLowU4));
            shareItem.setIcon(DrawableRes.iconShare);
        }
        MenuPopupHelper menuHelper = new MenuPopupHelper(root.getContext(), (MenuBuilder) popup.getMenu(), root); // anchor: your button in the row
        menuHelper.setForceShowIcon(true);// icons in addition to title
        menuHelper.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    // Returns true without acting when the item is missing or no global playback
                    // binder is set. This applies even to Remove, Favorite and Share, which do not
                    // use the binder.
                    if ((item == null) || (AppUtils.playbackBinder == null))
                        return true;
                    // Choices are matched by comparing their titles with the same localized
                    // strings used to build the menu, in the order below. Two choices sharing a
                    // title would both run the first matching branch.
                    String itemString = item.getTitle().toString();
                    if (itemString.compareTo(activity.getString(StringIds.stringLowH)) == 0) { // Play now
                        // index was captured when the menu opened, so the playlist at that
                        // position at the time of the choice is used.
                        database.getTracksOfPlayListProvider(items.get(index)).load(new ResultCallback<MediaQueue.QueueItem>() {
                            @Override
                            public void onResult(ArrayList<MediaQueue.QueueItem> _trackList) {
                                try {
                                    if (playbackService != null)
                                        playbackService.getPlaylist().addTracksToQueue(playbackService.serviceRef.get(), _trackList, false, false);
                                }catch (Exception e) {
                                    ErrorReporter.showExceptionDialog(activity, "in onSuccess showPopUpMenu HorizontalESDPlayListAdapter", e, true);
                                }
                            }
                        }, 0, 0);

                    } else if (itemString.compareTo(activity.getString(StringIds.stringLowL3)) == 0){ // Add to queue
                        database.getTracksOfPlayListProvider(items.get(index)).load(new ResultCallback<MediaQueue.QueueItem>() {
                            @Override
                            public void onResult(ArrayList<MediaQueue.QueueItem> _trackList) {
                                try {
                                    if (playbackService != null)
                                        playbackService.addToQueue(_trackList, false);
                                }catch(Exception e) {
                                    ErrorReporter.showExceptionDialog(activity, "in onSuccess showPopUpMenu HorizontalESDPlayListAdapter", e, true);
                                }

                            }
                        }, 0, 0);
                    } else if (itemString.compareTo(activity.getString(StringIds.stringCapY3)) == 0) { // Remove
                        // The cast holds because Remove is only added for a TidalDatabase.
                        TidalDatabase tidalDB = (TidalDatabase) database;
                        if (tidalDB != null) {
                            ESDPlayList selectedItem = items.get(index);
                            // Bookmarked playlists go through removeFavoritePlaylist, all others
                            // through deletePlaylist.
                            if (!selectedItem.isBookmark())
                                tidalDB.deletePlaylist(selectedItem.getID());
                            else
                                tidalDB.removeFavoritePlaylist(selectedItem.getID());
                            // The row is taken out of items by its captured index right after the
                            // database call, and notifyDataSetChanged then signals a full refresh.
                            items.remove(index);
                            notifyDataSetChanged();
                        }

                    } else if (itemString.compareTo(activity.getString(StringIds.stringLowI)) == 0) { // Favorite
                        TidalDatabase tidalDB = (TidalDatabase) database;
                        if (tidalDB != null)
                            tidalDB.addPlaylistToFavorites(items.get(index).getID());
                    } else if (itemString.compareTo(activity.getString(StringIds.stringLowU4)) == 0) { // Share
                        ESDPlayList selectedPlaylist = items.get(index);

                        // The shared text names the playlist by title and links to it by its ID.
                        // The chooser lets the user pick the receiving app.
                        if ((database instanceof TidalDatabase) && (selectedPlaylist != null)) {
                            Intent sharingIntent = new Intent();
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Listen to \"" + selectedPlaylist.getTitle() + "\" on TIDAL");
                            sharingIntent.setAction(Intent.ACTION_SEND);
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check out this playlist on TIDAL: \"" + selectedPlaylist.getTitle() + "\"\n" + "https://tidal.com/playlist/" + selectedPlaylist.getID());
                            activity.startActivity(Intent.createChooser(sharingIntent, "Share by"));

                        }
                    }
                } catch (Exception e) {
                    // Any failure inside a choice is only logged, and the listener then returns
                    // false.
                    Progress.appendErrorLog("Exception in showPopUpMenu HorizontalESDPlayListAdapter " + e);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /**
     * Picks the artwork key: the thumbnail URL if non-empty, else the full art URL, else title
     * plus ID with hasArt[0] set to false. A playlist titled Mix with ID 42 and no URLs yields
     * Mix42 and no art.
     */
    @Override
    String computeTag(ImageLoadTask.AlbumViews holder, ESDPlayList item, boolean[] hasArt) {
        String iconURL = item.getTitle() + item.getID();
        boolean has = true;
        if (item.getThumbnailArtURL() != null && item.getThumbnailArtURL().length() > 0)
            iconURL = item.getThumbnailArtURL();
        else if (item.getArtURL() != null && item.getArtURL().length() > 0)
            iconURL = item.getArtURL();
        else
            has = false;
        hasArt[0] = has;
        return iconURL;
    }

    /**
     * Returns the adapter's own list, not a copy, so changing it changes the rows.
     */
    ArrayList<ESDPlayList> getPlayLists() {
        return items;
    }
    @Override
    String getKey(ESDPlayList playList) { return playList.getUniqueID(); }

    @Override
    void onItemOpened(MediaMetadata loadingState, ESDPlayList esdPlayList, ArrayList<View> sharedElements, int index) {
        // Opening a row shows its tracks, using this adapter's editable and delete flags.
        PlayListAdapter.displayTracksOfPlayList(esdPlayList, database, activity, isEditable, canDelete);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.horizontalPlaylistListItem, parent, false);
        final ImageLoadTask.AlbumViews vider = new ImageLoadTask.AlbumViews();
        vider.titleText = view.findViewById(ViewIds.resourceIdLowerP2);
        vider.subtitleText = view.findViewById(ViewIds.resourceIdLowerQ2);
        vider.coverImage = view.findViewById(ViewIds.resourceIdLowerG2);
        vider.menuButton = view.findViewById(ViewIds.resourceIdLowerW3);
        vider.overlayImage = view.findViewById(ViewIds.resourceIdLowerD2);
        vider.playButton = view.findViewById(ViewIds.resourceIdLowerC1);
        vider.rowLayout = view.findViewById(ViewIds.resourceIdH4);
        vider.boundKey = "";

        PlaylistAdapter.ItemViewHolder holder = new ItemViewHolder(view);
        holder.views = vider;
        return holder;
    }

    /**
     * Replaces the list reference instead of copying entries, then signals a full refresh.
     * getItemCount follows the new list from then on.
     */
    public void setPlayLists(ArrayList<ESDPlayList> playLists) {
        items = playLists;
        notifyDataSetChanged();
    }

    /**
     * The checks run in this order. Titles ending in .xml, in any case, lose their extension and
     * never get a read-only note. Playlist files and Android DB playlists show their file name
     * without extension plus a read-only note. Anything else shows the raw title.
     */
    @Override
    void bindViews(ImageLoadTask.AlbumViews holder, ESDPlayList item) {
        if (item.getTitle().toLowerCase().endsWith(".xml"))
            holder.titleText.setText(AppUtils.stripFileExtension(item.getTitle()));
        else {
            if (AppUtils.isPlaylistFile(item.getTitle())) {
                File playListUri = new File(item.getTitle());
                holder.titleText.setText(AppUtils.stripFileExtension(playListUri.getName()) + " (m3u, read-only)");
            } else if (item.isAndroidDB()) {
                File playListUri = new File(item.getTitle());
                holder.titleText.setText(AppUtils.stripFileExtension(playListUri.getName()) + " (Android DB, read-only)");
            } else
                holder.titleText.setText(item.getTitle());
        }
    }

    /**
     * Reads the title back from the row's text view, so it uses whatever bindViews put there. It
     * always reports true.
     */
    @Override
    boolean loadArtwork(ImageLoadTask binder, ImageLoadTask.AlbumViews holder, ESDPlayList item, String key, String esdPlayListKey) {
        binder.setImageHeight(this.imageHeight);
        binder.setupCell(holder, holder.titleText.getText().toString(), activity, item.getTitle(), placeholder, this.imageWidth);
        return true;
    }

    /**
     * Unlike loadArtwork, this path loads from esdPlayListKey, which is passed as both the URL and
     * the key argument.
     */
    @Override
    void loadArtworkNow(ImageLoadTask binder, ImageLoadTask.AlbumViews holder, ESDPlayList item, String key, String esdPlayListKey) {
        binder.setImageHeight(this.imageHeight);
        // With this adapter as size provider, the first size asked for through getOrInitImageSize
        // stays fixed for all rows.
        binder.setSizeProvider(this);
        binder.setupCellWithUrl(holder, esdPlayListKey, item.getTitle(), activity, esdPlayListKey, placeholder, this.imageWidth);
    }


}
