package com.talridex.usbaudioplayershared;

/**
 * All callbacks go through the static ScreenSlidePagerActivity.m_activity. onStart2 and onStop2 do
 * nothing while it is null, but onReset needs it set.
 */
class MainNavigationCallbacks implements PlaybackEventListener {

    @Override
    public void onStart2() {
        ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
        if (activity != null) {
            ShoutcastSearchFragment shoutCastSearchFragment = new ShoutcastSearchFragment(ShoutcastSearchFragment.SearchType.SEARCH_BY_KEYWORD,
                    ShoutcastDatabase.getSingleInstance(ScreenSlidePagerActivity.m_activity));
            activity.showFragment(shoutCastSearchFragment, "ShoutcastSearchFragment", null, null, true);
        }
    }

    @Override
    public void onStop2() {
        ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
        if (activity != null)
            activity.onHomeSelected(3);
    }

    @Override
    public void onReset() {
        ScreenSlidePagerActivity.m_activity.openSettings();
    }
}
