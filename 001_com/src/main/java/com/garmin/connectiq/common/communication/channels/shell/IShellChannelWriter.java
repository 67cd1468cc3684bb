package com.garmin.connectiq.common.communication.channels.shell;

/**
 * Interface for all classes that write to the shell process and must
 * also be tuned to the shell process, waiting for messages from listeners.
 */
public interface IShellChannelWriter {
	/**
	 * ShellChannelManager.tune and detune pass themselves here as the parent that writes to the
	 * process.
	 */
	public void addShellSubChannelListener(IShellSubChannelListener listener);
	public void removeShellSubChannelListener(IShellSubChannelListener listener);
	public void sendMessageToShellChannel(String message);
}
