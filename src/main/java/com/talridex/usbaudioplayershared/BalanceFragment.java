/*
 * Shows the balance screen and keeps the service's balance, balance-on and mono state in default
 * shared preferences. The state is saved on pause, stop and destroy. Once the service is bound,
 * its binder goes to the BalanceGfxView. The view is inflated once and reused each time the
 * fragment's view is rebuilt. The live fragment is kept in a static field for getInstance.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionInflater;

public class BalanceFragment extends ServiceFragment {

    private View balanceView;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no balance
     * fragment exists.
     */
    private static BalanceFragment instance;
    public static BalanceFragment getInstance() {
        return instance;
    }

    /**
     * Copies the service's current values to preferences with apply, which writes in the
     * background. A null controller writes nothing, and any exception is logged instead of thrown.
     */
    public static void storeBalanceSettings(MediaPlaybackService.LocalBinder controller)
    {
        if (controller != null) {
            try {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences((Context) controller.getServiceRef().get()).edit();
                editor.putBoolean("BalanceEnabled", controller.isBalanceEnabled());
                editor.putFloat("Balance", controller.getBalance());

                editor.putBoolean("MonoEnabled", controller.isMonoEnabled());

                editor.apply();
            } catch (Exception e) {
                Progress.logE("storeSettings balance", e);
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle icicle) {
        instance = this;
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // A reused view must first leave its old parent, since a view can have only one parent and
        // the container adds it again.
        if (balanceView != null) {
            ViewGroup parent = (ViewGroup) balanceView.getParent();
            if (parent != null)
                parent.removeView(balanceView);
        } else {
            balanceView = inflater.inflate(
                    LayoutIds.balanceLayout, container, false);
        }
        // When this fragment is nested, the enter transition is set on its parent; otherwise it is
        // set on this fragment.
        Fragment tempParent = (getParentFragment() != null) ? getParentFragment() : this;
        TransitionInflater transTrans = TransitionInflater.from(getContext());
        tempParent.setSharedElementEnterTransition(transTrans.inflateTransition(IntegerRes.sharedElementTransition));

        return balanceView;
    }

    @Override
    public void onDestroy() {
        try {
            // Store balance settings
            if (service != null)
                storeBalanceSettings(service);
            BalanceGfxView gfxView = balanceView.findViewById(ViewIds.balanceGfxView);
            // Passing null unhooks the graphic view from the service before the fragment goes
            // away.
            if (gfxView != null)
                gfxView.setServiceConnection(null);
        } catch (Exception e) {
            Progress.logE("onDestroy Balance", e);
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (service != null)
            storeBalanceSettings(service);
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        if (getActivity() != null)
        {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(getString(StringIds.balanceTitle));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Without a bound service nothing can be read, so the missed save is logged to the error log
     * instead.
     */
    @Override
    public void onStop() {

        // Store settings
        if (service != null)
            storeBalanceSettings(service);
        else
            Progress.appendErrorLog("Error storing balance settings");

        super.onStop();
    }

    @Override
    public void onServiceBound() {
        // Runs when the service connects, and the view may not exist yet; any exception is logged
        // rather than thrown.
        try {
            BalanceGfxView gfxView = balanceView.findViewById(ViewIds.balanceGfxView);
            if (gfxView != null)
                gfxView.setServiceConnection(service);
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in onServiceConnected balance " + e);
        }
    }
}
