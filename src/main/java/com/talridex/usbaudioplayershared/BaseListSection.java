/*
 * Base for a preview section that shows a titled list in a RecyclerView, with a "more" link that
 * starts a shared-element transition to a fuller view. The return trip is also handled: the enter
 * transition is restarted once the list is laid out again. Subclasses supply the header, the
 * shared list views and the click action. setupView does the full setup only when no view is bound
 * yet, which attachView ensures. A later setupView call on a bound section only hands the host's
 * stored transition target to the adapter and restores scrolling. Scroll positions live in static
 * maps keyed by uniqueTransitionId, so every section instance shares them.
 */
package com.talridex.usbaudioplayershared;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

abstract class BaseListSection
{
    public MediaPlaybackService.LocalBinder playbackCallback;
    protected final String uniqueTransitionId;
    protected final String transitionName;
    private ReturnTransitionLayoutListener globalLayoutListener;
    protected boolean allowTransition;
    public View m_parentView = null;
    protected final int expectedChildCount;
    protected final boolean animateEnabled;
    public boolean inTransition = false;
    /**
     * First visible adapter position per uniqueTransitionId, written by saveScrollPosition and
     * read back by restoreScrollPosition.
     */
    static HashMap<String, Integer> lastScrollPosition = new HashMap<String, Integer>();
    /**
     * Pixel offset of the first child's left edge from the list's left padding, stored under the
     * same key as the position.
     */
    static HashMap<String, Integer> lastScrollOffset = new HashMap<String, Integer>();

    protected final LibraryProvider dataSource;
    protected final PlaybackSource transitionHost;

    /**
     * Called from setupView only when showHeader is true.
     */
    abstract void setupHeader(View parent);
    /**
     * Receives the original loadingState and the collected shared views after the host's target
     * has been set to a copy.
     */
    abstract void onTransitionClicked(MediaMetadata loadingState, ArrayList<View> sharedViews);
    /**
     * Adds list item views to sharedViews and may record them in loadingState before the
     * transition starts.
     */
    abstract void setupSharedElements(final RecyclerView recyclerView, final MediaMetadata loadingState, final ArrayList<View> sharedViews);

    BaseListSection(String transitionName, LibraryProvider dataSource, MediaPlaybackService.LocalBinder playbackCallback,
                    String uniqueTransitionId, int expectedChildCount, boolean animateEnabled, PlaybackSource transitionHost, boolean allowTransition)
    {
        this.transitionName = transitionName;
        this.dataSource = dataSource;
        this.playbackCallback = playbackCallback;
        this.uniqueTransitionId = uniqueTransitionId;
        this.expectedChildCount = expectedChildCount;
        this.animateEnabled = animateEnabled;
        this.transitionHost = transitionHost;
        this.allowTransition = allowTransition;
    }

    /**
     * The old listener is removed while m_parentView still points at the old view, since removal
     * finds the RecyclerView through it. Clearing m_parentView then forces setupView into full
     * setup on the new view.
     */
    void attachView(View v) {
        if (m_parentView != null)
            removeGlobalLayoutListener();
        m_parentView = null;
        setupView(v, true);
    }

    /**
     * Does nothing if a parent exists but no listener is registered. It only logs when there is no
     * parent view.
     */
    void removeGlobalLayoutListener() {
        if ((globalLayoutListener != null) && (m_parentView != null)) {
            RecyclerView recyclerView = (RecyclerView) m_parentView.findViewById(ViewIds.previewRecyclerView);
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            globalLayoutListener = null;
        } else if (m_parentView == null) {
            Logger.logError("removeGlobalLayoutListener called when m_parentView == null!");
        }
    }

    /**
     * Runs on every layout pass of the list and waits until the child count equals the host
     * target's trackNumber. It then restarts the postponed enter transition if the target's title
     * matches this section.
     */
    class ReturnTransitionLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final View rootView;
        final RecyclerView recyclerView;

        ReturnTransitionLayoutListener(View rootView) {
            this.rootView = rootView;
            recyclerView = (RecyclerView) rootView.findViewById(ViewIds.previewRecyclerView);
        }

