/*
 * Runs file searches inside the directory or storage-access folder it was opened for, using the
 * activity's shared SearchView and a chip group of format filters. onCreateView reads the SAFMode,
 * CurrentDirectory and CurrentSAFDirectory arguments and sets either currentDirectory or a
 * currentItem. onServiceBound then shows the path, wires the SearchView and starts the postponed
 * enter transition. A submitted query, a chosen suggestion or a chip change each cancels the
 * running SearchTask and starts a new one with the folder path, or in storage-access mode the
 * item's mimeType field, plus the query. onStop hides the SearchView again.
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
import android.widget.CursorAdapter;
import android.widget.SearchView;

import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class FileBrowserSearchFragment extends FileBrowserFragment {

    /**
     * Most recently started task; every path that starts a search calls cancelSearch on it before
     * replacing it.
     */
    private SearchTask searchTask2 = null;

    @Override
    void cancelSearch() {
        // Calls both the no-argument cancel and cancel(true) on the task; the field is not cleared
        // afterwards, so a later call targets the same task.
        if (searchTask2 != null) {
            searchTask2.cancel();
            searchTask2.cancel(true);
        }
    }

    /**
     * Reruns the search with the given filter and the text currently in the activity's SearchView;
     * nothing starts if that view is absent. When both currentDirectory and currentItem are null,
     * the task is created but never executed.
     */
    private void startSearch(FileFilter filter) {
        cancelSearch();

        SearchView sv = ScreenSlidePagerActivity.m_activity.findViewById(ResourceIds.searchView);
        if (sv != null) {
            String filterQuery = sv.getQuery().toString();
            // The flag passed is true whenever currentItem is set.
            searchTask2 = new SearchTask(currentItem != null, filter);
            if (currentDirectory != null) {
                // Directory mode is checked first: its absolute path goes with the query, and
                // otherwise the item's mimeType field takes its place.
                String folderAndQuery[] = {currentDirectory.getAbsolutePath(), filterQuery};
                searchTask2.execute(folderAndQuery);
            } else if (currentItem != null)
                searchTask2.execute(new String[]{currentItem.mimeType, filterQuery});
        }
    }

    @Override
    public boolean tryUpOneLevel() {

        // Pops the back stack while a directory or item is set; when neither is set it returns
        // false and leaves the back stack untouched.
        if (currentDirectory != null || currentItem != null) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        } else
            return false;
    }


    /**
     * Maps a checked chip id to a FileFilter that compares the lower-cased extension. For example,
     * "Track.DSF" becomes "dsf" and passes the DSD chip's filter, which also accepts dff and iso.
     * Returns null when the chip views are not in the layout, for -1 (ChipGroup's value when no
     * chip is checked), or for an id that matches no chip.
     */
    FileFilter filterForChip(int id) {
        if (fileSearchView.findViewById(ResourceIds.dsdChip) == null)
            return null;

        if (id == -1)
            return null;

        if (id == fileSearchView.findViewById(ResourceIds.dsdChip).getId())
            return (new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String f = AppUtils.getFileExtension(file.getName()).toLowerCase();
                    return
                            (f.contentEquals("dff")) ||
                                    (f.contentEquals("dsf")) ||
                                    (f.contentEquals("iso"));
                }
            });

        if (id == fileSearchView.findViewById(ResourceIds.flacChip).getId())
            return (new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String f = AppUtils.getFileExtension(file.getName()).toLowerCase();
                    return (f.contentEquals("flac"));
                }
            });

        if (id == fileSearchView.findViewById(ResourceIds.wavChip).getId())
            return (new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String f = AppUtils.getFileExtension(file.getName()).toLowerCase();
                    return (f.contentEquals("wav"));
                }
            });

        if (id == fileSearchView.findViewById(ResourceIds.wavPackChip).getId())
            return (new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String f = AppUtils.getFileExtension(file.getName()).toLowerCase();
                    return (f.contentEquals("wv"));
                }
            });

        if (id == fileSearchView.findViewById(ResourceIds.mp3Chip).getId())
            return (new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String f = AppUtils.getFileExtension(file.getName()).toLowerCase();
                    return (f.contentEquals("mp3"));
                }
            });

        if (id == fileSearchView.findViewById(ResourceIds.oggChip).getId())
            return (new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String f = AppUtils.getFileExtension(file.getName()).toLowerCase();
                    return (f.contentEquals("ogg"));
                }
            });

        if (id == fileSearchView.findViewById(ResourceIds.opusChip).getId())
            return (new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String f = AppUtils.getFileExtension(file.getName()).toLowerCase();
                    return (f.contentEquals("opus"));
                }
            });

        return null;
    }

    /**
     * Shows the activity's SearchView expanded with a 500 ms fade-in, attaches the hosting
     * activity's searchable configuration and installs the suggestion and query listeners.
     */
    void setupSearchView() {

        final SearchView searchView = ScreenSlidePagerActivity.m_activity.findViewById(ResourceIds.searchView);
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            searchView.setIconified(false);
            final Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            searchView.setAnimation(animation);

            SearchManager searchManager =
                    (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                searchView.setSearchableInfo(
                        searchManager.getSearchableInfo(getActivity().getComponentName()));
            }
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true marks the event as handled, so highlighting a suggestion does
                    // not rewrite the query text.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    try {
                        CursorAdapter ca = searchView.getSuggestionsAdapter();
                        if (ca != null) {
                            Cursor cu = ca.getCursor();
                            if (cu != null) {
                                cu.moveToPosition(position);
                                if (cu.getColumnCount() >= 2) {
                                    // The string in column 2 of the selected row becomes the
                                    // query, and fewer than three characters start no search.
                                    String q = cu.getString(2);

                                    if (q != null && q.length() >= 3) {
                                        cancelSearch();

                                        // Suggestion searches pass a null filter, so the checked
                                        // chip is ignored here, unlike a typed submission.
                                        searchTask2 = new SearchTask(currentItem != null, null);
                                        if (currentDirectory != null) {
                                            String folderAndQuery[] = {currentDirectory.getAbsolutePath(), q};
                                            searchTask2.execute(folderAndQuery);
                                        } else if (currentItem != null)
                                            searchTask2.execute(new String[]{currentItem.mimeType, q});

                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading the cursor or starting the task is logged, and
                        // the click is still reported as handled.
                        Progress.logE("onSuggestionClick FileBrowser", e);
                    }
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String queryText) {
                    cancelSearch();

                    // The filter comes from whichever chip is checked at the moment of submission.
                    ChipGroup group = fileSearchView.findViewById(ResourceIds.filterChipGroup);
                    FileFilter ff = filterForChip(group.getCheckedChipId());

                    searchTask2 = new SearchTask(currentItem != null, ff);
                    if (currentDirectory != null) {
                        String folderAndQuery[] = {currentDirectory.getAbsolutePath(), queryText};
                        searchTask2.execute(folderAndQuery);
                    } else if (currentItem != null)
                        searchTask2.execute(new String[]{currentItem.mimeType, queryText});

                    // Remember the query for search suggestions
                    if (queryText != null && queryText.length() > 0) {
                        // Only non-empty queries are saved to recent suggestions, under the
                        // authority supplied by AppConfig.listener; focus is cleared only in this
                        // case.
                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(), AppConfig.listener.getSuggestionsAuthority(), 1);
                        suggestions.saveRecentQuery(queryText, null);

                        searchView.clearFocus();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone starts no search; only submission, suggestion clicks and chip
                    // changes do.
                    return true;
                }
            });

        }
    }


    /**
     * Root view kept across view recreations; onCreateView detaches it from its previous parent
     * before returning it again.
     */
    private View fileSearchView;

    @Override
    public void onSearchButton() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuse the view if it exists
        if (fileSearchView != null) {
            ViewGroup parent = (ViewGroup) fileSearchView.getParent();
            if (parent != null) {
                parent.removeView(fileSearchView);
            }
        } else {
            fileSearchView = inflater.inflate(R.layout.fragment_file_browser_search, container, false);
        }

        // Without arguments, neither currentDirectory nor currentItem is set and bindToService is
        // not called here.
        if (getArguments() != null) {
            Bundle args = getArguments();

            safMode = args.getBoolean("SAFMode");
            String currentDir = args.getString("CurrentDirectory", "");
            String currentSAFDir = args.getString("CurrentSAFDirectory", "");

            if (!safMode) {
                if (currentDir != null && currentDir.length() > 0)
                    currentDirectory = new File(currentDir);

            } else {
                // In storage-access mode, currentItem is built from the CurrentSAFDirectory string
                // and marked isPlaying; an empty string leaves it unset.
                if (currentSAFDir != null && currentSAFDir.length() > 0) {
                    Logger.logVerbose("currentSAFDir = " + currentSAFDir);
                    currentItem =
                            new TrackItem("", "", new Date(), true, currentSAFDir, null, 0L);
                    currentItem.isPlaying = true;
                }
            }
            bindToService();
        }
        return fileSearchView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

    }


    @Override
    public void onStop() {
        // The SearchView belongs to the activity, so it is hidden here to keep it from showing
        // once this fragment stops.
        SearchView searchView = ScreenSlidePagerActivity.m_activity.findViewById(ResourceIds.searchView);
        if (searchView != null)
            searchView.setVisibility(View.GONE);

        super.onStop();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A failure in the parent's onViewCreated is shown in a dialog instead of propagating, so
        // the chip listener below is still installed.
        try {
            super.onViewCreated(view, savedInstanceState);
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated FileBrowserSearchFragment", e, true);
        }
        bindOnResume = true;

        ChipGroup group = view.findViewById(ResourceIds.filterChipGroup);
        // Single selection allows at most one format filter; clearing the selection reports -1,
        // which filterForChip turns into a null filter.
        group.setSingleSelection(true);
        group.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup chipGroup, int i) {
                try {
                    // Ignores events when the chip views are missing from the fragment's layout.
                    if (fileSearchView != null && fileSearchView.findViewById(ResourceIds.dsdChip) == null)
                        return;

                    startSearch(filterForChip(i));
                } catch (Exception e) {
                    Progress.logE("onCheckedChanged", e);
                }
            }
        });

        // Paired with startPostponedEnterTransition in onServiceBound.
        postponeEnterTransition();
        bindToService();
    }

    @Override
    protected void onServiceBound() {
        // The path label is filled only in directory mode, where currentDirectory must be non-null
        // because getAbsolutePath is called on it.
        if (pathTextView != null && !safMode)
            pathTextView.setText(currentDirectory.getAbsolutePath());

        setupSearchView();
        startPostponedEnterTransition();
    }
}
