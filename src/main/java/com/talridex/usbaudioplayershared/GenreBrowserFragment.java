/*
 * Shows a library's genres as a list or grid and opens a tabbed view for a chosen genre.
 * onCreateView reads "ModelNr" from the arguments, and onServiceBound uses it to pick a source
 * database from the bound service. fetchGenres then asks that source for genres, and the callback
 * hands them to setGenres, which keeps them and refills the adapter only when the titles differ.
 * Menu item 100 flips the shared view mode between 0 and 1 and refills the adapter.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talridex.usbplayernative.ESDGenre;
import com.google.gson.Gson;

import java.util.ArrayList;

public class GenreBrowserFragment extends PlaylistBrowser<ESDGenre> {

    private void fetchGenres() {
        // With no source nothing is requested; the callback runs later, so a failure in setGenres
        // is shown in a dialog instead of being thrown.
        if (sourceType != null)
            sourceType.getGenres(new GenreListListener() {
                @Override
                public void onGenresLoaded(ArrayList<ESDGenre> result) {
                    try {
                        setGenres(result, sourceType);
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(getActivity(), "in onSuccess fetchData ESDGenreBrowserFragment", e, true);
                    }
                }
            });
    }

    protected void openGenreTabs(MediaMetadata metaData, ESDGenre genre, ArrayList<View> sharedViews) {
        ScreenSlidePagerActivity.m_activity.showFragment(
                new GenreSlidingTabsFragment(genre, false), "GenreSlidingTabsFragment",
                sharedViews, (new Gson()).toJson(metaData), true);
    }

    public GenreBrowserFragment() {
        bindOnResume = true;
        uniqueKey = "ESDGenreBrowserFragment";
    }

    public void setGenres(ArrayList<ESDGenre> result, LibraryProvider sourceType) {

        this.sourceType = sourceType;

        // The lists are compared by title, position by position. Two lists with the same titles in
        // the same order return early without a refill, so a genre whose other fields change is
        // not redrawn. A different count or any differing title replaces the list.
        boolean sameData = false;
        if (items.size() == result.size()) {
            sameData = true;    // need to check all data

            for (int i = 0; i < items.size(); ++i) {
                if (!items.get(i).getTitle().contentEquals(result.get(i).getTitle()))
                {
                    sameData = false;
                    break;
                }
            }

            if (sameData)
                return; // we checked all data, nothing changed
        }

        items = result;
        // All genres arrive in one batch, so the offset equals the number loaded.
        offset = items.size();

        fillAdapter();
    }

    @Override
    protected BaseListAdapter<ESDGenre> createLinearAdapter(boolean sameData) {
        return new MediaListAdapter(getActivity(), items, sourceType, -1, this, uniqueKey);
    }

    @Override
    protected BaseListAdapter<ESDGenre> createGridAdapter(int columns, boolean sameData) {
        return new GenreListAdapter(getActivity(), items, sourceType, columns, this, uniqueKey);
    }

    void forceLinearLayout()
    {
        forceLinear = true;
    }

    /**
     * Stays -1 when no "ModelNr" argument is given, and onServiceBound then fetches nothing.
     */
    private int modelNr = -1;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        {
            MenuItem i = menu.add(0, 100, 0, StringResources.layoutMode);
            i.setIcon(DrawableIds.layoutModeIcon);
            i.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // The icon follows the current mode: mode 0 gets the zero icon and any other mode gets
            // the normal one.
            MenuItem item = menu.findItem(100);
            if (item != null) {
                if (ScreenSlidePagerActivity.getViewMode(getActivity()) == 0)
                    item.setIcon(DrawableIds.layoutModeZeroIcon);
                else
                    item.setIcon(DrawableIds.layoutModeIcon);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view kept from an earlier creation is reused. It must first be detached, because a
        // view can have only one parent.
        if (contentView != null) {
            // Remove content view from its parent, if present
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null)
                parent.removeView(contentView);
        } else {
            // Inflate the layout for this fragment
            contentView = inflater.inflate(LayoutIds2.browserFragment, container, false);
        }

        Bundle args = getArguments();

        if (args != null) {
            modelNr = args.getInt("ModelNr");
        }

        onCreateViewSuper(savedInstanceState, true);

        return contentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            if (item.getItemId() == 100) {
                // toggle layout mode
                int orientation = ScreenSlidePagerActivity.getViewMode(getActivity());

                // (mode + 1) % 2 toggles the mode, for example 0 becomes 1 and 1 becomes 0.
                ScreenSlidePagerActivity.setViewMode( (orientation + 1)%2);

                if (ScreenSlidePagerActivity.getViewMode(getActivity()) == 0)
                    item.setIcon(DrawableIds.layoutModeZeroIcon);
                else
                    item.setIcon(DrawableIds.layoutModeIcon);

                fillAdapter();

                return true;
            }
        }
        catch (Exception e)
        {
            // The error is only logged, and the method falls through to return false.
            Progress.appendErrorLog("Exception in onOptionsItemSelected ESDGenreBrowserFragment" + e);
        }

        return false;
    }

    @Override
    protected void onServiceBound() {
        if ((modelNr >= 0)) {
            sourceType = service.getSourceDatabase(service.getBrowseService(modelNr));

            fetchGenres();
        }
    }
}
