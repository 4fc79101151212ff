/*
 * Search screen for an FTP share, built on FtpFileBrowserFragment. It keeps one inflated view
 * across recreations, binds to the service, and once bound shows and configures the activity's
 * SearchView. A search runs a SearchTask over currentPath with a query and an optional
 * ExtensionFilter from a single-selection chip group. It is started by a submitted query, a chosen
 * recent suggestion or a chip change, and each of these first cancels the running task through
 * stopLoading. Submitted queries longer than two characters are stored as recent suggestions, and
 * onStop hides the SearchView again.
 */
package com.talridex.usbaudioplayershared;

import android.app.SearchManager;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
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

public class FtpFileSearchFragment extends FtpFileBrowserFragment {
    /**
     * Latest search started; replaced by every new search and cancelled by stopLoading.
     */
    private SearchTask currentSearchTask = null;
    private boolean viewCreated = false;

    /**
     * Stops the running search before the null check, so clearing the chip (filter null) cancels
     * the search without starting a new one. It hides the keyboard and reruns the SearchView's
     * current text with the new filter, but only when currentPath is set.
     */
    private void runSearch(ExtensionFilter filter) {
        stopLoading();

        if (filter == null)
            return;

        SearchView searchView = (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ResourceIds.resourceIdSearchView);
        if (searchView != null) {
            try {
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), 0);
                }
            } catch (Exception ex) {
                Logger.logError("Exception in tearing down keyboard");
            }
            // The query comes from the SearchView, so switching chips reruns the last typed text
            // with a different filter.
            String query = searchView.getQuery().toString();

            currentSearchTask = new SearchTask(filter);
            if (currentPath != null) {
                currentSearchTask.execute(currentPath, query);
            }
        }
    }

    @Override
    public boolean handleBack() {
        // Without a current path, false is returned so the caller handles back; otherwise the back
        // stack is popped and the press is consumed.
        if (currentPath == null)
            return false;

        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * Maps a chip id to an extension filter. Returns null when the chip views are not in
     * ftpBrowserView, when nothing is checked (-1), or when the id matches no chip.
     */
    ExtensionFilter filterForChip(int checkedId) {
        if (ftpBrowserView.findViewById(ResourceIds.resourceIdChipDsd) == null)
            return null;

        if (checkedId == -1)
            return null;

        // Each branch compares checkedId with a chip view's id. Extensions are lowercased, so
        // "Track.FLAC" passes the flac chip; the DSD chip is the only one that accepts three
        // extensions.
        if (checkedId == ftpBrowserView.findViewById(ResourceIds.resourceIdChipDsd).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String filename) {
                    String ext = AppUtils.getFileExtension(filename).toLowerCase();
                    return ext.contentEquals("dff") || ext.contentEquals("dsf") || ext.contentEquals("iso");
                }
            };
        else if (checkedId == ftpBrowserView.findViewById(ResourceIds.resourceIdChipFlac).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String filename) {
                    String ext = AppUtils.getFileExtension(filename).toLowerCase();
                    return ext.contentEquals("flac");
                }
            };
        else if (checkedId == ftpBrowserView.findViewById(ResourceIds.resourceIdChipWav).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String filename) {
                    String ext = AppUtils.getFileExtension(filename).toLowerCase();
                    return ext.contentEquals("wav");
                }
            };
        else if (checkedId == ftpBrowserView.findViewById(ResourceIds.resourceIdChipWavPack).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String filename) {
                    String ext = AppUtils.getFileExtension(filename).toLowerCase();
                    return ext.contentEquals("wv");
                }
            };
        else if (checkedId == ftpBrowserView.findViewById(ResourceIds.resourceIdChipMp3).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String filename) {
                    String ext = AppUtils.getFileExtension(filename).toLowerCase();
                    return ext.contentEquals("mp3");
                }
            };
        else if (checkedId == ftpBrowserView.findViewById(ResourceIds.resourceIdChipOgg).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String filename) {
                    String ext = AppUtils.getFileExtension(filename).toLowerCase();
                    return ext.contentEquals("ogg");
                }
            };
        else if (checkedId == ftpBrowserView.findViewById(ResourceIds.resourceIdChipOpus).getId())
            return new ExtensionFilter() {
                @Override
                public boolean accept(String filename) {
                    String ext = AppUtils.getFileExtension(filename).toLowerCase();
                    return ext.contentEquals("opus");
                }
            };

        return null;
    }

    /**
     * Makes the SearchView visible and expanded, fades it in over 500 ms, and attaches the
     * activity's searchable configuration when a SearchManager is available.
     */
    void setupSearchView() {
        final SearchView searchView =
           (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ResourceIds.resourceIdSearchView);

        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            searchView.setIconified(false);
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            searchView.setAnimation(anim);
            // Set the searchable configuration
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null)
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int i) {
                    // Returning true marks the selection as handled by this listener, so nothing
                    // further happens on mere selection.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int i) {
                    try {
                        CursorAdapter ca = searchView.getSuggestionsAdapter();
                        if (ca != null) {
                            Cursor cursor = ca.getCursor();
                            if (cursor != null) {
                                // The query is read from column index 2 of the suggestion cursor.
                                // Suggestions shorter than 3 characters start nothing, and
                                // suggestion searches ignore the selected chip (filter null).
                                cursor.moveToPosition(i);
                                if (cursor.getColumnCount() >= 2) {
                                    String query = cursor.getString(2);

                                    if (query != null && query.length() >= 3) {
                                        stopLoading();
                                        currentSearchTask = new SearchTask(null);
                                        currentSearchTask.execute(currentPath, query);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Progress.logE("onSuggestionClick FTP", ex);
                    }
                    // The click is always consumed, even when no search started or an exception
                    // was logged.
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The filter comes from the chip checked at submit time. Every submitted query
                    // is searched, but only queries longer than two characters are saved and clear
                    // focus; "ab" is searched but not saved.
                    stopLoading();

                    ChipGroup cg = ftpBrowserView.findViewById(ResourceIds.resourceIdChipGroup);
                    int chipId = cg.getCheckedChipId();
                    ExtensionFilter filter = filterForChip(chipId);

                    currentSearchTask = new SearchTask(filter);
                    currentSearchTask.execute(currentPath, query);
                    if (query != null && query.length() > 2) {
                        // DATABASE_MODE_QUERIES stores only the query line, which matches
                        // saveRecentQuery with a null second line.
                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(), AppConfig.listener.getSuggestionsAuthority(), SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                        suggestions.saveRecentQuery(query, null);
                        searchView.clearFocus();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Typing is consumed without searching, so a search starts only on submit.
                    return true;
                }
            });
        }
    }

    @Override
    public void onSearchButton() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment adds no options menu items.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view is detached from its previous parent first, because Android throws if a
        // view that still has a parent is added to another. The layout is inflated only the first
        // time.
        if (ftpBrowserView != null) {
            ViewGroup parent = (ViewGroup) ftpBrowserView.getParent();
            if (parent != null)
                parent.removeView(ftpBrowserView);
        } else {
            ftpBrowserView = inflater.inflate(LayoutIds2.layoutFtpSearch, container, false);
        }

        // The share index comes from the "selectedShareIndex" argument; onViewCreated also calls
        // bindToService.
        if (getArguments() != null) {
            shareIndex = getArguments().getInt("selectedShareIndex");
            bindToService();
        }

        return ftpBrowserView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // A failure in the base onViewCreated shows a dialog, but chip and service setup still
            // run.
            super.onViewCreated(view, savedInstanceState);
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated FTPFileBrowserSearchFragment", ex, true);
        }
        viewCreated = true;

        ChipGroup cg = view.findViewById(ResourceIds.resourceIdChipGroup);
        // Single selection allows at most one filter at a time; clearing it reports checkedId -1,
        // which maps to no filter.
        cg.setSingleSelection(true);
        cg.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                try {
                    // Chip changes are ignored when the chip views are not in ftpBrowserView.
                    if (ftpBrowserView != null && ftpBrowserView.findViewById(ResourceIds.resourceIdChipDsd) == null) {
                        return;
                    }

                    runSearch(filterForChip(checkedId));
                } catch (Exception ex) {
                    Progress.logE("onCheckedChanged", ex);
                }
            }
        });

        bindToService();
    }

    @Override
    protected void onServiceBound() {
        // The search view is set up only after the service is bound, with the path shown first.
        if (pathText != null)
            pathText.setText(currentPath);

        setupSearchView();
    }

    @Override
    public void onStop() {
        // The SearchView belongs to the activity, so it is hidden when this fragment stops.
        SearchView searchView = (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ResourceIds.resourceIdSearchView);
        if (searchView != null)
            searchView.setVisibility(View.GONE);
        super.onStop();
    }

    @Override
    void stopLoading() {
        // Only the task in currentSearchTask is cancelled. The reference is kept, so a later call
        // cancels the same task again.
        if (currentSearchTask != null) {
            currentSearchTask.cancel();
            currentSearchTask.cancel(true);
        }
    }
}
