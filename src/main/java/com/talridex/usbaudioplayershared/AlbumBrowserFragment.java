/*
 * Shows a set of ESDAlbum items through the PlaylistBrowser base, using a list adapter or a grid
 * adapter, and for the transition layout it wires header buttons that play, shuffle, queue or
 * favorite the whole set. Actions on the whole set go through loadAllTracks, which asks sourceType
 * for one album's tracks at a time. Each result is appended to one shared list and the next index
 * goes to FillAlbumsCallback, which either requests the next album or closes the progress window
 * and hands the gathered tracks to the caller. Static helpers rebuild an album from a Bundle and
 * work out grid column counts and widths from preferences and the display. setData replaces the
 * items only when titles or artists differ, and reruns setupButtons and fillAdapter once a view
 * exists.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talridex.usbplayernative.ESDAlbum;

import java.util.ArrayList;

// Fragment that shows albums as a grid or a list depending on the settings
public class AlbumBrowserFragment extends PlaylistBrowser<ESDAlbum> {

    /**
     * Passed to both adapters as they are created; setData may replace it.
     */
    private boolean showArtwork = true;
    /**
     * Chooses the transition layout in onCreateView and gates setupButtons, so when false no
     * header text, header buttons or transition name are set up.
     */
    private boolean sharedTransition = false;
    /**
     * Passed to both adapters as they are created; setData may replace it.
     */
    boolean allowShuffle = false;
    /**
     * An empty string hides the header view, while null makes setupButtons return before any
     * button is wired.
     */
    private String headerText = "";
    /**
     * Assigned only in setupButtons, so it stays null without the transition layout, and the
     * favorite lookup callback then returns without doing anything.
     */
    private ImageButton favoriteButton = null;
    /**
     * An empty value turns off both the favorite handling and the show-tracks-from-artist menu
     * action.
     */
    private String artistId = "";
    /**
     * Local copy of the favorite state: set from the isArtistFavorite result and flipped on each
     * favorite click, so the next click knows whether to add or remove.
     */
    boolean isFavorite = false;

    /**
     * Only the tag is set here; sharedTransition stays false, so the default layout is inflated
     * and no header buttons are wired.
     */
    public AlbumBrowserFragment( ) {
        fragmentTag = "ESDAlbumBrowserFragment";
    }

    public AlbumBrowserFragment(ArrayList<ESDAlbum> albums, LibraryProvider sourceType, boolean showArtwork, boolean allowShuffle, boolean isEditable, boolean isSearchable, boolean sharedTransition, String headerText, String id, String artistId) {
        super(albums, sourceType, isEditable, isSearchable, id);
        fragmentTag = "ESDAlbumBrowserFragment";
        this.showArtwork = showArtwork;
        this.allowShuffle = allowShuffle;
        this.sharedTransition = sharedTransition;
        this.headerText = headerText;
        // offset is read from this.items as stored by the super constructor, so it equals the
        // number of albums held once construction ends; setData resets it the same way.
        this.offset = this.items.size();
        this.artistId = artistId;
    }

    // Alternative constructor using artists loader
    public AlbumBrowserFragment(ArrayList<ESDAlbum> items, LibraryProvider sourceType, boolean showArtwork, boolean allowShuffle, boolean isEditable, boolean isSearchable, boolean sharedTransition, String headerText, String id, ArtistsLoader fetcher, int sizeCutoff, String artistId) {
        // Runs the main constructor first so every field is set before setFetcher stores the
        // loader and the size cutoff.
        this(items, sourceType, showArtwork, allowShuffle, isEditable, isSearchable, sharedTransition, headerText, id, artistId);
        setFetcher( fetcher, sizeCutoff);
    }

    // Helper class
    // |FillAlbumsCallback| has the responsibility to collectively call the callback
    // |onDone| within a nested callback
    class FillAlbumsCallback implements VolumeCallback {
        /**
         * The shared list that every loadTracksOfAlbum call in one run appends to; it is the same
         * list the onDone closure in loadAllTracks hands on.
         */
        ArrayList<MediaQueue.QueueItem> tracks;
        /**
         * Called once, after the last album has loaded.
         */
        FinishedCallback onDone;

        FillAlbumsCallback(ArrayList<MediaQueue.QueueItem> tracks, FinishedCallback onDone) {
            this.tracks = tracks;
            this.onDone = onDone;
        }

        // If the index value is smaller than our album count
        // then load more tracks via |LibraryProvider.getTracksOfAlbum()|
        @Override
        public void onValueChanged(int newValue) {
            // newValue is the index of the next album to load, because loadTracksOfAlbum reports i
            // + 1 after album i. With three albums, album 0 is started by loadAllTracks, indexes 1
            // and 2 load here, and index 3 equals items.size(), so the else branch finishes the
            // run.
            if (newValue < items.size()) {
                // The progress bar counts albums started against the maximum of items.size(), so
                // index 1 shows 2.
                Progress.updateProgressValue(newValue + 1);

                // Passing this same callback again chains the requests, so albums load one after
                // another and their tracks keep album order.
                loadTracksOfAlbum(items.get(newValue).getID(), tracks, FillAlbumsCallback.this, newValue);
            } else {
                // The window opened in loadAllTracks is closed only here, just before the result
                // is handed over.
                Progress.closeProgressWindow();
                onDone.onFinished();
            } // if
        } // onValueChanged()
    } // class FillAlbumsCallback

    // Load all tracks of the album with the given |id|
    // and append them to the given |tracks|.
    // When this is done then report the next index to |vcl|
    private void loadTracksOfAlbum( String id, final ArrayList<MediaQueue.QueueItem> tracks, final VolumeCallback vcl, final int i) {
        sourceType.getTracksOfAlbum(id, new ResultCallback<MediaQueue.QueueItem>() {
            @Override
            public void onResult(ArrayList<MediaQueue.QueueItem> results) {
                // A null result adds nothing, but the index still moves on, so one album without
                // results does not stop the chain.
                if (results != null)
                    tracks.addAll(results);

                vcl.onValueChanged(i + 1);
            }
        }, 0, 0);
    } // loadTracksOfAlbum()

    // Load all the tracks of the contained albums and then execute the callback
    @SuppressWarnings({"unchecked"})
    private void loadAllTracks(final ResultCallback<MediaQueue.QueueItem> callback) {
        // With no albums nothing happens: no progress window opens and the callback is never
        // called.
        if (items.size() > 0) {
            // Captured both by FillAlbumsCallback, which fills it, and by the closure below, which
            // passes it on.
            final ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();

            Progress.openProgressWindow(getString(StringResources.loadingTracks));
            Progress.setProgressMax(items.size());

            // Album 0 is requested directly with index 0; every later album is requested by
            // FillAlbumsCallback as each index is reported back.
            loadTracksOfAlbum(items.get(0).getID(), tracks,
                    new FillAlbumsCallback(tracks,
                        new FinishedCallback() {
                            @Override
                            public void onFinished() {
                                // Receives every gathered track in album order, once
                                // FillAlbumsCallback has passed the last index.
                                callback.onResult(tracks);
                            }
                        }),
                    0);
        } // if
    } // loadAllTracks()

    // Show the "add to" dialog and react on selections of it
    private void showAddToChoiceDialog() {
        final ArrayList ac = new ArrayList();
        // These two values must match the order in which the labels are added below, since the
        // dialog reports the tapped row's position.
        final int addToQueue = 0;
        final int addToPlayList = 1;

        ac.add(getString(StringResources.addToQueue));
        ac.add(getString(StringResources.addToPlaylist));
        // This local named items hides the album list field inside this method only; loadAllTracks
        // still reads the field.
        final CharSequence[] items = (CharSequence[])ac.toArray(new CharSequence[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(StringResources.addToTitle));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if ((i < 0) || (i >= 2))
                    return;

                switch (i) {
                    case addToPlayList:
                        try {
                            dialogInterface.dismiss();
                            // The playlist path checks the playback binder before loading tracks,
                            // while the queue path below checks it only once the tracks are back.
                            if (AppUtils.playbackBinder != null) {
                                loadAllTracks(
                                        new ResultCallback<MediaQueue.QueueItem>() {
                                            @Override
                                            public void onResult(ArrayList<MediaQueue.QueueItem> results) {
                                                try {
                                                    if (ScreenSlidePagerActivity.m_activity != null) {
                                                        // The playlist dialog is handed the loaded tracks
                                                        // together with the playback service of the shared
                                                        // activity instance.
                                                        PlayListStorage.askToAddToPlayList(getActivity(), results, ScreenSlidePagerActivity.m_activity.getPlaybackService(), false);
                                                    }
                                                } catch (Exception e) {
                                                    Progress.logE("shuffleButton cb", e);
                                                }
                                            }
                                        });
                            } // if
                        } catch (Exception e) {
                            Progress.appendErrorLog("Exception in addToChoiceDialog ESDAlbumBrowserFragment " + e);
                        }

                        break;
                    case addToQueue:
                        try {
                            dialogInterface.dismiss();
                            loadAllTracks(
                                    new ResultCallback<MediaQueue.QueueItem>() {
                                        @Override
                                        public void onResult(ArrayList<MediaQueue.QueueItem> results) {
                                            try {
                                                // Checked inside the callback because the tracks
                                                // arrive asynchronously, after the dialog has
                                                // closed.
                                                if (AppUtils.playbackBinder != null) {
                                                    // Add all the tracks of the albums to the queue
                                                    AppUtils.playbackBinder.getPlaylist().addTracksToQueue(
                                                            AppUtils.playbackBinder.serviceRef.get(),
                                                            results, false, false);
                                                } // if
                                            } catch (Exception e) {
                                                Progress.logE("shuffleButton cb", e);
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            Progress.appendErrorLog("Exception in addToChoiceDialog ESDAlbumBrowserFragment " + e);
                        }

                        break;
                } // switch()
            } // onClick
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    } // showAddToChoiceDialog()

    // Convert a bundle back into an ESDAlbum object
    static ESDAlbum albumFromBundle(Bundle bundle){
        // Without a title entry the bundle counts as holding no album and null is returned; null
        // also comes back when ESDAlbum.createNew gives null, so callers must handle both.
        if (bundle.get("ESDAlbum_Title") == null)
            return null;

        ESDAlbum albumInfo = ESDAlbum.createNew();
        if (albumInfo != null) {
            albumInfo.setTitle(bundle.getString("ESDAlbum_Title"));
            albumInfo.setArtist(bundle.getString("ESDAlbum_Artist"));
            albumInfo.setGenre(bundle.getString("ESDAlbum_Genre"));
            albumInfo.setID(bundle.getString("ESDAlbum_ID"));
            // Missing keys fall back to the Bundle defaults: 0 for ints, false for booleans and
            // null for strings.
            albumInfo.setNrOfTracks(bundle.getInt("ESDAlbum_NrOfTracks"));
            albumInfo.setArtURL(bundle.getString("ESDAlbum_ArtURL"));
            albumInfo.setThumbnailArtURL(bundle.getString("ESDAlbum_ThumbnailArtURL"));
            albumInfo.setYear(bundle.getInt("ESDAlbum_Year"));
            albumInfo.setAddedAt(bundle.getString("ESDAlbum_AddedAt"));
            albumInfo.setMQA(bundle.getBoolean("ESDAlbum_Is_MQA"));
            albumInfo.setMultiDisc(bundle.getBoolean("ESDAlbum_Is_MultiDisc"));
            albumInfo.setArtistID(bundle.getString("ESDAlbum_ArtistID"));
            albumInfo.setRating(bundle.getInt("ESDAlbum_Rating"));
            albumInfo.setAudioQuality(bundle.getString("ESDAlbum_AudioQuality"));
            albumInfo.setArtFile(bundle.getString("ESDAlbum_ArtFile"));
            albumInfo.setEmbeddedArtTrackID(bundle.getString("ESDAlbum_EmbeddedArtTrackID"));
            albumInfo.setCacheArtFileName(bundle.getString("ESDAlbum_CacheArtFileName"));
        } // if

        return albumInfo;
    } // albumFromBundle()

    // Utility function to compute the width of a grid column
    // from the current device's screen width and the number of columns
    public static int calcColumnWidth(Activity activity) {
        // Sizes in dp; they are multiplied by the display density below to get pixel sizes.
        int columnWidthDp = 150;
        int columnSpacingDp = 16;
        int maxColumn = 6;

        Resources resources = activity.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // getWidth gives the display width in pixels, and every dp constant in the arithmetic
        // below is scaled by density, so all the terms share that unit.
        float screenWidthDp = activity.getWindowManager().getDefaultDisplay().getWidth();
        float density = dm.density;

        // Example with a width of 1080 and a density of 2.625: 1080 / (150 * 2.625) = 1080 /
        // 393.75 = 2.74, which truncates to 2 columns.
        int numOfColumns = (int) (screenWidthDp / (columnWidthDp * density));
        // The chosen preference works as a lower bound. Because the upper clamp of 6 sits in the
        // else branch, a preference above 6 is kept as it is.
        int minNumOfColumns = getNrOfColumns(activity);
        if (numOfColumns < minNumOfColumns)
            numOfColumns = minNumOfColumns;
        else if (numOfColumns > maxColumn)
            numOfColumns = maxColumn;

        float padding = columnSpacingDp * density;
        // Continuing the example: padding = 16 * 2.625 = 42, and negligeable = 42 + 2.625 * 30 =
        // 120.75.
        float negligeable = padding + density * 30;
        float numSpacings = numOfColumns - 1;
        // Holds the total of all gaps between columns, one fewer gaps than columns: 1 gap * 42 =
        // 42 for 2 columns.
        float eachColumnSpacing = numSpacings * padding;
        float spaceLeft = screenWidthDp - eachColumnSpacing - negligeable;

        // Continuing the example: spaceLeft = 1080 - 42 - 120.75 = 917.25, and 917.25 / 2
        // truncates to a column width of 458.
        int columnWidth = (int) (spaceLeft / numOfColumns);

        return columnWidth;
    } // calcColumnWidth()

    // Utility function to return the currently chosen number of columns
    // for displaying data as a grid
    static int getNrOfColumns(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The column count is stored as a string, so it has to be parsed; "2" is used when the key
        // is missing.
        String prefString = prefs.getString("NrOfColumnsInGrid", "2"); // pref key, default value if property is not set

        try {
            // A value that is not a number makes parseInt throw, and the method then falls back to
            // 2 after logging.
            int result = Integer.parseInt(prefString);
            return result;
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in getVolumeControlMode " + e);
        } // try-catch

        return 2;
    } // getNrOfColumns()

    // Store the default number of grid columns when it is not set yet
    static void initDefaultPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Writes only when the key is absent, so a value the user has already chosen is never
        // overwritten; apply commits in the background.
        if (!prefs.contains("NrOfColumnsInGrid")) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("NrOfColumnsInGrid", "2");
            edit.apply();
        }
    } // initDefaultPreferences()

    // Create the adapter for the list layout
    @Override
    protected BaseListAdapter<ESDAlbum> createLinearAdapter( boolean showIndex) {
        // create adapter
        linearAdapter = new AlbumListAdapter((AppCompatActivity) getActivity(), items, sourceType, -1, showIndex,
                isSearchable, this, showArtwork, allowShuffle, uniqueKey);

        // The adapter is kept in linearAdapter as well as returned, and onResume refreshes it
        // through that field.
        return linearAdapter;
    } // createLinearAdapter()

    // Create the adapter for the grid layout
    @Override
    protected BaseListAdapter<ESDAlbum> createGridAdapter(int columns, boolean showIndex) {
        // The column count comes from the caller.
        gridAdapter = new SimpleAlbumListAdapter((AppCompatActivity) getActivity(), items, sourceType, columns, //numOfColumns
                showIndex, isSearchable, this, showArtwork, allowShuffle, uniqueKey);

        // Kept in gridAdapter, which onResume refreshes only when no linear adapter exists.
        return gridAdapter;
    } // createGridAdapter()

    // Set up the header text and the buttons shown on the header
    private void setupButtons() {
        // onViewCreated checks this flag too, but setData calls straight in, so this guard is what
        // keeps the default layout free of button wiring.
        if (!sharedTransition)
            return;

        // Relies on contentView already being inflated; setData calls this only when contentView
        // is non-null.
        TextView headerTV = contentView.findViewById(ResourceIds.headerTextView); //headerTV
        // A missing header view or null text skips all the button wiring below, not just the
        // header.
        if ((headerText == null) || (headerTV == null))
            return;

        // When the header is empty, then remove it
        if (headerText.length() > 0)
            headerTV.setText(headerText);
        else
            headerTV.setVisibility( View.GONE );

        // Initialize the gui buttons shown on the header
        ImageButton playButton = contentView.findViewById(ResourceIds.playButton); //playButton
        ImageButton shuffleButton = contentView.findViewById(ResourceIds.shuffleButton); //shuffleButton
        ImageButton addToPlaylistButton = contentView.findViewById(ResourceIds.addToPlaylistButton); //addToPlaylistButton

        // React on presses of these buttons
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Get all the tracks of the albums and
                    // add them to the Queue when this is done
                    try {
                        if (AppUtils.playbackBinder != null) {
                            // The queue is cleared before the asynchronous track load starts.
                            AppUtils.playbackBinder.clearAndSaveQueue(false);

                            // If the fragment holds no albums, loadAllTracks does nothing, so the
                            // queue stays cleared and nothing starts playing.
                            loadAllTracks(new ResultCallback<MediaQueue.QueueItem>() {
                                @Override
                                public void onResult(ArrayList<MediaQueue.QueueItem> results) {
                                    try {
                                        // Checked again because the binder can change while the
                                        // tracks load asynchronously.
                                        if (AppUtils.playbackBinder != null) {
                                            // Play appends the loaded tracks to the cleared queue
                                            // and plays from its first entry. Shuffle, by
                                            // contrast, replaces the whole queue.
                                            AppUtils.playbackBinder.getPlaylist().addTracksToQueue(AppUtils.playbackBinder.serviceRef.get(), results, false, false);
                                            AppUtils.playbackBinder.playAtPosition(0);
                                        } // if
                                    } catch (Exception e) {
                                        Progress.logE("playButton cb", e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Progress.logE("playButton", e);
                    }
                }
            });
        }
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        if (AppUtils.playbackBinder != null) {
                            // The queue is cleared here, before the load, the same way as for the
                            // play button.
                            AppUtils.playbackBinder.clearAndSaveQueue(false);
                            loadAllTracks(new ResultCallback<MediaQueue.QueueItem>() {
                                @Override
                                public void onResult(ArrayList<MediaQueue.QueueItem> results) {
                                    try {
                                        if (AppUtils.playbackBinder != null) {
                                            // Replaces the queue with the loaded tracks in
                                            // shuffled order, then plays the next track.
                                            AppUtils.playbackBinder.getPlaylist().setQueueAndShuffle(AppUtils.playbackBinder.serviceRef.get(), results, false, MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON);
                                            AppUtils.playbackBinder.playNextTrack();
                                        } // if
                                    } catch (Exception e) {
                                        Progress.logE("shuffleButton cb", e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Progress.logE("shuffleButton", e);
                    }
                }
            });
        }
        if (addToPlaylistButton != null) {
            addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // The add-to dialog opens only when there is at least one album to load
                        // tracks from.
                        if (items != null && items.size() > 0) {
                            showAddToChoiceDialog();
                        }
                    } catch (Exception e) {
                        Progress.logE("addToPlaylistButton", e);
                    }
                } // onClick()
            });
        } // if

        // Favorite button
        favoriteButton = contentView.findViewById(ResourceIds.favoriteButton); // favoriteButton
        if (favoriteButton != null) {
            // Handle clicks on the favorite button
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // With no artist id a click does nothing, and the icon keeps whatever
                        // updateFavoriteIcon set.
                        if (artistId != null && artistId.length() > 0) {
                            if (sourceType != null) {
                                // The add or remove call is chosen from the state before the
                                // click, and the flag is flipped afterwards.
                                if (isFavorite == false) {
                                    sourceType.addArtistToFavorites(artistId);
                                    favoriteButton.setImageResource(DrawableIds.iconFavoriteOn);
                                } else {
                                    sourceType.removeArtistFromFavorites(artistId);
                                    favoriteButton.setImageResource(DrawableIds.iconFavoriteOff);
                                } // if-else

                                isFavorite = !isFavorite;

                                // After a change, a flag is set on the provider when it is a
                                // TidalDatabase or a LocalDatabase; other provider types are left
                                // alone.
                                if (sourceType instanceof TidalDatabase) {
                                    TidalDatabase tidalDatabase = (TidalDatabase) sourceType;
                                    tidalDatabase.loading = true;
                                } else if (sourceType instanceof LocalDatabase) {
                                    LocalDatabase veltabexManager = (LocalDatabase) sourceType;
                                    veltabexManager.streamingReportsEnabled = true;
                                }
                            } // sourceType

                            // Choose the image that is shown depending on the current state
                            if (isFavorite == true) {
                                favoriteButton.setImageResource(DrawableIds.iconFavoriteOn);
                            } else {
                                favoriteButton.setImageResource(DrawableIds.iconFavoriteOff);
                            }
                        } // artistId
                    } catch (Exception e) {
                        Progress.logE("favouriteButton", e);
                    } // try-catch
                } // onClick()
            }); // setOnClickListener()
        } // if
    } // setupButtons()

    // Initialize our graphical components for the first time
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base class runs first, so contentView is ready before setupButtons looks up views in
        // it.
        super.onViewCreated(view, savedInstanceState);
        if (sharedTransition) {
            setupButtons();
        }

        // Runs even without the transition layout; the lookup then finds no button and its
        // callback returns.
        updateFavoriteIcon();
    } // onViewCreated()

    // Ask the source whether the artist is a favorite and
    // update the appearance of the heart graphic accordingly
    private void updateFavoriteIcon() {
        if (artistId != null && artistId.length() > 0) {
            // The answer comes asynchronously; the icon stays as laid out until then.
            sourceType.isArtistFavorite(artistId, new BooleanResultCallback() {
                @Override
                public void onResult(boolean success) {
                    try {
                        if (favoriteButton == null)
                            return;
                        // Choose the graphic depending on the callback's data we received
                        if (success == true) {
                            favoriteButton.setImageResource(DrawableIds.iconFavoriteOn);
                        } else {
                            favoriteButton.setImageResource(DrawableIds.iconFavoriteOff);
                        }

                        // Keeps the flag in step with the provider, so the first click after the
                        // lookup toggles the right way.
                        isFavorite = success;

                        // Make sure the heart icon is shown and not hidden
                        favoriteButton.setVisibility( View.VISIBLE );
                    } catch (Exception e) {
                        Progress.logE("setImageAccordingToRating", e);
                    }
                } // onResult()
            });
        } // if
    } // updateFavoriteIcon()

    // Set new data; nothing changes when the titles and artists
    // of the albums are the same as before
    public void setData( ArrayList<ESDAlbum> items, LibraryProvider sourceType, boolean showArtwork, boolean allowShuffle, boolean isEditable, boolean isSearchable ) {
        boolean hasChanged = true;

        // saveItems gets the new list before the comparison, so it runs even when the method then
        // returns early.
        saveItems(items);

        // Only lists of the same length are compared item by item; a change in length always
        // counts as changed.
        if (items.size() == this.items.size()) {
            hasChanged = false;
            try {
                for (int i = 0; i < this.items.size(); i++) {
                    // Compares only title and artist by position, so a change in any other field
                    // counts as unchanged. An early return also drops the new sourceType and
                    // flags. An exception here, such as from a null title, is logged and the new
                    // list is taken.
                    if (!this.items.get(i).getTitle().contentEquals(items.get(i).getTitle()) ||
                            !this.items.get(i).getArtist().contentEquals(items.get(i).getArtist())) {
                        hasChanged = true;
                        break;
                    }
                }
                if (!hasChanged)
                    return;
            } catch (Exception e) {
                Progress.logE("ESDAlbumBrowserFragment setData", e);
            }
        }

        this.items = items;
        this.sourceType = sourceType;
        this.showArtwork = showArtwork;
        this.allowShuffle = allowShuffle;
        this.isEditable = isEditable;
        this.isSearchable = isSearchable;
        // offset follows the new list size, the same way as in the constructor.
        this.offset = this.items.size();

        // Before the view exists only the fields change, and onCreateView later builds the view
        // from them.
        if (contentView != null) {
            setupButtons();
            fillAdapter();
        } // if
    } // setData()

    // Called only the first time when we get created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
    } // onCreate()

    // Called every time the layout needs to be built (again)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        // Reuse the old view when there is one
        if (contentView != null) {
            // A reused view must be removed from its old parent before it can be returned again.
            // Since it is not reinflated, the layout chosen at first creation stays even if
            // sharedTransition changes later.
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        } else {
            if (sharedTransition) {
                contentView = inflater.inflate(LayoutIds2.layoutWithTransition, container, false);
            } else {
                contentView = inflater.inflate(LayoutIds2.layoutDefault, container, false);
            }
        }

        // Delegate to the super-class
        onCreateViewSuper(savedInstanceState, true);

        // Name the header for the shared element transition
        if (scrollTransitionInfo != null && sharedTransition) {
            // Names the header after the album from scrollTransitionInfo, so a shared-element
            // transition can match it.
            TextView headertv = contentView.findViewById(ResourceIds.headerTextView); //headerTV
            headertv.setTransitionName(scrollTransitionInfo.album);
        } // if

        return contentView;
    } // onCreateView()

    // Add a menu item to switch between grid and list view
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 100 is what onOptionsItemSelected checks for.
        MenuItem grid_list_item = menu.add(0, 100, 0, StringResources.gridListToggle);
        grid_list_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // View mode 0 gets iconGridView and any other value gets iconListView;
        // onOptionsItemSelected uses the same mapping after toggling.
        if (ScreenSlidePagerActivity.getViewMode(getActivity()) == 0) {
            grid_list_item.setIcon(DrawableIds.iconGridView);
        } else {
            grid_list_item.setIcon(DrawableIds.iconListView);
        }

        super.onCreateOptionsMenu(menu, inflater);
    } // onCreateOptionsMenu()

    // Switch between grid and list view, or show the tracks of the artist
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            if (itemId == 100) {
                // change list/grid view
                int newValue = (ScreenSlidePagerActivity.getViewMode(getActivity())+1)%2;
                ScreenSlidePagerActivity.setViewMode(newValue);

                // The icon follows the mode as read back through getViewMode, not newValue.
                if (ScreenSlidePagerActivity.getViewMode(getActivity()) == 0) {
                    item.setIcon(DrawableIds.iconGridView);
                } else {
                    item.setIcon(DrawableIds.iconListView);
                }

                // Rebuilds the adapter so the list or grid matches the new mode.
                fillAdapter();

                // The toggle counts as handled here; the artist action below falls through to the
                // base class.
                return true;
            } else if (itemId == ResourceIds.actionShowTracksFromArtist) {
                //action_show_tracks_from_artist
                if (artistId.length() > 0) {
                    sourceType.getTracksOfArtist(artistId, new ResultCallback<MediaQueue.QueueItem>() {
                        @Override
                        protected void onResult(ArrayList<MediaQueue.QueueItem> items) {
                            try {
                                // An artist without tracks opens nothing.
                                if (items.size() > 0) {
                                    TrackFragment fragment = new TrackFragment(items, sourceType, false, 0,
                                            true, true, true);
                                    ScreenSlidePagerActivity.m_activity.showFragment(
                                        fragment, "UAPPTrackFragment",
                                        null, null, true);
                                }
                            } catch (Exception e) {
                                Progress.logE("action_show_tracks_from_artist", e);
                            }
                        } // onResult
                    });
                }
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in onOptionsItemSelected ESDGenreBrowserFragment" + e);
        }

        return super.onOptionsItemSelected(item);

    } // onOptionsItemSelected

    // Refresh the adapter when one of the two timestamps
    // is less than 10 seconds old, and set the action bar title
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        // Both timestamps are in milliseconds, so each must be under 10 seconds old. Only one
        // adapter is refreshed, and the linear adapter comes first when it exists.
        if (System.currentTimeMillis() - ScreenSlidePagerActivity.columnsChangedAt < 10000 ||
                System.currentTimeMillis() - ScreenSlidePagerActivity.albumYearChangedAt<10000) {
            if (linearAdapter != null)
                linearAdapter.notifyDataSetChanged();
            else if (gridAdapter != null)
                gridAdapter.notifyDataSetChanged();
        }
        if (getActivity() != null) {
            ActionBar actionBarL = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBarL != null) {
                if (sourceType != null) {
                    // Only a TidalDatabase source sets the action bar title; other sources keep
                    // the title that is already there.
                    if (sourceType instanceof TidalDatabase) {
                        actionBarL.setTitle(getString(StringResources.tidalTitle));
                    } // if
                } // if
            } // if
        } // if
    } // onResume
} // AlbumBrowserFragment
