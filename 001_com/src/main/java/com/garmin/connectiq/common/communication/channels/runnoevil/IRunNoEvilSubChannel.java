package com.garmin.connectiq.common.communication.channels.runnoevil;

/**
 * Interface that defines a RunNoEvil sub-channel.
 */
public interface IRunNoEvilSubChannel {
	/**
	 * @return the RunNoEvilSubChannel
	 */
	public RunNoEvilChannelManager.RunNoEvilChannel getRunNoEvilChannel();
}
