/*
 * Builds the explore screen for the streaming catalogue: a genre row, a mood row, and four track
 * and album sections. When the service binds, onServiceBound takes the database from the binder
 * and creates the four sections against it. onLoginStateChanged then fills six fixed child slots
 * of the sections layout, loading the genre and mood rows and populating the sections only when
 * logged in. The static fillGenreGrid attaches an empty horizontal adapter to a row and fills it
 * when the database reports its list. Focus on the search field opens the search fragment.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDGenre;

import java.util.ArrayList;

public class TidalExploreFragment extends TidalBaseFragment {

    /**
     * All four sections are created in onServiceBound and reused until the binder changes;
     * onLoginStateChanged dereferences them without null checks.
     */
    TidalTracksSection risingTracksList = null;
    AlbumListSection risingAlbumsList = null;

    TidalTracksSection discoveryTracksList;
    AlbumListSection discoveryAlbumsList;

    public TidalExploreFragment() {
        super();

        // label and layoutId are inherited fields that identify this fragment and select its
        // layout.
        label = "TidalExploreFragment";
        layoutId = LayoutIds.tidalExplore;
        discoveryTracksList = null;
        discoveryAlbumsList = null;
    }

    /**
     * Returns early if newView has no recycler view. The adapter starts empty and is filled later
     * by the database listener, so the row is first drawn blank. sortMoods chooses the source:
     * false loads genres through getGenres, and true loads moods through fetchMoodsSorted. Any
     * exception is logged and the row stays empty.
     */
    static public void fillGenreGrid(final Activity parent, TidalDatabase tidalDatabase, View newView, boolean sortMoods, int batchSize)
    {
        try {
            RecyclerView gridView = (RecyclerView) newView.findViewById(ViewIds.genreRecyclerView);
            if (gridView == null) {
                Progress.appendErrorLog("GridView was null in fillGenres");
                return;
            }

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(parent,
                    RecyclerView.HORIZONTAL, false);
            gridView.setLayoutManager(layoutManager);

            layoutManager.setItemPrefetchEnabled(true);
            final GenreAdapter adapter = new GenreAdapter(parent, new ArrayList<>(), tidalDatabase, batchSize, sortMoods);
            gridView.setAdapter(adapter);

            if (!sortMoods) {
                tidalDatabase.getGenres(new GenreListListener() {
                    @Override
                    public void onGenresLoaded(ArrayList<ESDGenre> genreList) {
                        // Create a copy of the genreList to avoid reference sharing

                        ArrayList<ESDGenre> genreListCopy = new ArrayList<>(genreList);

                        // Set the copied list to the adapter
                        adapter.setGenres(genreListCopy);
                    }
                });
            }
            else
            {
                tidalDatabase.fetchMoodsSorted(new GenreListListener() {
                    @Override
                    public void onGenresLoaded(ArrayList<ESDGenre> genreList) {
                        // Create a copy of the genreList to avoid reference sharing

                        ArrayList<ESDGenre> genreListCopy = new ArrayList<>(genreList);

                        // Set the copied list to the adapter
                        adapter.setGenres(genreListCopy);
                    }
                });

            }
        } catch (Exception ex) {
            Logger.logError("Exception in fill fillStaffPicksNewAlbums: " + ex.getMessage());
        }
    }

    @Override
    public void onPause() {
        try {
            // Scroll positions are saved before super.onPause runs.
            risingAlbumsList.saveScrollPosition();
            discoveryAlbumsList.saveScrollPosition();
        }catch (Exception ex)
        {
            Progress.logE("onPause TidalExplore", ex);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (getActivity() != null) {
                // The cast fails if the activity is not an AppCompatActivity; that case is caught
                // and logged, and the title stays unchanged.
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null)
                    actionBar.setTitle(getString(StringIds.exploreTitle));
            }
        }catch (Exception ex)
        {
            Progress.logE("onResume TidalMyCollectionFragment", ex);
        }
    }

    @Override
    protected void onServiceBound()
    {
        try {
            // The database is taken from the binder first, because every section constructor below
            // needs it.
            tidalDatabase = service.getTidalDatabase();

            // A section is rebuilt only if it is missing or was built with a different binder;
            // with the same binder the existing section and its data are kept.
            if (risingTracksList == null || risingTracksList.playback != service)
                risingTracksList = new TidalTracksSection(getString(StringIds.risingNewTracks), tidalDatabase.getRisingNewTracks(thumbSize), tidalDatabase, service, "TidalRisingNewTracks", this, false, tidalDatabase.getBatchSize());
            if (risingAlbumsList == null || risingAlbumsList.playbackCallback != service)
                risingAlbumsList = new AlbumListSection(getString(StringIds.risingNewAlbums), tidalDatabase.getRisingNewAlbums(thumbSize), tidalDatabase, service, "TidalRisingNewAlbums", thumbSize, false, this, false, 0);

            if (discoveryTracksList == null || discoveryTracksList.playback != service)
                discoveryTracksList = new TidalTracksSection(getString(StringIds.discoveryNewTracks), tidalDatabase.getDiscoveryNewTracks(thumbSize), tidalDatabase, service, "DiscoveryNewTracks", this, false, tidalDatabase.getBatchSize());
            if (discoveryAlbumsList == null || discoveryAlbumsList.playbackCallback != service)
                discoveryAlbumsList = new AlbumListSection(getString(StringIds.discoveryNewAlbums), tidalDatabase.getDiscoveryNewAlbums(thumbSize), tidalDatabase, service, "DiscoveryNewAlbums", thumbSize, false, this, false, 0);

            // Runs only after all four sections exist.
            super.onServiceBound();
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "onServiceConnected TidalExploreFragment", e, true);
        }
    }

    @Override
    protected void onLoginStateChanged(boolean loggedIn) {
        // Children 0 to 5 of the layout must be, in order, genres, moods, rising tracks, rising
        // albums, discovery tracks and discovery albums, because each slot is taken by its index.
        LinearLayout layout = (LinearLayout) rootView.findViewById(ViewIds.exploreSections);
        if (layout != null) {
            View viewGenres = layout.getChildAt(0);
            if (viewGenres != null) {
                TextView genresTitle =  viewGenres.findViewById(ViewIds.sectionTitle);
                // The title is set whether logged in or not; only loading the row depends on
                // login.
                genresTitle.setText(getString(StringIds.genres));

                if (loggedIn)
                    fillGenreGrid(getActivity(), tidalDatabase, viewGenres, false, thumbSize);
            }

            View viewMoods = layout.getChildAt(1);
            if (viewMoods != null) {
                TextView moodsTitle =  viewMoods.findViewById(ViewIds.sectionTitle);
                moodsTitle.setText(getString(StringIds.moods));

                if (loggedIn)
                    fillGenreGrid(getActivity(), tidalDatabase, viewMoods, true, thumbSize);
            }

            View viewNewTracks = layout.getChildAt(2);
            // The sections receive loggedIn and decide for themselves what to show.
            risingTracksList.setupView(viewNewTracks, loggedIn);

            View viewNewAlbums = layout.getChildAt(3);
            risingAlbumsList.setupView(viewNewAlbums, loggedIn);

            View viewNewTracks2 = layout.getChildAt(4);
            discoveryTracksList.setupView(viewNewTracks2, loggedIn);

            View viewNewAlbums2 = layout.getChildAt(5);
            discoveryAlbumsList.setupView(viewNewAlbums2, loggedIn);

            // Access the SearchView from the layout
            SearchView searchView = (SearchView) rootView.findViewById(ViewIds.searchView);

            // search_src_text is the id of the text field inside the AppCompat SearchView; its
            // hint and text are set to black.
            EditText editText = (EditText) searchView.findViewById(androidx.appcompat.R.id.search_src_text);

            // Set the hint and text color
            editText.setHintTextColor(Color.BLACK);
            editText.setTextColor(Color.BLACK);

            // The search screen opens when the field gains focus, through the static activity
            // reference. If that reference is null, nothing happens.
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        try {
                            // open the search screen when the search field gets focus
                            if (ScreenSlidePagerActivity.m_activity != null)
                                ScreenSlidePagerActivity.m_activity.showFragment(new TidalSearchFragment(), "TidalSearchFragment", null, null, true);
                        } catch (Exception ex)
                        {
                            Progress.logE("onFocusChange searchView TIDAL", ex);
                        }
                    }
                }
            });

        }
    }
}
