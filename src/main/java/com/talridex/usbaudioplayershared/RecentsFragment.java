/*
 * Shows the local library's recently added, recently played and most played tracks and albums as
 * six rows inside one LinearLayout. onServiceBound builds the rows from LibraryDatabase queries
 * and attaches them at once. Each row is tied to a child of the container by fixed index. The
 * options menu can start a library scan, clear the database, call playAllTracks with false or
 * true, or reset the service.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecentsFragment extends BrowserFragment
{
    AlbumListSection recentlyPlayedAlbumsRow;
    AlbumListSection mostPlayedAlbumsRow;
    TidalTracksSection recentlyAddedTracksRow;
    TidalTracksSection recentlyPlayedTracksRow;
    TidalTracksSection mostPlayedTracksRow;
    AlbumListSection recentlyAddedAlbumsRow;

    /**
     * Sets the tag and layout resource that the BrowserFragment base reads. The title is set later
     * in onCreateView, where getString has an attached context.
     */
    public RecentsFragment()
    {
        label = "UAPPRecentsFragment";
        layoutId = LayoutIds2.layoutG0;
    }

    /**
     * Gets called when the fragment needs to be displayed
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = this.getString(StringResources.stringCapO3);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Handle menu clicks
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Without a bound service no item is handled and false is returned, so the event is
            // not passed to the superclass either.
            if (service == null) {
                Progress.appendErrorLog("Service was null in onOptionsItemSelected " + label);
                return false;
            }

            // Any exception in this lookup or in the actions below is logged, and the item then
            // falls through to super.onOptionsItemSelected.
            LibraryDatabase library = service.serviceRef.get().library;

            final int itemId = item.getItemId();
            if (itemId == ViewIds.resourceIdW) {
                AlbumFragment.scanDatabase(getActivity());
                return true;
            } else if (itemId == ViewIds.resourceIdLowerN) {
                // Clearing is only allowed once the library reports ready. Otherwise a short toast
                // is shown, and the item still counts as handled.
                if (service.getLibrary().isReady())
                    AlbumFragment.clearDatabase(getActivity(), 0);
                else
                    ErrorReporter.showShortToast(getActivity(), StringResources.stringLowU0);
                return true;
            } else if (itemId == ViewIds.resourceIdLowerE0) {
                if (service != null && library != null) {
                    // Needs a non-null library, like the resourceIdL branch, which calls
                    // playAllTracks(true) instead.
                    service.playAllTracks(false);
                }
                return true;
            } else if (itemId == ViewIds.resourceIdLowerF0) {
                if (service != null) service.reset();
                return true;
            } else if (itemId == ViewIds.resourceIdL) {
                if (service != null && library != null) {
                    service.playAllTracks(true);
                }
                return true;
            }
        } catch (Exception e) {
            Progress.logE("onOptionsItemSelected " + label, e);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Each row is null until onServiceBound has built it. Only the album rows are paused.
        if (recentlyAddedAlbumsRow != null)
            recentlyAddedAlbumsRow.saveScrollPosition();
        if (recentlyPlayedAlbumsRow != null)
            recentlyPlayedAlbumsRow.saveScrollPosition();
        if (mostPlayedAlbumsRow != null)
            mostPlayedAlbumsRow.saveScrollPosition();

        super.onPause();
    }

    @Override
    protected void onServiceBound() {

        try {
            // All six rows share this library and service. Track rows pass 300 and album rows pass
            // 50 as the last argument, and album rows also take thumbSize from the base class.
            LibraryDatabase library = service.serviceRef.get().library;

            recentlyAddedTracksRow = new TidalTracksSection(getString(StringResources.stringCapQ3), library.getRecentlyAddedTracks(), library, service, "UAPPRecentlyAddedTracks", this, false, 300);
            recentlyPlayedTracksRow = new TidalTracksSection(getString(StringResources.stringCapS3), library.getRecentlyPlayedTracks(), library, service, "UAPPRecentlyPlayedTracks", this, false, 300);
            mostPlayedTracksRow = new TidalTracksSection(getString(StringResources.stringLowU2), library.getMostPlayedTracks(), library, service, "UAPPMostPlayedTracks", this, false, 300);
            recentlyAddedAlbumsRow = new AlbumListSection(getString(StringResources.stringCapP3), library.getRecentlyAddedAlbums(), library, service, "UAPPRecentlyAddedAlbums", thumbSize, true, this, true, 50);
            recentlyPlayedAlbumsRow = new AlbumListSection(getString(StringResources.stringCapR3), library.getRecentlyPlayedAlbums(), library, service, "UAPPRecentlyPlayedAlbums", thumbSize, true, this, true, 50);
            mostPlayedAlbumsRow = new AlbumListSection(getString(StringResources.stringLowT2), library.getMostPlayedAlbums(), library, service, "UAPPMostPlayedAlbums", thumbSize, true, this, true, 50);

            // Rows are attached right after creation. If a query or constructor throws, the later
            // rows stay null and an error dialog is shown instead.
            setRowsVisible(true);

        }
        catch (Exception e)
        {
            ErrorReporter.showExceptionDialog(getActivity(), "onServiceConnected UAPPRecents", e, true);
        }
    }

    /**
     * Reattaches only the first two rows, recently added tracks to child 0 and recently added
     * albums to child 1. It does nothing until the root view, the container and the tracks row
     * exist.
     */
    void bindRows()
    {
        if (rootView == null)
            return;
        LinearLayout genericView = (LinearLayout) rootView.findViewById(ViewIds.resourceIdLowerI5);
        if (genericView == null || recentlyAddedTracksRow == null)
            return;

        View block = (genericView.getChildAt(0));
        recentlyAddedTracksRow.rebind(block);
        block = genericView.getChildAt(1);
        recentlyAddedAlbumsRow.attachView(block);

    }

    /**
     * Child indexes fix each row's place: 0 and 1 are the recently added tracks and albums, 2 and
     * 3 the recently played ones, and 4 and 5 the most played ones. No row is null-checked here,
     * so the method relies on onServiceBound having built all six.
     */
    protected void setRowsVisible(boolean isVisible) {
        if (rootView == null)
            return;

        LinearLayout genericView = (LinearLayout) rootView.findViewById(ViewIds.resourceIdLowerI5);
        if (genericView == null)
            return;

        View block = (genericView.getChildAt(0));
        recentlyAddedTracksRow.setupView(block, isVisible);
        block = genericView.getChildAt(1);
        recentlyAddedAlbumsRow.setupView(block, isVisible);
        block = genericView.getChildAt(2);
        recentlyPlayedTracksRow.setupView(block, isVisible);
        block = genericView.getChildAt(3);
        recentlyPlayedAlbumsRow.setupView(block, isVisible);
        block = genericView.getChildAt(4);
        mostPlayedTracksRow.setupView(block, isVisible);
        block = genericView.getChildAt(5);
        mostPlayedAlbumsRow.setupView(block, isVisible);
    }
}
