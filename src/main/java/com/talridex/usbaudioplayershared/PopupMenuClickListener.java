/*
 * Handles a choice from one track's popup menu. It compares the clicked item's title with the
 * app's localized strings and runs the matching action on the track stored at a fixed position in
 * the adapter's item list. The adapter, position and anchor view are captured when
 * TrackListAdapter.onItemClick builds the menu, so each listener serves a single row. Actions go
 * to the playback binder, playlist storage, the adapter's database or the LocalDatabase singleton,
 * dialogs, or new fragments. Actions that drop a row change the adapter's items and call
 * notifyDataSetChanged so the list redraws. Exceptions from any action are caught and shown in an
 * error dialog.
 */
package com.talridex.usbaudioplayershared;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDTrackInfo;

import java.util.ArrayList;

/**
 * Listener for menu clicks in the popup menu of a track
 */
class PopupMenuClickListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    /**
     * Supplies the item list, activity, database, playlist and transition prefix used by every
     * action; MetaDataClosedListener also reads it to refresh the list.
     */
    final TrackListAdapter trackListAdapter;
    /**
     * Index into trackListAdapter.items, fixed when the menu was built and not re-read, so it
     * names whatever item sits at that index when the click arrives.
     */
    final int position;
    /**
     * The view the menu was anchored to; its parent is treated as the row when looking up the
     * cover image for the album transition.
     */
    final View anchorView;

    PopupMenuClickListener(TrackListAdapter trackListAdapter, int i, View view) {
        this.trackListAdapter = trackListAdapter;
        this.position = i;
        this.anchorView = view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            // Returning true here consumes the click without acting; every action below therefore
            // requires a bound playback service, even those that never use it.
            if (item == null || AppUtils.playbackBinder == null) {
                return true;
            }
            // Entries are matched by title because onItemClick adds them with a title only and no
            // item IDs; compareTo(...) == 0 is an exact, case-sensitive match against the same
            // localized strings.
            String menuItem = item.getTitle().toString();
            if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.play_now)) == 0) {
                // Hands the single queue item to the playback service to start immediately; the
                // adapter list is left unchanged.
                AppUtils.playbackBinder.playQueueItemNow(this.trackListAdapter.items.get(this.position));
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.add_to_playlist)) == 0) {
                // The playlist helpers take a list, so the one chosen track is wrapped in a new
                // one-element list.
                ArrayList<QueueItem> items = new ArrayList<>();
                items.add(this.trackListAdapter.items.get(this.position));
                PlayListStorage.askToAddToPlayList(this.trackListAdapter.activity, items,
                        ScreenSlidePagerActivity.m_activity.getPlaybackService(), false);
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.remove_from_queue)) == 0) {
                // Removes the item from the playback service's queue through the service
                // reference; the adapter's own items stay as they are.
                AppUtils.playbackBinder.getPlaylist().removeQueueItem(AppUtils.playbackBinder.serviceRef.get(), this.trackListAdapter.items.get(this.position));
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.show_metadata)) == 0) {
                // The closing callback lets the list redraw once the metadata dialog finishes.
                Progress.showMetaDataDialog(this.trackListAdapter.activity, this.trackListAdapter.items.get(this.position),
                        new MetaDataClosedListener(this));
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.remove_from_list)) == 0) {
                // The row is removed and redrawn first, then the whole remaining items list is
                // saved under playlistName, replacing the stored playlist.
                this.trackListAdapter.items.remove(this.position);
                this.trackListAdapter.notifyDataSetChanged();
                PlayListStorage.replacePlayList(this.trackListAdapter.activity, this.trackListAdapter.playlistName, this.trackListAdapter.items, ScreenSlidePagerActivity.m_activity.getPlaybackService());
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.tidal_add_to_favorites)) == 0) {
                // database is a LibraryProvider; casting null yields null, so the check below
                // covers an adapter without a database, and onItemClick offers this entry only
                // when database is a TidalDatabase.
                TidalDatabase tidalDB = (TidalDatabase) this.trackListAdapter.database;
                if (tidalDB != null) {
                    tidalDB.addTrackToFavorites(this.trackListAdapter.items.get(this.position).trackInfo.getID());
                }
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.tidal_add_to_playlist)) == 0) {
                TidalDatabase tidalDB2 = (TidalDatabase) this.trackListAdapter.database;
                if (tidalDB2 != null) {
                    ArrayList<QueueItem> items2 = new ArrayList<>();
                    items2.add(this.trackListAdapter.items.get(this.position));
                    tidalDB2.askToAddToPlayList(this.trackListAdapter.activity, items2);
                }
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.track_radio)) == 0) {
                // Get Radio for track and display
                TrackListAdapter.startTidalRadio(this.trackListAdapter.database, this.trackListAdapter.items.get(this.position).trackInfo.getID(), this.trackListAdapter.activity);
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.local_add_to_playlist)) == 0) {
                // Uses the LocalDatabase singleton for the activity rather than the adapter's
                // database field.
                LocalDatabase localDB = LocalDatabase.getInstance(this.trackListAdapter.activity);
                if (localDB != null) {
                    ArrayList<QueueItem> items3 = new ArrayList<>();
                    items3.add(this.trackListAdapter.items.get(this.position));
                    localDB.askToAddToPlaylist(this.trackListAdapter.activity, items3);
                }
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.local_add_to_favorites)) == 0) {
                LocalDatabase localDB2 = LocalDatabase.getInstance(this.trackListAdapter.activity);
                if (localDB2 != null) {
                    localDB2.addTrackToFavorites(this.trackListAdapter.items.get(this.position).trackInfo.getID());
                }
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.tidal_remove_from_favorites)) == 0) {
                TidalDatabase tidalDB3 = (TidalDatabase) this.trackListAdapter.database;
                if (tidalDB3 != null) {
                    // Guards the removal below; when out of range a toast is shown and the list is
                    // left as it is.
                    if (this.position < this.trackListAdapter.items.size()) {
                        // The favorite is removed from the database first; only then is the row
                        // dropped locally and the list redrawn.
                        tidalDB3.removeTrackFromFavorites(this.trackListAdapter.items.get(this.position).trackInfo.getID());
                        this.trackListAdapter.items.remove(this.position);
                        this.trackListAdapter.notifyDataSetChanged();
                    } else {
                        ErrorReporter.showShortToast(this.trackListAdapter.activity, "Internal error: position out of bounds!");
                    }
                }
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.tidal_remove_from_playlist)) == 0) {
                TidalDatabase tidalDB4 = (TidalDatabase) this.trackListAdapter.database;
                // The playlist object is required because its ID identifies which remote playlist
                // to edit.
                if (tidalDB4 != null && this.trackListAdapter.playList != null) {
                    if (this.position < this.trackListAdapter.items.size()) {
                        // The adapter position is passed as the playlist index, so this relies on
                        // the adapter's items being in the playlist's stored order; for example,
                        // position 3 removes the fourth stored entry.
                        tidalDB4.removePlaylistItemAt(this.trackListAdapter.activity, this.trackListAdapter.playList.getID(), this.position);
                        this.trackListAdapter.items.remove(this.position);
                        this.trackListAdapter.notifyDataSetChanged();
                    } else {
                        ErrorReporter.showShortToast(this.trackListAdapter.activity, "Internal error: position out of bounds!");
                    }
                }
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.local_remove_from_playlist)) == 0) {
                LocalDatabase localDB = LocalDatabase.getInstance(this.trackListAdapter.activity);
                if (localDB != null && this.trackListAdapter.playList != null) {
                    if (this.position < this.trackListAdapter.items.size()) {
                        ArrayList<QueueItem> tracks = new ArrayList<>();
                        tracks.add(this.trackListAdapter.items.get(this.position));
                        // Unlike the index-based remote removal, the local playlist is edited by
                        // passing the track item itself.
                        localDB.deleteTracksFromPlaylist(this.trackListAdapter.activity, this.trackListAdapter.playList.getID(), tracks);
                        this.trackListAdapter.items.remove(this.position);
                        this.trackListAdapter.notifyDataSetChanged();
                    } else {
                        ErrorReporter.showShortToast(this.trackListAdapter.activity, "Internal error: position out of bounds!");
                    }
                }
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.local_remove_from_favorites)) == 0) {
                LocalDatabase localDB3 = LocalDatabase.getInstance(this.trackListAdapter.activity);
                if (localDB3 != null) {
                    if (this.position < this.trackListAdapter.items.size()) {
                        ArrayList<String> ids2 = new ArrayList<>();
                        ids2.add(this.trackListAdapter.items.get(this.position).trackInfo.getID());
                        // Only the third list carries the track ID; the first two are passed
                        // empty.
                        localDB3.removeFromFavorites(new ArrayList<>(), new ArrayList<>(), ids2);
                        this.trackListAdapter.items.remove(this.position);
                        this.trackListAdapter.notifyDataSetChanged();
                    } else {
                        ErrorReporter.showShortToast(this.trackListAdapter.activity, "Internal error: position out of bounds!");
                    }
                }
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.show_album)) == 0) {
                // Skips silently when the slot holds no item.
                if (this.trackListAdapter.items.get(this.position) != null) {
                    try {
                        // Show the album of this track
                        String albumID = this.trackListAdapter.items.get(this.position).trackInfo.getAlbumID();
                        // A null or empty ID falls back to the album object.
                        // "" with album ID "42" becomes "42".
                        if (albumID == null || albumID.length() == 0) {
                            ESDAlbum esdAlbum = this.trackListAdapter.items.get(this.position).trackInfo.getESDAlbum();
                            if (esdAlbum != null) {
                                albumID = esdAlbum.getID();
                            }
                        }
                        // With no ID from either the track or its album object, nothing is opened.
                        if (albumID != null && albumID.length() > 0) {
                            MediaPlaybackService.LocalBinder playbackBinder = AppUtils.playbackBinder;
                            if (playbackBinder != null) {
                                // Picks the database the track came from via its model, so a mixed
                                // queue opens each album in its own source; the adapter's database
                                // is the fallback.
                                LibraryProvider db = playbackBinder.getSourceDatabase(this.trackListAdapter.items
                                        .get(this.position).model);
                                if (db == null) {
                                    // use default
                                    db = this.trackListAdapter.database;
                                }
                                if (db != null) {
                                    // Transition data: the title holds the adapter's prefix, and
                                    // an entry maps the track's unique ID to the cover image's
                                    // transition name, which together with the views list lets the
                                    // album screen animate from this row's cover.
                                    MediaMetadata pair = new MediaMetadata();
                                    ArrayList<View> views = new ArrayList<>();
                                    View rowView = (View) this.anchorView.getParent();
                                    views.add(rowView.findViewById(R.id.cover_image));
                                    pair.title = this.trackListAdapter.transitionPrefix;
                                    ArrayList<String> objects = new ArrayList<>();
                                    objects.add(rowView.findViewById(R.id.cover_image).getTransitionName());
                                    pair.putEntry(this.trackListAdapter.items.get(this.position).trackInfo.getUniqueID(), objects);
                                    // albumID acts only as the gate above; the album object itself
                                    // is what gets passed on.
                                    AlbumListAdapter.displayTracksOfAlbum(this.trackListAdapter.items.get(this.position).trackInfo.getESDAlbum(), this.trackListAdapter.activity, db, false, false, false, views,
                                            pair);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Errors while opening the album get their own dialog here, so the outer
                        // handler does not see them.
                        ErrorReporter.showExceptionDialog(this.trackListAdapter.activity, "in ShowAlbum", e, true);
                    }
                }
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.share)) == 0) {
                ESDTrackInfo trackInfo = this.trackListAdapter.items.get(this.position).trackInfo;
                // Sharing is offered only for a TidalDatabase source with track info present;
                // otherwise the click does nothing.
                if ((this.trackListAdapter.database instanceof TidalDatabase) && (trackInfo != null)) {
                    Intent sendIntent = new Intent();
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Listen to \"" + trackInfo.getTitle() + "\" on TIDAL");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The message carries the title, the artist and a web address built from the
                    // track ID.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this track on TIDAL: \"" + trackInfo.getTitle() + "\" by " + trackInfo.getArtist() + "\n" + "https://tidal.com/track/" + trackInfo.getID());

                    // The chooser lets the user pick which app sends the text.
                    this.trackListAdapter.activity.startActivity(Intent.createChooser(sendIntent, "Share by"));
                }
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.delete_from_storage)) == 0) {
                ESDTrackInfo trackInfo2 = this.trackListAdapter.items.get(this.position).trackInfo;
                if ((this.trackListAdapter.database instanceof LibraryDatabase) && (trackInfo2 != null)) {
                    // Only asks for confirmation; the deletion itself is left to
                    // PopupConfirmDeleteListener, which receives this listener and the track.
                    ErrorReporter.askQuestionWithLinks(this.trackListAdapter.activity, this.trackListAdapter.activity.getString(R.string.confirm_delete_track, trackInfo2.getTitle()), this.trackListAdapter.activity.getString(android.R.string.ok), this.trackListAdapter.activity.getString(android.R.string.cancel), new PopupConfirmDeleteListener(this, trackInfo2));
                }
            } else if (menuItem.compareTo(this.trackListAdapter.activity.getString(R.string.show_artist)) == 0) {
                if (this.trackListAdapter.database instanceof TidalDatabase) {
                    // The artist screen gets the artist's ID and name as string arguments under
                    // the keys ArtistID and ArtistName.
                    Fragment thisFragment = new TidalSingleArtistFragment();
                    Bundle args = new Bundle();
                    args.putString("ArtistID", this.trackListAdapter.items.get(this.position).trackInfo.getESDArtist().getID());
                    args.putString("ArtistName", this.trackListAdapter.items.get(this.position).trackInfo.getArtist());
                    thisFragment.setArguments(args);
                    ScreenSlidePagerActivity.m_activity.showFragment(thisFragment, "TidalSingleArtistFragment", null, null, true);
                }
            }
        } catch (Exception e2) {
            // Catches failures from any branch, including a position that no longer fits the list,
            // and reports them in a dialog.
            ErrorReporter.showExceptionDialog(this.trackListAdapter.activity, "in showPopUpMenu ESDTrackInfoAdapter", e2, true);
        }
        // Every path that reaches the title comparisons returns false, unlike the early exit
        // above.
        return false;
    }
}
