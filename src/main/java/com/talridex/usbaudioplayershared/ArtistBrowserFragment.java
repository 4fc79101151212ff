/*
 * Shows artists as a list or grid and opens an artist's albums on request. The base browser calls
 * the two adapter factories to build the current view, and both pass the held items, the flags and
 * the unique key. The option to ignore a leading "The" in sorting is on only when both the
 * constructor flag and the user preference are set. displayAlbumsOfArtist sends Tidal providers to
 * a dedicated artist screen; for other providers it asks for albums asynchronously, builds an
 * album fragment through the given browser and shows it. updateArtists replaces the held items
 * only when the names differ, and a menu item toggles between two view modes and refills the
 * adapter.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.google.gson.Gson;

import java.util.ArrayList;

public class ArtistBrowserFragment extends PlaylistBrowser<ESDArtist> {
    /**
     * Each factory method sets its field every time it builds an adapter, so each field holds the
     * most recently created adapter of its kind.
     */
    ArtistListAdapter artistListAdapter;
    ArtistGridAdapter artistGridAdapter;
    protected boolean alphabetMode = false;
    boolean multiSelect = false;
    /**
     * Only a gate: the sort ignores a leading "The" only when this flag and the
     * IgnoreTheInArtistSort preference are both true.
     */
    private boolean ignoreTheInSort = false;

    /**
     * Leaves items, provider and flags to the base class; only the fragment tag is set here.
     */
    public ArtistBrowserFragment() {
        super();
        fragmentTag = "ESDArtistBrowserFragment";
    }

    @Override
    protected BaseListAdapter<ESDArtist> createLinearAdapter(boolean useExpandableGridView) {
        // Example: a false flag gives false without reading preferences, while a true flag gives
        // whatever the preference holds, defaulting to false.
        boolean ignoreLeadingThe = ignoreTheInSort;
        if (ignoreTheInSort) {
            ignoreLeadingThe = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("IgnoreTheInArtistSort", false);
        }
        artistListAdapter = new ArtistListAdapter(ScreenSlidePagerActivity.m_activity, items, sourceType, alphabetMode, isSearchable, -1, multiSelect, useExpandableGridView, this, ignoreLeadingThe, uniqueKey);
        return artistListAdapter;
    }

    @Override
    protected BaseListAdapter<ESDArtist> createGridAdapter(int useExpandableGridView, boolean isMCUSize) {
        // Same gating as in createLinearAdapter.
        boolean ignoreLeadingThe = ignoreTheInSort;
        if (ignoreTheInSort) {
            ignoreLeadingThe = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("IgnoreTheInArtistSort", false);
        }
        // The grid item layout and the screen-size flag are passed on, and here multiSelect comes
        // after the expansion mode rather than before it.
        artistGridAdapter = new ArtistGridAdapter(ScreenSlidePagerActivity.m_activity, items, sourceType, alphabetMode, isSearchable, LayoutIds.artistGridItem, useExpandableGridView, multiSelect, isMCUSize, this, ignoreLeadingThe, uniqueKey);
        return artistGridAdapter;
    }

    /**
     * The album fragment always gets true for the loader flag and takes its artist name from the
     * first album, not from enabledPlaylistLoader or artistName; with no albums, both the name and
     * the artist id are empty strings.
     */
    AlbumBrowserFragment createAlbumFragment(ArrayList<ESDAlbum> albums, LibraryProvider provider, boolean enabledPlaylistLoader, boolean useExpandableGridView, boolean alphabetMode, boolean refreshAdapter, boolean isSearchable, String artistName, String uniqueKey, String artistId) {
        if (albums.size() > 0) {
            return new AlbumBrowserFragment(albums, provider, true, useExpandableGridView, alphabetMode, refreshAdapter, isSearchable, albums.get(0).getArtist(), uniqueKey, artistId);
        } else {
            return new AlbumBrowserFragment(albums, provider, true, useExpandableGridView, alphabetMode, refreshAdapter, isSearchable, "", uniqueKey, "");
        }
    }

    public ArtistBrowserFragment(ArrayList<ESDArtist> artists, LibraryProvider provider, boolean multiSelect, boolean enabledPlaylistLoader,
                                 boolean alphabetMode, boolean isSearchable, boolean ignoreTheInSort, String uniqueKey) {
        super(artists, provider, enabledPlaylistLoader, isSearchable, uniqueKey);
        fragmentTag = "ESDArtistBrowserFragment";
        this.multiSelect = multiSelect;
        this.alphabetMode = alphabetMode;
        this.ignoreTheInSort = ignoreTheInSort;

        // offset starts at the number of items the base constructor stored, and updateArtists
        // resets it the same way.
        offset = items.size();
    }

    public ArtistBrowserFragment(ArrayList<ESDArtist> artists, LibraryProvider provider, boolean multiSelect, boolean enabledPlaylistLoader,
                                 boolean alphabetMode, boolean isSearchable, boolean ignoreTheInSort, String uniqueKey, ArtistsLoader<ESDArtist> fetcher, int maxPlaylistSize) {
        this(artists, provider, multiSelect, enabledPlaylistLoader, alphabetMode, isSearchable, ignoreTheInSort, uniqueKey);
        // Runs after the full setup, so the fetcher and maxPlaylistSize are attached to an already
        // configured fragment.
        setFetcher(fetcher, maxPlaylistSize);
    }

    public static void displayAlbumsOfArtist(String artistId, final String artistName, final AppCompatActivity activity, final LibraryProvider provider,
                                             final boolean alphabetMode, final boolean enabledPlaylistLoader, final boolean isSearchable,
                                             final boolean multiSelect, final ArtistBrowserFragment browser,
                                             ArrayList<View> updateViewsLate, MediaMetadata metadata) {
        // With a null provider nothing is shown and no error is reported.
        if (provider == null) return;
        try {
            // Tidal artists get their own fragment, with the id and name passed in the arguments
            // bundle, instead of an album list.
            if (provider instanceof TidalDatabase) {
                Fragment artistFragment = new TidalSingleArtistFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ArtistID", artistId);
                bundle.putString("ArtistName", artistName);
                artistFragment.setArguments(bundle);
                ScreenSlidePagerActivity.m_activity.showFragment(artistFragment, "TidalSingleArtistFragment", null, null, true);
            } else {
                // The albums arrive later through onResult, so failures there are caught and
                // reported inside the callback, not by the outer try.
                provider.getAlbumsOfArtist(artistId, new ResultCallback<ESDAlbum>() {
                    @Override
                    public void onResult(ArrayList<ESDAlbum> albums) {
                        try {
                            // The activity may be gone when the result arrives; in that case the
                            // albums are dropped without any report.
                            if (ScreenSlidePagerActivity.m_activity != null) {
                                // Create the fragment
                                PlaylistBrowser albumsFragment = browser.createAlbumFragment(albums, provider, true,
                                        alphabetMode, enabledPlaylistLoader, isSearchable, true, artistName, metadata.title + "AlbumBrowserFragment", artistId);

                                // Veltabex albums are sorted through a decorator, which also becomes
                                // the fragment's data source.
                                if (provider instanceof LocalDatabase) {
                                    BaseSortDecorator<ESDAlbum> sortDecorator = new AlbumSortDecorator("VeltabexAlbumSort", albums, true, false);
                                    // Sorting runs before setDataSource, so the fragment receives
                                    // the albums already ordered.
                                    sortDecorator.sort();
                                    albumsFragment.setDataSource(sortDecorator);
                                }

                                // The metadata goes along as a JSON string made by Gson, together
                                // with the views to update later; the fragment key built above is
                                // the metadata title plus a fixed suffix.
                                ScreenSlidePagerActivity.m_activity.showFragment(albumsFragment, "AlbumFromArtistFragment", updateViewsLate, new Gson().toJson(metadata), true);
                            }
                        } catch (Exception ex) {
                            ErrorReporter.showExceptionDialog(activity, "in onSuccess displayAlbumsOfArtist", ex, true);
                        }
                    }

                }, AlbumBrowserFragment.calcColumnWidth(activity), multiSelect, "", 0);
            }
        } catch (Exception ex) {
            // Reports failures thrown while starting the request or while building the Tidal
            // fragment.
            ErrorReporter.showExceptionDialog(activity, "in displayAlbumsOfArtist", ex, true);
        }
    }

    /**
     * saveItems runs on every call, even when the list turns out unchanged.
     */
    public void updateArtists(ArrayList<ESDArtist> artists) {
        saveItems(artists);
        // The lists count as the same only if they have the same size and equal names in the same
        // order; for example, [A, B] against [A, C] breaks at index 1, so i ends at 1, not 2, and
        // the update goes ahead.
        if (items.size() == artists.size()) {
            int i = 0;
            for (; i < items.size(); i++) {
                String s1 = items.get(i).getName();
                String s2 = artists.get(i).getName();
                if (!s1.contentEquals(s2))
                    break;
            }
            // Nothing changed
            if (i == items.size()) {
                // Returning here keeps the old item objects and skips the adapter refill.
                return;
            }
        }

        // The new list replaces items, and offset follows its size as in the constructor.
        items = artists;
        offset = artists.size();
        // Without a view only the data is stored and the adapter is not touched.
        if (contentView != null) {
            fillAdapter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view-mode menu item is offered only when a data source has been set.
        if (dataSource != null) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Item id 100 is the id onOptionsItemSelected checks; the icon shows the current mode, the
        // first icon for mode 0 and the alternate icon for any other mode.
        MenuItem smallIconItem = menu.add(0, 100, 0, StringResources.switchViewMode);
        smallIconItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        smallIconItem.setIcon(ScreenSlidePagerActivity.getViewMode(getActivity()) == 0 ? DrawableIds.displayModeIcon : DrawableIds.alternateDisplayModeIcon);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation, so it is reused rather than inflated
        // again.
        if (contentView != null) {
            // Detach the retained root view from its previous parent
            ViewGroup parent = (ViewGroup) contentView.getParent();
            // Android refuses to add a view that already has a parent, so the reused view must be
            // detached before it is returned.
            if (parent != null)
                parent.removeView(contentView);
        } else {
            // attachToRoot is false because the framework attaches the returned view itself.
            contentView = inflater.inflate(LayoutIds.browserFragment, container, false);
        }

        // Runs for both new and reused views.
        onCreateViewSuper(savedInstanceState, true);

        return contentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle item selection
            if (item.getItemId() == 100) {
                // Toggle between the two display modes
                int newModeValue = (ScreenSlidePagerActivity.getViewMode(getActivity()) + 1) % 2;
                // Example: mode 0 becomes (0 + 1) % 2 = 1, and mode 1 becomes 0; the icon below
                // reads the mode back, so it follows what getViewMode reports.
                ScreenSlidePagerActivity.setViewMode(newModeValue);
                // Update the current icon
                item.setIcon(ScreenSlidePagerActivity.getViewMode(getActivity()) == 0 ? DrawableIds.displayModeIcon : DrawableIds.alternateDisplayModeIcon);
                // Fill artist adapter
                fillAdapter();
                // Consumes the event; the super call below handles every other item and also runs
                // after a caught exception, which is only logged.
                return true;
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in onOptionsItemSelected ESDGenreBrowserFragment" + ex);
        }
        return super.onOptionsItemSelected(item);
    }
}
