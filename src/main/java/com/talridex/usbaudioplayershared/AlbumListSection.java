/*
 * Shows a horizontal preview strip of albums and opens the full album browser from it. setupHeader
 * loads albums from albumSource, fillPreviewElements caps them at 15 and builds a
 * HorizontalAlbumAdapter, and scroll or transition state is restored when the host's target title
 * equals this section's uniqueTransitionId. setupSharedElements gathers the art, title and artist
 * views of the visible rows and records their transition names per album unique ID.
 * onTransitionClicked loads pageSize albums and hands them, with that metadata as JSON, to an
 * AlbumBrowserFragment shown through the static ScreenSlidePagerActivity.m_activity. updateAdapter
 * later replaces the strip's albums with a fuller list.
 */
package com.talridex.usbaudioplayershared;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDAlbum;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

class AlbumListSection extends BaseListSection {
    /**
     * Number of albums requested from index 0 when the full browser is opened; set from
     * nbrAlbumsToLoadOnDemand.
     */
    int pageSize;
    ArtistsLoader<ESDAlbum> albumSource;

    /**
     * Holds the values captured when a transition is clicked. When the load finishes, it builds
     * the album browser fragment and shows it through the activity; any exception ends in an error
     * dialog instead of propagating.
     */
    class AlbumsLoadCallback extends ResultCallback<ESDAlbum> {
        ArtistsLoader<ESDAlbum> albumCallback;
        String query;
        LibraryProvider settings;
        ArrayList<View> views;
        String title;
        String path;

        AlbumsLoadCallback(String query,
                           LibraryProvider settings,
                           ArrayList<View> views,
                           String title,
                           String path,
                           ArtistsLoader<ESDAlbum> albumCallback)  {
            this.query = query;
            this.settings = settings;
            this.views = views;
            this.title = title;
            this.path = path;
            this.albumCallback = albumCallback;
        }

        @Override
        public void onResult(ArrayList<ESDAlbum> albums) {
            try {
                    // The fragment receives the click's query and path; its title is the JSON of
                    // the host's transition target, set by onTransitionClicked.
                    PlaylistBrowser<ESDAlbum> fragment = new AlbumBrowserFragment(albums, settings, false, false, false, false, true, path, query, "");

                    // The same loader becomes the fetcher, so the fragment can request further
                    // pages of settings.getBatchSize() albums.
                    fragment.setFetcher(albumCallback, settings.getBatchSize());

                    ScreenSlidePagerActivity m_activity =
                            ScreenSlidePagerActivity.m_activity;

                    if (m_activity == null) {
                        Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                        return;
                    }

                    // The fragment is shown only when the activity is at least RESUMED; otherwise
                    // the loaded albums are dropped and only a log entry remains.
                    if (m_activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                        m_activity.showFragment(fragment, query, views, title, true);
                    else
                        Progress.appendErrorLog("Act wasn't active in HorizontalAlbumsPreview");

            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onSuccess ESDAlbumCallbackImpl", ex, true);
            }
        }
    }


    /**
     * nbrAlbumsToLoadOnDemand becomes pageSize; every other argument goes to the base section
     * unchanged.
     */
    AlbumListSection(String title,
                     ArtistsLoader<ESDAlbum> source,
                     LibraryProvider albumSettings,
                     MediaPlaybackService.LocalBinder binder,
                     String uniqueTransitionId,
                     int expectedFullListSize,
                     boolean animate,
                     PlaybackSource transitionHost,
                     boolean lazyLoadPreview,
                     int nbrAlbumsToLoadOnDemand) {

        super(title, albumSettings, binder, uniqueTransitionId, expectedFullListSize, animate, transitionHost, lazyLoadPreview);

        albumSource = source;
        pageSize = nbrAlbumsToLoadOnDemand;
    }

