/*
 * Shows one genre's albums, artists and tracks as three ViewPager2 tabs. onCreate takes the
 * library from the playback binder, builds the three page fragments into the shared pages list and
 * binds to the service. onServiceBound then requests each kind of data for the genre and pushes
 * the sorted results into the matching page. onCreateView reads optional shared-transition
 * metadata from the arguments, sets up the transitions and may postpone the enter transition.
 * onViewCreated attaches the pager adapter and the tab titles. The adapter hands out the prebuilt
 * pages, and when one must be replaced it triggers onServiceBound again so the new page gets data.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDGenre;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GenreSlidingTabsFragment  extends ServiceFragment {

    /**
     * Returns the prebuilt fragments from pages, creating a new one only when the prebuilt one is
     * already added. Each call replaces that fragment's arguments with the current
     * sharedTransitionInfo serialised as JSON.
     */
    class GenrePagerAdapter extends FragmentStateAdapter
    {

        /**
         * Passing the fragment makes the pager's pages follow this fragment's lifecycle.
         */
        GenrePagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // pages has an entry for every position the pager asks for, because getItemCount is
            // the list's size.
            Fragment frag = pages.get(position);

            // An instance that is already added cannot be handed out again, so a new one takes its
            // place and the data is requested again for the current pages.
            if (frag.isAdded() || frag.isStateSaved()) {
                frag = newPage(position);
                pages.set(position, frag);
                onServiceBound();
            }

            Bundle args = new Bundle();

            Gson gson = new Gson();
            // Uses the same "SharedTransitionInfo" key that onCreateView reads, so each page
            // receives this fragment's transition metadata.
            args.putString("SharedTransitionInfo", gson.toJson(sharedTransitionInfo));
            frag.setArguments(args);

            return frag;
        }

        @Override
        public int getItemCount() {
            // This is 3 when onCreate found the playback binder, and 0 otherwise, which leaves the
            // pager empty.
            return pages.size();
        }
    }

    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    /**
     * Index 0 holds the album page, 1 the artist page and 2 the track page. onServiceBound casts
     * by these indexes, so the order must match newPage.
     */
    private final List<Fragment> pages = new ArrayList<>();
    /**
     * Null when no playback binder existed in onCreate. Data loading and shared-element
     * transitions are then skipped.
     */
    private LibraryDatabase genreLibrary;
    /**
     * Stays null when the no-argument constructor is used. The album tab then gets no data and
     * onResume leaves the title unchanged.
     */
    private ESDGenre genre = null;
    /**
     * Set and then cleared within onCreateView, so it only decides whether that call postpones the
     * enter transition.
     */
    private boolean hasSharedTransition = false;
    /**
     * Passed through to the album page's setData.
     */
    private boolean showAllGenres;

    /**
     * Begins empty and is replaced by the metadata parsed from the arguments. Its JSON form is
     * handed to every page.
     */
    protected MediaMetadata sharedTransitionInfo = new MediaMetadata();

    /**
     * Also sets the parent's bindOnResume flag, which the no-argument constructor leaves unset.
     */
    public GenreSlidingTabsFragment(ESDGenre genre, boolean showAllGenres)
    {
        this.genre = genre;
        this.showAllGenres = showAllGenres;
        bindOnResume = true;
    }

    /**
     * The no-argument form lets the fragment be recreated by the system. The genre is null in that
     * case.
     */
    public GenreSlidingTabsFragment() {
    }

    /**
     * Transitions are applied to the parent fragment when one exists, otherwise to this fragment.
     * The same target is used when the enter transition is postponed.
     */
    private void setupTransitions()
    {
        Fragment fragment;
        if (this.getParentFragment() != null)
            fragment = this.getParentFragment();
        else
            fragment = this;

        Transition sharedEnterTransition = TransitionInflater.from(getContext()).inflateTransition(ThemeIds.primaryTheme);
        long animTime = PlaylistBrowser.getSharedElementAnimationTime(getContext());

        // The shared-element enter transition is set only when a library exists and
        // shouldUseSharedElements agrees. The fade transitions below are always set.
        if (genreLibrary != null && PlaylistBrowser.shouldUseSharedElements(getContext(), genreLibrary, 8)) {
            sharedEnterTransition.setDuration(animTime);
            fragment.setSharedElementEnterTransition(sharedEnterTransition);
        }

        Transition enterTransition = new Fade();
        enterTransition.setDuration(animTime);
        fragment.setEnterTransition(enterTransition);

        Transition returnTransition = new Fade();
        returnTransition.setDuration(animTime);
        fragment.setExitTransition(returnTransition);
    }

    /**
     * Position 0 gives the album page and 1 the artist page. Any other position gives a track
     * page, so newPage(2) and newPage(5) both return a TrackInfoBrowserFragment.
     */
    private Fragment newPage(int position) {
        if (position == 0)
            return new AlbumBrowserFragment(null, genreLibrary, false, true, false, false, false, "", "GenreESDAlbumBrowserFragment", "");
        if (position == 1)
            return new ArtistBrowserFragment(null, genreLibrary, true, false, false, true,false, "GenreArtists");
        return new TrackInfoBrowserFragment(null, genreLibrary, false, false, true, null, "GenreESDTrackInfoBrowserFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the static playback binder, no pages are built and the service is not bound, so
        // the screen stays empty.
        MediaPlaybackService.LocalBinder pb = AppUtils.playbackBinder;
        if (pb != null) {
            genreLibrary = pb.getLibrary();

            // Clearing first keeps the list at exactly three pages if onCreate runs again.
            pages.clear();
            for (int i = 0; i < 3; i++)
                pages.add(newPage(i));

            bindToService();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // only reload layout if it wasn't loaded yet
        if (rootView != null) {
            // Detach the cached view from its old parent before returning it again
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootView);
            }
        } else
            rootView = inflater.inflate(LayoutIds.genreSlidingTabs, container, false);

        viewPager = rootView.findViewById(ResourceIds.viewPager);

        // The pager does not save or restore its own state, so after recreation it starts from the
        // adapter's current pages.
        viewPager.setSaveEnabled(false);

        tabLayout = rootView.findViewById(ResourceIds.tabLayout);
        // A height of zero hides the selected-tab indicator.
        tabLayout.setSelectedTabIndicatorHeight(0);


        // Do we have shared transition info?
        if (getArguments() != null) {
            String jsonText = getArguments().getString("SharedTransitionInfo");
            if (jsonText != null)
                try {
                    Gson gson = new Gson();
                    sharedTransitionInfo = gson.fromJson(jsonText, MediaMetadata.class);

                    // A shared transition counts only when the parsed metadata has at least one
                    // entry. A parse failure is logged and leaves the previous metadata in place.
                    if (sharedTransitionInfo != null && sharedTransitionInfo.entries.size() > 0) {
                        hasSharedTransition = true;
                    }

                } catch (Exception ex) {
                    Progress.logE("onCreateView ESDAlbumBrowserFragment", ex);
                }
        }

        setupTransitions();

        // The postponement applies only to a fresh creation, not a restore.
        // postponeEnterTransition with a timeout starts the transition on its own once that time
        // has passed.
        if (savedInstanceState == null) {
            if (hasSharedTransition) {
                // First check for parent, which has the shared transition
                if (getParentFragment() != null) {
                    getParentFragment().postponeEnterTransition(AppConfig.transitionDurationMs, TimeUnit.MILLISECONDS);
                } else
                    postponeEnterTransition(AppConfig.transitionDurationMs, TimeUnit.MILLISECONDS);
            }
        }

        // Reset so that a later onCreateView reusing the cached view does not postpone again
        // unless it parses the arguments anew.
        hasSharedTransition = false;

        return rootView;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            // The action bar shows the genre's title on every resume.
            if (actionBar != null && genre != null) {
                actionBar.setTitle(genre.getTitle());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A new adapter is attached each time the view is created, using the viewPager found in
        // onCreateView.
        viewPager.setAdapter(new GenrePagerAdapter(GenreSlidingTabsFragment.this));

        // Tabs are titled by position: 0 albums, 1 artists, 2 tracks. Any other position gets an
        // empty title.
        new TabLayoutMediator(tabLayout, viewPager, true,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        String title = "";
                        switch (position) {
                            case 0:
                                title=getString(StringResources.albums);
                                break;
                            case 1:
                                title=getString(StringResources.artists);
                                break;
                            case 2:
                                title=getString(StringResources.tracks);
                                break;
                            default:
                                break;
                        }

                        tab.setText(title);
                    }
                }).attach();
    }

    @Override
    public void onServiceBound() {
        try {
            // Requires all three pages and a library. The casts below rely on the index order set
            // by newPage.
            if (pages.size() == 3 && genreLibrary != null) {
                final AlbumBrowserFragment albumFragment = (AlbumBrowserFragment) pages.get(0);
                final ArtistBrowserFragment artistFragment = (ArtistBrowserFragment) pages.get(1);
                final TrackInfoBrowserFragment trackFragment = (TrackInfoBrowserFragment) pages.get(2);

                // Albums are requested only for a known genre, while artists and tracks are
                // requested whether or not genre is null.
                if (albumFragment != null && genre != null)
                    genreLibrary.getAlbumsOfGenre(genre, new ResultCallback<ESDAlbum>() {
                        @Override
                        public void onResult(ArrayList<ESDAlbum> albums) {
                            try {
                                // Sorts in place by upper-cased title, so case is ignored. For
                                // example, "beta" and "Alpha" become "Alpha", "beta".
                                Collections.sort(albums, new Comparator<ESDAlbum>() {
                                    @Override
                                    public int compare(ESDAlbum a, ESDAlbum b) {
                                        String nameA = a.getTitle().toUpperCase();
                                        String nameB = b.getTitle().toUpperCase();
                                        return nameA.compareTo(nameB);
                                    }
                                });

                                albumFragment.setData(albums, genreLibrary, true, showAllGenres, false, false);
                            } catch (Exception ex) {
                                ErrorReporter.showExceptionDialog(GenreSlidingTabsFragment.this.getActivity(), "in onSuccess getAlbumsOfGenre GenreSlidingTabs", ex, true);
                            }
                        }
                    }, 10000, 0, 0);

                if (artistFragment != null)
                    genreLibrary.getArtistsOfGenre(genre, new ResultCallback<ESDArtist>() {
                        @Override
                        public void onResult(ArrayList<ESDArtist> artists) {
                            try {
                                    Collections.sort(artists, new Comparator<ESDArtist>() {
                                        @Override
                                        public int compare(ESDArtist a, ESDArtist b) {
                                            String nameA = a.getName().toUpperCase();
                                            String nameB = b.getName().toUpperCase();
                                            return nameA.compareTo(nameB);
                                        }
                                    });

                                // Artists are sorted by upper-cased name, the same way as the
                                // album titles.
                                artistFragment.updateArtists(artists);
                            } catch (Exception ex) {
                                ErrorReporter.showExceptionDialog(GenreSlidingTabsFragment.this.getActivity(), "in onSuccess getArtistsOfGenre", ex, true);
                            }
                        }
                    });

                if (trackFragment != null)
                    genreLibrary.getTracksOfGenre(genre, new ResultCallback<MediaQueue.QueueItem>() {
                        @Override
                        public void onResult(ArrayList<MediaQueue.QueueItem> tracks) {
                            try {
                                // Tracks are handed over in the order the library returned them,
                                // without sorting.
                                trackFragment.setTracks(tracks);
                            } catch (Exception ee) {
                                ErrorReporter.showExceptionDialog(GenreSlidingTabsFragment.this.getActivity(), "in onSuccess getArtistsOfGenre", ee, true);
                            }
                        }
                    }, 10000, 0);
            }
        } catch (Exception ex) {
            // This catch only covers failures while starting the three requests. Failures inside a
            // callback are reported by that callback's own catch.
            ErrorReporter.showExceptionDialog(getActivity(), "in onCreate VeltabexFragment", ex, true);
        }
    }
}
