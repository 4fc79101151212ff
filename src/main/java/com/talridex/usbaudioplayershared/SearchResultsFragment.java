/*
 * Presents library search results in five sections (tracks, albums, artists, playlists and
 * composers), which bind in that order to the first five children of a results layout. When the
 * service binds, onServiceBound takes its library, builds each section around a source for the
 * current query and calls showResults. showResults sets up the search view and attaches each
 * section to its child view. Typed, submitted or suggested queries reach runSearch, which starts
 * one library search per section; each callback updates its own section's items and replaces its
 * loader with one for the same query. Typed and submitted text is searched only once it reaches a
 * locale-dependent minimum length.
 */
package com.talridex.usbaudioplayershared;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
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

public class SearchResultsFragment extends BrowserFragment
{
    /**
     * Only the base-class label and layout id are set here; the sections are created later, in
     * onServiceBound.
     */
    public SearchResultsFragment()
    {
        label = "UAPPSearchFragment";
        layoutId = LayoutIds2.searchResults;
    }

    /**
     * Null until onServiceBound; while it is null, runSearch does nothing and returns false.
     */
    LibraryDatabase library;
    /**
     * Lets the first runSearch call show the results once, even though onServiceBound also calls
     * showResults itself.
     */
    boolean initialized = false;

    /**
     * The sections are null until onServiceBound creates them, and the search callbacks, onPause
     * and showResults all use them.
     */
    TidalTracksSection trackSection = null;

    AlbumListSection albumSection = null;
    ArtistPreview artistSection = null;
    PlaylistPreview playlistSection = null;
    ArtistPreview composerSection = null;

    /**
     * Holds the last query handed to runSearch and is empty until then. Sections built in
     * onServiceBound start from it, and showResults expands the search view while it is empty.
     */
    private String searchQuery = "";

