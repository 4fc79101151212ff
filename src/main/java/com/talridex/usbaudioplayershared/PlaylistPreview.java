package com.talridex.usbaudioplayershared;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDPlayList;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview row of playlists for a library section. It shows at most 15 items, and a click opens a
 * full playlist browser.
 */
class PlaylistPreview extends BaseListSection {
    ArtistsLoader<ESDPlayList> playlistLoader;
    private final boolean showAll;

    PlaylistPreview(String parentName,
                    ArtistsLoader<ESDPlayList> playlistLoader,
                    LibraryProvider settings,
                    MediaPlaybackService.LocalBinder playbackCallback,
                    String inTransitionName,
                    int scrollPosition,
                    boolean animate,
                    boolean showAll,
                    PlaybackSource source,
                    boolean doTransition) {
        super(parentName, settings, playbackCallback, inTransitionName, scrollPosition,
                animate, source, doTransition);
        this.playlistLoader = playlistLoader;
        this.showAll = showAll;
    }

    /**
     * Loads the preview playlists and shows them in the given view.
     *
     * @param parentView The view in which the playlists will be shown.
     */
    @Override
    void setupHeader(View parentView) {

        // Errors thrown while starting the load are only logged; errors inside the callback show a
        // dialog.
        try {
            // The 15 requested here matches the cap applied in showPlaylists.
            playlistLoader.load(new ResultCallback<ESDPlayList>() {
                @Override
                public void onResult(ArrayList<ESDPlayList> esdPlayLists) {
                    try {
                        showPlaylists(parentView, esdPlayLists);
                        // Runs after showPlaylists so the restore acts on the newly installed
                        // adapter.
                        restoreScrollPosition(parentView, false);
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "fillPreviewPlaylists", e, true);
                    }
                }
            }, 0, 15);
        } catch (Exception e1) {
            Logger.logError("Exception in fillPreviewPlaylists: " + e1.getMessage());
        }
    }

    /**
     * Set up shared elements for transitions between fragments or views.
     * This allows elements in the current view to be animated into the new view/fragment.
     *
     * @param listRecyclerView The RecyclerView containing the list of items.
     * @param transitionState  The MediaMetadata representing the transition state.
     * @param sharedElements   A list to which shared elements will be added for transitions.
     */
    @Override
    void setupSharedElements(RecyclerView listRecyclerView, MediaMetadata transitionState, ArrayList<View> sharedElements) {

        // Null until createPlaylistsAdapter has run; then no shared elements are added.
        PlaylistAdapter rAdapter = (PlaylistAdapter) listRecyclerView.getAdapter();

        if (rAdapter != null) {
            List<ESDPlayList> items = rAdapter.getPlayLists();

            for (int i = 0; i < listRecyclerView.getChildCount(); i++) {

                if (listRecyclerView.getChildAt(i) == null)
                    continue;

                // Collect the shared elements of the list item view
                View l1 = listRecyclerView.getChildAt(i).findViewById(ResourceIds.playlistArt);
                // Each visible child adds three views, so 4 visible items give 12 shared elements.
                sharedElements.add(l1);

                View l2 = listRecyclerView.getChildAt(i).findViewById(ResourceIds.playlistTitle);
                sharedElements.add(l2);

                View l3 = listRecyclerView.getChildAt(i).findViewById(ResourceIds.playlistSubtitle);
                sharedElements.add(l3);

                // Create a list of transition names for the elements
                ArrayList<String> pTitles = new ArrayList<>();
                pTitles.add(l1.getTransitionName());
                pTitles.add(l2.getTransitionName());
                pTitles.add(l3.getTransitionName());

                // Push the transition names to the transitionState for later use
                int relativePos = listRecyclerView.getChildAdapterPosition(listRecyclerView.getChildAt(i));

                // Only positions inside the adapter's playlist list get an entry, keyed by that
                // playlist's unique ID.
                if (relativePos >= 0 && relativePos < items.size()) {
                    transitionState.putEntry(items.get(relativePos).getUniqueID(), pTitles);
                }
            }
        }
    }

    /**
     * Handle the event when a transition is clicked, such as opening a new fragment or view.
     *
     * @param transitionState The MediaMetadata representing the transition state.
     * @param sharedElements  A list of shared elements involved in the transition, to be animated.
     */
    @Override
    void onTransitionClicked(MediaMetadata transitionState, ArrayList<View> sharedElements) {

        // Load data asynchronously and trigger the callback which will handle the transition
        playlistLoader.load(new PlaylistLoadCallback(uniqueTransitionId, dataSource, animateEnabled, showAll, sharedElements,
                        new Gson().toJson(transitionState)),
                0, 50);
    }

    /**
     * Creates and initializes a RecyclerView adapter for displaying playlists in a horizontal orientation.
     * This method configures a LinearLayoutManager with horizontal orientation and assigns the adapter
     * to display a list of ESDPlayList objects in the RecyclerView.
     * It also includes a margin decoration for visual spacing between items.
     *
     * @param parentView       The parent view containing the RecyclerView.
     * @param playlists        A list of ESDPlayList objects to be displayed.
     * @param scrollPosition   The position passed to the adapter.
     */
    void createPlaylistsAdapter(View parentView, ArrayList<ESDPlayList> playlists, int scrollPosition) {
        // Locate the RecyclerView in the parent view
        RecyclerView listRecyclerView = parentView.findViewById(ResourceIds.previewRecyclerView);
        // Without the RecyclerView nothing is set up; the failure is only logged.
        if (listRecyclerView == null) {
            Progress.appendErrorLog("RecyclerView was null in createPlaylistsAdapter");
            return;
        }

        // Set up a horizontal LinearLayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                ScreenSlidePagerActivity.m_activity, RecyclerView.HORIZONTAL, false);
        // updatePlaylists requires this LinearLayoutManager to be present and skips the update
        // otherwise.
        listRecyclerView.setLayoutManager(linearLayoutManager);

        // Initialize the adapter with a new empty list and the necessary dependencies
        PlaylistAdapter rAdapter = new PlaylistAdapter(
                ScreenSlidePagerActivity.m_activity,
                new ArrayList<>(),  // Initially empty, will be filled after
                dataSource, scrollPosition, true, animateEnabled, playbackCallback, showAll, uniqueTransitionId, transitionHost);

        // Populate the adapter with the given list of playlists
        rAdapter.setPlayLists(playlists);

        // The source's target state is reused only when its title matches this section's id. Other
        // sections start from an empty state.
        if (transitionHost.getTarget().title.contentEquals(uniqueTransitionId))
            rAdapter.setTransitionState(transitionHost.getTarget());
        else
            rAdapter.setTransitionState(new MediaMetadata());

        // Assign the adapter to the RecyclerView
        listRecyclerView.setAdapter(rAdapter);

        // Let the list scroll sideways without the parent taking the gesture
        ParentScrollTouchListener itemDecorator = new ParentScrollTouchListener(ScreenSlidePagerActivity.m_activity);
        listRecyclerView.addOnItemTouchListener(itemDecorator);
    }

    /**
     * Displays the provided list of playlists in the provided view.
     * If the activity is available, this method sets up the adapter of the RecyclerView
     * and ensures that only the first 15 playlists are shown.
     *
     * @param parentView    The root view containing the RecyclerView to be populated.
     * @param playLists     A list of ESDPlayList objects to display.
     */
    void showPlaylists(View parentView, ArrayList<ESDPlayList> playLists) {
        // With no activity nothing is built and the view's visibility stays unchanged.
        if (ScreenSlidePagerActivity.m_activity != null) {

            // Limit the display to the first 15 playlists
            final ArrayList<ESDPlayList> playListToDisplay = new ArrayList<>();
            // Takes min(15, size): 40 playlists give 15, and 3 give 3.
            for (int i = 0; i < Math.min(15, playLists.size()); i++) {
                playListToDisplay.add(playLists.get(i));
            }

            // Create and set up the adapter with the limited playlist data
            createPlaylistsAdapter(parentView, playListToDisplay, expectedChildCount);

            // Hide the parent view if there are no playlists to display
            if (playListToDisplay.size() == 0)
                parentView.setVisibility(View.GONE);
            else
                parentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the adapter with a new list of playlists and shows the parent view
     * if the provided list contains playlists.
     *
     * @param playLists A list of ESDPlayList objects to update the RecyclerView with.
     */
    void updatePlaylists(ArrayList<ESDPlayList> playLists) {
        // parentView is null before the header is set up, and the update is then skipped.
        if (m_parentView != null) {

            RecyclerView listRecyclerView = m_parentView.findViewById(ResourceIds.previewRecyclerView);
            if (listRecyclerView != null) {

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) listRecyclerView.getLayoutManager();
                if (linearLayoutManager != null) {

                    PlaylistAdapter rAdapter = (PlaylistAdapter) listRecyclerView.getAdapter();
                    if (rAdapter != null) {

                        // Unlike showPlaylists, the list is passed on without the 15-item cap.
                        rAdapter.setPlayLists(playLists);

                        // An empty list leaves visibility as it is; this method only ever shows
                        // the view, never hides it.
                        if (playLists.size() > 0)
                            m_parentView.setVisibility(View.VISIBLE);

                    }
                }
            }
        }
    }

    /**
     * Callback class for loading playlists, encapsulating logic for handling successful playlist loading
     * and launching the appropriate fragment.
     */
    class PlaylistLoadCallback extends ResultCallback<ESDPlayList> {
        /**
         * The fields are captured at click time and used when the loader delivers its result.
         */
        String title;
        LibraryProvider settings;
        ArrayList<View> sharedViews;
        String transitionName;
        boolean compact;
        boolean fullMode;

        /**
         * Callback constructor to initialize the required parameters.
         *
         * @param title        The title passed on to the opened fragment.
         * @param settings     The settings manager for library configuration.
         * @param animate      Passed to the fragment as its compact flag.
         * @param fullMode     Whether full mode should be enabled in the fragment.
         * @param sharedViews  Shared views for transition animations.
         * @param transitionName Serialized transition state.
         */
        PlaylistLoadCallback(String title, LibraryProvider settings, boolean animate, boolean fullMode,
                             ArrayList<View> sharedViews, String transitionName) {
            this.title = title;
            this.settings = settings;
            this.sharedViews = sharedViews;
            this.transitionName = transitionName;
            // The constructor's animate argument is stored as the fragment's compact flag.
            this.compact = animate;
            this.fullMode = fullMode;
        }

        /**
         * Called when playlists are successfully loaded. This method creates the playlist fragment
         * and initiates the transition.
         *
         * @param esdPlayLists List of loaded ESDPlayList objects.
         */
        @Override
        public void onResult(ArrayList<ESDPlayList> esdPlayLists) {
            // Any failure while building or opening the fragment shows an exception dialog.
            try {
                // Create a playlist browser fragment and set up the playlists
                PlaylistBrowser<ESDPlayList> pF = new PlayListBrowserFragment(esdPlayLists, settings,
                        true,
                        fullMode,
                        compact,
                        "ESDPlayListBrowserFragmentPreview");
                // Set the loader used to fetch further playlists
                pF.setFetcher(playlistLoader, settings.getBatchSize());

                // Checked only after the fragment is built. When it is null, nothing is opened.
                ScreenSlidePagerActivity mainActivity = ScreenSlidePagerActivity.m_activity;
                if (mainActivity == null) {
                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                    return;
                }

                mainActivity.showFragment(pF, title, sharedViews, transitionName, true);
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onSuccess ESDPlaylistCallbackImpl", e, true);
            }
        }
    }


}
