/*
 * Base fragment for browsing screens. It records the selected position, the selection key, the
 * shared-element names and a copy of the target metadata, and hands them out through the
 * PlaybackSource methods. onCreateView reuses a root view that is already inflated by detaching it
 * from its old parent, and inflates layoutId only when there is none. It then scales thumbSize to
 * the screen density and sets fade transitions on the parent fragment when one exists. When
 * postponeTransition is set on a fresh creation, the enter transition is postponed once and the
 * flag is reset, and the service is bound after the view exists.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.transition.Fade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class BrowserFragment extends ServiceFragment implements PlaybackSource {
    /**
     * Static, so it is shared by every instance; onCreateView removes the current state title from
     * it when it postpones an enter transition.
     */
    public static HashSet<String> pendingPaths = new HashSet<>();
    /**
     * Layout resource inflated only when no root view exists yet, so it has to hold a valid id
     * before the first onCreateView.
     */
    protected int layoutId;

    /**
     * Filled through addSharedElementName and emptied at the start of every onCreateView, so names
     * from an earlier view do not carry over.
     */
    ArrayList<String> entries = new ArrayList<>();
    MediaMetadata state = new MediaMetadata();

    protected int thumbSize = 160;
    /**
     * Stays -1 until setSelection supplies a position.
     */
    protected int index = -1;
    protected String currentPath = "";

    protected String label = "";

    protected String title = "";

    public BrowserFragment() {
        bindOnResume = true;
    }

    /**
     * Nested fragments put both fades on the parent, and standalone ones on themselves. Enter and
     * exit each get their own Fade with the shared-element animation time as duration. Nothing is
     * set while the inherited autoRebind flag is false.
     */
    private void setupTransitions() {
        Fragment receiver = null;
        if (getParentFragment() != null)
            receiver = getParentFragment();
        else
            receiver = this;
        if (autoRebind) {
            int shortAnimationDuration = PlaylistBrowser.getSharedElementAnimationTime(getContext());
            Fade fade = new Fade();
            fade.setDuration(shortAnimationDuration);
            receiver.setEnterTransition(fade);

            fade = new Fade();
            fade.setDuration(shortAnimationDuration);
            receiver.setExitTransition(fade);
        }
    }

    @Override
    public int getSelectedPosition() {
        return index;
    }

    @Override
    public ArrayList<String> getSharedElementNames() {
        return entries;
    }

    @Override
    public String getSelectionKey() {
        return currentPath;
    }

    @Override
    public MediaMetadata getTarget() {
        return state;
    }

    @Override
    public void addSharedElementName(String e) {
        entries.add(e);
    }

    @Override
    public void setTarget(MediaMetadata targetView) {
        // currentPath follows the title of the incoming state, so getSelectionKey matches
        // getTarget().title after this call.
        currentPath = targetView.title;
        state.copyFrom(targetView);
    }

    @Override
    public void setSelection(int count, String value) {
        index = count;
        currentPath = value;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first leaves only the items from browser_menu in the menu.
        menu.clear();

        menuInflater.inflate(R.menu.browser_menu, menu);

        // Forcing optional icons visible works only on the AppCompat MenuBuilder, a restricted
        // API, which is why the lint check is suppressed.
        if (menu instanceof androidx.appcompat.view.menu.MenuBuilder) {
            androidx.appcompat.view.menu.MenuBuilder appCompatMenu = (androidx.appcompat.view.menu.MenuBuilder) menu;
            appCompatMenu.setOptionalIconsVisible(true);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        entries.clear();

        // Reuse the view if it exists
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(layoutId, container, false);
        }

        // Converts 160 dp to pixels; for example, density 3.0 gives 480 and density 1.5 gives 240.
        thumbSize = (int) (getResources().getDisplayMetrics().density * 160);

        setupTransitions();

        // Only on a fresh creation with the flag set: a non-empty state title is dropped from
        // pendingPaths, and the enter transition is postponed with AppConfig.transitionDurationMs
        // as the timeout.
        if (savedInstanceState == null && postponeTransition) {
            if (state != null && state.title != null && state.title.length() > 0)
                if (pendingPaths.contains(state.title))
                    pendingPaths.remove(state.title);

            if (getParentFragment() != null)
                getParentFragment().postponeEnterTransition(AppConfig.transitionDurationMs, TimeUnit.MILLISECONDS);
            else
                postponeEnterTransition(AppConfig.transitionDurationMs, TimeUnit.MILLISECONDS);
        }
        // Reset on every call, so a later view recreation does not postpone again unless the flag
        // is set anew.
        postponeTransition = false;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Show the title in the action bar
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindToService();
    }

    /**
     * Read and cleared by onCreateView; true asks for one postponed enter transition.
     */
    public boolean postponeTransition = false;
}
