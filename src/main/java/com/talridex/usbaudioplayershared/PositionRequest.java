/*
 * Turns a GetPositionInfo action into the simpler PositionInfoCallback. A parsed reply is passed
 * through unchanged. Any failure, including an output value that was null, reaches the callback as
 * null.
 */
package com.talridex.usbaudioplayershared;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.model.PositionInfo;

class PositionRequest extends UPnPControlPoint.GetPositionInfoCallback
{
	final UPnPControlPoint.PositionInfoCallback positionCallback;
	final UPnPControlPoint owner;
	
	PositionRequest(UPnPControlPoint owner, Service avTransportService, UPnPControlPoint.PositionInfoCallback callback)
	{
		// GetPositionInfoCallback is an inner class, so its superclass constructor must be bound
		// to an enclosing UPnPControlPoint instance.
		owner.super(avTransportService);
		positionCallback = callback;		
		this.owner = owner;
	}
	
	@Override
	public void failure(ActionInvocation arg0, UpnpResponse arg1, String s)
	{
		 Progress.appendVerboseLog("Fail to get position info ! " + s);
		 positionCallback.onPositionInfo(null);
	}
	
	@Override
	public void received(ActionInvocation actionInvocation, PositionInfo i_positionInfo) 
	{
		positionCallback.onPositionInfo(i_positionInfo);
	}
}
