/*
 * Shows a search screen whose results fall into four sections, tracks, albums, artists and
 * playlists, each filled from LocalDatabase. When the service binds, onServiceBound builds the
 * four section objects, and setSectionsVisible binds them to the first four children of the
 * sections layout and sets up the SearchView. Typed or submitted text that meets a minimum length
 * goes through submitSearch to search, which starts four asynchronous searches whose callbacks
 * refresh each section and swap in a loader for that query. Submitted queries are saved as recent
 * suggestions, and clicking a suggestion searches the text read from its cursor row.
 */
package com.talridex.usbaudioplayershared;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;
import java.util.Locale;

public class VeltabexSearchFragment extends BrowserFragment
{
    /**
     * Set to the query at the end of each search call.
     */
    String lastQuery = "";
    /**
     * Becomes true on the first search, which then runs setSectionsVisible(true) once more.
     */
    boolean searchStarted = false;
    LocalDatabase searchService;

    /**
     * The four sections stay null until onServiceBound builds them; onPause, the search callbacks
     * and setSectionsVisible all dereference them.
     */
    TidalTracksSection tracksList = null;
    AlbumListSection albumsList = null;
    ArtistPreview artistsList = null;
    PlaylistPreview playlistsList = null;

    public VeltabexSearchFragment()
    {
        label = "VeltabexSearchFragment";
        layoutId = LayoutIds.veltabexSearchLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Initialize
        super.onCreate(savedInstanceState);

        // The fragment adds no options menu items.
        setHasOptionsMenu(false);

    }

    @Override
    public void onPause() {
        // The scroll saves and the keyboard teardown share one outer try, so a failure in any save
        // skips the rest and is logged. The tracks section's position is not saved here, and
        // super.onPause still runs after the block.
        try {
            albumsList.saveScrollPosition();
            artistsList.saveScrollPosition();
            playlistsList.saveScrollPosition();

            // Shutdown keyboard
            try {
                if (getActivity() != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The window token comes from the fragment's view, so hiding needs both the
                    // manager and a live view.
                    if (inputManager != null && getView() !=null)
                        inputManager.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);

                }
            } catch (Exception e)
            {
                Logger.logError("Exception in tearing down keyboard");
            }
        } catch (Exception e) {
            Progress.logE("onPause UAPPSearchFragment", e);
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        if (getActivity() != null)
        {
            // Casts the host to AppCompatActivity; the title is set after super.onResume.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(StringIds.veltabexSearchTitle);
        }
    }

    @Override
    protected void onServiceBound() {
        try {
            // Sections are first built for currentQuery, which stays empty until a search has run.
            // The tracks, albums and artists sections also get the database's batch size.
            searchService = LocalDatabase.getInstance(getActivity());

            tracksList = new TidalTracksSection(getString(StringIds.tracks), searchService.searchTracksProvider(currentQuery), searchService, this.service, "VeltabexSearchTracks", this, false, searchService.getBatchSize());
            albumsList = new AlbumListSection(getString(StringIds.albums), searchService.searchAlbumsProvider(currentQuery, thumbSize), searchService, service, "VeltabexSearchAlbums", thumbSize, true, this, false, searchService.getBatchSize());
            artistsList = new ArtistPreview(getString(StringIds.artists), searchService.searchArtistsProvider(currentQuery, thumbSize), searchService, service, "VeltabexSearchArtists", thumbSize, true, this, false, false, searchService.getBatchSize());
            playlistsList = new PlaylistPreview(getString(StringIds.playlists), searchService.searchPlaylistsProvider(currentQuery, thumbSize), searchService, service, "VeltabexSearchPlaylists", thumbSize, true, false, this, false);

            // The base class hook runs only after all four sections exist, and setSectionsVisible
            // comes last because it dereferences them.
            super.onServiceBound();

            setSectionsVisible(true);
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(getActivity(), "onServiceConnected VeltabexSearchFragment", ex, true);
        }
    }

