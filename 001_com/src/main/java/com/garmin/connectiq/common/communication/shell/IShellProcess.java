package com.garmin.connectiq.common.communication.shell;

/**
 * 
 * An interface for a class used to communicate with a
 * {@link Process} over STDIN/STDOUT.
 *
 */
public interface IShellProcess {

	/**
	 * 
	 * The current status of the Shell Process. By default, this
	 * will be {@link #NOT_STARTED} when the IShellProcess is created
	 * an before the underlying process is started.
	 */
	public enum Status {
		/**
		 * Default startup state before the underlying process 
		 * is started.
		 */
		NOT_STARTED,
		/**
		 * State after the underlying process is started.
		 */
		RUNNING,
		/**
		 * End state of the underlying process when it is stopped
		 * or when it exits.
		 */
		DEAD
	}

	/**
	 * 
	 * @param listener An {@link IShellProcessListener} to attach
	 * to the underlying Shell Process.
	 */
	public void addShellProcessListener(IShellProcessListener listener);

	/**
	 * 
	 * @param listener The {@link IShellProcessListener} to remove.
	 * @return True if the listener was removed, false otherwise.
	 */
	public boolean removeShellProcessListener(IShellProcessListener listener);

	/**
	 * Sends a message to be written to the Shell Process' STDIN.
	 * @param message The message to send to STDIN.
	 */
	public void sendMessage(String message);

	/**
	 * 
	 * @return The current status of the Shell Process.
	 * @see Status
	 */
	public Status getStatus();

}
