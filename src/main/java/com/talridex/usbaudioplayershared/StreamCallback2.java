/*
 * Receives an opened stream with its URL, or onComplete when no stream comes.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.IStreamProvider;

public interface StreamCallback2 {
    void onStreamReady(String ffmpegUrl, IStreamProvider provider);
    void onComplete();
}
