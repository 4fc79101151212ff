/*
 * Lists tracks through a sortable data source, with an options menu that scans or clears the
 * library, plays all tracks, resets the service or queues the list. The package constructor takes
 * the tracks and display flags and sorts at once when the list is non-empty. onCreate then
 * installs a fresh sort decorator under the same setting name. The scroll position is stored in
 * the default shared preferences when the view is destroyed and restored once the next view is
 * laid out, so it carries across instances of this fragment.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class TrackFragment extends TrackInfoBrowserFragment {

    /**
     * Default kept when the no-argument constructor runs; it is only passed on to
     * AlbumFragment.clearDatabase.
     */
    private int sortOption = 13;
    private boolean hideSortMenu;
    private boolean shuffleMode;

    public TrackFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces any decorator set by the constructor with a new one over items, reading the
        // same saved sort setting.
        dataSource = new TrackSortDecorator("UAPPTrackSortOption", items);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.trackMenu, menu);

        // Hides the two library actions, which are handled below through scanDatabase and
        // clearDatabase.
        if (hideSortMenu) {
            menu.removeItem(ResourceIds.resourceIdW);
            menu.removeItem(ResourceIds.resourceIdLowerN);
        }

        // In shuffle mode the item that calls service.reset is removed.
        if (shuffleMode)
            menu.removeItem(ResourceIds.resourceIdLowerF0);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            // Each handled id returns true even when service is null, so those items never reach
            // the base handler.
            if (id == ResourceIds.resourceIdW) {
                AlbumFragment.scanDatabase(getActivity());
                return true;
            } else if (id == ResourceIds.resourceIdLowerN) {
                AlbumFragment.clearDatabase(getActivity(), sortOption);
                return true;
            } else if (id == ResourceIds.resourceIdLowerE0) {
                // In shuffle mode the queue is replaced by the shuffled items and played from 0.
                // Otherwise this only calls setRemote(false).
                if (service != null) {

                    if (shuffleMode) {
                        // The queue is set first, the play position then moves to its first entry,
                        // and only then does playback start.
                        service.getPlaylist().setQueueAndShuffle(service.getServiceRef().get(), items, false, MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON);
                        service.getPlaylist().setCurrentPlayPosition(0);
                        service.serviceRef.get().playCurrentTrack();

                    }
                    else
                        service.playAllTracks(false);
                }
                return true;
            } else if (id == ResourceIds.resourceIdLowerF0) {
                if (service != null)
                    service.reset();
                return true;
            } else if (id == ResourceIds.resourceIdL) {
                if (service != null) {
                    // In shuffle mode the list is inserted at queue position 0; otherwise
                    // playAllTracks gets true, while the play action above passes false.
                    if (shuffleMode)
                        service.insertToQueue (items, 0);
                    else
                        service.playAllTracks(true);
                }
                return true;
            }
        }
        catch(Exception ex)
        {
            // After an exception is logged, the item is offered to the base handler.
            Progress.logE("onOptionsItemSelected UAPPTrackFragment", ex);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        if (rootView != null && getActivity() != null) {
            RecyclerView recyclerView = rootView.findViewById(ResourceIds.resourceIdLowerT2);
            if (recyclerView != null) {
                SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

                LinearLayoutManager recyclerLayoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                if (recyclerLayoutManager != null) {
                    // The first visible position is stored along with the top pixel offset of the
                    // first attached child. For example, 12 and -40 mean item 12 sits 40 pixels
                    // above the top, and the restore below scrolls back to that same offset.
                    int recyclerPosCourse = recyclerLayoutManager.findFirstVisibleItemPosition();
                    View itemZero = recyclerView.getChildAt(0);
                    // Nothing is saved when the list has no children, so the previously stored
                    // position stays.
                    if (itemZero != null) {
                        int recyclerPosFine = itemZero.getTop();

                        preferencesEditor.putInt("UAPPTrackLastRecyclerPosCourse", recyclerPosCourse);
                        preferencesEditor.putInt("UAPPTrackLastRecyclerPosFine", recyclerPosFine);
                        preferencesEditor.apply();
                    }
                }
            }
        }
        // Saving runs before the base call, while the views are still attached.
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // restore the saved scroll position once the view is laid out
        view.post(new Runnable() {
            public void run() {
                try {
                    if (getActivity() != null) {
                        // A missing recycler view throws when its layout manager is read, and the
                        // exception is logged below.
                        RecyclerView recyclerView = rootView.findViewById(ResourceIds.resourceIdLowerT2);

                        SharedPreferences runtimePreferencesFinal = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        final int recyclerPosCourse = runtimePreferencesFinal.getInt("UAPPTrackLastRecyclerPosCourse", -1);
                        final int recyclerPosFine = runtimePreferencesFinal.getInt("UAPPTrackLastRecyclerPosFine", -1);

                        // -1 defaults mean nothing was saved; the fine offset is used only when a
                        // coarse position exists.
                        if (recyclerPosCourse >= 0) {
                            LinearLayoutManager recyclerLayoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                            if (recyclerLayoutManager != null) {
                                recyclerLayoutManager.scrollToPositionWithOffset(recyclerPosCourse, recyclerPosFine);
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    Progress.logE("onViewCreated UAPPTrackFragment", ex);
                }
            }
        });
    }

    /**
     * Stores the sort option and menu flags, then sorts the given tracks only when there are any,
     * so a null or empty list is left unsorted.
     */
    TrackFragment(ArrayList<MediaQueue.QueueItem> tracks, LibraryProvider libraryProvider, boolean showAlbumName, int sortOption_, boolean isRemote_, boolean hideSortMenu_, boolean shuffleMode_) {
        super(tracks, libraryProvider, showAlbumName, isRemote_, true, null, "UAPPTrackFragment");
        this.sortOption = sortOption_;
        this.hideSortMenu = hideSortMenu_;
        this.shuffleMode = shuffleMode_;
        this.dataSource = new TrackSortDecorator("UAPPTrackSortOption", items);

        if (tracks != null && tracks.size() > 0) {
            this.dataSource.sort();
        }
    }
}
