/*
 * Searches the Samba tree under the current directory, optionally restricted by file extension
 * through a single-select chip group. A submitted query, a clicked recent suggestion or a chip
 * change each cancel the running search. Each then starts an inherited SearchTask with the
 * directory's canonical path and the query; submissions use the checked chip's filter, suggestions
 * use none. The search box belongs to the activity, so this fragment shows and wires it once the
 * service is bound and hides it in onStop. The enter transition is postponed in onViewCreated and
 * started in onServiceBound, after the path and search box are set up.
 */
package com.talridex.usbaudioplayershared;

import android.app.SearchManager;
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
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;

import java.net.MalformedURLException;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class SambaFileBrowserSearchFragment extends SambaFileBrowserFragment {
    /**
     * Holds the most recently created search so cancelTasks can stop it before the next one
     * replaces it.
     */
    private SambaFileBrowserFragment.SearchTask searchTask = null;
    private boolean viewCreated = false;

    private void performSearch(SmbFileFilter smbFileFilter) {
        // Cancelling comes before the null check, so unchecking a chip stops a running search
        // without starting another.
        cancelTasks();
        if (smbFileFilter == null) {
            return;
        }
        final SearchView searchView = (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.searchView);
        if (searchView != null) {
            try {
                if (getActivity() != null) {
                    // The keyboard is hidden before searching; a failure here only logs and the
                    // search still starts.
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService("input_method");
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), 0);
                    }
                }
            } catch (Exception unused) {
                Logger.logError("Exception in tearing down keyboard");
            }
            // A chip change searches with whatever text is already in the box.
            String obj = searchView.getQuery().toString();
            searchTask = new SearchTask(smbFileFilter);
            SmbFile smbFile = currentFile;
            // currentFile is a static field of the parent class, shared by every browser fragment;
            // without it no search runs, though searchTask is still replaced.
            if (smbFile != null) {
                searchTask.execute(smbFile.getCanonicalPath(), obj);
            }
        }
    }

    @Override
    public boolean handleBack() {
        // Returning false when no directory is set leaves back handling to the caller; otherwise
        // this screen is popped off the back stack.
        if (currentFile == null) {
            return false;
        }
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    SmbFileFilter filterForChip(int checkedId) {
        View view = this.rootView;
        int dsdChipId = ViewIds.dsdChip;
        // No filter is made when the layout lacks the DSD chip or when the id is -1, ChipGroup's
        // value for no checked chip.
        if (view.findViewById(dsdChipId) == null) {
            return null;
        }
        if (checkedId == -1) {
            return null;
        }
        // Each chip maps to a filter on the lower-cased extension, so Track.FLAC passes the FLAC
        // filter, and the DSD chip accepts three extensions; an id matching no chip gives null,
        // the same as no chip.
        if (checkedId == this.rootView.findViewById(dsdChipId).getId()) {
            return new SmbFileFilter() {
                @Override
                public boolean accept(SmbFile file) {
                    String extension = AppUtils.getFileExtension(file.getName()).toLowerCase();
                    return extension.contentEquals("dff") || extension.contentEquals("dsf") || extension.contentEquals("iso");
                }
            };
        }
        if (checkedId == this.rootView.findViewById(ViewIds.flacChip).getId()) {
            return new SmbFileFilter() {
                @Override
                public boolean accept(SmbFile file) {
                    return AppUtils.getFileExtension(file.getName()).toLowerCase().contentEquals("flac");
                }
            };
        }
        if (checkedId == this.rootView.findViewById(ViewIds.wavChip).getId()) {
            return new SmbFileFilter() {
                @Override
                public boolean accept(SmbFile file) {
                    return AppUtils.getFileExtension(file.getName()).toLowerCase().contentEquals("wav");
                }
            };
        }
        if (checkedId == this.rootView.findViewById(ViewIds.wvChip).getId()) {
            return new SmbFileFilter() {
                @Override
                public boolean accept(SmbFile file) {
                    return AppUtils.getFileExtension(file.getName()).toLowerCase().contentEquals("wv");
                }
            };
        }
        if (checkedId == this.rootView.findViewById(ViewIds.mp3Chip).getId()) {
            return new SmbFileFilter() {
                @Override
                public boolean accept(SmbFile file) {
                    return AppUtils.getFileExtension(file.getName()).toLowerCase().contentEquals("mp3");
                }
            };
        }
        if (checkedId == this.rootView.findViewById(ViewIds.oggChip).getId()) {
            return new SmbFileFilter() {
                @Override
                public boolean accept(SmbFile file) {
                    return AppUtils.getFileExtension(file.getName()).toLowerCase().contentEquals("ogg");
                }
            };
        }
        if (checkedId == this.rootView.findViewById(ViewIds.opusChip).getId()) {
            return new SmbFileFilter() {
                @Override
                public boolean accept(SmbFile file) {
                    return AppUtils.getFileExtension(file.getName()).toLowerCase().contentEquals("opus");
                }
            };
        }
        return null;
    }

    void setupSearchView() {
        final SearchView searchView = (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.searchView);
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            // setIconified(false) opens the box expanded, and the 500 ms alpha animation fades it
            // in from transparent.
            searchView.setIconified(false);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(500L);
            searchView.setAnimation(alphaAnimation);
            SearchManager searchManager = (SearchManager) getActivity().getSystemService("search");
            if (searchManager != null) {
                // The searchable info of the hosting activity lets the box show the suggestions
                // configured for it.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int i) {
                    // Returning true keeps SearchView from rewriting the query text when a
                    // suggestion is only highlighted.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int i) {
                    try {
                        CursorAdapter suggestionsAdapter = searchView.getSuggestionsAdapter();
                        if (suggestionsAdapter != null) {
                            Cursor cursor = suggestionsAdapter.getCursor();
                            if (cursor != null) {
                                // The suggestion text comes from column 2 of the cursor row and
                                // must have at least 3 characters, the same length the submit path
                                // needs before saving a query.
                                cursor.moveToPosition(i);
                                if (cursor.getColumnCount() >= 2) {
                                    String string = cursor.getString(2);
                                    if (string != null && string.length() >= 3) {
                                        SambaFileBrowserSearchFragment.this.cancelTasks();
                                        SambaFileBrowserSearchFragment sambaFileBrowserSearchFragment = SambaFileBrowserSearchFragment.this;
                                        // Suggestion searches pass a null filter, so the checked
                                        // chip is not applied.
                                        sambaFileBrowserSearchFragment.searchTask = sambaFileBrowserSearchFragment.new SearchTask(null);
                                        SambaFileBrowserSearchFragment.this.searchTask.execute(SambaFileBrowserFragment.currentFile.getCanonicalPath(), string);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Progress.logE("onSuggestionClick Samba", e);
                    }
                    // Returning true stops SearchView from launching its default search intent for
                    // the suggestion.
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String str) {
                    // No search runs while typing; only a submit starts one.
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String str) {
                    SambaFileBrowserSearchFragment.this.cancelTasks();
                    // The checked chip is read at submit time, so the filter matches the chips as
                    // they are then.
                    SambaFileBrowserSearchFragment.this.searchTask = SambaFileBrowserSearchFragment.this.new SearchTask(SambaFileBrowserSearchFragment.this.filterForChip(((ChipGroup) SambaFileBrowserSearchFragment.this.rootView.findViewById(ViewIds.chipGroup)).getCheckedChipId()));
                    if (SambaFileBrowserFragment.currentFile != null) {
                        SambaFileBrowserSearchFragment.this.searchTask.execute(SambaFileBrowserFragment.currentFile.getCanonicalPath(), str);
                    }
                    // Queries of 3 or more characters are saved as recent suggestions and the box
                    // loses focus; shorter ones still search but keep focus.
                    if (str != null && str.length() > 2) {
                        new SearchRecentSuggestions(SambaFileBrowserSearchFragment.this.getContext(), AppConfig.listener.getSuggestionsAuthority(), 1).saveRecentQuery(str, null);
                        searchView.clearFocus();
                    }
                    // Returning true tells SearchView the submit was handled, so no search intent
                    // is sent.
                    return true;
                }
            });
        }
    }

    @Override
    public void onSearchButton() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = this.rootView;
        // The inflated rootView is kept across view recreation and detached from its old parent
        // first, since a View can have only one parent.
        if (view != null) {
            ViewGroup viewGroup2 = (ViewGroup) view.getParent();
            if (viewGroup2 != null) {
                viewGroup2.removeView(this.rootView);
            }
        } else {
            this.rootView = layoutInflater.inflate(LayoutIds.sambaFileBrowserSearch, viewGroup, false);
        }
        if (getArguments() != null) {
            // CurrentDirectory becomes the static currentFile using the parent's auth; a malformed
            // URL only prints the trace and keeps the previous directory.
            String string = getArguments().getString("CurrentDirectory", "");
            if (string != null && string.length() > 0) {
                try {
                    currentFile = new SmbFile(string, auth);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            bindToService();
        }
        return this.rootView;
    }

    @Override
    public void onStop() {
        SearchView searchView = (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.searchView);
        if (searchView != null) {
            // The search box is shared through the activity, so it is hidden when this fragment
            // stops.
            searchView.setVisibility(View.GONE);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        try {
            // Errors from the parent's setup are shown in a dialog, and the chip wiring below
            // still runs.
            super.onViewCreated(view, bundle);
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated SambaFileBrowserSearchFragment", e, true);
        }
        this.viewCreated = true;
        ChipGroup chipGroup = (ChipGroup) view.findViewById(ViewIds.chipGroup);
        // Single selection means at most one chip id reaches filterForChip.
        chipGroup.setSingleSelection(true);
        chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup chipGroup2, int i) {
                try {
                    // Chip changes are ignored when the layout lacks the DSD chip.
                    if (SambaFileBrowserSearchFragment.this.rootView != null && SambaFileBrowserSearchFragment.this.rootView.findViewById(ViewIds.dsdChip) == null) {
                        return;
                    }
                    SambaFileBrowserSearchFragment sambaFileBrowserSearchFragment = SambaFileBrowserSearchFragment.this;
                    sambaFileBrowserSearchFragment.performSearch(sambaFileBrowserSearchFragment.filterForChip(i));
                } catch (Exception e2) {
                    Progress.logE("onCheckedChanged", e2);
                }
            }
        });
        // The transition waits until onServiceBound starts it, after the path and search box are
        // ready.
        postponeEnterTransition();
        bindToService();
    }

    @Override
    protected void onServiceBound() {
        TextView textView = this.pathView;
        if (textView != null) {
            // pathView and the search box are set up here after binding, not in onViewCreated.
            textView.setText(currentFile.getCanonicalPath());
        }
        setupSearchView();
        startPostponedEnterTransition();
    }

    @Override
    void cancelTasks() {
        SambaFileBrowserFragment.SearchTask searchTask = this.searchTask;
        if (searchTask != null) {
            // Both the task's own cancel() and AsyncTask.cancel(true) are called; the latter also
            // interrupts the worker thread if it is running.
            searchTask.cancel();
            this.searchTask.cancel(true);
        }
    }
}
