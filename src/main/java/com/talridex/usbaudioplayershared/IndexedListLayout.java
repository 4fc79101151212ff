/*
 * Chooses between two RecyclerViews in the same root view: one with an alphabet fast-scroll index
 * bar and one plain. It also gives both views matching layout managers and spacing. The alphabet
 * view is used only when the alphaEnabled flag and ScreenSlidePagerActivity.isAlphabetIndexEnabled
 * both agree, and each method repeats that check instead of storing it. setupLayout installs
 * linear or grid managers on both views and records the active view's manager in
 * currentLayoutManager. prepareFill shows the active view, hides the other, tints the index bar
 * from the current track's artwork palette, and returns the first visible child's top offset.
 * gridEnabled is read only in setupLayout, so setupLayout must run again before a grid change
 * takes effect.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fastscroll.app.fastscrollalphabetindex.AlphabetIndexFastScrollRecyclerView;

/**
 * Encapsulate the "alphabet" and "full" RecyclerView logic
 */
public class IndexedListLayout {
    /**
     * Managers last installed by setupLayout on the alphabet and plain views. setupLayout compares
     * them with each view's current manager to decide whether a new one must be created.
     */
    private LinearLayoutManager alphaLayoutManager;
    private LinearLayoutManager recyclerLayoutManager;
    /**
     * Holds the manager of whichever view was active at the last setupLayout or prepareFill call.
     * It stays null until one of them finds an active view with a manager.
     */
    private LinearLayoutManager currentLayoutManager;
    private final View view;
    private boolean alphaEnabled;
    private boolean gridEnabled;

    /**
     * No views are looked up here. Each method finds both RecyclerViews in view by id on every
     * call.
     */
    IndexedListLayout(View view, boolean alphaEnabled, boolean gridEnabled)
    {
        this.view = view;
        this.alphaEnabled = alphaEnabled;
        this.gridEnabled = gridEnabled;
    }

    LinearLayoutManager getCurrentLayoutManager()
    {
        return currentLayoutManager;
    }

    /**
     * Convenience function to determine if alpha layout is needed
     *
     * @param activity Activity used in determining if alpha layout can be shown
     * @return true if alpha layout is selected
     */
    boolean isAlphaIndexActive(Context activity)
    {
        // Both conditions must hold, so an instance built with alphaEnabled false never reports
        // the index as active, even when the user setting is on.
        return alphaEnabled && ScreenSlidePagerActivity.isAlphabetIndexEnabled(activity);
    }

    /**
     * Return either the alphabet or the non-alphabet list view
     *
     * @param activity Activity used in determining if alpha layout can be shown
     * @return the list view in use
     */
    RecyclerView getActiveRecyclerView(Context activity)
    {
        // If view lacks either id, that lookup yields null and the null is returned as is.
        AlphabetIndexFastScrollRecyclerView alphabetIndexFastScrollRecyclerView = (AlphabetIndexFastScrollRecyclerView) view.findViewById(ViewIds.resourceIdA0);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(ViewIds.resourceIdLowerT2);
        boolean useAlphabetView = alphaEnabled && ScreenSlidePagerActivity.isAlphabetIndexEnabled(activity);

        if (useAlphabetView)
            return alphabetIndexFastScrollRecyclerView;
        else
            return recyclerView;
    }

