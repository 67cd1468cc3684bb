package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * The debugging session has been resumed.
 */
public class ResumedEvent extends AbstractEvent implements IDebuggerEvent {
}
