/*
 * Fragment that shows the crossfeed layout and keeps the playback service's crossfeed settings in
 * the default preferences. It publishes itself through a static instance between onCreate and
 * onDestroy. It reuses one root view across view re-creation. When the service binds, it gives the
 * service connection to the CrossFeedGfxView, and on destroy it hands that view null. The current
 * crossfeed state is written to preferences on pause, stop and destroy.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionInflater;

public class AppContext extends ServiceFragment {
    private View rootView;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no such
     * fragment is alive.
     */
    private static AppContext instance = null;
    @Nullable
    public static AppContext getInstance() { return instance; }

    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;

    	super.onCreate(savedInstanceState);

        // Notify the system to allow an options menu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	// A reused root view is detached from its previous parent first, because a view can have
    	// only one parent and adding it again would throw.
    	if (rootView != null){
	        ViewGroup parent = (ViewGroup) rootView.getParent();
	        if (parent != null){
	            parent.removeView(rootView);
	        }
    	}
    	else {
	        // Inflate the layout for this fragment
	        rootView = inflater.inflate(LayoutIds2.crossFeedLayout, container, false);
        }

        // When the fragment is nested, the shared-element transition goes on the parent fragment;
        // otherwise it goes on this fragment.
        Fragment parentFragment = getParentFragment();
        if (parentFragment == null)
            parentFragment = AppContext.this;

        parentFragment.setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(ThemeIds.secondaryTheme));

        return rootView;
    }

    @Override
    public void onDestroy()
    {
    	// Store our settings
        storeCrossFeedSettings(service);
        
        // findViewById runs on rootView, which is null if no view was ever created; the resulting
        // exception is caught and logged instead of aborting destruction.
        try
        {
        	CrossFeedGfxView crossfeedView = ((CrossFeedGfxView)rootView.findViewById(ResourceIds.crossFeedGfxView));
        	if (crossfeedView != null)
        		crossfeedView.setServiceConnection(null);
        }
        catch (Exception e)
        {
        	Progress.appendErrorLog("Exception in onDestroy crossfeed " + e);
        }

        // The static reference is cleared before super.onDestroy, so getInstance no longer returns
        // this fragment while it is being torn down.
        instance = null;

    	super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
    	if (service != null)
    	{
	        // Store our settings
	        storeCrossFeedSettings(service);
    	}

        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // getActivity is null when the fragment is detached; otherwise the host is cast to
        // AppCompatActivity to reach the support action bar.
        if (getActivity() != null)
        {
	        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
	        if (actionBar != null)
	        {
	        	actionBar.setTitle(getString(StringResources.crossFeedTitle));
	        }
        }
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
    	// Store our settings
        storeCrossFeedSettings(service);
        
        super.onStop();
    }

    /**
     * Gives the bound service to the crossfeed view; any exception, such as a null rootView, is
     * only logged.
     */
    @Override
    public void onServiceBound()
    {
        try
        {
        	CrossFeedGfxView crossfeedView = ((CrossFeedGfxView)rootView.findViewById(ResourceIds.crossFeedGfxView));
        	if (crossfeedView != null)
        		crossfeedView.setServiceConnection(service);
        }
        catch (Exception e)
        {
        	Progress.appendErrorLog("Exception in onServiceConnected crossfeed " + e);
        }
    }
    /**
     * Stores the crossfeed settings of the playback controller in the default preferences
     */
    public static void storeCrossFeedSettings(MediaPlaybackService.LocalBinder controller)
    {
        // With a null controller nothing is written and the earlier stored values stay.
        if (controller != null)
        {
            try
            {
                // Uses the service reached through the binder as the Context for the preferences;
                // a failure here is caught and logged with the rest.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.getServiceRef().get());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("CrossFeedEnabled", controller.isCrossFeedEnabled());
                editor.putInt("CrossFeedCutLevel", controller.getCrossFeedCutLevel());
                editor.putInt("CrossFeedLevel", controller.getCrossFeedLevel());

                // apply saves the three crossfeed values together and writes them to disk in the
                // background.
                editor.apply();

            }
            catch (Exception e)
            {
                Progress.logE("storeSettings crossfeed", e);
            }
        }

    }
}