    @Override
    void setupHeader(final View view) {
        try {
            // The 15 matches the cap in fillPreviewElements, so the preview never shows more than
            // 15 albums even if the source returns more.
            albumSource.load(new ResultCallback<ESDAlbum>() {
                @Override
                public void onResult(ArrayList<ESDAlbum> itemsAdded) {
                    try {
                        fillPreviewElements(view, itemsAdded, uniqueTransitionId);

                        // Stays false unless the recycler view, its layout manager and its adapter
                        // all exist, and the host's target belongs to this section.
                        boolean haveHorizontalPositions = false;
                        // Try to set scroll position back to what it was
                        if (m_parentView != null && transitionHost != null && transitionHost.getTarget().title.contentEquals(uniqueTransitionId)) {
                            // The lookup uses m_parentView, not the view passed in, so nothing is
                            // restored while m_parentView is null.
                            RecyclerView recyclerView = (RecyclerView) m_parentView.findViewById(ResourceIds.resourceIdPreviewRecyclerView);
                            if (recyclerView != null) {
                                LinearLayoutManager layoutManager =
                                        (LinearLayoutManager) recyclerView.getLayoutManager();
                                if (layoutManager != null) {
                                    BaseListAdapter adapter = (BaseListAdapter) recyclerView.getAdapter();
                                    if (adapter != null) {
                                        haveHorizontalPositions = true;
                                        adapter.setTransitionState(transitionHost.getTarget());
                                    }

                                }
                            }
                        }

                        restoreScrollPosition(view, haveHorizontalPositions);

                    } catch (Exception ex) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "fillPreviewElements albums", ex, true);
                    }
                }
            }, 0, 15);

        } catch (Exception ex) {
            // Only exceptions thrown while starting the load are logged here; failures inside the
            // callback show a dialog instead.
            Logger.logError("Exception in fillPreviewAlbums: " + ex.getMessage());
        }
    }

    @Override
    void setupSharedElements(RecyclerView recyclerView, MediaMetadata mediaMetadata, ArrayList<View> sharedViews) {
        // trackNumber is reused to hold the number of attached child rows. With 4 visible rows, 12
        // views are added to sharedViews and trackNumber becomes 4.
        HorizontalAlbumAdapter adapter = (HorizontalAlbumAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            List<ESDAlbum> tracks = adapter.getAlbums();
            mediaMetadata.trackNumber = recyclerView.getChildCount();

            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                if (recyclerView.getChildAt(i) != null) {
                    View ivArtImage = recyclerView.getChildAt(i).findViewById(ResourceIds.resourceIdArtImage);
                    sharedViews.add(ivArtImage);

                    View titleTextView = recyclerView.getChildAt(i).findViewById(ResourceIds.resourceIdTitleText);
                    sharedViews.add(titleTextView);

                    View artistTextView = recyclerView.getChildAt(i).findViewById(ResourceIds.resourceIdArtistText);
                    sharedViews.add(artistTextView);

                    ArrayList<String> transitionNames = new ArrayList<>();
                    transitionNames.add(ivArtImage.getTransitionName());
                    transitionNames.add(titleTextView.getTransitionName());
                    transitionNames.add(artistTextView.getTransitionName());
                    // The adapter position maps a row to its album. A negative position or one
                    // past the list skips the metadata entry, but that row's views stay in
                    // sharedViews.
                    int index = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i));
                    if (index >= 0 && index < tracks.size())
                        mediaMetadata.putEntry(tracks.get(index).getUniqueID(), transitionNames);
                }
            }
        }
    }

    @Override
    void onTransitionClicked(MediaMetadata hostTransitionTarget, ArrayList<View> listOfSharedViews) {
        // uniqueTransitionId is passed as the query and transitionName as the path; the first
        // pageSize albums from index 0 are loaded.
        albumSource.load(
                new AlbumsLoadCallback(
                        uniqueTransitionId,
                        dataSource,
                        listOfSharedViews,
                        new Gson().toJson(hostTransitionTarget),
                        transitionName,
                        albumSource),
                0, pageSize);
    }

    /**
     * Lays out the strip horizontally. The adapter starts with an empty list and receives the
     * albums through setAlbums.
     */
    void createAlbumsAdapter(View parent, ArrayList<ESDAlbum> albums, final int expectedFullListSize, String uniqueTransitionId) {
        RecyclerView recyclerView = (RecyclerView) parent.findViewById(ResourceIds.resourceIdPreviewRecyclerView);
        if (recyclerView == null) {
            Progress.appendErrorLog("RecyclerView was null in createAlbumsAdapter");
            return;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(ScreenSlidePagerActivity.m_activity, RecyclerView.HORIZONTAL, false));
        HorizontalAlbumAdapter adapter = new HorizontalAlbumAdapter(ScreenSlidePagerActivity.m_activity, new ArrayList<ESDAlbum>(), dataSource, expectedFullListSize, animateEnabled, uniqueTransitionId, transitionHost);
        adapter.setAlbums(albums);

        // Only the section the host's target points to gets that target's transition state; every
        // other section gets fresh metadata, so no shared-element names carry over.
        if (transitionHost != null && transitionHost.getTarget().title.contentEquals(this.uniqueTransitionId))
            adapter.setTransitionState(transitionHost.getTarget());
        else
            adapter.setTransitionState(new MediaMetadata()); // Ensures that we have an empty MetaData

        recyclerView.setAdapter(adapter);

        // Touches on the strip go through ParentScrollTouchListener; a listener is added on each
        // call.
        recyclerView.addOnItemTouchListener(new ParentScrollTouchListener(ScreenSlidePagerActivity.m_activity));
    }

    /**
     * Does nothing while the static activity is null. Copies at most the first 15 albums, so 40
     * albums become 15. An empty result hides the whole section with GONE, and a non-empty one
     * shows it.
     */
    void fillPreviewElements(View parent, ArrayList<ESDAlbum> albums, String uniqueTransitionId) {
        if (ScreenSlidePagerActivity.m_activity != null) {
            final int expectedFullListSize = expectedChildCount;

            ArrayList<ESDAlbum> limitedAlbumList = new ArrayList<>();

            for (int i = 0; i < Math.min(15, albums.size()); i++)
                limitedAlbumList.add(albums.get(i));

            createAlbumsAdapter(parent, limitedAlbumList, expectedFullListSize, uniqueTransitionId);
            if (limitedAlbumList.size() == 0)
                parent.setVisibility(View.GONE);
            else
                parent.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns quietly if the parent view, recycler view, layout manager or adapter is missing. The
     * list is not capped at 15, and an empty list never hides the section; it only turns a
     * non-empty one visible.
     */
    void updateAdapter(ArrayList<ESDAlbum> allAlbums) {
        if (m_parentView == null)
            return;

        RecyclerView recyclerView = (RecyclerView) m_parentView.findViewById(ResourceIds.resourceIdPreviewRecyclerView);
        if (recyclerView == null)
            return;
        LinearLayoutManager layoutManager =
                (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null)
            return;
        HorizontalAlbumAdapter adapter = (HorizontalAlbumAdapter) recyclerView.getAdapter();
        if (adapter == null)
            return;

        adapter.setAlbums(allAlbums);
        if (allAlbums.size() > 0)
            m_parentView.setVisibility(View.VISIBLE);
    }
}
