package com.garmin.connectiq.common.communication.channels.runnoevil;

import java.util.UUID;

/**
 * Interface for Run No Evil sub channels to communicate up to the
 * RunNoEvilChannelManager.
 */
public interface IRunNoEvilSubChannelListener {
	/**
	 * Called from a Run No Evil sub channel to communicate a message back to
	 * the RunNoEvilChannelManager, which will in turn forward it to the
	 * shell channel.
	 * 
	 * @param subChannel
	 * @param appId
	 * @param message
	 */
	void messageReceivedFromSubChannel(IRunNoEvilSubChannel subChannel, UUID appId, String message);
}
