package com.garmin.connectiq.common.communication.channels.utils;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the "[...]" blocks that lead the text lines of the shell's sub-channels, for example
 * "[0123456789abcdef0123456789abcdef][1]body" (an app id, then a channel number).
 */
public class MessageUtilities {

	private static final Pattern CHANNEL_BLOCK = Pattern.compile("^\\[([0-9]+)\\]");
	private static final Pattern UUID_BLOCK = Pattern.compile("^\\[([0-9a-fA-F]{32}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})\\]");

	/**
	 * Gets the channel number of the block that leads the message, e.g. 1 for "[1]text".
	 *
	 * @return the channel number, or -1 if the message does not start with one
	 */
	public static int getChannelFromMessage(String message) {
		Matcher matcher = CHANNEL_BLOCK.matcher(message);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
	}

	/**
	 * Gets the app id of the block that leads the message.
	 *
	 * @return the id, or null if the message does not start with one
	 */
	public static UUID getUuidFromMessage(String message) {
		Matcher matcher = UUID_BLOCK.matcher(message);
		return matcher.find() ? createUuidFromString(matcher.group(1)) : null;
	}

	/**
	 * Creates an id from its 32 hex digits, with or without hyphens.
	 */
	public static UUID createUuidFromString(String uuid) {
		if (!uuid.contains("-")) {
			uuid = uuid.replaceFirst("([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]+)",
					"$1-$2-$3-$4-$5");
		}
		return UUID.fromString(uuid);
	}
}
