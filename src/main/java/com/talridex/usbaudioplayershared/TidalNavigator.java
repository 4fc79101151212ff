package com.talridex.usbaudioplayershared;

/**
 * Class to navigate to the Tidal pages
 */
class TidalNavigator implements PlaybackEventListener {
    /**
     * Open the Tidal explore page
     */
    @Override
    public void onSearchButton() {
        // Each playback callback opens one Tidal page through the shared activity: onSearchButton
        // explore, onHomeButton home, onSettingsButton collection.
        ScreenSlidePagerActivity.m_activity.showFragment(new TidalExploreFragment(), "TidalExploreFragment", null, null, false);
    }

    /**
     * Open the Tidal home page
     */
    @Override
    public void onHomeButton() {
        ScreenSlidePagerActivity.m_activity.showFragment(new TidalHomeFragment(), "TidalHomeFragment", null, null, false);
    }

    /**
     * Open the Tidal collection page
     */
    @Override
    public void onSettingsButton() {
        ScreenSlidePagerActivity.m_activity.showFragment(new TidalMyCollectionFragment(), "TidalMyCollectionFragment", null, null, false);
    }
}
