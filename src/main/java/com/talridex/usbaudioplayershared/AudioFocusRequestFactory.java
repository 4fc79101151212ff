/*
 * Wraps creation of an AudioFocusRequest.Builder for a given focus-gain type.
 */
package com.talridex.usbaudioplayershared;

import android.media.AudioFocusRequest;

public final class AudioFocusRequestFactory {

	public static AudioFocusRequest.Builder createBuilder(int focus) {
		return new AudioFocusRequest.Builder(focus);
	}
}
