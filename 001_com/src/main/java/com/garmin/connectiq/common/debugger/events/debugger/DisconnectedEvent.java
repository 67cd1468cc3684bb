package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * The debugger device has been disconnected.
 */
public class DisconnectedEvent extends AbstractEvent implements IDebuggerEvent {
}
