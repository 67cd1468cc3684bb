package com.garmin.connectiq.common.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.commands.Command;
import com.garmin.connectiq.common.debug.DebugXml;

/*******************************************************************************
 * This interface represents the context in which the corresponding debugger
 * implementing IDebugger is running, usually something that owns an instance of
 * 1 or more debuggers. IDebugger and IDebuggerContext make up what I will refer
 * to as a "Debugger Object".
 * 
 */
public interface IDebuggerContext 
{
	/**
	 * Queue up a command to send asynchronously.
	 * 
	 * @param command The command to send.
	 */
	public void queueCommand(Command command);
	
	/**
	 * BreakpointTable reads its PC-to-line-number table here to turn a file and line into a pc.
	 * That lookup can throw IOException.
	 */
	public DebugXml getDebugXml();
}
