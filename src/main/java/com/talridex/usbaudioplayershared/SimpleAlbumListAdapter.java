/*
 * Creates the grid cells of the album browser. Each holder is inflated from album_grid_item, its
 * views are looked up once and kept in an AlbumViews bundle, and the cover and overlay are sized
 * before the holder is returned. Binding and all other behaviour come from AlbumListAdapter; this
 * class only changes how holders are made.
 */
package com.talridex.usbaudioplayershared;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talridex.usbplayernative.ESDAlbum;

import java.util.ArrayList;

/**
 * Grid variant of AlbumListAdapter: a cell with a square cover of the cell width that
 * PlaylistBrowser computed, and the plain title (no row layout, no badge).
 */
public class SimpleAlbumListAdapter extends AlbumListAdapter {

    SimpleAlbumListAdapter(AppCompatActivity activity, ArrayList<ESDAlbum> albums, LibraryProvider db, int cellWidth, boolean enableFastScroll, boolean canDelete, AlbumBrowserFragment fragment, boolean fillDetails, boolean deletable, String title) {
        // Passes every argument on unchanged; this class keeps no state of its own.
        super(activity, albums, db, cellWidth, enableFastScroll, canDelete, fragment, fillDetails, deletable, title);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; the parent is only
        // used to build the layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_grid_item, parent, false);
        // The views are looked up once here, so binding can reach them later without another
        // findViewById.
        ImageLoadTask.AlbumViews cell = new ImageLoadTask.AlbumViews();
        cell.titleText = (TextView) itemView.findViewById(ResourceIds.titleText);
        cell.subtitleText = (TextView) itemView.findViewById(ResourceIds.subtitleText);
        cell.detailText = (TextView) itemView.findViewById(ResourceIds.detailText);
        cell.coverImage = (ImageView) itemView.findViewById(ResourceIds.coverImage);
        cell.overlayImage = (ImageView) itemView.findViewById(ResourceIds.overlayImage);
        cell.playButton = (ImageView) itemView.findViewById(ResourceIds.playButton);
        cell.menuButton = (ImageView) itemView.findViewById(ResourceIds.menuButton);
        // Square covers of the cell width
        cell.coverImage.getLayoutParams().height = itemHeight;
        // The overlay gets the same height as the cover, so it lies exactly over it.
        cell.overlayImage.getLayoutParams().height = itemHeight;
        cell.boundKey = "";

        // The views ride on the holder, which is how the bind step of the base adapter finds them.
        ItemViewHolder holder = new ItemViewHolder(itemView);
        holder.views = cell;
        return holder;
    }
}