        @Override
        public void onGlobalLayout() {
            try {
                if ((transitionHost != null) && (transitionHost.getTarget() != null) && (recyclerView.getChildCount() == transitionHost.getTarget().trackNumber))
                {
                    if (uniqueTransitionId.contentEquals(transitionHost.getTarget().title))
                    {
                        // Entries whose names the host has not yet marked as shared are removed
                        // from flags. Example: entries {a,b} and names {a} give notHandled {b},
                        // and a flag b is dropped; because names are non-empty and notHandled is
                        // not, it keeps waiting.
                        ArrayList<String> notHandled = new ArrayList<String>(transitionHost.getTarget().entries.keySet());

                        notHandled.removeAll(transitionHost.getSharedElementNames());
                        transitionHost.getTarget().flags.keySet().removeAll(notHandled);

                        if (((transitionHost.getSharedElementNames().size() == 0) || (notHandled.size() == 0)) && (transitionHost.getTarget().flags.size() == 0))
                        {
                            if ((notHandled.size() == 0) && (transitionHost.getSharedElementNames().size() > 0))
                            {
                                Logger.logError("call startPostponedEnter due to notHandled.size() == 0!");
                            }
                            // The transition is started on the parent fragment when there is one,
                            // otherwise on the host fragment itself.
                            if (transitionHost instanceof Fragment) {
                                Fragment fr = (Fragment) transitionHost;
                                if (fr.getParentFragment() != null)
                                    fr.getParentFragment().startPostponedEnterTransition();
                                else
                                    fr.startPostponedEnterTransition();
                            }
                            // Resetting the target and clearing the names stops a later layout
                            // pass from starting the transition a second time.
                            transitionHost.getTarget().reset();
                            transitionHost.getSharedElementNames().clear();
                        }
                    }
                    else
                    {
                        Logger.logVerbose("onGlobalLayout not used because transition ID's did not match: m_uniqueTransitionID = " + uniqueTransitionId + ", m_returnTransitionInfo.m_uniqueTransitionID = " + transitionHost.getTarget().title);
                    }
                }
                int cnt = recyclerView.getChildCount();
                // The listener unregisters itself once the expected count is reached, or at once
                // when trackNumber is 0.
                if ((cnt == transitionHost.getTarget().trackNumber) || (transitionHost.getTarget().trackNumber == 0)) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    globalLayoutListener = null;
                }
            } catch (Exception e1) {
                // Exceptions are caught so a failure inside a layout callback shows a dialog
                // instead of propagating out of the layout pass.
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "onGlobalLayout HorizontalAlbumsPreviewComponent", e1, true);
            }
        }
    }

    void restoreScrollPosition(View parentView, final boolean addLayoutListener) {
        // Restore the saved scroll position
        RecyclerView recyclerView = (RecyclerView) parentView.findViewById(ViewIds.previewRecyclerView);
        if (recyclerView != null) {
            if (lastScrollPosition.containsKey(uniqueTransitionId)) {
                final LinearLayoutManager layoutManagerF = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManagerF != null) {
                    // The scroll is posted to the view's queue rather than run at once, and any
                    // failure there is only logged.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            try
                            {
                                layoutManagerF.scrollToPositionWithOffset(lastScrollPosition.get(uniqueTransitionId), lastScrollOffset.get(uniqueTransitionId));
                            } catch (Exception e1) {
                                Progress.logE("post scrollToLastPosition", e1);
                            }
                        }
                    });
                }
            }
            // A return listener is added only when the list already has an adapter and the caller
            // asks for it.
            if ((recyclerView.getAdapter() != null) && (addLayoutListener))
                addGlobalLayoutListener(parentView);
        }
    }

    void addGlobalLayoutListener(View parentView) {
        RecyclerView recyclerView = (RecyclerView) parentView.findViewById(ViewIds.previewRecyclerView);

        // The check uses the context of m_parentView, so a parent view must already be bound.
        boolean shouldAnimate = PlaylistBrowser.shouldUseSharedElements(m_parentView.getContext(), dataSource, -1);
        if ((recyclerView != null) && shouldAnimate) {
            // Any earlier listener is removed first, so each section keeps at most one registered.
            removeGlobalLayoutListener();
            globalLayoutListener = new ReturnTransitionLayoutListener(parentView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    void setupView(final View v, boolean showHeader) {
        final View parentView = v;
        if (parentView != null) {
            RecyclerView recyclerView;

            if (m_parentView == null)
                m_parentView = parentView;
            else
            {
                // A stored target whose title equals uniqueTransitionId marks a return from this
                // section's own "more" transition.
                if ((transitionHost != null) && (transitionHost.getTarget().title.contentEquals(uniqueTransitionId)))
                {
                    // Returning with a matching transition: pass the transition info on to the adapter
                    recyclerView = (RecyclerView) m_parentView.findViewById(ViewIds.previewRecyclerView);
                    if (recyclerView != null)
                    {
                        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                        if (layoutManager != null)
                        {
                            BaseListAdapter<?> adapter = (BaseListAdapter<?>) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setTransitionState(transitionHost.getTarget());
                                restoreScrollPosition(v, true);
                            }
                        }
                    }
                }
                // Re-setup of a bound section ends here and leaves the title and header as they
                // are.
                return;
            }

            final TextView titleView = (TextView) parentView.findViewById(ViewIds.previewTitle);
            titleView.setText(transitionName);
            // The title's transition name is later stored in loadingState.album, so the receiving
            // side can match the shared title view.
            titleView.setTransitionName(transitionName);

            if (showHeader) {
                setupHeader(parentView);

                TextView more = (TextView) parentView.findViewById(ViewIds.previewMore);
                if (more != null) {
                    more.setText(StringIds.more);
                    more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Removing the return listener first keeps it from acting on
                                // layout passes during the outgoing transition.
                                removeGlobalLayoutListener();
                                ArrayList<View> sharedViews = new ArrayList<View>();
                                MediaMetadata loadingState = new MediaMetadata();
                                if (transitionHost != null)
                                {
                                    // This title is what the return listener and setupView later
                                    // compare with uniqueTransitionId to recognise this section.
                                    loadingState.title = uniqueTransitionId;
                                    sharedViews.add(titleView);
                                    loadingState.album = titleView.getTransitionName();

                                    // Add shared elements from the list
                                    RecyclerView recyclerView = (RecyclerView) m_parentView.findViewById(ViewIds.previewRecyclerView);
                                    if (recyclerView != null)
                                    {
                                        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                                        if (layoutManager != null) {
                                            setupSharedElements(recyclerView, loadingState, sharedViews);
                                        }
                                    }
                                    // For a BrowserFragment host, postponeTransition is set before
                                    // the host's target is replaced.
                                    if (transitionHost instanceof BrowserFragment)
                                        ((BrowserFragment) transitionHost).postponeTransition = true;
                                    // The host stores a separate MediaMetadata, filled by copyFrom,
                                    // with artist set to transitionName. onTransitionClicked gets
                                    // the original.
                                    MediaMetadata m_returnTransitionData2 = new MediaMetadata();
                                    m_returnTransitionData2.copyFrom(loadingState);
                                    m_returnTransitionData2.artist = transitionName;
                                    transitionHost.setTarget(m_returnTransitionData2);
                                }
                                onTransitionClicked(loadingState, sharedViews);

                                // Only show dialog once
                                if (((dataSource instanceof TidalDatabase)|| (dataSource instanceof LocalDatabase)) && (PlaylistBrowser.getSharedElementTransitionMode(ScreenSlidePagerActivity.m_activity) == 1))
                                {
                                    ErrorReporter.showTextBlockOnce(ScreenSlidePagerActivity.m_activity, "TIDALAnimations", ScreenSlidePagerActivity.m_activity.getString(StringIds.tidalAnimationsText));
                                }
                            } catch (Exception e) {
                                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onClick setupView HorizontalPreviewComponent", e, true);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Example: first visible item 5 with its first child at left 40 and padding 16 stores position
     * 5 and offset 24. restoreScrollPosition later calls scrollToPositionWithOffset(5, 24).
     */
    void saveScrollPosition() {
        // Save current scroll position of recyclerView in HashMap
        if (m_parentView != null) {
            RecyclerView recyclerView = (RecyclerView) m_parentView.findViewById(ViewIds.previewRecyclerView);
            if (recyclerView != null) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    lastScrollPosition.put(uniqueTransitionId, layoutManager.findFirstVisibleItemPosition());
                    View view = recyclerView.getChildAt(0);
                    if (view != null) {
                        lastScrollOffset.put(uniqueTransitionId, view.getLeft() - recyclerView.getPaddingLeft());
                    } else
                        lastScrollOffset.put(uniqueTransitionId, 0);
                }
            }
        }
    }
}
