/*
 * Runs a UPnP stack on Android that publishes the app as a local media server and media renderer,
 * and that also discovers remote renderers and servers. The constructor starts the service with a
 * custom search responder and router, builds the local devices and their services, and sends a
 * search. The devices are published only by addLocalDevices and withdrawn by removeLocalDevices or
 * stop. While they are published, a background thread pushes the volume and LastChange events
 * every second. Registry changes notify weakly held listeners. Renderers found by
 * getRemoteRenderers get a GetProtocolInfo request, and its reply fills protocolInfoByDevice,
 * which getFormats turns into a deduplicated list of audio formats.
 */
package app.upnp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.talridex.usbaudioplayershared.Logger;
import com.talridex.usbaudioplayershared.DrawableIds;
import com.talridex.usbaudioplayershared.FinishedCallback;
import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.Progress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidRouter;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.VariableValue;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.IncomingDatagramMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.protocol.ProtocolFactoryImpl;
import org.jupnp.protocol.ReceivingAsync;
import org.jupnp.protocol.async.ReceivingSearch;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;
import org.jupnp.transport.Router;
import org.jupnp.transport.RouterException;

public class UpnpManager {
    /**
     * Hands incoming search requests to SearchResponder; every other protocol comes from the
     * library defaults.
     */
    private static class SearchProtocolFactory extends ProtocolFactoryImpl {
        SearchProtocolFactory(UpnpService upnpService) {
            super(upnpService);
        }

        protected ReceivingAsync createReceivingSearch(IncomingDatagramMessage<UpnpRequest> message) {
            return new SearchResponder(getUpnpService(), message);
        }
    }

    private static class SearchResponder extends ReceivingSearch {
        SearchResponder(UpnpService upnpService, IncomingDatagramMessage<UpnpRequest> inputMessage) {
            super(upnpService, inputMessage);
        }

        /**
         * Drops a search that arrives without a ready router, a MAN ssdp:discover header or an ST
         * header, and logs why. Any exception is logged here rather than rethrown, so a bad
         * request never escapes execute().
         */
        protected void execute() throws RouterException {
            try {
                // The router can still be null while the service is starting, and the
                // stream-server lookup below needs it.
                if (getUpnpService().getRouter() == null) {
                    Progress.appendVerboseLog("Router hasn't completed initialization, ignoring received search message");
                    return;
                }
                if (!getInputMessage().isMANSSDPDiscover()) {
                    Progress.appendVerboseLog("Invalid search request, no or invalid MAN ssdp:discover header: " + getInputMessage());
                    return;
                }
                UpnpHeader type = getInputMessage().getSearchTarget();
                if (type == null) {
                    Progress.appendVerboseLog("Invalid search request, did not contain ST header: " + getInputMessage());
                    return;
                }
                // Responses go out once for each active stream server on the interface that
                // received the search.
                Iterator it = getUpnpService().getRouter().getActiveStreamServers(getInputMessage().getLocalAddress()).iterator();
                while (it.hasNext()) {
                    sendResponses(type, (NetworkAddress) it.next());
                }
            } catch (Exception e) {
                Progress.logE("ESDReceivingSearch", e);
            }
        }
    }

    /**
     * Holds one audio entry from a renderer's sink list. format is the MIME subtype after "audio/"
     * without its parameters, so "audio/L16;rate=44100" gives "L16". sampleRate stays -1 when no
     * rate parameter was given or when it did not parse.
     */
    public static class AudioFormatInfo {
        public String format = "";
        public int sampleRate = -1;
    }

    public static class DeviceProtocolInfo {
        public ProtocolInfos protocolInfos;

        DeviceProtocolInfo(ProtocolInfos protocolInfos2) {
            this.protocolInfos = protocolInfos2;
        }

