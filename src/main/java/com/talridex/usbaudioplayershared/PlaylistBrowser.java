/*
 * Serves as the base for paged fragments that show items of type T in a grid or linear
 * RecyclerView and that coordinate shared-element enter transitions. onCreateViewSuper builds the
 * IndexedListLayout and restores transition info from sharedInfo or the SharedTransitionInfo
 * argument. It may postpone the enter transition, then either fills the adapters or binds to the
 * service. fillAdapter picks an adapter by view mode and installs a scroll listener that calls
 * fetchData near the end of the list. It also installs a one-shot layout listener that starts the
 * postponed transition. The fields offset, pageSize, fetchState and endReached carry the paging
 * state between fetchData, addItems and that scroll listener.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class PlaylistBrowser<T> extends ServiceFragment implements PlaybackSource {

    /**
     * Holds the names registered through addSharedElementName. While it holds any name, the layout
     * listener in fillAdapter does not start the postponed transition. It is cleared on view
     * creation and after the transition starts.
     */
    ArrayList<String> tagList = new ArrayList<String>();
    /**
     * Holds the target set by setTarget. A title present at view creation is copied into
     * scrollTransitionInfo. fillAdapter gives the linear adapter a copy of it when its title
     * equals selectionKey.
     */
    MediaMetadata sharedInfo = new MediaMetadata();
    public ArrayList<T> items = new ArrayList<T>();

    enum FetchState {
        FETCH_STATE_IDLE,
        FETCH_STATE_FETCHING
    };

    /**
     * Reads SharedElementAnimationTime, which defaults to 300, and adds 100, so the default
     * duration is 400.
     */
    public static int getSharedElementAnimationTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int animationTime = prefs.getInt("SharedElementAnimationTime", 300) + 100;
        return animationTime;
    }

    /**
     * Parses the SharedElementAnimation string preference. A missing key gives "1", and a
     * non-numeric value is logged and also yields 1.
     */
    static int getSharedElementTransitionMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String mode = prefs.getString("SharedElementAnimation", "1");
        try {
            int iMode = Integer.parseInt(mode);
            return iMode;
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in getSharedElementTransitionMode " + ex);
        }
        return 1;
    }

    /**
     * Mode 0 always uses shared elements, mode 1 uses them only for a LibraryDatabase source or a
     * source value of 8, and every other mode never does. Both callers here pass -1, so under mode
     * 1 the result depends on sourceType alone.
     */
    static boolean shouldUseSharedElements(Context context, LibraryProvider sourceType, int source) {
        int mode = getSharedElementTransitionMode(context);

        if (mode == 0)
            return true;
        else if (mode == 1) {
            if ((sourceType instanceof LibraryDatabase) || source == 8)
                return true;
            else
                return false;
        } else
            return false;
    }

    public PlaylistBrowser() {
    }

    /**
     * At most one of these is non-null, because creating either one sets the other to null.
     * onOptionsItemSelected sets both to null to force recreation.
     */
    BaseListAdapter<T> linearAdapter, gridAdapter;

    /**
     * Subclasses build the adapters here. IsAlpha reports whether the alpha index is active, and
     * cellwidth is the grid cell width in pixels computed in fillAdapter.
     */
    abstract protected BaseListAdapter<T> createLinearAdapter(boolean IsAlpha);

    abstract protected BaseListAdapter<T> createGridAdapter(int cellwidth, boolean IsAlpha);

    protected IndexedListLayout layoutHelper;

    /**
     * Requests pageSize items starting at offset. The callback appends them, returns fetchState to
     * idle and sets endReached when a page comes back empty. Without a fetcher, nothing is loaded
     * and fetchState keeps the value the caller gave it.
     */
    public void fetchData() {
        try {
            if (dataFetcher != null) {
                dataFetcher.load(new ResultCallback<T>() {
                    @Override
                    public void onResult(ArrayList<T> result) {
                        try {
                            // Advances offset by pageSize, but addItems then resets offset to
                            // items.size(), and the next step restores the advanced value. For
                            // example, with offset 100, pageSize 50 and 100 items, 30 results make
                            // addItems set offset to 130, and offset then ends at 150.
                            int putativeOffset = offset += pageSize;
                            addItems(result);
                            offset = putativeOffset;
                            fetchState = FetchState.FETCH_STATE_IDLE;
                            // An empty page marks the end, and the scroll listener stops
                            // requesting pages.
                            endReached = result.size() == 0;
                        } catch (Exception ex) {
                            Progress.logE("fetchData Super 2", ex);
                        }
                    }
                }, offset, pageSize);
            }
        } catch (Exception ex) {
            Progress.logE("fetchData Super", ex);
        }
    }

    /**
     * Loads every remaining page by recursing from each callback with the offset advanced by
     * pageSize, and collects the results into elements until a page comes back empty. Only then,
     * and only if the first collected item is a MediaQueue.QueueItem, are the elements added to
     * the service queue on the UI thread. It leaves this fragment's items, offset and adapters
     * untouched.
     */
    public void fetchRemainingElements(ArrayList<T> elements, ArtistsLoader<T> fetcher, int offset, int pageSize, Activity act, WeakReference<MediaPlaybackService> service) {
        if (fetcher != null) {
            try {
                fetcher.load(new ResultCallback<T>() {
                    @Override
                    public void onResult(ArrayList<T> result) {
                        try {
                            int putativeOffset = offset + pageSize;
                            elements.addAll(result);

                            if (result.size() > 0)
                                fetchRemainingElements(elements, fetcher, putativeOffset, pageSize, act, service);
                            else if (elements.size() > 0 && (elements.get(0) instanceof MediaQueue.QueueItem)) {
                                Logger.logVerbose("Adding " + elements.size() + " in background");
                                // The queue update is skipped when there is no activity or the
                                // service reference has been cleared.
                                if (act != null && service.get() != null)
                                    act.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                service.get().queue.addTracksToQueue(service.get(), MiscUtils.TypeCast.cast(elements), false, false);
                                            } catch(Exception ex)
                                            {
                                                Logger.logError("Exception in fetchRemainingElements go " + ex);
                                            }
                                        }
                                    });
                            }
                        } catch (Exception ex) {
                            Progress.logE("fetchData Super 2", ex);
                        }
                    }
                }, offset, pageSize);
            } catch (Exception ex) {
                Progress.logE("fetchRemainingElements", ex);
            }
        }
    }

    /**
     * Starts from the fragment's current offset, so only items that are not yet loaded are
     * collected.
     */
    public void fetchRemaining() {
        fetchRemainingElements(new ArrayList<T>(), dataFetcher, offset, pageSize, getActivity(), service.getServiceRef());
    }

    /**
     * Handed to the new adapter's setTransitionViews when postponeEnabled is set. It runs
     * fetchRemaining and logs any exception.
     */
    ActionListener fetchRemainingCallback = new ActionListener() {
        public void onAction() {
            try {
                fetchRemaining();
            } catch(Exception ex)
            {
                Progress.logE("m_fetchRemainingElementsCallback", ex);
            }
        }
    };

    /**
     * Binds items to the adapter for the current view mode and reuses an existing adapter when one
     * is present. It then wires paging and the transition start. It returns early when the
     * fragment is detached or no RecyclerView is active, and any exception is logged and abandons
     * the fill.
     */
    protected void fillAdapter() {
        try {
            if (getActivity() == null)
                return;


            boolean isAlpha = layoutHelper.isAlphaIndexActive(getContext());

            final int columns;
            final LinearLayoutManager layoutManager;
            final int oldMatchPos;

            RecyclerView genericView = layoutHelper.getActiveRecyclerView(getContext());

            if (genericView == null) {
                Progress.appendErrorLog("genericView == null");
                return;
            }

            columns = layoutHelper.prepareFill(getActivity());
            layoutManager = layoutHelper.getCurrentLayoutManager();
            // Remembers the first visible position, so the post below can scroll back to it after
            // the refill.
            oldMatchPos = layoutManager.findFirstVisibleItemPosition();


            // View mode 1 selects the grid unless forceLinear is set. onCreateViewSuper sets
            // forceLinear when alpha is disabled.
            if (ScreenSlidePagerActivity.getViewMode(getActivity()) == 1 && !forceLinear) {

                final float scale = getResources().getDisplayMetrics().density;
                // Targets a 150dp cell. For example, a screen 1080px wide at density 3 gives 1080
                // / 450 = 2 columns, which is then raised to getNrOfColumns if lower and capped at
                // 6.
                float cellWidth = 150 * scale;

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point szPoint = new Point();
                display.getSize(szPoint);

                final float width = szPoint.x;
                int nrOfColumns = (int) (width / cellWidth);
                int minCol = AlbumBrowserFragment.getNrOfColumns(getContext());
                if (nrOfColumns < minCol)
                    nrOfColumns = minCol;
                else if (nrOfColumns > 6)
                    nrOfColumns = 6;

                layoutHelper.setupLayout(getActivity());

                if (gridAdapter == null) {
                    // Subtracts a 16dp gap between each pair of columns, a further 16dp and 30dp
                    // of padding. For example, 1080px wide, scale 3 and 2 columns give (1080 - 48
                    // - 48 - 90) / 2 = 447px. This runs only when the grid adapter is created, so
                    // a kept adapter keeps its old cell width.
                    int width2 = (int) ((width - ((nrOfColumns - 1) * 16 * scale) - 16 * scale - (15 * scale + 15 * scale)) / nrOfColumns);

                    gridAdapter = createGridAdapter(width2, isAlpha);
                    genericView.setAdapter(gridAdapter);
                    gridAdapter.setItems(items);
                    linearAdapter = null;
                    if (postponeEnabled)
                        gridAdapter.setTransitionViews(fetchRemainingCallback);

                } else {
                    // Reattaches the kept adapter only when the view currently holds a different
                    // one.
                    RecyclerView.Adapter currentAdapter = genericView.getAdapter();
                    if (currentAdapter != gridAdapter) {
                        genericView.setAdapter(gridAdapter);
                    }
                    gridAdapter.setItems(items);
                }

                gridAdapter.setTransitionState(scrollTransitionInfo);

            } else {

                layoutHelper.setupLayout(getActivity());

                if (linearAdapter == null) {
                    linearAdapter = createLinearAdapter(isAlpha);
                    genericView.setAdapter(linearAdapter);
                    linearAdapter.setItems(items);
                    gridAdapter = null;

                    if (postponeEnabled)
                        linearAdapter.setTransitionViews(fetchRemainingCallback);

                } else {
                    RecyclerView.Adapter currentAdapter = genericView.getAdapter();
                    if (currentAdapter != linearAdapter)
                        genericView.setAdapter(linearAdapter);
                    linearAdapter.setItems(items);
                }


                // When the target's title matches a non-empty selection key, the linear adapter
                // gets a copy of the target, and the title is cleared so the match is used once.
                // Otherwise the adapter gets scrollTransitionInfo, which the grid branch always
                // uses.
                if (sharedInfo.title.contentEquals(selectionKey) && selectionKey.length() > 0) {
                    MediaMetadata info2 = new MediaMetadata();
                    info2.copyFrom(sharedInfo);
                    linearAdapter.setTransitionState(info2);
                    sharedInfo.title = "";
                } else
                    linearAdapter.setTransitionState(scrollTransitionInfo);
            }

            // Paging is wired only after setFetcher has supplied a fetcher and a positive page
            // size.
            if (pageSize > 0 && dataFetcher != null) {
                RecyclerView.OnScrollListener onScroll = new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int first, int second) {
                        try {
                            // Holds the index of the last visible item, not a count.
                            int visibleItemCount2 = layoutHelper.getCurrentLayoutManager().findLastVisibleItemPosition();

                            if (fetchState == FetchState.FETCH_STATE_IDLE && !endReached) {
                                float diff = items.size() - visibleItemCount2;
                                // A fetch starts when fewer than limit items remain past the last
                                // visible one. pageSize 100 gives a limit of 50, and pageSize 40
                                // gives 40 × 0.3 = 12 with the default loadThreshold.
                                float limit = pageSize - 50 > 0 ? pageSize - 50 : pageSize * loadThreshold;

                                // Need at least one more page before fetching another
                                if (diff < limit && (items.size() >= pageSize || sourceType instanceof TidalDatabase)) {
                                    // Setting the fetching state before the call keeps later
                                    // scroll events from starting a second request. fetchData's
                                    // callback returns the state to idle.
                                    fetchState = FetchState.FETCH_STATE_FETCHING;
                                    fetchData();
                                }
                            }
                        } catch (Exception ex) {
                            Progress.logE("onScrollStateChanged2", ex);
                        }
                    }
                };
                // Replaces any listener set by an earlier fill, so repeated fills do not stack
                // listeners.
                genericView.setOnScrollListener(onScroll);
            }

            // Runs after the next layout pass and then unregisters itself.
            genericView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // Acts only once the list shows at least one item.
                        if (layoutManager.findLastVisibleItemPosition() >= 0) {
                            // Flags are dropped for entry keys that were never registered through
                            // addSharedElementName.
                            ArrayList<String> currentKeys = new ArrayList<String>(scrollTransitionInfo.entries.keySet());
                            currentKeys.removeAll(tagList);
                            scrollTransitionInfo.flags.keySet().removeAll(currentKeys);

                            selectedPosition = -1;
                            // The transition starts only when no flags remain, no names are
                            // registered and the transition info has a title. Afterwards the
                            // transition info, tagList and sharedInfo are reset.
                            if (scrollTransitionInfo.flags.size() == 0 && tagList.size() == 0 && scrollTransitionInfo.title.length() > 0) {

                                // Resumes the transition on the same fragment that
                                // onCreateViewSuper postponed, which is the parent when one
                                // exists.
                                if (getParentFragment() != null) {
                                    getParentFragment().startPostponedEnterTransition();
                                } else {
                                    startPostponedEnterTransition();
                                }

                                scrollTransitionInfo.copyFrom(new MediaMetadata());
                                tagList.clear();
                                sharedInfo.reset();
                            }
                        }
                    } catch (Exception ex) {
                        ErrorReporter.showExceptionDialog(getActivity(), "onGlobalLayout ESDSuperBrowserFragment", ex, true);
                    }

                    // Removal happens even when the body threw, so the listener does not run a
                    // second time.
                    genericView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });


            // Posted so the scroll restore runs after the new adapter is attached. It passes
            // columns from prepareFill as the offset argument.
            genericView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        genericView.invalidate();
                        if (oldMatchPos >= 0)
                            layoutHelper.getCurrentLayoutManager().scrollToPositionWithOffset(oldMatchPos, columns);

                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception in postDelayed list " + ex);
                    }
                }
            });


        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in fill T: " + ex.getMessage());
        }
    }

    /**
     * Prefers the grid adapter in grid mode and falls back to the linear one. It logs and returns
     * null when neither exists.
     */
    BaseListAdapter<T> getActiveAdapter() {
        if (ScreenSlidePagerActivity.getViewMode(getActivity()) == 1 && !forceLinear) {
            if (gridAdapter != null) {
                return gridAdapter;
            }
        }

        if (linearAdapter != null)
            return linearAdapter;

        Progress.appendErrorLog("No adapter in getAdapter!");
        return null;
    }

    /**
     * The layout helper is built from contentView and isEditable here, so both must be set before
     * this call.
     */
    public void onCreateViewSuper(Bundle savedInstanceState, boolean alphaEnabled) {

        tagList.clear();
        // forceLinear is read before it is assigned, so the alpha index is off when alpha is
        // disabled or linear was already forced. Disabling alpha then forces linear layout for
        // later fills.
        layoutHelper = new IndexedListLayout(this.contentView, this.isEditable, alphaEnabled && !forceLinear);
        if (!alphaEnabled)
            forceLinear = true;

        // Enable the alpha scroller if present
        if (dataSource != null) {
            layoutHelper.setAlphaEnabled(dataSource.isAlphaEnabled());
        }

        try {
            layoutHelper.setupLayout(getActivity());
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(getActivity(), "onCreateViewSuper ESDSuperBrowserFragment", ex, true);
        }

        // Takes transition info from the target when it has a title, otherwise from the
        // SharedTransitionInfo JSON argument. A parsed object counts as a shared transition only
        // if it has entries, and its title then becomes transitionKey.
        if (sharedInfo.title.length() > 0) {
            scrollTransitionInfo = new MediaMetadata();
            scrollTransitionInfo.copyFrom(sharedInfo);
            hasSharedTransition = true;
        } else {
            if (getArguments() != null) {

                final String newInfoJson = getArguments().getString("SharedTransitionInfo");
                if (newInfoJson != null) {
                    try {
                        Gson gson = new Gson();
                        scrollTransitionInfo = gson.fromJson(newInfoJson, MediaMetadata.class);
                        if (scrollTransitionInfo != null && scrollTransitionInfo.entries.size() > 0) {
                            hasSharedTransition = true;
                            transitionKey = scrollTransitionInfo.title;
                        }
                    } catch (Exception ex) {
                        Progress.logE("onCreateView ESDSuperBrowserFragment", ex);
                    }
                }
            }
        }

        setupTransitions();

        // Postpones only on a first creation with a selection or a shared transition, and only
        // when shared elements are enabled. AppConfig.transitionDurationMs caps the wait, after
        // which the Fragment library starts the transition anyway.
        if (savedInstanceState == null && (selectedPosition >= 0 || hasSharedTransition) && shouldUseSharedElements(getContext(), sourceType, -1)) {
            if (getParentFragment() != null) {
                getParentFragment().postponeEnterTransition(AppConfig.transitionDurationMs, TimeUnit.MILLISECONDS);
            } else {
                postponeEnterTransition(AppConfig.transitionDurationMs, TimeUnit.MILLISECONDS);
            }
        }

        // Reset after use, so a later creation postpones only if new transition info arrives.
        hasSharedTransition = false;

        if (!bindOnResume)
            fillAdapter();
        else
            bindToService();
    }

    /**
     * Applies transitions to the parent fragment when one exists, which matches where postponement
     * happens. The shared-element transition is inflated from ThemeIds.tertiaryTheme only when
     * shared elements are enabled. The enter and exit fades are set only when autoRebind is on,
     * and all of them use the preference-based duration.
     */
    void setupTransitions() {
        Fragment myFragment = getParentFragment() != null ? getParentFragment() : this;

        if (shouldUseSharedElements(getContext(), sourceType, -1)) {
            Transition changeTransform = TransitionInflater.from(getContext()).inflateTransition(ThemeIds.tertiaryTheme);
            changeTransform.setDuration(getSharedElementAnimationTime(getContext()));
            myFragment.setSharedElementEnterTransition(changeTransform);
        }

        if (autoRebind) {
            Transition changeTransform4 = new Fade();
            changeTransform4.setDuration(getSharedElementAnimationTime(getContext()));
            myFragment.setEnterTransition(changeTransform4);

            Transition changeTransform5 = new Fade();
            changeTransform5.setDuration(getSharedElementAnimationTime(getContext()));
            myFragment.setExitTransition(changeTransform5);
        }
    }

    /**
     * A pageSize of -1 leaves paging off until setFetcher is called. offset is the position
     * fetchData requests from.
     */
    protected int pageSize = -1, offset = 0;
    /**
     * Gives the fraction of pageSize used as the fetch threshold when pageSize is 50 or less.
     */
    protected float loadThreshold = 0.3f;
    protected boolean endReached = false;
    FetchState fetchState = FetchState.FETCH_STATE_IDLE;
    protected LibraryProvider sourceType;
    public boolean hasSharedTransition = false;
    protected View contentView;
    protected boolean isEditable = true;
    protected boolean forceLinear = false;
    protected String uniqueKey = "";
    protected BaseSortDecorator<T> dataSource = null;
    /**
     * Set together by setSelection. A position of 0 or more can trigger postponement, and
     * selectionKey is matched against the target title in fillAdapter.
     */
    protected int selectedPosition = -1;
    protected String selectionKey = "";
    /**
     * Tracks the shared elements still pending through its entries and flags. It is reset to a
     * fresh instance after the postponed transition starts.
     */
    protected MediaMetadata scrollTransitionInfo = new MediaMetadata();
    protected boolean isSearchable;
    String fragmentTag = "";
    protected FinishedCallback stateListener = null;
    ArtistsLoader<T> dataFetcher = null;

    /**
     * fetcher must not be null. Its sortDecorator becomes the sort source only if none was set.
     */
    public void setFetcher(ArtistsLoader<T> fetcher, int pageSize) {
        this.dataFetcher = fetcher;
        // A page size of 0 or less leaves scroll paging unwired in fillAdapter.
        this.pageSize = pageSize;

        if (this.dataSource == null && fetcher.sortDecorator != null)
            this.dataSource = fetcher.sortDecorator;
    }

    public void setDataSource(BaseSortDecorator<T> dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Does nothing without a sort source. Otherwise it hands the list to the decorator and sorts
     * it.
     */
    public void saveItems(ArrayList<T> items) {
        if (dataSource != null) {
            dataSource.setItems(items);
            dataSource.sort();
        }
    }

    @Override
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public ArrayList<String> getSharedElementNames() {
        return tagList;
    }

    @Override
    public String getSelectionKey() {
        return selectionKey;
    }

    @Override
    public MediaMetadata getTarget() {
        return sharedInfo;
    }

    @Override
    public void addSharedElementName(String name) {
        tagList.add(name);
    }

    @Override
    public void setTarget(MediaMetadata target) {
        sharedInfo.copyFrom(target);
    }

    @Override
    public void setSelection(int value, String key) {
        selectedPosition = value;
        selectionKey = key;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (dataSource != null) {
            // Item ID 101 is matched in onOptionsItemSelected. The sort item appears only when a
            // sort source exists.
            MenuItem item = menu.add(0, 101, 0, StringIds.sortOption);
            item.setIcon(DrawableIds.sortIcon);

            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public void onDestroy() {
        releaseResources();

        super.onDestroy();
    }

    /**
     * Empty hook that onDestroy calls before the superclass teardown.
     */
    public void releaseResources() {

    }

    /**
     * Opens the decorator's sort options. When one is chosen and the decorator requests a reset,
     * the list reloads from offset 0. Otherwise the fragment refills, and both adapters are
     * discarded first if the alpha index toggled, so they are recreated with the new setting. The
     * method always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == 101) {
                if (dataSource != null) {
                    // Make sure the source is the latest
                    dataSource.setItems(items);

                    dataSource.addSortOptions(getContext(), new ActionListener() {
                        public void onAction() {
                            dataSource.setItems(items);

                            boolean isAlphaBefore = layoutHelper.isAlphaIndexActive(getContext());
                            layoutHelper.setAlphaEnabled(dataSource.isAlphaEnabled());

                            if (transitionKey != null && transitionKey.length() > 0)
                                BrowserFragment.pendingPaths.add(transitionKey);

                            if (dataSource.resetRequested) {
                                // The reset path empties items, notifies the active adapter and
                                // fetches the first page again.
                                offset = 0;
                                items.clear();
                                getActiveAdapter().notifyDataSetChanged();
                                fetchData();
                            } else {
                                if (isAlphaBefore != layoutHelper.isAlphaIndexActive(getContext())) {
                                    linearAdapter = null;
                                    gridAdapter = null;
                                }

                                fillAdapter();
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in onOptionsItemSelected ESDSuperBrowserFragment" + ex);
        }

        return false;
    }

    private String transitionKey = "";

    private boolean postponeEnabled = false;

    public void enableTransitionPostpone() {
        postponeEnabled = true;
    }

    /**
     * Appends a page, sets offset to the new item count, re-sorts through the decorator and then
     * notifies the adapters. For example, 100 items plus 20 new items that stay at the tail give
     * an inserted range starting at 100 with count 20. Any other order causes a full data-set
     * change.
     */
    public void addItems(ArrayList<T> result2) {
        if (dataSource != null)
            dataSource.addOriginal(result2);

        items.addAll(result2);
        offset = items.size();

        saveItems(items);

        // Check whether the new results ended up at the end of the list
        boolean appending = true;
        for (int i = 0; i < result2.size(); i++) {
            // Compares references, not equals, against the last result2.size() entries of items.
            if (items.get(items.size() - result2.size() + i) != result2.get(i)) {
                appending = false;
                break;
            }
        }

        // Adapters are notified only once a content view exists.
        if (contentView != null) {
            if (linearAdapter != null) {
                linearAdapter.reloadData();
                if (appending) {
                    linearAdapter.notifyItemRangeInserted(items.size() - result2.size(), result2.size());
                } else
                    linearAdapter.notifyDataSetChanged();
            }

            if (gridAdapter != null) {
                gridAdapter.reloadData();
                if (appending) {
                    gridAdapter.notifyItemRangeInserted(items.size() - result2.size(), result2.size());
                } else
                    gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A null list starts the fragment empty. offset begins at the list's size, so paging continues
     * after preloaded items. A random UUID is appended to uniqueKey, so each instance gets a
     * different key.
     */
    public PlaylistBrowser(ArrayList<T> items, LibraryProvider activeSource, boolean editable, boolean isSearchable, String uniqueKey) {
        if (items != null)
            this.items = items;
        else
            this.items.clear();

        offset = this.items.size();

        this.sourceType = activeSource;
        this.isEditable = editable;
        this.isSearchable = isSearchable;
        this.uniqueKey = uniqueKey + UUID.randomUUID().toString();
    }
}
