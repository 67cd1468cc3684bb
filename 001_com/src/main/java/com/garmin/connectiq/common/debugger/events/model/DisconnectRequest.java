package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * A {@link ConnectIQModel} event that requests that the device disconnect from {@link ConnectIQDebugger}
 */
public class DisconnectRequest extends AbstractEvent implements IModelRequest {

	/**
	 * Create a new Disconnect event.
	 */
	public DisconnectRequest() {
	}

}
