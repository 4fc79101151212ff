package com.talridex.usbaudioplayershared;

/**
 * Implementers must handle all three start, stop and reset notifications.
 */
interface PlaybackEventListener {

	void onStart2();

	void onStop2();

	void onReset();
}
