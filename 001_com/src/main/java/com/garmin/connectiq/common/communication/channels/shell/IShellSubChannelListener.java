package com.garmin.connectiq.common.communication.channels.shell;

/**
 * Interface used by ShellSubChannels to communicate up to the parent
 * channel.
 */
public interface IShellSubChannelListener {
	/**
	 * 
	 * @param subChannel
	 * @param message
	 */
	public void messageReceivedFromSubChannel(IShellSubChannel subChannel, String message);
}
