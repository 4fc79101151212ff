/*
 * Shows a composer's albums and tracks as two tabs in a ViewPager2. onCreate builds the two child
 * browser fragments from the playback binder's library, albums first and tracks second, and binds
 * to the service. onServiceBound then asks the library for the composer's albums and tracks and
 * hands each result to its child. onCreateView reuses a view inflated earlier, reads
 * shared-transition metadata passed as JSON in the arguments, sets the transitions and may
 * postpone the enter transition. The pager adapter passes that same metadata on to each child as
 * JSON, and onViewCreated attaches the adapter and the tab titles.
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
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Tabs showing the albums and the tracks of a composer.
 */
public class ComposerTabsFragment extends ServiceFragment {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private LibraryDatabase library;
    /**
     * Pages in tab order, with index 0 for albums and index 1 for tracks; the adapter, the tab
     * labels and the casts in onServiceBound all depend on this order. The list stays empty when
     * no binder existed in onCreate, which leaves the pager with no pages.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * This stays null with the no-argument constructor, in which case onServiceBound loads nothing
     * and onResume leaves the title unchanged.
     */
    private ESDArtist artist = null;

    // TRANSITION
    protected MediaMetadata transitionInfo = new MediaMetadata();
    /**
     * Set from the arguments in onCreateView and used there only to decide whether to postpone the
     * enter transition; it is reset to false before that method returns.
     */
    private boolean hasSharedTransition = false;

    public ComposerTabsFragment() {
    }

    public ComposerTabsFragment(ESDArtist artist) {
        this.artist = artist;

        bindOnResume = true;
    }

    class ComposerPagerAdapter extends FragmentStateAdapter {
        ComposerPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the instance already held in fragments instead of creating a new one. Its
            // arguments are replaced with transitionInfo serialized by Gson, under the same key
            // this class reads in onCreateView, so each child receives the metadata this fragment
            // was given.
            Fragment fragment = fragments.get(position);
            Bundle args = new Bundle();
            Gson gson = new Gson();
            String str = gson.toJson(transitionInfo);
            args.putString("SharedTransitionInfo", str);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }

    private void applyTransitions() {
        // Transitions go on the parent fragment when there is one, otherwise on this fragment,
        // matching the fragment whose enter transition onCreateView may postpone.
        Fragment fragment = getParentFragment() != null ? getParentFragment() : this;

        Transition materialContainerTransform = TransitionInflater.from(getContext()).inflateTransition(ThemeIds.primaryTheme);

        int time = PlaylistBrowser.getSharedElementAnimationTime(getContext());

        // The shared-element transform is installed only when the binder and its library exist and
        // shouldUseSharedElements allows it. The fade enter and exit transitions below are set in
        // every case, with the same duration.
        boolean setup = AppUtils.playbackBinder != null && AppUtils.playbackBinder.getLibrary() != null &&
                PlaylistBrowser.shouldUseSharedElements(getContext(), AppUtils.playbackBinder.getLibrary(), 8);
        if (setup) {
            materialContainerTransform.setDuration(time);
            fragment.setSharedElementEnterTransition(materialContainerTransform);
        }

        Transition fadeTransition = new Fade();
        fadeTransition.setDuration(time);
        fragment.setEnterTransition(fadeTransition);

        fadeTransition = new Fade();
        fadeTransition.setDuration(time);
        fragment.setExitTransition(fadeTransition);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no binder yet, library stays null and fragments stays empty, so onServiceBound
        // returns at its guard.
        if (AppUtils.playbackBinder != null) {
            library = AppUtils.playbackBinder.getLibrary();
            // Create the list of fragments we want to show.
            fragments.clear();

            AlbumBrowserFragment albumBrowserFragment = new AlbumBrowserFragment(null, library, false, true, false, false,
                    false, "", "ComposerESDAlbumBrowserFragment", "");

            TrackInfoBrowserFragment trackInfoBrowserFragment = new TrackInfoBrowserFragment(null, library,
                    false, false, true, null, "ComposerESDTrackInfoBrowserFragment");

            fragments.add(albumBrowserFragment);
            fragments.add(trackInfoBrowserFragment);
            // Binding is requested only after both pages are in the list, which onServiceBound
            // checks before it loads anything.
            bindToService();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept across calls. It is detached from its old parent first because a View
        // can have only one parent and would fail to attach to the new container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            rootView = inflater.inflate(LayoutIds2.composerTabs, container, false);
        }

        viewPager = rootView.findViewById(ResourceIds.viewPager);
        // Turns off the pager's own saved-state handling, so the framework neither saves nor
        // restores its state.
        viewPager.setSaveEnabled(false);
        tabLayout = rootView.findViewById(ResourceIds.tabLayout);
        tabLayout.setSelectedTabIndicatorHeight(0);

        Bundle arguments = getArguments();
        if (arguments != null) {
            String str = arguments.getString("SharedTransitionInfo");
            if (str != null) {
                try {
                    Gson gson = new Gson();
                    transitionInfo = gson.fromJson(str, MediaMetadata.class);
                    Logger.logVerbose("ComposerSlidingTabsFragment: m_transitionInfo, m_imageLoadWaitMap size = " +
                            transitionInfo.flags.size());
                    // A shared transition is expected only when the metadata has at least one
                    // entry. If parsing throws, the exception is logged and the flag stays false.
                    hasSharedTransition = transitionInfo != null && transitionInfo.entries.size() > 0;
                } catch (Exception e) {
                    Progress.logE("onCreateView ESDAlbumBrowserFragment", e);
                }
            }
        }

        applyTransitions();

        // wait for content loaded first time before doing transition
        if (savedInstanceState == null && hasSharedTransition) {
            Logger.logVerbose("ComposerSlidingTabsFragment, call postponeEnterTransition");
            // The timeout starts the transition after AppConfig.transitionDurationMs even if the
            // content never signals that it has loaded.
            if (getParentFragment() != null)
                getParentFragment().postponeEnterTransition(AppConfig.transitionDurationMs, TimeUnit.MILLISECONDS);
            else
                postponeEnterTransition(AppConfig.transitionDurationMs, TimeUnit.MILLISECONDS);
        }

        // Reset so that a later call whose arguments hold no metadata does not postpone again.
        hasSharedTransition = false;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null && artist != null)
                actionBar.setTitle(artist.getName());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        (viewPager).setAdapter(new ComposerPagerAdapter(this));

