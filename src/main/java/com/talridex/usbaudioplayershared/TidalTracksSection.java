/*
 * Shows a titled section with up to five tracks, plays them when one is tapped, and opens a full
 * track browser from its "more" button. setupView is the entry point: the first call stores the
 * root view, sets the title, loads five tracks through fillFiveTracks and onTracksLoaded into
 * bindTracks, and wires the button; later calls only refresh transition state until rebind clears
 * the stored view. Shared-element transitions are coordinated through the source's target
 * MediaMetadata, whose title must equal this section's key, and its shared element names.
 * attachLayoutListener starts the postponed enter transition once no entries are pending.
 */
package com.talridex.usbaudioplayershared;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import java.util.ArrayList;

class TidalTracksSection {
    /**
     * Called with offset and count pairs (0, 5) for the preview, (5, pageSize) after a tap, and
     * (0, pageSize) for the full browser.
     */
    ArtistsLoader<MediaQueue.QueueItem> loader;
    private final String title;
    private final LibraryProvider provider;
    private final String key;
    private final PlaybackSource source;
    private boolean selectable;
    /**
     * Count for tap and "more" loads; TrackLoadCallback falls back to the provider batch size for
     * its fetcher when this is zero or less.
     */
    int pageSize;
    public MediaPlaybackService.LocalBinder playback;
    /**
     * Null until the first full setupView; while set, setupView only refreshes the adapter's
     * transition state.
     */
    private View rootView = null;
    public boolean loaded = false;

    TidalTracksSection(String title, ArtistsLoader<MediaQueue.QueueItem> loader, LibraryProvider provider, MediaPlaybackService.LocalBinder playback, String key, PlaybackSource source, boolean selectable, int pageSize) {
        this.title = title;
        this.loader = loader;
        this.provider = provider;
        this.playback = playback;
        this.key = key;
        this.source = source;
        this.selectable = selectable;
        this.pageSize = pageSize;
    }

