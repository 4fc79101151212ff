package com.talridex.usbaudioplayershared;

/**
 * Class to navigate to the Tidal pages
 */
class TidalNavigator implements PlaybackEventListener {
    /**
     * Open the Tidal explore page
     */
    @Override
    public void onStart2() {
        // Each playback callback opens one Tidal page through the shared activity: onStart2
        // explore, onStop2 home, onReset collection.
        ScreenSlidePagerActivity.m_activity.showFragment(new TidalExploreFragment(), "TidalExploreFragment", null, null, false);
    }

    /**
     * Open the Tidal home page
     */
    @Override
    public void onStop2() {
        ScreenSlidePagerActivity.m_activity.showFragment(new TidalHomeFragment(), "TidalHomeFragment", null, null, false);
    }

    /**
     * Open the Tidal collection page
     */
    @Override
    public void onReset() {
        ScreenSlidePagerActivity.m_activity.showFragment(new TidalMyCollectionFragment(), "TidalMyCollectionFragment", null, null, false);
    }
}
