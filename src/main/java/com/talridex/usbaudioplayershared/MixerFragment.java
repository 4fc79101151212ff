/*
 * Shows the mixer screen, whose layout holds a MixerGfxView that is given this fragment and
 * refreshed once the playback service binds in non-bit-perfect mode. The root view is inflated
 * once and reused, and is detached from any old parent on each onCreateView. The shared-element
 * enter transition is set on the parent fragment when there is one. Hardware control preferences
 * are stored on destroy.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;

public class MixerFragment extends ServiceFragment {

    private View mixerRootView;

    @Override
    @SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        if (mixerRootView != null) {
            ViewGroup parent = (ViewGroup) mixerRootView.getParent();
            if (parent != null)
                parent.removeView(mixerRootView);
        }
        else {
            mixerRootView = inflater.inflate(LayoutIds2.mixerLayout, container, false);
        }

        Fragment parentFragment = getParentFragment();
        Fragment target;
        if (parentFragment!=null)
            target = getParentFragment();
        else
            target = this;

        Transition transition = TransitionInflater.from(getContext()).inflateTransition(IntegerRes.sharedElementTransitionId);
        target.setSharedElementEnterTransition(transition);

        // The cast assumes the view with mixerViewId in this layout is a MixerGfxView.
        MixerGfxView mixerView = (MixerGfxView) mixerRootView.findViewById(ViewIds.mixerViewId);
        mixerView.setMixerFragment(this);

        return mixerRootView;
    }

    @Override
    public void onDestroy() {
        // Preferences are saved before super.onDestroy, and only when a playback binder exists.
        if (AppUtils.playbackBinder != null)
            AppUtils.playbackBinder.storeHardwareControlPreferences();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null)
        {
            ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();

            if (ab != null) {
                ab.setTitle(getString(StringIds.mixerTitle));
            }
        }
    }

    @Override
    public void onServiceBound() {
        try {
            // A refresh needs a bound service outside bit-perfect mode; any exception, including
            // one from a root view not yet created, is logged and ignored.
            if (service != null && !service.isBitPerfect()) {
                MixerGfxView mixerView = (MixerGfxView) mixerRootView.findViewById(ViewIds.mixerViewId);
                mixerView.refreshMixer();
            }
        } catch (Exception ex) {
            Progress.logE("onServiceConnected Mixer", ex);
        }

    }
}
