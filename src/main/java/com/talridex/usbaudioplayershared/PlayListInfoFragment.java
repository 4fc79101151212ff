/*
 * Shows a playlist's tracks as a TrackInfoBrowserFragment with playlist extras: an options menu to
 * queue every track or pick a sort order, and an info button that opens the playlist description.
 * The sort choice is kept in a ReversibleOptionList over the shared items list. That list is
 * sorted once in onCreate, and after a new choice only linearAdapter is told to redraw.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

public class PlayListInfoFragment extends TrackInfoBrowserFragment
{
    ReversibleOptionList sortOption;

    /**
     * Empty public constructor, which Android needs in order to re-create a fragment.
     */
    public PlayListInfoFragment() {

    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The option list works on the same items that the fragment shows, stored under the given
        // key string.
        sortOption = new ReversibleOptionList("UAPPPlayListSortOption", items);
        sortOption.sort();
        setHasOptionsMenu(true);
    }

    /**
     * Handles creation of the options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Only add the menu while this fragment is visible
        if (!isVisible()) {
            // A hidden fragment leaves the menu to the superclass without inflating the playlist
            // menu.
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(MenuIds.playlistMenu, menu);

    }

    /**
     * Handles selection of options menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            final int id = item.getItemId();

            // Both queue actions hand over the whole items list. A missing service throws,
            // which is caught below and returns false.
            if (id == ResourceIds.addTracksToQueueAction) {
                // This action goes through service.getPlaylist() with both flags false; the next
                // one calls service.addToQueue with false.
                service.getPlaylist().addTracksToQueue(service.serviceRef.get(), items, false, false);
                return true;
            }
            else if (id == ResourceIds.addToQueueAction) {
                service.addToQueue(items, false);
                return true;
            }
            else if (id == ResourceIds.sortAction) {
                // Without a context or sort option nothing is shown. In either case the sort
                // action falls through to the superclass handler rather than returning true.
                if (getContext() != null && sortOption != null) {
                    sortOption.addSortOptions(getContext(), new ActionListener() {
                        @Override
                        public void onAction() {
                            try {
                                linearAdapter.notifyDataSetChanged();
                            } catch (Exception ex) {
                                Progress.logE("showSortOptions ESDEditablePlayList", ex);
                            }
                        }
                    });
                }
            }

            return super.onOptionsItemSelected(item);
        } catch (Exception ex) {
            // Errors are logged and the selection is reported as not handled.
            Progress.logE("Exception in onOptionsItemSelected ESDEditablePlayList", ex);
            return false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Make info button visible if needed
        if (playList != null && playList.getDescription() != null && playList.getDescription().length() > 0) {
            final ImageButton infoButton = (ImageButton) contentView.findViewById(ResourceIds.infoButton);
            if (infoButton != null) {
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ErrorReporter.showTextBlock(getActivity(), getString(StringResources.playListDescription), playList.getDescription());
                        } catch (Exception ex) {
                            Progress.logE("info button", ex);
                        }
                    }
                });
            }
        }
    }

    /**
     * Passes its arguments and a fixed tag string to TrackInfoBrowserFragment; the ESDPlayList
     * argument named always is handed on unchanged.
     */
    public PlayListInfoFragment(final ArrayList<MediaQueue.QueueItem> items, LibraryProvider db, boolean shuffleTracks, boolean canEdit, boolean showThumbNails, ESDPlayList always) {
        super(items, db, shuffleTracks, canEdit, showThumbNails, always, "ESDTrackInfoForPlayListBrowserFragment");
    }
}
