/*
 * Genre list for the Shoutcast source: opening a genre searches stations of that genre, filtered
 * by the bit rate from the fragment arguments, and the results open in a new track-info browser
 * through the main activity.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.View;

import com.talridex.usbplayernative.ESDGenre;

import java.util.ArrayList;

public class ShoutcastGenreFragment extends GenreBrowserFragment 
{
	private String bitRate = "";
	/**
	 * Runs when the station search returns; if the main activity is gone the results are dropped
	 * and an error is logged, and any exception is shown as a non-fatal exception dialog.
	 */
	private ResultCallback<MediaQueue.QueueItem> resultCallback = new ResultCallback<MediaQueue.QueueItem>()
    {
        @Override
        public void onResult(ArrayList<MediaQueue.QueueItem> results)
        {
        	try
        	{
        		TrackInfoBrowserFragment trackInfoBrowserFragment = new TrackInfoBrowserFragment(results, sourceType, true, false, false, null, "ShourCastESDTrackInfoBrowserFragmentGenre");
        		
        		ScreenSlidePagerActivity mainActivity = ScreenSlidePagerActivity.m_activity;
                if (null != mainActivity)
                {
                    mainActivity.showFragment(trackInfoBrowserFragment, 
                    		"ShoutcastGenreFragment", null, null, true);
                }
                else
                {
                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                }
        	}
        	catch(Exception e)
        	{
           		ErrorReporter.showExceptionDialog(getActivity(), "in onSuccess ShoutcastGenreFragment", e, true);
        	}
        }
    };
	
	public ShoutcastGenreFragment() 
	{
		forceLinearLayout();
	}

	/**
	 * Ignores loadingState and tabsToDisable; sourceType must be a ShoutcastDatabase or the cast
	 * throws.
	 */
	@Override
	protected void openGenreTabs(MediaMetadata loadingState, ESDGenre genre, ArrayList<View> tabsToDisable)
	{
		((ShoutcastDatabase)sourceType).searchStationsGenre(genre.getTitle(), resultCallback, bitRate);							
	}

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	Bundle args = getArguments();
    	
    	if (args != null)
    	{
            // Bundle.getString returns null when BitRate is absent, replacing the empty default.
            bitRate = args.getString("BitRate");
    	}
    }
}
