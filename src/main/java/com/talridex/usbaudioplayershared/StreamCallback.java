/*
 * Callback that receives an InputStream once the stream is ready.
 */
package com.talridex.usbaudioplayershared;

import java.io.InputStream;

public interface StreamCallback {

    void onStreamReady(InputStream stream);


}
