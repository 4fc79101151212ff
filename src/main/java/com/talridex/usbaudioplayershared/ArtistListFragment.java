/*
 * Shows a library's artists as a scrollable list whose rows open album grids, and adds a toolbar
 * menu for rescanning or clearing the database and starting or resetting playback. The scroll
 * position is saved to default SharedPreferences in onDestroyView and restored in onViewCreated.
 * Separate preference keys are used depending on alphabetMode, so the two list modes keep their
 * own positions. When the "IgnoreTheInArtistSort" preference is on, the artist list is sorted in
 * place with a leading "THE " ignored.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArtistListFragment extends ArtistBrowserFragment {
    /**
     * Column count handed to the album grid and to the clear-database action; 12 until the item
     * constructor replaces it.
     */
    private int spanCount = 12;
    /**
     * Menu resource to inflate; -1 keeps onCreateOptionsMenu from inflating anything, as happens
     * after the no-argument constructor.
     */
    private int menuResId = -1;

    /**
     * The album grid gets the remote album menu only when this list was built with the remote
     * artist menu, and the local album menu otherwise. It also gets this fragment's spanCount and
     * the fixed sort key "UAPPArtistAlbumSort", while several of the flags passed in here are
     * replaced by fixed values.
     */
    @Override
    protected AlbumBrowserFragment createAlbumFragment(ArrayList<ESDAlbum> mAlbums, LibraryProvider dbHandler, boolean showImage, boolean showGrid, boolean includeTopMargin, boolean keepCurrentPlayIndex, boolean showSections, String cAlbumOverviewPrompt, String cSongOverviewPrompt, String trackInfoTag) {
        return new AlbumFragment(mAlbums, dbHandler, false, spanCount, (menuResId == R.menu.usbplayer_artistlist_remote) ? R.menu.usbplayer_albumgrid_remote : R.menu.usbplayer_albumgrid, showSections, cAlbumOverviewPrompt, cSongOverviewPrompt, false, trackInfoTag, "UAPPArtistAlbumSort");
    }

    public ArtistListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuResId > 0) {
            MenuInflater menuInflater = inflater;
            // Inflate the menu
            menuInflater.inflate(menuResId, menu);
            if (menu instanceof MenuBuilder) {
                MenuBuilder m = (MenuBuilder) menu;
                // setOptionalIconsVisible makes item icons show inside the overflow menu as well;
                // it is a restricted API, which is why the method carries the SuppressLint
                // annotation.
                m.setOptionalIconsVisible(true);
            }

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Saves the scroll state as two numbers: the adapter position of the first visible row,
        // and the pixel top of the first child view, which is negative when that row is partly
        // scrolled off. Nothing is written when there is no layout manager or no child view, so an
        // empty list keeps the previously saved position.
        if (contentView != null && getActivity() != null) {
            RecyclerView recyclerView = layoutHelper.getActiveRecyclerView(getContext());
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = preferences.edit();
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (llm != null) {
                // findFirstVisibleItemPosition returns -1 when no row is visible, and
                // onViewCreated skips restoring on a negative value.
                int coursePos = llm.findFirstVisibleItemPosition();

                View firstView = recyclerView.getChildAt(0);
                if (firstView != null) {
                    int finePos = firstView.getTop();

                    if (alphabetMode) {
                        editor.putInt("UAPPAlbumArtistLastRecyclerPosCourse", coursePos);
                        editor.putInt("UAPPAlbumArtistLastRecyclerPosFine", finePos);
                    } else {
                        editor.putInt("UAPPArtistLastRecyclerPosCourse", coursePos);
                        editor.putInt("UAPPArtistLastRecyclerPosFine", finePos);
                    }
                    // apply writes asynchronously, so the view teardown below is not held up by
                    // disk I/O.
                    editor.apply();
                }
            }
        }

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            final int id = item.getItemId();
            if (id == R.id.scan_database) {
                AlbumFragment.scanDatabase(getActivity());
                return true;
            } else if (id == R.id.clear_database) {
                AlbumFragment.clearDatabase(getActivity(), spanCount);
                return true;
            } else if (id == R.id.play_local) {
                if (AppUtils.playbackBinder != null)
                    AppUtils.playbackBinder.playAllTracks(false);
                return true;
            } else if (id == R.id.reset_playback) {
                if (AppUtils.playbackBinder != null)
                    AppUtils.playbackBinder.reset();
                return true;
            } else if (id == R.id.play_remote) {
                if (AppUtils.playbackBinder != null)
                    AppUtils.playbackBinder.playAllTracks(true);
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), " onOptionsItemSelected UAPPArtistFragment", e, true);
        }

        // Reached for unhandled ids and also after an exception in a handled branch. The handled
        // ids return true even when no playback binder exists, so the press is consumed without
        // any action.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Posting defers the restore until the view has been attached and laid out, when the
        // active RecyclerView and its layout manager exist.
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getActivity() == null)
                        return;
                    RecyclerView recyclerView = layoutHelper.getActiveRecyclerView(getContext());
                    if (recyclerView != null) {

                        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

                        if (llm != null) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                            int coursePosition = -1;
                            int finePosition = -1;
                            if (alphabetMode) {
                                coursePosition = preferences.getInt("UAPPAlbumArtistLastRecyclerPosCourse", -1);
                                finePosition = preferences.getInt("UAPPAlbumArtistLastRecyclerPosFine", -1);
                            } else {
                                coursePosition = preferences.getInt("UAPPArtistLastRecyclerPosCourse", -1);
                                finePosition = preferences.getInt("UAPPArtistLastRecyclerPosFine", -1);
                            }

                            // Both values are written together in onDestroyView, so a stored
                            // position always comes with its offset. For example, position 5 and
                            // offset -40 scroll row 5 to the top, shifted 40 pixels up, which is
                            // how it was left.
                            if (coursePosition >= 0) {
                                llm.scrollToPositionWithOffset(coursePosition, finePosition);
                            }
                        } else
                            Logger.logError("llm is null UAPPArtist");
                    }
                } catch (Exception e) {
                    Progress.logE("onViewCreated UAPPArtistFragment", e);
                }
            }
        });
    }

    public ArtistListFragment(ArrayList<ESDArtist> items, LibraryProvider dbHandler, int spanCount, boolean lastPlayIndexKeep, int menuId) {
        // lastPlayIndexKeep is passed on twice and also chooses the last argument,
        // "UAPPAlbumArtists" when true and "UAPPArtists" when false.
        super(items, dbHandler, false, true, lastPlayIndexKeep, true, true, lastPlayIndexKeep ? "UAPPAlbumArtists" : "UAPPArtists");
        this.spanCount = spanCount;
        this.menuResId = menuId;
    }

    @Override
    public void saveItems(ArrayList<ESDArtist> artists) {
        // Without an activity the preferences cannot be read, so the list is left in its given
        // order.
        if (getActivity() == null)
            return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean ignoreThe = sharedPref.getBoolean("IgnoreTheInArtistSort", false);
        if (ignoreThe) {
            // Collections.sort reorders the caller's list in place; when the preference is off,
            // the order is left unchanged.
            Collections.sort(artists, new Comparator<ESDArtist>() {
                @Override
                public int compare(ESDArtist artist1, ESDArtist artist2) {
                    // Both names are upper-cased before the prefix test, so "The", "THE" and "the"
                    // are all stripped and the comparison ignores case. For example, "The Beatles"
                    // becomes "BEATLES" and sorts after "ABBA", while "Theodore" keeps its name
                    // because it has no space after "THE".
                    String name1 = artist1.getName().toUpperCase();
                    String name2 = artist2.getName().toUpperCase();

                    // Strip out "THE "
                    if (name1.startsWith("THE ")) {
                        name1 = name1.substring(4);
                    }

                    if (name2.startsWith("THE ")) {
                        name2 = name2.substring(4);
                    }

                    return name1.toUpperCase().compareTo(name2);
                }

            });
        }
    }

}
