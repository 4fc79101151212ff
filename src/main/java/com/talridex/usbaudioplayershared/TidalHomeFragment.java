/*
 * Builds a home screen from tidalDatabase: three personalised rows at the top, for mixes, radio
 * and new releases, then featured track, album and playlist rows. When the service binds, the
 * session is restored. Its callback, on the UI thread, first starts loadHomeRows, whose
 * asynchronous callbacks fill children 0 to 2. It then creates the nine section objects and
 * finally calls the base onServiceBound. onLoginStateChanged attaches those sections to children 3
 * to 12 of the same LinearLayout, and onPause saves the album and playlist rows' scroll positions.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;
import java.util.HashMap;

public class TidalHomeFragment extends TidalBaseFragment {

    /**
     * All nine sections stay null until the restoreSession callback builds them.
     */
    TidalTracksSection newTracksRow = null;
    AlbumListSection mqaAlbumsRow = null;
    PlaylistPreview mqaPlaylistsRow = null;
    AlbumListSection newAlbumsRow= null;
    PlaylistPreview newPlaylistsRow = null;
    TidalTracksSection staffPicksTracksRow = null;
    AlbumListSection staffPicksAlbumsRow = null;
    PlaylistPreview staffPicksPlaylistsRow = null;
    AlbumListSection topAlbumsRow = null;

    /**
     * Turns autoRebind off for this fragment and sets the label and layout resource for the base
     * class.
     */
    public TidalHomeFragment()
    {
        autoRebind = false;
        label = "TidalHome";
        layoutId = LayoutIds2.layoutLowerO0;
    }

    @Override
    public void onPause() {
        try {
            // Track rows save no position here. If a section is still null, the first exception is
            // logged and the remaining saves are skipped.
            mqaAlbumsRow.saveScrollPosition();
            mqaPlaylistsRow.saveScrollPosition();
            newAlbumsRow.saveScrollPosition();
            newPlaylistsRow.saveScrollPosition();
            staffPicksAlbumsRow.saveScrollPosition();
            staffPicksPlaylistsRow.saveScrollPosition();
            topAlbumsRow.saveScrollPosition();
        }
        catch (Exception err) {
            Progress.logE("onPause TidalHome", err);
        }
        // Sits outside the try, so it runs even when a save fails.
        super.onPause();
    }

    /**
     * Set the screen title
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // A detached fragment returns here, after super.onResume has already run.
            if (getActivity() == null) {
                return;
            }

            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null)
                ab.setTitle(getString(StringResources.stringCapW4));

            ErrorReporter.showTextBlockOnce(getActivity(), "TIDALFavs", getString(StringResources.stringCapS4));
        } catch (Exception e) {
            Progress.logE("onResume TIDAL Home", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Children 0 to 2 are the personalised rows. Their headers get fixed titles before any
        // data arrives, and the resourceIdLowerO5 element in each is hidden.
        LinearLayout genericView = (LinearLayout) rootView.findViewById(ViewIds.resourceIdM4);
        if (genericView != null) {
            NestedScrollView scrollView = rootView.findViewById(ViewIds.resourceIdZ2);
            View block = genericView.getChildAt(0);
            // Set texts
            block.findViewById(ViewIds.resourceIdLowerO5).setVisibility(View.GONE);
            ((TextView) block.findViewById(ViewIds.resourceIdW4)).setText(StringResources.stringLowR0);
            block = genericView.getChildAt(1);
            block.findViewById(ViewIds.resourceIdLowerO5).setVisibility(View.GONE);
            ((TextView) block.findViewById(ViewIds.resourceIdW4)).setText(StringResources.stringCapB3);
            block = genericView.getChildAt(2);
            block.findViewById(ViewIds.resourceIdLowerO5).setVisibility(View.GONE);
            ((TextView) block.findViewById(ViewIds.resourceIdW4)).setText(StringResources.stringCapE2);
        }
    }

    @Override
    protected void onServiceBound() {

        try {
            // Stored in the inherited field, which loadHomeRows and onLoginStateChanged read
            // later.
            tidalDatabase = service.getTidalDatabase();

            // Make sure session is valid, then in ok callback load home data
            tidalDatabase.restoreSession(service.serviceRef.get(), new ActionListener() {
                @Override
                public void onAction() {
                    // The callback may arrive after the fragment has been detached. Then nothing
                    // is built, and the base onServiceBound is not called either.
                    if (getActivity() == null)
                        return;

                    // runOnUiThread moves the work to the main thread, which the view and adapter
                    // changes below require.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Started first. It fills its rows later through its own
                                // callbacks.
                                loadHomeRows();

                                // Track rows page by tidalDatabase.getBatchSize() and size images
                                // with TrackListAdapter.getTrackImageWidth. Album and playlist
                                // rows use thumbSize. The featured providers differ only in their
                                // "new", "recommended" or "top" argument.
                                newTracksRow = new TidalTracksSection(getString(StringResources.stringCapG2), tidalDatabase.featuredTracksProvider("new", TrackListAdapter.getTrackImageWidth(getActivity())), tidalDatabase, service, "TidalNewTracks", TidalHomeFragment.this, false, tidalDatabase.getBatchSize());
                                mqaAlbumsRow = new AlbumListSection(getString(StringResources.stringLowJ2), tidalDatabase.recommendedAlbumsProvider(thumbSize), tidalDatabase, service, "TidalMQAAlbums", thumbSize, false, TidalHomeFragment.this, false, 0);
                                mqaPlaylistsRow = new PlaylistPreview(getString(StringResources.stringLowO2), tidalDatabase.recommendedPlaylistsProvider(thumbSize), tidalDatabase, service, "TidalMQAPlaylists", thumbSize, false, false, TidalHomeFragment.this, false);
                                newAlbumsRow = new AlbumListSection(getString(StringResources.stringCapB2), tidalDatabase.featuredAlbumsProvider("new", thumbSize), tidalDatabase, service, "TidalNewAlbums", thumbSize, false, TidalHomeFragment.this, false, 0);
                                newPlaylistsRow = new PlaylistPreview(getString(StringResources.stringCapC2), tidalDatabase.featuredPlaylistsProvider("new", thumbSize), tidalDatabase, service, "TidalNewPlaylists", thumbSize, false, false, TidalHomeFragment.this, false);
                                staffPicksTracksRow = new TidalTracksSection(getString(StringResources.stringCapK4), tidalDatabase.featuredTracksProvider("recommended", TrackListAdapter.getTrackImageWidth(getActivity())), tidalDatabase, service, "TidalStaffPicksNewTracks", TidalHomeFragment.this, false, tidalDatabase.getBatchSize());
                                staffPicksAlbumsRow = new AlbumListSection(getString(StringResources.stringCapI4), tidalDatabase.featuredAlbumsProvider("recommended", thumbSize), tidalDatabase, service, "TidalStaffPicksNewAlbums", thumbSize, false, TidalHomeFragment.this, false, 0);
                                staffPicksPlaylistsRow = new PlaylistPreview(getString(StringResources.stringCapJ4), tidalDatabase.featuredPlaylistsProvider("recommended", thumbSize), tidalDatabase, service, "TidalStaffPicksNewPlayLists", thumbSize, false, false, TidalHomeFragment.this, false);
                                topAlbumsRow = new AlbumListSection(getString(StringResources.stringLowI5), tidalDatabase.featuredAlbumsProvider("top", thumbSize), tidalDatabase, service, "TidalTopAlbums", thumbSize, false, TidalHomeFragment.this, false, 0);
                            } catch (Exception e) {
                                // An exception stops creating the remaining sections but is only
                                // logged, so the base onServiceBound below still runs.
                                Progress.logE("OkCallback onServiceConnected TidalHomeFragment", e);
                            }

                            // Called after the sections are built. super is qualified with the
                            // class name because this code runs inside an anonymous Runnable.
                            TidalHomeFragment.super.onServiceBound();
                        }
                    });
                }
            }, false);
        }
        catch (Exception e)
        {
            ErrorReporter.showExceptionDialog(getActivity(), "onServiceConnected TidalHomeFragment", e, true);
        }
    }

    @Override
    protected void onLoginStateChanged(boolean isLoggedIn) {
        // The sections come from the restoreSession callback, so this method expects that callback
        // to have run first.
        if (rootView == null)
            return;

        LinearLayout genericView = (LinearLayout) rootView.findViewById(ViewIds.resourceIdM4);
        if (genericView == null || tidalDatabase == null)
            return;

        // Container order: 3 newTracksRow, 4 mqaAlbumsRow, 5 mqaPlaylistsRow, 6 newAlbumsRow, 7
        // newPlaylistsRow, 8 to 10 the staff picks rows, and 12 topAlbumsRow. Child 11 gets no
        // section and is hidden. Every section is shown with true, whatever isLoggedIn holds.
        View block = genericView.getChildAt(3);
        newTracksRow.setupView(block, true);
        block = genericView.getChildAt(4);
        mqaAlbumsRow.setupView(block, true);
        block = genericView.getChildAt(5);
        mqaPlaylistsRow.setupView(block, true);
        block = genericView.getChildAt(6);
        newAlbumsRow.setupView(block, true);
        block = genericView.getChildAt(7);
        newPlaylistsRow.setupView(block, true);
        block = genericView.getChildAt(8);
        staffPicksTracksRow.setupView(block, true);
        block = genericView.getChildAt(9);
        staffPicksAlbumsRow.setupView(block, true);
        block = genericView.getChildAt(10);
        staffPicksPlaylistsRow.setupView(block, true);
        block = genericView.getChildAt(12);
        topAlbumsRow.setupView(block, true);
        block = genericView.getChildAt(11);
        block.setVisibility(View.GONE);
}

    /**
     * Requests mixes and new releases in one fetchMyMixesWithAlbums call, with thumbSize sizing
     * the images. The first callback fills children 0 and 1, the second fills child 2. Only
     * exceptions thrown while starting the request are caught and logged here.
     */
    public void loadHomeRows()
    {
        try {
            tidalDatabase.fetchMyMixesWithAlbums(new TidalDatabase.MyMixesCallback() {
                @Override
                public void onMixes(HashMap<String, ArrayList<ESDPlayList>> categorizedMixes) {
                    // With no mixes at all, both mix rows keep their visibility and get no
                    // adapter.
                    if (categorizedMixes == null || categorizedMixes.size() == 0)
                        return;

                    LinearLayout genericView = (LinearLayout) rootView.findViewById(ViewIds.resourceIdM4);
                    View block = (genericView.getChildAt(0));

                    View block2 = (genericView.getChildAt(1));

                    // First row: MY mixes
                    if (categorizedMixes.containsKey("Custom mixes for you")) {
                        // A missing category hides its whole row. The key strings must match the
                        // map's keys exactly.
                        RecyclerView rv = block.findViewById(ViewIds.resourceIdQ3);

                        // Horizontal and not reversed, with item prefetch enabled, so items just
                        // off screen can be bound early while scrolling sideways.
                        LinearLayoutManager recycleViewLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                        rv.setLayoutManager(recycleViewLayoutManager);
                        recycleViewLayoutManager.setItemPrefetchEnabled(true);
                        HorizontalPlayListAdapter2 adapter = new HorizontalPlayListAdapter2(getActivity(), categorizedMixes.get("Custom mixes for you"), tidalDatabase, thumbSize, service);
                        rv.setAdapter(adapter);
                    } else {
                        block.setVisibility(View.GONE);
                    }

                    // Second row: Radio
                    if (categorizedMixes.containsKey("Radio stations for you")) {
                        // Same setup as the first row, for the radio category in child 1.
                        RecyclerView rv = block2.findViewById(ViewIds.resourceIdQ3);

                        LinearLayoutManager recycleViewLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                        rv.setLayoutManager(recycleViewLayoutManager);
                        recycleViewLayoutManager.setItemPrefetchEnabled(true);
                        HorizontalPlayListAdapter2 adapter = new HorizontalPlayListAdapter2(getActivity(), categorizedMixes.get("Radio stations for you"), tidalDatabase, thumbSize, service);
                        rv.setAdapter(adapter);
                    } else {
                        block2.setVisibility(View.GONE);
                    }
                }
            }, new ResultCallback<ESDAlbum>() {
                @Override
                protected void onResult(ArrayList<ESDAlbum> results) {
                    LinearLayout genericView = (LinearLayout) rootView.findViewById(ViewIds.resourceIdM4);
                    View block3 = (genericView.getChildAt(2));

                    // An empty result hides child 2 instead of showing an empty strip.
                    if(results.size() > 0) {
                        RecyclerView rv = block3.findViewById(ViewIds.resourceIdQ3);

                        LinearLayoutManager recycleViewLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                        rv.setLayoutManager(recycleViewLayoutManager);
                        recycleViewLayoutManager.setItemPrefetchEnabled(true);
                        // The adapter gets the activity held in
                        // ScreenSlidePagerActivity.m_activity and is tagged
                        // "TIDALNewReleasesForYou", the same string matched against
                        // getTarget().title below.
                        BaseListAdapter<ESDAlbum> adapter =  new HorizontalAlbumAdapter(ScreenSlidePagerActivity.m_activity, results, tidalDatabase, thumbSize, false, "TIDALNewReleasesForYou", TidalHomeFragment.this);

                        // A saved transition state is reused only when its title names this row.
                        // Any other row starts with a fresh MediaMetadata.
                        if(getTarget().title.contentEquals("TIDALNewReleasesForYou")){
                            adapter.setTransitionState(getTarget());
                        } else{
                            adapter.setTransitionState(new MediaMetadata());
                        }
                        rv.setAdapter(adapter);
                        // Only this row adds a ParentScrollTouchListener; the two mix rows do not.
                        rv.addOnItemTouchListener(new ParentScrollTouchListener(ScreenSlidePagerActivity.m_activity));
                    } else { // empty
                        block3.setVisibility(View.GONE);
                    }
                }
            }, thumbSize);
        }
        catch(Exception e) {
            // Only the exception message is logged. The three personalised rows then keep their
            // header-only state.
            Logger.logError("Exception in getForYou: " + e.getMessage());
        }
    }

}
