/*
 * Shows a horizontal preview row of artists for one library section and opens the full artist
 * browser with a shared-element transition. setupHeader asks the artist loader for the first 15
 * artists. On the result, showPreviewArtists trims the list to 15, builds the adapter through
 * createArtistsAdapter and hides the view when no artists came back. setupSharedElements gathers
 * the cover and name views of the rows on screen and records their transition names per artist ID
 * in a MediaMetadata. onTransitionClicked then loads up to limit artists, and ArtistsCallback
 * opens an ArtistBrowserFragment with those views.
 */
package com.talridex.usbaudioplayershared;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDArtist;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

class ArtistPreview extends BaseListSection {

    /**
     * Serves both the preview row, which asks for 15 artists from offset 0, and the full browser,
     * which asks for limit artists and is later given this same loader as its fetcher.
     */
    ArtistsLoader<ESDArtist> artistLoader;

    /**
     * Used only by onTransitionClicked; the preview row always requests 15 whatever this holds.
     */
    int limit;


    /**
     * Passed unchanged to every HorizontalArtistAdapter this section builds.
     */
    boolean showHeader;

    ArtistPreview(String title, ArtistsLoader<ESDArtist> plLoader, LibraryProvider ds, MediaPlaybackService.LocalBinder binder,
               String uniqueID, int childCount, boolean animateEnabled, PlaybackSource transitionHost,
               boolean showHeader, boolean hasHiddenSections, int limit) {
        super(title, ds, binder, uniqueID, childCount, animateEnabled, transitionHost, hasHiddenSections);
        this.showHeader = showHeader;
        this.artistLoader = plLoader;
        this.limit = limit;
    }

