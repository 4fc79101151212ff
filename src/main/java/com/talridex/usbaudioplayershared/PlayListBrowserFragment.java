/*
 * Lists ESDPlayList items in a linear list built by PlaylistBrowser, with PlayListAdapter as the
 * adapter in every case. Items come from a constructor, from setPlayLists, or from a loader set
 * through setFetcher, and the options menu is enabled only when such a loader exists. The view is
 * reused across onCreateView calls, and the adapter is filled on setPlayLists or when the service
 * binds. For Tidal sources the action bar title is set on resume.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

public class PlayListBrowserFragment extends PlaylistBrowser<ESDPlayList> {
    boolean albumArtistMode = false;
    boolean showGrid = false;

    FinishedCallback listener = null;

    @Override
    protected BaseListAdapter<ESDPlayList> createLinearAdapter(boolean showSections) {
        // isSearchable is passed in two argument positions, and albumArtistMode holds the
        // isSearchResults flag given to the constructor.
        return new PlayListAdapter(getActivity(), items, albumArtistMode, isSearchable, sourceType, showGrid, isSearchable, this, uniqueKey);
    }

    @Override
    protected BaseListAdapter<ESDPlayList> createGridAdapter(int spanCount, boolean orientationChanged) {
        // shouldn't occur
        Logger.logError("createGridAdapter should not be called for playlists!");
        // Falls back to the same linear adapter after logging, so a grid request still shows a
        // working list.
        return new PlayListAdapter(getActivity(), items, albumArtistMode, isSearchable, sourceType, showGrid, isSearchable, this, uniqueKey);
    }

    public void setPlayLists(ArrayList<ESDPlayList> playlists) {
        items = playlists;
        // offset is set to the number of items supplied, so it matches the list's length.
        offset = items.size();

        saveItems(items);

        // Before the view exists, only the data is stored; onServiceBound or a later call fills
        // the adapter.
        if (contentView != null)
            fillAdapter();
    }

    public void setListener(FinishedCallback listener) {
        this.listener = listener;
    }

    public PlayListBrowserFragment() {

        fragmentTag = "ESDPlayListBrowserFragment";
        // bindOnResume is set here and in the other constructor so the fragment binds to the
        // service on resume.
        bindOnResume = true;
    }

    public PlayListBrowserFragment(ArrayList<ESDPlayList> items, LibraryProvider dbHandler, boolean isSearchResults, boolean showGrid, boolean includeTopMargin, String uniqueKey) {
        super(items, dbHandler, false, includeTopMargin, uniqueKey);
        fragmentTag = "ESDPlayListBrowserFragment";
        bindOnResume = true;

        // With null items, the list the superclass set up is cleared and reused, so offset starts
        // at 0.
        if (items == null)
            this.items.clear();
        else
            this.items = items;

        offset = this.items.size();

        albumArtistMode = isSearchResults;
        this.showGrid = showGrid;
    }

    public PlayListBrowserFragment(ArrayList<ESDPlayList> items, LibraryProvider dbHandler, boolean isSearchResults, boolean showGrid, boolean includeTopMargin, String uniqueKey, ArtistsLoader<ESDPlayList> fetcher, int initialLoad) {
        this(items, dbHandler, isSearchResults, showGrid, includeTopMargin, uniqueKey);

        // Chains to the constructor above first, so the items and flags are already set when the
        // loader is attached.
        setFetcher(fetcher, initialLoad);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (dataFetcher != null) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        // Clearing first drops items added by other fragments, so only the genre-list menu and
        // what the superclass adds remain.
        menu.clear();

        // Inflate the menu
        inflater.inflate(R.menu.usbplayer_genrelist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the root view
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null)
                parent.removeView(contentView);
        } else {
            contentView = inflater.inflate(R.layout.playlist_browser_fragment, container,
                    false);
        }

        // Runs on both paths, so a reused view is set up again the same way as a newly inflated
        // one.
        onCreateViewSuper(savedInstanceState, false);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // Only Tidal sources set a title; others keep whatever title the action bar
                // already has.
                if (sourceType != null && (sourceType instanceof TidalDatabase)) {
                    actionBar.setTitle(getString(R.string.tidal_playlists));
                }
            }
        }
    }

    @Override
    protected void onServiceBound() {
        try {
            // Errors while filling are shown in a dialog instead of being thrown from the service
            // callback.
            fillAdapter();
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "onServiceConnected ESDPlayListBrowserFragment", e, true);
        }
    }
}
