/*
 * Shows one album's detail screen: a header with cover art, title, artist and action buttons,
 * above a RecyclerView that joins a track list and an optional "more albums by this artist"
 * section. onCreateView reads the album, model number and shared-transition names from the
 * fragment arguments and binds to the playback service. onServiceBound then resolves the
 * LibraryProvider for that model number, fetches the tracks asynchronously, loads the cover and
 * builds the more-albums section. displayTracks stores the fetched list in the tracks field, which
 * the adapters, buttons, menus and action mode all read at use time. Long-pressing a track starts
 * an action mode in which taps toggle positions in selectedPositions, and the chosen tracks can
 * then be inserted into the queue or added to a playlist.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.SharedElementCallback;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Fragment to show detailed album info such as the track list
 */
public class AlbumDetailFragment extends ServiceFragment {
    /**
     * Adapter for the track rows; its item count follows the tracks field, so it has to be
     * notified whenever that list is replaced.
     */
    TrackAdapter trackAdapter;
    /**
     * Adapter with at most one item, the more-albums section, which exists only once
     * moreAlbumsFragment has been created.
     */
    HeaderAdapter headerAdapter;
    /**
     * Joins trackAdapter first and headerAdapter second, so the more-albums section sits below the
     * last track and absolute positions of track rows equal their index in tracks.
     */
    ConcatAdapter concatAdapter;
    private RecyclerView recyclerView;
    /**
     * Provider the album comes from, set in onServiceBound from modelNr and again by
     * displayTracks; its concrete class (TidalDatabase or LocalDatabase) decides which menu items,
     * share button and hi-res icon appear.
     */
    private LibraryProvider database;
    private ESDAlbum album;
    /**
     * Current track list; displayTracks replaces it as a whole rather than editing it. It starts
     * empty so getItemCount returns 0 until the first fetch arrives.
     */
    private ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();
    /**
     * Copied from the i_deletable argument in onCreateView.
     */
    boolean deletable = false;
    /**
     * Copied from the i_fillDetails argument and passed to TrackListAdapter.playTrackAt whenever a
     * track is played.
     */
    private boolean fillDetails = false;
    private final boolean unusedFlagA = false, unusedFlagB = false;
    /**
     * Index of the browse service the album belongs to; -1 until the ModelNr argument is read, and
     * onServiceBound does nothing while it is negative.
     */
    private int modelNr = -1;
    /**
     * Found in onCreateView; the updateFavoriteState callback writes to it, so the view has to
     * exist before favourite state is queried.
     */
    private ImageButton favoriteButton = null;
    /**
     * Indexes into tracks of the rows ticked in selection mode; cleared when the action mode is
     * destroyed.
     */
    private final ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * True between onCreateActionMode and onDestroyActionMode; while false, a tap plays the track
     * and toggleSelection does nothing.
     */
    private boolean selectionMode = false;

    /**
     * Set once the arguments carry transition names; together with a fresh creation it makes
     * onCreateView postpone the enter transition until setHeaderImage releases it.
     */
    public boolean hasSharedTransition = false;
    /**
     * Parsed from the SharedTransitionInfo JSON argument; entries maps an album unique ID to an
     * ordered list of transition names for art, title and subtitle.
     */
    protected MediaMetadata transitionInfo = new MediaMetadata();

    /**
     * Computed in displayTracks for LocalDatabase lists; when true, a row's subtitle shows the
     * track's work name in place of the album name.
     */
    private boolean showWorkNames = false;

    /**
     * Section listing other albums by the same artist; null until onServiceBound builds it, and
     * headerAdapter reports one item exactly when it is non-null.
     */
    AlbumListSection moreAlbumsFragment = null;
    /**
     * Cover edge in pixels; onCreateView resets it to 160 dp times the display density, so a
     * density of 3.0 gives 480.
     */
    protected int coverSize = 160;

    /**
     * Local copy of the provider's favourite flag; the favourite button flips it and picks the add
     * or remove call from it.
     */
    boolean isFavorite = false;

    /**
     * Cached in onCreateView from the ShowTrackNumbersInAlbumView preference and read by every row
     * bind.
     */
    private boolean showTrackNumbers = true;

    /**
     * Sets the inherited bindOnResume flag; onCreateView additionally calls bindToService itself
     * when arguments are present.
     */
    public AlbumDetailFragment() {
        bindOnResume = true;
    }

