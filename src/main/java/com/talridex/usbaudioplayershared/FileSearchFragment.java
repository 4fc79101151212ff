/*
 * Turns the file browser into a search screen. The activity's search view is shown and wired once
 * the service is bound, and each submitted query, suggestion click or chip change starts a
 * SearchTask over the current directory. Each of these paths calls clearPending before creating a
 * new task, which stops and cancels the previous one. The chip group chooses an ExtensionFilter by
 * file extension, and queries of three or more characters are saved as recent suggestions. onStop
 * hides the search view again, and back navigation pops the back stack.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.SearchView;

import com.google.android.material.chip.ChipGroup;

/**
 * Search view of the SMBv2 file browser: searches the current directory, optionally filtered by file type
 */
public class FileSearchFragment extends SambaFileBrowserFragment2 {
    /**
     * The running search, kept so clearPending can stop it; each new search replaces it.
     */
    private SambaFileBrowserFragment2.SearchTask searchTask = null;
    private boolean fileBrowserSearchFragmentAvailable = false;

    /**
     * Stop current search task (if any) and start a new one using a filter
     * @param filter the filter for the search. The search results will only use files that are accepted by the filter
     */
    private void startSearch(ExtensionFilter filter) {
        // A null filter, meaning no chip is checked, only stops the running search and starts
        // none.
        clearPending();
        if (filter == null)
            return;

        // The search view belongs to the activity's layout, so it is found through the static
        // activity reference rather than this fragment's view.
        SearchView searchView = ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.searchView);
        if (searchView != null) {
            // Hide keyboard
            try {
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), 0);
                    }
                }
            } catch (Exception e) {
                Logger.logError("Exception in tearing down keyboard");
            }

            // The text already typed is reused, so changing the chip reruns the same query with
            // the new filter.
            String pattern = searchView.getQuery().toString();
            searchTask = new SearchTask(filter);
            // Start search
            if (m_currentDirectory != null) {
                searchTask.execute(m_currentDirectory, pattern);
            }
        }
    }

    @Override
    public boolean handleBack() {
        // Without a current directory, back is not handled here and false is returned.
        if (m_currentDirectory == null)
            return false;

        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * Each chip has a filter for the listed files
     * @param checkedchipId the chip id
     * @return a filter associated with the chip
     */
    ExtensionFilter chipFilter(int checkedchipId) {
        // Only the search layout has the file type chips
        if (rootView.findViewById(ViewIds.chipDsd) == null)
            return null;

        // Extensions are compared in lower case, so FLAC and flac both match, and the DSD chip
        // accepts dff, dsf and iso; an id matching no chip also gives null.
        ExtensionFilter filter = null;
        // -1 is the id ChipGroup reports when no chip is checked.
        if (checkedchipId == -1) {
            filter = null;
        } else if (checkedchipId == rootView.findViewById(ViewIds.chipDsd).getId())
            filter = name -> {
                String ext = AppUtils.getFileExtension(name).toLowerCase();
                return ext.contentEquals("dff") || ext.contentEquals("dsf") || ext.contentEquals("iso");
            };
        else if (checkedchipId == rootView.findViewById(ViewIds.chipFlac).getId())
            filter = entry -> AppUtils.getFileExtension(entry).toLowerCase().contentEquals("flac");
        else if (checkedchipId == rootView.findViewById(ViewIds.chipWav).getId())
            filter = entry -> AppUtils.getFileExtension(entry).toLowerCase().contentEquals("wav");
        else if (checkedchipId == rootView.findViewById(ViewIds.chipWv).getId())
            filter = name -> AppUtils.getFileExtension(name).toLowerCase().contentEquals("wv");
        else if (checkedchipId == rootView.findViewById(ViewIds.chipMp3).getId())
            filter = name -> AppUtils.getFileExtension(name).toLowerCase().contentEquals("mp3");
        else if (checkedchipId == rootView.findViewById(ViewIds.chipOgg).getId())
            filter = name -> AppUtils.getFileExtension(name).toLowerCase().contentEquals("ogg");
        else if (checkedchipId == rootView.findViewById(ViewIds.chipOpus).getId())
            filter = name -> AppUtils.getFileExtension(name).toLowerCase().contentEquals("opus");

        return filter;
    }

    void setupSearchView() {
        SearchView searchView = ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.searchView);
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            // setIconified(false) expands the search view and opens its text field.
            searchView.setIconified(false);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(500);
            searchView.setAnimation(alphaAnimation);

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Links the view to the activity's searchable configuration, which supplies the
                // suggestions cursor read in onSuggestionClick.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }

            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true consumes the selection, so the view does not replace its
                    // query text.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    try {
                        CursorAdapter a = searchView.getSuggestionsAdapter();
                        if (a != null) {
                            Cursor c = a.getCursor();
                            if (c != null) {
                                c.moveToPosition(position);
                                if (c.getColumnCount() >= 2) {
                                    // Column index 2 of the suggestion row is taken as the text to
                                    // search for.
                                    String pattern = c.getString(2);

                                    // Suggestion searches need at least three characters and pass
                                    // a null filter, so the checked chip is ignored.
                                    if (pattern != null && pattern.length() >= 3) {
                                        clearPending();
                                        searchTask = new SearchTask(null);
                                        // Start search
                                        Logger.logVerbose("m_currentDirectory = " + m_currentDirectory);
                                        searchTask.execute(m_currentDirectory, pattern);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Progress.logE("onSuggestionClick SambaV2", e);
                    }

                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    clearPending();
                    // Get chip
                    ChipGroup chipGroup = rootView.findViewById(ViewIds.chipGroup);
                    // getCheckedChipId gives -1 when no chip is checked, which chipFilter turns
                    // into an unfiltered search.
                    int checkedChipId = chipGroup.getCheckedChipId();

                    ExtensionFilter filter = chipFilter(checkedChipId);

                    searchTask = new SearchTask(filter);
                    // Start search
                    Logger.logVerbose("m_currentDirectory2 = " + m_currentDirectory);
                    searchTask.execute(m_currentDirectory, query);

                    // Only queries of three or more characters are saved as recent suggestions and
                    // make the search view lose focus.
                    if (query != null && query.length() > 2) {
                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(), AppConfig.listener.getSuggestionsAuthority(), 1);
                        suggestions.saveRecentQuery(query, null);

                        searchView.clearFocus();
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone starts nothing; searches run only on submit or suggestion
                    // click.
                    return true;
                }
            });
        }
    }

    @Override
    public void onSearchButton() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen adds no options menu items.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            // remove the view from its old parent
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            // fragment is created for the first time
            rootView = inflater.inflate(LayoutIds.fileSearchFragment, container, false);
        }

        if (getArguments() != null) {
            // A non-empty CurrentDirectory argument replaces the share path of the selected share
            // config; an empty or missing value leaves it as it is.
            String directory = getArguments().getString("CurrentDirectory", "");
            if (directory != null && directory.length() > 0) {
                try {
                    m_shareConfigs.get(m_currentIndex).sharePath = directory;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Binding starts here only when arguments exist; onViewCreated binds as well.
            bindToService();
        }

        return rootView;
    }

    @Override
    public void onStop() {
        // Hide the searchview
        SearchView searchView = ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.searchView);
        if (searchView != null) {
            // The search view belongs to the activity, so it has to be hidden here or it would
            // stay visible after this fragment stops.
            searchView.setVisibility(View.GONE);
        }

        super.onStop();
    }

    /**
     * Create the UI
     *
     * @param v  The root View of the fragment's layout
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        try {
            // Failures in the base setup are shown in a dialog, and the chip wiring below still
            // runs.
            super.onViewCreated(v, savedInstanceState);
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated SambaV2FileBrowserSearchFragment", e, true);
        }

        fileBrowserSearchFragmentAvailable = true;

        ChipGroup chipGroup = v.findViewById(ViewIds.chipGroup);
        // With single selection at most one chip is checked, so checkedId is one chip id or -1.
        chipGroup.setSingleSelection(true);
        chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                try {
                    // The chip lookup confirms the search layout is in place before a search
                    // starts.
                    if (rootView == null || rootView.findViewById(ViewIds.chipDsd) != null) {
                        ExtensionFilter filter = chipFilter(checkedId);
                        startSearch(filter);
                    }
                } catch (Exception e) {
                    Progress.logE("onCheckedChanged", e);
                }
            }
        });

        // The enter transition waits until onServiceBound calls startPostponedEnterTransition.
        postponeEnterTransition();

        bindToService();
    }

    @Override
    public void onServiceBound() {
        // Update the path in the top UI element
        if (m_pathLabel != null) {
            // Shows the share's status text, a slash and the current directory.
            m_pathLabel.setText(m_shareConfigs.get(m_currentIndex).statusText + "/" + m_currentDirectory);
        }

        setupSearchView();
        // Start postponed transition
        startPostponedEnterTransition();
    }

    /**
     * Stop pending search task
     */
    @Override
    void clearPending() {
        // Calls both the task's own stopSearch and cancel(true); the old reference stays until the
        // next search replaces it.
        if (searchTask != null) {
            searchTask.stopSearch();
            searchTask.cancel(true);
        }
    }
}
