/*
 * Provides a search page over a WebDAV location, built on the browser fragment it extends.
 * onCreateView reads the connection settings from the fragment arguments, builds davClient with
 * digest or basic credentials and binds to the service. Once the service is bound, the
 * activity-wide SearchView is shown and wired up. Submitting a query, clicking a suggestion or
 * changing the checked chip each cancel the running search and start a new WebDavSearchTask with
 * currentPath and the query text. The checked chip can add an extension filter. onStop hides the
 * SearchView again.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.chip.ChipGroup;

public class WebDavSearchFragment extends WebDavBrowserFragment {
    /**
     * The search in flight; each new search first goes through cancelTasks before this field is
     * replaced.
     */
    private WebDavSearchTask searchTask = null;
    private boolean searchMode = false;

    /**
     * Starts a chip-triggered search using the text already in the SearchView. The old task is
     * cancelled before the null check, so clearing the chip selection stops the current search
     * without starting another.
     */
    private void runSearch(ExtensionFilter extensionFilter) {
        cancelTasks();

        if (extensionFilter == null)
            return;

        SearchView searchView = (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.searchView);
        if (searchView != null) {
            try {
                // Hides the soft keyboard before searching; any failure here is only logged, so
                // the search still starts.
                if (this.getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), 0);
                    }
                }
            } catch (Exception ex) {
                Logger.logError("Exception in tearing down keyboard");
            }

            String query = searchView.getQuery().toString();

            searchTask = new WebDavSearchTask(extensionFilter);
            // Without a current path, the new task is created but never executed.
            if (currentPath != null)
                searchTask.execute(currentPath, query);
        }
    }

    @Override
    public boolean onBackPressed() {
        // With no current path, the back press is left to the caller. Otherwise the top back-stack
        // entry is popped and the press counts as handled.
        if (currentPath == null)
            return false;

        this.getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * Maps a checked chip id to a filter that compares the lowercased file extension, so an
     * extension of "FLAC" becomes "flac" and passes the flac chip's filter. It returns null when
     * the layout has no DSD chip, when no chip is checked (-1), or when the id matches no chip.
     * Each branch looks its chip up again in webDavBrowserView.
     */
    ExtensionFilter filterForChip(int selectedId) {
        // A layout without the DSD chip is treated as having no chips at all.
        if (webDavBrowserView.findViewById(ViewIds.chipDsd) == null)
            return null;
        // Handle your chip selection here

        if (selectedId == -1)
            return null;

        // The DSD chip accepts three extensions: dff, dsf and iso.
        if (selectedId == webDavBrowserView.findViewById(ViewIds.chipDsd).getId()) {
            return new ExtensionFilter() {
                @Override
                public boolean accept(String currentPath) {
                    String extension = AppUtils.getFileExtension(currentPath).toLowerCase();
                    if (extension.contentEquals("dff") || extension.contentEquals("dsf") || extension.contentEquals("iso")) {
                        return true;
                    }
                    return false;
                }
            };
        }
        else if (selectedId == webDavBrowserView.findViewById(ViewIds.chipFlac).getId()) {
            return new ExtensionFilter() {
                @Override
                public boolean accept(String currentPath) {
                    String extension = AppUtils.getFileExtension(currentPath).toLowerCase();
                    if (extension.contentEquals("flac")) {
                        return true;
                    }
                    return false;
                }
            };
        }
        else if (selectedId == webDavBrowserView.findViewById(ViewIds.chipWav).getId()) {
            return new ExtensionFilter() {
                @Override
                public boolean accept(String currentPath) {
                    String extension = AppUtils.getFileExtension(currentPath).toLowerCase();
                    if (extension.contentEquals("wav")) {
                        return true;
                    }
                    return false;
                }
            };
        }
        else if (selectedId == webDavBrowserView.findViewById(ViewIds.chipWavPack).getId()) {
            return new ExtensionFilter() {
                @Override
                public boolean accept(String currentPath) {
                    String extension = AppUtils.getFileExtension(currentPath).toLowerCase();
                    if (extension.contentEquals("wv")) {
                        return true;
                    }
                    return false;
                }
            };
        }
        else if (selectedId == webDavBrowserView.findViewById(ViewIds.chipMp3).getId()) {
            return new ExtensionFilter() {
                @Override
                public boolean accept(String currentPath) {
                    String extension = AppUtils.getFileExtension(currentPath).toLowerCase();
                    if (extension.contentEquals("mp3")) {
                        return true;
                    }
                    return false;
                }
            };
        }
        else if (selectedId == webDavBrowserView.findViewById(ViewIds.chipOgg).getId()) {
            return new ExtensionFilter() {
                @Override
                public boolean accept(String currentPath) {
                    String extension = AppUtils.getFileExtension(currentPath).toLowerCase();
                    if (extension.contentEquals("ogg")) {
                        return true;
                    }
                    return false;
                }
            };
        }
        else if (selectedId == webDavBrowserView.findViewById(ViewIds.chipOpus).getId()) {
            return new ExtensionFilter() {
                @Override
                public boolean accept(String currentPath) {
                    String extension = AppUtils.getFileExtension(currentPath).toLowerCase();
                    if (extension.contentEquals("opus")) {
                        return true;
                    }
                    return false;
                }
            };
        }

        return null;
    }

    /**
     * Makes the activity's SearchView visible and expanded, and fades it in over 500 ms. It
     * attaches the activity's searchable configuration so recent-query suggestions can appear. It
     * then installs listeners that start searches from clicked suggestions and submitted queries.
     */
    void setupSearchView() {
        final SearchView searchView = (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.searchView);
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            searchView.setIconified(false);
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            searchView.setAnimation(anim);

            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) this.getActivity().getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null)
                searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));

            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int i) {
                    // Returning true marks the highlight event as handled, so SearchView skips its
                    // default rewriting of the query text.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int spos) {
                    try {
                        CursorAdapter ca = searchView.getSuggestionsAdapter();
                        if (ca != null) {
                            Cursor cursor = ca.getCursor();
                            if (cursor != null) {
                                cursor.moveToPosition(spos);
                                if (cursor.getColumnCount() >= 2) {
                                    String item = cursor.getString(2);
                                    if (item != null) {
                                        if (item.length() >= 3) {
                                            cancelTasks();

                                            searchTask = new WebDavSearchTask(null);
                                            String[] params = new String[]{currentPath, item};
                                            searchTask.execute(params);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Progress.logE("onSuggestionClick WebDAV", ex);
                    }


                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Every submit starts a new search, filtered by whichever chip is checked or
                    // unfiltered when none is. Only queries longer than two characters are saved
                    // as recent suggestions and clear focus: "ab" is searched but not remembered,
                    // while "abc" is both searched and remembered.
                    cancelTasks();

                    ChipGroup chipGroup = webDavBrowserView.findViewById(ViewIds.chipGroup);
                    int selectedId = chipGroup.getCheckedChipId();
                    ExtensionFilter extensionFilter = filterForChip(selectedId);

                    searchTask = new WebDavSearchTask(extensionFilter);
                    String[] params = new String[]{currentPath, s};
                    searchTask.execute(params);
                    if (s != null && s.length() > 2) {
                        // Recent queries are stored under the suggestions authority supplied by
                        // AppConfig.listener.
                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
                                AppConfig.listener.getSuggestionsAuthority(), 1);
                        suggestions.saveRecentQuery(s, null);
                        searchView.clearFocus();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Typing alone never starts a search; only a submit, a suggestion click or a
                    // chip change does.
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This page adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    /**
     * webDavBrowserView is reused across view recreation. It must be detached from its old parent first,
     * because a View with a parent cannot be added again. The arguments are read again on every
     * call.
     */
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (webDavBrowserView != null) {
            ViewGroup parent = (ViewGroup) webDavBrowserView.getParent();
            if (parent != null)
                parent.removeView(webDavBrowserView);
        } else {
            webDavBrowserView = inflater.inflate(LayoutIds.layoutSearch, container, false);
        }

        // Without arguments, no WebDAV client is built and the service is not bound from this
        // method.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            address = bundle.getString("address");
            username = bundle.getString("username");
            password = bundle.getString("password");
            lastUsedShare = bundle.getInt("lastusednetworkshare");
            digest = bundle.getBoolean("digest");
            // In digest mode, Sardine gets an OkHttp client that createClient builds from the
            // credentials. Otherwise Sardine's default client is used, with the credentials set on
            // it.
            if (digest)
                davClient = new com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine(createClient(username, password));
            else {
                davClient = new com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine();
                davClient.setCredentials(username, password);
            }

            bindToService();
        }


        return webDavBrowserView;
    }

    @Override
    public void onSearchButton() {

    }

    @Override
    public void onStop() {
        // The SearchView belongs to the activity rather than this fragment's layout, so it is
        // hidden here or it would stay visible after the fragment stops.
        SearchView searchView = (SearchView) ScreenSlidePagerActivity.m_activity.findViewById(ViewIds.searchView);

        if (searchView != null) {
            searchView.setVisibility(View.GONE);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            // A failure in the base setup is shown in a dialog instead of propagating, so the chip
            // listener below is still installed.
            super.onViewCreated(view, savedInstanceState);
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated WebDAVFileBrowserSearchFragment", ex, true);
        }

        searchMode = true;

        ChipGroup chipGroup = view.findViewById(ViewIds.chipGroup);
        // Single selection lets at most one extension filter apply at a time. Unchecking gives id
        // -1, which filterForChip turns into null, so runSearch cancels the current search and
        // starts none.
        chipGroup.setSingleSelection(true);
        chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(@NonNull ChipGroup chipGroup, int selectedId) {
                try {
                    // Layouts without chips are ignored. A null webDavBrowserView does not return early.
                    if (webDavBrowserView != null && webDavBrowserView.findViewById(ViewIds.chipDsd) == null)
                        return;

                    ExtensionFilter extensionFilter = filterForChip(selectedId);
                    runSearch(extensionFilter);
                } catch (Exception ex) {
                    Progress.logE("onCheckedChanged", ex);
                }
            }
        });


        bindToService();
    }

    @Override
    protected void onServiceBound() {
        if (pathView != null)
            pathView.setText(currentPath);

        setupSearchView();
    }

    @Override
    void cancelTasks() {
        if (searchTask != null) {
            searchTask.cancel();
            searchTask.cancel(true);
        }

    }
}
