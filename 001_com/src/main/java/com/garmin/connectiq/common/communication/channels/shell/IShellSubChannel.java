package com.garmin.connectiq.common.communication.channels.shell;

/**
 * Interface that a ShellChannel implementation must implement.
 */
public interface IShellSubChannel {
	/**
	 * @return a ShellChannel which the implementation tunes-in to.
	 */
	public ShellChannelManager.ShellChannel getShellChannel();
}
