package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * The debugger device has been attached.
 */
public class AttachedEvent extends AbstractEvent implements IDebuggerEvent {
}