    /**
     * Display either the alphabet or the non-alphabet layout
     *
     * @param activity Activity used in determining if alpha layout can be shown
     * @return apparent top position
     */
    int prepareFill(Context activity)
    {
        AlphabetIndexFastScrollRecyclerView alphabetIndexFastScrollRecyclerView = (AlphabetIndexFastScrollRecyclerView) view.findViewById(ViewIds.resourceIdA0);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(ViewIds.resourceIdLowerT2);
        boolean useAlphabetView = alphaEnabled && ScreenSlidePagerActivity.isAlphabetIndexEnabled(activity);

        RecyclerView genericView = useAlphabetView ? alphabetIndexFastScrollRecyclerView : recyclerView;
        // When the chosen view is missing, 0 is returned as the offset before any visibility,
        // scrollbar or color is touched.
        if (genericView == null) {
            Logger.logError("Alpha genericView == null, alphabetView= " + alphabetIndexFastScrollRecyclerView + ", recyclerView = " + recyclerView);
            return 0; // already warned about this
        }
        genericView.setClickable(true);
        genericView.setHasFixedSize(true);

        // Only the active view is visible. The plain view keeps its system scrollbar, while the
        // alphabet view has its scrollbar turned off and shows its index bar.
        alphabetIndexFastScrollRecyclerView.setVisibility(useAlphabetView ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(useAlphabetView ? View.GONE : View.VISIBLE);
        alphabetIndexFastScrollRecyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setVerticalScrollBarEnabled(true);
        alphabetIndexFastScrollRecyclerView.setIndexBarTransparentValue((float) 0.05);
        alphabetIndexFastScrollRecyclerView.setIndexBarHighLateTextVisibility(true);

        // determine at what item we're at
        MediaPlaybackService.LocalBinder pbb = AppUtils.playbackBinder;
        // The highlight color is taken only when a playback binder exists and the current queue
        // item has both track info and a model. Otherwise the index bar keeps whatever color it
        // already had.
        if (pbb != null) {
            MediaQueue.QueueItem queueItem = pbb.getCurrentItem();
            if (queueItem != null && queueItem.trackInfo != null && queueItem.model != null) {
                try {
                    // The cached artwork is looked up by title and album. Any exception here is
                    // logged and only skips the recoloring, so the method still returns an offset.
                    OneImageCache cache = AppUtils.findDefaultCache(queueItem.trackInfo.getTitle(), queueItem.trackInfo.getAlbum());
                    if (cache != null) {
                        androidx.palette.graphics.Palette texture = cache.getPalette();
                        if (texture != null) {
                            // The color falls back in three steps: the palette's light vibrant
                            // color, then its light muted color, then AppConfig.accentColor. The
                            // swatch null checks decide the branch, so the default passed to the
                            // palette getters is not what picks the fallback.
                            int color = AppConfig.accentColor;
                            if (texture.getLightVibrantSwatch() != null)
                                color = texture.getLightVibrantColor(AppConfig.accentColor);
                            else if (texture.getLightMutedSwatch() != null)
                                color = texture.getLightMutedColor(AppConfig.accentColor);
                            alphabetIndexFastScrollRecyclerView.setIndexbarHighLateTextColor(color);
                        }
                    }
                } catch (Exception err) {
                    Logger.logError("Exception in prepareFill color! " + err);
                }
            }
        }

        // Check where we were
        View mitemtop = genericView.getChildAt(0);
        // Pixel offset of the first attached child from the view's top. For example, it is -40
        // when the top item is scrolled 40 px out of sight, and 0 for an empty list.
        int top = (mitemtop == null) ? 0 : mitemtop.getTop();
        // We need to know whether we're in the alpha or regular view
        currentLayoutManager = (LinearLayoutManager) genericView.getLayoutManager();

        return top;
    }

    /**
     * Only recorded here. It takes effect at the next setupLayout call.
     */
    void setGridAllowed(boolean gridEnabled)
    {
        this.gridEnabled = gridEnabled;
    }

    /**
     * Display either the alphabet or the non-alphabet layout
     *
     * @param activity Activity used in determining layout configuration
     */
    void setupLayout(Activity activity)
    {
        RecyclerView alphabetIndexFastScrollRecyclerView = (RecyclerView) view.findViewById(ViewIds.resourceIdA0);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(ViewIds.resourceIdLowerT2);
        // If either view is missing, the error is logged and no manager is installed, but the code
        // after this block still selects genericView and reads its manager.
        if (alphabetIndexFastScrollRecyclerView == null || recyclerView == null)
            Progress.appendErrorLog("No views!");
        else {
            // Grid mode needs both the grid flag and portrait orientation. Every other case gets
            // vertical linear lists.
            if (gridEnabled && ScreenSlidePagerActivity.getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                float mediaCellWidthDp = 150;
                float density = activity.getResources().getDisplayMetrics().density;
                float cellWidthPixels = mediaCellWidthDp * density;
                // Columns are the number of 150 dp cells that fit across the display width,
                // clamped to at least AlbumBrowserFragment.getNrOfColumns and at most 6. Example:
                // 1080 px at density 2.625 gives 393.75 px cells, and 1080 / 393.75 truncates to
                // 2; with a default of 3 the result becomes 3. The lower bound is checked first,
                // so a default above 6 is kept.
                int nrOfColumns = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() / cellWidthPixels);
                int def = AlbumBrowserFragment.getNrOfColumns(activity);
                if (nrOfColumns < def)
                    nrOfColumns = def;
                else if (nrOfColumns > 6)
                    nrOfColumns = 6;

                // A new GridLayoutManager is made unless the view already holds the grid manager
                // this class created earlier. A kept manager keeps its earlier span count.
                if (alphabetIndexFastScrollRecyclerView.getLayoutManager() == null || alphabetIndexFastScrollRecyclerView.getLayoutManager() != alphaLayoutManager || !(alphabetIndexFastScrollRecyclerView.getLayoutManager() instanceof GridLayoutManager))
                    alphabetIndexFastScrollRecyclerView.setLayoutManager(alphaLayoutManager = new GridLayoutManager(activity, nrOfColumns));
                if (recyclerView.getLayoutManager() == null || recyclerView.getLayoutManager() != recyclerLayoutManager || !(recyclerView.getLayoutManager() instanceof GridLayoutManager))
                    recyclerView.setLayoutManager(recyclerLayoutManager = new GridLayoutManager(activity, nrOfColumns));
                // Setting iDecoration to -1 restarts the scan at index 0 after each removal,
                // because removing shifts later decorations down. Every SpacingItemDecoration goes
                // before exactly one new one is added, so repeated calls don't stack spacing.
                for (int iDecoration = 0; iDecoration < alphabetIndexFastScrollRecyclerView.getItemDecorationCount(); iDecoration++) {
                    RecyclerView.ItemDecoration decoration = alphabetIndexFastScrollRecyclerView.getItemDecorationAt(iDecoration);
                    if (decoration instanceof SpacingItemDecoration) {
                        alphabetIndexFastScrollRecyclerView.removeItemDecorationAt(iDecoration);
                        iDecoration = -1;
                    }
                }
                for (int iDecoration = 0; iDecoration < recyclerView.getItemDecorationCount(); iDecoration++) {
                    RecyclerView.ItemDecoration decoration = recyclerView.getItemDecorationAt(iDecoration);
                    if (decoration instanceof SpacingItemDecoration) {
                        recyclerView.removeItemDecorationAt(iDecoration);
                        iDecoration = -1;
                    }
                }
                // Grid cells get 16 dp spacing, converted to pixels and truncated. For example, 16
                // × 2.625 = 42 px.
                alphabetIndexFastScrollRecyclerView.addItemDecoration(new SpacingItemDecoration((int) (16 * activity.getResources().getDisplayMetrics().density)));
                recyclerView.addItemDecoration(new SpacingItemDecoration((int) (16 * activity.getResources().getDisplayMetrics().density)));
            } else {
                // Linear mode replaces any grid manager, and any manager this class did not
                // create, with a new vertical LinearLayoutManager.
                if (alphabetIndexFastScrollRecyclerView.getLayoutManager() == null || alphabetIndexFastScrollRecyclerView.getLayoutManager() != alphaLayoutManager || alphabetIndexFastScrollRecyclerView.getLayoutManager() instanceof GridLayoutManager)
                    alphabetIndexFastScrollRecyclerView.setLayoutManager(alphaLayoutManager = new LinearLayoutManager(activity));
                if (recyclerView.getLayoutManager() == null || recyclerView.getLayoutManager() != recyclerLayoutManager || recyclerView.getLayoutManager() instanceof GridLayoutManager)
                    recyclerView.setLayoutManager(recyclerLayoutManager = new LinearLayoutManager(activity));
                for (int iDecoration = 0; iDecoration < alphabetIndexFastScrollRecyclerView.getItemDecorationCount(); iDecoration++) {
                    RecyclerView.ItemDecoration decoration = alphabetIndexFastScrollRecyclerView.getItemDecorationAt(iDecoration);
                    if (decoration instanceof SpacingItemDecoration) {
                        alphabetIndexFastScrollRecyclerView.removeItemDecorationAt(iDecoration);
                        iDecoration = -1;
                    }
                }
                for (int iDecoration = 0; iDecoration < recyclerView.getItemDecorationCount(); iDecoration++) {
                    RecyclerView.ItemDecoration decoration = recyclerView.getItemDecorationAt(iDecoration);
                    if (decoration instanceof SpacingItemDecoration) {
                        recyclerView.removeItemDecorationAt(iDecoration);
                        iDecoration = -1;
                    }
                }
                // Linear rows get half the grid spacing, 8 dp.
                alphabetIndexFastScrollRecyclerView.addItemDecoration(new SpacingItemDecoration((int) (8 * activity.getResources().getDisplayMetrics().density)));
                recyclerView.addItemDecoration(new SpacingItemDecoration((int) (8 * activity.getResources().getDisplayMetrics().density)));
            }
        }

        // *** "Connect" the FastScroll with the RecyclerView
        RecyclerView genericView = (alphaEnabled && ScreenSlidePagerActivity.isAlphabetIndexEnabled(activity)) ? alphabetIndexFastScrollRecyclerView : recyclerView;
        // The cast holds for both branches above because GridLayoutManager extends
        // LinearLayoutManager.
        if (genericView != null) {
            currentLayoutManager = (LinearLayoutManager) genericView.getLayoutManager();
        }
    }

    /**
     * Read on every later call, so it switches the active view at the next getActiveRecyclerView,
     * prepareFill or setupLayout. The existing managers are not rebuilt.
     */
    void setAlphaEnabled(boolean alphaEnabled)
    {
        this.alphaEnabled = alphaEnabled;
    }
}
