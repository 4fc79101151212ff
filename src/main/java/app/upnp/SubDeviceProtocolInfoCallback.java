/*
 * Stores the sink protocol list that an embedded renderer returns from its GetProtocolInfo action
 * in the manager's protocolInfoByDevice map, keyed by that sub-device, so format queries can read
 * it later. getRenderersFromSubDevices creates one of these for each matching sub-device that has
 * a ConnectionManager service.
 */
package app.upnp;

import com.talridex.usbaudioplayershared.Progress;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.support.model.ProtocolInfos;

class SubDeviceProtocolInfoCallback extends UpnpManager.ProtocolInfoRequest {
    final UpnpManager upnpManager;

    SubDeviceProtocolInfoCallback(UpnpManager upnpManager, Service mms, Device device, ControlPoint controlPoint2) {
        // The parent request is an inner class of UpnpManager, so it has to be built with an
        // enclosing manager instance.
        upnpManager.super(mms, device, controlPoint2);
        this.upnpManager = upnpManager;
    }

    public void received(ActionInvocation actionInvocation, ProtocolInfos sinkProtocolInfos, ProtocolInfos sourceProtocolInfos) {
        // A reply without a Sink value leaves any earlier entry in place, and a failure only goes
        // to the verbose log.
        if (sinkProtocolInfos != null) {
            upnpManager.protocolInfoByDevice.put(getDevice(), new UpnpManager.DeviceProtocolInfo(sinkProtocolInfos));
        }
    }

    public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
        Progress.appendVerboseLog("Failure getting protocol info! " + msg);
    }
}
