/*
 * Binds artist or composer entries into horizontal list cells on top of BaseListAdapter, sizing
 * each cell from albumSize or a 65 dp default and building one placeholder bitmap from the art
 * cache. Tapping a title goes through onItemClick, which shows a favorites popup for a
 * TidalDatabase source. Opening an item records shared element transition names in fillItemState;
 * onItemOpened then either lists the artist's albums or shows a composer tab screen. Artwork keys
 * come from computeTag, which prefers a thumbnail URL, then the full art URL, then the title plus
 * the ID. The image size is fixed once, under the adapter's lock, by the first getOrInitImageSize
 * call.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.transition.Fade;
import androidx.transition.Transition;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter showing artists (or composers) in a horizontal list
 */
public class HorizontalArtistAdapter extends BaseListAdapter<ESDArtist> implements SelectionListener {
    /**
     * Size fixed by the first getOrInitImageSize call; null until then.
     */
    OneImageCache.Dimensions transitionCache = null;
    /**
     * When true, items are treated as composers: the composer artwork loader, per-cover transition
     * entries and the composer tab screen are used instead of the artist ones.
     */
    boolean composerMode;
    /**
     * Loader passed in at construction; this class only stores it.
     */
    ArtistsLoader<ESDArtist> selectionListener;
    /**
     * Constructor
     * @param activity AppCompatActivity
     * @param activeGroups ArrayList of ESDArtist
     * @param database LibraryProvider
     * @param albumSize albumSize (in pixels)
     * @param displayimage5 not used
     * @param displayImage boolean
     * @param transitionName transitionName for loading
     * @param onItemClick PlaybackSource
     * @param composerMode composer mode
     * @param composerJS2 loader for the artists
     */
    public HorizontalArtistAdapter(Activity activity, ArrayList<ESDArtist> activeGroups, LibraryProvider database, int albumSize, boolean displayimage5, boolean displayImage, String transitionName, PlaybackSource onItemClick, boolean composerMode, ArtistsLoader<ESDArtist> composerJS2) {
        super((AppCompatActivity) activity, activeGroups, database, displayImage, albumSize, false, onItemClick, transitionName);
        this.composerMode = composerMode;
        Resources resources = this.activity.getResources();
        this.selectionListener = composerJS2;
        // Sizes above 10 pixels are used as given; smaller values, including 0, fall back to 65
        // dp, for example 130 pixels at density 2.0.
        if (albumSize > 10)
            this.itemHeight = albumSize;
        else
            this.itemHeight = (int) (65.0 * resources.getDisplayMetrics().density);

        // For a TidalDatabase the cover is narrower than it is tall: with itemHeight 200 the width
        // is (int) 133.75 = 133. Other sources use square cells.
        if (database instanceof TidalDatabase)
            this.textWidth = (int) (this.itemHeight * 0.66875F);
        else
            this.textWidth = this.itemHeight;

        OneImageCache artCache = AppUtils.getArtCache(activity);
        // One placeholder is built per adapter and shared by every cell; filtering and dithering
        // are off, so the scaled bitmap is drawn as is.
        Bitmap temp = artCache.findLargerOrScaled(new OneImageCache.Dimensions(this.itemHeight, textWidth), true);
        this.placeholder = new BitmapDrawable(resources, temp);
        this.placeholder.setFilterBitmap(false);
        this.placeholder.setDither(false);
    }

    /**
     * Empty: the data comes only from the constructor and setArtists.
     */
    @Override
    protected void reloadData() {

    }

