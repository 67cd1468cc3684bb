package com.garmin.connectiq.common.debugger.events.debugger;

/**
 * This class must be used to intercept the debugger-related events
 */
public interface IDebuggerEvent {
}
