/*
 * Screen for the audio effect held in insert slot 1 of the playback service's audio server, drawn
 * by a custom graphics view. The fragment inflates its view once, reuses it on later calls, and
 * keeps a static reference to itself from onCreate until onDestroy. The graphics view is
 * initialized once, only after the service is bound and the shared-element enter transition has
 * ended, by whichever of the two happens last. The effect's parameters and enabled flag are
 * written to default shared preferences on pause, stop and destroy.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;

import com.talridex.usbplayernative.Insert;
import com.talridex.usbplayernative.ParmVector;

public class MorphItFragment extends ServiceFragment {
    private View morphItView;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
     */
    private static MorphItFragment instance;

    public static MorphItFragment getInstance() {
        return instance;
    }

    /**
     * Writes each parameter of insert slot 1 as a float under MorphIt plus its index (MorphIt0,
     * MorphIt1, and so on) and the insert's mute flag under MorphItEnabled. Nothing is written for
     * a null service or an empty slot, and any exception is logged instead of thrown.
     */
    static public void storeSettings(MediaPlaybackService.LocalBinder service) {
        if (service != null) {
            try {
                // Get slotted effect
                Insert insert = service.getAudioServer().getInsert(1);
                if (insert != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service.getServiceRef().get()).edit();

                    ParmVector parameters = insert.getParms();
                    for (int i = 0; i < parameters.size(); i++) {
                        editor.putFloat("MorphIt" + (i), (float) parameters.get(i).getValue());
                    }
                    // Also store enabled state
                    boolean state = service.getAudioServer().getInsert(1).getMute();
                    editor.putBoolean("MorphItEnabled", state);

                    editor.apply();
                }
            } catch (Exception e) {
                Progress.logE("storeSettings MorphIt", e);
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned first so getInstance already returns this fragment during the rest of creation.
        instance = this;
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after the superclass call leaves only the MorphIt menu items and drops any that
        // were added before.
        menu.clear();
        inflater.inflate(MenuIds.morphItMenu, menu);
    }

    /**
     * Ensures checkInsertName runs at most once, whether the transition end or the service binding
     * triggers it.
     */
    private boolean gfxInitialized = false;
    /**
     * Tells onServiceBound that the enter transition has already finished, so it can do the
     * initialization itself.
     */
    private boolean transitionEnded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On later calls the kept view is detached from its old parent first, since a view can
        // have only one parent.
        if (morphItView != null) {
            ViewGroup parent = (ViewGroup) morphItView.getParent();
            if (parent != null)
                parent.removeView(morphItView);
        } else {
            morphItView = inflater.inflate(LayoutIds2.morphItLayout, container, false);
        }

        final TB_MorphItGfxView gfxView = morphItView.findViewById(ResourceIds.morphItGfxView);
        // When this fragment is nested, the enter transition is set on the parent fragment instead
        // of on this one.
        Fragment fragmentToUse = (getParentFragment() != null ? getParentFragment() : this);
        Transition transition = TransitionInflater.from(getContext()).inflateTransition(ThemeIds.sharedElementTransition);
        fragmentToUse.setSharedElementEnterTransition(transition);
        transition
                .addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                        // Nothing
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        // Initializes only if the service is already bound; otherwise
                        // onServiceBound does it later, because transitionEnded is now true.
                        if (gfxView != null && service != null && !gfxInitialized) {
                            gfxView.checkInsertName();
                            gfxInitialized = true;
                        }
                        transitionEnded = true;
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                        // Nothing
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                        // Nothing
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {
                        // Nothing
                    }
                });

        if (gfxView != null) {
            gfxView.setMorphItFragment(this);
        }
        return morphItView;
    }

    @Override
    public void onDestroy() {
        try {
            if (service != null) {
                storeSettings(service);
            }

            // Clearing the graphics view's service connection detaches it from the service before
            // the fragment goes away.
            final TB_MorphItGfxView gfxView = morphItView.findViewById(ResourceIds.morphItGfxView);
            if (gfxView != null)
                gfxView.setServiceConnection(null);
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in onDestroy MorphIT " + e);
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == ResourceIds.infoItem) {
                ErrorReporter.showTextBlock(getActivity(), getString(StringResources.infoTitle), getString(StringResources.morphItInfoText));
                return true;
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in onOptionsItemSelected MorphIT " + e);
        }
        return false;
    }

    @Override
    public void onPause() {
        // Settings are saved here on pause as well as on stop and destroy.
        if (service != null)
            storeSettings(service);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (bar != null) {
                bar.setTitle("MorphIt");
            }
        }
    }

    @Override
    public void onStop() {
        if (service != null)
            storeSettings(service);
        else
            Progress.appendErrorLog("Couldn't store setting for MorphIt");
        super.onStop();
    }

    @Override
    public void onServiceBound() {
        // Called when the playback service is connected
        try {
            final TB_MorphItGfxView gfxView = morphItView.findViewById(ResourceIds.morphItGfxView);
            if (gfxView != null) {
                gfxView.setServiceConnection(service);

                // Covers the case where the transition ended before the service was bound.
                if (!gfxInitialized && transitionEnded) {
                    gfxView.checkInsertName();
                    gfxInitialized = true;
                }

            }

            // The MorphItInfo key is passed so the helper can show this text only once; the info
            // menu item shows it again on demand.
            ErrorReporter.showTitledTextBlockOnce(getActivity(), "MorphItInfo", getString(StringResources.morphItInfoText), "Info");

        } catch (Exception e) {
            Progress.appendErrorLog("Exception in onServiceConnected MorphIt!");
        }
    }
}
