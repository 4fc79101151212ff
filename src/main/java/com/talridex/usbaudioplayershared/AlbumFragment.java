/*
 * Album list screen that adds library maintenance and playback actions to the inherited album
 * browser, and keeps the list's scroll position when its view is rebuilt. The static scanDatabase
 * and clearDatabase helpers work through the shared playback binder's library and the pager
 * activity. On Android 11+ under scoped storage without folder access, they open the
 * folder-selection dialog. storeLastSelection writes the first visible row and its pixel offset to
 * default shared preferences when the view is destroyed, and onViewCreated reads them back in a
 * posted task to scroll there. The options menu comes from the resource id given to the
 * constructor, which also sorts the supplied albums unless sorting is disabled.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDAlbum;

import java.util.ArrayList;

public class AlbumFragment extends AlbumBrowserFragment {
    /**
     * Column count handed to clearDatabase for the database reset; the full constructor replaces
     * the 13 with its numColumns argument.
     */
    private int defaultSpan = 13;
    /**
     * Menu resource to inflate; -1, or any value not above zero, makes onCreateOptionsMenu inflate
     * nothing.
     */
    private int menuResId = -1;

    public AlbumFragment() {
    }

    /**
     * Asks the user to confirm, then clears the library and resets the pager activity's database
     * view with m_numCols columns. Clearing happens only when the binder, its library and the
     * library's ready flag all check out; otherwise a not-ready message is shown.
     */
    static void clearDatabase(final FragmentActivity activity, final int m_numCols) {
        ErrorReporter.askQuestionWithLinks(activity, activity.getString(StringResources.clearDatabaseQuestion), activity.getString(android.R.string.yes), activity.getString(android.R.string.no),
                new PlaybackListener() {
                    @Override
                    public void onFailure() {
                        // The clearing work runs in this listener's onFailure callback while
                        // onReady does nothing; any exception is logged rather than thrown back
                        // into the dialog code.
                        try {
                            if (AppUtils.playbackBinder != null && AppUtils.playbackBinder.getLibrary() != null && AppUtils.playbackBinder.getLibrary().isReady()) {
                                AppUtils.playbackBinder.getLibrary().clear();
                                ScreenSlidePagerActivity.m_activity.resetDatabase(m_numCols);

                                // Show dialog to pick folders in case of scoped storage
                                if (MediaPlaybackService.isScopedStorage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !ScreenSlidePagerActivity.m_activity.hasFolderAccess()) {
                                    LibraryFoldersDialog libraryFoldersDialog = new LibraryFoldersDialog();
                                    libraryFoldersDialog.show(activity.getSupportFragmentManager(), "LibraryFoldersSelectionDialog");
                                }
                            } else
                                Progress.showMessage(activity.getString(StringResources.libraryNotReady));
                        } catch (Exception e) {
                            Progress.logE("clearDatabase", e);
                        }
                    }

                    @Override
                    public void onReady() {
                    }
                });
    }

    /**
     * Checks run in order: no binder logs and stops; no pager activity does nothing; scoped
     * storage on Android 11+ without folder access opens the folder picker and stops; otherwise a
     * ready library opens the directory selection screen and a library that is not ready shows a
     * toast.
     */
    static void scanDatabase(final FragmentActivity activity) {
        if (AppUtils.playbackBinder == null) {
            Progress.appendErrorLog("Service null in scanDatabase");
            return;
        }

        if (ScreenSlidePagerActivity.m_activity != null) {
            if (MediaPlaybackService.isScopedStorage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !ScreenSlidePagerActivity.m_activity.hasFolderAccess()) {

                LibraryFoldersDialog libraryFoldersDialog = new LibraryFoldersDialog();
                libraryFoldersDialog.show(activity.getSupportFragmentManager(), "LibraryFoldersSelectionDialog");
                return;
            }
            if (AppUtils.playbackBinder.getLibrary().isReady()){
                DirectorySelectionFragment directorySelectionFragment = new DirectorySelectionFragment();
                ScreenSlidePagerActivity.m_activity.showFragment(directorySelectionFragment, "DirSelectionFragment", false);
            }
            else {
                ErrorReporter.showShortToast(activity, StringResources.libraryNotReady);
            }
        }
    }

    /**
     * Saves the first visible adapter position and the top edge in pixels of the first attached
     * child, e.g. row 12 whose top sits at -40 stores 12 and -40. Nothing is written when the
     * view, activity, recycler view, layout manager or first child is missing, so earlier values
     * stay in place.
     */
    private void storeLastSelection() {
        if (contentView == null || getActivity() == null)
            return;

        RecyclerView rv = layoutHelper.getActiveRecyclerView(getContext());
        if (rv != null) {
            SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
            if (llm != null) {
                int pos = llm.findFirstVisibleItemPosition();
                View subView = rv.getChildAt(0);
                if (subView != null) {
                    int sub_pos = subView.getTop();
                    sharedPrefEdit.putInt("UAPPAlbumLastRecyclerPosCourse", pos);
                    sharedPrefEdit.putInt("UAPPAlbumLastRecyclerPosFine", sub_pos);
                    sharedPrefEdit.apply();
                }
            } else
                Progress.appendErrorLog("llm null in storeLastSelection UAPPAlbum");
        }
    }

    @Override
    public void onDestroyView() {
        // Captures the scroll position before the superclass handles view destruction.
        storeLastSelection();

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scroll back to where it was before
        // Do it with a 'post' routine after it's initialized first
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getActivity() != null) {
                        RecyclerView rv = layoutHelper.getActiveRecyclerView(AlbumFragment.this.getContext());
                        if (rv != null) {
                            LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
                            if (llm != null) {
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                // A position of -1, the default when nothing was saved, skips the
                                // scroll. Otherwise the stored offset is reapplied, e.g. 12 and
                                // -40 puts row 12 at the top with 40 pixels of it hidden above the
                                // edge.
                                int pos = sharedPref.getInt("UAPPAlbumLastRecyclerPosCourse", -1);
                                int sub_pos = sharedPref.getInt("UAPPAlbumLastRecyclerPosFine", -1);
                                if (pos >= 0) {
                                    llm.scrollToPositionWithOffset(pos, sub_pos);
                                }
                            } else
                                Logger.logError("llm is null UAPPAlbum");
                        }
                    }
                } catch (Exception ee) {
                    Progress.logE("onViewCreated UAPPAlbumFragment", ee);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuResId > 0) {
            inflater.inflate(menuResId, menu);
            if (menu instanceof MenuBuilder) {
                MenuBuilder m = (MenuBuilder) menu;
                // Lets icons declared for overflow items show; MenuBuilder is a restricted
                // AppCompat class, hence the lint suppression.
                m.setOptionalIconsVisible(true);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Without a bound service every item, including scan and clear, is left unhandled and
            // false is returned without asking the superclass.
            if (AppUtils.playbackBinder == null)
                return false;

            int id = item.getItemId();

            if (id == ResourceIds.scanDatabaseItem) {
                scanDatabase(getActivity());
                return true;
            } else if (id == ResourceIds.clearDatabaseItem) {
                // Checked here as well so the confirmation question is only asked when clearing
                // could go ahead.
                if (AppUtils.playbackBinder.getLibrary().isReady())
                    clearDatabase(getActivity(), defaultSpan);
                else
                   ErrorReporter.showShortToast(getActivity(), StringResources.libraryNotReady);
                return true;
            } else if (id == ResourceIds.remoteOffItem) {
                // The remote-off and remote-on items map to playAllTracks(false) and
                // playAllTracks(true) respectively.
                if (AppUtils.playbackBinder != null)
                    AppUtils.playbackBinder.playAllTracks(false);
                return true;
            } else if (id == ResourceIds.resetItem) {
                if (AppUtils.playbackBinder != null) {
                    AppUtils.playbackBinder.reset();
                }
                return true;
            } else if (id == ResourceIds.remoteOnItem) {
                if (AppUtils.playbackBinder != null)
                    AppUtils.playbackBinder.playAllTracks(true);
                return true;
            }


        } catch (Exception e) {
            // After a logged exception control falls through to the superclass handler below.
            Progress.logE("onOptionsItemSelected UAPPAlbumFragment", e);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The list, library, stand-alone flag, flat-list mode and initial artist, album and folder go
     * to the browser superclass, with three of its flags fixed as false, true, true.
     */
    public AlbumFragment(ArrayList<ESDAlbum> theList,
                         LibraryProvider library, boolean isStandAlone, int numColumns, int menuResId, boolean flatListMode, String initialArtist, String initialAlbum, boolean disableSort,
                         String initialFolder, String sortMode) {
        super(theList, library, isStandAlone, false, true, true, flatListMode, initialArtist, initialAlbum, initialFolder);

        this.defaultSpan = numColumns;
        this.menuResId = menuResId;

        if (!disableSort) {
            // Wraps the same list in a sort decorator using sortMode; sort() is skipped for a null
            // or empty list.
            dataSource = new AlbumSortDecorator(sortMode, theList, false, true);
            // sort the albums
            if (theList != null && theList.size() > 0)
                dataSource.sort();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && isVisible() && getActivity() != null) {
            // Rebuilds the options menu on resume while the fragment is visible, so its menuResId
            // items are inflated again.
            getActivity().invalidateOptionsMenu();
        }
    }
}
