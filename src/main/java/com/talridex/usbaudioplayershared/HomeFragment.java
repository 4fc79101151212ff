package com.talridex.usbaudioplayershared;

/**
 * Maps playback events to navigation on the pager activity.
 */
class HomeFragment implements PlaybackEventListener {

    @Override
    public void onStart2()
    {
        if (ScreenSlidePagerActivity.m_activity != null) {
            ScreenSlidePagerActivity.m_activity.showFragment(new SearchResultsFragment(), "UAPPSearchFragment", null, null, true);
        }
    }

    @Override
    public void onStop2() {
        if (ScreenSlidePagerActivity.m_activity != null)
            ScreenSlidePagerActivity.m_activity.onHomeSelected(0);
    }

    @Override
    public void onReset()
    {
        // Requires ScreenSlidePagerActivity.m_activity to be set when this runs.
        ScreenSlidePagerActivity.m_activity.openSettings();
    }
}
