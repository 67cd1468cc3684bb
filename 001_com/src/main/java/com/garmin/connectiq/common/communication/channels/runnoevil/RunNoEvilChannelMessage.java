/*
 * Splits a Run No Evil payload into an app id, a sub-channel and its text, and joins them back
 * together. The manager parses each incoming shell payload with the one-string constructor and
 * builds outgoing ones with the three-argument constructor and toString.
 */
package com.garmin.connectiq.common.communication.channels.runnoevil;

import com.garmin.connectiq.common.communication.channels.runnoevil.RunNoEvilChannelManager.RunNoEvilChannel;
import com.garmin.connectiq.common.communication.channels.utils.MessageUtilities;

import java.util.UUID;

class RunNoEvilChannelMessage {
	private final UUID mAppId;
	private final RunNoEvilChannel mChannel;
	private final String mMessage;
	
	public RunNoEvilChannelMessage(String rawMessage) {
		UUID appId = MessageUtilities.getUuidFromMessage(rawMessage);
		RunNoEvilChannel channel = RunNoEvilChannel.DEFAULT;
		String subMessage = rawMessage;
		
		// Without an app id nothing is stripped: the channel stays DEFAULT and the whole raw text
		// becomes the message. Otherwise each substring drops everything up to and including the
		// next closing bracket.
		if (appId != null) {
			subMessage = rawMessage.substring(rawMessage.indexOf("]") + 1);
			channel = RunNoEvilChannel.getFromInt(
					MessageUtilities.getChannelFromMessage(subMessage));
			subMessage = subMessage.substring(subMessage.indexOf("]") + 1);
		}
		
		mAppId = appId;
		mChannel = channel;
		mMessage = subMessage;
	}
	
	public RunNoEvilChannelMessage(UUID appId, RunNoEvilChannel channel, String message) {
		mAppId = appId;
		mChannel = channel;
		mMessage = message;
	}
	
	@Override
	public String toString() {
		// Hyphens are removed, so DEFAULT with text hi gives an opening bracket, the id's 32 hex
		// digits, then ][0]hi.
		return "[" + mAppId.toString().replaceAll("-", "")
				+ "][" + mChannel.channelValue()
				+ "]" + mMessage;
	}
	
	public UUID getAppId() {
		return mAppId;
	}
	
	public RunNoEvilChannel getChannel() {
		return mChannel;
	}
	
	public String getMessage() {
		return mMessage;
	}
}
