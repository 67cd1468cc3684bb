package com.garmin.connectiq.common.debugger.dispatcher;

import com.garmin.connectiq.common.debugger.events.IDebugEvent;

/*******************************************************************************
 * Interface which defines event processing methods.
 * 
 */
public interface IEventProcessor
{
	/**
	 * This is the method that gets called when an event should be processed.
	 * @param evt The {@link IDebugEvent} object which describes the event
	 * that is to be processed.
	 */
	public void handleEvent(IDebugEvent evt);
}
