/*
 * Runs after a delay to request a stream URL again, reusing the track ID, context and result
 * callback stored in the StreamUrlCallback that scheduled it. It passes true as the third
 * argument, and any exception is logged.
 */
package com.talridex.usbaudioplayershared;

class RetryStreamUrlRunnable implements Runnable {
  final StreamUrlCallback streamUrlCallback;

   RetryStreamUrlRunnable(StreamUrlCallback streamUrlCallback) {
      this.streamUrlCallback = streamUrlCallback;
   }

   @Override
   public void run() {
      try {
         Progress.appendErrorLog("Retry getStreamURL");
         streamUrlCallback.tidalDatabase.fetchStreamUrl(streamUrlCallback.trackId, streamUrlCallback.context, true, streamUrlCallback.callback);
      } catch (Exception e) {
         Progress.logE("", e);
      }
   }
}
