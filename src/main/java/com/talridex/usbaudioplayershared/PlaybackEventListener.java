package com.talridex.usbaudioplayershared;

/**
 * Handles the bottom bar's search, home and settings buttons for the page that is shown.
 */
interface PlaybackEventListener {

	void onSearchButton();

	void onHomeButton();

	void onSettingsButton();
}