    @Override
    void setupHeader(View v) {
        try {
            // The request uses offset 0 and count 15, matching the cap in showPreviewArtists. An
            // exception thrown while starting the load is only logged, but one raised while
            // handling the result opens an exception dialog.
            artistLoader.load(new ResultCallback<ESDArtist>() {
                @Override
                public void onResult(ArrayList<ESDArtist> result) {
                    try {
                        showPreviewArtists(v, result, uniqueTransitionId);
                        // Runs only after showPreviewArtists has attached the new adapter, so the
                        // position is restored onto the freshly built list.
                        restoreScrollPosition(v, false);
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "fillPreviewElements artists", e, true);
                    }
                }
            }, 0, 15);
        } catch (Exception e) {
            Logger.logError("Exception in fillPreviewArtists: " + e.getMessage());
        }
    }

    @Override
    void setupSharedElements(RecyclerView rv, MediaMetadata sharedElementsTarget, ArrayList<View> sharedElements) {
        // The cast expects the adapter built by createArtistsAdapter; when the RecyclerView has no
        // adapter, nothing is added.
        HorizontalArtistAdapter artistAdapter = (HorizontalArtistAdapter) rv.getAdapter();
        if (artistAdapter != null) {
            List<ESDArtist> artists = artistAdapter.getArtists();
            // Only children currently laid out are visited, so artists scrolled off screen get no
            // entry. Both views of a child are added to sharedElements before its position is
            // checked, so a child with an unusable position still contributes views but gets no
            // map entry.
            for (int i = 0; i < rv.getChildCount(); ++i) {
                if (rv.getChildAt(i) != null) {
                    View cover = rv.getChildAt(i).findViewById(ViewIds.coverImage);
                    sharedElements.add(cover);

                    View name = rv.getChildAt(i).findViewById(ViewIds.nameText);
                    sharedElements.add(name);

                    ArrayList<String> itemViews = new ArrayList<>();
                    itemViews.add(cover.getTransitionName());
                    itemViews.add(name.getTransitionName());

                    // getChildAdapterPosition returns a negative value for a view with no adapter
                    // position; the range check skips such children and any position past the
                    // adapter's list.
                    int position = rv.getChildAdapterPosition(rv.getChildAt(i));
                    if (position >= 0 && position < artists.size()) {
                        // The key is the artist's unique ID, and the value lists the cover
                        // transition name first and the name text's second.
                        sharedElementsTarget.putEntry(artists.get(position).getUniqueID(), itemViews);
                    }
                }
            }
        }
    }

    @Override
    void onTransitionClicked(MediaMetadata sharedElementsTarget, ArrayList<View> sharedElements) {
        // Loads up to limit artists. The MediaMetadata travels as Gson JSON in the argument named
        // transitionName.
        artistLoader.load(new ArtistsCallback(uniqueTransitionId, dataSource, sharedElements, new Gson().toJson(sharedElementsTarget)), 0, limit);
    }

    void createArtistsAdapter(View v, ArrayList<ESDArtist> artists, int childCount, String uniqueID) {
        RecyclerView rv = v.findViewById(ViewIds.previewRecyclerView);
        if (rv != null) {
            // Each call installs a new horizontal layout manager and a new adapter, replacing any
            // set before.
            LinearLayoutManager manager = new LinearLayoutManager(ScreenSlidePagerActivity.m_activity, RecyclerView.HORIZONTAL, false);
            rv.setLayoutManager(manager);

            // The adapter is created with an empty list, and the artists are handed over through
            // setArtists on the next line.
            HorizontalArtistAdapter artistAdapter = new HorizontalArtistAdapter(ScreenSlidePagerActivity.m_activity, new ArrayList<ESDArtist>(), dataSource, childCount,
                    true, animateEnabled, uniqueID, transitionHost, showHeader, artistLoader);
            artistAdapter.setArtists(artists);
            // The host's transition state is reused only when its title matches this section's
            // uniqueTransitionId. Otherwise a fresh MediaMetadata keeps another section's state
            // from being applied.
            if (transitionHost.getTarget().title.contentEquals(uniqueTransitionId))
                artistAdapter.setTransitionState(transitionHost.getTarget());
            else
                artistAdapter.setTransitionState(new MediaMetadata());

            rv.setAdapter(artistAdapter);
            rv.addOnItemTouchListener(new ParentScrollTouchListener(ScreenSlidePagerActivity.m_activity));
        } else
            Progress.appendErrorLog("RecyclerView was null in createArtistsAdapter");
    }

    /**
     * Does nothing while ScreenSlidePagerActivity.m_activity is null, leaving visibility
     * unchanged. For example, 40 artists give a row of the first 15, and 0 artists give an empty
     * adapter and a GONE view.
     */
    void showPreviewArtists(View v, ArrayList<ESDArtist> artists, String uniqueID) {
        if (ScreenSlidePagerActivity.m_activity != null) {
            ArrayList<ESDArtist> limitedArtists = new ArrayList<>();
            for (int i = 0; i < Math.min(15, artists.size()); ++i) {
                limitedArtists.add(artists.get(i));
            }
            createArtistsAdapter(v, limitedArtists, expectedChildCount, uniqueID);
            if (limitedArtists.size() == 0) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike showPreviewArtists, this keeps the whole list with no cap of 15 and never hides the
     * view, so an empty list leaves visibility as it was. It does nothing unless m_parentView, its
     * RecyclerView, the layout manager and the adapter all exist.
     */
    void updateArtists(final ArrayList<ESDArtist> artists) {
        if (m_parentView != null) {
            RecyclerView rv = m_parentView.findViewById(ViewIds.previewRecyclerView);
            if (rv != null) {
                final LinearLayoutManager manager = (LinearLayoutManager) rv.getLayoutManager();
                if (manager != null) {
                    final HorizontalArtistAdapter artistAdapter = (HorizontalArtistAdapter) rv.getAdapter();
                    if (artistAdapter != null) {
                        artistAdapter.setArtists(artists);
                        if (artists.size() > 0) {
                            m_parentView.setVisibility(View.VISIBLE);
                        }
                        // A full rebind, since the whole list may have been replaced.
                        artistAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Opens the full artist browser once the load started by onTransitionClicked returns. It holds
     * the section tag, data source, shared views and serialized MediaMetadata captured at click
     * time.
     */
    class ArtistsCallback extends ResultCallback<ESDArtist> {
        String tag;
        LibraryProvider source;
        ArrayList<View> transitionViews;
        String transitionName;

        ArtistsCallback(String tag, LibraryProvider source, ArrayList<View> transitionViews, String transitionName) {
            this.tag = tag;
            this.source = source;
            this.transitionViews = transitionViews;
            this.transitionName = transitionName;
        }

        @Override
        public void onResult(ArrayList<ESDArtist> result) {
            try {
                // tag is the section's uniqueTransitionId, and it serves both as the fragment's
                // tag and as the tag passed to showFragment.
                PlaylistBrowser<ESDArtist> ib = new ArtistBrowserFragment(result, source, false, false, false, false, false, tag);
                // The browser receives the section's own loader together with the data source's
                // batch size.
                ib.setFetcher(artistLoader, source.getBatchSize());

                ScreenSlidePagerActivity sspa = ScreenSlidePagerActivity.m_activity;
                // Checked after the fragment is built; if the activity is gone, the result is
                // dropped and only a log entry is written.
                if (sspa == null) {
                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                    return;
                }

                sspa.showFragment(ib, tag, transitionViews, transitionName, true);

            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onSuccess ESDArtistCallbackImpl", e, true);
            }
        }
    }
}
