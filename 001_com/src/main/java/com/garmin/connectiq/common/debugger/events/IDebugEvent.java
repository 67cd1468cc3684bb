package com.garmin.connectiq.common.debugger.events;

/**
 * Defines a debug event.
 *
 * This class has been created to aggregate all events coming from the debugger or the debug server.
 *
 * It can be extended by subclasses to define more specific events
 */
public interface IDebugEvent {

}
