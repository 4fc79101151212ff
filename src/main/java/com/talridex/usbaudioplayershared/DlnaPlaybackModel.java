/*
 * Feeds network tracks into the shared player. setupSongs turns a flat string array of track
 * fields into queue items, sorts them by track number, loads them into the service's queue and
 * starts playback at the requested file. openTrackAsync builds an HTTP client for a track's file
 * name on a new thread, probes the stream for details if needed, and returns a native stream
 * provider through the callback. isSupported reports whether a source is reachable, either by
 * contacting an http host or by matching a media server known to the service's UPnP service. All
 * of this works through the MediaPlaybackService given to the constructor.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;

import org.jupnp.model.meta.Device;

/**
 * A playback model for DLNA
 */
public class DlnaPlaybackModel extends AbstractMediaSource implements StreamProviderCallbacks {
    /**
     * Each track takes six entries (file name, art URL, title, album, artist, track number), and
     * one final entry names the file to start on. For example, 13 entries give two tracks from
     * indices 0–5 and 6–11, and index 12 selects one. Returns false for a null array or when any
     * step throws, and true once the queue is saved and the change broadcast.
     */
    private boolean setupDlnaSongs(String[] aArrayOfPaths, final boolean play) {
        // Locks on the model so two calls of this method run one after another, not interleaving
        // their clear, add and position updates.
        synchronized (this) {
            try {
                if (aArrayOfPaths == null)
                    return false;

                service.queue.clearQueue(service);

                ArrayList<MediaQueue.QueueItem> aList = new ArrayList<>();

                ESDTrackInfo trackToPlay = null;

                // The bound is length − 1 because the last entry is the selector. i advances by
                // six inside the body, not in the loop header.
                for (int i = 0; i < aArrayOfPaths.length - 1; ) {
                    ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                    trackInfo.setFileName(aArrayOfPaths[i++]);
                    trackInfo.setArtURL(aArrayOfPaths[i++]);
                    trackInfo.setContainsEmbeddedAlbumArt(true);
                    trackInfo.setTitle(aArrayOfPaths[i++]);
                    trackInfo.setAlbum(aArrayOfPaths[i++]);
                    trackInfo.setArtist(aArrayOfPaths[i++]);
                    try {
                        // An empty or missing track number is left unset. A non-numeric one is
                        // logged and also left unset, and the loop carries on.
                        String tn = aArrayOfPaths[i++];
                        if (tn != null && tn.length() > 0)
                            trackInfo.setTrackNr(Integer.parseInt(tn));
                    } catch (Exception e) {
                        Progress.appendErrorLog("Exception in parsing UPNP tracknumber");
                    }

                    trackInfo.setSeekable(true);
                    trackInfo.setDetailsFilled(false);

                    aList.add(new MediaQueue.QueueItem(trackInfo, this));

                    // the last element holds the file name of the track to play
                    if (aArrayOfPaths[aArrayOfPaths.length - 1].contentEquals(trackInfo.getFileName())) {
                        // If several entries share the selected file name, the last one wins.
                        trackToPlay = trackInfo;
                    }
                }

                // Sorting happens before the queue is filled, so the play position is found
                // afterwards by object identity in the sorted list.
                FileQueueLoader.sortByTrackNumber(aList);

                // Add tracks to queue
                service.queue.addTracksToQueue(service, aList, false, false);

                // Set proper index in play queue
                for(int i=0;i<aList.size();i++)
                    if (aList.get(i).trackInfo == trackToPlay)
                        service.queue.setCurrentPlayPosition(i);

                // setCurrentPlayPosition is only called when an entry matched the selector.
                // Playback starts only when the queue reports a non-negative position.
                int playPos = service.queue.getCurrentPosition();

                if (playPos >= 0)
                    service.playAtPosition(service.queue.getCurrentPosition(), play);

                // The queue is saved and the change broadcast whether or not playback was started.
                service.queue.saveQueue(service);

                service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");

                return true;
            } catch (Exception e) {
                Logger.logError("Exception in setupSongs DLNA " + e);
                return false;
            }
        }
    }

