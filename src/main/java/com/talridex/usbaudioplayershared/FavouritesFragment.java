/*
 * Shows favourite tracks, albums and artists from the library database as three sections, placed
 * in the first three children of the favourites layout. The sections are built once the playback
 * service is bound, and updateViews or detachViews then bind them to those child views, so nothing
 * is shown until both the root view and the service exist. The options menu routes scan, clear,
 * reset and remote on/off items to the library and service, and passes any other item to the base
 * fragment.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FavouritesFragment extends BrowserFragment {
    TidalTracksSection trackList;
    AlbumListSection albumList;
    ArtistPreview artistList;

    /**
     * The label also tags every log message this fragment writes.
     */
    public FavouritesFragment() {
        layoutId = LayoutIds2.favouritesFragment;
        label = "UAPPFavouritesFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // getString needs an attached context, so the title is resolved here rather than in the
        // constructor.
        title = getString(StringResources.favouritesTitle);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (service == null)
            {
                Progress.appendErrorLog("Service was null in onOptionsItemSelected " + label);
                return false;
            }

            // If serviceRef holds no service this throws, the catch below logs it, and the item
            // falls through to the base handler.
            LibraryDatabase library = service.serviceRef.get().library;

            int id = item.getItemId();

            if (id == ResourceIds.scanDatabaseItem) {
                AlbumFragment.scanDatabase(getActivity());
                return true;
            }
            else if (id == ResourceIds.clearDatabaseItem) {
                // Clearing is refused with a toast while the library is not ready, and the item
                // counts as handled either way.
                if (service.getLibrary().isReady()) {
                    AlbumFragment.clearDatabase(getActivity(), 0);
                } else {
                    ErrorReporter.showShortToast(getActivity(), StringResources.clearDatabaseNotAllowed);
                }

                return true;
            }
            else if (id == ResourceIds.remoteOffItem) {
                // Remote off becomes playAllTracks(false) only when the library exists, but the
                // item is consumed even if nothing happens.
                if (service != null) {
                    if (library != null) {
                        service.playAllTracks(false);
                    }
                }
                return true;
            }

            else if (id == ResourceIds.resetItem) {
                if (service != null)
                    service.reset();
                return true;
            }
            else if (id == ResourceIds.remoteOnItem) {
                if (service != null) {
                    if (library != null) {
                        service.playAllTracks(true);
                    }
                }
                return true;
            }

        } catch (Exception ex){
            // Failures are only logged, and the item then goes to the base handler below.
            Progress.logE("onOptionsItemSelected " + label, ex);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // All three sections are created together in onServiceBound, so a null albumList means the
        // service was never bound and there are no scroll positions to save.
        if (albumList != null) {
            albumList.saveScrollPosition();
            albumList.saveScrollPosition();
            artistList.saveScrollPosition();
        }

        super.onPause();
    }

    @Override
    protected void onServiceBound() {
        LibraryDatabase library = service.serviceRef.get().library;

        // Favourite tracks, albums and artists
        trackList = new TidalTracksSection(getString(StringResources.favouriteTracks), library.getFavouriteTracks(), library, service, "UAPPFavouriteTracks", this, false, 0);
        albumList = new AlbumListSection(getString(StringResources.favouriteAlbums), library.getFavouriteAlbums(), library, service, "UAPPFavouriteAlbums", thumbSize, true, this, true, 0);
        artistList = new ArtistPreview(getString(StringResources.favouriteArtists), library.getFavouriteArtists(), library, service, "UAPPFavouriteArtists", thumbSize, false, this, false, true, 0);

        // If the view does not exist yet, updateViews returns early and the sections wait for a
        // later call.
        updateViews(true);
    }

    /**
     * Reconnects the existing sections to the current child views without a full setup: tracks
     * through rebind, albums and artists through attachView. Children 0, 1 and 2 must keep that
     * order in the layout.
     */
    void detachViews() {
        if (rootView == null)
            return;

        LinearLayout verticalLayout = rootView.findViewById(ResourceIds.favouritesLayout);
        if (verticalLayout == null)
            return;
        if (trackList == null)
            return;

        View tracksVerticalLayout = verticalLayout.getChildAt(0);
        trackList.rebind(tracksVerticalLayout);

        View albumsVerticalLayout = verticalLayout.getChildAt(1);
        albumList.attachView(albumsVerticalLayout);

        View artistsVerticalLayout = verticalLayout.getChildAt(2);
        artistList.attachView(artistsVerticalLayout);
    }

    /**
     * Uses the same guards and child order as detachViews, and a null trackList stands for all
     * three sections not existing yet.
     */
    protected void updateViews(boolean refreshAll) {
        if (rootView == null)
            return;

        LinearLayout verticalLayout = rootView.findViewById(ResourceIds.favouritesLayout);
        if (verticalLayout == null)
            return;
        if (trackList == null)
            return;

        View tracksVerticalLayout = verticalLayout.getChildAt(0);
        trackList.setupView(tracksVerticalLayout, refreshAll);

        View albumsVerticalLayout = verticalLayout.getChildAt(1);
        albumList.setupView(albumsVerticalLayout, refreshAll);

        View artistsVerticalLayout = verticalLayout.getChildAt(2);
        artistList.setupView(artistsVerticalLayout, refreshAll);
    }
}
