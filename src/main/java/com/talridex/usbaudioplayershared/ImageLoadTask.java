/*
 * Loads a cover bitmap for one cell of a music list and shows it in that cell's ImageView. A
 * caller picks the source with one setup method (plain cell, URL, album, artist, genre, composer,
 * play list, track or track info) and then executes run(). run() first checks whether the cell was
 * rebound and whether the in-memory bitmap cache already holds the key. It then tries, in order,
 * the album's cached art file, a disk cache keyed by the URL's MD5 with a stream or network
 * download behind it, and finally the library provider, whose results arrive through callbacks.
 * Bitmaps found by run() pass through showBitmap or showBitmaps, which drop them for a rebound
 * cell, scale them and post them to the UI thread, where the key is stored in the memory cache;
 * the completion listener is called on most finish paths.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbaudioplayershared.OneImageCache.Dimensions;
import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDGenre;
import com.talridex.usbplayernative.ESDPlayList;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLHandshakeException;

/**
 * One instance serves one load: a setup method fills the fields below, run() reads them, and the
 * display methods update imageSize and imageHeight while scaling.
 */
class ImageLoadTask implements Runnable {
    /**
     * The cell's title view and the text it should show; when both exist and differ, the cell has
     * been rebound to other data and the loaded bitmap is discarded.
     */
    private WeakReference<TextView> textRef;
    private String expectedText;
    /**
     * Key in AppUtils's bitmap cache; an empty key disables caching of the result.
     */
    String cacheKey;
    /**
     * Library queried for tracks or albums once run() reaches its library step; a null provider,
     * TidalDatabase or LocalDatabase ends that step with the placeholder instead.
     */
    LibraryProvider musicSource;
    /**
     * Shown when a lookup finds no artwork, when the task was set up with setupCell, and when
     * scaling yields null.
     */
    BitmapDrawable placeholder;
    private String albumId;
    private String artistName;
    private String composerName;
    private ESDPlayList playList;
    private ESDGenre genre;
    /**
     * Shared size source: when set, showBitmap and showBitmaps scale to the dimensions it returns
     * instead of imageSize, and loadAlbumCovers takes imageSize from it when imageSize is 0.
     */
    SelectionListener sizeProvider;
    AlbumViews views;
    /**
     * Called when the task ends without showing a bitmap on most paths, and on the UI thread after
     * a bitmap has been set.
     */
    ActionListener completionListener;

    /**
     * View references of one cell; the task writes boundKey and coverKeys here and fills the extra
     * cover views, while the lock guards the multi-cover update.
     */
    static class AlbumViews {
        TextView titleText; // compared with the expected text to detect a re-bound cell
        TextView detailText;
        TextView subtitleText;
        ImageView coverImage; // receives the loaded bitmap
        ImageView badgeImage;
        ImageView overlayImage;
        LinearLayout rowLayout;
        String boundKey; // cache key of the bitmap last shown in coverImage
        ImageView playButton;
        RelativeLayout rowRelative;
        TextView countText;
        ImageView menuButton;
        ImageView cover2Image; // extra covers of a multi-image cell
        ImageView cover3Image;
        ImageView cover4Image;
        ImageView cover5Image;
        ArrayList<String> coverKeys; // unique ids of the albums whose covers are shown
        TextView durationText;
        FrameLayout frameContainer;

        // Held while the covers of a multi-image cell are being collected
        ReentrantLock lock = new ReentrantLock();
    }

    /**
     * Target view and activity are held weakly so a pending task does not keep a recycled cell or
     * a closed activity reachable; url is the source for the URL path of run().
     */
    private WeakReference<ImageView> imageViewRef;
    private String url;
    private WeakReference<Activity> activityRef;
    /**
     * Target width in pixels, replaced in run() by the view's width when that is known;
     * imageHeight 0 means a square image of imageSize, and a value above 0 a fixed height.
     */
    int imageSize = 65;
    int imageHeight = 0;

    private ESDAlbum album;
    /**
     * fullSize is passed on to the artist album query, forceReload skips the memory-cache lookups,
     * and singleImage limits a multi-image cell to one cover.
     */
    boolean fullSize = false;
    boolean useTrackInfo = false;
    ESDTrackInfo trackInfo = null;
    boolean forceReload = false;
    boolean singleImage = false;
    /**
     * setupForTrack sets useTrackHolder and trackHolder, setupForTrackInfo sets useTrackInfo and
     * trackInfo; each pair selects its own branch in run().
     */
    boolean useTrackHolder = false;
    MediaQueue.QueueItem trackHolder = null;

    /**
     * Leaves every source empty, so a setup method must run first: showBitmap and parts of run()
     * dereference textRef and activityRef without a null check.
     */
    public ImageLoadTask() {
        imageViewRef = null;
        url = null;
        activityRef = null;
        album = null;
    }

    /**
     * RecyclerView holder that looks up its views once by resource id; setupFromHolder binds its
     * cover and title views.
     */
    static class ListItemHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView subtitleView;
        public ImageView coverView;
        public ImageView secondaryCoverView;
        LinearLayout container;
        public ImageView badgeView;

