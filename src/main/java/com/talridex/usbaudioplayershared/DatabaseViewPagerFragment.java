/*
 * Hosts the library browser as a ViewPager2 whose pages come from one list of fragments. That list
 * is built once the playback service is bound, with one page per tab enabled in the "LibraryTabs"
 * preference. The static *_TAB fields map each tab kind to its page index, or -1 when the tab is
 * absent. Tab titles, loadTab and the refresh methods all read these indices, so the indices must
 * be assigned before any of those run. Selecting a page stores its index in preferences and starts
 * a loader. The loader queries LibraryDatabase and pushes the results into that tab's fragment
 * through a callback.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDGenre;
import com.talridex.usbplayernative.ESDPlayList;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

public class DatabaseViewPagerFragment extends ServiceFragment {

    private ViewPager2 viewPager;
    private ViewPager2.OnPageChangeCallback pageChangeListener;
    private LibraryDatabase database;

    private TabLayout tabLayout = null;

    /**
     * Page fragments in tab order: a list index equals the page position and the matching *_TAB
     * value. The adapter returns these same instances rather than creating new ones. The list is
     * filled only while it is empty, so rebinding the service doesn't duplicate tabs.
     */
    private final List<Fragment>
            fragments = new ArrayList<>();


    /**
     * These defaults apply only until onServiceBound reassigns every index. Being static, the
     * values are shared by all instances of this fragment and describe the tab set built most
     * recently.
     */
    static int FAVOURITES_TAB = 8;
    static int ARTISTS_TAB = 0;
    static int ALBUM_ARTISTS_TAB = 1;
    static int ALBUMS_TAB = 2;
    static int PLAYLISTS_TAB = 3;
    static int TRACKS_TAB = 4;
    static int GENRES_TAB = 5;
    static int COMPOSERS_TAB = 6;
    static int RECENT_TAB = 7;

    /**
     * Page whose content was last loaded. It starts at -1, so the first onPageSelected always
     * loads something and saveLastSelectedTab never stores the initial value.
     */
    private int lastSelectedTab = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Take part in the options menu
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // When hidden, the menu is left as it is. When visible, it is cleared first, so this
        // fragment shows no items added earlier in the same menu pass.
        if (!isVisible()) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout holding the view pager and the tabs.
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(LayoutIds2.databaseViewPager, container, false);

        viewPager = rootView.findViewById(ResourceIds.resourceIdLowerQ5);
        // -1 is ViewPager2's OFFSCREEN_PAGE_LIMIT_DEFAULT, which leaves the number of retained
        // neighbouring pages to the underlying RecyclerView.
        viewPager.setOffscreenPageLimit(-1);

        tabLayout = (TabLayout) rootView.findViewById(ResourceIds.resourceIdC4);
        tabLayout.setSelectedTabIndicatorHeight(0); // hide the indicator underneath the tab

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (getArguments() != null)
            getArguments().clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(StringResources.stringLowX0));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Set an adapter for our ViewPager
        viewPager.setAdapter(new TabPagerAdapter(this));

        // autoRefresh is true, so the mediator re-runs onConfigureTab whenever the adapter reports
        // a data change. That is how the notifyDataSetChanged call in onServiceBound relabels the
        // tabs with the reassigned indices.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
                tabLayout, viewPager, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, final int position) {
                // Positions are never negative, so absent tabs (index -1) can't match. A position
                // that matches no index gets an empty title.
                tab.setText(
                        position == ARTISTS_TAB ? getString(StringResources.stringCapN5) :
                                position == ALBUM_ARTISTS_TAB ? getString(StringResources.stringLowR) :
                                        position == ALBUMS_TAB ? getString(StringResources.stringCapL5) :
                                                position == TRACKS_TAB ? getString(StringResources.stringCapP6) :
                                                        position == GENRES_TAB ? getString(StringResources.stringLowB6) :
                                                                position == COMPOSERS_TAB ? getString(StringResources.stringLowH0) :
                                                                        position == PLAYLISTS_TAB ? getString(StringResources.stringLowW6) :
                                                                                position == RECENT_TAB ? getString(StringResources.stringCapO3) :
                                                                                        position == FAVOURITES_TAB ? getString(StringResources.stringLowA6) :
                                                                                        ""
                );
            }
        });
        tabLayoutMediator.attach(); // Links the viewPager and the tabLayout

    }

    @Override
    public void onServiceBound() {

        try {
            if (service != null) {
                database = service.getLibrary();

                // The guard builds the tab set only on the first bind. Later binds just restore
                // the page and reinstall the listener.
                if (fragments.size() == 0) {
                    String[] tabNames = getResources().getStringArray(ArrayIds.libraryTabs);

                    // The full array of tab names is the default, so with no stored preference
                    // every tab is enabled.
                    HashSet<String> defaults = new HashSet<String>(Arrays.asList(tabNames));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    Set<String> selections = prefs.getStringSet("LibraryTabs", defaults);

                    // Next free page index. Each enabled tab takes it and advances it, so indices
                    // are dense and follow the order of the checks below, not the default values
                    // above.
                    int currentTab = 0;

                    // All indices are reset first, so a disabled tab can't keep a position from
                    // the defaults or from an earlier instance.
                    RECENT_TAB = -1;
                    ARTISTS_TAB = -1;
                    ALBUM_ARTISTS_TAB = -1;
                    ALBUMS_TAB = -1;
                    PLAYLISTS_TAB = -1;
                    TRACKS_TAB = -1;
                    GENRES_TAB = -1;
                    COMPOSERS_TAB = -1;
                    FAVOURITES_TAB = -1;

                    // Each check accepts either the localized name or the English literal, so a
                    // stored set written with either form matches.
                    if (selections.contains(getString(StringResources.stringCapO3)) || selections.contains("Recent")) {
                        fragments.add(new RecentsFragment());
                        RECENT_TAB = currentTab;
                        ++currentTab;
                    }
                    if (selections.contains(getString(StringResources.stringLowA6)) || selections.contains("Favourites")) {
                        fragments.add(new FavouritesFragment());
                        FAVOURITES_TAB = currentTab;
                        ++currentTab;
                    }
                    // Example: with selections {Albums, Tracks}, ALBUMS_TAB becomes 0, TRACKS_TAB
                    // becomes 1, and every other index stays -1.
                    if (selections.contains(getString(StringResources.stringCapN5)) || selections.contains("Artists")) {
                        fragments.add(new ArtistListFragment(new ArrayList<ESDArtist>(), database, 0, false, MenuIds.menuDefault));
                        ARTISTS_TAB = currentTab;
                        ++currentTab;
                    }
                    if (selections.contains(getString(StringResources.stringLowQ)) || selections.contains("Album artist")) {
                        fragments.add(new ArtistListFragment(new ArrayList<ESDArtist>(), database, 0, true, MenuIds.menuDefault));
                        ALBUM_ARTISTS_TAB = currentTab;
                        ++currentTab;
                    }
                    if (selections.contains(getString(StringResources.stringCapL5)) || selections.contains("Albums")) {
                        fragments.add(new AlbumFragment(new ArrayList<ESDAlbum>(), database, false, 0, MenuIds.menuDefault, false, "", "UAPPAlbum", false, "", "UAPPAlbumSort"));
                        ALBUMS_TAB = currentTab;
                        ++currentTab;
                    }
                    if (selections.contains(getString(StringResources.stringLowW6)) || selections.contains("Playlists")) {
                        fragments.add(new AlbumPlayListFragment(database, false, "UAPPPlayListFragment"));
                        PLAYLISTS_TAB = currentTab;
                        ++currentTab;
                    }
                    if (selections.contains(getString(StringResources.stringCapP6)) || selections.contains("Tracks")) {
                        fragments.add(new TrackFragment(new ArrayList<QueueItem>(), database, false, 0, true, false, false));
                        TRACKS_TAB = currentTab;
                        ++currentTab;
                    }
                    if (selections.contains(getString(StringResources.stringLowB6)) || selections.contains("Genres")) {
                        // The genre fragment gets its model number, menu and transition ID through
                        // an argument Bundle rather than constructor parameters.
                        final Fragment myFragment = new GenreFragment();
                        Bundle arguments = new Bundle();
                        arguments.putInt("ModelNr", 8);
                        arguments.putInt("MenuResource", MenuIds.menuGenres);
                        arguments.putString("UniqueTransitionID", "UAPPGenres");
                        myFragment.setArguments(arguments);

                        fragments.add(myFragment);
                        GENRES_TAB = currentTab;
                        ++currentTab;
                    }
                    if (selections.contains(getString(StringResources.stringLowH0)) || selections.contains("Composers")) {
                        fragments.add(new ComposerFragment(new ArrayList<ESDArtist>(), database));
                        // Composers is the last check, so currentTab isn't advanced after it.
                        COMPOSERS_TAB = currentTab;
                    }
                }

                // The stored page is restored without animation. The page listener isn't
                // registered yet, so this call doesn't trigger a load by itself.
                viewPager.setCurrentItem(getLastSelectedTab(), false);

                // Tells the adapter, and through the mediator the tab strip, that the fragment
                // list has changed.
                if (viewPager.getAdapter() != null)
                    viewPager.getAdapter().notifyDataSetChanged();
            }

        } catch (Exception e) {
            // The failure is reported without returning, so the page listener below is still
            // installed.
            Logger.logError("exception in onCreate UAPPDatabaseViewPagerFragment");
            ErrorReporter.showExceptionDialog(getActivity(), "in onCreate UAPPDatabaseViewPagerFragment", e, true);
        }

        // Any listener from an earlier bind is removed first, so listeners don't pile up across
        // repeated onServiceBound calls.
        if (pageChangeListener != null)
            viewPager.unregisterOnPageChangeCallback(pageChangeListener);

        pageChangeListener = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(final int newPosition) {
                try {
                    // Repeated notifications for the page that is already loaded are ignored, so a
                    // tab isn't reloaded twice.
                    if (newPosition == lastSelectedTab)
                        return;

                    lastSelectedTab = newPosition;

                    // Store the selected tab in the preferences
                    saveLastSelectedTab();

                    loadTab(newPosition);

                } catch (Exception e3) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onPageSelected UAPP ViewPager", e3, true);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        viewPager.registerOnPageChangeCallback(pageChangeListener);

        // Posted to run on a later pass of the main thread. It calls the listener directly, so the
        // stored tab gets loaded even though the earlier setCurrentItem ran before the listener
        // existed.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getActivity() == null)
                        return;

                    int lastSel = getLastSelectedTab();
                    // Clamps a stored index that is beyond the current tab count. Example: stored
                    // 5 with 3 tabs gives 2. With no fragments, the stored value is passed
                    // unchanged.
                    if (lastSel >= fragments.size() && fragments.size() > 0)
                        lastSel = (fragments.size() - 1);

                    // This only loads the page if it differs from lastSelectedTab. On the first
                    // bind lastSelectedTab is -1, so the load happens.
                    pageChangeListener.onPageSelected(lastSel);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Dispatches by comparing the position with each *_TAB index in turn. Genres, Recent, or a
     * position matching no index load nothing. Each call creates a fresh loader, so its counter
     * starts at 0 and the first result replaces the tab's current contents.
     */
    private void loadTab(int newPosition) {
        if( newPosition == ARTISTS_TAB )
            new ArtistsLoader(false).load();
        else if( newPosition == ALBUM_ARTISTS_TAB )
            new ArtistsLoader(true).load();
        else if( newPosition == ALBUMS_TAB )
            new AlbumsLoader().load();
        else if( newPosition == TRACKS_TAB )
            new TracksLoader().load();
        else if( newPosition == GENRES_TAB ) {
            // Nothing is loaded here for the genres tab
        }
        else if( newPosition == COMPOSERS_TAB )
            new ComposersLoader().load();
        else if( newPosition == PLAYLISTS_TAB )
            new PlaylistsLoader().load();
        else if( newPosition == FAVOURITES_TAB ) {
            // The bounds and null checks keep the cast and get from running on a list that doesn't
            // hold this page.
            if (newPosition >= 0 && newPosition < fragments.size()) {
                if (fragments.get(newPosition) != null) {
                    FavouritesFragment fragment = (FavouritesFragment) fragments.get(newPosition);
                    fragment.detachViews();
                }
            }
        }
    }

    // Get last selected tab from shared preferences
    public int getLastSelectedTab()
    {
        // Returns 0 when nothing is stored. The value may exceed the current tab count, and only
        // the posted runnable in onServiceBound clamps it.
        return  PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("m_lastSelectedDBPage", 0);
    }

    /**
     * Only non-negative indices are written, and apply() commits the edit asynchronously.
     */
    public void saveLastSelectedTab()
    {
        if (lastSelectedTab >= 0) {
            Context context = getActivity();
            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = setting.edit();
            editor.putInt("m_lastSelectedDBPage", lastSelectedTab);
            editor.apply();
        }
    }

    /**
     * Reloads the tab that was last selected. The Recent tab has no loader in loadTab, so it is
     * rebound separately below.
     */
    public void refreshCurrentTab()
    {
        loadTab(lastSelectedTab);

        // If the Recent tab was open, we need to refresh that as well
        try {
            int currentItem = viewPager.getCurrentItem();
            // RECENT_TAB is -1 when the tab is absent, which never equals a current item, so the
            // rebind runs only when Recent is actually showing.
            if (currentItem == RECENT_TAB && fragments.size() > 0) {
                if (fragments.get(RECENT_TAB) != null) {
                    RecentsFragment frag = (RecentsFragment) fragments.get(RECENT_TAB);
                    frag.bindRows();
                }
            }
        } catch( Exception e)
        {
            Progress.logE("updateCurrentTabContents", e);
        }

    }

    /**
     * Reloads the artists, album artists, albums, tracks, genres and composers tabs whenever they
     * are present, whichever page is visible. Favourites gets detachViews and Recent gets
     * bindRows. Unlike loadTab, this path also loads genres. Nothing happens until the service has
     * supplied a database.
     */
    public void refreshTabs()
    {
        if( database != null ) {
            if( ARTISTS_TAB >= 0 )
                new ArtistsLoader(false).load();
            if( ALBUM_ARTISTS_TAB >= 0 )
                new ArtistsLoader(true).load();
            if( ALBUMS_TAB >= 0 )
                new AlbumsLoader().load();
            if( TRACKS_TAB >= 0 )
                new TracksLoader().load();
            if( GENRES_TAB >= 0 )
                new GenresLoader().load();
            if( COMPOSERS_TAB >= 0 )
                new ComposersLoader().load();
            if( FAVOURITES_TAB >= 0 ) {
                FavouritesFragment frag = (FavouritesFragment) fragments.get(FAVOURITES_TAB);
                frag.detachViews();
            }

            try {
                if (DatabaseViewPagerFragment.RECENT_TAB >= 0 ) {
                    RecentsFragment frag = (RecentsFragment) fragments.get(DatabaseViewPagerFragment.RECENT_TAB);
                    frag.bindRows();
                }
            } catch( Exception e)
            {
                Progress.logE("updateTabs", e);
            }
        }
    }

    /**
     * One instance serves one load. albumArtist picks both the search flag passed to searchArtists
     * and the tab the results go to.
     */
    private class ArtistsLoader
    {
        boolean albumArtist;

        int loaded = 0;

        public ArtistsLoader(boolean albumArtist)
        {
            this.albumArtist = albumArtist;
        }

        public void load()
        {
            if( database != null )
                database.searchArtists("", callback, 100000, loaded, albumArtist);
        }

        protected ResultCallback<ESDArtist> callback = new ResultCallback<ESDArtist>() {
            @Override
            public void onResult(ArrayList<ESDArtist> artistsPartialList) {
                // tabsource is -1 when the chosen tab is disabled, and the range check then drops
                // the result.
                final int tabsource = albumArtist ? ALBUM_ARTISTS_TAB : ARTISTS_TAB;

                if (tabsource >= 0 && tabsource < fragments.size() ) {
                    // The first delivery replaces the list and later deliveries append. Example: a
                    // batch of 500 goes to updateArtists (loaded becomes 500), then a batch of 300
                    // goes to addItems (loaded becomes 800).
                    if( loaded == 0) {
                        ArtistBrowserFragment abf = (ArtistBrowserFragment) fragments.get(tabsource);
                        abf.updateArtists(artistsPartialList);
                    }
                    else {
                        ArtistBrowserFragment abf = (ArtistBrowserFragment) fragments.get(tabsource);
                        abf.addItems(artistsPartialList);
                    }

                    loaded += artistsPartialList.size();
                }
            }
        };
    }

    /**
     * Follows the same pattern as ArtistsLoader: the first delivery replaces the album list
     * through setData, and later deliveries append through addItems.
     */
    private class AlbumsLoader
    {
        int loaded = 0;

        public AlbumsLoader()
        {
        }

        public void load()
        {
            if( database != null )
                database.searchAlbums("", callback, -1, 100000, 0);
        }

        protected ResultCallback<ESDAlbum> callback = new ResultCallback<ESDAlbum>() {
            @Override
            public void onResult(ArrayList<ESDAlbum> albums) {
                final int tabsource = ALBUMS_TAB;

                if (tabsource >= 0 && tabsource < fragments.size() ) {
                    if( loaded == 0) {
                        AlbumBrowserFragment abf = (AlbumBrowserFragment) fragments.get(tabsource);
                        abf.setData(albums, database, false, false, true, true);
                    }
                    else {
                        AlbumBrowserFragment abf = (AlbumBrowserFragment) fragments.get(tabsource);
                        abf.addItems(albums);
                    }

                    loaded += albums.size();
                }
            }
        };
    }

    private class PlaylistsLoader
    {
        int loaded = 0;

        public PlaylistsLoader()
        {
        }

        public void load()
        {
            if( database != null )
                database.searchPlayLists("", callback, 100000, loaded, 0);
        }

        protected ResultCallback<ESDPlayList> callback = new ResultCallback<ESDPlayList>() {

            @Override
            public void onResult(ArrayList<ESDPlayList> elements) {
                try {

                    // loaded is never advanced in this loader, so every delivery replaces the
                    // playlist list through setPlayLists.
                    if (loaded == 0) {
                        PlayListBrowserFragment plbf = (PlayListBrowserFragment) fragments.get(PLAYLISTS_TAB);
                        plbf.setPlayLists(elements);
                    }

                } catch (Exception ex) {
                    Progress.logE("PlayListsProvider ElementsListCallback<ESDPlayList>", ex);
                }
            }
        };
    }

    /**
     * Loads tracks in two stages. The first page, pageSize tracks, is shown straight away. A
     * background thread then requests the rest, and those results are appended on the UI thread.
     */
    private class TracksLoader
    {
        int pageSize = 1000;
        boolean started = false;

        public TracksLoader()
        {
        }

        public void load()
        {
            if( database != null )
                database.searchTracks("", callback, pageSize, 0, TrackListAdapter.getTrackImageWidth(getActivity()), false);
        }

        protected ResultCallback<QueueItem> callback = new ResultCallback<QueueItem>() {

            @Override
            public void onResult(final ArrayList<QueueItem> items) {
                // started is per loader instance, so only the first delivery calls setTracks and
                // spawns the follow-up search. Every later delivery takes the append branch.
                if( started == false ) {
                    started = true;
                    // First page
                    final TrackInfoBrowserFragment f = (TrackInfoBrowserFragment) fragments.get(TRACKS_TAB);
                    f.setTracks(items);

                    // The follow-up search passes pageSize where the first call passed 0, and
                    // 1000000 where it passed pageSize, so it asks for the tracks after the first
                    // page.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Load the rest of the tracks
                            database.searchTracks("", callback, 1000000, pageSize, TrackListAdapter.getTrackImageWidth(getActivity()), false);
                        }
                    }).start();
                }
                else {
                    // NB: We are in a different Thread in this callback
                    if (getActivity() != null)
                    {
                    // We need to use the main thread for the adapter to get rendering
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final TrackInfoBrowserFragment f = (TrackInfoBrowserFragment) fragments.get(TRACKS_TAB);
                                f.addItems(items);
                            } catch (Exception e2) {
                                Logger.logError("EXCEPT" + e2);
                                ErrorReporter.showExceptionDialog(getActivity(), "thread addData", e2, true);
                            }
                        }
                    };
                    // The append is posted to the UI thread, and skipped entirely if the fragment
                    // is no longer attached to an activity.
                    getActivity().runOnUiThread(task);
                    }
                }
            }
        };
    }

    private class GenresLoader
    {
        int loaded = 0;

        public GenresLoader()
        {
        }

        public void load()
        {
            if( database != null )
                database.getGenres(callback);
        }

        protected GenreListListener callback = new GenreListListener() {
            @Override
            public void onGenresLoaded(ArrayList<ESDGenre> genres) {
                // loaded stays 0 here, so each delivery replaces the genre list.
                if( loaded == 0) {
                    GenreBrowserFragment gbf = (GenreBrowserFragment) fragments.get(GENRES_TAB);
                    gbf.setGenres(genres, database);
                }
            }
        };
    }

    private class ComposersLoader
    {
        int loaded = 0;

        public ComposersLoader()
        {
        }

        public void load()
        {
            if( database != null )
                database.searchComposers("", callback);
        }

        protected ResultCallback<ESDArtist> callback = new ResultCallback<ESDArtist>() {
            @Override
            public void onResult(ArrayList<ESDArtist> composers) {
                // The range check skips the update when the composers tab is disabled (index -1).
                if (loaded == 0 && COMPOSERS_TAB >= 0 && COMPOSERS_TAB < fragments.size() ) {
                    ComposerFragment abf = (ComposerFragment) fragments.get(COMPOSERS_TAB);
                    abf.updateArtists(composers);
                }
            }
        };
    }

    /**
     * Page count is the size of the shared fragments list, and each position returns the
     * already-built instance at that index.
     */
    class TabPagerAdapter extends FragmentStateAdapter {
        public TabPagerAdapter(Fragment fragment) {
            super(fragment);

            registerAdapterDataObserver(
                    new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                        }
                    });
        }

        @Override
        public Fragment createFragment(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }
}
