/*
 * Splits a shell line into a leading bracketed channel number and the rest, and rebuilds that form
 * for outgoing messages. ShellChannelManager parses each process message with the one-string
 * constructor.
 */
package com.garmin.connectiq.common.communication.channels.shell;

import com.garmin.connectiq.common.communication.channels.shell.ShellChannelManager.ShellChannel;

class ShellChannelMessage {
	private final ShellChannel mChannel;
	private final String mMessage;
	
	public ShellChannelMessage(String rawMessage) {
		ShellChannel channel = ShellChannel.DEFAULT;
		String subMessage = rawMessage;
		
		// The prefix is read as hex and at least one character must follow it. So [4]x gives
		// RUN_NO_EVIL with text x, and [1f]x gives DEFAULT with text x. A bare [4] keeps DEFAULT
		// and the whole raw text.
		if (rawMessage.matches("^\\[[0-9a-fA-F]+\\].+")) {
			int indexOfClosingSquareBracket = rawMessage.indexOf("]");
			channel = ShellChannel.getFromInt(
					Integer.parseInt(
							rawMessage.substring(1, indexOfClosingSquareBracket), 16));
			subMessage = rawMessage.substring(indexOfClosingSquareBracket + 1);
		}
		
		mChannel = channel;
		mMessage = subMessage;
	}
	
	public ShellChannelMessage(ShellChannel channel, String message) {
		mChannel = channel;
		mMessage = message;
	}
	
	@Override
	public String toString() {
		// The channel is written in decimal while parsing reads hex, and the two agree for the
		// defined values 0 to 4.
		return "[" + mChannel.channelValue() + "]" + mMessage;
	}
	
	public ShellChannel getChannel() {
		return mChannel;
	}
	
	public String getMessage() {
		return mMessage;
	}
}