    public DlnaPlaybackModel(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onStart() {
    }

    @Override
    public int getModelNr() {
        return 4;
    }

    @Override
    public void openFileStream(String achaChar, StreamCallback aCallback) {
        // Reports readiness at once, on the caller's thread, with a null stream.
        aCallback.onStreamReady(null);

    }

    @Override
    public boolean isConnected() {
        return true;
    }


    @Override
    public IStreamProvider createStreamProvider(Context context, String crc, String crc2) {
        IStreamProvider aDsp = null;
        ESDHTTPClient aClient = new ESDHTTPClient("DLNAPlaybackModel meta");
        if (aClient.init(service, false)) {
            if (aClient.setURL(crc)) {
                aDsp = NativeProviderFactory.newHttpStreamProvider(aClient);
            }
        }

        return aDsp;

    }

    @Override
    public void openTrackAsync(final ESDTrackInfo aTrackInfo, final StreamCallback2 aCallback)
    {
        try
        {
            String fileName = aTrackInfo.getFileName();
            int lastDot = fileName.lastIndexOf('.');

            // Flags names with no dot or with more than three characters after the last dot.
            // "a.mp3" (length 5, dot at 1, 1 < 1 false) is left alone, while "a.flac" (length 6,
            // dot at 1, 1 < 2) is flagged. Only then is the preference read, and only when it is
            // true are AVCodec decoding and the forced MQA check set.
            if (lastDot == -1 || lastDot < (fileName.length() - 4))
            {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
                boolean checkNoExtensionFiles = preferences.getBoolean("ScanMQAWithoutFileExtension", false); // "scan files without extension (or very long extension) as if AVCodec and force checking of MQA"
                if (checkNoExtensionFiles)
                {
                    aTrackInfo.setDecodeByAVCodec(true);
                    aTrackInfo.setM_forceCheckMQA(true);
                }
            }

            // open the stream on a separate thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // This runs on the worker thread, so onStreamReady and onComplete are
                        // called from it, not from the caller.
                        ESDHTTPClient aClient = new ESDHTTPClient("DLNAPlaybackModel");
                        if (aClient.init(service, false))
                        {
                            if (aClient.setURL(aTrackInfo.getFileName()))
                            {
                                IStreamProvider aByteProvider = NativeProviderFactory.newHttpStreamProvider(aClient);
                                if (aCallback != null)
                                {
                                    // Only tracks not yet probed are read here, and
                                    // setDetailsFilled(true) below keeps later opens from probing
                                    // again. A failed probe ends with onComplete instead of
                                    // onStreamReady.
                                    if (!aTrackInfo.getDetailsFilled())
                                    {
                                        boolean res = AvCodecDecoderUtils.fillTrackInfoWithOptions(aTrackInfo, aByteProvider, true, false, 0, 0);
                                        aByteProvider.closeConnection();
                                        if (!res)
                                        {
                                            Progress.appendErrorLog("DLNA cannot read " + aTrackInfo.getFileName());
                                            aCallback.onComplete();
                                            return;
                                        }
                                    }
                                    aTrackInfo.setDetailsFilled(true);
                                    aCallback.onStreamReady(aTrackInfo.getFileName(), aByteProvider);
                                    return;
                                }
                                Progress.appendErrorLog("i_callBack was null in openAsync!");
                            }

                            Progress.appendErrorLog("openAsync failed");
                            aCallback.onComplete();
                        }
                    }
                    catch (Exception e) {
                        // An exception on the worker is shown in a dialog, and the open ends with
                        // onComplete when a callback exists.
                        Progress.appendErrorLog("Exception in thread openAsync DLNA");
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in openAsync DLNA", e, true);
                        if (aCallback != null)
                            aCallback.onComplete();
                    }
                }
            }, "DLNA openAsync").start();
        }
        catch (Exception e)
        {
            // Catches failures before the thread starts, such as a null file name. No callback
            // method is called in that case.
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in openAsync DLNA2", e, true);
        }
    }

    @Override
    public boolean isSupported(String path)
    {
        try
        {
            // http paths are probed with InetAddress.isReachable and a 3000 ms timeout, which
            // blocks the caller for up to that long plus name resolution.
            if (path.startsWith("http"))
            {
                URI uri = new URI(path);
                InetAddress inetAddress = InetAddress.getByName(uri.getHost());

                //Try to ping the address

                boolean status = inetAddress.isReachable(3000);
                Progress.appendLog("Check online with URI " + path + ", res = " + status);
                return status;
            }
            else
            {
                // Other paths are treated as a device identifier. Every media server is checked by
                // serial number first, and the friendly-name pass runs only when none matches. So
                // a serial match anywhere wins over an earlier friendly-name match.
                MediaPlaybackService svc = service;
                if (svc != null && svc.getUPnPService() != null)
                {
                    ArrayList<Device> oldDevicesList = service.getUPnPService().getMediaServers();
                    for (Device device : oldDevicesList)
                    {
                        Progress.appendLog("Storage devices in isOnline = " + device.toString());
                        if (device.getDetails() != null && device.getDetails().getSerialNumber() != null &&
                                device.getDetails().getSerialNumber().contentEquals(path))
                        {
                            Progress.appendLog("Storage device " + path + " is the one we were looking for!");
                            return true;
                        }
                    }
                    // not found as serial number, check the friendly name
                    for (Device device : oldDevicesList)
                    {
                        if (device.getDetails() != null && device.getDetails().getFriendlyName() != null &&
                                device.getDetails().getFriendlyName().contentEquals(path))
                        {
                            Progress.appendLog("Storage device " + path + " from friendly name is the one we were looking for!");
                            return true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a malformed URI or an unknown host, ends in false.
            Progress.appendErrorLog("DNLA model isOnline exception " + e);
        }
        return false;
    }

    /**
     * Always requests playback, and the success flag of setupDlnaSongs is dropped.
     */
    public void setupSongs(String[] achaChar) {
        setupDlnaSongs(achaChar, true);
    }
}
