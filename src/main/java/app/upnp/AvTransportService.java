/*
 * Exposes a playback service as a UPnP AVTransport renderer. Control actions such as
 * SetAVTransportURI, Play, Pause, Seek and Stop are forwarded to MediaPlaybackService, and state
 * queries build TransportInfo, PositionInfo and MediaInfo from its queue and playing flag. State
 * changes are pushed to subscribers through the shared LastChange object on instance 0, the only
 * instance reported. Metadata sent with each URI is cached by URI so that media and position
 * queries can return it. Track file names and HTTP URLs are converted both ways using the device's
 * Wi-Fi address and the UPnP service port.
 */
package app.upnp;

import com.talridex.usbaudioplayershared.AppUtils;
import com.talridex.usbaudioplayershared.FinishedCallback;
import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.MediaQueue;
import com.talridex.usbaudioplayershared.Progress;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;

public class AvTransportService extends AbstractAVTransportService {

    private final MediaPlaybackService playService;
    private final LastChange lastChange;
    /**
     * URI last given by setAVTransportURI; while it is still empty, play() falls back to the
     * queue's current item.
     */
    private String currentUri = "";
    /**
     * Set by pause() and cleared by play() and stop(); the playback service only reports playing
     * or not, so this flag is what lets getTransportInfo tell PAUSED_PLAYBACK from STOPPED.
     */
    boolean paused = false;

    /**
     * Metadata keyed by the exact URI string a controller sent. The first metadata stored for a
     * URI is kept and later calls for the same URI do not replace it, and entries are never
     * removed.
     */
    private final HashMap<String, String> metaDataByUri = new HashMap<>();

    /**
     * Most methods below check playService for null and then do nothing or return empty results.
     */
    AvTransportService(MediaPlaybackService playService, LastChange lastChange) {
        this.playService = playService;
        this.lastChange = lastChange;
    }

