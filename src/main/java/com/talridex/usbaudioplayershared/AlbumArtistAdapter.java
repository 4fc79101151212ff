/*
 * Grid version of the artist adapter: ComposerAdapter does all the work except building view
 * holders, which this class overrides. It inflates the artist row layout, gathers the title, menu,
 * play and five cover image views into an ImageLoadTask.AlbumViews bundle, and attaches that
 * bundle to the holder.
 */
package com.talridex.usbaudioplayershared;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.talridex.usbplayernative.ESDArtist;

import java.util.ArrayList;

/**
 * Artist adapter used for the grid layout; only the row view holder differs from ComposerAdapter.
 */
public class AlbumArtistAdapter extends ComposerAdapter {
    public AlbumArtistAdapter(FragmentActivity activity, ArrayList<ESDArtist> items, LibraryProvider sourceType, int size, boolean suppressArticleSort, String uniqueKey, PlaylistBrowser<ESDArtist> browser) {
        super(activity, items, sourceType, size, suppressArticleSort, uniqueKey, browser);
    }

    @NonNull
    @Override
    public BaseListAdapter<ESDArtist>.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves adding the row to the RecyclerView, which places
        // the views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.artistRowLayout, parent, false);
        ImageLoadTask.AlbumViews viewHolder = new ImageLoadTask.AlbumViews();
        viewHolder.titleText = v.findViewById(ResourceIds.titleText);
        viewHolder.coverImage = v.findViewById(ResourceIds.coverImage);
        viewHolder.menuButton = v.findViewById(ResourceIds.menuButton);
        viewHolder.playButton = v.findViewById(ResourceIds.playButton);
        // Each new holder starts with an empty boundKey string rather than null.
        viewHolder.boundKey = "";
        viewHolder.cover2Image = v.findViewById(ResourceIds.cover2Image);
        viewHolder.cover3Image = v.findViewById(ResourceIds.cover3Image);
        viewHolder.cover4Image = v.findViewById(ResourceIds.cover4Image);
        viewHolder.cover5Image = v.findViewById(ResourceIds.cover5Image);
        // Sets the title to 12sp, overriding whatever size the row layout gives it.
        viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.f);
        // Each holder gets its own empty coverKeys list.
        viewHolder.coverKeys = new ArrayList<>();
        ItemViewHolder holder = new ItemViewHolder(v);
        holder.views = viewHolder;
        return holder;
    }
}
