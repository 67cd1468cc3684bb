package com.garmin.connectiq.common.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.IDebugProtocolListener;

/*******************************************************************************
 * All debugger classes will implement this interface, which extends
 * IDebugProtocolListener. IDebugger and IDebuggerContext make up what I will
 * refer to as a "Debugger Object".
 * 
 */
public interface IDebugger extends IDebugProtocolListener
{	
	/**
	 * Returns the IDebuggerContext that forms the other half of this Debugger Object.
	 */
	public IDebuggerContext getContext();
}