    /**
     * Builds a popup with queue and playlist items plus one provider-specific favourite-playlist
     * item, shown through MenuPopupHelper (a restricted AppCompat class, hence the lint
     * suppression) so the icons are drawn. The click listener recognises items by comparing titles
     * against the same string resources, so each title must stay unique.
     */
    @SuppressLint("RestrictedApi")
    private void showAddToMenu(View v) {
        PopupMenu pMenu = new PopupMenu(getActivity(), v);
        pMenu.getMenu().add(getString(StringResources.addToQueue)).setIcon(DrawableIds.addToQueueIcon);
        pMenu.getMenu().add(getString(StringResources.addToPlaylist)).setIcon(DrawableIds.addToPlaylistIcon);
        // Only TidalDatabase and LocalDatabase get a third item; for any other provider the menu
        // has just the queue and playlist entries.
        if (database instanceof TidalDatabase)
            pMenu.getMenu().add(getString(StringResources.strTidalAddFavoritePlaylist)).setIcon(DrawableIds.addToPlaylistIcon);
        else if (database instanceof LocalDatabase)
            pMenu.getMenu().add(getString(StringResources.strVeltabexAddFavoritePlaylist)).setIcon(DrawableIds.addToPlaylistIcon);


        MenuPopupHelper menuHelper;
        //noinspection RestrictedApi
        menuHelper = new MenuPopupHelper(getActivity(), (MenuBuilder) pMenu.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        // The listener is attached after show, which is fine because it is only read when an item
        // is clicked.
        menuHelper.show();

        pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    String itemName = item.getTitle().toString();
                    // Items are recognised by title, so the menu titles must stay distinct. The
                    // provider-specific items exist only for Tidal and Veltabex.
                    if (itemName.compareTo(getString(StringResources.addToQueue)) == 0) {
                        // Queue and playlist items act on the tracks already loaded into the
                        // field, without fetching again.
                        service.getPlaylist().addTracksToQueue(AppUtils.playbackBinder.serviceRef.get(), tracks, false, false);
                    } else if (itemName.compareTo(getString(StringResources.addToPlaylist)) == 0) {
                        PlayListStorage.askToAddToPlayList(getActivity(), tracks, ScreenSlidePagerActivity.m_activity.getPlaybackService(), false);
                    } else if (itemName.compareTo(getString(StringResources.strTidalAddFavoritePlaylist)) == 0) {
                        // The cast cannot fail because this title is only added to the menu when
                        // database is a TidalDatabase.
                        final TidalDatabase tidal = (TidalDatabase) database;
                        if (tidal != null)
                            tidal.getTracksOfAlbum(album.getID(),
                                    new ResultCallback<MediaQueue.QueueItem>() {
                                        @Override
                                        public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                                            // The callback's tracks parameter shadows the field,
                                            // so the freshly fetched list is the one offered to
                                            // the provider's own playlist dialog.
                                            try {
                                                tidal.askToAddToPlayList(getActivity(), tracks);
                                            } catch (Exception e) {
                                                ErrorReporter.showExceptionDialog(getActivity(), "in onSuccess addToChoiceDialog ESDTrackInfoWithAlbumFragment TIDAL", e, true);
                                            }
                                        }
                                    }, 0, 0);
                    } else if (itemName.compareTo(getString(StringResources.strVeltabexAddFavoritePlaylist)) == 0) {
                        // As above, this title is only present for a LocalDatabase, and the
                        // album's tracks are fetched again before the dialog opens.
                        final LocalDatabase veltabex = (LocalDatabase) database;
                        if (veltabex != null)
                            veltabex.getTracksOfAlbum(album.getID(), new ResultCallback<MediaQueue.QueueItem>() {
                                @Override
                                public void onResult(ArrayList<MediaQueue.QueueItem> result) {
                                    try {
                                        veltabex.askToAddToPlaylist(getActivity(), result);
                                    } catch (Exception e) {
                                        ErrorReporter.showExceptionDialog(getActivity(), "in onSuccess handlePopupMenuSelection ESDAlbumAdapter Veltabex", e, true);
                                    }
                                }
                            }, 0, 0);
                    }
                } catch (Exception e) {
                    // Failures here are only logged, and the click still counts as handled.
                    Progress.appendErrorLog("Exception in addToChoiceDialog ESDTrackInfoWithAlbumFragment " + e);
                }
                return true;
            }
        });
    }


    /**
     * Asks the provider for the album's tracks asynchronously and passes the result to
     * displayTracks. It is a no-op until both database and album are set, which first happens in
     * onServiceBound; it is called again after a track is deleted or its menu closes to reload the
     * list.
     */
    private void fetchTracks() {
        if (database != null && album != null) {
            database.getTracksOfAlbum(album.getID(), new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> result) {
                    try {
                        // Every returned track is linked back to this album object before display,
                        // so later actions on a track see the same album.
                        for (int i = 0; i < result.size(); i++)
                            result.get(i).trackInfo.setESDAlbum(album);

                        // The current fillDetails, database and album are passed through so
                        // displayTracks can store them together with the list.
                        displayTracks(result, fillDetails, database, album);
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(getActivity(), "in onSuccess fetchTracks ESDTIWAF", e, true);
                    }
                }
            }, 0, 0);
        }
    }


    /**
     * Sets a shared-element enter transition from the inflated resource only when PlaylistBrowser
     * allows shared elements for this provider and modelNr, and in every case sets a fade enter
     * transition with the same duration. database is still null here unless the service was bound
     * earlier, and that value is what shouldUseSharedElements receives.
     */
    private void setupTransitions() {
        androidx.transition.Transition changeTransform = TransitionInflater.from(getContext()).inflateTransition(TransitionIds.sharedElementTransition);
        boolean useSharedElements = PlaylistBrowser.shouldUseSharedElements(getContext(), database, modelNr);
        int animationDurationMS = PlaylistBrowser.getSharedElementAnimationTime(getContext());
        if (useSharedElements) {
            changeTransform.setDuration(animationDurationMS);
            setSharedElementEnterTransition(changeTransform);
        }

        // Named slide but a Fade; it is used whether or not shared elements are enabled.
        Transition slide = new Fade();
        slide.setDuration(animationDurationMS);
        setEnterTransition(slide);
        if (useSharedElements) {
            // The registered callback's onMapSharedElements has an empty body, so the names set on
            // the views in onCreateView are matched as the framework maps them.
            setEnterSharedElementCallback(
                    new SharedElementCallback() {
                        @Override
                        public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                        }
                    });
        }

    }

    /**
     * Stores the list, flags, provider and album in the fields, recomputes showWorkNames,
     * refreshes the rows and options menu, then queries the favourite state and rewrites the count
     * and duration line. It runs from the fetchTracks callback, so the service is already bound.
     */
    private void displayTracks(ArrayList<MediaQueue.QueueItem> tracks, boolean fillDetails,
                               LibraryProvider database, ESDAlbum album) {
        this.tracks = tracks;
        this.fillDetails = fillDetails;
        this.database = database;
        this.album = album;

        // Example: three tracks all on album X with works A, B and C give true; an empty work on
        // any of them gives false; a track on album Y stops the loop and gives false.
        if (!tracks.isEmpty() && (database instanceof LocalDatabase)) {
            // Work names are shown only when all tracks share the album name and each has a work
            String albumName = this.tracks.get(0).trackInfo.getAlbum();
            boolean workNamesDifferFromTitle = true;
            boolean allSameAlbumName = true;
            // An empty album name on the first track skips the loop and leaves both flags true.
            // Only Veltabex lists are checked, and other providers keep the previous setting.
            if (!albumName.isEmpty()) {
                for (MediaQueue.QueueItem track : this.tracks) {
                    if (!track.trackInfo.getAlbum().contentEquals(albumName)) {
                        allSameAlbumName = false;
                        break;
                    } else if (track.trackInfo.getWork().isEmpty()) {
                        workNamesDifferFromTitle = false;
                    }
                }
            }

            showWorkNames = allSameAlbumName && workNamesDifferFromTitle;
        }

        // Before onCreateView there is nothing to notify; a newly attached adapter reads tracks
        // when it first binds.
        if (rootView != null && trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }

        if (getActivity() != null) {
            // The menu is rebuilt because the artist item in onPrepareOptionsMenu depends on
            // tracks being non-empty.
            getActivity().invalidateOptionsMenu();
        }

        // updateFavoriteState touches favoriteButton in its callback, so this order relies on
        // onCreateView having run.
        updateFavoriteState();
        updateTracksAndDuration();
    }

    /**
     * Loads the cover and fills in the title and artist lines; does nothing before the view
     * exists. A null album or a null bitmap releases the postponed enter transition at once, and a
     * loaded bitmap releases it unless the fragment is detached.
     */
    private void setHeaderImage(ESDAlbum track, final LibraryProvider database1) {
        if (rootView != null) {
            if (track != null) {
                // Set detail album art
                final ImageView artView = (ImageView) rootView.findViewById(ResourceIds.albumArt);
                // The art view's width is passed as both width and height, and is 0 if the view
                // has not been laid out yet.
                AppUtils.fetchAlbumArt(track, database1, getActivity(),
                        artView.getWidth(), artView.getWidth(),
                        new AppUtils.ArtworkCallback() {
                            @Override
                            public void onArtworkReady(Bitmap bitmap) {
                                try {
                                    // check if the fragment's still alive, we need a context
                                    if (bitmap != null) {
                                        if (getHost() != null) {
                                            BitmapDrawable bitmapd = new BitmapDrawable(getResources(), bitmap);
                                            // The drawable is built with this fragment's
                                            // resources, which is why getHost is checked first.
                                            artView.setImageDrawable(bitmapd);
                                        } else {
                                            // If the fragment's partly gone, just remove the return animation
                                            setReturnTransition(null);
                                        }

                                        // When the bitmap is ready, launch postponed transition.
                                        if (!isDetached()) {
                                            startPostponedEnterTransition();
                                        }
                                    } else {
                                        startPostponedEnterTransition();
                                    }
                                } catch (Exception ex) {
                                    Progress.logE("setHeaderImage", ex);
                                }
                            }
                        });
            } else {
                try {
                    startPostponedEnterTransition();
                } catch (Exception ex) {
                    Progress.logE("setHeaderImage2 startPostponedEnterTransition", ex);
                }
            }

            TextView titleTextView = rootView.findViewById(ResourceIds.line1);
            TextView subtitleTextView = rootView.findViewById(ResourceIds.line2);

            // A null title or artist leaves whatever text the line already shows.
            if (track != null && track.getTitle() != null) titleTextView.setText(track.getTitle());
            if (track != null && track.getArtist() != null)
                subtitleTextView.setText(track.getArtist());
        }
    }

    /**
     * Asks the provider asynchronously whether the album is a favourite, then sets the matching
     * icon, records isFavorite and makes the button visible. database is used without a null
     * check, which holds because displayTracks, the caller, receives it from fetchTracks only when
     * it is non-null.
     */
    private void updateFavoriteState() {
        if (album != null) {
            // Set favourite icon
            database.isAlbumFavorite(album, new BooleanResultCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result)
                        favoriteButton.setImageResource(DrawableIds.favoriteOn);
                    else
                        favoriteButton.setImageResource(DrawableIds.favoriteOff);

                    isFavorite = result;
                    favoriteButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Shows and wires the share button only for a TidalDatabase album; for other providers the
     * button keeps the visibility given by the layout. A click builds an ACTION_SEND plain-text
     * intent whose subject holds the title and whose text holds title, artist and an album link
     * built from the album ID, and opens it through a chooser.
     */
    private void setupShareButton() {
        ImageButton shareButton = (ImageButton) rootView.findViewById(ResourceIds.shareButton /* Share button */);
        if (shareButton != null) {
            if (album != null && (database instanceof TidalDatabase)) {
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // album is checked again at click time, as the field can change after
                            // the button is wired.
                            if (album != null) {
                                Intent sharingIntent = new Intent();
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Listen to \"" + album.getTitle() + "\" on TIDAL");
                                sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check out this album on TIDAL: \"" + album.getTitle() + "\" by " + album.getArtist() + "\n" + "https://tidal.com/album/" + album.getID());

                                getActivity().startActivity(Intent.createChooser(sharingIntent, "Share by"));
                            }
                        } catch (Exception e) {
                            Progress.logE("", e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes "<count label>: N" and appends the formatted total only when every track has a
     * positive duration. Example: durations of 200, 180 and 250 seconds sum to 630, which is
     * formatted and appended; a null item or a zero duration stops the loop and only the count is
     * shown.
     */
    private void updateTracksAndDuration() {
        try {
            if (rootView != null) {
                TextView trackCount = (TextView) rootView.findViewById(ResourceIds.trackCountTextView);
                if (trackCount != null) {
                    double totalDur = 0.0;
                    boolean allDurationsKnown = true;
                    String cstr = getString(StringResources.trackCount) + ": " + tracks.size();
                    for (MediaQueue.QueueItem item : tracks) {
                        if (item != null && item.trackInfo != null && item.trackInfo.getDuration() > 0.0) {
                            totalDur += item.trackInfo.getDuration();
                        } else {
                            allDurationsKnown = false;
                            break;
                        }
                    }

                    // The total duration is only shown when every track has a known duration
                    if (allDurationsKnown && totalDur > 0.0) {
                        if (getContext() != null) {
                            // The long cast drops any fraction of the summed seconds, so 630.9 is
                            // formatted as 630.
                            String formattedDuration = AppUtils.formatDuration(getContext(), (long) (totalDur));
                            cstr += " / " + getString(StringResources.totalDuration) + ": " + formattedDuration;
                        }
                    }

                    trackCount.setText(cstr);
                    trackCount.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            Progress.logE("updateTracksAndDuration", ex);
        }
    }


    /**
     * Returns the ShowTrackNumbersInAlbumView preference, which defaults to true, but returns
     * false when there is no context or reading it throws.
     */
    boolean shouldShowTrackNumbers() {
        boolean showTrackNumbersInAlbumView = false;
        if (getContext() != null) {
            try {
                showTrackNumbersInAlbumView = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ShowTrackNumbersInAlbumView", true);
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in ShowTrackNumbersInAlbumView! " + e);
            }
        }
        return showTrackNumbersInAlbumView;
    }


    // this will show the item's popup menu
    public void showTrackMenu(int position, View v) {
        // Positions outside the list, including -1 from a holder no longer bound, are ignored. A
        // deleted track triggers a refetch, and when the menu finishes the list is refetched and
        // rows are rebound through onMetaChanged.
        if (position >= 0 && position < tracks.size()) {
            TrackPopupMenu.showPopUpMenu(tracks.get(position), getActivity(), -1, v, new TrackDeleteListener() {
                        @Override
                        public void onTrackDeleted(MediaQueue.QueueItem lastItemRemoved) {
                            try {
                                fetchTracks();
                            } catch (Exception ex) {
                                Progress.appendErrorLog("Exception in showPopUpMenu cb " + ex);
                            }
                        }
                    },
                    new FinishedCallback() {
                        @Override
                        public void onFinished() {
                            fetchTracks();
                            onMetaChanged();
                        }
                    });
        }
    }

    /**
     * Registers for options-menu callbacks so onPrepareOptionsMenu can build the album and artist
     * items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When visible, nothing is inflated here, since onPrepareOptionsMenu clears the menu and
        // adds its own items.
        if (!isVisible()) {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }


    /**
     * Reuses rootView across recreations; an existing one is detached from its old parent first
     * because a view can have only one parent and adding it again would throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            rootView = inflater.inflate(LayoutIds2.albumDetailFragment, container,
                    false);
        }

        // Read once per view creation, so a changed preference takes effect the next time the view
        // is created.
        showTrackNumbers = shouldShowTrackNumbers();

        coverSize = (int) (160.f * getResources().getDisplayMetrics().density);

        trackAdapter = new TrackAdapter();
        headerAdapter = new HeaderAdapter();

        recyclerView = (RecyclerView) rootView.findViewById(ResourceIds.recyclerView);
        // Declares that content changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        concatAdapter = new ConcatAdapter(trackAdapter, headerAdapter);

        recyclerView.setAdapter(concatAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Without arguments, album stays null, modelNr stays -1 and the service is not bound here.
        if (getArguments() != null) {
            Bundle args = getArguments();

            String transitionString = args.getString("SharedTransitionInfo");
            fillDetails = args.getBoolean("i_fillDetails");
            deletable = args.getBoolean("i_deletable");
            modelNr = args.getInt("ModelNr");


            // The album is rebuilt from the same argument bundle the album browser filled.
            album = AlbumBrowserFragment.albumFromBundle(args);

            if (transitionString != null) {

                // Prepare the shared element transitions
                try {

                    Gson gson = new Gson();


                    transitionInfo = gson.fromJson(transitionString, MediaMetadata.class);
                    if (transitionInfo != null && transitionInfo.entries.size() > 0) {
                        if (album != null) {
                            // Set as soon as entries is non-empty and an album exists, even if no
                            // names are stored for this album's unique ID.
                            hasSharedTransition = true;
                            ArrayList<String> names = transitionInfo.entries.get(album.getUniqueID());
                            if (names != null) {
                                if (names.size() > 0) {
                                    final ImageView artView = (ImageView) rootView.findViewById(ResourceIds.albumArt);
                                    artView.setTransitionName(names.get(0));
                                }
                                // Names are used by position: index 0 for the art, 1 for the title
                                // line, 2 for the subtitle line. Example: [a] with album "x" names
                                // the art a and the subtitle x; [a, b] names art and title and
                                // leaves the subtitle unnamed; [a, b, c] names all three.
                                if (names.size() > 1)
                                    rootView.findViewById(ResourceIds.line1).setTransitionName(names.get(1));
                                else if (transitionInfo.album.length() > 0)
                                    rootView.findViewById(ResourceIds.line2).setTransitionName(transitionInfo.album);
                                if (names.size() > 2)
                                    rootView.findViewById(ResourceIds.line2).setTransitionName(names.get(2));
                                // A non-empty path becomes the hi-res icon's transition name.
                                if (transitionInfo.path.length() > 0)
                                    rootView.findViewById(ResourceIds.hiResIcon).setTransitionName(transitionInfo.path);
                            }
                        }
                    }
                } catch (Exception e1) {
                    Progress.logE("onCreateView ESDAlbumBrowserFragment", e1);
                }

            }


            // Binding leads to onServiceBound, which starts the track fetch; the buttons wired
            // below read tracks only when clicked, so they act once the fetch has arrived.
            bindToService();
        }

        final View playButton = rootView.findViewById(ResourceIds.playButton);
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (tracks != null && tracks.size() > 0) {
                            // Plays from the first track of the album with the fillDetails flag
                            // from the arguments.
                            TrackListAdapter.playTrackAt(0, tracks, fillDetails, false, service);
                        }
                    } catch (Exception e) {
                        Progress.logE("playButton", e);
                    }
                }
            });
        }

        final View shuffleButton = rootView.findViewById(ResourceIds.shuffleButton);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (tracks != null && tracks.size() > 0) {
                            // Queues the whole album shuffled, then plays the next track and
                            // starts playback.
                            service.playList(tracks, -1, false, MediaQueue.ShuffleAction.SHUFFLE_ACTION_ON);
                            service.playNextTrack();
                            service.startPlayback();
                        }
                    } catch (Exception e) {
                        Progress.logE("shuffleButton", e);
                    }
                }
            });
        }

        final View addToPlaylistButton = rootView.findViewById(ResourceIds.addToPlaylistButton);
        if (addToPlaylistButton != null) {
            addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The add menu only opens once there are tracks to add.
                        if (tracks != null && tracks.size() > 0) {
                            showAddToMenu(view);
                        }
                    } catch (Exception e) {
                        Progress.logE("addToPlaylistButton", e);
                    }
                }
            });
        }

        favoriteButton = (ImageButton) rootView.findViewById(ResourceIds.favouriteButton);
        if (favoriteButton != null) {

            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The favourite is flipped locally at once, without waiting for the
                        // provider, and the rating is set to 5 on add and 3 on remove.
                        if (tracks != null && tracks.size() > 0) {
                            if (album != null) {
                                if (database != null) {
                                    if (!isFavorite) {
                                        database.addAlbumToFavorites(album.getID());
                                        favoriteButton.setImageResource(DrawableIds.favoriteOn);
                                        album.setRating(5);
                                    } else {
                                        database.removeAlbumFromFavorites(album.getID());
                                        favoriteButton.setImageResource(DrawableIds.favoriteOff);
                                        album.setRating(3);
                                    }
                                    isFavorite = !isFavorite;

                                    if (database instanceof TidalDatabase)
                                        ((TidalDatabase) database).loading = true;
                                    else if (database instanceof LocalDatabase)
                                        ((LocalDatabase) database).streamingReportsEnabled = true;
                                }

                                // The icon is set again from the new isFavorite value, so with a
                                // null database it simply reflects the unchanged state.
                                if (isFavorite) {
                                    favoriteButton.setImageResource(DrawableIds.favoriteOn);
                                } else {
                                    favoriteButton.setImageResource(DrawableIds.favoriteOff);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Progress.logE("favouriteButton", e);
                    }
                }
            });
        }

        // Runs after modelNr is read from the arguments, since shouldUseSharedElements takes it.
        setupTransitions();

        // Only a fresh creation with transition names postpones; on a restore the transition
        // starts without waiting for the art.
        if (savedInstanceState == null && hasSharedTransition) {
            postponeEnterTransition();
        }

        return rootView;
    }

    /**
     * Wraps the album in a one-item list and lets AlbumListAdapter handle the item by its title;
     * items it does not handle go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (album != null && database != null && getActivity() != null) {
            List<ESDAlbum> list = new ArrayList<>();
            list.add(album);
            if (AlbumListAdapter.handlePopupMenuSelection(getActivity(), database, 0, list, item.getTitle().toString(), null)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        try {
            // Saves the more-albums list's scroll position before the fragment pauses.
            if (moreAlbumsFragment != null) {
                moreAlbumsFragment.saveScrollPosition();
            }

        } catch (Exception e) {
            Progress.logE("onPause ESDTrackInfoWithAlbumFragment", e);
        }

        super.onPause();
    }


    /**
     * Rebuilds the menu from scratch on every prepare: the album item whenever database is set,
     * the artist item only under the conditions below. Items are later matched by title in
     * onOptionsItemSelected, not by the IDs 3 and 8.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!isVisible()) {
            Logger.logVerbose("not visible in onPrepareOptionsMenu ESDTrackInfoWithAlbumFragment");
        }

        menu.clear();
        super.onPrepareOptionsMenu(menu);

        // Before the provider is known the menu is left empty.
        if (database == null) return;

        try {
            menu.add(0, 3, 0, StringResources.albumMenuItem).setIcon(DrawableIds.albumMenuIcon);

            // The artist item needs Veltabex or Tidal, loaded tracks and a non-empty artist ID.
            if ((database instanceof LocalDatabase) || (database instanceof TidalDatabase)) {
                if (tracks != null && tracks.size() > 0 && album != null && album.getArtistID() != null && album.getArtistID().length() > 0) {
                    menu.add(0, 8, 0, StringResources.artistMenuItem).setIcon(DrawableIds.artistMenuIcon);
                }
            }

        } catch (Exception e) {
            Progress.logE("ESDTrackInfoWithAlbumFragment onPrepareOptionsMenu", e);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                // Sets the action bar title on every resume, so it is restored after returning
                // from another screen.
                ab.setTitle(getString(StringResources.albumFragmentTitle));
            }
        }
    }

    /**
     * Rebinds every row so onBindViewHolder recomputes which track gets the current-track colour.
     */
    @Override
    protected void onMetaChanged() {
        if (trackAdapter != null) {
            // Notify the adapters that the items have changed so they update their highlighting
            trackAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs only when a model number came with the arguments. It resolves the provider, starts the
     * track fetch and cover load, shows or hides the hi-res icon, builds the more-albums section
     * and sets up the share button.
     */
    @Override
    protected void onServiceBound() {
        if (modelNr >= 0) {
            database = service.getSourceDatabase(service.getBrowseService(modelNr));
            fetchTracks();
            setHeaderImage(album, database);
            // The hi-res icon is shown only for Veltabex albums whose quality is exactly "HI_RES",
            // and it is hidden for other providers.
            if (database instanceof LocalDatabase) {
                String quality = album.getAudioQuality();
                if (quality != null && quality.length() > 0 && quality.contentEquals("HI_RES")) {
                    ImageView hiResIcon = (ImageView) rootView.findViewById(ResourceIds.hiResIcon);
                    hiResIcon.setVisibility(View.VISIBLE);
                }
            } else {
                ImageView hiResIcon = (ImageView) rootView.findViewById(ResourceIds.hiResIcon);
                hiResIcon.setVisibility(View.GONE);
            }

            // The section needs a non-empty artist ID and the MoreAlbumsByArtist preference, which
            // defaults to true.
            if (album.getArtistID() == null || album.getArtistID().length() == 0) {
                Logger.logVerbose("No artist ID");
            } else {
                boolean moreAlbumsByArtist = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("MoreAlbumsByArtist", true);
                if (moreAlbumsByArtist) {
                    moreAlbumsFragment = new AlbumListSection(getString(StringResources.moreAlbumsBy, album.getArtist()), database.getMoreAlbumsByProvider(album.getArtistID(), album.getID(), coverSize), database, service, "MoreAlbumsBy", coverSize, false, null, true, 0);
                    // Creating moreAlbumsFragment raises headerAdapter's count from 0 to 1, and
                    // this notice makes the section appear below the tracks.
                    headerAdapter.notifyItemInserted(0);
                }
            }

            setupShareButton();
        }
    }


    /**
     * Adapter for the single header item
     */
    private class HeaderAdapter extends RecyclerView.Adapter<HeaderAdapter.HeaderViewHolder> {

        /**
         * Inflates the section layout; the holder's constructor wires it to moreAlbumsFragment.
         */
        @Override
        public HeaderAdapter.HeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.moreAlbumsSection, parent, false);
            return new HeaderViewHolder(v);
        }

        /**
         * Nothing to bind per position, since the single item is set up once in the holder's
         * constructor.
         */
        @Override
        public void onBindViewHolder(HeaderAdapter.HeaderViewHolder holder, int position) {
        }

        /**
         * One item only once moreAlbumsFragment exists; until then the section takes no space.
         */
        @Override
        public int getItemCount() {
            return moreAlbumsFragment == null ? 0 : 1;
        }

        /**
         * ViewHolder for each header item
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            /**
             * Hands the first child of the container to moreAlbumsFragment and sets its title to
             * 16 sp. Holders are only created while getItemCount is 1, so moreAlbumsFragment is
             * non-null here.
             */
            public HeaderViewHolder(View itemView) {
                super(itemView);

                LinearLayout llv = (LinearLayout) itemView.findViewById(ResourceIds.moreAlbumsContainer);
                if (llv != null) {
                    View v1 = llv.getChildAt(0);

                    moreAlbumsFragment.setupView(v1, true);
                    TextView tv = v1.findViewById(ResourceIds.sectionTitle);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    llv.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Binds one row per entry in tracks, handling the number prefix, quality badge, subtitle,
     * duration, selection checkbox and the current-track colour.
     */
    private class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {
        @Override
        public TrackAdapter.TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.trackListItem, parent, false);
            // For font scales above 1.0 the duration box gets a fixed width of 40 scaled pixels,
            // e.g. 120 px at a scaledDensity of 3.0, placed left of the menu button.
            float scale = getResources().getConfiguration().fontScale;
            if (scale > 1.0f) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();

                RelativeLayout container = (RelativeLayout) v.findViewById(ResourceIds.durationContainer);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(((int) (metrics.scaledDensity * 40)), ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.addRule(RelativeLayout.LEFT_OF, v.findViewById(ResourceIds.menuButton).getId());
                container.setLayoutParams(params);
            }

            return new TrackViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final TrackViewHolder holder, final int position) {
            try {
                // Guards against a bind racing a shorter list and a fragment without context.
                if (position < tracks.size() && getContext() != null) {
                    ESDTrackInfo trackInfo = tracks.get(position).trackInfo;

                    String text = trackInfo.getTitle();
                    // Example: disc 2, track 5 "Intro" on a multi-disc album gives "2.5. Intro",
                    // on a single-disc album "5. Intro"; a track number of 0 or numbers turned off
                    // give just "Intro".
                    if (showTrackNumbers && trackInfo.getTrackNr() > 0) {
                        if (trackInfo.getDiscNr() > 0 && album != null && album.isMultiDisc()) {
                            text = trackInfo.getDiscNr() + "." + trackInfo.getTrackNr() + ". " + trackInfo.getTitle();
                        } else text = trackInfo.getTrackNr() + ". " + trackInfo.getTitle();
                    } else
                        text = trackInfo.getTitle();

                    // The MQA badge takes precedence when animations are enabled; otherwise a
                    // HiResLossless map value of "1" shows the hi-res lossless badge. INVISIBLE,
                    // not GONE, keeps the badge's space so titles line up.
                    if (holder.hiResBadge != null) {
                        if (trackInfo.getM_MQA() && AppConfig.animationsEnabled) {
                            holder.hiResBadge.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), DrawableIds.mqaBadge));
                            holder.hiResBadge.setVisibility(View.VISIBLE);
                        } else {
                            String hiResLossLess = trackInfo.getFromVariousMap("HiResLossless");
                            if (hiResLossLess.contentEquals("1")) {
                                holder.hiResBadge.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), DrawableIds.hiResLosslessBadge));
                                holder.hiResBadge.setVisibility(View.VISIBLE);
                            } else
                                holder.hiResBadge.setVisibility(View.INVISIBLE);
                        }
                    }

                    holder.titleText.setText(text);
                    // set the artist
                    String artist = trackInfo.getArtist();

                    // set the album
                    String album = trackInfo.getAlbum();
                    // From here on album is the track's album name string, shadowing the field; an
                    // empty name shows only the artist.
                    if (album == null || album.length() == 0)
                        holder.subtitleText.setText(artist);
                    else {
                        // With showWorkNames, a track with a work shows "artist / work"; one
                        // without falls back to "artist / album".
                        if (showWorkNames && !trackInfo.getWork().isEmpty())
                            holder.subtitleText.setText(String.format("%s / %s", artist, trackInfo.getWork()));
                        else
                            holder.subtitleText.setText(String.format("%s / %s", artist, album));
                    }

                    // set track duration
                    holder.durationText.setText("");
                    long dur = (long) trackInfo.getDuration();
                    // Duration is truncated to whole seconds; at zero it falls back to CD frames.
                    // Example: 13538 frames / 75 = 180.51, plus 0.5 and truncated gives 181.
                    if (dur > 0)
                        holder.durationText.setText(AppUtils.formatDuration(getContext(), dur));
                    else if (trackInfo.getDurationCDFrames() > 0L) {
                        // 75 CD frames per second, rounded
                        long cy = (long) ((double) (trackInfo.getDurationCDFrames()) / 75.0 + 0.5);
                        holder.durationText.setText(AppUtils.formatDuration(getContext(), cy));
                    }

                    // If the menu item is clicked, show the popup menu
                    holder.menuButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The position is read at click time rather than captured at bind,
                            // because rows can move after binding.
                            int position = holder.getBindingAdapterPosition();
                            showTrackMenu(position, view);
                        }
                    });

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = holder.getBindingAdapterPosition();

                            if (selectionMode)
                                toggleSelection(position);
                            else {
                                // The QueueAlbum preference, default true, is passed inverted; the
                                // absolute position from getAdapterPosition equals the track index
                                // because trackAdapter comes first in the ConcatAdapter.
                                boolean qa = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("QueueAlbum", true);
                                TrackListAdapter.playTrackAt(holder.getAdapterPosition(), tracks, fillDetails, !qa, service);
                            }
                        }
                    });
                    // Starting the action mode calls onCreateActionMode, which turns selectionMode
                    // on before toggleSelection, so the pressed row becomes the first selection.
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            int position = holder.getBindingAdapterPosition();

                            ((AppCompatActivity) view.getContext()).startSupportActionMode(actionModeCallback);

                            toggleSelection(position);

                            return true;
                        }
                    });

                    // Layout rules are reapplied on every bind because recycled holders may carry
                    // the other mode's rules: with the checkbox the text sits right of it, without
                    // it the text aligns to the parent's left.
                    if (selectionMode) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        RelativeLayout container = holder.itemView.findViewById(ResourceIds.textContainer);
                        if (container != null) {
                            RelativeLayout linear2 = (RelativeLayout) holder.itemView.findViewById(ResourceIds.durationContainer);

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.RIGHT_OF, holder.checkBox.getId());
                            params.addRule(RelativeLayout.LEFT_OF, linear2.getId());
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            container.setLayoutParams(params);
                        }

                        // position is boxed to Integer, matching how toggleSelection stores
                        // entries.
                        if (selectedPositions.contains(position)) {
                            holder.checkBox.setImageResource(DrawableIds.checkboxChecked);
                        } else
                            holder.checkBox.setImageResource(DrawableIds.checkboxUnchecked);
                    } else {
                        holder.checkBox.setVisibility(View.GONE);

                        RelativeLayout container = holder.itemView.findViewById(ResourceIds.textContainer);
                        if (container != null) {
                            RelativeLayout linear2 = (RelativeLayout) holder.itemView.findViewById(ResourceIds.durationContainer);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            params.addRule(RelativeLayout.LEFT_OF, linear2.getId());
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            container.setLayoutParams(params);
                        }
                    }

                    // Reset to white on every bind, since a recycled holder may still carry the
                    // playing colour.
                    int dynamicColor = Color.rgb(255, 255, 255);
                    holder.titleText.setTextColor(dynamicColor);
                    holder.durationText.setTextColor(dynamicColor);

                    // Check if it's currently playing to set the text colour
                    if (service != null) {
                        try {
                            ESDTrackInfo currentTrack = service.getPlaylist().getCurrentTrackInfo();
                            if (currentTrack != null) {
                                boolean isCurrent = false;
                                // Tracks with a file name match the playing track by file name;
                                // otherwise title, album and artist must match, and the track
                                // number too unless the playing track's number is negative.
                                if (trackInfo.getFileName().length() > 0)
                                    isCurrent = currentTrack.getFileName() != null && currentTrack.getFileName().length() > 0 && currentTrack.getFileName().contentEquals(trackInfo.getFileName());
                                else {
                                    isCurrent = currentTrack.getTitle().contentEquals(trackInfo.getTitle()) &&
                                            currentTrack.getAlbum().contentEquals(trackInfo.getAlbum()) &&
                                            (currentTrack.getTrackNr() < 0 || currentTrack.getTrackNr() == trackInfo.getTrackNr()) &&
                                            currentTrack.getArtist().contentEquals(trackInfo.getArtist());
                                }
                                if (isCurrent) {
                                    // The highlight colour comes from the title and album, so
                                    // every row of the playing track gets the same colour as
                                    // elsewhere.
                                    dynamicColor = AppUtils.getDominantColour(trackInfo.getTitle(), trackInfo.getAlbum());

                                    holder.titleText.setTextColor(dynamicColor);
                                    holder.durationText.setTextColor(dynamicColor);
                                }
                            }
                        } catch (Exception e1) {
                            Progress.appendErrorLog("Exception in ESDTrackInfoPlaybackTrackListAdapter 453");
                        }
                    }

                }
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(getActivity(), "onBindViewHolder", e, true);
            }
        }

        /**
         * Because the parameter is an Integer, remove resolves to List.remove(Object) and deletes
         * that value rather than the element at that index. Outside selection mode it does
         * nothing.
         */
        void toggleSelection(Integer found) {
            if (selectionMode) {
                if (selectedPositions.contains(found)) {
                    selectedPositions.remove(found);
                } else {
                    selectedPositions.add(found);
                }

                // Rebinds all rows so each checkbox reflects the new selection.
                notifyDataSetChanged();
            }
        }


        @Override
        public int getItemCount() {
            // Counts only tracks; the more-albums section belongs to headerAdapter.
            return tracks.size();
        }

        class TrackViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleText;
            public final TextView subtitleText;
            public final TextView durationText;
            final ImageView checkBox;
            public final ImageView menuButton;
            public final ImageView hiResBadge;

            public TrackViewHolder(View view) {
                super(view);

                checkBox = view.findViewById(ResourceIds.checkBox);
                titleText = view.findViewById(ResourceIds.line1);
                subtitleText = view.findViewById(ResourceIds.line2);
                durationText = view.findViewById(ResourceIds.durationText);
                menuButton = view.findViewById(ResourceIds.menuButton);
                hiResBadge = view.findViewById(ResourceIds.hiResBadge);

                // Rows start with the checkbox hidden and the text aligned to the left;
                // onBindViewHolder reapplies this per selection state.
                checkBox.setVisibility(View.GONE);

                RelativeLayout container = view.findViewById(ResourceIds.textContainer);
                if (container != null) {
                    RelativeLayout linear2 = (RelativeLayout) view.findViewById(ResourceIds.durationContainer);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.LEFT_OF, linear2.getId());
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    container.setLayoutParams(params);
                }
            }
        }
    }


    /**
     * Drives multi-select: creating the mode turns on selectionMode, and destroying it turns it
     * off, empties the selection and rebinds the rows without checkboxes.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectionMode = false;
            selectedPositions.clear();
            trackAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            selectionMode = true;
            MenuInflater inflater = mode.getMenuInflater();
            // The action items come from the trackSelection menu resource and are told apart in
            // onActionItemClicked by ID.
            inflater.inflate(MenuIds.trackSelection, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Without an activity there is no decor view to tint.
            if (getActivity() == null) return false;

            ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
            // After a 1 ms post, tints the close button's parent with the dark vibrant colour of
            // the playing track's cached art, or black when the palette has none. The platform's
            // close-button ID is tried first, then the app's own.
            decor.postDelayed(new Runnable() {
                public void run() {
                    int closeButtonId = getResources().getIdentifier("action_mode_close_button", "id", "android");
                    View closeButton = decor.findViewById(closeButtonId);

                    if (closeButton == null)
                        closeButton = decor.findViewById(ResourceIds.actionModeCloseButton);
                    if (closeButton != null) {
                        if (service != null && service.getPlaylist() != null && service.getPlaylist().getCurrentTrackInfo() != null) {
                            ESDTrackInfo track = service.getPlaylist().getCurrentTrackInfo();
                            OneImageCache cachedArt = AppUtils.findDefaultCache(track.getTitle(), track.getAlbum());
                            if (cachedArt != null) {
                                androidx.palette.graphics.Palette cachedPalette = cachedArt.getPalette();
                                if (cachedPalette != null) {
                                    View parent = (View) closeButton.getParent();
                                    parent.setBackgroundColor(cachedPalette.getDarkVibrantColor(Color.BLACK));
                                }
                            }
                        }
                    }
                }
            }, 1);

            // Returns false to report that the menu itself was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Sorting puts the selection in album order regardless of the order taps were made in.
            // Each track gets its own browse service when its model number is positive, otherwise
            // the fragment's modelNr, and out-of-range indexes are skipped.
            int itemId = item.getItemId();
            if (service != null) {
                if (itemId == ResourceIds.actionAddToPlaylist || itemId == ResourceIds.actionInsertToQueue) {
                    ArrayList<MediaQueue.QueueItem> selection = new ArrayList<>();
                    Collections.sort(selectedPositions);

                    for (Integer found : selectedPositions) {
                        if (found >= 0 && found < tracks.size()) {
                            ESDTrackInfo info = tracks.get(found).trackInfo;
                            StreamProviderCallbacks song;
                            if (tracks.get(found).trackInfo.getModelNr() > 0) {
                                song = service.getBrowseService(tracks.get(found).trackInfo.getModelNr());
                            } else {
                                song = service.getBrowseService(modelNr);
                            }
                            selection.add(new MediaQueue.QueueItem(info, song));
                        }
                    }

                    // The queue is cleared for inserts before the empty-selection check, so
                    // this happens even when no valid track was selected.
                    if (itemId == ResourceIds.actionInsertToQueue) {
                        service.clearAndSaveQueue(false);
                    }

                    if (selection.size() > 0) {
                        if (itemId == ResourceIds.actionInsertToQueue) {
                            // The selection is inserted at the front of the queue cleared just
                            // above.
                            service.insertToQueue(selection, 0);
                        } else if (service.getServiceRef() != null)
                            PlayListStorage.askToAddToPlayList(getActivity(), selection, service.getServiceRef().get(), true);
                    }
                }
            }

            // Any clicked item, whether handled or not, ends the mode, which clears the selection
            // through onDestroyActionMode.
            mode.finish();

            return true;
        }
    };

}
