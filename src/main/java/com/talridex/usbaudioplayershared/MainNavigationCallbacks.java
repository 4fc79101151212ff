package com.talridex.usbaudioplayershared;

/**
 * All callbacks go through the static ScreenSlidePagerActivity.m_activity. onSearchButton and onHomeButton do
 * nothing while it is null, but onSettingsButton needs it set.
 */
class MainNavigationCallbacks implements PlaybackEventListener {

    @Override
    public void onSearchButton() {
        ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
        if (activity != null) {
            ShoutcastSearchFragment shoutCastSearchFragment = new ShoutcastSearchFragment(ShoutcastSearchFragment.SearchType.SEARCH_BY_KEYWORD,
                    ShoutcastDatabase.getSingleInstance(ScreenSlidePagerActivity.m_activity));
            activity.showFragment(shoutCastSearchFragment, "ShoutcastSearchFragment", null, null, true);
        }
    }

    @Override
    public void onHomeButton() {
        ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
        if (activity != null)
            activity.onHomeSelected(3);
    }

    @Override
    public void onSettingsButton() {
        ScreenSlidePagerActivity.m_activity.openSettings();
    }
}
