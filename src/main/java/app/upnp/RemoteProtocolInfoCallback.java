package app.upnp;

import com.talridex.usbaudioplayershared.Progress;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.ProtocolInfos;

class RemoteProtocolInfoCallback extends UpnpManager.ProtocolInfoRequest {
    final UpnpManager upnpManager;

    RemoteProtocolInfoCallback(UpnpManager upnpManager, Service mms, Device device, ControlPoint controlPoint2) {
        // ProtocolInfoRequest is an inner class of UpnpManager, so the enclosing instance has to
        // be supplied explicitly.
        upnpManager.super(mms, device, controlPoint2);
        this.upnpManager = upnpManager;
    }

    /**
     * Only the Sink list, which holds the formats the device accepts, is stored, and it replaces
     * any earlier entry. A missing Sink leaves the entry as it was.
     */
    public void received(ActionInvocation actionInvocation, ProtocolInfos sinkProtocolInfos, ProtocolInfos sourceProtocolInfos) {
        if (sinkProtocolInfos != null) {
            upnpManager.protocolInfoByDevice.put(getDevice(), new UpnpManager.DeviceProtocolInfo(sinkProtocolInfos));
        }
    }

    /**
     * Failures are only logged, so any previously stored info is kept.
     */
    public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
        Progress.appendVerboseLog("Failure getting protocol info! " + msg);
    }
}
