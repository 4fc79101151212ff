/*
 * Searches Shoutcast stations with a SearchView in the options menu and lists the results in a
 * RecyclerView. The constructor fixes the kind of search (keyword, genre or now playing) and the
 * ShoutcastDatabase to use, and an optional "BitRate" argument is passed along with every query.
 * Submitting text, or tapping a saved suggestion, calls runSearch. runSearch routes the text to
 * the matching database method, and its callback hands the result list to showStations.
 * Submissions longer than two characters are saved as recent suggestions.
 */
package com.talridex.usbaudioplayershared;

import android.app.SearchManager;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * This fragment shows a search screen for a Shoutcast search
 */
public class ShoutcastSearchFragment extends Fragment
{
    /**
     * Chooses which ShoutcastDatabase search runSearch calls.
     */
    enum SearchType {SEARCH_BY_KEYWORD, SEARCH_BY_GENRE, SEARCH_NOW_PLAYING}
    private SearchType searchType;
    private ShoutcastDatabase database;

    /**
     * Passed unchanged to every database search call.
     */
    private String bitRate = "";

    /**
     * Inflated once and reused, and showStations looks up the station list inside it.
     */
    private View rootView;

    /**
     * Leaves searchType and database null. runSearch then matches no branch and does nothing.
     */
    public ShoutcastSearchFragment()
    {
    }

    public ShoutcastSearchFragment(SearchType type, ShoutcastDatabase database)
    {
        this.searchType = type;
        this.database = database;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Replaces the empty default. Bundle.getString returns null when the key is absent, so
            // bitRate can become null here.
            bitRate = getArguments().getString("BitRate");
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.  For this method
     * to be called, you must have first called {@link //#setHasOptionsMenu}.  See
     * {@link Activity#onCreateOptionsMenu(Menu) Activity.onCreateOptionsMenu}
     * for more information.
     *
     * @param menu The options menu in which you place your items.
     * @see #setHasOptionsMenu
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuIds.shoutcastSearchMenu, menu);

        MenuItem searchItem = menu.findItem(ViewIds.searchMenuItem);
        final SearchView searchView = (SearchView)searchItem.getActionView();

        // Opens the search field straight away instead of showing only the search icon.
        searchView.setIconified(false);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        // Links the view to the activity's searchable configuration, which supplies the
        // suggestions cursor read in onSuggestionClick.
        if (searchManager != null)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int pos) {
                // Returning true marks the selection as handled, so SearchView does not rewrite
                // the query text on selection.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int pos) {
                try {
                    CursorAdapter ca = searchView.getSuggestionsAdapter();
                    if (ca != null) {
                        Cursor cursor = ca.getCursor();
                        if (cursor != null) {
                            // Reads the suggestion text from column index 2 of the row that was
                            // tapped. Only text of at least three characters starts a search, and
                            // a tapped suggestion is not saved again.
                            cursor.moveToPosition(pos);

                            if (cursor.getColumnCount() >= 2) {
                                String text = cursor.getString(2);

                                if (text != null) {
                                    if (text.length() >= 3) {
                                        runSearch(text);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception err) {
                    Progress.logE("onSuggestionClick ShoutCast", err);
                }
                return true;
            }
        });

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never searches; only a submit does.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Every submitted query is searched, but only one longer than two characters is
                // saved as a recent suggestion and clears focus. "ab" is searched but not saved,
                // while "abc" is both.
                runSearch(query);

                if (query != null) {
                    if (query.length() > 2) {
                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
                                AppConfig.listener.getSuggestionsAuthority(), SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                        suggestions.saveRecentQuery(query, null);
                        searchView.clearFocus();
                    }
                }
                return true;
            }
        };

        searchView.setOnQueryTextListener(textChangeListener);
    }

    /**
     * Run a search a show the result in the UI
     *
     * @param s - the search text
     */
    private void runSearch(String s) {
        try {
            if (searchType == SearchType.SEARCH_BY_GENRE) {
                // All three branches take the same kind of callback and bitRate filter. Exceptions
                // from showStations inside the callbacks are swallowed, so a failed display leaves
                // the previous list in place.
                database.searchStationsGenre(s, new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> result) {
                        try {
                            showStations(result);

                        } catch (Exception err) {
                        }
                    }
                }, bitRate);
            } else if (searchType == SearchType.SEARCH_BY_KEYWORD) {
                database.searchStationsKeyword(s, new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> result) {
                        try {
                            showStations(result);
                        } catch (Exception err) {
                        }
                    }
                }, bitRate);
            } else if (searchType == SearchType.SEARCH_NOW_PLAYING) {
                database.searchNowPlaying(s, new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> result) {
                        try {
                            showStations(result);
                        } catch (Exception err) {
                        }
                    }
                }, bitRate);
            }
        } catch (Exception err) {
            Progress.logE("Shoutcast", err);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Create the fragment's UI
     *
     * @param inflater The inflater to use to turn XML into an actual view
     * @param container The parent view to attach the fragment's UI
     * @param savedInstanceState Not used
     *
     * @return The view contianing the fragment's UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reuses the view across view recreations and detaches it from any old parent first so it
        // can be returned again. Keeping it also keeps the last result list.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                try {
                    parent.removeView(rootView);
                } catch (Exception err) {
                }
            }
        } else {
            rootView = inflater.inflate(LayoutIds.shoutcastSearchFragment, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Turns off the activity's indeterminate progress indicator. getActivity() is used without
        // a check, so this expects the fragment to still be attached.
        getActivity().setProgressBarIndeterminateVisibility(false);
        super.onDestroy();
    }

    /**
     * Show the stations in the recycler view
     *
     * @param list list of stations to show
     */
    private void showStations(final ArrayList<MediaQueue.QueueItem> list)
    {
        try
        {
            // Sets a new layout manager and adapter on each call, replacing whatever list was
            // shown before.
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(ViewIds.stationList);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setClickable(true);
            recyclerView.setAdapter(new TrackListFragment2.TrackAdapter(list));
        }
        catch(Exception err)
        {
            Logger.logError("Exception in fillTracks: " + err.getMessage());
        }
    }


}