    /**
     * Query used to build loaders in onServiceBound; each search updates it before its results
     * arrive.
     */
    private String currentQuery = "";
    private boolean search(final String query)
    {
        // The sections are shown before the null check below, so this step needs the section
        // objects to exist.
        if (!searchStarted) {
            setSectionsVisible(true);
            searchStarted = true;
        }
        // Returns false without searching until onServiceBound has set the database.
        if (searchService == null)
            return false;

        currentQuery = query;
        // Tracks
        {
            // Each callback captures its own query. After showing the results, it replaces the
            // section's loader with one for that query, so the loader matches the query its
            // results came from.
            searchService.searchTracks(query, new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> result) {
                    tracksList.updateTracks(result);
                    tracksList.loader = searchService.searchTracksProvider(query);
                }
            }, 5, 0, TrackListAdapter.getTrackImageWidth(getActivity()), false);
        }

        {
            searchService.searchAlbums(query, new ResultCallback<ESDAlbum>() {
                @Override
                public void onResult(ArrayList<ESDAlbum> initialAlbumList) {
                    albumsList.updateAdapter(initialAlbumList);
                    albumsList.albumSource = searchService.searchAlbumsProvider(query, thumbSize);
                }
            }, AlbumBrowserFragment.calcColumnWidth(getActivity()), 15, 0);
        }

        {
            searchService.searchArtists(query, new ResultCallback<ESDArtist>() {
                @Override
                public void onResult(ArrayList<ESDArtist> initialArtistList) {
                    artistsList.updateArtists(initialArtistList);
                    artistsList.artistLoader = searchService.searchArtistsProvider(query, thumbSize);
                }
            }, 15, 0, false);
        }

        {
            searchService.searchPlayLists(query, new ResultCallback<ESDPlayList>() {
                @Override
                public void onResult(ArrayList<ESDPlayList> playlistList) {
                    playlistsList.updatePlaylists(playlistList);
                    playlistsList.playlistLoader = searchService.searchPlaylistsProvider(query, thumbSize);
                }
            }, 15, 0, thumbSize);
        }
        lastQuery = query;

        return true;
    }

    public void setupSearchView()
    {
        final SearchView searchView = rootView.findViewById(ViewIds.searchView);
        // The inner text field is found by AppCompat's search_src_text id so its text and hint can
        // be colored black.
        EditText et = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        et.setHintTextColor(Color.BLACK);
        et.setTextColor(Color.BLACK);
        // Keeps the field expanded instead of collapsing to an icon.
        searchView.setIconifiedByDefault(false);

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            // Searchable info for this activity's component is attached so the view can offer
            // suggestions; this step is skipped when no SearchManager is returned.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true marks the selection as handled, so highlighting a suggestion
                // triggers nothing further.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                try {
                    CursorAdapter suggestionsAdapter = searchView.getSuggestionsAdapter();
                    if (suggestionsAdapter != null) {
                        Cursor cursor = suggestionsAdapter.getCursor();
                        if (cursor != null) {
                            // Reads column index 2 of the clicked row and searches it only if it
                            // has at least 3 characters. Any cursor error is logged, and the click
                            // still counts as handled.
                            cursor.moveToPosition(position);
                            if (cursor.getColumnCount() >= 2) {
                                String artistName = cursor.getString(2);
                                if (artistName != null && artistName.length() >= 3)
                                {
                                    search(artistName);
                                }
                            }
                        }
                    }
                } catch (Exception e)
                {
                    Progress.logE("onSuggestionClick Veltabex", e);
                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            private boolean submitSearch(String query) {
                // Three characters are needed by default. A zh or ja locale, or text whose first
                // code point is above 256, lowers this to one: "ab" is rejected, while a single
                // Chinese character is searched. Errors while reading the locale are swallowed and
                // leave the default.
                int minLength = 3;
                try {
                    Configuration config = getResources().getConfiguration();
                    Locale locale = config.locale;
                    String lang = locale.getLanguage();
                    if (locale.getLanguage().startsWith("zh") || locale.getLanguage().startsWith("ja")) {
                        minLength = 1;
                    } else if (query.length() > 0 && query.codePointAt(0) > 256) // Asian
                    // character?
                    {
                        minLength = 1;
                    }
                } catch (Exception e) {
                }

                try {
                    if (query.length() >= minLength) // show 3 or more letters?
                    {
                        if (getActivity() != null) {
                            // The query is lowercased with the default locale before searching.
                            // Without an activity the query is reported as not handled.
                            search(query.toLowerCase());
                            return true;
                        } else
                            return false;


                    } else
                        return false;
                } catch (Exception ex) {
                    // Errors are shown in a dialog and still reported as handled.
                    ErrorReporter.showExceptionDialog(getActivity(), "in VeltabexSearch onQueryTextSubmit", ex, true);
                    return true;
                }
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                int minLength = 3;
                try {
                    Configuration config = getResources().getConfiguration();
                    Locale locale = config.locale;
                    String lang = locale.getLanguage();
                    if (locale.getLanguage().startsWith("zh") || locale.getLanguage().startsWith("ja")) {
                        minLength = 1;
                    } else if (newText.length() > 0 && newText.codePointAt(0) > 256) // Asian
                        // character?
                    {
                        minLength = 1;
                    }
                } catch (Exception e) {
                }

                // Text below the threshold is reported as handled without searching, so shortening
                // or clearing the field leaves the previous results in place.
                if (newText.length() >= minLength) {
                    return submitSearch(newText);
                } else
                    return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only a query that started a search is saved to recent suggestions, in its
                // original case, under the authority from AppConfig.listener.
                boolean result = submitSearch(query);
                if (result)
                {
                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(VeltabexSearchFragment.this.getContext(), AppConfig.listener.getSuggestionsAuthority(), 1);
                    suggestions.saveRecentQuery(query, null);

                    // hide keyboard
                    searchView.clearFocus();
                }
                return result;
            }
        });

    }

    protected void setSectionsVisible(boolean visible)
    {
        // If the layout lacks the sections container, nothing happens, not even search view setup.
        LinearLayout defaultLayout = rootView.findViewById(ViewIds.searchSections);
        if (defaultLayout != null) {
            // Each call runs setupSearchView again, so both listeners are attached anew every time
            // sections are shown.
            setupSearchView();

            // Children 0 to 3 are bound to tracks, albums, artists and playlists in that order,
            // and the tracks header button uses its own id. When visible, each title and header
            // button plays the appear animation.
            View sectionLayout = defaultLayout.getChildAt(0);
            if (sectionLayout != null) {
                tracksList.setupView(sectionLayout, visible);
                View sectionTitleLayout = (TextView) sectionLayout.findViewById(ViewIds.sectionTitle);
                if (visible)
                    sectionTitleLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.sectionAppear));

                View sectionHeaderButton = (TextView) sectionLayout.findViewById(ViewIds.tracksHeaderButton);
                if (visible)
                    sectionHeaderButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.sectionAppear));
            }

            sectionLayout = defaultLayout.getChildAt(1);
            if (sectionLayout != null) {
                albumsList.setupView(sectionLayout, visible);
                View sectionTitleLayout = (TextView) sectionLayout.findViewById(ViewIds.sectionTitle);
                if (visible)
                    sectionTitleLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.sectionAppear));

                View sectionHeaderButton = (TextView) sectionLayout.findViewById(ViewIds.sectionHeaderButton);
                if (visible)
                    sectionHeaderButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.sectionAppear));
            }

            sectionLayout = defaultLayout.getChildAt(2);
            if (sectionLayout != null) {
                artistsList.setupView(sectionLayout, visible);
                View sectionTitleLayout = (TextView) sectionLayout.findViewById(ViewIds.sectionTitle);
                if (visible)
                    sectionTitleLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.sectionAppear));

                View sectionHeaderButton = (TextView) sectionLayout.findViewById(ViewIds.sectionHeaderButton);
                if (visible)
                    sectionHeaderButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.sectionAppear));
            }

            sectionLayout = defaultLayout.getChildAt(3);
            if (sectionLayout != null) {
                playlistsList.setupView(sectionLayout, visible);
                View sectionTitleLayout = (TextView) sectionLayout.findViewById(ViewIds.sectionTitle);
                if (visible)
                    sectionTitleLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.sectionAppear));

                View sectionHeaderButton = (TextView) sectionLayout.findViewById(ViewIds.sectionHeaderButton);
                if (visible)
                    sectionHeaderButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.sectionAppear));
            }

            // A fifth child, if present, is hidden.
            sectionLayout = defaultLayout.getChildAt(4);
            if (sectionLayout != null) {
                sectionLayout.setVisibility(View.GONE);
            }
        }
    }
}
