/*
 * Runs a file search inside one folder, optionally narrowed to a single audio format by a row of
 * chips. The folder ID comes from the fragment arguments, and the query text comes from the
 * activity's shared SearchView rather than this fragment's layout. After the view is built, the
 * chip listener is wired and the fragment binds to the service; onServiceBound then shows and
 * configures that SearchView. Submitting a query, clicking a suggestion or checking a chip each
 * start a SearchTask with the folder ID and query. Every path first calls clearPendingWork, so the
 * previous task in the shared searchTask field is cancelled before it is replaced.
 */
package com.talridex.usbaudioplayershared;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.SearchView;

import com.google.android.material.chip.ChipGroup;

public class BrowserSearchFragment extends DropboxBrowserFragment {

    /**
     * Holds the most recently created search. clearPendingWork cancels it before any new task is
     * assigned here.
     */
    private SearchTask searchTask = null;

    /**
     * Starts as an empty string and is replaced from the "CurrentFolderID" argument, which is null
     * when that key is absent. A null ID stops runSearch from executing its task and makes
     * onBackPressed return false. The suggestion and submit paths still execute with it.
     */
    private String currentFolderId = "";

    /**
     * Overrides the parent's handling with an empty body, so the search button does nothing while
     * this screen is shown.
     */
    @Override
    public void onSearchButton()
    {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false); // We don't have menu items of our own
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // only reload layout if it wasn't loaded yet
        if (rootView != null) {
            // Detach the cached view from its old parent before returning it again
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootView);
            }
        } else
            rootView = inflater.inflate(LayoutIds.browserSearch, container, false);

        // The arguments are read on every call, including when the cached view is reused, so the
        // folder ID always follows the current arguments.
        if (getArguments() != null) {
            currentFolderId = getArguments().getString("CurrentFolderID");
        }

        return rootView;
    }


    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // A failure in the parent's setup is shown in a dialog but does not stop the method, so
        // the chips and the service binding are still set up.
        try {
            super.onViewCreated(rootView, savedInstanceState);
        }
        catch(Exception ex)
        {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated DropboxBrowserSearchFragment", ex, true);
        }

        ChipGroup chips2 = rootView.findViewById(ResourceIds.formatChipGroup);
        // With single selection, getCheckedChipId yields one chip's ID, or -1 when none is
        // checked.
        chips2.setSingleSelection(true);
        chips2.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int chipId) {
                try
                {
                    // Refers to the fragment's rootView field, not the onViewCreated parameter.
                    // Checking a chip searches with that chip's filter. Clearing the selection
                    // passes -1, which gives a null filter, so runSearch only cancels the running
                    // search. Exceptions are logged and do not reach the user.
                    if (BrowserSearchFragment.this.rootView == null || BrowserSearchFragment.this.rootView.findViewById(ResourceIds.chipDsd) != null)
                        runSearch(extensionFilterForChip(chipId));
                } catch (Exception ex)
                {
                    Progress.logE("onCheckedChanged", ex);
                }
            }
        });

        // onServiceBound, overridden below, is where the activity's SearchView gets its listeners.
        bindToService();
    }


    /**
     * Cancels any pending search before checking the filter, so a null filter stops the old search
     * without starting a new one. It then hides the keyboard, reads the current query and starts a
     * task with {folderId, query}.
     */
    private void runSearch(ExtensionFilter extFilter)
    {
        clearPendingWork();

        if (extFilter == null)
            return;

        // The SearchView belongs to the activity, reached through its static instance. Without
        // that view, no search is started.
        final SearchView searchView = (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ResourceIds.searchView);
        if (searchView != null) {
            try {
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // A failure to hide the keyboard is only logged, and the search still
                        // runs.
                        imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), 0);
                    }
                }
            } catch (Exception ex) {
                Logger.logError("Exception in tearing down keyboard");
            }

            // The query may be empty. It is passed on unchanged, and the chosen filter still
            // applies.
            String query = searchView.getQuery().toString();
            {
                searchTask = new SearchTask(extFilter);
                String[] args = {currentFolderId, query};
                // Without a folder ID the task is created and stored but not executed.
                if (currentFolderId != null)
                    searchTask.execute(args);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press to the caller. Otherwise the fragment pops the
        // back stack and reports the press as handled.
        if (currentFolderId == null)
            return false;

        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onStop() {
        // The SearchView that setupSearchView made visible is hidden again, so it does not stay on
        // screen after this fragment stops.
        final SearchView searchView = (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ResourceIds.searchView);
        if (searchView != null) {
            searchView.setVisibility(View.GONE);
        }

        super.onStop();
    }

    // Returns a filter for the file type of the checked chip, or null
    ExtensionFilter extensionFilterForChip(int chipId)
    {
        // If the layout has no DSD chip, no filter is built, whichever chip is checked.
        if (rootView.findViewById(ResourceIds.chipDsd) == null)
            return null;

        // -1 means no chip is checked, so there is no filter.
        if (chipId == -1)
            return null;

        // The ID is compared against each chip's view ID in turn. For example, checking the FLAC
        // chip gives a filter for which "Song.FLAC" passes, because its extension is lowercased to
        // "flac".
        if (chipId == rootView.findViewById(ResourceIds.chipDsd).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String name) {
                    boolean toReturn = false;

                    String ext = AppUtils.getFileExtension(name).toLowerCase();
                    // The DSD filter is the only one that accepts several extensions: dff, dsf and
                    // iso. The match ignores case, so "Track.DSF" is accepted.
                    if (ext.contentEquals("dff") || ext.contentEquals("dsf") || ext.contentEquals("iso")) {
                        toReturn = true;
                    }

                    return toReturn;
                }
            };
        else if (chipId == rootView.findViewById(ResourceIds.chipFlac).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String name) {
                    boolean toReturn = false;

                    String ext = AppUtils.getFileExtension(name).toLowerCase();
                    if (ext.contentEquals("flac")) {
                        toReturn = true;
                    }

                    return toReturn;
                }
            };
        else if (chipId == rootView.findViewById(ResourceIds.chipWav).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String name) {
                    boolean toReturn = false;

                    String ext = AppUtils.getFileExtension(name).toLowerCase();
                    if (ext.contentEquals("wav")) {
                        toReturn = true;
                    }

                    return toReturn;
                }
            };
        else if (chipId == rootView.findViewById(ResourceIds.chipWavpack).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String name) {
                    boolean toReturn = false;

                    String ext = AppUtils.getFileExtension(name).toLowerCase();
                    if (ext.contentEquals("wv")) {
                        toReturn = true;
                    }

                    return toReturn;
                }
            };
        else if (chipId == rootView.findViewById(ResourceIds.chipMp3).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String name) {
                    boolean toReturn = false;

                    String ext = AppUtils.getFileExtension(name).toLowerCase();
                    if (ext.contentEquals("mp3")) {
                        toReturn = true;
                    }

                    return toReturn;
                }
            };
        else if (chipId == rootView.findViewById(ResourceIds.chipOgg).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String name) {
                    boolean toReturn = false;

                    String ext = AppUtils.getFileExtension(name).toLowerCase();
                    if (ext.contentEquals("ogg")) {
                        toReturn = true;
                    }

                    return toReturn;
                }
            };
        else if (chipId == rootView.findViewById(ResourceIds.chipOpus).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String name) {
                    boolean toReturn = false;

                    String ext = AppUtils.getFileExtension(name).toLowerCase();
                    if (ext.contentEquals("opus")) {
                        toReturn = true;
                    }

                    return toReturn;
                }
            };

        // An ID that matches none of the chips gives null, which runSearch treats as "start no
        // search".
        return null;
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        // The path label is emptied before the search UI is shown.
        if (pathView != null)
            pathView.setText("");

        setupSearchView();
    }

    void setupSearchView()
    {
        final SearchView searchView = (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ResourceIds.searchView);

        if (searchView != null) {
            // setIconified(false) opens the view with its text field expanded, not as an icon.
            searchView.setVisibility(View.VISIBLE);
            searchView.setIconified(false);

            final Animation animation = new AlphaAnimation(0.0f, 1.0f); // Fade in from invisible to fully visible
            animation.setDuration(500); // duration - half a second
            searchView.setAnimation(animation);

            SearchManager searchManager =
                    (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Ties the view to the activity's searchable configuration, which supplies the
                // suggestion list that the listener below reads.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true marks the highlight event as handled, so SearchView's default
                    // handling is skipped.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    try {
                        CursorAdapter adapter = searchView.getSuggestionsAdapter();
                        if (adapter != null) {
                            Cursor selectedRow = adapter.getCursor();
                            if (selectedRow != null) {
                                selectedRow.moveToPosition(position);
                                if (selectedRow.getColumnCount() >= 2) {
                                    // Takes the third column (index 2) of the clicked suggestion
                                    // row as the query text.
                                    String suggestion = selectedRow.getString(2);
                                    // Suggestions shorter than three characters are ignored, which
                                    // matches the rule that only queries longer than two
                                    // characters are saved below.
                                    if (suggestion != null && suggestion.length() >= 3) {
                                        clearPendingWork();
                                        // A suggestion search passes no extension filter and
                                        // ignores the checked chip, unlike the submit path.
                                        searchTask = new SearchTask(null);
                                        String[] args = {currentFolderId, suggestion};
                                        searchTask.execute(args);
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        Progress.logE("onSuggestionClick WebDAV", ex);
                    }
                    // Returning true marks the click as handled, so SearchView does not run its
                    // own suggestion action.
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    clearPendingWork();
                    ChipGroup chips = rootView.findViewById(ResourceIds.formatChipGroup);
                    // With no chip checked, getCheckedChipId returns -1 and the filter is null.
                    // The search is still started here, unlike the chip listener, where a null
                    // filter means no search.
                    ExtensionFilter extFilter = extensionFilterForChip(chips.getCheckedChipId());
                    searchTask = new SearchTask(extFilter);
                    String[] args = {currentFolderId, s};
                    searchTask.execute(args);

                    // Every submitted query is searched, but only queries of three or more
                    // characters are saved as recent suggestions and clear the view's focus.
                    if (s != null && s.length() > 2) {
                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
                                AppConfig.listener.getSuggestionsAuthority(),
                                1);
                        suggestions.saveRecentQuery(s, null);
                        searchView.clearFocus();
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Typing does not trigger anything; searches start only on submit or on a
                    // suggestion click.
                    return true;
                }
            });
        }
    }

    @Override
    void clearPendingWork()
    {
        // Cancels the last created task through both of its cancel methods. The reference is kept,
        // so a later call cancels the same task again.
        if (searchTask != null)
        {
            searchTask.cancel();
            searchTask.cancel(true);
        }
    }

}