        /**
         * Reduces the raw sink list to at most one stereo entry per format name, in five passes:
         * collect the audio types, parse their parameters, keep the highest rate, drop x-
         * duplicates, then drop any remaining same-name entries. The work is redone on every call
         * and nothing is cached.
         */
        public ArrayList<AudioFormatInfo> getFormats() {
            ArrayList<String> l = new ArrayList<>();
            Iterator it = this.protocolInfos.iterator();
            while (it.hasNext()) {
                ProtocolInfo info = (ProtocolInfo) it.next();
                // Only content formats that begin with "audio/" count, and the six-character
                // prefix is cut off, so video or image entries never reach the result.
                if (info.getContentFormat().startsWith("audio/")) {
                    l.add(info.getContentFormat().substring(6));
                }
            }
            ArrayList<AudioFormatInfo> formats = new ArrayList<>();
            for (String dbg : l) {
                // The first ";" part is the format name. Later parts are checked only for rate=
                // and channels=, and any other parameter is ignored.
                String parts[] = dbg.split(";");
                AudioFormatInfo protocolInfoItem = new AudioFormatInfo();
                boolean isStereo = true;
                if (parts.length > 0) {
                    protocolInfoItem.format = parts[0];
                }
                for (int partCnt = 1; partCnt < parts.length; partCnt++) {
                    if (parts[partCnt].startsWith("rate=")) {
                        try {
                            protocolInfoItem.sampleRate = Integer.parseInt(parts[partCnt].substring(5));
                        } catch (Exception e) {
                            Progress.logE("Couldn't parse sample rate " + parts[partCnt], e);
                        }
                    } else if (parts[partCnt].startsWith("channels=")) {
                        try {
                            // An entry is kept only when its channel count is 2 or absent. A value
                            // that fails to parse is logged, and the entry is still treated as
                            // stereo.
                            if (Integer.parseInt(parts[partCnt].substring(9)) != 2)
                                isStereo = false;
                        } catch (Exception e) {
                            Progress.logE("Couldn't parse sample rate " + parts[partCnt], e);
                        }
                    }
                }
                if (isStereo) {
                    boolean addMe = true;
                    int maxSampleRateFound = -1;
                    // Same-format entries with a lower rate than the new one are removed, and i =
                    // -1 restarts the scan at index 0 after each removal. maxSampleRateFound keeps
                    // the highest rate seen, including removed entries. Example: with L16 at 44100
                    // stored and L16 at 96000 arriving, 44100 is removed and the max becomes
                    // 44100, so 96000 is added. A later L16 at 48000 removes nothing and finds a
                    // max of 96000, so it is skipped.
                    for (int i = 0; i < formats.size(); i++) {
                        AudioFormatInfo existingItem = formats.get(i);
                        if (existingItem.format.contentEquals(protocolInfoItem.format)) {
                            if (existingItem.sampleRate > maxSampleRateFound)
                                maxSampleRateFound = existingItem.sampleRate;

                            if (existingItem.sampleRate < protocolInfoItem.sampleRate) {
                                formats.remove(i);
                                i = -1;
                            }
                        }
                    }
                    // Entries without a known rate are always added
                    if (!addMe || (protocolInfoItem.sampleRate <= maxSampleRateFound && protocolInfoItem.sampleRate != -1)) {
                        addMe = false;
                    }
                    if (addMe)
                        formats.add(protocolInfoItem);
                }
            }
            // Drops an x- prefixed entry whenever the same name without the prefix is present; for
            // example, x-flac goes when flac exists. After a removal, i = -1 restarts the outer
            // scan so that the shifted list is fully rechecked.
            for (int i = 0; i < formats.size(); i++) {
                AudioFormatInfo outerItem = formats.get(i);
                if (outerItem.format.startsWith("x-")) {
                    String lookFor = outerItem.format.substring(2);
                    int j = 0;
                    while (true) {
                        if (j >= formats.size()) {
                            break;
                        } else if (formats.get(j).format.contentEquals(lookFor)) {
                            formats.remove(i);
                            i = -1;
                            break;
                        } else {
                            j++;
                        }
                    }
                }
            }
            // Entries without a rate can survive the earlier pass next to a rated entry of the
            // same name. Any name still seen twice loses its earlier occurrence and the scan
            // restarts, so [wav, flac, wav] becomes [flac, wav] and the later entry survives.
            for (int i = 0; i < formats.size(); i++) {
                String currentFormat = formats.get(i).format;
                for (int j = 0; j < formats.size(); j++) {
                    if (i != j && formats.get(j).format.contentEquals(currentFormat)) {
                        formats.remove(i);
                        i = -1;
                        break;
                    }
                }
            }
            return formats;
        }

