package com.garmin.connectiq.common.communication.channels.runnoevil;

import com.garmin.connectiq.common.communication.channels.shell.IShellChannelListener;

import java.util.UUID;

/**
 * Interface for listeners of the Run no Evil Channel Manager.
 */
public interface IRunNoEvilChannelListener extends IShellChannelListener {
	/**
	 * Called when a message is recieved from a RunNoEvil subchannel.
	 * 
	 * @param appId
	 * @param message
	 */
	void messageReceived(UUID appId, String message);
	
	/**
	 * Called when a message is recieved from a RunNoEvil subchannel.
	 * 
	 * @param message
	 */
	@Override
	@Deprecated
	public void messageReceived(String message);
}
