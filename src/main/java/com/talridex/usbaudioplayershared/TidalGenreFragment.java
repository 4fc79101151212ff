/*
 * Shows one genre's tracks, albums and playlists as three sections, built once the playback
 * service is bound and set up again when the login state changes. The genre comes from the
 * one-argument constructor, which also stores its id and title in the arguments and in the shared
 * currentGenre. The no-argument constructor takes currentGenre, and onCreate replaces it from the
 * arguments when the screen is being restored. onLoginStateChanged needs all three sections built
 * first.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talridex.usbplayernative.ESDGenre;

public class TidalGenreFragment extends TidalBaseFragment {
    /**
     * Null when no genre was supplied; onServiceBound then returns early without building any
     * sections.
     */
    ESDGenre genre;
    /**
     * Each section is rebuilt only when it is missing or was created for a different service
     * instance, so binding again to the same service keeps the existing sections.
     */
    TidalTracksSection tracksFragment = null;
    AlbumListSection albumsFragment = null;
    PlaylistPreview playlistsFragment = null;
    // Genre picked up by instances created through the no-argument constructor
    static ESDGenre currentGenre = null;

    public TidalGenreFragment() {
        genre = currentGenre;
        layoutId = LayoutIds.tidalGenreFragment;
        label = "TidalGenreFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // A screen that the system recreates takes its own genre from its arguments, not the
        // genre opened last.
        if (savedInstanceState != null && getArguments() != null) {
            genre = ESDGenre.createNew();
            genre.setID(getArguments().getString("GenreID"));
            genre.setTitle(getArguments().getString("GenreTitle"));
        }
    }

    @Override
    public void onPause() {
        try {
            // Both sections are still null if the service never bound; the resulting exception is
            // logged and the pause carries on.
            albumsFragment.saveScrollPosition();
            playlistsFragment.saveScrollPosition();
        } catch (Exception ex) {
            Progress.logE("onPause TidalGenre", ex);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (getActivity() != null) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null)
                    actionBar.setTitle(genre.getTitle());
            }
        } catch (Exception ex) {
            Progress.logE("onResume TidalGenreFragment", ex);
        }
    }

    @Override
    protected void onServiceBound() {
        try {

            tidalDatabase = service.getTidalDatabase();
            // Without a database or a genre, nothing is built and super.onServiceBound is skipped
            // as well.
            if (tidalDatabase == null || genre == null) {
                Progress.appendErrorLog("Ret in onServiceConnected TidalGenreFragment");
                return;
            }

            if (tracksFragment == null || tracksFragment.playback != service)
                tracksFragment = new TidalTracksSection(getString(StringIds.stringCapP6), tidalDatabase.getGenreTracks(genre.getID(), thumbSize),
                        tidalDatabase, service, "TidalGenreTracks", this, false, tidalDatabase.getBatchSize());

            if (albumsFragment == null || albumsFragment.playbackCallback != service)
                albumsFragment = new AlbumListSection(getString(StringIds.stringCapL5), tidalDatabase.getGenreAlbums(genre.getID(), thumbSize),
                        tidalDatabase, service, "TidalGenreAlbums", thumbSize, loginChecked, this, false, 0);

            if (playlistsFragment == null || playlistsFragment.playbackCallback != service)
                playlistsFragment = new PlaylistPreview(getString(StringIds.stringLowU6), tidalDatabase.getGenrePlaylists(genre.getID(), thumbSize),
                        tidalDatabase, service, "TidalGenrePlaylists", thumbSize, loginChecked, false, this, false);

            // The base-class step runs only after all three sections exist.
            super.onServiceBound();

        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(getActivity(), "onServiceConnected TidalMyCollectionFragment", ex, true);
        }
    }

    @Override
    protected void onLoginStateChanged(boolean loggedIn) {
        ViewGroup linearLayout = (LinearLayout) rootView.findViewById(ViewIds.sectionsLayout);

        if (linearLayout != null) {
            View childView = linearLayout.getChildAt(0);
            // The child order must match the sections: index 0 tracks, 1 albums, 2 playlists.
            tracksFragment.setupView(childView, loggedIn);

            childView = linearLayout.getChildAt(1);
            albumsFragment.setupView(childView, loggedIn);

            childView = linearLayout.getChildAt(2);
            playlistsFragment.setupView(childView, loggedIn);
        }
    }


    public TidalGenreFragment(ESDGenre genre) {
        this.genre = genre;
        layoutId = LayoutIds.tidalGenreFragment;
        currentGenre = genre;
        Bundle args = new Bundle();
        // The id and title stored here are what onCreate reads back when the fragment is restored.
        args.putString("GenreID", genre.getID());
        args.putString("GenreTitle", genre.getTitle());
        setArguments(args);
        label = "TidalGenreFragment";
    }
}
