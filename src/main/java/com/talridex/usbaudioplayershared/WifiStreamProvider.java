/*
 * Acts as a media source whose methods mostly return fixed answers or do nothing. It always
 * reports being connected and able to play any track, and its open methods produce no stream.
 * createStreamProvider only acquires the service's Wi-Fi lock when the network is connected, then
 * returns null. The static runAllAndWait helper runs a batch of tasks in parallel and blocks until
 * they finish or a timeout passes.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class WifiStreamProvider extends AbstractMediaSource implements StreamProviderCallbacks {
    String lastUrl = "";

    AtomicLong requestCounter = new AtomicLong(0);

    public WifiStreamProvider(MediaPlaybackService service)
    {
        this.service = service;
    }

    public static void runAllAndWait(ArrayList<Runnable> tasks) {
        if (tasks.size() == 0)
            return;
        // The pool is capped at 8 threads, and the wait is 2 seconds per task with a 30 second
        // floor. For example, 20 tasks use 8 threads and wait up to 40 s, while 3 tasks use 3
        // threads and wait 30 s. Tasks still running at the timeout are only logged, not
        // cancelled.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(8, tasks.size()));
        for (Runnable r : tasks)
            executor.submit(r);
        executor.shutdown();
        try {
            boolean terminated = executor.awaitTermination(Math.max(tasks.size() * 2, 30), TimeUnit.SECONDS);
            if (!terminated)
                Progress.appendErrorLog("Failed to execute fill2");
        } catch (InterruptedException e) {
            Progress.logE("InterruptedException", e);
        }
    }

    public void setListener(BooleanResultCallback listener)
    {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void onStart() {}

    @Override
    public void playContainingFolder(ESDTrackInfo currentTKI) {

    }

    @Override
    public int getModelNr() {
        return 16;
    }

    @Override
    public synchronized void openFileStream(String folder, StreamCallback callback)
    {
    }

    public InputStream openStream(String urlStr)
    {
        return null;
    }

    @Override
    public synchronized IStreamProvider createStreamProvider(Context ctx, String source, String upnpUniqueName) {
        // A null source is logged and returns null before the Wi-Fi lock is touched.
        if (source == null)
        {
            Progress.appendErrorLog("Huh null?");
            return null;
        }
        if (service.isNetworkConnected() && service.wifiLock != null)
            service.wifiLock.acquire();
        return null;
    }

    @Override
    public void openTrackAsync(ESDTrackInfo oldTKI, StreamCallback2 callback)
    {
    }

    @Override
    public boolean canPlay(ESDTrackInfo track) {
        return true;
    }
}
