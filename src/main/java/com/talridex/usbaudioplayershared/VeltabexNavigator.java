/*
 * Implements PlaybackEventListener by turning the search, home and settings button events into
 * actions on the running ScreenSlidePagerActivity. These are showing a new VeltabexSearchFragment,
 * showing a new VeltabexFragment, or opening settings. Each handler does nothing while the static
 * activity reference is null.
 */
package com.talridex.usbaudioplayershared;

import app.veltabex.VeltabexFragment;

/**
 * Maps playback events to screens: start shows the search fragment and stop shows the Veltabex
 * menu.
 */
class VeltabexNavigator implements PlaybackEventListener
{

    @Override
    public void onSearchButton() {
        if (ScreenSlidePagerActivity.m_activity != null)
            ScreenSlidePagerActivity.m_activity.showFragment(new VeltabexSearchFragment(), "VeltabexSearchFragment", null, null, false);
    }

    @Override
    public void onHomeButton() {
        if (ScreenSlidePagerActivity.m_activity != null)
            ScreenSlidePagerActivity.m_activity.showFragment(new VeltabexFragment(), "VeltabexFragment", null, null, false);
    }

    @Override
    public void onSettingsButton() {
        if (ScreenSlidePagerActivity.m_activity != null)
            ScreenSlidePagerActivity.m_activity.openSettings();
    }
}
