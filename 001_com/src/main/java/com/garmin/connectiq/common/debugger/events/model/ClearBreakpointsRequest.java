package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * A {@link ConnectIQModel} event that allows {@link ConnectIQDebugger} breakpoints to be cleared.
 */
public class ClearBreakpointsRequest extends AbstractEvent implements IModelRequest {

	/**
	 * Create a new ClearBreakpointsRequest.
	 */
	public ClearBreakpointsRequest() {
	}
}
