/*
 * Creates the view holders for rows of a list that extends DlnaListAdapter. Each holder gets a
 * freshly inflated row layout and an ImageLoadTask.AlbumViews object that keeps every child view
 * the row needs. The views are looked up once, when the row is created, so later binding can use
 * the stored references instead of searching the view tree again. Everything else, including
 * binding, is inherited from the parent adapter.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RowViewAdapter extends DlnaListAdapter {
    /**
     * Package-private, so only code in this package can build the adapter. All three arguments go
     * unchanged to the parent adapter.
     */
    RowViewAdapter(Activity map, DlnaFragment dlnaFragment, int maxImageSizeLoad)
    {
        super(map, dlnaFragment, maxImageSizeLoad);
    }

    /**
     * Runs once per new row. The returned holder carries the AlbumViews bundle in its views field,
     * which later binding reads.
     */
    @Override
    public BaseListAdapter<NetworkShare>.ItemViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false uses the parent only for layout parameters and does not add the row to it.
        // The list attaches the row itself.
        View itemView = inflater.inflate(LayoutIds2.listRow, parent, false);
        ImageLoadTask.AlbumViews v = new ImageLoadTask.AlbumViews();

        v.titleText = (TextView) itemView.findViewById(ViewIds.rowTitle);
        v.subtitleText = (TextView) itemView.findViewById(ViewIds.rowSubtitle);
        v.coverImage = (ImageView) itemView
                .findViewById(ViewIds.rowImage);
        v.menuButton = (ImageView) itemView.findViewById(ViewIds.rowMenu);
        v.rowRelative = (RelativeLayout) itemView.findViewById(ViewIds.rowLayout);
        v.countText = (TextView) itemView.findViewById(ViewIds.rowCount);
        v.badgeImage = (ImageView) itemView.findViewById(ViewIds.rowBadge);
        v.playButton = (ImageView) itemView.findViewById(ViewIds.rowPlay);
        v.boundKey = "";

        // The views are attached after the holder is built, so the holder's views field stays
        // unset until the next line runs.
        ItemViewHolder holder = new ItemViewHolder(itemView);
        holder.views = v;

        return holder;
    }
}
