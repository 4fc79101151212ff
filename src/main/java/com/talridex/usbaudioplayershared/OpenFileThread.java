/*
 * Waits on a background thread while the playlist reports an asynchronous task in progress, for at
 * most about two seconds (40 polls of 50 ms). It then posts an OpenFileRunnable to the UI thread
 * even if that task is still busy. Without a service or playlist it only logs the path.
 */
package com.talridex.usbaudioplayershared;

import static com.talridex.usbaudioplayershared.Progress.appendErrorLog;
import static com.talridex.usbaudioplayershared.Progress.logE;

class OpenFileThread implements Runnable {
    final ScreenSlidePagerActivity activity;
    final String path;

    OpenFileThread(ScreenSlidePagerActivity a, String p) {
        activity = a;
        path = p;
    }

    @Override
    public void run() {
        if (activity.service != null && activity.service.getPlaylist() != null) {
            int i = 0;

            // wait at most 40 * 50 ms while the queue is busy
            while (activity.service.getPlaylist().isAsyncInProgress() && i < 40) {
                try {
                    Thread.sleep(50);
                    i++;
                } catch (Exception e1) {
                    // An interrupted sleep leaves the counter unchanged, so that poll is repeated.
                    logE("sleep USB audio pq async", e1);
                }
            }
            activity.runOnUiThread(new OpenFileRunnable(this));
        } else {
            appendErrorLog("No service in thread openFile " + path);
        }
    }
}
