package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * A {@link ConnectIQModel} event that requests that the device continue execution of the
 * currently running monkey app from {@link ConnectIQDebugger} 
 */
public class ResumeRequest extends AbstractEvent implements IModelRequest {

	/**
	 * Create a new ResumeRequest.
	 */
	public ResumeRequest() {
	}

}
