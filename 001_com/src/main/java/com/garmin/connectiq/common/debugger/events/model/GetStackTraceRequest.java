package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * A {@link ConnectIQModel} event that requests a stack trace from {@link ConnectIQDebugger} 
 */
public class GetStackTraceRequest extends AbstractEvent implements IModelRequest {

	/**
	 * Create a new GetStackTraceRequest.
	 */
	public GetStackTraceRequest() {
	}
}
