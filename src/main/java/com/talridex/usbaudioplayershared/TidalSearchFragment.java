/*
 * Search screen that shows four result sections (tracks, albums, artists and playlists) from
 * tidalDatabase. onServiceBound gets the database from the service and builds each section with a
 * provider for the current searchQuery. onLoginStateChanged sets up the search view and binds the
 * sections to children 0 to 3 of the sections layout. Typed, submitted or suggested text reaches
 * search, which records searchQuery and starts four independent fetches; a callback whose query is
 * no longer current drops its result. onPause saves scroll positions and hides the keyboard, and
 * onResume sets the action-bar title.
 */
package com.talridex.usbaudioplayershared;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;
import java.util.Locale;

public class TidalSearchFragment extends TidalBaseFragment {
    /**
     * Query of the latest search that got as far as issuing fetches; it is assigned only after all
     * four requests are started.
     */
    String lastQuery = "";
    /**
     * Becomes true on the first call to search, so onLoginStateChanged(true) is forced only once
     * from there.
     */
    boolean searchStarted = false;
    TidalTracksSection trackResults = null;
    AlbumListSection albumResults = null;
    ArtistPreview artistResults = null;
    PlaylistPreview playlistResults = null;
    /**
     * The current query that result callbacks compare against. It starts empty, so the providers
     * built in onServiceBound use the empty query until a search replaces them.
     */
    private String searchQuery = "";

    /**
     * Only sets the label and layoutId fields for the base fragment; sections are not built until
     * onServiceBound.
     */
    public TidalSearchFragment() {
        label = "TidalSearchFragment";
        layoutId = LayoutIds2.tidalSearchLayout;
    }


