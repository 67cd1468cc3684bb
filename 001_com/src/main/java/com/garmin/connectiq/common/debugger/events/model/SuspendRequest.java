package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * A {@link ConnectIQModel} event that requests that the device suspend execution of the
 * currently running monkey app from {@link ConnectIQDebugger} 
 */
public class SuspendRequest extends AbstractEvent implements IModelRequest {

	/**
	 * Create a new SuspendRequest.
	 */
	public SuspendRequest() {
	}

}
