package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * The debugger has been started.
 */
public class DebuggerStartedEvent extends AbstractEvent implements IDebuggerEvent {
}
