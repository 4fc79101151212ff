/*
 * Builds the view holders for an artist grid. Each cell is inflated from a layout resource the
 * caller chooses, and its cover, play button, title and menu views are gathered into an
 * ImageLoadTask.AlbumViews that the holder carries. Everything else comes from ArtistListAdapter.
 */
package com.talridex.usbaudioplayershared;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talridex.usbplayernative.ESDArtist;

import java.util.ArrayList;

/**
 * Grid variant of ArtistListAdapter: the cells come from the given layout, and the cell width
 * that PlaylistBrowser computed is the image size.
 */
public class ArtistGridAdapter extends ArtistListAdapter {
    /**
     * Layout resource inflated for every cell. It must contain coverImage, because that view's
     * layout params are changed whenever itemHeight is positive.
     */
    private final int layoutId;

    public ArtistGridAdapter(AppCompatActivity activity, ArrayList<ESDArtist> items, LibraryProvider db, boolean includeAllAlbums, boolean autoLoad, int layoutId, int cellWidth,
                             boolean showThumbnails, boolean canDelete, ArtistBrowserFragment fragment, boolean sortIgnoringThe, String placeHolderFileName) {
        super(activity, items, db, includeAllAlbums, autoLoad, cellWidth, showThumbnails, canDelete, fragment, sortIgnoringThe, placeHolderFileName);
        this.layoutId = layoutId;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the cell itself. The parent is
        // still passed so that the layout's params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        ImageLoadTask.AlbumViews views = new ImageLoadTask.AlbumViews();
        views.coverImage = (ImageView) view.findViewById(ResourceIds.coverImage);
        views.playButton = (ImageView) view.findViewById(ResourceIds.playButton);
        views.titleText = (TextView) view.findViewById(ResourceIds.titleText);
        views.menuButton = (ImageView) view.findViewById(ResourceIds.menuButton);
        // Square covers of the cell width
        if (itemHeight > 0)
            views.coverImage.getLayoutParams().height = itemHeight;
        views.boundKey = "";
        views.coverKeys = new ArrayList<>();

        ItemViewHolder holder = new ItemViewHolder(view);
        holder.views = views;
        return holder;
    }
}
