/*
 * Shows four sections built from the database's favorite and playlist providers, plus a horizontal
 * row of mixes. Once the playback service is bound, onServiceBound takes the database from it and
 * builds the four section objects. onLoginStateChanged then binds each one to a fixed child of a
 * container view. When logged in, it also fills the mixes row through fillMyMixes, which starts
 * with an empty adapter and swaps in the fetched playlists when the asynchronous fetch returns.
 * onPause saves the scroll positions of the album, artist and playlist sections.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

public class TidalMyCollectionFragment extends TidalBaseFragment {

    /**
     * These stay null until onServiceBound builds them.
     */
    TidalTracksSection tracksSection = null;
    AlbumListSection albumsSection = null;
    ArtistPreview artistsSection = null;
    PlaylistPreview playlistsSection = null;

    public TidalMyCollectionFragment()
    {
        super();
        autoRebind = false;
        label = "TidalMyCollectionFragment";
        layoutId = LayoutIds2.layoutLowQ0;
        loginChecked = true;
    }

    /**
     * Needs a view holding the recycler and, optionally, the empty-text view; a missing recycler
     * is logged and nothing is fetched. batchSize is passed both to the adapter and to the fetch.
     */
    public static void fillMyMixes(final Activity activity, final TidalDatabase tidalDatabase, View rootView, final int batchSize, final MediaPlaybackService.LocalBinder localBinder )
    {
        try {
            final RecyclerView recyclerView = rootView.findViewById(ResourceIds.resourceIdQ3);
            if (recyclerView != null) {
                final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);
                layoutManager.setItemPrefetchEnabled(true);
                // The adapter starts with an empty list; playlists arrive later through
                // setPlayLists.
                final HorizontalPlayListAdapter2 horizontalPlayListAdapter = new HorizontalPlayListAdapter2(activity,
                        new ArrayList<ESDPlayList>(), tidalDatabase, batchSize, localBinder);
                recyclerView.setAdapter(horizontalPlayListAdapter);

                final TextView emptyView = rootView.findViewById(ResourceIds.resourceIdJ1);
                tidalDatabase.fetchMyMixes(new ResultCallback<ESDPlayList>() {
                    @Override
                    public void onResult(ArrayList<ESDPlayList> result) {
                        // A null or empty result shows the empty-text message instead. A non-empty
                        // one is copied into a new list before being handed to the adapter, and
                        // the message is hidden.
                        if (result != null && result.size() != 0) {
                            final ArrayList<ESDPlayList> changedPlayLists = new ArrayList<ESDPlayList>(result);
                            horizontalPlayListAdapter.setPlayLists(changedPlayLists);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            if (emptyView != null) {
                                emptyView.setText(activity.getString(StringResources.stringCapM6));
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }, batchSize);
            }
            else
                Progress.appendErrorLog("GridView was null in fillMyMixes");
        }
        catch(Exception ex)
        {
            // Any exception during setup is logged, leaving the row as it was.
            Logger.logError("Exception in fill fillMyMixes: "+ex.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (getActivity() != null) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(getString(StringResources.stringCapX4));
                }
            }
        }
        catch(Exception ex)
        {
            Progress.logE("onResume TidalMyCollectionFragment", ex);
        }
    }

    @Override
    public void onPause()
    {
        try
        {
            // If onServiceBound has not yet built the sections, the null access throws and is
            // caught below; the tracks section has no position saved here.
            albumsSection.saveScrollPosition();
            artistsSection.saveScrollPosition();
            playlistsSection.saveScrollPosition();
        }
        catch(Exception ex)
        {
            Progress.logE("onPause TidalFav", ex);
        }
        super.onPause();
    }

    @Override
    protected void onServiceBound()
    {
        try {
            tidalDatabase = service.getTidalDatabase();
            // The database is taken from the service before this check, so a repeated bind still
            // updates it while keeping the existing sections.
            if (serviceReady) {
                Logger.logVerbose("RETURN because m_calledServiceDirect!");
                return;
            }
            // The loading flag is forced to false before the sections are built.
            if (tidalDatabase.loading)
                tidalDatabase.loading = false;

            // The tracks section is sized by the database batch size. The other three sections use
            // thumbSize.
            tracksSection = new TidalTracksSection(getString(StringResources.stringLowP6), tidalDatabase.favoriteTracksProvider(), tidalDatabase, service, "TidalMyTracks", this, true, tidalDatabase.getBatchSize());
            albumsSection = new AlbumListSection(getString(StringResources.stringLowM6), tidalDatabase.favoriteAlbumsProvider(thumbSize), tidalDatabase, service, "TidalMyAlbums", thumbSize, loginChecked, this, true, 0);
            artistsSection = new ArtistPreview(getString(StringResources.stringLowN6), tidalDatabase.favoriteArtistsProvider(), tidalDatabase, service, "TidalMyArtists", thumbSize, loginChecked, this, false, true, 0);
            playlistsSection = new PlaylistPreview(getString(StringResources.stringLowO6), tidalDatabase.myPlaylistsProvider(thumbSize), tidalDatabase, service, "TidalMyPlaylists", thumbSize, loginChecked, false, this, true);

            // The base call runs only after all four sections exist.
            super.onServiceBound();
        }
        catch(Exception ex)
        {
            // A failure here is shown in a dialog rather than only logged.
            ErrorReporter.showExceptionDialog(getActivity(), "onServiceConnected TidalMyCollectionFragment", ex, true);
        }
    }

    @Override
    protected void onLoginStateChanged(boolean ok)
    {
        // Children 0 to 3 of this container are taken in the order tracks, albums, artists,
        // playlists, with the mixes card at index 4. Each section sets its view up for the current
        // login state.
        LinearLayout linearLayout = rootView.findViewById(ResourceIds.resourceIdP4);
        if (linearLayout != null)
        {
            View tracksLamp = linearLayout.getChildAt(0);
            tracksSection.setupView(tracksLamp, ok);

            View albumsLamp = linearLayout.getChildAt(1);
            albumsSection.setupView(albumsLamp, ok);

            View artistsLamp = linearLayout.getChildAt(2);
            artistsSection.setupView(artistsLamp, ok);

            View playlistsLamp = linearLayout.getChildAt(3);
            playlistsSection.setupView(playlistsLamp, ok);

            View mixesLamp = linearLayout.getChildAt(4);
            if (mixesLamp != null)
            {
                // The mixes title is set regardless of login state, but mixes are fetched only
                // when logged in.
                TextView titleCard = mixesLamp.findViewById(ResourceIds.resourceIdW4);
                titleCard.setText(getString(StringResources.stringLowV2));
                if (ok)
                {
                    // thumbSize is passed as the batch size here.
                    TidalMyCollectionFragment.fillMyMixes(getActivity(), tidalDatabase, mixesLamp, thumbSize, service);
                    TextView moreView = mixesLamp.findViewById(ResourceIds.resourceIdLowerO5);
                    // The "more" view of the mixes card is hidden once mixes are requested.
                    moreView.setVisibility(View.GONE);
                }
            }
        }
    }
}
