/*
 * Builds and binds the rows of a genre list. onCreateViewHolder inflates the genre row layout and
 * gathers its title, cover, menu and play views into an AlbumViews object stored on the holder.
 * onItemBound then reads those views back and makes taps on the title or the menu button open the
 * shared genre menu. The constructor passes everything to MediaListAdapter, which supplies the
 * database, activity and items used by the menu.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talridex.usbplayernative.ESDGenre;

import java.util.ArrayList;

public class GenreListAdapter extends MediaListAdapter {
    
    GenreListAdapter(Activity context, ArrayList<ESDGenre> data, LibraryProvider dataSource, int sourceType, GenreBrowserFragment actionListener, String cacheKeyPrefix) {
        super(context, data, dataSource, sourceType, actionListener, cacheKeyPrefix);
    }

    @Override
    public void onItemBound(final BaseListAdapter<ESDGenre>.ItemViewHolder holder, int position) {
        final ImageLoadTask.AlbumViews fields = holder.views;
        fields.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not taken from the bind-time position
                // argument, so the menu acts on the row's current place in the list.
                int index = holder.getBindingAdapterPosition();
                MediaListAdapter.showGenreMenu(index, v, database, activity, items);
            }
        });
        // The menu button opens the same genre menu as the title.
        fields.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getBindingAdapterPosition();
                MediaListAdapter.showGenreMenu(index, v, database, activity, items);
            }
        });
    }

    @Override
    public BaseListAdapter<ESDGenre>.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.genreListItem, parent, false);
        ImageLoadTask.AlbumViews fields = new ImageLoadTask.AlbumViews();
        fields.titleText = (TextView) v.findViewById(ViewIds.titleText);
        fields.coverImage = (ImageView) v.findViewById(ViewIds.coverImage);
        fields.menuButton = (ImageView) v.findViewById(ViewIds.menuButton);
        fields.playButton = (ImageView) v.findViewById(ViewIds.playButton);
        fields.cover2Image = (ImageView) v.findViewById(ViewIds.cover2Image);
        fields.cover3Image = (ImageView) v.findViewById(ViewIds.cover3Image);
        fields.cover4Image = (ImageView) v.findViewById(ViewIds.cover4Image);
        fields.cover5Image = (ImageView) v.findViewById(ViewIds.cover5Image);
        // Both key fields are set so they are non-null before the first bind.
        fields.boundKey = "";
        fields.coverKeys = new ArrayList<>();
        // Sets the title to 12 sp, which scales with the user's font-size setting.
        fields.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        ItemViewHolder holder = new ItemViewHolder(v);
        // onItemBound reads holder.views, so it must be set before the holder is returned.
        holder.views = fields;
        return holder;
    }
}