        /**
         * Returns true when any entry left by getFormats starts with dsd, dsf, dff, x-dff or
         * x-dsf. The x- forms are checked because getFormats keeps them when no unprefixed name
         * exists. The format list is rebuilt on every call.
         */
        public boolean supportsDsd() {
            boolean bRes = false;
            Iterator it = getFormats().iterator();
            while (it.hasNext()) {
                AudioFormatInfo formatItem = (AudioFormatInfo) it.next();
                if (formatItem.format.startsWith("dsd") || formatItem.format.startsWith("dsf") || formatItem.format.startsWith("dff") || formatItem.format.startsWith("x-dff") || formatItem.format.startsWith("x-dsf")) {
                    bRes = true;
                }
            }
            return bRes;
        }
    }

    /**
     * This is a non-static inner class, so subclasses are built with an enclosing UpnpManager. It
     * wraps the given service's GetProtocolInfo action, and subclasses receive the reply as parsed
     * sink and source lists. The device is kept only so that received() can key its result.
     */
    public abstract class ProtocolInfoRequest extends ActionCallback {
        Device device;

        public abstract void received(ActionInvocation actionInvocation, ProtocolInfos protocolInfos, ProtocolInfos protocolInfos2);

        protected ProtocolInfoRequest(Service service, Device device2, ControlPoint controlPoint) {
            super(new ActionInvocation(service.getAction("GetProtocolInfo")), controlPoint);
            this.device = device2;
        }

        public Device getDevice() {
            return this.device;
        }

        public void success(ActionInvocation invocation) {
            try {
                ProtocolInfos sinkProtocolInfo = null;
                ProtocolInfos sourceProtocolInfo = null;
                // Either output may be missing, and then its list reaches received() as null.
                VariableValue sink = invocation.getOutput("Sink");
                if (sink != null) {
                    sinkProtocolInfo = new ProtocolInfos(sink.toString());
                }
                VariableValue source = invocation.getOutput("Source");
                if (source != null) {
                    sourceProtocolInfo = new ProtocolInfos(source.toString());
                }
                received(invocation, sinkProtocolInfo, sourceProtocolInfo);
            } catch (Exception ex) {
                // A parse error, or any exception thrown by received(), marks the invocation
                // failed with ACTION_FAILED and routes it into the callback's failure path instead
                // of letting it escape.
                invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Can't parse ProtocolInfo response: " + ex, ex));
                failure(invocation, null);
            }
        }
    }

    /**
     * Every registry add or remove of a local or remote device notifies the weak listeners. Remote
     * changes also ask the media service's library to refresh its UPnP devices, when both exist.
     */
    private class RegistryEventListener extends DefaultRegistryListener {
        private RegistryEventListener() {
        }

        void onDeviceAdded(Device device) {
            notifyListeners();
        }

        void onDeviceRemoved(Device device) {
            notifyListeners();
        }

        /**
         * Nothing happens when discovery starts; a device counts only once it has been added, and
         * a failed discovery is reported as a removal.
         */
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
        }

