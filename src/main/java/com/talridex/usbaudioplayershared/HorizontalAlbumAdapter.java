/*
 * Adapts a list of ESDAlbum items to horizontal album cells, supplying the hooks that
 * BaseListAdapter calls for binding, artwork loading, opening and queuing. onCreateViewHolder
 * inflates a cell and gathers its views into an AlbumViews holder. bindViews fills in the title,
 * and onItemBound adds the artist, the popup-menu click handlers and a quality badge. computeTag,
 * getKey, loadArtwork and getOrInitImageSize feed ImageLoadTask, with one cached Dimensions shared
 * by every cell. onItemOpened and fillItemState prepare a shared-element transition into the
 * album's tracks, and runAction gathers those tracks on a new thread.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talridex.usbplayernative.ESDAlbum;

import java.util.ArrayList;
import java.util.List;

public class HorizontalAlbumAdapter extends BaseListAdapter<ESDAlbum> implements SelectionListener {

    /**
     * Single image size for every cell, created by the first getOrInitImageSize call and then
     * returned unchanged; read and written only under this adapter's lock.
     */
    OneImageCache.Dimensions cachedSize = null;
    PlaybackSource listener;

    public HorizontalAlbumAdapter(AppCompatActivity activity, ArrayList<ESDAlbum> albums,
                                  LibraryProvider esdDatabase, int placeholderImage,
                                  boolean delete, String transitionNamePrefix, PlaybackSource playbackSourceListener

    ) {
        super(activity, albums, esdDatabase, delete, placeholderImage, false,
                playbackSourceListener, transitionNamePrefix);
        listener = playbackSourceListener;
        this.clickListenerAttached = true;
    }

    /**
     * Items change only through setAlbums, so there is nothing to reload here.
     */
    @Override
    protected void reloadData() {
        // do nothing
    }

    @Override
    void runAction(ResultCallback<MediaQueue.QueueItem> callback, ResultCallback<MediaQueue.QueueItem> errorCallback, Activity context, LibraryProvider esdDatabase, ArrayList<ESDAlbum> items) {

        // Gathering runs on a fresh thread, so the caller returns at once; it starts from album
        // index 0 with two new empty lists and hands both callbacks on unchanged.
        new Thread(new Runnable() {
            public void run() {
                AlbumListAdapter.gatherTracksOfAlbums(0, new ArrayList<>(), new ArrayList<>(), callback, errorCallback, context, esdDatabase, items);
            }
        }).start();
    }

    @Override
    protected void fillItemState(MediaMetadata loadingState,
                                  ArrayList<View> sharedElements, int position,
                                  ImageLoadTask.AlbumViews views) {
        // start a shared element transition to a track browser
        sharedElements.add(views.coverImage);
        sharedElements.add(views.titleText);
        sharedElements.add(views.subtitleText);
        // The transition prefix travels to the opened view in the title field of loadingState.
        loadingState.title = transitionPrefix;
        // Names are collected in the same order as the views added to sharedElements above (cover,
        // title, subtitle), so the two lists pair up by index.
        ArrayList<String> names = new ArrayList<>();
        names.add(views.coverImage.getTransitionName());
        names.add(views.titleText.getTransitionName());
        names.add(views.subtitleText.getTransitionName());

        // The names are stored under the album's unique ID, the same value getKey returns for this
        // album.
        loadingState.putEntry(items.get(position).getUniqueID(), names);
    }

    @Override
    public void onItemBound(BaseListAdapter<ESDAlbum>.ItemViewHolder holder, int position) {
        try {
            ESDAlbum theAlbum = items.get(position);
            ImageLoadTask.AlbumViews views = holder.views;
            views.subtitleText.setText(theAlbum.getArtist());
            // The row and the menu button open the same popup menu. Each reads
            // getBindingAdapterPosition at click time, so a cell that has moved since binding
            // still acts on its current album rather than a captured position.
            views.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = holder.getBindingAdapterPosition();
                    AlbumListAdapter.showPopupMenu(pos,
                            database, activity, items, canDelete, new ActionListener() {
                        @Override
                        public void onAction() {
                            // Whatever the menu action did, the whole list is rebound afterwards.
                            notifyDataSetChanged();
                        }
                    }, view);
                }
            });
            views.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = holder.getBindingAdapterPosition();
                    AlbumListAdapter.showPopupMenu(pos, database, activity, items, canDelete,
                            new ActionListener() {
                        @Override
                        public void onAction() {
                            notifyDataSetChanged();
                        }
                    }, view);
                }
            });
            // Badge precedence: MQA comes first, but only while AppConfig.animationsEnabled is
            // set. Next is a HI_RES quality string, when the hi-res logo setting allows it.
            // Otherwise the overlay is hidden, which also clears a badge left on a recycled cell.
            if (theAlbum.isMQA() && AppConfig.animationsEnabled) {
                views.overlayImage.setImageResource(DrawableIds.mqaBadge);
                views.overlayImage.setVisibility(View.VISIBLE);
            } else if (theAlbum.getAudioQuality() != null && ImageLoadTask.isHiResLogoEnabled(activity) && theAlbum.getAudioQuality().contentEquals("HI_RES")) {
                views.overlayImage.setImageResource(DrawableIds.hiResBadge);
                views.overlayImage.setVisibility(View.VISIBLE);
            } else
                views.overlayImage.setVisibility(View.GONE);
        } catch (Exception e) {
            // Errors while binding are shown in a dialog on ScreenSlidePagerActivity.m_activity
            // instead of propagating out of the bind.
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "onBindViewHolderSpecial HorizontalESDAlbumAdapter", e, true);
        }
    }

    @Override
    public synchronized OneImageCache.Dimensions getImageSize() {
        // Null until getOrInitImageSize has run once.
        return cachedSize;
    }

    @Override
    public synchronized OneImageCache.Dimensions getOrInitImageSize(int defaultMaxWidth, int defaultMaxHeight) {
        // The first caller's defaults fix the size for every later caller: after a call with (300,
        // 300), a call with (500, 500) still returns 300 by 300.
        if (cachedSize == null)
            cachedSize = new OneImageCache.Dimensions(defaultMaxWidth, defaultMaxHeight);

        return cachedSize;
    }

    /**
     * Taps are handled by the rowLayout listener set in onItemBound, so this callback does
     * nothing.
     */
    @Override
    public void onItemClick(int position, View v) {

    }

    List<ESDAlbum> getAlbums() {
        return items;
    }

    @Override
    String computeTag(ImageLoadTask.AlbumViews views, ESDAlbum esdAlbum,
                           boolean[] hasExternalArt) {
        // The key starts as the title plus the artist when one is present. It is replaced by the
        // thumbnail URL or, failing that, the full art URL when either is non-empty. Title A,
        // artist B and no URLs give AB.
        String label = esdAlbum.getTitle();
        if (esdAlbum.getArtist() != null)
            label += esdAlbum.getArtist();
        boolean ext = true;
        if (esdAlbum.getThumbnailArtURL() != null && esdAlbum.getThumbnailArtURL().length() > 0)
            label = esdAlbum.getThumbnailArtURL();
        else if (esdAlbum.getArtURL() != null && esdAlbum.getArtURL().length() > 0)
            label = esdAlbum.getArtURL();
        else
            ext = false;
        // hasExternalArt is a one-element out parameter, true only when a URL became the key.
        hasExternalArt[0] = ext;
        return label;
    }

    @Override
    String getKey(ESDAlbum esdAlbum) {
        return esdAlbum.getUniqueID();
    }

    @Override
    void onItemOpened(MediaMetadata loadingState,
                     ESDAlbum album, ArrayList<View> sharedElements, int position) {
        // A BrowserFragment host is flagged to postpone its transition before the album's tracks
        // are displayed.
        if (host instanceof BrowserFragment) {
            ((BrowserFragment) host).postponeTransition = true;
        }
        AlbumListAdapter.displayTracksOfAlbum(album, activity, database, false, false, canDelete, sharedElements,
                loadingState);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.horizontalAlbumItem,
                parent, false);
        ImageLoadTask.AlbumViews views = new ImageLoadTask.AlbumViews();
        views.titleText = (TextView) view.findViewById(ResourceIds.albumTitle);
        views.subtitleText = (TextView) view.findViewById(ResourceIds.albumSubtitle);
        views.coverImage = (ImageView) view.findViewById(ResourceIds.albumCover);
        views.menuButton = (ImageView) view.findViewById(ResourceIds.albumMenuButton);
        views.overlayImage = (ImageView) view.findViewById(ResourceIds.albumOverlay);
        views.playButton = (ImageView) view.findViewById(ResourceIds.albumPlayButton);
        views.rowLayout = (LinearLayout) view.findViewById(ResourceIds.albumRow);
        views.boundKey = "";
        ItemViewHolder holder = new ItemViewHolder(view);
        holder.views = views;
        return holder;
    }

    public void setAlbums(ArrayList<ESDAlbum> albums) {
        // Keeps the given list itself rather than a copy, then rebinds every cell.
        items = albums;
        notifyDataSetChanged();
    }

    @Override
    void bindViews(ImageLoadTask.AlbumViews views, ESDAlbum album) {
        // Only the title is set here; the artist subtitle is filled in onItemBound.
        views.titleText.setText(album.getTitle());
    }

    @Override
    boolean loadArtwork(ImageLoadTask task, ImageLoadTask.AlbumViews views, ESDAlbum album, String key, String genreName) {
        // Registers this adapter, which holds the shared cell size, as the task's size provider
        // before setup.
        task.setSizeProvider(this);
        task.setupForAlbum(views, album, album.getID(), album.getTitle(), activity, genreName,
                database, placeholder, itemHeight);
        return true;
    }

    @Override
    void loadArtworkNow(ImageLoadTask task, ImageLoadTask.AlbumViews views, ESDAlbum album, String key, String genreName) {
        task.setSizeProvider(this);
        // Sets the cell up through setupCellWithUrl with genreName, instead of by album ID as
        // loadArtwork does.
        task.setupCellWithUrl(views, genreName, album.getTitle(), activity,
                genreName, placeholder, itemHeight);
    }

}