        public ListItemHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(ResourceIds.listItemTitle);
            this.subtitleView = (TextView) itemView.findViewById(ResourceIds.listItemSubtitle);
            this.coverView = (ImageView) itemView.findViewById(ResourceIds.listItemCover);
            this.secondaryCoverView = (ImageView) itemView.findViewById(ResourceIds.listItemSecondaryCover);
            this.container = (LinearLayout) itemView.findViewById(ResourceIds.listItemContainer);
            this.badgeView = (ImageView) itemView.findViewById(ResourceIds.listItemBadge);
        }
    }

    /**
     * Center-crops to a square when the aspect ratio lies outside 0.95 to 1.05; e.g. 400x300 gives
     * a ratio of 1.33 and a 300x300 crop, while 310x300 (1.03) is returned unchanged, as is any
     * bitmap with a zero side.
     */
    public static Bitmap cropToSquare(Bitmap bitmap) {
        Bitmap ret = bitmap;
        if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            double ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            if ((ratio > 1.05) || (ratio < 0.95)) {
                int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                ret = ThumbnailUtils.extractThumbnail(bitmap, size, size);
            }
        }
        return ret;
    }

    /**
     * Fill the details of the track from its stream when they have not been filled yet
     */
    static void fillTrackInfo(ESDTrackInfo trackInfo, Context context) {
        if (trackInfo != null) {
            // Only tracks in database state 2 whose details are not filled yet are read, and only
            // while the playback binder exists and a context is given.
            if ((trackInfo.getDatabaseState() == 2) && (AppUtils.playbackBinder != null))  {
                if (!trackInfo.getDetailsFilled() && (context != null)) {
                    // The stream provider comes from the browse service of the track's model
                    // number and is deleted right after the fill, so each call opens and releases
                    // its own provider.
                    IStreamProvider streamProv = AppUtils.playbackBinder.getBrowseService(trackInfo.getModelNr()).createStreamProvider(context, trackInfo.getFileName(), "Image fillTrackInfoWhenNecessary");
                    AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, streamProv, true, false, 0, 0);
                    if (streamProv != null)
                        NativeProviderFactory.deleteIStreamProvider(streamProv);
                }
            }
        }
    }

    /**
     * Load the covers of a list of albums and show them
     */
    private void loadAlbumCovers(final ArrayList<ESDAlbum> albums, String name) {
        // Without a playback binder nothing is loaded and only the completion listener runs; the
        // lock is not taken on this path.
        try {
            if (AppUtils.playbackBinder == null) {
                if (completionListener != null)
                    completionListener.onAction();
                return;
            }

            try {
                // Held while coverKeys is cleared and refilled and the bitmaps are handed to
                // showBitmaps; the finally releases it on every later path, including an empty
                // album list.
                views.lock.lock();
                if (views.coverKeys != null)
                    views.coverKeys.clear();

                if ((albums != null) && (albums.size() > 0)) {
                    final ArrayList<Bitmap> bitmaps = new ArrayList<>();
                    // Up to five covers are collected when the cell has a coverKeys list and is
                    // not singleImage, otherwise one; e.g. an artist with eight albums fills five
                    // slots of a multi-image cell.
                    int number = 1;
                    if ((views.coverKeys != null) && !singleImage)
                        number = 5;
                    for (int i = 0; (i < albums.size()) && (i < number); ++i) {
                        final ESDAlbum albumItem = albums.get(i);

                        // Albums with a cached art file are decoded directly; a missing file or a
                        // failed decode just leaves that slot out, so later covers move up in the
                        // list.
                        if ((albumItem != null) && (albumItem.getCacheArtFileName() != null) && (albumItem.getCacheArtFileName().length() > 0)) {
                            if (new File(albumItem.getCacheArtFileName()).exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(albumItem.getCacheArtFileName());
                                if (bitmap != null) {
                                    bitmaps.add(bitmap);
                                    if (views.coverKeys != null)
                                        views.coverKeys.add(albumItem.getUniqueID());
                                }
                            }
                        } else {
                            // Load the tracks of the album to get its artwork
                            musicSource.getTracksOfAlbum(albumItem.getID(), new ResultCallback<MediaQueue.QueueItem>() {
                                @Override
                                public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                                    try {
                                        // The bitmap reaches the shared list only from this
                                        // callback, so it is part of what showBitmaps gets only if
                                        // the provider calls back before that call; lowQuality is
                                        // the inverse of the embedded-art preference and is true
                                        // without an activity.
                                        boolean lowQuality = activityRef.get() != null ? !AppUtils.prefersEmbeddedArt(activityRef.get()) : true;

                                        // An empty track list throws here and is only logged by
                                        // the catch below, leaving that slot out.
                                        fillTrackInfo(tracks.get(0).trackInfo, activityRef.get());

                                        Bitmap bitmap = AppUtils.getArtwork(activityRef.get(), tracks.get(0), imageSize, imageSize, lowQuality);
                                        if (bitmap != null) {
                                            bitmaps.add(bitmap);
                                            if (views.coverKeys != null)
                                                views.coverKeys.add(albumItem.getUniqueID());
                                        }
                                    } catch (Exception e) {
                                        Progress.appendErrorLog("Exception in onSuccess getTracksOfAlbum ESDArtistAdapterGridView");
                                    }
                                }
                            }, 2, 0);
                        }
                    }

                    // An imageSize of 0 is replaced by the width from the size provider before the
                    // bitmaps are scaled.
                    if ((imageSize == 0) && (sizeProvider != null)) {
                        Dimensions dims = sizeProvider.getImageSize();
                        if (dims != null)
                            imageSize = dims.width;
                    }

                    showBitmaps(bitmaps);
                } else {
                    if (completionListener != null)
                        completionListener.onAction();
                }
            } finally {
                views.lock.unlock();
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in onSuccess getAlbumsOfArtist ESDArtistAdapterGridView " + ex);
        }
    }

    /**
     * Load album cover from given album key. When tracks were found, the callback gets the album art or,
     * if that could not be loaded, the default art bitmap.
     */
    static void loadAlbumCover(LibraryProvider musicSource, String albumKey, Context context, AppUtils.ArtworkCallback callback) {
        // A null provider or an empty key does nothing, and the callback is never called.
        if ((musicSource != null) && (albumKey != null) && (albumKey.length() > 0)) {
            // Load the tracks of the album to get its artwork
            musicSource.getTracksOfAlbum(albumKey, new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                    try {
                        // A null or empty track list, or a null callback, also ends without a
                        // call; otherwise the callback always receives a bitmap, the default art
                        // when no artwork is found.
                        if ((tracks != null) && (tracks.size() > 0) && (callback != null)) {
                            boolean lowQuality = context != null ? !AppUtils.prefersEmbeddedArt(context) : true;

                            // Width and height 0 are passed to getArtwork here, unlike the other
                            // callers, which pass imageSize.
                            Bitmap bitmap = AppUtils.getArtwork(context, tracks.get(0), 0, 0, lowQuality);
                            if (bitmap != null)
                                callback.onArtworkReady(bitmap);
                            else
                                callback.onArtworkReady(AppUtils.getDefaultArtBitmap(context));
                        }
                    } catch (Exception e) {
                        Progress.appendErrorLog("Exception in onSuccess UAPPImageDownloaderTask ESDAlbumAdapter2 " + e);
                    }
                }
            }, 2, 0);
        }
    }

    /**
     * Check the "HiResLogo" preference
     *
     * @param context The context to retrieve the preference from
     * @return the preference value, true by default
     */
    public static boolean isHiResLogoEnabled(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("HiResLogo", true);
    }

    /**
     * A height above 0 makes showBitmap scale to imageSize by this height instead of to a square.
     */
    public void setImageHeight(int height) {
        this.imageHeight = height;
    }

    /**
     * Validates, scales and posts one bitmap to the cover view; most early exits call the
     * completion listener, but a missing or collected cover view returns without it.
     */
    public void showBitmap(final Bitmap bitmap) {
        if (bitmap == null) {
            if (completionListener != null) {
                completionListener.onAction();
                AudioServer.removeTidFromLogStack();
            }
            return;
        }

        // Drops the bitmap when the title view now shows other text than expected; a collected
        // title view or a null expected text skips this check.
        if ((textRef.get() != null) && (expectedText != null) && !expectedText.contentEquals(textRef.get().getText())) {
            if (completionListener != null) {
                completionListener.onAction();
                AudioServer.removeTidFromLogStack();
            }
            return;
        }

        Bitmap bitmap2 = bitmap;
        // With a size provider, cells share one size: the height comes from scaleDimension for the
        // bitmap's shape at width imageSize, getOrInitImageSize returns the shared dimensions, and
        // the bitmap is scaled only if it differs from them.
        if (sizeProvider != null) {
            int correctedHeight = AppUtils.scaleDimension(bitmap2.getWidth(), bitmap2.getHeight(), imageSize);
            Dimensions dims = sizeProvider.getOrInitImageSize(imageSize, correctedHeight);
            if ((bitmap2.getWidth() != dims.width) || (bitmap2.getHeight() != dims.height))
                bitmap2 = Bitmap.createScaledBitmap(bitmap2, dims.width, dims.height, true);
            imageHeight = dims.height;
        } else if (imageHeight > 0) {
            // Restrict image size
            if ((bitmap2.getWidth() != imageSize) && (bitmap2.getHeight() != imageHeight)) {
                // Runs only when both width and height differ from the target; e.g. a target of
                // 200x150 scales 400x300 but leaves 200x300 as it is.
                bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageHeight, true);
            }
        } else {
            // Square mode: imageHeight follows imageSize, and a bitmap with both sides more than 1
            // pixel off is center-cropped and then scaled; e.g. imageSize 200 turns 640x480 into a
            // 480x480 crop and then 200x200, while 201x300 stays untouched.
            imageHeight = imageSize;
            if ((Math.abs(bitmap2.getWidth() - imageSize) > 1) && (Math.abs(bitmap2.getHeight() - imageSize) > 1)) {
                Bitmap croppedBitmap = cropToSquare(bitmap2);
                bitmap2 = Bitmap.createScaledBitmap(croppedBitmap, imageSize, imageSize, true);
            }
        }

        // A null result falls back to the placeholder once; the recursive call goes through the
        // same staleness checks and scaling.
        if (bitmap2 == null) {
            if (placeholder != null) {
                showBitmap(placeholder.getBitmap());
                AudioServer.removeTidFromLogStack();
                return;
            }

            if (completionListener != null) {
                completionListener.onAction();
                AudioServer.removeTidFromLogStack();
            }
            return;
        }

        if (imageViewRef != null) {
            final ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                // The staleness check repeats after scaling, so a rebind that happened while the
                // bitmap was being scaled still drops it.
                if ((textRef.get() != null) && (expectedText != null) && !expectedText.contentEquals(textRef.get().getText())) {
                    if (completionListener != null)
                        completionListener.onAction();
                    AudioServer.removeTidFromLogStack();
                    return;
                }
                final Bitmap finalBitmap = bitmap2;
                // View changes must happen on the UI thread, so the bitmap is posted there;
                // imageSize and imageHeight are read when the runnable executes.
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int local_imageSize = imageSize;
                            int local_imageHeight = imageHeight;
                            int width = imageView.getLayoutParams().width;
                            int height = imageView.getLayoutParams().height;
                            // The layout params are replaced only when their size differs from
                            // imageSize by imageHeight and imageSize is above 0; the new object of
                            // the same layout class carries just the size, plus vertical centering
                            // in a RelativeLayout, so other settings of the old params are not
                            // kept.
                            if ((local_imageSize > 0) && ((local_imageSize != width) || (local_imageHeight != height))) {
                                if (imageView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                    imageView.setLayoutParams(new LinearLayout.LayoutParams(local_imageSize, local_imageHeight));
                                } else if (imageView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                    RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(local_imageSize, local_imageHeight);
                                    rLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                                    imageView.setLayoutParams(rLayoutParams);
                                } else if (imageView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                                    imageView.setLayoutParams(new FrameLayout.LayoutParams(local_imageSize, local_imageHeight));
                                }
                            }
                            // boundKey records which key the view now shows, and a non-empty key
                            // stores the scaled bitmap in the memory cache, so the next run() with
                            // that key takes the cache path.
                            if (activityRef != null) {
                                imageView.setImageBitmap(finalBitmap);
                                if (views != null)
                                    views.boundKey = cacheKey;
                                if (!cacheKey.isEmpty())
                                    AppUtils.getBitmapCache().put(cacheKey, finalBitmap);
                            } else
                                imageView.setImageDrawable(placeholder);

                            // The listener runs after the bitmap is set and also from the catch,
                            // so a failed update still reports completion.
                            if (completionListener != null) {
                                completionListener.onAction();
                            }
                        } catch (Exception e) {
                            Logger.logError("Exception in UAPPImageDownloaderTask " + e);
                            if (completionListener != null) {
                                completionListener.onAction();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Same checks and sizing as showBitmap, applied only to the first bitmap, which goes to the
     * main cover; bitmaps two to five go unscaled into the extra cover views, and there is no
     * placeholder fallback.
     */
    public void showBitmaps(final ArrayList<Bitmap> bitmaps) {
        if ((bitmaps == null) || (bitmaps.size() == 0) || (bitmaps.get(0) == null)) {
            if (completionListener != null) {
                completionListener.onAction();
            }
            return;
        }

        Bitmap bitmap2 = bitmaps.get(0);

        if ((textRef.get() != null) && (expectedText != null) && !expectedText.contentEquals(textRef.get().getText())) {
            if (completionListener != null)
                completionListener.onAction();
            return;
        }

        if (sizeProvider != null) {
            int correctedHeight = AppUtils.scaleDimension(bitmap2.getWidth(), bitmap2.getHeight(), imageSize);
            Dimensions dims = sizeProvider.getOrInitImageSize(imageSize, correctedHeight);
            if ((bitmap2.getWidth() != dims.width) || (bitmap2.getHeight() != dims.height))
                bitmap2 = Bitmap.createScaledBitmap(bitmap2, dims.width, dims.height, true);
            imageHeight = dims.height;
        } else if (imageHeight > 0) {
            // Restrict image size
            if ((bitmap2.getWidth() != imageSize) && (bitmap2.getHeight() != imageHeight)) {
                bitmap2 = Bitmap.createScaledBitmap(bitmap2, imageSize, imageHeight, true);
            }
        } else {
            imageHeight = imageSize;
            if ((Math.abs(bitmap2.getWidth() - imageSize) > 1) && (Math.abs(bitmap2.getHeight() - imageSize) > 1)) {
                Bitmap croppedBitmap = cropToSquare(bitmap2);
                bitmap2 = Bitmap.createScaledBitmap(croppedBitmap, imageSize, imageSize, true);
            }
        }

        if (bitmap2 == null) {
            if (completionListener != null)
                completionListener.onAction();
            return;
        }

        if (imageViewRef != null) {
            final ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                if ((textRef.get() != null) && (expectedText != null) && !expectedText.contentEquals(textRef.get().getText())) {
                    if (completionListener != null)
                        completionListener.onAction();
                    return;
                }
                final Bitmap finalBitmap = bitmap2;
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int local_imageSize = imageSize;
                            int local_imageHeight = imageHeight;
                            int width = imageView.getLayoutParams().width;
                            int height = imageView.getLayoutParams().height;
                            if ((local_imageSize > 0) && ((local_imageSize != width) || (local_imageHeight != height))) {
                                if (imageView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                    imageView.setLayoutParams(new LinearLayout.LayoutParams(local_imageSize, local_imageHeight));
                                } else if (imageView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                    RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(local_imageSize, local_imageHeight);
                                    rLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                                    imageView.setLayoutParams(rLayoutParams);
                                } else if (imageView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                                    imageView.setLayoutParams(new FrameLayout.LayoutParams(local_imageSize, local_imageHeight));
                                }
                            }
                            // Thumbnail limit: imageSize minus three 10 dp gaps, halved; e.g.
                            // imageSize 300 at density 2 gives 300 - 60 = 240 and a limit of 120
                            // pixels for each extra cover.
                            int retardation = local_imageSize - 3*(int)(10 /*dp*/ * activityRef.get().getResources().getDisplayMetrics().density);
                            int thumbSize = retardation / 2;

                            if (activityRef != null) {
                                imageView.setImageBitmap(finalBitmap);

                                // Extra covers are filled only in multi-image mode, each only when
                                // the list holds that many bitmaps and the cell has that view;
                                // extra views beyond the bitmap count are not touched here.
                                if (!singleImage) {
                                    if (bitmaps.size() > 1) {
                                        if (views.cover2Image != null) {
                                            views.cover2Image.setImageBitmap(bitmaps.get(1));
                                            views.cover2Image.setVisibility(View.VISIBLE);
                                            views.cover2Image.setMaxWidth(thumbSize);
                                            views.cover2Image.setMaxHeight(thumbSize);
                                        }

                                    }
                                    if (bitmaps.size() > 2) {
                                        if (views.cover3Image != null) {
                                            views.cover3Image.setImageBitmap(bitmaps.get(2));
                                            views.cover3Image.setVisibility(View.VISIBLE);
                                            views.cover3Image.setMaxWidth(thumbSize);
                                            views.cover3Image.setMaxHeight(thumbSize);
                                        }
                                    }

                                    if (bitmaps.size() > 3) {
                                        if (views.cover4Image != null) {
                                            views.cover4Image.setImageBitmap(bitmaps.get(3));
                                            views.cover4Image.setVisibility(View.VISIBLE);
                                            views.cover4Image.setMaxWidth(thumbSize);
                                            views.cover4Image.setMaxHeight(thumbSize);
                                        }
                                    }

                                    if (bitmaps.size() > 4) {
                                        if (views.cover5Image != null) {
                                            views.cover5Image.setImageBitmap(bitmaps.get(4));
                                            views.cover5Image.setVisibility(View.VISIBLE);
                                            views.cover5Image.setMaxWidth(thumbSize);
                                            views.cover5Image.setMaxHeight(thumbSize);
                                        }
                                    }
                                }
                            } else
                                imageView.setImageDrawable(placeholder);

                            if (completionListener != null)
                                completionListener.onAction();
                        } catch (Exception e) {
                            Logger.logError("Exception in UAPPImageDownloaderTaskMultiple " + e);
                            if (completionListener != null)
                                completionListener.onAction();
                        }
                    }
                });
            }
        }
    }

    public void setCallback(ActionListener al) {
        completionListener = al;
    }

    /**
     * Makes the task skip the in-memory bitmap cache
     */
    void requestForceReload() {
        forceReload = true;
    }

    public void setSizeProvider(SelectionListener sizeProvider) {
        this.sizeProvider = sizeProvider;
    }

    /**
     * Set only by setupCell; run() then shows the placeholder right after a memory-cache miss,
     * without any further lookup.
     */
    private boolean configured = false;

    /**
     * Binds the cell's cover and title views and the activity; unlike the other setup methods it
     * marks the task configured, so no artwork is ever loaded for it.
     */
    public void setupCell(AlbumViews views, String expectedText, Activity activity, String cacheKey,
                          BitmapDrawable placeholder, int imageSize) {
        this.views = views;
        imageViewRef = new WeakReference<>(views.coverImage);
        textRef = new WeakReference<>(views.titleText);
        activityRef = new WeakReference<>(activity);
        this.expectedText = expectedText;
        this.cacheKey = cacheKey;
        this.placeholder = placeholder;
        this.imageSize = imageSize;
        configured = true;
    }

    /**
     * Binds a cell to a URL, so run() goes through the disk cache and then the stream or network
     * download for that URL.
     */
    public void setupCellWithUrl(AlbumViews views, String url, String expectedText,
                                 Activity activity, String cacheKey, BitmapDrawable placeholder,
                                 int imageSize) {
        this.views = views;
        imageViewRef = new WeakReference<>(views.coverImage);
        textRef = new WeakReference<>(views.titleText);
        this.url = url;
        activityRef = new WeakReference<>(activity);
        this.expectedText = expectedText;
        this.cacheKey = cacheKey;
        this.placeholder = placeholder;
        this.imageSize = imageSize;
    }

    /**
     * Like setupCellWithUrl but for a ListItemHolder; views stays null, so showBitmap records no
     * boundKey.
     */
    public void setupFromHolder(ListItemHolder holder, String url, String expectedText,
                                 Activity activity, String cacheKey, BitmapDrawable placeholder,
                                 int imageSize) {
        imageViewRef = new WeakReference<>(holder.coverView);
        textRef = new WeakReference<>(holder.titleView);
        this.url = url;
        activityRef = new WeakReference<>(activity);
        this.expectedText = expectedText;
        this.cacheKey = cacheKey;
        this.placeholder = placeholder;
        this.imageSize = imageSize;
    }

    /**
     * Composer, artist and play list setups force a reload, so run() skips the memory cache and
     * goes on to the library query.
     */
    public void setupForComposer(AlbumViews views, String composerName, String expectedText,
                                 Activity activity, String cacheKey, LibraryProvider musicSource,
                                 BitmapDrawable placeholder, boolean fullSize, int imageSize, boolean singleImage) {
        this.views = views;
        imageViewRef = new WeakReference<>(views.coverImage);
        textRef = new WeakReference<>(views.titleText);
        this.composerName = composerName;
        activityRef = new WeakReference<>(activity);
        this.expectedText = expectedText;
        this.cacheKey = cacheKey;
        this.musicSource = musicSource;
        this.placeholder = placeholder;
        this.imageSize = imageSize;
        this.fullSize = fullSize;
        this.forceReload = true;
        this.singleImage = singleImage;
    }

    /**
     * The album object enables the cached art file step in run(); when that file is missing or
     * unreadable, albumId drives the track query of the library step.
     */
    public void setupForAlbum(AlbumViews views, ESDAlbum album, String albumId, String expectedText,
                              Activity activity, String cacheKey, LibraryProvider musicSource,
                              BitmapDrawable placeholder, int imageSize) {
        this.views = views;
        this.album = album;
        imageViewRef = new WeakReference<>(views.coverImage);
        textRef = new WeakReference<>(views.titleText);
        this.albumId = albumId;
        activityRef = new WeakReference<>(activity);
        this.expectedText = expectedText;
        this.cacheKey = cacheKey;
        this.musicSource = musicSource;
        this.placeholder = placeholder;
        this.imageSize = imageSize;
    }

    public void setupForArtist(AlbumViews views, String artistName, String expectedText,
                               Activity activity, String cacheKey, LibraryProvider musicSource,
                               BitmapDrawable placeholder, boolean fullSize, int imageSize, boolean singleImage) {
        this.views = views;
        imageViewRef = new WeakReference<>(views.coverImage);
        textRef = new WeakReference<>(views.titleText);
        this.artistName = artistName;
        activityRef = new WeakReference<>(activity);
        this.expectedText = expectedText;
        this.cacheKey = cacheKey;
        this.musicSource = musicSource;
        this.placeholder = placeholder;
        this.imageSize = imageSize;
        this.fullSize = fullSize;
        this.forceReload = true;
        this.singleImage = singleImage;
    }

    /**
     * Genre setup does not force a reload, so a cached bitmap for the key is shown without
     * querying the library.
     */
    public void setupForGenre(AlbumViews views, ESDGenre genre, String expectedText,
                              Activity activity, String cacheKey, LibraryProvider musicSource,
                              BitmapDrawable placeholder, int imageSize, boolean singleImage) {
        this.views = views;
        imageViewRef = new WeakReference<>(views.coverImage);
        textRef = new WeakReference<>(views.titleText);
        this.genre = genre;
        activityRef = new WeakReference<>(activity);
        this.expectedText = expectedText;
        this.cacheKey = cacheKey;
        this.musicSource = musicSource;
        this.placeholder = placeholder;
        this.imageSize = imageSize;
        this.singleImage = singleImage;
    }

    public void setupForPlayList(AlbumViews views, ESDPlayList playList, String expectedText,
                                 Activity activity, String cacheKey, LibraryProvider musicSource,
                                 BitmapDrawable placeholder, int imageSize) {
        this.views = views;
        imageViewRef = new WeakReference<>(views.coverImage);
        textRef = new WeakReference<>(views.titleText);
        this.playList = playList;
        activityRef = new WeakReference<>(activity);
        this.expectedText = expectedText;
        this.cacheKey = cacheKey;
        this.musicSource = musicSource;
        this.placeholder = placeholder;
        this.imageSize = imageSize;
        this.forceReload = true;
    }

    /**
     * The queue item itself is the artwork source; run() takes the useTrackHolder branch right
     * after the cache check.
     */
    public void setupForTrack(AlbumViews views, MediaQueue.QueueItem track, String expectedText,
                              Activity activity, String cacheKey,
                              BitmapDrawable placeholder, int imageSize) {
        this.views = views;
        imageViewRef = new WeakReference<>(views.coverImage);
        textRef = new WeakReference<>(views.titleText);
        this.trackHolder = track;
        this.useTrackHolder = true;
        activityRef = new WeakReference<>(activity);
        this.expectedText = expectedText;
        this.cacheKey = cacheKey;
        this.placeholder = placeholder;
        this.imageSize = imageSize;
    }

    /**
     * The track info selects the single-track branch in run(), which comes before the albumId
     * branch, so albumId is not used for the lookup while trackInfo is set.
     */
    public void setupForTrackInfo(AlbumViews views, String albumId, String expectedText,
                                  Activity activity, String cacheKey, LibraryProvider musicSource,
                                  BitmapDrawable placeholder, int imageSize, ESDTrackInfo trackInfo) {
        this.views = views;
        imageViewRef = new WeakReference<>(views.coverImage);
        textRef = new WeakReference<>(views.titleText);
        this.albumId = albumId;
        activityRef = new WeakReference<>(activity);
        this.expectedText = expectedText;
        this.cacheKey = cacheKey;
        this.musicSource = musicSource;
        this.placeholder = placeholder;
        this.imageSize = imageSize;
        this.useTrackInfo = true;
        this.trackInfo = trackInfo;
    }

    @Override
    public void run() {
        // slightly above background priority
        android.os.Process.setThreadPriority(9);

        try {
            AudioServer.associateName("Image Task");
            // imageSize is taken from the view's layout width when that is above 10 pixels;
            // otherwise the measured width replaces it only when close, within 5 pixels per
            // truncated density unit or 20 without an activity; e.g. density 2 allows 10 pixels,
            // so a 300 pixel view replaces 295 but not 250.
            if ((imageViewRef != null) && (imageViewRef.get() != null) && (imageViewRef.get().getLayoutParams().width > 10)) {
                imageSize = imageViewRef.get().getLayoutParams().width;
            } else if ((imageViewRef != null) && (imageViewRef.get() != null) && (imageViewRef.get().getWidth() > 10)) {
                int allowedDeviation = 20;
                if (activityRef.get() != null)
                    allowedDeviation = 5 * (int) activityRef.get().getResources().getDisplayMetrics().density;
                if (Math.abs(imageViewRef.get().getWidth() - imageSize) < allowedDeviation)
                    imageSize = imageViewRef.get().getWidth();
            }

            try {
                // A cell rebound before loading starts ends the task here with no work done.
                if ((textRef != null) && (textRef.get() != null) && (expectedText != null) && !expectedText.contentEquals(textRef.get().getText())) {
                    if (completionListener != null)
                        completionListener.onAction();
                    AudioServer.removeTidFromLogStack();

                    return;
                }

                // Check if bitmap is already in cache
                if ((cacheKey != null) && (cacheKey.length() > 0) && (AppUtils.getBitmapCache().get(cacheKey) != null) && !forceReload) {
                    showBitmap(AppUtils.getBitmapCache().get(cacheKey));
                    AudioServer.removeTidFromLogStack();

                    return;
                }
            } catch(Exception e) {
                Logger.logError("UAPPImageDownloaderTask: exc 1 " + e);
            }

            if (configured) {
                showBitmap(placeholder.getBitmap());
                AudioServer.removeTidFromLogStack();

                return;
            }

            // Track items get their artwork directly, falling back to the placeholder when none is
            // found, and the task ends here.
            if (useTrackHolder) {
                boolean lowQuality = activityRef.get() != null ? !AppUtils.prefersEmbeddedArt(activityRef.get()) : true;
                Bitmap bitmap = AppUtils.getArtwork(activityRef.get(), trackHolder, imageSize, imageSize, lowQuality);
                if (bitmap != null)
                    showBitmap(bitmap);
                else
                    showBitmap(placeholder.getBitmap());

                AudioServer.removeTidFromLogStack();

                return;
            }

            // The album's cached art file is tried only while the activity or the playback service
            // is still alive; a missing file or failed decode falls through to the later sources.
            if (((activityRef != null) && (activityRef.get() != null)) || ((AppUtils.playbackBinder != null) && (AppUtils.playbackBinder.serviceRef != null) && (AppUtils.playbackBinder.serviceRef.get() != null))) {
                // try album
                if ((album != null) && (album.getCacheArtFileName() != null) && (album.getCacheArtFileName().length() > 0)) {
                    String fileName = album.getCacheArtFileName();
                    if (new File(fileName).exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(album.getCacheArtFileName());
                        if (bitmap != null) {
                            showBitmap(bitmap);
                            AudioServer.removeTidFromLogStack();

                            return;
                        }
                    } else
                        Logger.logError("Cache file did not exist");
                }
            }

            if ((url != null) && (url.length() > 0)) {
                // The disk cache is keyed by the MD5 of the URL, so every task for the same URL
                // reads and writes the same entry.
                final String cacheName = StorageFileUtils.md5(url);
                Bitmap bitmap = null;
                BitmapDiskCache diskCache = ScreenSlidePagerActivity.m_activity.imageCache;
                if ((diskCache != null) && diskCache.exists(cacheName)) {
                    bitmap = diskCache.get(cacheName);
                    if (bitmap != null) {
                        showBitmap(bitmap);
                        AudioServer.removeTidFromLogStack();

                        return;
                    }
                }

                try {
                    // The prefix selects a browse service by number and is cut off before the path
                    // is opened, 6 characters for drive/ and 8 for dropbox/; the decoded stream is
                    // cached and shown inside the callback, so bitmap stays null below for these
                    // two branches.
                    if (url.startsWith("drive/")) {
                        // Load image from Google Drive
                        if (AppUtils.playbackBinder != null) {
                            AppUtils.playbackBinder.getBrowseService(16).openFileStream(url.substring(6), new StreamCallback() {
                                @Override
                                public void onStreamReady(InputStream stream) {
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                        BitmapDiskCache cache = ScreenSlidePagerActivity.m_activity.imageCache;
                                        if ((cache != null) && (bitmap != null))
                                            cache.put(cacheName, bitmap);
                                        if (bitmap != null)
                                            showBitmap(bitmap);
                                    } catch(Exception e) {
                                        Progress.logE("Bitmap decode Drive " + this, e);
                                    }
                                }
                            });
                        }
                    } else if (url.startsWith("dropbox/")) {
                        // Load image from Dropbox
                        if (AppUtils.playbackBinder != null) {
                            AppUtils.playbackBinder.getBrowseService(17).openFileStream(url.substring(8), new StreamCallback() {
                                @Override
                                public void onStreamReady(InputStream stream) {
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                        BitmapDiskCache cache = ScreenSlidePagerActivity.m_activity.imageCache;
                                        if ((cache != null) && (bitmap != null))
                                            cache.put(cacheName, bitmap);
                                        if (bitmap != null)
                                            showBitmap(bitmap);
                                    } catch(Exception e) {
                                        Progress.logE("Bitmap decode Drive " + this, e);
                                    }
                                }
                            });
                        }
                    } else {
                        // Any other URL is fetched and decoded on this thread, and the stream is
                        // closed by try-with-resources.
                        try (InputStream in = new URL(url).openStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                    }
                } catch (SSLHandshakeException e) {
                    // A TLS handshake failure ends the task with a log entry and the completion
                    // call; other exceptions reach the outer catch of run().
                    Progress.appendErrorLog("Exception in imagedownloader UAPP " + e + ", m_url = " + url);

                    if (completionListener != null)
                        completionListener.onAction();
                    return;
                }
                // A decoded download is written to the disk cache before it is shown; a null
                // decode shows nothing and calls no listener here.
                diskCache = ScreenSlidePagerActivity.m_activity.imageCache;
                if ((diskCache != null) && (bitmap != null))
                    diskCache.put(cacheName, bitmap);
                if (bitmap != null)
                    showBitmap(bitmap);
            } else {
                try {
                    if ((musicSource == null) || (musicSource instanceof TidalDatabase) || (musicSource instanceof LocalDatabase))  {
                        // no art lookup for these sources: show the placeholder
                        if ((placeholder != null)) {
                            showBitmap(placeholder.getBitmap());
                        } else {
                            if (completionListener != null)
                                completionListener.onAction();
                        }

                        AudioServer.removeTidFromLogStack();
                        return;
                    }

                    // With track info, details are filled from the stream first, and the queue
                    // item is built on the track's own browse service when its model number is 0
                    // or more, otherwise on the one matching the provider; full quality is
                    // requested here, unlike the album paths.
                    if (useTrackInfo && (trackInfo != null)) {
                        // try single track
                        if (AppUtils.playbackBinder != null) {
                            fillTrackInfo(trackInfo, activityRef.get());

                            MediaQueue.QueueItem trackItem = null;
                            if (trackInfo.getModelNr() >= 0) {
                                StreamProviderCallbacks musicSourceLatched = AppUtils.playbackBinder.getBrowseService(trackInfo.getModelNr());
                                trackItem = new MediaQueue.QueueItem(trackInfo, musicSourceLatched);
                            } else {
                                StreamProviderCallbacks musicSourceLatched = AppUtils.playbackBinder.getBrowseService(MediaPlaybackService.getSourceType(musicSource));
                                trackItem = new MediaQueue.QueueItem(trackInfo, musicSourceLatched);
                            }

                            Bitmap bitmap = AppUtils.getArtwork(activityRef.get(), trackItem, imageSize, imageSize, false);

                            if (bitmap != null) {
                                showBitmap(bitmap);
                            } else {
                                if ((placeholder != null)) {
                                    showBitmap(placeholder.getBitmap());
                                }
                            }
                        } else {
                            if (completionListener != null)
                                completionListener.onAction();
                        }

                        AudioServer.removeTidFromLogStack();
                        return;
                    }

                    // The album's first track supplies the artwork; the callback checks the memory
                    // cache again before loading, gives up when the cover view has been collected,
                    // and shows nothing for an empty track list.
                    if ((albumId != null) && (albumId.length() > 0)) {
                        // try album
                        if (activityRef.get() != null) {
                            boolean lowQuality = AppUtils.prefersEmbeddedArt(activityRef.get());
                        }
                        musicSource.getTracksOfAlbum(albumId, new ResultCallback<MediaQueue.QueueItem>() {
                            @Override
                            public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                                try {
                                    if ((AppUtils.getBitmapCache().get(cacheKey) != null) && !forceReload) {
                                        showBitmap(AppUtils.getBitmapCache().get(cacheKey));
                                        return;
                                    }

                                    if (imageViewRef.get() == null) {
                                        if (completionListener != null)
                                            completionListener.onAction();

                                        AudioServer.removeTidFromLogStack();
                                        return;
                                    }

                                    if (tracks.size() > 0) {
                                        boolean lowQuality = activityRef.get() != null ? !AppUtils.prefersEmbeddedArt(activityRef.get()) : true;
                                        fillTrackInfo(tracks.get(0).trackInfo, activityRef.get());

                                        Bitmap bitmap = AppUtils.getArtwork(activityRef.get(), tracks.get(0), imageSize, imageSize, lowQuality);
                                        if (bitmap != null) {
                                            showBitmap(bitmap);
                                        } else
                                            showBitmap(placeholder.getBitmap());
                                    }
                                } catch (Exception e) {
                                    Progress.appendErrorLog("Exception in onSuccess UAPPImageDownloaderTask ESDAlbumAdapter " + e);
                                }
                            }
                        }, 2, 0);
                    } else if ((artistName != null) && (artistName.length() > 0)) {
                        // Artist, genre and composer cells fetch their albums and hand them to
                        // loadAlbumCovers, which shows up to five covers in a multi-image cell.
                        musicSource.getAlbumsOfArtist(artistName, new ResultCallback<ESDAlbum>() {
                            @Override
                            public void onResult(ArrayList<ESDAlbum> albums) {
                                loadAlbumCovers(albums, artistName);
                            }
                        }, AlbumBrowserFragment.calcColumnWidth(activityRef.get()),fullSize, "", 0);
                    } else if ((genre != null) && (genre.getID() != null) && (genre.getID().length() > 0)) {
                        musicSource.getAlbumsOfGenre(genre, new ResultCallback<ESDAlbum>() {
                            @Override
                            public void onResult(ArrayList<ESDAlbum> albums) {
                                loadAlbumCovers(albums, genre.getTitle());
                            }
                        }, 10000, 0, 0);
                    } else if ((composerName != null) && composerName.length() > 0) {
                        musicSource.getAlbumsOfComposer(composerName, new ResultCallback<ESDAlbum>() {
                            @Override
                            public void onResult(ArrayList<ESDAlbum> albums) {
                                loadAlbumCovers(albums, composerName);
                            }
                        });
                    } else if ((playList != null) && (AppUtils.playbackBinder != null) && (AppUtils.playbackBinder.serviceRef != null) && (AppUtils.playbackBinder.serviceRef.get() != null)) {
                        // try the first track of the play list
                        ArrayList<MediaQueue.QueueItem> tracks = PlayListStorage.readPlayListFileSingleItem(playList.getTitle(), AppUtils.playbackBinder.serviceRef.get());
                        // Only the first play list entry is read; an empty list passes the
                        // placeholder bitmap, or null when there is none, which makes showBitmap
                        // just call the listener.
                        try {
                            if (tracks.size() > 0) {
                                boolean lowQuality = activityRef.get() != null ? !AppUtils.prefersEmbeddedArt(activityRef.get()) : true;
                                fillTrackInfo(tracks.get(0).trackInfo, activityRef.get());
                                Bitmap bitmap = AppUtils.getArtwork(activityRef.get(), tracks.get(0), imageSize, imageSize, lowQuality);
                                if (bitmap != null) {
                                    showBitmap(bitmap);
                                } else
                                    showBitmap(placeholder.getBitmap());
                            } else {
                                showBitmap(placeholder != null ? placeholder.getBitmap() : null);
                            }
                        } catch (Exception e) {
                            Progress.appendErrorLog("Exception in onSuccess playList art");
                            if (completionListener != null)
                                completionListener.onAction();
                        }
                    }
                } catch (Exception e) {
                    // Failures while starting the library lookups are logged here, and this catch
                    // calls no listener.
                    Logger.logError("Exc 2 " + e);
                }
            }

            AudioServer.removeTidFromLogStack();
        } catch (OutOfMemoryError outOfMemoryError) {
            // Decoding large images can run out of memory; the error is caught so the task ends
            // normally, and the listener is still called.
            Progress.appendErrorLog("OutOfMemoryError in image downloader");

            if (completionListener != null)
                completionListener.onAction();
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in imagedownloader UAPP " + e + ", m_url = " + url);

            if (completionListener != null)
                completionListener.onAction();
        }
    }
}
