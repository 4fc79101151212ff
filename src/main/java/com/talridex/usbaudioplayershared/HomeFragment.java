/*
 * Sends the library page's bottom-button events to the main activity's static instance: search
 * opens SearchResultsFragment, home calls onHomeSelected(0), and settings calls openSettings.
 */
package com.talridex.usbaudioplayershared;

/**
 * The library page's bottom buttons: search, the library home and settings.
 */
class HomeFragment implements PlaybackEventListener {

    @Override
    public void onSearchButton()
    {
        if (ScreenSlidePagerActivity.m_activity != null) {
            ScreenSlidePagerActivity.m_activity.showFragment(new SearchResultsFragment(), "UAPPSearchFragment", null, null, true);
        }
    }

    @Override
    public void onHomeButton() {
        if (ScreenSlidePagerActivity.m_activity != null)
            ScreenSlidePagerActivity.m_activity.onHomeSelected(0);
    }

    @Override
    public void onSettingsButton()
    {
        ScreenSlidePagerActivity.m_activity.openSettings();
    }
}
