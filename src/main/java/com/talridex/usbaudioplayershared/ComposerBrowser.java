/*
 * Artist browser fragment that picks ComposerAdapter for the list layout and AlbumArtistAdapter
 * for the grid layout. Items can arrive through the constructor or later through updateArtists.
 * Either way, offset is set to the number of items held. updateArtists skips the update when every
 * name matches position by position. Otherwise it swaps in the new list and refills the adapter if
 * the view exists. onCreateView reuses its content view across re-creation.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talridex.usbplayernative.ESDArtist;

import java.util.ArrayList;

public class ComposerBrowser extends PlaylistBrowser<ESDArtist> {

    public ComposerBrowser() {
        super();
        fragmentTag = "ESDComposerBrowserFragment";
    }

    @Override
    protected BaseListAdapter<ESDArtist> createLinearAdapter(boolean suppressArticleSort) {
        return new ComposerAdapter(getActivity(), items, sourceType, -1, suppressArticleSort, uniqueKey, this);

    }

    @Override
    protected BaseListAdapter<ESDArtist> createGridAdapter(int size, boolean suppressArticleSort) {
        // The grid adapter gets the static main activity, while the linear one gets getActivity().
        return new AlbumArtistAdapter(ScreenSlidePagerActivity.m_activity, items, sourceType, size, suppressArticleSort, uniqueKey, this);
    }

    public ComposerBrowser(ArrayList<ESDArtist> i_items, LibraryProvider i_sourceType, String i_uniqueKey)
    {
        super();
        items = i_items;
        sourceType = i_sourceType;
        uniqueKey = i_uniqueKey;
        fragmentTag = "ESDComposerBrowserFragment";
        // offset starts at the number of items already held.
        offset = items.size();
    }

    public void updateArtists(ArrayList<ESDArtist> newItems) {
        // Lists of different sizes are always replaced; lists of equal size are replaced only if
        // some name differs.
        if (items.size() == newItems.size())
        {
            // check if all names are the same
            boolean areSame = true;
            for (int i=0;i<items.size();i++)
            {
                // Names are compared exactly and are case-sensitive; for example, two 3-item lists
                // with identical names in the same order return early without a refill.
                if (!items.get(i).getName().contentEquals(newItems.get(i).getName()))
                {
                    areSame = false;
                    break;
                }
            }

            if (areSame)
                return;
        }

        items = newItems;
        offset = newItems.size();

        // Before a view exists only the data is swapped; there is no adapter to refill.
        if (contentView != null)
            fillAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A reused view is detached from its old parent, since a view can have only one parent.
        if (contentView != null) {
            // if we are being re-used, remove ourselves from any prior parent.
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        } else {
            // Inflate the layout for this fragment
            contentView = inflater.inflate(LayoutIds2.composerBrowserLayout, container, false);
        }

        onCreateViewSuper(savedInstanceState, true);

        return contentView;
    }

}
