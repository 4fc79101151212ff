/*
 * Shows the genre browser with an options menu named in the fragment arguments, and keeps the
 * list's scroll position when the view is recreated. onDestroyView saves the first visible
 * position and its child's top offset to default shared preferences. onViewCreated posts a task
 * that scrolls back to them. onCreateView reads the menu resource and asks the activity to rebuild
 * the menu, which onCreateOptionsMenu then inflates; the menu items rescan or clear the database
 * or flip the view mode.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment showing navigation options by genre
 */
public class GenreFragment extends GenreBrowserFragment {

    /**
     * Stays -1, or becomes 0 when the arguments lack the key; onCreateOptionsMenu inflates only
     * values above zero.
     */
    private int menuResource = -1;

    // Default constructor
    public GenreFragment() {
        fragmentTag = "UAPPGenreFragment";
    }

    /**
     * Save current recyclerview position
     */
    public void saveScrollPosition() {
        if (contentView != null) {
            if (getActivity() != null) {
                RecyclerView recView = (RecyclerView) contentView.findViewById(ResourceIds.resourceIdLowerT2);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor e = prefs.edit();

                if (recView != null) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recView.getLayoutManager();
                    if (layoutManager != null) {
                        //save first visible item in the recyclerview
                        int position = layoutManager.findFirstVisibleItemPosition();
                        // Child 0 is the first attached view; its top is negative when it is
                        // partly scrolled off.
                        View view = recView.getChildAt(0);
                        // With no attached children nothing is written, so the pair saved earlier
                        // stays.
                        if (view != null) {
                            int offset = view.getTop();

                            // These two keys must match the ones read in onViewCreated.
                            e.putInt("UAPPGenreLastRecyclerPosCourse", position);
                            e.putInt("UAPPGenreLastRecyclerPosFine", offset);
                            e.apply();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuResource > 0) {
            inflater.inflate(menuResource, menu);
            // Forcing optional icons visible on the restricted MenuBuilder also shows item icons
            // in the overflow menu.
            if (menu instanceof MenuBuilder) {
                MenuBuilder m = (MenuBuilder) menu;
                //noinspection RestrictedApi
                m.setOptionalIconsVisible(true);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null) {
            menuResource = getArguments().getInt("MenuResource");
            // Rebuilding the menu lets onCreateOptionsMenu use the menuResource just read.
            getActivity().invalidateOptionsMenu();
        }

        return contentView;
    }

    @Override
    public void onDestroyView() {
        saveScrollPosition();

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            if (itemId == ResourceIds.resourceIdW) {
                AlbumFragment.scanDatabase(getActivity());
                return true;
            } else if (itemId == ResourceIds.resourceIdLowerN) {
                AlbumFragment.clearDatabase(getActivity(), 0);
                return true;
            } else if (itemId == ResourceIds.resourceIdLowerP0) {
                // The mode alternates between 0 and 1: mode 1 gives (1 + 1) % 2 = 0 and the first
                // icon; fillAdapter then rebuilds the list for the new mode.
                ScreenSlidePagerActivity.setViewMode((ScreenSlidePagerActivity.getViewMode(getActivity()) + 1) % 2);
                if (ScreenSlidePagerActivity.getViewMode(getActivity()) == 0)
                    item.setIcon(DrawableIds.drawableIdC);
                else
                    item.setIcon(DrawableIds.drawableIdY);

                fillAdapter();
                return true;
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in onOptionsItemSelected UAPPGenreFragment" + ex);
        }

        // Unmatched items, or ones whose handling threw, fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the recyclerview position
        view.post(new Runnable() {

            @Override
            public void run() {
                // Posting runs this after the current pass; a missing RecyclerView throws and is
                // only logged.
                try {
                    if (getActivity() != null) {
                        RecyclerView recView = (RecyclerView) contentView.findViewById(ResourceIds.resourceIdLowerT2);
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recView.getLayoutManager();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        int position = prefs.getInt("UAPPGenreLastRecyclerPosCourse", -1);
                        int offset = prefs.getInt("UAPPGenreLastRecyclerPosFine", -1);
                        // A position of -1 means nothing was saved, so the list stays at its
                        // start.
                        if (position >= 0 && layoutManager != null)
                            layoutManager.scrollToPositionWithOffset(position, offset);
                    }
                } catch (Exception ex) {
                    Progress.logE("onViewCreated UAPPGenreFragment", ex);
                }
            }
        });
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
    }
}