    @Override
    protected void fillItemState(MediaMetadata sharedTransitionInfo, ArrayList<View> imagesForTransition, int position, ImageLoadTask.AlbumViews views) {
        // The cover and title always take part in the transition. Artist mode maps both transition
        // names under the artist's unique ID, while composer mode keys each visible cover's
        // transition name by its entry in coverKeys.
        imagesForTransition.add(views.coverImage);
        imagesForTransition.add(views.titleText);
        if (!composerMode) {
            ArrayList<String> transitionNames = new ArrayList<>();
            transitionNames.add(views.coverImage.getTransitionName());
            transitionNames.add(views.titleText.getTransitionName());
            sharedTransitionInfo.putEntry(items.get(position).getUniqueID(), transitionNames);
        } else {
            // coverKeys holds the lookup keys of the covers shown in the cell, in cover order, so
            // index 0 belongs to the main cover.
            ArrayList<String> coverKeys = views.coverKeys;
            if (coverKeys != null && coverKeys.size() > 0) {
                ArrayList<String> transitionNames = new ArrayList<>();
                transitionNames.add(views.coverImage.getTransitionName());
                sharedTransitionInfo.putEntry(views.coverKeys.get(0), transitionNames);
            }
            View cover2 = views.cover2Image;
            // Extra covers join the transition only when they are visible, so hidden image views
            // never become shared elements.
            if (cover2 != null && cover2.getVisibility() == View.VISIBLE) {
                imagesForTransition.add(views.cover2Image);
                ArrayList<String> keys = views.coverKeys;
                if (keys != null && keys.size() > 1) {
                    ArrayList<String> transitionNames = new ArrayList<>();
                    transitionNames.add(views.cover2Image.getTransitionName());
                    sharedTransitionInfo.putEntry(views.coverKeys.get(1), transitionNames);
                }
            }
            View cover3 = views.cover3Image;
            if (cover3 != null && cover3.getVisibility() == View.VISIBLE) {
                imagesForTransition.add(views.cover3Image);
                ArrayList<String> keys = views.coverKeys;
                if (keys != null && keys.size() > 1) {
                    ArrayList<String> transitionNames = new ArrayList<>();
                    transitionNames.add(views.cover3Image.getTransitionName());
                    sharedTransitionInfo.putEntry(views.coverKeys.get(2), transitionNames);
                }
            }
            View cover4 = views.cover4Image;
            if (cover4 != null && cover4.getVisibility() == View.VISIBLE) {
                imagesForTransition.add(views.cover4Image);
                ArrayList<String> keys = views.coverKeys;
                if (keys != null && keys.size() > 1) {
                    ArrayList<String> transitionNames = new ArrayList<>();
                    transitionNames.add(views.cover4Image.getTransitionName());
                    sharedTransitionInfo.putEntry(views.coverKeys.get(3), transitionNames);
                }
            }
            View cover5 = views.cover5Image;
            if (cover5 != null && cover5.getVisibility() == View.VISIBLE) {
                imagesForTransition.add(views.cover5Image);
                ArrayList<String> keys = views.coverKeys;
                if (keys != null && keys.size() > 1) {
                    ArrayList<String> transitionNames = new ArrayList<>();
                    transitionNames.add(views.cover5Image.getTransitionName());
                    sharedTransitionInfo.putEntry(views.coverKeys.get(4), transitionNames);
                }
            }
            // Only composer mode passes the collected entries to the host here.
            host.setTarget(sharedTransitionInfo);
        }
    }

