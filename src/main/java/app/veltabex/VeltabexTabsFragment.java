/*
 * In onCreate it builds the browser fragments and their tab titles from the page number, and
 * starts each browser's first fetch. A ViewPager2 adapter serves those same instances, and
 * TabLayoutMediator labels each tab from tabTitles at the same position. The root view is inflated
 * once and reused when the view is recreated, after being detached from its old parent. onResume
 * sets the action bar title from the given title or the page's label.
 */
package app.veltabex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.talridex.usbaudioplayershared.AlbumBrowserFragment;
import com.talridex.usbaudioplayershared.ArtistBrowserFragment;
import com.talridex.usbaudioplayershared.ErrorReporter;
import com.talridex.usbaudioplayershared.LayoutIds2;
import com.talridex.usbaudioplayershared.LocalDatabase;
import com.talridex.usbaudioplayershared.PlayListBrowserFragment;
import com.talridex.usbaudioplayershared.PlaylistBrowser;
import com.talridex.usbaudioplayershared.ResourceIds;
import com.talridex.usbaudioplayershared.StringIds;
import com.talridex.usbaudioplayershared.TrackInfoBrowserFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the Veltabex menu as tabs, each a browser that pages through a LocalDatabase
 * provider: page 0 the featured albums and playlists, page 2 the favourite albums, artists and
 * tracks, page 3 the purchased albums and tracks. Page 1, the user's playlists, is opened by
 * VeltabexFragment itself.
 */
public class VeltabexTabsFragment extends Fragment {

    /**
     * Kept across onCreateView calls, so the same view tree is returned every time.
     */
    private View rootView;
    private int page = 0;
    private String title = "";
    /**
     * pages and tabTitles run in parallel: index i holds tab i's fragment and its string resource.
     * addPage keeps the two lists the same length.
     */
    private final List<PlaylistBrowser> pages = new ArrayList<>();
    private final List<Integer> tabTitles = new ArrayList<>();

    /**
     * Leaves page at 0 and the title empty.
     */
    public VeltabexTabsFragment() {
    }

    /**
     * An empty title shows the menu label of the page in the action bar.
     */
    public VeltabexTabsFragment(int page, String title) {
        this.page = page;
        this.title = title;
    }

    class VeltabexPagerAdapter extends FragmentStateAdapter {
        VeltabexPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the instance built in onCreate, not a new one, so its fetched data carries
            // over.
            return pages.get(position);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }

    private void addPage(PlaylistBrowser browser, int tabTitle) {
        pages.add(browser);
        tabTitles.add(tabTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Featured and purchased pages load in the database's batch size; favourites use 500.
        LocalDatabase manager = LocalDatabase.getInstance(getActivity());
        int batchSize = manager.getBatchSize();
        // Clearing first keeps a repeated onCreate from doubling the tabs.
        pages.clear();
        tabTitles.clear();

        // Any page other than 0, 2 or 3 adds nothing, leaving an empty pager and no tabs.
        if (page == 0) {
            addPage(new AlbumBrowserFragment(null, manager, true, false, false, false, false, "", "VeltabexFeaturedAlbums",
                    manager.featuredAlbumsProvider("editor-picks"), batchSize, ""), StringIds.albums);
            addPage(new PlayListBrowserFragment(null, manager, false, false, false, "VeltabexFeaturedPlaylists",
                    manager.featuredPlaylistsProvider(), batchSize), StringIds.playlists);
        } else if (page == 2) {
            // The favourites come in pages of 500, the count fetchFavorites asks for.
            addPage(new AlbumBrowserFragment(null, manager, true, false, false, true, false, "", "VeltabexFavoriteAlbums",
                    manager.favoriteAlbumsProvider(), 500, ""), StringIds.albums);
            addPage(new ArtistBrowserFragment(null, manager, true, false, false, true, false, "VeltabexFavoriteArtists",
                    manager.favoriteArtistsProvider(), 500), StringIds.artists);
            addPage(new TrackInfoBrowserFragment(null, manager, false, false, true, null, "VeltabexFavoriteTracks",
                    manager.favoriteTracksProvider(), 500), StringIds.tracks);
        } else if (page == 3) {
            addPage(new AlbumBrowserFragment(null, manager, true, false, false, false, false, "", "VeltabexPurchasedAlbums",
                    manager.purchasedAlbumsProvider("Albums"), batchSize, ""), StringIds.albums);
            addPage(new TrackInfoBrowserFragment(null, manager, false, false, false, null, "VeltabexPurchasedTracks",
                    manager.purchasedTracksProvider(), batchSize), StringIds.tracks);
        }

        // Each browser loads its first page here; scrolling loads the following ones.
        for (PlaylistBrowser browser : pages)
            browser.fetchData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the kept rootView must leave its old container
        // before it can be returned for the new one.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            rootView = inflater.inflate(LayoutIds2.composerTabs, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            ViewPager2 viewPager = rootView.findViewById(ResourceIds.viewPager);
            // The pager does not save or restore its own state with the view hierarchy; the pages
            // come from the lists each time.
            viewPager.setSaveEnabled(false);
            TabLayout tabLayout = rootView.findViewById(ResourceIds.tabLayout);

            // A new adapter is made for each view creation, over the same pages list.
            viewPager.setAdapter(new VeltabexPagerAdapter(this));
            // true turns on auto refresh, so the tabs are rebuilt when the adapter's data changes.
            new TabLayoutMediator(tabLayout, viewPager, true,
                    new TabLayoutMediator.TabConfigurationStrategy() {
                        @Override
                        public void onConfigureTab(TabLayout.Tab tab, int position) {
                            // position indexes tabTitles in step with pages, so the labels match
                            // the fragments.
                            tab.setText(getString(tabTitles.get(position)));
                        }
                    }).attach();
        } catch (Exception e) {
            // A failure here is reported in a dialog and leaves the view without a working pager.
            ErrorReporter.showExceptionDialog(getActivity(), "in onViewCreated VeltabexTabsFragment", e, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host is an AppCompatActivity.
        if (getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                // A given title takes precedence; otherwise pages 0, 2 and 3 use their menu
                // labels, and any other page keeps whatever title is already shown.
                if (title.length() > 0)
                    ab.setTitle(title);
                else if (page == 0)
                    ab.setTitle(getString(StringIds.firstPageTitle));
                else if (page == 2)
                    ab.setTitle(getString(StringIds.thirdPageTitle));
                else if (page == 3)
                    ab.setTitle(getString(StringIds.fourthPageTitle));
            }
        }
    }
}
