/*
 * Binds a list of playlists to cover-and-title cards in a RecyclerView. Cover art is loaded in the
 * background by ImageLoadTask jobs running on a four-thread pool, and a cached image is shown as a
 * placeholder until each one loads. Tapping a cover fetches the mix's tracks through
 * TidalDatabase.fetchMyMixTracks and opens them in a TrackInfoBrowserFragment. Tapping the card
 * offers "play next" or "add to queue" through the playback binder. The pool is shut down when the
 * adapter is detached and recreated when it is attached again. The image size is shared with the
 * loader threads through two synchronized methods.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HorizontalPlayListAdapter2 extends RecyclerView.Adapter<ImageLoadTask.ListItemHolder> implements SelectionListener {
    protected List<ESDPlayList> playLists;
    protected ExecutorService executor;
    private Activity activity;
    private TidalDatabase database;
    private int artSize;
    protected BitmapDrawable placeholderDrawable = null;
    /**
     * Equals 43, since 255 * 0.17 is 43.35 and the int cast drops the fraction; it is handed to
     * every ImageLoadTask through setImageHeight.
     */
    private int loadingAlpha = (int) (255 * 0.17);
    MediaPlaybackService.LocalBinder playbackService;
    /**
     * Set once by the first getOrInitImageSize call and then shared by every load task.
     */
    OneImageCache.Dimensions imageSize = null;

    public HorizontalPlayListAdapter2(Activity activity, List<ESDPlayList> items, TidalDatabase dbHandler, int size, MediaPlaybackService.LocalBinder playbackService) {
        this.activity = activity;
        this.playLists = items;
        this.database = dbHandler;
        this.playbackService = playbackService;
        Resources res = null;

        // Resources come from the activity when there is one, and otherwise from the service the
        // binder refers to.
        if (activity != null)
            res = activity.getResources();
        else if (playbackService != null && playbackService.serviceRef != null && playbackService.serviceRef.get() != null)
            res = playbackService.serviceRef.get().getResources();

        // A size of 10 or less is replaced by 65 density-independent pixels, for example 130
        // pixels at density 2.0, while larger values are used as pixel sizes unchanged.
        if (size > 10) {
            artSize = size;
        } else {
            artSize = (int) (res.getDisplayMetrics().density * 65.0);
        }

        Bitmap cachedArt = null;
        if (activity != null || playbackService != null) {
            OneImageCache artCache = AppUtils.getArtCache(activity != null ? activity : playbackService.serviceRef.get());
            OneImageCache.Dimensions dim = new OneImageCache.Dimensions(artSize, artSize);
            // Takes a cached image matching the cover size, or a larger or scaled one, as the
            // shared placeholder; with no cached art, placeholderDrawable stays null and covers
            // are not reset before loading.
            cachedArt = artCache.findLargerOrScaled(dim, true);
        }

        if (cachedArt != null) {
            if (res == null)
                placeholderDrawable = new BitmapDrawable(cachedArt);
            else
                placeholderDrawable = new BitmapDrawable(res, cachedArt);
            placeholderDrawable.setFilterBitmap(false);
            placeholderDrawable.setDither(false);
        }

        executor = Executors.newFixedThreadPool(4);
    }

    public static void displayTracks(final ESDPlayList mm, TidalDatabase database, final Activity activity) {
        try {
            database.fetchMyMixTracks(mm.getID(), new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> items) {
                    // A null result is ignored, so nothing is shown when the fetch yields no list.
                    if (items != null) {
                        try {
                            TrackInfoBrowserFragment trackInfoBrowserFragment = new TrackInfoBrowserFragment(items, database, false, false, false, mm, "TidalMyMixesESDTrackInfoBrowserFragment");

                            ScreenSlidePagerActivity screenSlideActivity = ScreenSlidePagerActivity.m_activity;
                            if (screenSlideActivity == null) {
                                Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                                return;
                            }
                            screenSlideActivity.showFragment(trackInfoBrowserFragment, "ESDTrackInfoBrowserFragment", null, null, true);
                        } catch (Exception e1) {
                            ErrorReporter.showExceptionDialog(activity, "in onSuccess displayTracksOfPlayList Horiz Tidal", e1, true);
                        }
                    }

                }
            });

        } catch (Exception e2) {
            ErrorReporter.showExceptionDialog(activity, "in displayTracksOfPlayList Horiz Tidal", e2, true);
        }
    }

    @Override
    public void onBindViewHolder(final ImageLoadTask.ListItemHolder holder, final int position) {
        try {
            // Positions outside the current list are skipped, leaving the holder with its old
            // contents.
            if (position >= 0 && position < playLists.size()) {
                ESDPlayList item = playLists.get(position);

                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.cover_animation);
                holder.coverView.startAnimation(animation);

                holder.titleView.setText(item.getTitle());

                // A missing or empty description clears the subtitle text.
                if (item.getDescription() != null && item.getDescription().length() > 0)
                    holder.subtitleView.setText(item.getDescription());
                else
                    holder.subtitleView.setText("");

                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read when the click happens rather than captured at bind
                        // time, so a row that has since moved still opens the right playlist.
                        int indexPosition = holder.getBindingAdapterPosition();
                        showPopupMenu(indexPosition, view);
                    }
                });

                // Art source order: thumbnail URL, then full art URL, then title followed by ID,
                // such as "Mix42" for title "Mix" and ID "42", used as both the download key and
                // the cache key.
                String ID = item.getTitle() + item.getID();
                String downloadURL = ID;
                if (item.getThumbnailArtURL() != null && item.getThumbnailArtURL().length() > 0)
                    downloadURL = item.getThumbnailArtURL();
                else if (item.getArtURL() != null && item.getArtURL().length() > 0)
                    downloadURL = item.getArtURL();

                if (placeholderDrawable != null) {
                    // Reset before the task is queued so a recycled holder does not keep showing
                    // the previous playlist's cover while the new one loads.
                    holder.coverView.setImageDrawable(placeholderDrawable);
                }

                ImageLoadTask task = new ImageLoadTask();
                task.setImageHeight(loadingAlpha);
                // The task reads and initializes the shared size through getImageSize and
                // getOrInitImageSize on a pool thread.
                task.setSizeProvider(this);
                task.setupFromHolder(holder, downloadURL, item.getTitle(), activity, downloadURL, placeholderDrawable, artSize);
                executor.submit(task);

                holder.coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int indexPosition = holder.getBindingAdapterPosition();

                            displayTracks(playLists.get(indexPosition), database, activity);

                        } catch (Exception ex) {
                            ErrorReporter.showExceptionDialog(activity, "in onClick onBindViewHolder HorizontalESDAlbumAdapter", ex, true);
                        }
                    }
                });
            }
        } catch (OutOfMemoryError me) {
            Progress.appendErrorLog("Out of memory in onBindViewHolder HorizontalESDAlbumAdapter");
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(activity, "in onBindViewHolder HorizontalESDAlbumAdapter", e, true);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Restores the pool after onDetachedFromRecyclerView shut it down, since a shut-down pool
        // rejects new tasks.
        if (executor == null || executor.isShutdown())
            executor = Executors.newFixedThreadPool(4);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // shutdown lets queued loads finish but rejects new ones until the adapter is attached
        // again.
        if (executor != null)
            executor.shutdown();
    }

    @Override
    public ImageLoadTask.ListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View myView = inflater.inflate(R.layout.vertical_image_text_layout, parent, false);
        ImageLoadTask.ListItemHolder holder = new ImageLoadTask.ListItemHolder(myView);
        // This layout's second cover image is not used for playlists.
        holder.secondaryCoverView.setVisibility(View.GONE);
        return holder;
    }

    public void setPlayLists(List<ESDPlayList> playlists) {
        this.playLists = playlists;
        // The list is replaced by reference and every row is rebound.
        notifyDataSetChanged();
    }

    @SuppressLint("RestrictedApi")
    public void showPopupMenu(final int position, View foundView) {
        final PopupMenu popupMenu = new PopupMenu(foundView.getContext(), foundView);
        MenuItem item1 = popupMenu.getMenu().add(foundView.getContext().getString(R.string.play_next));
        item1.setIcon(R.drawable.ic_playnext);
        MenuItem item2 = popupMenu.getMenu().add(foundView.getContext().getString(R.string.add_to_queue));
        item2.setIcon(R.drawable.ic_addqueue);

        MenuPopupHelper helper =
                new MenuPopupHelper(foundView.getContext(),
                        (MenuBuilder) popupMenu.getMenu(), foundView);
		// Forces icons to show in the popup, which PopupMenu alone would not do.
		helper.setForceShowIcon(true);
        helper.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    String text = item.getTitle().toString();

                    // The clicked item is identified by its title text compared with the same
                    // string resources used to build the menu.
                    if (text.compareTo(activity.getString(R.string.play_next)) == 0) {
                        database.fetchMyMixTracks(playLists.get(position).getID(), new ResultCallback<MediaQueue.QueueItem>() {
                            @Override
                            public void onResult(ArrayList<MediaQueue.QueueItem> items) {
                                try {
                                    if (playbackService != null)
                                        playbackService.getPlaylist().addTracksToQueue(playbackService.serviceRef.get(), items, false, false);
                                } catch (Exception e1) {
                                    ErrorReporter.showExceptionDialog(activity, "in onSuccess showPopUpMenu ESDPlayListAdapter", e1, true);
                                }
                            }
                        });
                    } else if (text.compareTo(activity.getString(R.string.add_to_queue)) == 0) {
                        database.fetchMyMixTracks(playLists.get(position).getID(), new ResultCallback<MediaQueue.QueueItem>() {
                            @Override
                            public void onResult(ArrayList<MediaQueue.QueueItem> items) {
                                try {
                                    if (playbackService != null)
                                        playbackService.addToQueue(items, false);
                                } catch (Exception e1) {
                                    ErrorReporter.showExceptionDialog(activity, "in onSuccess showPopUpMenu HorizontalTidalMyMixesAdapter", e1, true);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in showPopUpMenu HorizontalESDPlayListAdapter " + ex);
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
    }


    /**
     * Synchronized because image-loading threads call both accessors together with the UI thread.
     */
    @Override
    public synchronized OneImageCache.Dimensions getImageSize() {
        return imageSize;
    }

    @Override
    public synchronized OneImageCache.Dimensions getOrInitImageSize(int minSize, int maxSize) {
        // The first caller's minSize and maxSize fix the value; later calls return that same
        // object and ignore their own arguments.
        if (imageSize == null)
            imageSize = new OneImageCache.Dimensions(minSize, maxSize);

        return imageSize;
    }


    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        if (playLists != null) {
            return playLists.size();
        } else {
            return 0;
        }
    }
}
