/*
 * Shows one stored playlist's tracks in a RecyclerView, where a row tap plays from that position
 * and the rows can be multi-selected for deletion, swiped away with undo, or dragged into a new
 * order when the list is unsorted. onCreateView reads the bundle arguments and binds to the
 * service, and onServiceBound then loads the tracks asynchronously, wraps them in a sort
 * decorator, refreshes the adapter and writes the header count and total time. Every edit changes
 * the displayed tracks list, usually also sortedPlayList.originals, and saves through
 * PlayListStorage.replacePlayList. The adapter reads the shared flags inSelectionMode and dragMode
 * and the selectedPositions list at bind time, so each flag change is followed by a full adapter
 * refresh.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDPlayList;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Editable PlayList fragment that allows removing songs, re-ordering, etc
 */
public class EditablePlayListFragment extends ServiceFragment {

    /**
     * Side in pixels of the row cover thumbnails, set in onCreate as 40dp times screen density;
     * for example, density 2.0 gives 80.
     */
    private int thumbnailSize;
    /**
     * Fallback cover drawable handed to the image load tasks, built once in onCreate from the art
     * cache.
     */
    private BitmapDrawable defaultArt;
    ESDPlayList playList;
    protected LibraryProvider tracksRequest;
    /**
     * Stays null until the load result arrives in onServiceBound. Sort option 0 means unsorted,
     * and it is the only state that allows dragging and in which onItemClear saves the order.
     */
    TrackSortDecorator2 sortedPlayList;
    private String playListTitle;

    /**
     * The list the adapter displays, so indexes into it are adapter positions. onServiceBound
     * replaces it with the loaded list.
     */
    ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();
    /**
     * Adapter positions of the checked rows, kept in selection order while the action mode is open
     * and cleared in onDestroyActionMode.
     */
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Created in onViewCreated around dragCallback. Drags are started by hand from the cover
     * image's touch listener.
     */
    private androidx.recyclerview.widget.ItemTouchHelper touchHelper;
    RecyclerView recyclerView;
    PlayListAdapter adapter;
    /**
     * True from onCreateActionMode until onDestroyActionMode. While set, a row tap toggles
     * selection instead of playing, and covers show check marks.
     */
    boolean inSelectionMode = false;
    private boolean initialized = false;
    /**
     * Flipped by an options menu item. While set, covers show a drag handle and a touch on a cover
     * starts a drag.
     */
    private boolean dragMode = false;
    private boolean randomOrder = false;
    boolean deletable = false;

    protected View playlistView;
    protected ExecutorService executor;

    /**
     * Stays -1 until read from the arguments. onServiceBound only loads tracks when this is zero
     * or more, and passes it to getBrowseService.
     */
    private int modelNumber = -1;

    /**
     * Position comes from getBindingAdapterPosition at click time, which can be -1 or stale after
     * a removal. The range check makes such clicks do nothing.
     */
    public void showTrackMenu(int position, View view){
        if ((position < 0) || (position >= tracks.size()))
            return;

        TrackPopupMenu.showPopUpMenu(tracks.get(position), getActivity(), -1, view, null, null);
    }

    /**
     * Null until onViewCreated creates it, which is why updateDragEnabled checks it.
     */
    TrackListFragment.SwipeCallback dragCallback = null;

    /**
     * Allows drag only when drag mode is on and the list is unsorted (option 0). Once dragCallback
     * exists, sortedPlayList must be set before this runs.
     */
    void updateDragEnabled(){
        if (dragCallback != null)
            dragCallback.setSwipeEnabled(dragMode && sortedPlayList.getSortOption() == 0);
    }

    /**
     * Sets the inherited bindOnResume flag. onCreateView also calls bindToService whenever
     * arguments are present.
     */
    public EditablePlayListFragment() {
        super();
        bindOnResume = true;
    }


    /**
     * Binds tracks to rows and implements the touch callbacks for dismiss, move and drag end.
     * These edit tracks and originals, then save the list.
     */
    private class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.TrackViewHolder>
                implements TrackListFragment.TouchAdapter {

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder inflates its row once and caches the child views in an AlbumViews, so
            // binding needs no view lookups.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.layoutTrackRow, parent, false);
            ImageLoadTask.AlbumViews albumViews = new ImageLoadTask.AlbumViews();
            albumViews.titleText = v.findViewById(ResourceIds.resourceIdLowerP2);
            albumViews.subtitleText = v.findViewById(ResourceIds.resourceIdLowerQ2);
            albumViews.coverImage = v.findViewById(ResourceIds.resourceIdLowerG2);
            albumViews.menuButton = v.findViewById(ResourceIds.resourceIdLowerW3);
            albumViews.rowRelative = v.findViewById(ResourceIds.resourceIdV3);
            albumViews.countText = v.findViewById(ResourceIds.resourceIdLowerZ1);
            albumViews.badgeImage = v.findViewById(ResourceIds.resourceIdV2);
            albumViews.boundKey = "";
            TrackViewHolder holder = new TrackViewHolder(v);
            holder.views = albumViews;
            return holder;
        }