    /**
     * Formats milliseconds as HH:MM:SS, dropping any remainder below a second: 3,725,400 ms gives
     * 1 hour, 125,400 left, 2 minutes, 5,400 left, 5 seconds, so "01:02:05". Locale.US keeps the
     * digits ASCII.
     */
    private String timeToString(int time) {
        int hours = time / 3600000;
        time = time - hours * 3600000;
        int minutes = time / 60000;
        time = time - minutes * 60000;
        int seconds = time / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Sends the new state together with the action list computed from the current playback state
     * as one LastChange update on instance 0. The method is synchronized so that network actions
     * and the completion callback do not run it at the same time, and failures are only logged so
     * the calling action still completes.
     */
    private synchronized void notifyTransportState(TransportState newState) {
        try {
            lastChange.setEventedValue(0, new EventedValue[]{new AVTransportVariable.TransportState(newState), new AVTransportVariable.CurrentTransportActions(getCurrentTransportActions(new UnsignedIntegerFourBytes(0L)))});
        } catch (Exception ex) {
            Progress.logE("transportStateChanged", ex);
        }
    }

    String urlToFileName(String url) {
        String urlStart = "http://" + AppUtils.getWifiIpAddress(playService) + ":" + playService.getUPnPService().getPort() + "/";
        if (url.startsWith(urlStart)) {
            try {
                return URLDecoder.decode(url, "UTF-8").substring(urlStart.length());
            } catch (Exception e) {
                Progress.logE("URLToFileName", e);
                return url;
            }
        } else
            return url;
    }

    /**
     * Anything starting with "http" passes through unchanged, so remote URLs from a controller
     * stay as sent. Local names are form-encoded (a space becomes "+" and "/" becomes "%2F") and
     * appended to this device's base address as a single path segment. An encoding failure returns
     * the name unchanged.
     */
    String fileNameToUrl(String fileName) {
        if (!fileName.startsWith("http")) {
            try {
                return "http://" + AppUtils.getWifiIpAddress(playService) + ":" + playService.getUPnPService().getPort() + "/" + URLEncoder.encode(fileName, "UTF-8");
            } catch (Exception ex) {
                Progress.logE("fileNameToURL", ex);
                return fileName;
            }
        } else
            return fileName;
    }

    /**
     * Detaches the finished callback, so when the queue ends lastStopTime is no longer updated and
     * no STOPPED event is sent.
     */
    public void clearCompletionListener() {
        if (playService != null)
            playService.setListener(null);
    }

    /**
     * Wall-clock time in milliseconds when the queue last finished, with 0 meaning none.
     * setAVTransportURI resets it to 0 so that the post-finish window in getPositionInfo ends as
     * soon as new media is set.
     */
    private long lastStopTime = 0L;

    /**
     * Registers a callback that records the finish time and announces STOPPED; the recorded time
     * drives the three-second window in getPositionInfo.
     */
    void setCompletionListener() {
        if (playService != null) {
            playService.setListener(new FinishedCallback() {
                @Override
                public void onFinished() {
                    AvTransportService.this.lastStopTime = System.currentTimeMillis();
                    AvTransportService.this.notifyTransportState(TransportState.STOPPED);
                }
            });
        }
    }

    /**
     * Only instance 0 exists. Every evented update and every reply uses it, whatever InstanceID a
     * controller passes.
     */
    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0L)};
    }

    /**
     * The actions depend on isPlaying and on whether the queue has a current position (>= 0).
     * While playing they are Pause, Seek, Next and Stop; when stopped with a current item, Play,
     * Seek, Stop and Next; otherwise only Play and Next. With no playback service the result is
     * null.
     */
    @Override
    public TransportAction[] getCurrentTransportActions(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) {
        TransportAction[] result = null;
        if (playService != null) {
            boolean validQueueItem = playService.getQueue().getCurrentPosition() >= 0;

            if (playService.isPlaying()) {
                result = new TransportAction[]{TransportAction.Pause, TransportAction.Seek, TransportAction.Next, TransportAction.Stop};
            } else {
                if (validQueueItem)
                    result = new TransportAction[]{TransportAction.Play, TransportAction.Seek, TransportAction.Stop, TransportAction.Next};
                else
                    result = new TransportAction[]{TransportAction.Play, TransportAction.Next};
            }
        }
        return result;
    }

    /**
     * Network is reported as the only playback medium.
     */
    @Override
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "PlayMedia",
                    getterName = "getPlayMediaString",
                    stateVariable = "PossiblePlaybackStorageMedia")
    })
    public DeviceCapabilities getDeviceCapabilities(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    /**
     * Current and next URIs come from the queue's file names via fileNameToUrl, so local tracks
     * appear as this device's URLs and remote ones appear as sent. NumberOfTracks counts only the
     * entries that are present, from 0 to 2. Any exception is logged and answered with empty media
     * info instead of a UPnP error.
     */
    @Override
    public MediaInfo getMediaInfo(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        try {
            if (playService != null) {
                MediaQueue.CurrentAndNext currentAndNext = playService.getQueue().getCurrentAndNext();
                int numTracks = 0;
                String metaDataCur = "";
                String currentURI = "";
                if (currentAndNext.current != null) {
                    currentURI = fileNameToUrl(currentAndNext.current.trackInfo.getFileName());
                    // A cache miss yields null here, because HashMap.get returns null for an
                    // unknown key; the same applies to the next track.
                    metaDataCur = metaDataByUri.get(currentURI);
                    numTracks++;
                }
                String metaDataNext = "";
                String nextURI = "";
                if (currentAndNext.next != null) {
                    nextURI = fileNameToUrl(currentAndNext.next.trackInfo.getFileName());
                    metaDataNext = metaDataByUri.get(nextURI);
                    numTracks++;
                }
                return new MediaInfo(
                        currentURI,
                        metaDataCur,
                        nextURI,
                        metaDataNext,
                        new UnsignedIntegerFourBytes(numTracks),
                        "",
                        StorageMedium.NETWORK
                );
            } else
                return new MediaInfo("", "");
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in getMediaInfo: " + ex);
            return new MediaInfo("", "");
        }
    }

    /**
     * Reports the current queue item's duration and position in HH:MM:SS, built from millisecond
     * values, together with its URL and cached metadata. With no current item, the URL is empty
     * and both times are "00:00:00"; with no playback service, an empty PositionInfo is returned.
     */
    @Override
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Track",
                    getterName = "getTrack",
                    stateVariable = "CurrentTrack"),
            @UpnpOutputArgument(name = "TrackDuration",
                    getterName = "getTrackDuration",
                    stateVariable = "CurrentTrackDuration"),
            @UpnpOutputArgument(name = "TrackMetaData",
                    getterName = "getTrackMetaData",
                    stateVariable = "CurrentTrackMetaData"),
            @UpnpOutputArgument(name = "TrackURI",
                    getterName = "getTrackURI",
                    stateVariable = "CurrentTrackURI"),
            @UpnpOutputArgument(name = "RelTime",
                    getterName = "getRelTime",
                    stateVariable = "RelativeTimePosition"),
            @UpnpOutputArgument(name = "AbsTime",
                    getterName = "getAbsTime",
                    stateVariable = "AbsoluteTimePosition"),
            @UpnpOutputArgument(name = "RelCount",
                    getterName = "getRelCount",
                    stateVariable = "RelativeCounterPosition"),
            @UpnpOutputArgument(name = "AbsCount",
                    getterName = "getAbsCount",
                    stateVariable = "AbsoluteCounterPosition")
    })
    public PositionInfo getPositionInfo(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        if (playService != null) {
            int duration = 0;
            int curPos = 0;

            String url = "";

            MediaQueue.QueueItem item = playService.getCurrentQueueItem();
            if (item != null) {
                url = this.fileNameToUrl(item.trackInfo.getFileName());

                // For up to 3000 ms after the queue finishes, while nothing is playing, the last
                // track is reported as positioned at its end. Duration, relative time and absolute
                // time all equal the track length, so a 245.6 s track shows "00:04:05" for each.
                // This uses the shorter PositionInfo constructor, so no metadata is attached.
                if (!playService.isPlaying() && System.currentTimeMillis() - lastStopTime < 3000) {
                    // Shortly after the queue has finished, the last track is still reported
                    long timeSince = System.currentTimeMillis() - lastStopTime;
                    if (timeSince < 3000) {
                        // getDuration is in seconds; multiplying by 1000 and casting gives whole
                        // milliseconds.
                        duration = (int) (item.trackInfo.getDuration() * 1000.0);

                        return new PositionInfo(0,
                                timeToString(duration),
                                url,
                                timeToString(duration),
                                timeToString(duration)
                        );
                    }
                    return new PositionInfo();
                } else {
                    duration = (int) (item.trackInfo.getDuration() * 1000.0);
                    double duraInSec = item.trackInfo.getDuration();

                    // The service position is treated as milliseconds, both for the time strings
                    // and for the raw RelCount and AbsCount values below.
                    curPos = (int) playService.getPlaybackPosition();
                    // From here the url is the raw file name rather than the URL form built above.
                    // The metadata lookup below therefore matches keys equal to the file name,
                    // such as remote URLs that fileNameToUrl leaves unchanged.
                    url = item.trackInfo.getFileName();
                }
            }

            // Negative values are clamped to 0 so that the time strings and counts never go below
            // zero.
            if (duration < 0)
                duration = 0;
            if (curPos < 0)
                curPos = 0;

            // This placeholder is returned when there is no cached metadata for the url.
            String metaData = "NO METADATA";
            try {
                if (metaDataByUri.containsKey(url))
                    metaData = metaDataByUri.get(url);
            } catch (Exception ex) {
                Progress.appendErrorLog("Exception in getPositionInfo: " + ex);
            }

            // The track number is always 0, and relative and absolute positions are the same value
            // because only one track position is tracked.
            return new PositionInfo(
                    0,
                    timeToString(duration),
                    metaData,
                    url,
                    timeToString(curPos), // RelTime
                    timeToString(curPos), // AbsTime
                    curPos, // RelCount
                    curPos // AbsCount
            );
        }
        return new PositionInfo();
    }

    /**
     * When playing, the state is PLAYING. Otherwise an empty queue gives NO_MEDIA_PRESENT; a
     * current position gives PAUSED_PLAYBACK if pause() came last, and STOPPED if not. A non-empty
     * queue with no current position stays STOPPED. Status is always OK, and with no playback
     * service the result is null.
     */
    @Override
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "CurrentTransportState",
                    getterName = "getCurrentTransportState",
                    stateVariable = "TransportState"),
            @UpnpOutputArgument(name = "CurrentTransportStatus",
                    getterName = "getCurrentTransportStatus",
                    stateVariable = "TransportStatus"),
            @UpnpOutputArgument(name = "CurrentSpeed",
                    getterName = "getCurrentSpeed",
                    stateVariable = "TransportPlaySpeed")
    })
    public TransportInfo getTransportInfo(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        if (playService != null) {
            TransportState state = TransportState.STOPPED;
            if (playService.isPlaying())
                state = TransportState.PLAYING;
            else {
                if (playService.getQueue().getQueueSize() == 0) {
                    state = TransportState.NO_MEDIA_PRESENT;
                } else {
                    if (playService.getQueue().getCurrentPosition() >= 0) {
                        if (paused)
                            state = TransportState.PAUSED_PLAYBACK;
                        else
                            state = TransportState.STOPPED;
                    }
                }
            }

            return new TransportInfo(state, TransportStatus.OK);
        }
        return null;
    }

    /**
     * Play mode is fixed at NORMAL; setPlayMode below accepts requests and ignores them.
     */
    @Override
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "PlayMode",
                    getterName = "getPlayMode",
                    stateVariable = "CurrentPlayMode")
    })
    public TransportSettings getTransportSettings(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return new TransportSettings(PlayMode.NORMAL);
    }

    /**
     * Moves to the next queue track without sending a LastChange event itself.
     */
    @Override
    @UpnpAction
    public void next(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        if (playService != null) {
            playService.logState("AVTransportService: next");
            playService.playNextTrack(true);
        }
    }

    /**
     * Sets the flag before pausing so that getTransportInfo reports PAUSED_PLAYBACK instead of
     * STOPPED, then sends that state.
     */
    @Override
    @UpnpAction
    public void pause(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        paused = true;
        if (playService != null) {
            playService.logState("AVTransportService: next");
            playService.pausePlayback();
            notifyTransportState(TransportState.PAUSED_PLAYBACK);
        }
    }

    /**
     * The Speed argument is ignored. With no URI set, the queue's current item is used: it is
     * converted to a URL and back through urlToFileName, so local tracks reach the service as file
     * names and remote URLs arrive unchanged. If there is no URI and no item, an empty string is
     * passed.
     */
    @Override
    @UpnpAction
    public void play(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId, @UpnpInputArgument(name = "Speed", stateVariable = "TransportPlaySpeed") String arg) throws AVTransportException {
        if (playService != null) {

            if (currentUri.length() == 0) {
                MediaQueue.QueueItem curItm = playService.getQueue().getCurrentAndNext().current;
                if (curItm != null) {
                    currentUri = fileNameToUrl(curItm.trackInfo.getFileName());
                }
            }
            playService.logState("AVTransportService: play " + currentUri);
            playService.playTrackWhenPresent(urlToFileName(currentUri));
            paused = false;

            notifyTransportState(TransportState.PLAYING);
        }
    }

    /**
     * Moves to the previous queue track without sending an event.
     */
    @Override
    @UpnpAction
    public void previous(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        if (playService != null) {
            playService.logState("AVTransportService: previous");
            playService.playPreviousTrack();
        }
    }

    /**
     * Recording is not supported, so this is a no-op; setRecordQualityMode is one as well.
     */
    @Override
    public void record(UnsignedIntegerFourBytes unsignedIntegerFourBytes) throws AVTransportException {
    }

    /**
     * Only REL_TIME and ABS_TIME are accepted, and other valid modes raise error 710. An unknown
     * unit string makes valueOrExceptionOf throw before the mode check. TRANSITIONING is sent
     * before parsing, and PLAYING after the seek.
     */
    @Override
    @UpnpAction
    public void seek(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId, @UpnpInputArgument(name = "Unit", stateVariable = "A_ARG_TYPE_SeekMode") String arg1, @UpnpInputArgument(name = "Target", stateVariable = "A_ARG_TYPE_SeekTarget") String arg2) throws AVTransportException {
        if (playService != null) {

            playService.logState("AVTransportService: seek arg1 = " + arg1 + ", arg2 = " + arg2);

            notifyTransportState(TransportState.TRANSITIONING);

            SeekMode seekMode = SeekMode.valueOrExceptionOf(arg1);
            if (seekMode.equals(SeekMode.REL_TIME) || seekMode.equals(SeekMode.ABS_TIME)) {
                long seconds = ModelUtil.fromTimeString(arg2);

                // The cast applies to seconds before the long multiply. For example, "0:01:30"
                // parses to 90 seconds, which becomes 90000 ms.
                playService.seekTo((int) seconds * 1000L);

                notifyTransportState(TransportState.PLAYING);

            } else
                throw new AVTransportException(710, "Seek mode not supported");
        }
    }

    /**
     * Steps run in this order: store the URI, send STOPPED, end the post-finish window, and cache
     * the metadata if this URI has none yet. Then, for a non-null URI, the service sends the URI
     * variables, sends TRANSITIONING and asks the service to open the URI, with false here against
     * true in setNextAVTransportURI.
     */
    @Override
    @UpnpAction
    public void setAVTransportURI(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId, @UpnpInputArgument(name = "CurrentURI", stateVariable = "AVTransportURI") String currentURI, @UpnpInputArgument(name = "CurrentURIMetaData", stateVariable = "AVTransportURIMetaData") String currentURIMetaData) {
        currentUri = currentURI;
        notifyTransportState(TransportState.STOPPED);

        lastStopTime = 0L;

        try {
            // HashMap accepts null keys and values, so a null URI or null metadata is stored like
            // any other entry.
            if (!metaDataByUri.containsKey(currentURI)) {
                metaDataByUri.put(currentURI, currentURIMetaData);
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in setAVTransportURI: " + ex);
        }

        if (playService != null && currentURI != null) {
            playService.logState("AVTransportService: setAVTransportURI m_CurrentURI = " + currentURI);
            try {
                // If the string does not parse as a java.net.URI, the failure is only logged and
                // the URI is still opened below.
                lastChange.setEventedValue(0, new EventedValue[]{new AVTransportVariable.AVTransportURI(new URI(currentURI)), new AVTransportVariable.CurrentTrackURI(new URI(currentURI))});
            } catch (Exception ex) {
                Progress.logE("setAVTransportURI", ex);
            }

            notifyTransportState(TransportState.TRANSITIONING);
            playService.openUri(currentURI, currentURIMetaData, false);
        }
    }

    /**
     * Caches the metadata on the same first-wins rule, opens the URI with true, and starts
     * playback and sends PLAYING only if nothing is playing yet.
     */
    @Override
    @UpnpAction
    public void setNextAVTransportURI(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId, @UpnpInputArgument(name = "NextURI", stateVariable = "AVTransportURI") String nextURI, @UpnpInputArgument(name = "NextURIMetaData", stateVariable = "AVTransportURIMetaData") String nextURIMetaData) throws AVTransportException {
        try {
            if (!metaDataByUri.containsKey(nextURI)) {
                metaDataByUri.put(nextURI, nextURIMetaData);
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in setNextAVTransportURI: " + ex);
        }

        if (playService != null) {
            playService.logState("AVTransportService: setNextAVTransportURI arg1 = " + nextURI);
            playService.openUri(nextURI, nextURIMetaData, true);
            if (!playService.isPlaying()) {
                playService.startPlayback();
                notifyTransportState(TransportState.PLAYING);

            }
        }
    }

    @Override
    @UpnpAction
    public void setPlayMode(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId, @UpnpInputArgument(name = "NewPlayMode", stateVariable = "CurrentPlayMode") String newPlayMode) throws AVTransportException {
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes unsignedIntegerFourBytes, String s) throws AVTransportException {
    }

    /**
     * Stop is carried out as a pause of the service. Clearing the flag makes getTransportInfo
     * report STOPPED rather than PAUSED_PLAYBACK. When nothing is playing, no call is made and no
     * event is sent.
     */
    @Override
    @UpnpAction
    public void stop(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        if (playService != null) {
            playService.logState("AVTransportService: stop -> pause, m_playService.isPlaying() = " + playService.isPlaying());

            paused = false;
            if (playService.isPlaying()) {
                playService.pausePlayback();
                notifyTransportState(TransportState.STOPPED);
            }
        }
    }
}