    /**
     * The first call forces the logged-in view setup before anything else. searchStarted is set
     * even when the database is still null, and in that case the method returns with searchQuery
     * unchanged and no fetch started.
     */
    private void search(final String query) {
        if (!searchStarted) {
            onLoginStateChanged(true);
            searchStarted = true;
        }

        if (tidalDatabase == null)
            return;

        // Set before any request is issued, so every callback, even a synchronous one, sees this
        // query as current. A newer query overwrites it and turns callbacks still in flight for
        // older ones into no-ops.
        searchQuery = query;

        // The four fetches are independent. Each callback still for the current query replaces
        // its section's items and installs a provider for the same query, so later loads continue
        // that query. The sections are created in onServiceBound, and the callbacks assume it has
        // already run.
        tidalDatabase.searchTracks(query, new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> result) {
                // Example: typing "bea" and then "beat" issues two searches; if the "bea" tracks
                // arrive after searchQuery became "beat", they are dropped here and the section
                // keeps or awaits the "beat" results.
                if (!query.equals(searchQuery))
                    return;
                trackResults.updateTracks(result);
                // Replacing the loader ties later page loads of this section to the same query and
                // thumbnail size as the results just shown.
                trackResults.loader = tidalDatabase.trackSearchProvider(query, thumbSize);
            }
        }, 5, 0, TrackListAdapter.getTrackImageWidth(getActivity()), false);

        // Albums use the activity's computed grid column width for their images, while tracks use
        // the track list image width.
        tidalDatabase.searchAlbums(query, new ResultCallback<ESDAlbum>() {
            @Override
            public void onResult(ArrayList<ESDAlbum> result) {
                if (!query.equals(searchQuery))
                    return;
                albumResults.updateAdapter(result);
                albumResults.albumSource = tidalDatabase.albumSearchProvider(query, thumbSize);
            }
        }, AlbumBrowserFragment.calcColumnWidth(getActivity()), 15, 0);

        tidalDatabase.searchArtists(query, new ResultCallback<ESDArtist>() {
            @Override
            public void onResult(ArrayList<ESDArtist> result) {
                if (!query.equals(searchQuery))
                    return;
                artistResults.updateArtists(result);
                // The artist provider takes only the query, unlike the other three, which also
                // take thumbSize.
                artistResults.artistLoader = tidalDatabase.artistSearchProvider(query);
            }
        }, 15, 0, false);

        tidalDatabase.searchPlayLists(query, new ResultCallback<ESDPlayList>() {
            @Override
            public void onResult(ArrayList<ESDPlayList> result) {
                if (!query.equals(searchQuery))
                    return;
                playlistResults.updatePlaylists(result);
                playlistResults.playlistLoader = tidalDatabase.playlistSearchProvider(query, thumbSize);
            }
        }, 15, 0, thumbSize);

        // Not reached when tidalDatabase is null, so lastQuery only records queries that were
        // actually sent.
        lastQuery = query;
    }

    /**
     * Finds the SearchView in rootView, forces black text and hint on its inner field, and shows
     * it expanded with focus. It attaches the activity's searchable configuration only when a
     * SearchManager is available. Then it installs the suggestion and query listeners that feed
     * search.
     */
    public void setupSearchView() {
        final SearchView searchView = (SearchView) rootView.findViewById(ResourceIds.searchView);
        // Reaches the EditText inside the SearchView through the appcompat id of its text field,
        // since SearchView has no direct setter for these colors.
        final EditText queryText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        queryText.setHintTextColor(Color.BLACK);
        queryText.setTextColor(Color.BLACK);

        // Keeps the field open instead of collapsing it to an icon, and onActionViewExpanded opens
        // it immediately.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocusFromTouch();
        searchView.onActionViewExpanded();
        final SearchManager manager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (manager != null) {
            final SearchableInfo info = manager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                // Returning true consumes the selection, so moving through suggestions does not
                // rewrite the query text.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                try {
                    // The clicked row is read from the cursor behind the suggestions adapter; with
                    // no adapter or cursor the click is consumed and nothing happens.
                    final androidx.cursoradapter.widget.CursorAdapter adapter = searchView.getSuggestionsAdapter();
                    Cursor cursor = null;
                    if (adapter != null)
                        cursor = adapter.getCursor();
                    if (cursor != null) {
                        cursor.moveToPosition(i);
                        if (cursor.getColumnCount() >= 2) {
                            // Column 2 of the suggestion row supplies the query text. It is
                            // searched only with at least three characters, and a suggested query
                            // is not saved again as a recent query.
                            final String s2 = cursor.getString(2);

                            if (s2 != null && s2.length() >= 3) {
                                search(s2);
                            }
                        }
                    }
                } catch (final Exception e) {
                    // Any failure while reading the cursor is logged, and the click is still
                    // consumed by the return below.
                    Progress.logE("onSuggestionClick TIDAL", e);
                }
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // The minimum length is 1 for a zh or ja locale, or when the first code point is above
            // 256, and 3 otherwise. A failed locale lookup keeps 3. Example: "ab" in an English
            // locale returns false with no search, while a single CJK character passes. A long
            // enough query runs search and returns true; with no activity it returns false.
            private boolean isValidQuery(String query) {
                // Chinese, Japanese and non-Latin input may be searched from a single character
                int minQueryLength = 3;
                try {
                    Resources res = getResources();
                    Configuration conf = res.getConfiguration();
                    Locale loc = conf.locale;
                    String language = loc.getLanguage();
                    if (loc.getLanguage().startsWith("zh") || loc.getLanguage().startsWith("ja")) minQueryLength = 1;
                    else {
                        if (query.length() > 0 && query.codePointAt(0) > 256) minQueryLength = 1;
                    }
                } catch (Exception ex) {
                }
                try {
                    if (query.length() >= minQueryLength) {
                        if (getActivity() == null)
                            return false;

                        search(query);
                        return true;
                    }
                    return false;
                } catch (Exception ex) {
                    // An exception thrown by search shows a dialog, and the query still counts as
                    // handled.
                    ErrorReporter.showExceptionDialog(getActivity(), "in TIDAL onQueryTextSubmit", ex, true);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String queryString) {
                // Uses the same length rule as isValidQuery, so each keystroke that reaches the
                // threshold starts a search. Example: typing "b", "be" and "bea" searches only on
                // the third key in an English locale. It always returns true, consuming the
                // change.
                int minQueryLength = 3;
                try {
                    Resources res = getResources();
                    Configuration conf = res.getConfiguration();
                    Locale loc = conf.locale;
                    String language = loc.getLanguage();
                    if (loc.getLanguage().startsWith("zh") || loc.getLanguage().startsWith("ja")) minQueryLength = 1;
                    else {
                        if (queryString.length() > 0 && queryString.codePointAt(0) > 256) minQueryLength = 1;
                    }
                } catch (Exception ex) {
                }
                if (queryString.length() >= minQueryLength) {
                    isValidQuery(queryString);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(final String query) {
                // called when the searchView keyboard Done button is pressed
                final boolean validQuery = isValidQuery(query);
                if (validQuery) {
                    if (query != null) {
                        // Only queries longer than 2 characters are saved and close the keyboard.
                        // A one-character CJK query is searched but neither saved nor unfocused.
                        if (query.length() > 2) {
                            final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                                    getContext(),
                                    AppConfig.listener.getSuggestionsAuthority(),
                                    1);
                            suggestions.saveRecentQuery(query, null);

                            // clear focus, to hide keyboard
                            searchView.clearFocus();
                        }
                    }
                }
                // Returning false for an invalid query leaves the submit to the SearchView's
                // default handling.
                return validQuery;
            }
        });
    }

    @Override
    public void onPause() {
        // Only the album, artist and playlist sections save scroll positions. If the sections are
        // still null because onServiceBound has not run, the exception is logged by the outer
        // catch and super.onPause still runs.
        try {
            albumResults.saveScrollPosition();
            artistResults.saveScrollPosition();
            playlistResults.saveScrollPosition();

            // Kept in its own try so that a keyboard failure does not skip anything else, and is
            // logged separately.
            try {
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && getView() != null)
                        imm.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);
                }
            } catch (Exception ex) {
                Logger.logError("Exception in tearing down keyboard");
            }
        } catch (Exception e) {
            Progress.logE("onPause TidalSearchFragment", e);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The base class resumes first. The title is then set only when the activity is attached
        // and has a support action bar.
        super.onResume();
        try {
            if (getActivity() != null) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    String title = getString(StringResources.tidalSearchTitle);

                    actionBar.setTitle(title);
                }
            }
        } catch (Exception e) {
            Progress.logE("onResume TidalSearchFragment", e);
        }
    }

    /**
     * Must run before any search result arrives or onLoginStateChanged runs, because both use the
     * four section fields without null checks. The sections start with providers for the current
     * searchQuery. super.onServiceBound is called only after all four exist, and a failure shows
     * an error dialog instead of continuing.
     */
    @Override
    protected void onServiceBound() {
        try {
            tidalDatabase = service.getTidalDatabase();

            trackResults = new TidalTracksSection(getString(StringResources.tracksTitle), tidalDatabase.trackSearchProvider(searchQuery, thumbSize), tidalDatabase, service, "TidalSearchTracks", this, false, tidalDatabase.getBatchSize());
            albumResults = new AlbumListSection(getString(StringResources.albumsTitle), tidalDatabase.albumSearchProvider(searchQuery, thumbSize), tidalDatabase, service, "TidalSearchAlbums", thumbSize, loginChecked, this, false, 0);
            artistResults = new ArtistPreview(getString(StringResources.artistsTitle), tidalDatabase.artistSearchProvider(searchQuery), tidalDatabase, service, "TidalSearchArtists", thumbSize, loginChecked, this, false, false, 0);
            playlistResults = new PlaylistPreview(getString(StringResources.playlistsTitle), tidalDatabase.playlistSearchProvider(searchQuery, thumbSize), tidalDatabase, service, "TidalSearchPlaylists", thumbSize, loginChecked, false, this, false);

            super.onServiceBound();
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "onServiceConnected TidalSearchFragment", e, true);
        }
    }

    @Override
    protected void onLoginStateChanged(boolean isLoggedIn) {
        // If the sections layout is missing, neither the search view nor any section is set up.
        final LinearLayout ly = (LinearLayout) rootView.findViewById(ResourceIds.searchSectionsLayout);
        if (ly != null) {
            // The search view is set up again on every login-state change.
            setupSearchView();

            // Children are bound by index in the order tracks, albums, artists, playlists, so the
            // layout's child order must match. A missing child is skipped.
            final View tracksSection = ly.getChildAt(0);
            if (tracksSection != null) {
                trackResults.setupView(tracksSection, isLoggedIn);
                TextView header = (TextView) tracksSection.findViewById(ResourceIds.sectionTitle);
                // Logged-out headers become INVISIBLE rather than GONE, so they keep their space.
                // Each header that becomes visible plays the header animation.
                header.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
                if (isLoggedIn) {
                    Animation animation1 = AnimationUtils.loadAnimation(getActivity(), AnimResources.headerAnimation);
                    header.startAnimation(animation1);
                }
                // The tracks section uses its own label id, tracksSectionLabel, while the other
                // three use sectionLabel.
                header = (TextView) tracksSection.findViewById(ResourceIds.tracksSectionLabel);
                header.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
                if (isLoggedIn) {
                    Animation animation1 = AnimationUtils.loadAnimation(getActivity(), AnimResources.headerAnimation);
                    header.startAnimation(animation1);
                }
            }
            final View albumSection = ly.getChildAt(1);
            if (albumSection != null) {
                albumResults.setupView(albumSection, isLoggedIn);
                TextView header = (TextView) albumSection.findViewById(ResourceIds.sectionTitle);
                header.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
                if (isLoggedIn) {
                    Animation animation1 = AnimationUtils.loadAnimation(getActivity(), AnimResources.headerAnimation);
                    header.startAnimation(animation1);
                }
                header = (TextView) albumSection.findViewById(ResourceIds.sectionLabel);
                header.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
                if (isLoggedIn) {
                    Animation animation1 = AnimationUtils.loadAnimation(getActivity(), AnimResources.headerAnimation);
                    header.startAnimation(animation1);
                }
            }
            final View artistSection = ly.getChildAt(2);
            if (artistSection != null) {
                artistResults.setupView(artistSection, isLoggedIn);
                TextView header = (TextView) artistSection.findViewById(ResourceIds.sectionTitle);
                header.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
                if (isLoggedIn) {
                    Animation animation1 = AnimationUtils.loadAnimation(getActivity(), AnimResources.headerAnimation);
                    header.startAnimation(animation1);
                }
                header = (TextView) artistSection.findViewById(ResourceIds.sectionLabel);
                header.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
                if (isLoggedIn) {
                    Animation animation1 = AnimationUtils.loadAnimation(getActivity(), AnimResources.headerAnimation);
                    header.startAnimation(animation1);
                }
            }
            final View playlistSection = ly.getChildAt(3);
            if (playlistSection != null) {
                playlistResults.setupView(playlistSection, isLoggedIn);
                TextView header = (TextView) playlistSection.findViewById(ResourceIds.sectionTitle);
                header.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
                if (isLoggedIn) {
                    Animation animation1 = AnimationUtils.loadAnimation(getActivity(), AnimResources.headerAnimation);
                    header.startAnimation(animation1);
                }
                header = (TextView) playlistSection.findViewById(ResourceIds.sectionLabel);
                header.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
                if (isLoggedIn) {
                    Animation animation1 = AnimationUtils.loadAnimation(getActivity(), AnimResources.headerAnimation);
                    header.startAnimation(animation1);
                }
            }
        }
    }
}
