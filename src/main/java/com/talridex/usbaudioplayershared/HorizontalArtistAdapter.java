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
     * Size fixed by the first getSourceRange call; null until then.
     */
    ImageCache.ImageSize transitionCache = null;
    boolean composerMode;
    PlaylistLoader<ESDArtist> selectionListener;
    /**
     * Constructor
     * @param activity AppCompatActivity
     * @param activeGroups ArrayList of ESDArtist
     * @param database DataSource
     * @param albumSize albumSize (in pixels)
     * @param displayimage5 not used
     * @param displayImage boolean
     * @param transitionName transitionName for loading
     * @param onItemClick ItemClickListener
     * @param composerMode composer mode
     * @param composerJS2 loader for the artists
     */
    public HorizontalArtistAdapter(Activity activity, ArrayList<ESDArtist> activeGroups, DataSource database, int albumSize, boolean displayimage5, boolean displayImage, String transitionName, ItemClickListener onItemClick, boolean composerMode, PlaylistLoader<ESDArtist> composerJS2) {
        // activity must be an AppCompatActivity or this cast throws.
        super((AppCompatActivity) activity, activeGroups, database, displayImage, albumSize, false, onItemClick, transitionName);
        this.composerMode = composerMode;
        Resources resources = this.activity.getResources();
        this.selectionListener = composerJS2;
        // An albumSize of 10 or less counts as unset and falls back to 65 dp, e.g. 65 * 2.0
        // density = 130 px.
        if (albumSize > 10)
            this.itemHeight = albumSize;
        else
            this.itemHeight = (int) (65.0 * resources.getDisplayMetrics().density);

        // TidalDatabase rows use a narrower width, e.g. itemHeight 200 gives (int) 133.75 = 133.
        if (database instanceof TidalDatabase)
            this.textWidth = (int) (this.itemHeight * 0.66875F);
        else
            this.textWidth = this.itemHeight;

        ImageCache artCache = AppUtils.getArtCache(activity);
        // Placeholder bitmap comes from the art cache for this row size.
        Bitmap temp = artCache.findLargerOrScaled(new ImageCache.ImageSize(this.itemHeight, textWidth), true);
        this.placeholder = new BitmapDrawable(resources, temp);
        this.placeholder.setFilterBitmap(false);
        this.placeholder.setDither(false);
    }

    @Override
    protected void reloadData() {

    }

    @Override
    protected void addSharedElements(LoadingState sharedTransitionInfo, ArrayList<View> imagesForTransition, int position, ListItemBinder.ItemViewFields views) {
        // Cover and title always join the transition; in artist mode both names are registered
        // under the artist's unique ID.
        imagesForTransition.add(views.coverImage);
        imagesForTransition.add(views.titleText);
        if (!composerMode) {
            ArrayList<String> transitionNames = new ArrayList<>();
            transitionNames.add(views.coverImage.getTransitionName());
            transitionNames.add(views.titleText.getTransitionName());
            sharedTransitionInfo.addTransition(items.get(position).getUniqueID(), transitionNames);
        } else {
            // In composer mode each visible cover is registered under its own entry of coverKeys,
            // index 0 for coverImage up to 4 for coverImage5.
            ArrayList<String> coverKeys = views.coverKeys;
            if (coverKeys != null && coverKeys.size() > 0) {
                ArrayList<String> transitionNames = new ArrayList<>();
                transitionNames.add(views.coverImage.getTransitionName());
                sharedTransitionInfo.addTransition(views.coverKeys.get(0), transitionNames);
            }
            // Extra covers take part only while visible; rows built by C leave them null, so they
            // are skipped.
            View cover2 = views.coverImage2;
            if (cover2 != null && cover2.getVisibility() == View.VISIBLE) {
                imagesForTransition.add(views.coverImage2);
                ArrayList<String> keys = views.coverKeys;
                if (keys != null && keys.size() > 1) {
                    ArrayList<String> transitionNames = new ArrayList<>();
                    transitionNames.add(views.coverImage2.getTransitionName());
                    sharedTransitionInfo.addTransition(views.coverKeys.get(1), transitionNames);
                }
            }
            View cover3 = views.coverImage3;
            if (cover3 != null && cover3.getVisibility() == View.VISIBLE) {
                imagesForTransition.add(views.coverImage3);
                ArrayList<String> keys = views.coverKeys;
                if (keys != null && keys.size() > 1) {
                    ArrayList<String> transitionNames = new ArrayList<>();
                    transitionNames.add(views.coverImage3.getTransitionName());
                    sharedTransitionInfo.addTransition(views.coverKeys.get(2), transitionNames);
                }
            }
            View cover4 = views.coverImage4;
            if (cover4 != null && cover4.getVisibility() == View.VISIBLE) {
                imagesForTransition.add(views.coverImage4);
                ArrayList<String> keys = views.coverKeys;
                if (keys != null && keys.size() > 1) {
                    ArrayList<String> transitionNames = new ArrayList<>();
                    transitionNames.add(views.coverImage4.getTransitionName());
                    sharedTransitionInfo.addTransition(views.coverKeys.get(3), transitionNames);
                }
            }
            View cover5 = views.coverImage5;
            if (cover5 != null && cover5.getVisibility() == View.VISIBLE) {
                imagesForTransition.add(views.coverImage5);
                ArrayList<String> keys = views.coverKeys;
                if (keys != null && keys.size() > 1) {
                    ArrayList<String> transitionNames = new ArrayList<>();
                    transitionNames.add(views.coverImage5.getTransitionName());
                    sharedTransitionInfo.addTransition(views.coverKeys.get(4), transitionNames);
                }
            }
            // Only composer mode hands the transition info to the host here.
            host.setSharedTransitionInfo(sharedTransitionInfo);
        }
    }

    /**
     * Installs the click listener on the title of a bound item
     *
     * @param holder   ViewHolder
     * @param position position
     */
    @Override
    public void onItemBound(final BaseListAdapter<ESDArtist>.BaseViewHolder holder, final int position) {
        // A title click opens the same popup as an item click.
        holder.views.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                int adapterPosition = holder.n();
                onItemClick(adapterPosition, view2);
            }
        });
    }

    @Override
    public synchronized ImageCache.ImageSize getSource() {
        return this.transitionCache;
    }

    @Override
    public synchronized ImageCache.ImageSize getSourceRange(int w, int h) {
        if (this.transitionCache == null)
            this.transitionCache = new ImageCache.ImageSize(w, h);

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
        androidx.appcompat.widget.i0_2 popupMenu = new androidx.appcompat.widget.i0_2(view.getContext(), view);
        // Only TidalDatabase sources get a popup; for any other source a click does nothing.
        if (this.database instanceof TidalDatabase) {
            // canDelete offers removal; otherwise adding is offered only when the artist is not
            // already a favorite, so the menu can end up empty.
            if (canDelete)
                popupMenu.a().add(activity.getString(StringIds.removeFromFavorites)).setIcon(DrawableRes.iconRemoveFavorite);
            else if (!((TidalDatabase) database).getFavoriteIds2().ARTIST.contains(items.get(position).getID()))
                popupMenu.a().add(activity.getString(StringIds.addToFavorites)).setIcon(DrawableRes.iconAddFavorite);

            androidx.appcompat.view.menu.l_2 menuPopup = new androidx.appcompat.view.menu.l_2(view.getContext(), (androidx.appcompat.view.menu.g_2) popupMenu.a(), view);
            menuPopup.g(true);
            menuPopup.k();

            popupMenu.b(new androidx.appcompat.widget.i0_2.c_2() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item == null)
                            return true;
                        if (AppUtils.sharedInstance == null)
                            return true;

                        // The action is chosen by comparing the item title with the localized
                        // string, so the two menu titles must stay distinct.
                        String s = item.getTitle().toString();
                        TidalDatabase tidalDatabase = (TidalDatabase) database;
                        if (tidalDatabase != null) {
                            if (s.compareTo(activity.getString(StringIds.removeFromFavorites)) == 0) {
                                tidalDatabase.removeArtistFromFavorites(items.get(position).getID());
                                // Removes the row at the position captured when the popup was
                                // built, so that position must still refer to the same artist.
                                items.remove(position);
                                r();
                            } else {
                                tidalDatabase.addArtistToFavorites(items.get(position).getID());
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
        // Returns the adapter's own list, not a copy.
        return items;
    }

    @Override
    String getTitleText(ListItemBinder.ItemViewFields views, ESDArtist item, boolean[] isExternalArt) {
        // The key starts as the current title text plus the ID; a thumbnail URL, else a full art
        // URL, replaces it entirely, and empty URLs count as absent.
        String titleText = views.titleText.getText().toString();
        if (item.getID() != null)
            titleText += item.getID();

        String artUrl = null;
        if ((item.getThumbnailArtURL() != null) && (item.getThumbnailArtURL().length() > 0)) {
            artUrl = item.getThumbnailArtURL();
            if (artUrl != null)
                titleText = artUrl;
            // isExternalArt[0] reports whether the key is an art URL.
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
    String getTransitionKey(ESDArtist item) {
        return item.getUniqueID();
    }

    @Override
    void onItemClicked(LoadingState sharedTransitionInfo, ESDArtist album, ArrayList<View> imagesForTransition, int position) {
        // The transition is postponed only when there are shared views to wait for.
        if ((host instanceof BaseFragment) && (imagesForTransition != null) && (imagesForTransition.size() > 0))
            ((BaseFragment) host).postponeTransition = true;

        if (!composerMode)
            displayAlbumsOfArtist(album.getID(), album.getName(), activity, database, canDelete, sharedTransitionInfo, imagesForTransition);
        else {
            ComposerTabsFragment f = new ComposerTabsFragment(album);
            ScreenSlidePagerActivity.m_activity.showFragment(f, "ComposerSlidingTabsFragment", imagesForTransition, new Gson().r(sharedTransitionInfo), true);
        }
    }

    /**
     * Display Albums of current Artist
     *
     * @param artistID                  Id of Artist
     * @param name                      Artist name
     * @param activity                  AppCompatActivity
     * @param database                  DataSource
     * @param sharedTransitionInfo      LoadingState
     * @param canDelete                 if the albums can be deleted from here
     * @param imagesForTransitionTidal  views for the shared element transition
     */
    public static void displayAlbumsOfArtist(final String artistID, String name, FragmentActivity activity, DataSource database, final boolean canDelete, LoadingState sharedTransitionInfo, final ArrayList<View> imagesForTransitionTidal) {
        try {
            // Runs before either branch builds its fragment.
            ScreenSlidePagerActivity.m_activity.prepareFragmentSwitch();

            if (database instanceof TidalDatabase) {
                TidalSingleArtistFragment tidalSingleArtistFragment = new TidalSingleArtistFragment();
                Bundle args = new Bundle();
                args.putString("ArtistID", artistID);
                args.putString("ArtistName", name);
                if (sharedTransitionInfo != null) {
                    Gson gson = new Gson();
                    String sharedTransitionInfoStr = gson.r(sharedTransitionInfo);
                    args.putString("SharedTransitionInfo", sharedTransitionInfoStr);
                }
                tidalSingleArtistFragment.setArguments(args);

                ScreenSlidePagerActivity.m_activity.showFragment(tidalSingleArtistFragment, "TidalSingleArtistFragment", imagesForTransitionTidal, null, true);
            } else {
                // name must not be null; an empty name passes false for the name flag.
                final AlbumBrowserFragment albumFragment = new AlbumBrowserFragment(null, database, true, false, false, canDelete, name.length() > 0, name, "HorizArtistAlbum", artistID);
                // With a null database the album fragment is built but never shown.
                if (database != null) {
                    final FragmentActivity activity2 = activity;
                    final DataSource database2 = database;
                    database.getAlbumsOfArtist(artistID, new ResultCallback<ESDAlbum>() {
                        @Override
                        public void onResult(ArrayList<ESDAlbum> result) {
                            try {
                                FragmentManager fm = activity.getSupportFragmentManager();
                                albumFragment.setData(result, database2, true, false, false, canDelete);
                                androidx.fragment.app.i0_2 fragmentTransaction = fm.q();
                                final int containerId = ViewIds.fragmentContainer;
                                Fragment currentTopFragment = fm.j0(containerId);
                                // A fade is set up only when a fragment already fills the
                                // container; otherwise the album list replaces it without one.
                                if (currentTopFragment != null) {
                                    Transition fade = new Fade();
                                    fade.P0(250);
                                    currentTopFragment.setExitTransition(fade);

                                    fade = new Fade();
                                    fade.P0(250);
                                    albumFragment.setEnterTransition(fade);

                                    fade.d(new androidx.transition.r_2() {
                                        @Override
                                        public void c(Transition transition) {
                                            super.c(transition);
                                            try {
                                                FragmentManager fm = activity2.getSupportFragmentManager();
                                                if (fm.s0() == 0)
                                                    ScreenSlidePagerActivity.m_activity.setAtRootLevel(true);
                                                else
                                                    ScreenSlidePagerActivity.m_activity.setAtRootLevel(false);
                                            } catch (Exception e) {
                                                Progress.logE("in onTransitionEnd ESDAlbumBrowser", e);
                                            }
                                        }
                                    });
                                }

                                fragmentTransaction.r(containerId, albumFragment);
                                fragmentTransaction.g(null);
                                fragmentTransaction.j();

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
    public BaseListAdapter<ESDArtist>.BaseViewHolder C(ViewGroup parent, int viewType) {
        // Only cover, play, title and menu views are found; coverImage2 to coverImage5 stay null,
        // and boundKey and coverKeys start empty.
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.horizontalArtistItem, parent, false);

        ListItemBinder.ItemViewFields views = new ListItemBinder.ItemViewFields();
        views.coverImage = v.findViewById(ViewIds.coverImage);
        views.playButton = v.findViewById(ViewIds.playButton);
        views.titleText = v.findViewById(ViewIds.titleText);
        views.menuButton = v.findViewById(ViewIds.menuButton);
        views.boundKey = "";
        views.coverKeys = new ArrayList<>();

        BaseViewHolder h = new BaseViewHolder(v);
        h.views = views;
        return h;
    }

    public void setArtists(ArrayList<ESDArtist> artists) {
        // Replaces the list reference without notifying; callers must refresh the adapter.
        this.items = artists;
    }

    @Override
    void bindTitle(ListItemBinder.ItemViewFields views, ESDArtist item) {
        views.titleText.setText(item.getName());
    }

    @Override
    boolean bindArtistCard(ListItemBinder binder, ListItemBinder.ItemViewFields views, ESDArtist item, String key, String lookupKey) {
        // Image height is textWidth, while itemHeight is passed as the size.
        binder.setImageHeight(this.textWidth);
        if (!composerMode)
            binder.setupForArtist(views, item.getID(), key, activity, lookupKey, database, placeholder, false, itemHeight, true);
        else
            binder.setupForComposer(views, item.getID(), key, activity, lookupKey, database, placeholder, false, itemHeight, false);
        return true;
    }

    @Override
    void bindArtistPlain(ListItemBinder binder, ListItemBinder.ItemViewFields views, ESDArtist item, String key, String lookupKey) {
        binder.setImageHeight(this.textWidth);
        // lookupKey serves both as the image URL and the lookup key.
        binder.setupCellWithUrl(views, lookupKey, item.getName(), activity, lookupKey, placeholder, itemHeight);
    }

    @Override
    void runAction(ResultCallback<MediaQueue.QueueItem> success, ResultCallback<MediaQueue.QueueItem> success2, Activity activity, DataSource db, ArrayList<ESDArtist> c) {
        // Track gathering runs on its own thread, starting at index 0 with empty result lists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArtistTracksHelper.gatherTracksOfArtists(0, new ArrayList<>(), new ArrayList<>(), success, success2, activity, db, c);
            }
        }).start();
    }
}