    // Run a search over tracks, albums, artists, playlists and composers
    private boolean runSearch(String strQuery)
    {
        if (!initialized) {
            showResults(true);
            initialized = true;
        }

        // Without a library, the query is not stored and no search starts.
        if (library == null)
            return false;

        searchQuery = strQuery;

        // Each callback builds its section's new loader from this captured query, so loader and
        // results refer to the same text. The track image width is likewise computed once, for the
        // track loader.
        final String query = strQuery;
        final int trackImageWidth = TrackListAdapter.getTrackImageWidth(getActivity());
        // Each search reports to its own callback, which touches only its own section, so the five
        // sections fill independently of one another.
        library.searchTracks(strQuery, new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> results) {
                trackSection.updateTracks(results);
                trackSection.loader = library.getTrackSource(query, trackImageWidth);
            }
        }, 5, 0, TrackListAdapter.getTrackImageWidth(getActivity()), false);

        library.searchAlbums(strQuery, new ResultCallback<ESDAlbum>() {
            @Override
            public void onResult(ArrayList<ESDAlbum> results) {
                albumSection.updateAdapter(results);
                albumSection.albumSource = library.getAlbumSource(query, thumbSize);
            }
        }, AlbumBrowserFragment.calcColumnWidth(getActivity()), 15, 0);

        library.searchArtists(strQuery, new ResultCallback<ESDArtist>() {
            @Override
            public void onResult(ArrayList<ESDArtist> results) {
                artistSection.updateArtists(results);
                artistSection.artistLoader = library.getArtistSource(query, thumbSize);
            }
        }, 15, 0, false);

        library.searchPlayLists(strQuery, new ResultCallback<ESDPlayList>() {
            @Override
            public void onResult(ArrayList<ESDPlayList> results) {
                playlistSection.updatePlaylists(results);
                playlistSection.playlistLoader = library.getPlaylistSource(query, thumbSize);
            }
        }, 15, 0, thumbSize);

        // The composer search is the only one called with just a query and a callback.
        library.searchComposers(strQuery, new ResultCallback<ESDArtist>() {
            @Override
            public void onResult(ArrayList<ESDArtist> results) {
                composerSection.updateArtists(results);
                composerSection.artistLoader = library.getComposerSource(query, thumbSize);
            }
        });

        // True means the searches were started, not that any results came back.
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
    }

    /**
     * Saves the scroll positions of the album, artist, playlist and composer sections, then hides
     * the keyboard. Any exception, such as one raised while the sections are still null, is caught
     * and logged. Because the keyboard step comes after the saves, an exception in them skips
     * hiding the keyboard.
     */
    @Override
    public void onPause() {
        try {
            albumSection.saveScrollPosition();
            artistSection.saveScrollPosition();
            playlistSection.saveScrollPosition();
            composerSection.saveScrollPosition();

            try {
                if (getActivity() != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);

                    if (inputManager != null && getView() != null)
                        // hide the keyboard so that we get back to the full screen of our activity
                        inputManager.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);
                }
            } catch(Exception e) {
                Logger.logError("Exception in tearing down keyboard");
            }
        } catch (Exception e) {
            Progress.logE("onPause UAPPSearchFragment", e);
        }

        // This runs after both steps, whatever they threw.
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(StringResources.searchTitle);
        }
    }

    @Override
    protected void onServiceBound() {
        try {
            library = service.getLibrary();

            // Every source is built for searchQuery, so rebinding after a search recreates the
            // sections around that query rather than an empty one.
            trackSection = new TidalTracksSection(
                    getString(StringResources.tracks), library.getTrackSource(searchQuery, TrackListAdapter.getTrackImageWidth(getActivity())),
                    library, service,
                    "UAPPSearchTracks", this, false, 0);

            albumSection = new AlbumListSection(getString(StringResources.albums), library.getAlbumSource(searchQuery, thumbSize), library,
                    service, "UAPPSearchAlbums", thumbSize, true, this, true, 0);
            artistSection = new ArtistPreview(getString(StringResources.artists), library.getArtistSource(searchQuery, thumbSize), library,
                    service, "UAPPSearchArtists", thumbSize, true, this, false, true, 0);
            playlistSection = new PlaylistPreview(getString(StringResources.playlists), library.getPlaylistSource(searchQuery, thumbSize), library, service,
                    "UAPPSearchPlaylists", thumbSize, true, false, this, true);
            composerSection = new ArtistPreview(getString(StringResources.composers), library.getComposerSource(searchQuery, thumbSize), library,
                    service, "UAPPSearchComposers", thumbSize, true, this, true, true, 0);

            // The base-class call runs after all five sections exist and before showResults
            // attaches them to views.
            super.onServiceBound();

            showResults(true);

        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "onServiceConnected UAPPSearchFragment", e, true);
        }
    }

    /**
     * Called from each showResults, so the search view's listeners and searchable info are set
     * again every time results are shown.
     */
    public void setupSearchView()
    {
        final SearchView searchView = rootView.findViewById(ResourceIds.searchView);

        // this one is ok for light themes
        EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchEditText.setHintTextColor(Color.BLACK);
        searchEditText.setTextColor(Color.BLACK);

        searchView.setIconifiedByDefault(false);

        final SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Without a search service, no searchable info is set.
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                try {
                    // use position to get selected item
                    // search the item on search bar
                    CursorAdapter adapter = searchView.getSuggestionsAdapter();
                    if (adapter != null) {
                        Cursor cursor = adapter.getCursor();
                        if (cursor != null) {
                            cursor.moveToPosition(position);
                            if (cursor.getColumnCount() >= 2) {
                                // The suggestion's text is read from column index 2 of the row at
                                // the clicked position and searched only when it has at least 3
                                // characters; unlike typed text, no locale lowers this limit.
                                String item = cursor.getString(2);
                                if (item != null && item.length() >= 3) {
                                    runSearch(item);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Progress.logE("onSuggestionClick Library", e);
                }

                // Returning true reports the click as handled, so SearchView skips its default
                // handling, even when nothing was searched.
                return true;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Decides the minimum length and searches if the query reaches it: 3 characters by
            // default, or 1 when the locale's language starts with "zh" or "ja" or the first code
            // point is above 0x100. For example, "ab" in an English locale returns false without
            // searching, "日本" starts with U+65E5 and searches at once, and "éa" still needs 3
            // because U+00E9 is below 0x100. If reading the locale throws, the limit stays 3.
            private boolean searchIfValid(String query) {
                int minChars = 3;
                try {
                    Locale locale = getResources().getConfiguration().locale;
                    String lang = locale.getLanguage();
                    if (locale.getLanguage().startsWith("zh") || locale.getLanguage().startsWith("ja"))
                        minChars = 1;
                    else if (query.length() > 0 && query.codePointAt(0) > 0x100)
                        minChars = 1;
                } catch(Exception e) {
                }

                try {
                    if (query.length() >= minChars) {
                        // Returns false without searching when the fragment has no activity.
                        if (getActivity() == null)
                            return false;
                        runSearch(query);
                        return true;
                    }
                    else {
                        return false;
                    }
                } catch(Exception e) {
                    // An exception from runSearch is shown in a dialog, and the method then
                    // returns true.
                    ErrorReporter.showExceptionDialog(getActivity(), "in UAPPSearch onQueryTextSubmit", e, true);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                int minChars = 3;
                try {
                    Locale locale = getResources().getConfiguration().locale;
                    String lang = locale.getLanguage();
                    if (locale.getLanguage().startsWith("zh") || locale.getLanguage().startsWith("ja"))
                        minChars = 1;
                    else if (newText.length() > 0 && newText.codePointAt(0) > 0x100)
                        minChars = 1;
                } catch(Exception e) {
                }

                // Text below the same locale-dependent limit returns true without searching, so it
                // counts as handled; longer text is checked again and searched by searchIfValid.
                if (newText.length() >= minChars) {
                    return searchIfValid(newText);
                } else {
                    return true;
                }
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A false result (too short, or no activity) goes back to SearchView, which then
                // performs its default submit handling; only a search that ran is saved as a
                // recent suggestion.
                boolean queryOK = searchIfValid(query);
                if (queryOK) {
                    // remember the query for the recent suggestions
                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
                            AppConfig.listener.getSuggestionsAuthority(),
                            1);
                    // The authority and the mode given above must match the suggestions provider's
                    // configuration.
                    suggestions.saveRecentQuery(query, null);
                    // Clearing focus takes the cursor out of the field after a submitted search.
                    searchView.clearFocus();
                }

                return queryOK;
            }
        });
    }


    protected void showResults(boolean animate) {
        LinearLayout mainLayout = rootView.findViewById(ResourceIds.searchResultsLayout);
        // Without the results layout nothing is set up, not even the search view.
        if (mainLayout == null)
            return;

        setupSearchView();

        // The query is empty only until the first runSearch that has a library, so the search view
        // is expanded on the first display.
        if (searchQuery.length() == 0) {
            final SearchView searchView = rootView.findViewById(ResourceIds.searchView);
            searchView.setIconified(false); // put forward search view
        }

        {
            // tracks
            View v = mainLayout.getChildAt(0);
            if (v != null) {
                // The track section attaches itself to the first child, and its title and subtitle
                // fade in only when animate is true.
                trackSection.setupView(v, animate);

                TextView titleView = v.findViewById(ResourceIds.sectionTitle);
                if (animate)
                    titleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.fadeIn));

                // The track section's subtitle uses its own view id; the other four sections share
                // sectionSubtitle.
                TextView subTitleView = v.findViewById(ResourceIds.trackSectionSubtitle);
                if (animate)
                    subTitleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.fadeIn));
            }

            // The remaining children follow the same pattern and are bound in the order albums,
            // artists, playlists, composers; a missing child is skipped.
            v = mainLayout.getChildAt(1);
            if (v != null) {
                albumSection.setupView(v, animate);

                TextView titleView = v.findViewById(ResourceIds.sectionTitle);
                if (animate)
                    titleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.fadeIn));

                TextView subTitleView = v.findViewById(ResourceIds.sectionSubtitle);
                if (animate)
                    subTitleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.fadeIn));
            }

            v = mainLayout.getChildAt(2);
            if (v != null) {
                artistSection.setupView(v, animate);

                TextView titleView = v.findViewById(ResourceIds.sectionTitle);
                if (animate)
                    titleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.fadeIn));

                TextView subTitleView = v.findViewById(ResourceIds.sectionSubtitle);
                if (animate)
                    subTitleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.fadeIn));
            }

            v = mainLayout.getChildAt(3);
            if (v != null) {
                playlistSection.setupView(v, animate);

                TextView titleView = v.findViewById(ResourceIds.sectionTitle);
                if (animate)
                    titleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.fadeIn));

                TextView subTitleView = v.findViewById(ResourceIds.sectionSubtitle);
                if (animate)
                    subTitleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.fadeIn));
            }

            v = mainLayout.getChildAt(4);
            if (v != null) {
                composerSection.setupView(v, animate);

                TextView titleView = v.findViewById(ResourceIds.sectionTitle);
                if (animate)
                    titleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.fadeIn));

                TextView subTitleView = v.findViewById(ResourceIds.sectionSubtitle);
                if (animate)
                    subTitleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), AnimResources.fadeIn));
            }
        }
    }
}
