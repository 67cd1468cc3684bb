package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * A {@link ConnectIQModel} event that requests that the device kill the current executing monkey app from {@link ConnectIQDebugger} 
 */
public class KillRequest extends AbstractEvent implements IModelRequest {

	/**
	 * Create a new KillRequest.
	 */
	public KillRequest() {
	}

}