        // The mediator creates one tab per page and labels it by position; the true argument lets
        // it refresh the tabs when the adapter's data changes.
        new TabLayoutMediator(tabLayout, viewPager,
                true,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {

                        if (position == 0) {
                            tab.setText(getString(StringResources.albums));
                        } else if (position == 1) {
                            tab.setText(getString(StringResources.tracks));
                        } else {
                            // Positions past 1 get an empty label; with the pages built in
                            // onCreate, only positions 0 and 1 occur.
                            tab.setText("");
                        }
                    }
                }).attach();

    }

    @Override
    public void onServiceBound() {
        try {
            // Requires exactly the two pages from onCreate and a library; otherwise nothing is
            // loaded and the tabs stay as they are.
            if (fragments.size() != 2 || library == null)
                return;

            // These casts rely on the albums-then-tracks order in fragments.
            AlbumBrowserFragment albumFragment = (AlbumBrowserFragment) fragments.get(0);
            final TrackInfoBrowserFragment trackFragment = (TrackInfoBrowserFragment) fragments.get(1);

            if (albumFragment != null && artist != null) {
                library.getAlbumsOfComposer(artist.getID(), new ResultCallback<ESDAlbum>() {
                    @Override
                    public void onResult(ArrayList<ESDAlbum> results) {
                        try {
                            Collections.sort(results, new Comparator<ESDAlbum>() {
                                @Override
                                public int compare(ESDAlbum esdAlbum, ESDAlbum t1) {
                                    // Compares upper-cased titles to ignore case. For "alpha" and
                                    // "Beta", a plain compareTo puts "Beta" first because 'B' (66)
                                    // is below 'a' (97), while comparing "ALPHA" with "BETA" puts
                                    // "alpha" first.
                                    return esdAlbum.getTitle().toUpperCase().compareTo(t1.getTitle().toUpperCase());
                                }
                            });

                            albumFragment.setData(results, library, true, false, false, false);
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "in onSuccess getAlbumsOfComposer", e, true);
                        }
                    }
                });
            }

            if (trackFragment != null && artist != null) {
                library.getTracksOfComposer(artist.getID(), new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> results) {
                        try {
                            trackFragment.setTracks(results);
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "in onSuccess getTracksOfComposer", e, true);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Failures while starting the two queries are shown in a dialog here; failures inside
            // each callback are reported by that callback's own handler.
            ErrorReporter.showExceptionDialog(getActivity(), "in onCreate VeltabexFragment", e, true);
        }

    }
}
