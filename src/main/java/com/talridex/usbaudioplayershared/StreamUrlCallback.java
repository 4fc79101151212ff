/*
 * Turns the reply to a stream URL request into a call on TidalStreamCallback. A body whose
 * manifest type is "application/vnd.tidal.bts" is decoded and parsed as JSON, and its first "urls"
 * entry becomes the URL. Expiry and audio format are then read, and all of them are passed to
 * onStream together. A missing body either reports the error or schedules RetryStreamUrlRunnable,
 * depending on allowRetry, and an exception ends in onError.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

class StreamUrlCallback implements retrofit2.Callback<TidalDatabase.TrackPlaybackInfo> {
  final TidalDatabase tidalDatabase;
  final  TidalDatabase.TidalStreamCallback callback;
   /**
    * When true, a null body is reported and ends in onError; when false, a new request is
    * scheduled after one second.
    */
   final  boolean allowRetry;
    final String trackId;
    final Context context;

    StreamUrlCallback(TidalDatabase tidalDatabase, TidalDatabase.TidalStreamCallback callback, boolean allowRetry, String trackId, Context context) {
       this.tidalDatabase = tidalDatabase;
        this.callback = callback;
        this.allowRetry = allowRetry;
        this.trackId = trackId;
        this.context = context;
    }

    @Override
    public void onFailure(retrofit2.Call<TidalDatabase.TrackPlaybackInfo> call, Throwable t) {
        Progress.appendErrorLog("Failed response in getStreamURL3! " + t.getMessage() + ", response = " + call);
        ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "Failure in getStreamURL3(): " + t.getMessage());
        callback.onError();
    }

    @Override
    public void onResponse(retrofit2.Call<TidalDatabase.TrackPlaybackInfo> call, retrofit2.Response<TidalDatabase.TrackPlaybackInfo> response) {
        try {
            if (response.body() != null) {
                TidalDatabase.TrackPlaybackInfo trackPlaybackInfo = response.body();

                // For any other manifest type streamURL stays empty, and that empty URL is still
                // handed to onStream.
                String streamURL = "";
                if (trackPlaybackInfo.manifestMimeType.contentEquals("application/vnd.tidal.bts")) {
                    String manifest = trackPlaybackInfo.manifest;
                    // Parse the manifest json
                    byte[] bytes = StringCodec.Decoder.decode(manifest);
                    String manifestStr = new String(bytes);
                    JSONObject jsonObject = new JSONObject(manifestStr);
                    JSONArray array = jsonObject.getJSONArray("urls");
                    if (array.length() > 0) {
                        streamURL = (String) array.get(0);
                    } else {
                        streamURL = "";
                    }
                }
                // Long.MAX_VALUE is kept when no marker is found or parsing fails.
                long expiry = Long.MAX_VALUE;
                try {
                    int startIndex = streamURL.indexOf("=exp=");
                    int startOffset = 5;
                    if (startIndex == -1) {
                        startIndex = streamURL.indexOf("Expires=");
                        startOffset = 8;
                    }
                    // The offset skips the marker, and exactly ten characters after it are parsed,
                    // so for ...=exp=1234567890... expiry is 1234567890. Fewer than ten characters
                    // or a non-digit throws and leaves Long.MAX_VALUE. A marker at index 0 is not
                    // used.
                    if (startIndex > 0) {
                        startIndex += startOffset;
                        String subStr = streamURL.substring(startIndex, startIndex + 10);

                        expiry = Long.parseLong(subStr);
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception when parsing " + e);
                }
                int bitDepth = 0;
                int samplingRate = 0;

                // Both fields must be present and non-empty. If bitDepth parses but sampleRate
                // does not, bitDepth keeps its value and samplingRate is 0.
                if (trackPlaybackInfo.bitDepth != null && trackPlaybackInfo.sampleRate != null) {
                    if (!trackPlaybackInfo.bitDepth.isEmpty() && !trackPlaybackInfo.sampleRate.isEmpty()) {
                        try {
                            bitDepth = Integer.parseInt(trackPlaybackInfo.bitDepth);
                            samplingRate = Integer.parseInt(trackPlaybackInfo.sampleRate);
                        } catch (Exception e) {
                            samplingRate = 0;
                        }
                    }
                }

                callback.onStream(streamURL, expiry, bitDepth, samplingRate);
            } else {
                Progress.appendErrorLog("Error in getStreamURL3, body is null");
                if (allowRetry) {
                   tidalDatabase.showResponseError(response, "getStreamURL3");
                    callback.onError();
                } else {
                    // try again in a second
                    Handler handler = new Handler();
                    Progress.appendErrorLog("Retrying getStreamURL");
                    handler.postDelayed(new RetryStreamUrlRunnable(this), 1000);
                }
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Failed response in getStreamURL3! " + e.getMessage());
            callback.onError();
        }
    }
}
