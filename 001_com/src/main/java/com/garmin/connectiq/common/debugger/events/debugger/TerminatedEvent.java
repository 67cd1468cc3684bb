package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * The debugging session has been terminated.
 */
public class TerminatedEvent extends AbstractEvent implements IDebuggerEvent {
}