    /**
     * Installs the click listener on the title of a bound item
     *
     * @param holder   ViewHolder
     * @param position position
     */
    @Override
    public void onItemBound(final BaseListAdapter<ESDArtist>.ItemViewHolder holder, final int position) {
        holder.views.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                // The position is read when the click happens rather than captured at binding,
                // because the row may have moved since. onItemClick ignores out of range values
                // such as NO_POSITION (-1).
                int adapterPosition = holder.getBindingAdapterPosition();
                onItemClick(adapterPosition, view2);
            }
        });
    }

    @Override
    public synchronized OneImageCache.Dimensions getImageSize() {
        // Returns null until getOrInitImageSize has run once.
        return this.transitionCache;
    }

    @Override
    public synchronized OneImageCache.Dimensions getOrInitImageSize(int w, int h) {
        // The first caller's width and height win, and later calls get the stored dimensions back
        // unchanged; for example, (200, 133) followed by (100, 100) returns 200x133 both times.
        if (this.transitionCache == null)
            this.transitionCache = new OneImageCache.Dimensions(w, h);

        return this.transitionCache;
    }

    /**
     * onItemClick
     *
     * @param position int
     * @param view     View
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void onItemClick(int position, View view) {
        if (position < 0 || position >= items.size())
            return;
        final ESDArtist artist = items.get(position);
        androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu(view.getContext(), view);
        // Only TidalDatabase sources get a popup; for other sources a tap does nothing.
        if (this.database instanceof TidalDatabase) {
            // Deletable lists offer removal. Otherwise adding is offered only when the artist is
            // not already in the cached favorite artist IDs, so an artist that is already a
            // favorite gets an empty menu.
            if (canDelete)
                popupMenu.getMenu().add(activity.getString(StringIds.removeFromFavorites)).setIcon(DrawableRes.iconRemoveFavorite);
            else if (!((TidalDatabase) database).getCachedFavoriteIds().ARTIST.contains(artist.getID()))
                popupMenu.getMenu().add(activity.getString(StringIds.addToFavorites)).setIcon(DrawableRes.iconAddFavorite);

            // MenuPopupHelper with setForceShowIcon shows the popup menu's own items together with
            // their icons.
            androidx.appcompat.view.menu.MenuPopupHelper menuPopup = new androidx.appcompat.view.menu.MenuPopupHelper(view.getContext(), (androidx.appcompat.view.menu.MenuBuilder) popupMenu.getMenu(), view);
            menuPopup.setForceShowIcon(true);
            menuPopup.show();

            popupMenu.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item == null)
                            return true;
                        // Without a playback binder the click is swallowed and favorites are left
                        // untouched.
                        if (AppUtils.playbackBinder == null)
                            return true;

                        String s = item.getTitle().toString();
                        TidalDatabase tidalDatabase = (TidalDatabase) database;
                        if (tidalDatabase != null) {
                            // The action is chosen by comparing the item title with the removal
                            // string; any other title, that is the add entry, adds the artist.
                            if (s.compareTo(activity.getString(StringIds.removeFromFavorites)) == 0) {
                                tidalDatabase.removeArtistFromFavorites(artist.getID());
                                // Removes the artist captured when the popup was built.
                                items.remove(artist);
                                // The whole list is redrawn after the removal.
                                notifyDataSetChanged();
                            } else {
                                tidalDatabase.addArtistToFavorites(artist.getID());
                            }
                        }
                    } catch (Exception e) {
                        Progress.logE("onClick showPopUpMenu HorizontalESDArtistAdapter", e);
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Get all artists
     *
     * @return List of ESDArtist
     */
    List<ESDArtist> getArtists() {
        // Returns the adapter's own list reference, so changes the caller makes show up in the
        // adapter.
        return items;
    }

    @Override
    String computeTag(ImageLoadTask.AlbumViews views, ESDArtist item, boolean[] isExternalArt) {
        // Without art URLs the tag is the title text followed by the ID; for example, "Bach" and
        // "42" give "Bach42". A non-empty thumbnail URL, or failing that a non-empty art URL,
        // replaces the tag entirely.
        String titleText = views.titleText.getText().toString();
        if (item.getID() != null)
            titleText += item.getID();

        String artUrl = null;
        if ((item.getThumbnailArtURL() != null) && (item.getThumbnailArtURL().length() > 0)) {
            artUrl = item.getThumbnailArtURL();
            if (artUrl != null)
                titleText = artUrl;
            // isExternalArt is a one-element out-parameter that tells the caller whether the tag
            // is a remote URL.
            isExternalArt[0] = true;
        } else if ((item.getArtURL() != null) && (item.getArtURL().length() > 0)) {
            artUrl = item.getArtURL();
            if (artUrl != null)
                titleText = artUrl;
            isExternalArt[0] = true;
        } else {
            isExternalArt[0] = false;
        }
        return titleText;
    }

    @Override
    String getKey(ESDArtist item) {
        return item.getUniqueID();
    }

    @Override
    void onItemOpened(MediaMetadata sharedTransitionInfo, ESDArtist album, ArrayList<View> imagesForTransition, int position) {
        // Postponing lets the browser fragment wait for the shared images before its transition
        // starts; it is requested only when there are images to share.
        if ((host instanceof BrowserFragment) && (imagesForTransition != null) && (imagesForTransition.size() > 0))
            ((BrowserFragment) host).postponeTransition = true;

        if (!composerMode)
            displayAlbumsOfArtist(album.getID(), album.getName(), activity, database, canDelete, sharedTransitionInfo, imagesForTransition);
        else {
            ComposerTabsFragment f = new ComposerTabsFragment(album);
            // Composer mode passes the transition info to the activity as JSON rather than putting
            // it in fragment arguments.
            ScreenSlidePagerActivity.m_activity.showFragment(f, "ComposerSlidingTabsFragment", imagesForTransition, new Gson().toJson(sharedTransitionInfo), true);
        }
    }

    /**
     * Display Albums of current Artist
     *
     * @param artistID                  Id of Artist
     * @param name                      Artist name
     * @param activity                  AppCompatActivity
     * @param database                  LibraryProvider
     * @param sharedTransitionInfo      MediaMetadata
     * @param canDelete                 if the albums can be deleted from here
     * @param imagesForTransitionTidal  views for the shared element transition
     */
    public static void displayAlbumsOfArtist(final String artistID, String name, FragmentActivity activity, LibraryProvider database, final boolean canDelete, MediaMetadata sharedTransitionInfo, final ArrayList<View> imagesForTransitionTidal) {
        // There are two paths. TidalDatabase sources get a single-artist fragment whose arguments
        // carry the ID, the name and optional JSON transition info. Other sources get an
        // AlbumBrowserFragment that is filled asynchronously with the artist's albums and swapped
        // in with fades.
        try {
            // The bottom sheet is collapsed first so the new screen is not hidden beneath it.
            ScreenSlidePagerActivity.m_activity.collapseBottomSheet();

            if (database instanceof TidalDatabase) {
                TidalSingleArtistFragment tidalSingleArtistFragment = new TidalSingleArtistFragment();
                Bundle args = new Bundle();
                args.putString("ArtistID", artistID);
                args.putString("ArtistName", name);
                if (sharedTransitionInfo != null) {
                    Gson gson = new Gson();
                    String sharedTransitionInfoStr = gson.toJson(sharedTransitionInfo);
                    args.putString("SharedTransitionInfo", sharedTransitionInfoStr);
                }
                tidalSingleArtistFragment.setArguments(args);

                ScreenSlidePagerActivity.m_activity.showFragment(tidalSingleArtistFragment, "TidalSingleArtistFragment", imagesForTransitionTidal, null, true);
            } else {
                // An empty name turns off the flag computed from name.length(); a null name throws
                // here, and the outer catch reports it.
                final AlbumBrowserFragment albumFragment = new AlbumBrowserFragment(null, database, true, false, false, canDelete, name.length() > 0, name, "HorizArtistAlbum", artistID);
                // With a null database the fragment is built but never shown.
                if (database != null) {
                    final FragmentActivity activity2 = activity;
                    final LibraryProvider database2 = database;
                    database.getAlbumsOfArtist(artistID, new ResultCallback<ESDAlbum>() {
                        @Override
                        public void onResult(ArrayList<ESDAlbum> result) {
                            try {
                                // Runs when the albums arrive, so the transaction uses the
                                // fragment manager as it is at that moment.
                                FragmentManager fm = activity.getSupportFragmentManager();
                                albumFragment.setData(result, database2, true, false, false, canDelete);
                                androidx.fragment.app.FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                final int containerId = ViewIds.fragmentContainer;
                                Fragment currentTopFragment = fm.findFragmentById(containerId);
                                // Fades are set only when a fragment already sits in the
                                // container; otherwise the replace happens without animation.
                                if (currentTopFragment != null) {
                                    Transition fade = new Fade();
                                    fade.setDuration(250);
                                    currentTopFragment.setExitTransition(fade);

                                    fade = new Fade();
                                    fade.setDuration(250);
                                    albumFragment.setEnterTransition(fade);

                                    // The listener sits on the enter fade, so the root-level flag
                                    // is updated once the new fragment has faded in, based on the
                                    // back stack count at that point.
                                    fade.addListener(new androidx.transition.TransitionListenerAdapter() {
                                        @Override
                                        public void onTransitionEnd(Transition transition) {
                                            super.onTransitionEnd(transition);
                                            try {
                                                FragmentManager fm = activity2.getSupportFragmentManager();
                                                if (fm.getBackStackEntryCount() == 0)
                                                    ScreenSlidePagerActivity.m_activity.setAtRootLevel(true);
                                                else
                                                    ScreenSlidePagerActivity.m_activity.setAtRootLevel(false);
                                            } catch (Exception e) {
                                                Progress.logE("in onTransitionEnd ESDAlbumBrowser", e);
                                            }
                                        }
                                    });
                                }

                                fragmentTransaction.replace(containerId, albumFragment);
                                fragmentTransaction.addToBackStack(null);
                                // commitAllowingStateLoss lets the callback commit even after the
                                // activity state was saved; the transaction can then be lost on
                                // restore.
                                fragmentTransaction.commitAllowingStateLoss();

                            } catch (Exception e) {
                                ErrorReporter.showExceptionDialog(activity, "in onSuccess displayAlbumsOfArtist HorizontalESDArtistAdapter", e, true);
                            }
                        }
                    }, AlbumBrowserFragment.calcColumnWidth(activity), false, "", 0);
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(activity, "in displayAlbumsOfArtist", e, true);
        }
    }

    @Override
    public BaseListAdapter<ESDArtist>.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the cover, play button, title and menu button are looked up. The extra cover views
        // stay null, and the null checks in fillItemState handle that.
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.horizontalArtistItem, parent, false);

        ImageLoadTask.AlbumViews views = new ImageLoadTask.AlbumViews();
        views.coverImage = v.findViewById(ViewIds.coverImage);
        views.playButton = v.findViewById(ViewIds.playButton);
        views.titleText = v.findViewById(ViewIds.titleText);
        views.menuButton = v.findViewById(ViewIds.menuButton);
        // An empty boundKey and an empty coverKeys start the holder with no artwork bound.
        views.boundKey = "";
        views.coverKeys = new ArrayList<>();

        ItemViewHolder h = new ItemViewHolder(v);
        h.views = views;
        return h;
    }

    public void setArtists(ArrayList<ESDArtist> artists) {
        // Replaces the list reference without notifying; callers must call notifyDataSetChanged
        // themselves.
        this.items = artists;
    }

    @Override
    void bindViews(ImageLoadTask.AlbumViews views, ESDArtist item) {
        views.titleText.setText(item.getName());
    }

    @Override
    boolean loadArtwork(ImageLoadTask binder, ImageLoadTask.AlbumViews views, ESDArtist item, String key, String lookupKey) {
        // The loader's image height is set from textWidth, not itemHeight; the two differ only for
        // TidalDatabase sources.
        binder.setImageHeight(this.textWidth);
        if (!composerMode)
            binder.setupForArtist(views, item.getID(), key, activity, lookupKey, database, placeholder, false, itemHeight, true);
        else
            binder.setupForComposer(views, item.getID(), key, activity, lookupKey, database, placeholder, false, itemHeight, false);
        // Always reports that loading was set up.
        return true;
    }

    @Override
    void loadArtworkNow(ImageLoadTask binder, ImageLoadTask.AlbumViews views, ESDArtist item, String key, String lookupKey) {
        binder.setImageHeight(this.textWidth);
        // lookupKey is passed both as the URL and as the lookup key.
        binder.setupCellWithUrl(views, lookupKey, item.getName(), activity, lookupKey, placeholder, itemHeight);
    }

    @Override
    void runAction(ResultCallback<MediaQueue.QueueItem> success, ResultCallback<MediaQueue.QueueItem> success2, Activity activity, LibraryProvider db, ArrayList<ESDArtist> c) {
        // Track gathering runs on a new thread, starting at index 0 with empty accumulators;
        // results come back through the two callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArtistListAdapter.gatherTracksOfArtists(0, new ArrayList<>(), new ArrayList<>(), success, success2, activity, db, c);
            }
        }).start();
    }
}