        public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, Exception ex) {
            onDeviceRemoved(device);
        }

        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            onDeviceAdded(device);
            if (UpnpManager.this.mediaService != null && UpnpManager.this.mediaService.library != null)
                UpnpManager.this.mediaService.library.refreshUpnpDevices();
        }

        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            onDeviceRemoved(device);
            if (UpnpManager.this.mediaService != null && UpnpManager.this.mediaService.library != null)
                UpnpManager.this.mediaService.library.refreshUpnpDevices();
        }

        public void localDeviceAdded(Registry registry, LocalDevice device) {
            onDeviceAdded(device);
        }

        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            onDeviceRemoved(device);
        }
    }

    private final RegistryEventListener registryListener = new RegistryEventListener();
    private final MediaPlaybackService mediaService;
    private UpnpService upnpService;
    private final String rendererUdnPrefix = "UAPP-MediaRenderer";
    private final String serverUdnPrefix = "UAPP-MediaServer";
    private final String rendererDeviceType = "MediaRenderer";
    private final String serverDeviceType = "MediaServer";
    private final String rendererDefaultName = "UAPP Renderer";
    private final String serverDefaultName = "UAPP Server";
    private final String rendererModelName = "USB Audio Player PRO renderer";
    private final String serverModelName = "UAPP Server";
    private final String rendererDescription = "USB Audio Player PRO renderer";
    private final String modelNumber = "1.0";
    /**
     * Both devices are built once in setupDevices, and either one stays null when its LocalDevice
     * construction throws a ValidationException.
     */
    private LocalDevice rendererDevice;
    private LocalDevice serverDevice;
    /**
     * True from addLocalDevices until removeLocalDevices. It keeps either method from running
     * twice in a row, and so limits the push thread to one start per publication.
     */
    private boolean started = false;

    /**
     * Weak references let a registered callback be garbage-collected without being unregistered.
     * Cleared entries stay in the list and are skipped when notifying. The list is guarded by this
     * object's monitor.
     */
    private final ArrayList<WeakReference<FinishedCallback>> listeners = new ArrayList<>();

    // File server
    private FileServer fileServer = null;
    /**
     * Both managers are created in setupDevices as LastChangeAwareServiceManager instances, which
     * the push thread depends on when it casts them and fires their LastChange events.
     */
    private ServiceManager<AvTransportService> avTransportManager;
    private ServiceManager<RenderingControlService> renderingControlManager;
    private Thread pushThread;
    private LocalService<MediaContentDirectory> m_ContentDirectoryService;
    private LocalService<RenderingControlService> m_RenderingControlService;
    /**
     * Filled asynchronously by the GetProtocolInfo callbacks and read by getProtocolInfo on other
     * threads, which is why a concurrent map is used. An entry is replaced whenever a new reply
     * with a sink list arrives.
     */
    ConcurrentHashMap<Device, DeviceProtocolInfo> protocolInfoByDevice = new ConcurrentHashMap<>();

    /**
     * Each call starts a new thread. Once a second until interrupted, it stages the current volume
     * when the volume control mode is non-zero, then fires the rendering control and AV transport
     * LastChange events so subscribed control points see the changes.
     */
    private void startPushThread() {
        this.pushThread = new Thread() {
            public void run() {
                try {
                    while (!isInterrupted()) {
                        if (UpnpManager.this.mediaService.getVolumeControlMode() != 0) {
                            // The volume percent is cast to int and stored as the Master channel
                            // volume under instance ID 0; it is only staged here and sent by
                            // fireLastChange below.
                            int currentVolume = (int) UpnpManager.this.mediaService.getVolumePercent();
                            if (!(UpnpManager.this.renderingControlManager == null || UpnpManager.this.renderingControlManager.getImplementation() == null)) {
                                ChannelVolume valuesToSend = new ChannelVolume(Channel.Master, Integer.valueOf(currentVolume));
                                LastChange lastChange = UpnpManager.this.renderingControlManager.getImplementation().getLastChange();
                                EventedValue[] eventedValueArr = new EventedValue[1];
                                eventedValueArr[0] = new RenderingControlVariable.Volume(valuesToSend);
                                lastChange.setEventedValue(0, eventedValueArr);
                            }
                        }
                        if (UpnpManager.this.m_RenderingControlService != null) {
                            // fireLastChange sends the accumulated changes as one event. The AV
                            // transport event fires only inside this check, so it also depends on
                            // the rendering control service existing.
                            LastChangeAwareServiceManager rcs = (LastChangeAwareServiceManager) UpnpManager.this.m_RenderingControlService.getManager();
                            if (rcs != null) {
                                rcs.fireLastChange();
                            }

                            LastChangeAwareServiceManager rc = (LastChangeAwareServiceManager) UpnpManager.this.avTransportManager;
                            if (rc != null) {
                                rc.fireLastChange();
                            }
                        }

                        // An interrupt during the sleep ends the loop quietly. Any other exception
                        // is logged and also ends the thread, so events stop until addLocalDevices() starts
                        // a new one.
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                } catch (Exception e2) {
                    Progress.logE("pushChangeThread", e2);
                }
            }
        };
        this.pushThread.start();
    }

    /**
     * Limits the remote service types the library retrieves descriptors for to the four used here,
     * so other services of discovered devices are not fetched.
     */
    private UpnpConfiguration createServiceConfiguration() {
        return new UpnpConfiguration() {
            public ServiceType[] getExclusiveServiceTypes() {
                return new ServiceType[]{new UDAServiceType("AVTransport"), new UDAServiceType("RenderingControl"), new UDAServiceType("ContentDirectory"), new UDAServiceType("ConnectionManager")};
            }
        };
    }

    /**
     * Decodes the shared icon drawable and re-encodes it as PNG bytes sized to the bitmap, with
     * depth 32. It returns null when decoding yields no bitmap or anything throws. Each call
     * builds a fresh Icon, one per local device.
     */
    private Icon createIcon() {
        Icon resRes = null;
        try {
            Bitmap bm = BitmapFactory.decodeResource(this.mediaService.getResources(), DrawableIds.fileServerIcon);
            if (bm != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                resRes = new Icon("image/png", bm.getWidth(), bm.getHeight(), 32, "uapp_fileserver.png", byteArray);
            }
            return resRes;
        } catch (Exception ex) {
            com.talridex.usbaudioplayershared.Logger.logError("getIcon Exception " + ex);
            return null;
        }
    }

    private void notifyListeners() {
        ArrayList<WeakReference<FinishedCallback>> snapshot;
        // The list is copied under the lock and the callbacks run outside it, so a callback can
        // add or remove listeners without causing a ConcurrentModificationException and without
        // holding this object's monitor.
        synchronized (this) {
            snapshot = new ArrayList<>(this.listeners);
        }
        Iterator<WeakReference<FinishedCallback>> iterator = snapshot.iterator();
        while (iterator.hasNext()) {
            WeakReference<FinishedCallback> wk = iterator.next();
            if (wk.get() != null) {
                wk.get().onFinished();
            }
        }
    }

    /**
     * Builds the two local devices and their services without publishing them. The Android ID
     * keeps each UDN stable across restarts on the same device. The server carries only
     * ContentDirectory, and the renderer carries RenderingControl, ConnectionManager and
     * AVTransport. Both friendly names come from shared preferences, with fixed defaults.
     */
    private void setupDevices() {
        String uuid = android.provider.Settings.Secure.getString(this.mediaService.getContentResolver(), "android_id");
        LocalService<UpnpConnectionManager> m_ConnectionManagerService = new AnnotationLocalServiceBinder().read(UpnpConnectionManager.class);
        // The library's DefaultServiceManager creates the service object lazily through
        // createServiceInstance on first use.
        m_ConnectionManagerService.setManager(new DefaultServiceManager<UpnpConnectionManager>(m_ConnectionManagerService) {
            protected UpnpConnectionManager createServiceInstance() throws Exception {
                return new UpnpConnectionManager();
            }
        });
        this.m_ContentDirectoryService = new AnnotationLocalServiceBinder().read(MediaContentDirectory.class);
        this.m_ContentDirectoryService.setManager(new DefaultServiceManager<MediaContentDirectory>(this.m_ContentDirectoryService, MediaContentDirectory.class) {
            protected MediaContentDirectory createServiceInstance() throws Exception {
                return new MediaContentDirectory(UpnpManager.this.mediaService);
            }
        });
        try {
            this.serverDevice = new LocalDevice(new DeviceIdentity(new UDN("UAPP-MediaServer-" + uuid)), new UDADeviceType("MediaServer", 1), new DeviceDetails(PreferenceManager.getDefaultSharedPreferences(this.mediaService).getString("UAPPServerServiceName", "UAPP Server"), new ManufacturerDetails("Acme Audio Labs", "https://www.acme-audio.example"), new ModelDetails("UAPP Server", "UAPP Server", "1.0")), createIcon(), this.m_ContentDirectoryService);
        } catch (ValidationException e) {
            e.printStackTrace();
        }

        // RenderingControlService
        this.m_RenderingControlService = new AnnotationLocalServiceBinder().read(RenderingControlService.class);
        // A LastChange-aware manager is needed so that the push thread can stage volume changes
        // and fire them as LastChange events.
        this.renderingControlManager = new LastChangeAwareServiceManager<RenderingControlService>(this.m_RenderingControlService, new RenderingControlLastChangeParser()) {
            protected RenderingControlService createServiceInstance() throws Exception {
                return new RenderingControlService(UpnpManager.this.mediaService);
            }
        };
        this.m_RenderingControlService.setManager(this.renderingControlManager);
        LocalService<AvTransportService> m_AVTransportService = new AnnotationLocalServiceBinder().read(AvTransportService.class);
        this.avTransportManager = new LastChangeAwareServiceManager<AvTransportService>(m_AVTransportService, new AVTransportLastChangeParser()) {
            protected AvTransportService createServiceInstance() {
                return new AvTransportService(UpnpManager.this.mediaService, new LastChange(new AVTransportLastChangeParser()));
            }

            // Actions on the AV transport wait at most 2000 ms for the service lock.
            protected int getLockTimeoutMillis() {
                return 2000;
            }
        };
        m_AVTransportService.setManager(this.avTransportManager);
        try {
            this.rendererDevice = new LocalDevice(new DeviceIdentity(new UDN("UAPP-MediaRenderer-" + uuid)), new UDADeviceType("MediaRenderer", 1), new DeviceDetails(PreferenceManager.getDefaultSharedPreferences(this.mediaService).getString("UAPPRendererServiceName", "UAPP Renderer"), new ManufacturerDetails("Acme Audio Labs"), new ModelDetails("USB Audio Player PRO renderer", "USB Audio Player PRO renderer", "1.0")), createIcon(), new LocalService[]{this.m_RenderingControlService, m_ConnectionManagerService, m_AVTransportService});
        } catch (ValidationException e2) {
            e2.printStackTrace();
        }
        // The listener is registered after the devices exist, so later registry changes, including
        // the addition of these devices, reach notifyListeners.
        this.upnpService.getRegistry().addListener(this.registryListener);
    }

    /**
     * The custom protocol factory routes incoming searches through SearchResponder, and
     * AndroidRouter gets the media service as its Android context. startup() must run before
     * setupDevices touches the registry.
     */
    private void createUpnpService() {
        this.upnpService = new UpnpServiceImpl(createServiceConfiguration()) {
            protected ProtocolFactory createProtocolFactory() {
                return new SearchProtocolFactory(this);
            }

            protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                return new AndroidRouter(getConfiguration(), protocolFactory, UpnpManager.this.mediaService);
            }
        };
        this.upnpService.startup();
    }

    /**
     * The order matters. The service must exist before setupDevices() registers the listener, and
     * the AVTransport manager must exist before the completion listener is set. The local devices
     * are not advertised until addLocalDevices().
     */
    public UpnpManager(MediaPlaybackService sn) {
        this.mediaService = sn;
        createUpnpService();
        setupDevices();
        // getImplementation() also makes the manager create the AV transport service instance, so
        // the listener is attached before any remote action arrives.
        this.avTransportManager.getImplementation().setCompletionListener();
        searchDevices();
    }

    /**
     * Matches live references by identity and removes only the first match; a listener that was
     * never added leaves the list unchanged.
     */
    public synchronized void removeListener(FinishedCallback listener) {
        Iterator<WeakReference<FinishedCallback>> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<FinishedCallback> wk = iterator.next();
            if (wk.get() != null && wk.get() == listener) {
                this.listeners.remove(wk);
                return;
            }
        }
    }

    /**
     * Clears the known remote devices first so that the renderer and server lists are rebuilt from
     * fresh replies; search() with no target asks for all devices.
     */
    public void searchDevices() {
        this.upnpService.getRegistry().removeAllRemoteDevices();
        this.upnpService.getControlPoint().search();
    }

    /**
     * Does nothing while already started. The devices are added to the registry and the push
     * thread is started before advertising, so the event sources are in place when control points
     * respond.
     */
    public void addLocalDevices() {
        if (!this.started) {
            this.upnpService.getRegistry().addDevice(this.serverDevice);
            this.upnpService.getRegistry().addDevice(this.rendererDevice);
            this.started = true;
            startPushThread();
            Progress.showMessage("UPnP service running!");
            Progress.appendVerboseLog("ADDED m_RendererDevice");
            this.upnpService.getRegistry().advertiseLocalDevices();
        }
    }

    public synchronized void addListener(FinishedCallback listener) {
        this.listeners.add(new WeakReference(listener));
    }

    /**
     * Tears down in order: stop the events, detach the completion listener, withdraw the local
     * devices, stop the router's broadcast receiver, then shut the service down on its own thread
     * so the caller does not wait for it.
     */
    public void stop() {
        if (this.pushThread != null) {
            this.pushThread.interrupt();
        }
        if (this.avTransportManager != null) {
            this.avTransportManager.getImplementation().clearCompletionListener();
        }
        removeLocalDevices();
        // The cast holds because createRouter always returns an AndroidRouter.
        if (this.upnpService != null) {
            ((AndroidRouter) this.upnpService.getRouter()).unregisterBroadcastReceiver();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        UpnpManager.this.upnpService.shutdown();
                    } catch (Exception e) {
                        com.talridex.usbaudioplayershared.Logger.logError("Exception " + e);
                    }
                }
            }).start();
        }
    }

    /**
     * Creates the file server once. On an IOException the field stays null, so a later call tries
     * again.
     */
    public void startFileServer() {
        if (this.fileServer == null) {
            try {
                this.fileServer = new FileServer(this.mediaService);
            } catch (IOException e) {
                Progress.logE("ContentDirectoryService", e);
            }
        }
    }

    /**
     * Counts as running only when the file server has been created and reports a positive port.
     */
    public boolean isFileServerRunning() {
        return this.fileServer != null && this.fileServer.getPort() > 0;
    }

    /**
     * Returns -1, after logging an error, when no file server has been created.
     */
    public int getPort() {
        if (this.fileServer != null) {
            return this.fileServer.getPort();
        }
        Progress.appendErrorLog("getFileServerPortNr called when file server is not running!");
        return -1;
    }

    /**
     * Also interrupts the push thread. After removing the two devices, it clears every remaining
     * local device from the registry.
     */
    public void removeLocalDevices() {
        if (this.started) {
            if (this.pushThread != null) {
                this.pushThread.interrupt();
            }
            this.upnpService.getRegistry().removeDevice(this.serverDevice);
            this.upnpService.getRegistry().removeDevice(this.rendererDevice);
            this.started = false;
            this.upnpService.getRegistry().removeAllLocalDevices();
            Progress.appendVerboseLog("REMOVED m_RendererDevice");
        }
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Returns an empty list until the renderer's GetProtocolInfo reply has been stored, for
     * example right after getRemoteRenderers first finds it, or when it has no ConnectionManager
     * service.
     */
    public ArrayList<AudioFormatInfo> getFormats(Device renderer) {
        DeviceProtocolInfo protocolInfo = getProtocolInfo(renderer);
        return protocolInfo != null ? protocolInfo.getFormats() : new ArrayList<>();
    }

    public DeviceProtocolInfo getProtocolInfo(Device renderer) {
        if (this.protocolInfoByDevice.containsKey(renderer)) {
            return this.protocolInfoByDevice.get(renderer);
        }
        return null;
    }

    /**
     * Returns the first service of a fully hydrated registry device whose UDN identifier and bare
     * type name both match, such as "AVTransport" without namespace or version. Returns null when
     * nothing matches.
     */
    public Service findService(String udn, String serviceType) {
        for (Device device : this.upnpService.getRegistry().getDevices()) {
            if (device.isFullyHydrated() && device.getServices() != null && device.getIdentity().getUdn().getIdentifierString().contentEquals(udn)) {
                for (Service service : device.getServices()) {
                    if (service.getServiceType().getType().equals(serviceType)) {
                        return service;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A device counts as a renderer when it offers both AVTransport and RenderingControl. Every
     * call sends a new GetProtocolInfo request to each such device that has a ConnectionManager,
     * so the device is returned at once, but its formats appear in protocolInfoByDevice only when
     * the reply arrives.
     */
    public ArrayList<Device> getRemoteRenderers() {
        Collection<RemoteDevice> renderers = this.upnpService.getRegistry().getRemoteDevices();
        ArrayList<Device> resRenderers = new ArrayList<>();
        for (Device device : renderers) {
            if (device.isFullyHydrated() && !(device instanceof LocalDevice)) {
                Service[] services = device.getServices();
                boolean foundAVTransport = false;
                boolean foundRender = false;
                Service connectionManagerService = null;
                int length = services != null ? services.length : 0;
                int i = 0;
                while (i < length) {
                    Service service = services[i];
                    if (service.getServiceType().getType().equals("AVTransport")) {
                        foundAVTransport = true;
                    } else if (service.getServiceType().getType().equals("RenderingControl")) {
                        foundRender = true;
                    } else if (service.getServiceType().getType().equals("ConnectionManager")) {
                        connectionManagerService = service;
                    }
                    i++;
                }
                // A root device with no services cannot match the test itself, so its embedded
                // devices are checked instead and any renderers among them are added.
                if (device.getServices() == null || device.getServices().length == 0) {
                    com.talridex.usbaudioplayershared.Progress.appendVerboseLog("No services, check embedded devices");
                    Device[] embeddedDevices = device.findEmbeddedDevices();
                    if (embeddedDevices != null) {
                        ArrayList<Device> foundSubDevices = getRenderersFromSubDevices(embeddedDevices);
                        if (foundSubDevices.size() > 0) {
                            resRenderers.addAll(foundSubDevices);
                        }
                    }
                }
                if (foundAVTransport && foundRender) {
                    if (connectionManagerService != null) {
                        this.upnpService.getControlPoint().execute(new RemoteProtocolInfoCallback(this, connectionManagerService, device, null));
                    }
                    resRenderers.add(device);
                }
            }
        }
        return resRenderers;
    }

    /**
     * Applies the same renderer test to embedded devices and uses SubDeviceProtocolInfoCallback
     * for the format request. Any exception stops the scan and is logged, but the renderers
     * collected before it are still returned.
     */
    public ArrayList<Device> getRenderersFromSubDevices(Device[] subDevices) {
        ArrayList<Device> resRenderers = new ArrayList<>();
        try {
            for (Device subDevice : subDevices) {
                if (subDevice.isFullyHydrated() && !(subDevice instanceof LocalDevice)) {
                    Service connectionService = null;
                    boolean foundAVTransport = false;
                    boolean foundRender = false;
                    for (Service service : subDevice.getServices()) {
                        if (service.getServiceType().getType().equals("AVTransport")) {
                            foundAVTransport = true;
                        } else if (service.getServiceType().getType().equals("RenderingControl")) {
                            foundRender = true;
                        } else if (service.getServiceType().getType().equals("ConnectionManager")) {
                            connectionService = service;
                        }
                    }
                    if (foundAVTransport && foundRender) {
                        if (connectionService != null) {
                            this.upnpService.getControlPoint().execute(new SubDeviceProtocolInfoCallback(this, connectionService, subDevice, null));
                        }
                        resRenderers.add(subDevice);
                    }
                }
            }
        } catch (Exception ex) {
            Progress.logE("getUPnPRenderersFromSubDevices", ex);
        }
        return resRenderers;
    }

    public UpnpService getUpnpService() {
        return this.upnpService;
    }

    /**
     * Any fully hydrated remote device with a ContentDirectory service counts as a server, and
     * break keeps a device from being added twice. Unlike getRemoteRenderers, this method does not
     * search embedded devices.
     */
    public ArrayList<Device> getMediaServers() {
        Collection<RemoteDevice> servers = this.upnpService.getRegistry().getRemoteDevices();
        ArrayList<Device> resServers = new ArrayList<>();
        for (Device device : servers) {
            if (device.isFullyHydrated() && !(device instanceof LocalDevice) && device.getServices() != null) {
                for (Service service : device.getServices()) {
                    if (service.getServiceType().getType().equals("ContentDirectory")) {
                        resServers.add(device);
                        break;
                    }
                }
            }
        }
        return resServers;
    }
}
