package com.garmin.connectiq.common.debugger.events.model;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * A {@link ConnectIQModel} event that requests that the device step one instruction in the
 * currently running monkey app from {@link ConnectIQDebugger} 
 */
public class StepInstructionRequest extends AbstractEvent implements IModelRequest {

	/**
	 * Create a new Step event.
	 */
	public StepInstructionRequest() {
	}

}