        /**
         * Tints the row with the selected background while it is dragged. Clearing sets colour 0,
         * which is fully transparent ARGB.
         */
        class TrackViewHolder extends RecyclerView.ViewHolder implements TrackListFragment.DragStateHolder {
            ImageLoadTask.AlbumViews views;

            public TrackViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void showDragState() {
                itemView.setBackgroundResource(BackgroundIds.selectedRow);
            }

            @Override
            public void clearDragState() {
                itemView.setBackgroundColor(0);
            }

        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        /**
         * Fills title, subtitle and duration, then re-registers the click listeners, picks the
         * cover image for the current mode, and colours the text of the playing row. The whole
         * body is in a try, so a failing row is logged and left partly filled.
         */
        @Override
        public void onBindViewHolder(final TrackViewHolder holder, final int position) {
            try {
                final ImageLoadTask.AlbumViews views = holder.views;
                // The context check skips filling when the fragment is detached, because
                // getContext() is then null.
                if (position < tracks.size() && getContext() != null) {
                    ESDTrackInfo info = tracks.get(position).trackInfo;
                    views.titleText.setText(info.getTitle());

                    // Show MQA badge
                    if (views.badgeImage != null)
                        views.badgeImage.setVisibility(info.getM_MQA() && AppConfig.animationsEnabled ? View.VISIBLE : View.INVISIBLE);

                    // Artist "A" with album "B" gives "A / B". Only one of them gives that one
                    // alone, and neither gives an empty string. A non-empty extra description
                    // follows after two spaces, as in "A / B  Live".
                    String info_text = "";

                    if ((info.getArtist() != null) && (info.getArtist().length() > 0) &&
                            (info.getAlbum() != null) && (info.getAlbum().length() > 0)) {
                        info_text = info.getArtist() + " / " + info.getAlbum();
                    } else {
                        if ((info.getArtist() != null) && (info.getArtist().length() > 0))
                            info_text = info.getArtist();
                        else if ((info.getAlbum() != null) && (info.getAlbum().length() > 0))
                            info_text = info.getAlbum();
                    }

                    if ((info.getExtraDescription() != null) && (info.getExtraDescription().length() > 0))  {
                        if (info_text.length() > 0)
                            info_text += "  ";
                        info_text += info.getExtraDescription();
                    }

                    views.subtitleText.setText(info_text);
                    views.countText.setText("");

                    // Format duration
                    long duration = (long) info.getDuration();
                    // The cast truncates the duration to whole units. When it is zero, the CD
                    // frame count is used at 75 frames per second: 13540 frames is 180.53, and
                    // adding 0.5 before truncating gives 181. With neither value, the count text
                    // stays empty.
                    if (duration > 0)
                        views.countText.setText(AppUtils.formatDuration(getContext(), duration));
                    else if (info.getDurationCDFrames() > 0) {
                        double durationD = (double) info.getDurationCDFrames() / 75.0;
                        long asLong = (long)(durationD + 0.5); // round to nearest second
                        views.countText.setText(AppUtils.formatDuration(getContext(), asLong));
                    }

                    // Listeners are set again on every bind and read getBindingAdapterPosition at
                    // click time rather than the bound position, so they still point at the right
                    // track after moves and removals.
                    views.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showTrackMenu(holder.getBindingAdapterPosition(), view);
                        }
                    });
                    // Outside selection mode, this plays the displayed list from the tapped
                    // position. randomOrder is reset to false in onCreateView.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                final int position = holder.getBindingAdapterPosition();
                                final EditablePlayListFragment fragment = outerFragment();
                                final PlayListAdapter adapter = EditablePlayListFragment.PlayListAdapter.this;
                                if (fragment.inSelectionMode)
                                    adapter.toggleSelection(position);
                                else
                                    TrackListAdapter.playTrackAt(position, fragment.tracks, fragment.randomOrder, false, service);
                            } catch (Exception e) {
                                Progress.logE("in onClick ESDEditablePlayList", e);
                            }
                        }
                    });
                    // toggleSelection returns early unless inSelectionMode is true, and
                    // onCreateActionMode sets it, so the action mode must start before the toggle
                    // runs.
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            final int position = holder.getBindingAdapterPosition();
                            ((AppCompatActivity) v.getContext()).startSupportActionMode(actionModeCallback);
                            toggleSelection(position);
                            return true;
                        }
                    });

                    {
                        final EditablePlayListFragment fragment = outerFragment();
                        // Cover priority is check box in selection mode, then drag handle in drag
                        // mode, then an asynchronous art load. Without a bound service, the
                        // previous image is left as it was.
                        if (fragment.inSelectionMode) {
                            if (fragment.selectedPositions.contains(position))
                                views.coverImage.setImageResource(DrawableIds.drawableChecked);
                            else
                                views.coverImage.setImageResource(DrawableIds.drawableUnchecked);
                        } else if (fragment.dragMode) {
                            views.coverImage.setImageResource(DrawableIds.drawableDrag);
                        } else if (service != null) {
                            // Art source order is thumbnail URL, full art URL, the album's art
                            // URL, then a lookup by album ID for database 1 tracks, and finally
                            // generic setup from the queue item. The task runs on the four-thread
                            // executor.
                            ImageLoadTask task = new ImageLoadTask();
                            if ((info.getThumbnailArtURL() != null) && (info.getThumbnailArtURL().length() > 0)) {
                                task.setupCellWithUrl(views, info.getThumbnailArtURL(), views.titleText.getText().toString(), getActivity(), info.getThumbnailArtURL(), null, thumbnailSize);
                            } else if ((info.getArtURL() != null) && (info.getArtURL().length() > 0)) {
                                task.setupCellWithUrl(views, info.getArtURL(), views.titleText.getText().toString(), getActivity(), info.getArtURL(), null, thumbnailSize);
                            } else if ((info.getESDAlbum() != null) && (info.getESDAlbum().getArtURL() != null) && (info.getESDAlbum().getArtURL().length() > 0)) {
                                task.setupCellWithUrl(views, info.getESDAlbum().getArtURL(), views.titleText.getText().toString(), getActivity(), info.getESDAlbum().getArtURL(), null, thumbnailSize);
                            } else if ((tracks.get(position).trackInfo.getDatabaseNr() == 1) && (info.getESDAlbum() != null)) {
                                task.setupForTrackInfo(views, info.getESDAlbum().getID(), views.titleText.getText().toString(), getActivity(), views.titleText.getText().toString() + info.getAlbum(), service.getLibrary(), defaultArt, thumbnailSize, info);
                            } else
                                task.setupForTrack(views, tracks.get(position), views.titleText.getText().toString(), getActivity(), views.titleText.getText().toString() + info.getAlbum(), defaultArt, thumbnailSize);
                            executor.submit(task);
                        }

                        // activeIndex stays -1 when there is no service or getCurrentIndex throws,
                        // so no row is highlighted and all text stays white.
                        long activeIndex = -1;
                        MediaPlaybackService.LocalBinder service2 = service;
                        if (service2 != null) {
                            try {
                                activeIndex = service2.getCurrentIndex();
                            }
                            catch (Exception e2) {
                                Progress.appendErrorLog("Exception in ESDEditablePlayList 346");
                            }
                        }

                        // Only the row at the service's current index gets the colour derived from
                        // its title and album. Every other row is reset to white, so reused
                        // holders do not keep an old highlight.
                        if ((activeIndex >= 0) && (activeIndex == position)) {
                            // Make items with focus stand out
                            int targetAlbumArtColour = AppUtils.getDominantColour(info.getTitle(), info.getAlbum());
                            views.titleText.setTextColor(targetAlbumArtColour);
                            views.subtitleText.setTextColor(targetAlbumArtColour);
                            views.countText.setTextColor(targetAlbumArtColour);
                        } else {
                            views.titleText.setTextColor(Color.WHITE);
                            views.subtitleText.setTextColor(Color.WHITE);
                            views.countText.setTextColor(Color.WHITE);
                        }
                    }
                }

                // The listener checks the flags again at touch time, because they can change after
                // binding. It returns false so the touch still reaches the row's own handlers.
                if (!inSelectionMode)
                    holder.views.coverImage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (!inSelectionMode && dragMode && androidx.core.view.MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
                                EditablePlayListFragment.this.touchHelper.startDrag(holder);
                            return false;
                        }
                    });
            } catch (Exception e) {
                Progress.logE("onBindViewHolder ESDEditablePlayListFragment", e);
            }
        }

        /**
         * The parameter is an Integer, so remove picks ArrayList.remove(Object) and deletes by
         * value: toggling 5 on [5] removes the value 5, not index 5. A full refresh redraws every
         * visible check box.
         */
        void toggleSelection(Integer val) {
            final EditablePlayListFragment f = outerFragment();
            if (!f.inSelectionMode) return;
            if (f.selectedPositions.contains(val)) {
                f.selectedPositions.remove(val);
            } else {
                f.selectedPositions.add(val);
            }
            notifyDataSetChanged();
        }


        /**
         * Finds the track in originals before touching tracks. It removes from both lists, saves
         * originals, and offers an undo in a snackbar. The undo puts the captured item back at the
         * same display position and originals index, then saves again.
         */
        @Override
        public void onItemDismiss(final int position) {
            try {
                // -1 when the track is not in originals. In that case only tracks loses the
                // item.
                int index = indexOfTrack(tracks.get(position));
                if (index >= 0)
                    sortedPlayList.originals.remove(index);

                // Keep track which track we removed
                final MediaQueue.QueueItem removed = tracks.get(position);

                // Actually delete
                tracks.remove(position);
                notifyDataSetChanged();
                // The stored playlist is originals, not the displayed tracks list.
                PlayListStorage.replacePlayList(getActivity(), playListTitle, sortedPlayList.originals, ScreenSlidePagerActivity.m_activity.getPlaybackService());

                View view = ScreenSlidePagerActivity.m_activity.findViewById(ResourceIds.resourceIdJ2);
                Snackbar.make(view, getString(StringResources.stringLowL5), Snackbar.LENGTH_LONG).setAnchorView(view)
                        .setAction(getString(StringResources.stringLowV5), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {

                                    tracks.add(position, removed);
                                    sortedPlayList.originals.add(index, removed);

                                    notifyDataSetChanged();
                                    PlayListStorage.replacePlayList(getActivity(), playListTitle, sortedPlayList.originals, ScreenSlidePagerActivity.m_activity.getPlaybackService());
                                } catch (Exception e) {
                                    ErrorReporter.showExceptionDialog(getActivity(), "Snackbar undo", e, true);
                                }
                            }
                        })
                        .show();
            } catch (Exception e) {
                Progress.logE("in onItemRemove ESDEditablePlayList", e);
            }

            notifyItemRemoved(position);
        }


        /**
         * Saves the displayed order only when the list is unsorted, so the moves made by
         * onItemMove are stored.
         */
        @Override
        public void onItemClear(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (sortedPlayList.getSortOption() == 0)
                PlayListStorage.replacePlayList(getActivity(), playListTitle, tracks, ScreenSlidePagerActivity.m_activity.getPlaybackService());
        }

        /**
         * Moves one element. Moving from 2 to 0 in [a, b, c] gives [c, a, b]. In a sorted list, a
         * toast is shown and nothing moves. The method always returns true.
         */
        @Override
        public boolean onItemMove(final int _fromPosition, final int _toPosition) {
            try {
                if (sortedPlayList.getSortOption() == 0) {
                    // order is unsorted, so moving makes sense
                    MediaQueue.QueueItem movedTrack = tracks.remove(_fromPosition);
                    tracks.add(_toPosition, movedTrack);
                    notifyItemMoved(_fromPosition, _toPosition);
                } else
                    ErrorReporter.showShortToast(getActivity(), StringResources.stringCapS);
            } catch(Exception e) {
                Progress.logE("in onItemMove ESDEditablePlayList", e);
            }
            return true;
        }

        final EditablePlayListFragment outerFragment() { return EditablePlayListFragment.this; }
    }

    /**
     * The contextual action bar's lifecycle switches selection mode on and off and owns the
     * contents of selectedPositions.
     */
    private final androidx.appcompat.view.ActionMode.Callback actionModeCallback = new androidx.appcompat.view.ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            inSelectionMode = true;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(MenuIds.actionModeMenu, menu);

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Returns false because the menu is not changed. A runnable posted with a 1 ms delay
            // looks up the close button, first by the platform ID name and then by the app's ID.
            // It paints the button's parent with the current track's dark vibrant palette colour,
            // or black when the palette has none.
            if (getActivity() == null) return false;

            final ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
            decorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final int closeResId = getResources().getIdentifier("action_mode_close_button", "id", "android");
                    View viewRes = decorView.findViewById(closeResId);
                    if (viewRes == null)
                        viewRes = decorView.findViewById(ResourceIds.resourceIdG);
                    if (viewRes != null) {
                        if (service.getPlaylist() != null && service.getPlaylist().getCurrentTrackInfo() != null) {
                            ESDTrackInfo info = service.getPlaylist().getCurrentTrackInfo();

                            OneImageCache artCache = AppUtils.findDefaultCache(info.getTitle(), info.getAlbum());
                            if (artCache != null) {
                                androidx.palette.graphics.Palette texture = artCache.getPalette();
                                if (texture != null) {
                                    View parentView = (View) viewRes.getParent();
                                    parentView.setBackgroundColor(texture.getDarkVibrantColor(Color.BLACK));
                                }
                            }
                        }
                    }
                }
            }, 1);


            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            // Selected positions are mapped to originals indexes first, while tracks still holds
            // them. Then both lists are cut from the highest index down. Selecting [4, 1] sorts to
            // [1, 4], so removing 4 first leaves index 1 still valid.
            if (item.getItemId() == ResourceIds.resourceIdLowerR) {
                // This will be sorted for removal
                ArrayList<Integer> indices = new ArrayList<Integer>();

                // first determine the track positions in the sorted list
                for (int i = 0; i < selectedPositions.size(); ++i) {
                    int pos = selectedPositions.get(i);
                    int index = indexOfTrack(tracks.get(pos));
                    if (index >= 0)
                        indices.add(index);
                }

                // positions are stored in selection order, sort them so removing from the end keeps the others valid
                Collections.sort(selectedPositions);

                // remove tracks from unsorted array
                for (int i = selectedPositions.size() - 1; i >= 0; --i) {
                    int pos = selectedPositions.get(i);
                    if ((pos >= 0) && (pos < tracks.size()))
                    tracks.remove(pos);
                }

                Collections.sort(indices);

                // remove tracks from sorted array
                for (int i = indices.size() - 1; i >= 0; --i) {

                    int pos = indices.get(i);
                    if ((pos >= 0) && (pos < sortedPlayList.originals.size()))
                        sortedPlayList.originals.remove(pos);
                }

                adapter.notifyDataSetChanged();
                PlayListStorage.replacePlayList(getActivity(), playListTitle, sortedPlayList.originals, ScreenSlidePagerActivity.m_activity.getPlaybackService());
            }
            // Finishing the mode calls onDestroyActionMode, which clears the selection and leaves
            // selection mode.
            mode.finish(); // Action picked, so close the CAB
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            // Resetting here covers every way the mode can close, whether by an action or by the
            // close button.
            inSelectionMode = false;
            selectedPositions.clear();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns -1 when the playlist has not loaded yet or the item is not found. Matching uses
     * equals, so with duplicates it returns the first one.
     */
    private int indexOfTrack(MediaQueue.QueueItem track) {
        if (sortedPlayList != null)
            return sortedPlayList.originals.indexOf(track);
        return -1;
    }

    /**
     * Refreshes all rows so the highlight of the playing track follows playback changes.
     */
    @Override
    protected void onMetaChanged() {
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    /**
     * A new adapter is made for each view creation. Swiping starts disabled, and updateDragEnabled
     * turns it on once drag mode is set and the list is unsorted.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new PlayListAdapter();
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

        dragCallback = new TrackListFragment.SwipeCallback(adapter);
        touchHelper = new androidx.recyclerview.widget.ItemTouchHelper(dragCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        dragCallback.setSwipeEnabled(false);
    }

    /**
     * The load result replaces tracks and passes the same list to a new ReversibleOptionList,
     * which is sorted with the saved option before the drag state and rows are refreshed. The
     * header then gets the track count and, when known, the total duration.
     */
    @Override
    protected void onServiceBound(){
        if (modelNumber >= 0) {
            tracksRequest = service.getSourceDatabase(service.getBrowseService(modelNumber));
            tracksRequest.getTracksOfPlayListProvider(playList).load(new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> t) {
                    try {
                        tracks = t;
                        sortedPlayList = new ReversibleOptionList("UAPPPlayListSortOption", t);
                        sortedPlayList.sort();
                        updateDragEnabled();
                        adapter.notifyDataSetChanged();

                        TextView tv2 = (TextView) playlistView.findViewById(ResourceIds.resourceIdLowerP2);
                        if (tv2 != null) {
                            String infoStr = getString(StringResources.stringCapP6) + ": " + tracks.size();

                            // Durations 180 and 240 add up to 420, which goes to formatDuration. A
                            // null item or a track without a positive duration resets the total to
                            // 0, and the total is then left out.
                            double duration = 0;

                            // the total is only shown when every track has a known duration
                            for (Iterator<MediaQueue.QueueItem> it = tracks.iterator(); it.hasNext(); ) {
                                MediaQueue.QueueItem item = it.next();
                                if (item == null) {
                                    duration = 0;
                                    break;
                                }
                                if ((item.trackInfo != null) && (item.trackInfo.getDuration() > 0)) {
                                    duration += item.trackInfo.getDuration();
                                } else {
                                    duration = 0;
                                    break;
                                }
                            }

                            if (duration > 0) {
                                if (getContext() != null)
                                    infoStr += " / " + getString(StringResources.stringCapJ0) + ": " + AppUtils.formatDuration(getContext(), (long) duration);
                            }

                            tv2.setText(infoStr);
                        }
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(getActivity(), "in onServiceConnected ESDEditablePlayListFragment", e, true);
                    }
                }
            }, 0, -1);
        }
    }

    /**
     * The executor runs the image load tasks that onBindViewHolder submits, with at most four at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executor = Executors.newFixedThreadPool(4);
        setHasOptionsMenu(true);
        thumbnailSize = (int) (40 * getResources().getDisplayMetrics().density);
        Bitmap bitmap = AppUtils.getArtCache(getActivity()).findLargerOrScaled(new OneImageCache.Dimensions(thumbnailSize, thumbnailSize),true);
        defaultArt = new BitmapDrawable(getResources(), bitmap);

    }

    /**
     * shutdown accepts no new tasks but lets the tasks already queued finish.
     */
    @Override
    public void onDestroy() {
        if (executor != null)
            executor.shutdown();
        super.onDestroy();
    }

    /**
     * Items are only added while the fragment is visible. super is called on both paths.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(!isVisible()) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
        inflater.inflate(MenuIds.optionsMenu, menu);

        // Make sure we also call our parent fragment
        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            // The first two items add the whole displayed list to the queue, through the playlist
            // and through the service respectively.
            if (id == ResourceIds.resourceIdLowerK) {
                service.getPlaylist().addTracksToQueue(service.serviceRef.get(), tracks, false, false);
                return true;
            }
            if (id == ResourceIds.resourceIdM) {
                service.addToQueue(tracks, false);
                return true;
            }
            if (id == ResourceIds.resourceIdW3) {
                // The sort options listener updates the drag state and redraws, because a new sort
                // option can allow or forbid dragging.
                if (getContext() != null)
                    sortedPlayList.addSortOptions(getContext(), new ActionListener() {
                        @Override
                        public void onAction() {
                            try {
                                updateDragEnabled();
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Progress.logE("showSortOptions ESDEditablePlayList", e);
                            }
                        }
                    });
            } else if (id == ResourceIds.resourceIdLowerU) {
                // sortedPlayList is checked because this item can be used before the tracks finish
                // loading.
                dragMode = !dragMode;
                if (sortedPlayList != null)
                    updateDragEnabled();
                adapter.notifyDataSetChanged();
                return true;
            }
            return false;
        } catch(Exception e) {
            Progress.logE("Exception in onOptionsItemSelected ESDEditablePlayList", e);
        }
        return false;
    }

    /**
     * The inflated view is kept across view recreations. A kept view is first detached from its
     * old parent, because a View can have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (playlistView != null) {
            ViewGroup parent = (ViewGroup) playlistView.getParent();
            if (parent != null)
                parent.removeView(playlistView);
        } else {
            playlistView = inflater.inflate(LayoutIds.layoutPlaylistFragment, container, false);
            recyclerView = playlistView.findViewById(ResourceIds.resourceIdQ3);
        }

        // The arguments are read again on each call. Binding to the service leads to
        // onServiceBound, which loads the playlist named by these values.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            randomOrder = false;
            deletable = bundle.getBoolean("i_deletable");
            modelNumber = bundle.getInt("ModelNr");
            playListTitle = bundle.getString("ESDPlayList_Title");
            playList = com.talridex.usbaudioplayershared.PlayListAdapter.getPlayListFromBundle(bundle);

            bindToService();
        }

        return playlistView;
    }


    /**
     * The action bar title shows the playlist title with its file extension stripped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            androidx.appcompat.app.ActionBar ab21 = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab21 != null) {
                if (playListTitle != null)
                    ab21.setTitle(AppUtils.stripFileExtension(playListTitle));
            }
        }
    }
}