    /**
     * Does nothing without an activity; an empty result hides the whole section, a non-empty one
     * shows it.
     */
    void onTracksLoaded(View rootView, RecyclerView tracks, ArrayList<MediaQueue.QueueItem> esdTrackList) {
        if (ScreenSlidePagerActivity.m_activity != null) {
            bindTracks(rootView, tracks, esdTrackList);

            if (esdTrackList.size() == 0)
                rootView.setVisibility(View.GONE);
            else
                rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clearing the stored view makes setupView redo the full setup: title, fetch, bind and the
     * "more" listener.
     */
    void rebind(final View rootView) {
        this.rootView = null;
        setupView(rootView, true);
    }

    /**
     * Result handler for the "more" button: opens the full browser with the loaded page, passing
     * the captured shared views and the JSON key for the transition.
     */
    class TrackLoadCallback extends ResultCallback<MediaQueue.QueueItem> {
        FragmentActivity activity;
        LibraryProvider provider;
        ArrayList<View> views;
        String key;
        ArtistsLoader<MediaQueue.QueueItem> loader;
        int batchSize;

        TrackLoadCallback(FragmentActivity activity, LibraryProvider provider, ArrayList<View> views, String key, ArtistsLoader<MediaQueue.QueueItem> loader, int batchSize) {
            this.activity = activity;
            this.provider = provider;
            this.views = views;
            this.key = key;
            this.loader = loader;
            this.batchSize = batchSize;
        }

        @Override
        public void onResult(ArrayList<MediaQueue.QueueItem> esdTrackList) {
            try {
                // An empty page opens no browser.
                if (esdTrackList.size() == 0)
                    return;

                if (ScreenSlidePagerActivity.m_activity != null) {
                    PlaylistBrowser<MediaQueue.QueueItem> sbf = new TrackInfoBrowserFragment(esdTrackList, provider, false, false, selectable, null , "FiveTracksESDTrackInfoBrowserFragment");
                    sbf.setFetcher(this.loader, this.batchSize > 0 ? this.batchSize : provider.getBatchSize());
                    ScreenSlidePagerActivity.m_activity.showFragment(sbf, "ESDTrackInfoBrowserFragment", views, this.key, true);
                    if (provider.getBatchSize() < 5000)
                        sbf.enableTransitionPostpone();
                }
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(activity, "in onSuccess ESDTrackInfoListCallbackImpl", ex, true);
            }
        }
    }

    /**
     * Works only after setupView has stored the view and bindTracks has installed the adapter; the
     * list is passed through untrimmed, and an empty list leaves visibility unchanged.
     */
    public void updateTracks(ArrayList<MediaQueue.QueueItem> esdTrackList) {
        if (rootView != null) {
            RecyclerView tracks = rootView.findViewById(ViewIds.fiveTracksList);
            if (tracks != null) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) tracks.getLayoutManager();
                if (layoutManager != null) {
                    TrackListAdapter trackAdapter = (TrackListAdapter) tracks.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.setTracks(esdTrackList);

                        if (esdTrackList.size() > 0)
                            rootView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void bindTracks(View rootView, RecyclerView tracks, ArrayList<MediaQueue.QueueItem> esdTrackList) {
        if (ScreenSlidePagerActivity.m_activity == null)
            return;

        // Removes rows of any earlier adapter before a fresh adapter replaces it.
        tracks.removeAllViews();

        // The int argument is 40 dp converted to pixels, e.g. 120 px at density 3.
        final TrackListAdapter trackAdapter = new TrackListAdapter(ScreenSlidePagerActivity.m_activity, new ArrayList<MediaQueue.QueueItem>(), provider, "", false, selectable, null, false, false, null, (int) (40 * ScreenSlidePagerActivity.m_activity.getResources().getDisplayMetrics().density), key,  source);

        // Only a target belonging to this section's key reaches the adapter; any other section
        // gets an empty MediaMetadata, so its rows take no part in the pending transition.
        if (source.getTarget().title.contentEquals(key))
            trackAdapter.setTransitionState(source.getTarget());
        else
            trackAdapter.setTransitionState(new MediaMetadata());

        tracks.setAdapter(trackAdapter);

        LinearLayoutManager tracksLayoutManager = new LinearLayoutManager(ScreenSlidePagerActivity.m_activity);
        tracks.setLayoutManager(tracksLayoutManager);

        // Caps the preview at five: 12 loaded tracks give indices 0 to 4, while 3 tracks are all
        // kept.
        ArrayList<MediaQueue.QueueItem> tracksSubList = new ArrayList<MediaQueue.QueueItem>();
        for (int i = 0; i < Math.min(5, esdTrackList.size()); i++) {
            MediaQueue.QueueItem track = esdTrackList.get(i);
            tracksSubList.add(track);
        }
        trackAdapter.setTracks(tracksSubList);

        // A tap plays the adapter's five-item list from the tapped position, then extends the
        // queue with later tracks.
        trackAdapter.setPositionCallback(new OnTrackClickListener() {
            @Override
            public void onPositionChanged(int newPosition) {
                try {
                    MediaPlaybackService.LocalBinder localPlaybackController = playback;
                    if (localPlaybackController != null) {
                        localPlaybackController.playList(trackAdapter.items, newPosition, false, MediaQueue.ShuffleAction.SHUFFLE_ACTION_FOLLOW_PREFS);

                        // Loads from offset 5, right after the preview, and appends the result to
                        // the queue; failures here are only logged.
                        if (loader != null)
                            loader.load(new ResultCallback<MediaQueue.QueueItem>() {

                                @Override
                                protected void onResult(ArrayList<MediaQueue.QueueItem> esdTrackList) {
                                    try {
                                        localPlaybackController.getPlaylist().addTracksToQueue(localPlaybackController.getServiceRef().get(), esdTrackList, false, false);
                                    } catch (Exception ex) {
                                        Progress.logE("getMoreData createTracksAdapter 5", ex);
                                    }
                                }
                            }, 5, pageSize);

                        // Expands the now-playing sheet only when the user setting asks to show
                        // the current track after a selection.
                        if (TrackListAdapter.isDisplayCurrentTrackAfterSelection(ScreenSlidePagerActivity.m_activity)) {
                            if (ScreenSlidePagerActivity.m_activity != null) {
                                View nowPlaying = ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.nowPlayingSheet);
                                BottomSheetBehavior.from(nowPlaying).setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onClick createTracksAdapter!", e, true);
                }
            }
        });

        // Hooked up after the adapter and tracks are set, so the layout listener sees the bound
        // rows.
        attachLayoutListener(rootView);
    }

    /**
     * Returns early when the list or its adapter is missing; otherwise forces a relayout and
     * checks once, after it, whether the postponed transition may start.
     */
    void attachLayoutListener(final View rootView) {
        RecyclerView recList = (RecyclerView) rootView.findViewById(ViewIds.fiveTracksList);
        RecyclerView.Adapter<?> adapter = null;

        if (recList != null) {
            adapter = recList.getAdapter();

            if (adapter == null)
                return;
        } else
            return;

        // Requests a layout pass, so the one-shot listener below gets called.
        adapter.notifyDataSetChanged();

        final RecyclerView finalRecList = recList;
        recList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        try {

                            // Only the section whose key matches the transition target takes part.
                            if (key.contentEquals(source.getTarget().title)) {
                                // Keys with loaded data not yet registered as shared elements,
                                // e.g. entries {a, b, c} with names {a} give {b, c}, which are
                                // then dropped from the flags.
                                ArrayList<String> currentKeysWithDataLoadedAndNotBindAnimatedYet = new ArrayList<>(source.getTarget().entries.keySet());
                                currentKeysWithDataLoadedAndNotBindAnimatedYet.removeAll(source.getSharedElementNames());
                                source.getTarget().flags.keySet().removeAll(currentKeysWithDataLoadedAndNotBindAnimatedYet);

                                // With no names and no flags left, nothing is pending: the enter
                                // transition starts on the parent fragment if there is one, else
                                // on the source fragment itself.
                                if (source.getSharedElementNames().size() == 0 && source.getTarget().flags.size() == 0) {
                                    if (source instanceof Fragment) {
                                        Fragment fragment = (Fragment)source;
                                        if (fragment.getParentFragment() != null)
                                            fragment.getParentFragment().startPostponedEnterTransition();
                                        else
                                            fragment.startPostponedEnterTransition();
                                    }

                                    // Resetting the target and names stops later layouts in any
                                    // section from starting the transition again.
                                    source.getTarget().copyFrom(new MediaMetadata());
                                    source.getSharedElementNames().clear();
                                }
                            }
                        } catch (Exception ex) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "onGlobalLayout FiveTracksComponent", ex, true);
                        }

                        // Removed after its first call, even when an exception was reported, so
                        // the check runs once per attach.
                        finalRecList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Exceptions thrown by load itself are logged; those from the result are shown as a dialog.
     */
    private void fillFiveTracks(final View rootView, final RecyclerView tracks) {
        // Fetches the first five tracks and shows them in this component
        try {
            final TidalTracksSection ftc = this;
            this.loader.load(new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> esdTrackList) {
                    try {
                        ftc.onTracksLoaded(rootView, tracks, esdTrackList);
                    } catch (Exception ex) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "fillFiveTracks", ex, true);
                    }
                }
            }, 0, 5);

        } catch (Exception e) {
            Logger.logError("Exception in fillFiveTracks: " + e.getMessage());
        }
    }

    /**
     * A null view is ignored; with setC5Onclick false only the title is set, with no fetch and no
     * "more" listener.
     */
    void setupView(final View rootView, final boolean setC5Onclick) {
        if (rootView == null)
            return;

        // Already set up: the passed view is ignored and the stored one is refreshed only when the
        // target belongs to this section.
        if (this.rootView != null) {
            if (source.getTarget().title.contentEquals(key)) {
                RecyclerView tracks = this.rootView.findViewById(ViewIds.fiveTracksList);
                if (tracks != null) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) tracks.getLayoutManager();
                    if (layoutManager != null) {
                        TrackListAdapter trackAdapter = (TrackListAdapter) tracks.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setTransitionState(source.getTarget());
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return;
        }

        this.rootView = rootView;

        TextView fiveTracksTitle = rootView.findViewById(ViewIds.fiveTracksTitle);
        fiveTracksTitle.setText(this.title);

        if (setC5Onclick) {
            final RecyclerView tracks = rootView.findViewById(ViewIds.fiveTracksList);
            fillFiveTracks(rootView, tracks);

            TextView fiveTracksC5 = rootView.findViewById(ViewIds.fiveTracksMore);
            if (fiveTracksC5 != null) {
                fiveTracksC5.setText(StringResources.stringMore);
                fiveTracksC5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    // call back to create a browser fragment for more than 5 elements
                    public void onClick(View v) {
                        try {
                            ArrayList<View> views = new ArrayList<>();
                            MediaMetadata mmd = new MediaMetadata();

                            // Builds the transition key: the title is this section's key, and each
                            // visible row's track unique ID maps to its five transition names.
                            if (PlaylistBrowser.shouldUseSharedElements(TidalTracksSection.this.rootView.getContext(), provider, -1)) {
                                mmd.title = key;
                                TrackListAdapter adapter = (TrackListAdapter) tracks.getAdapter();
                                ArrayList<MediaQueue.QueueItem> currentTracks = null;
                                ArrayList<String> transitionNames = null;

                                if (adapter != null) {
                                    currentTracks = adapter.getTracks();
                                }

                                if (adapter != null) {
                                    // views grows by five per row, so row i's views sit at i*5 to
                                    // i*5+4, e.g. row 2 at 10 to 14; child i is paired with track
                                    // i of the adapter list.
                                    for (int i = 0; i < tracks.getChildCount(); i++) {
                                        View nextChild = tracks.getChildAt(i);
                                        views.add(nextChild.findViewById(ViewIds.trackSharedElementFirst));
                                        views.add(nextChild.findViewById(ViewIds.trackSharedElementSecond));
                                        views.add(nextChild.findViewById(ViewIds.trackSharedElementThird));
                                        views.add(nextChild.findViewById(ViewIds.trackSharedElementFourth));
                                        views.add(nextChild.findViewById(ViewIds.trackSharedElementFifth));

                                        transitionNames = new ArrayList<>();
                                        transitionNames.add(views.get(i * 5).getTransitionName());
                                        transitionNames.add(views.get(i * 5 + 1).getTransitionName());
                                        transitionNames.add(views.get(i * 5 + 2).getTransitionName());
                                        transitionNames.add(views.get(i * 5 + 3).getTransitionName());
                                        transitionNames.add(views.get(i * 5 + 4).getTransitionName());
                                        mmd.putEntry(currentTracks.get(i).trackInfo.getUniqueID(), transitionNames);
                                    }
                                }

                                if (source instanceof BrowserFragment)
                                    ((BrowserFragment) source).postponeTransition = true;

                                // The copy, with artist set to the section title, becomes the
                                // source target that bindTracks, setupView and the layout listener
                                // compare with key.
                                MediaMetadata newinstance = new MediaMetadata();
                                newinstance.copyFrom(mmd);
                                newinstance.artist = title;
                                source.setTarget(newinstance);
                            }

                            // Without shared elements, mmd stays empty and views stays empty, so
                            // the browser opens with no shared views.
                            loader.lastLoadTime = System.currentTimeMillis();
                            loader.load(new TrackLoadCallback(ScreenSlidePagerActivity.m_activity, provider, views, new Gson().toJson(mmd), loader, pageSize), 0, pageSize);

                            // The animation hint is shown at most once, and only for these two
                            // providers in transition mode 1.
                            if (provider instanceof TidalDatabase || provider instanceof LocalDatabase) {
                                if (PlaylistBrowser.getSharedElementTransitionMode(ScreenSlidePagerActivity.m_activity) == 1)
                                    ErrorReporter.showTextBlockOnce(ScreenSlidePagerActivity.m_activity, "TIDALAnimations", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringTidalAnimationsHint));
                            }
                        } catch (Exception ex) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in setupView FiveTracksComponent", ex, true);
                        }
                    }
                });
            }
        }
    }
}
