package com.garmin.connectiq.common.debugger;

public class DebugUtils
{
	/**
	 * Public and mutable, and false by default. While it is false, neither method writes anything.
	 */
	public static boolean PRINT_DEBUG_INFO = false;

	/**
	 * Utility method for printing debug info messages.
	 *
	 * @param message
	 */
	public static void logDebugMessage(final String message)
	{
		if (PRINT_DEBUG_INFO)
		{
			System.out.println(message);
		}
	}

	/**
	 * Utility method for logging exceptions.
	 *
	 * @param ex
	 */
	public static void logException(Exception ex)
	{
		if (PRINT_DEBUG_INFO)
		{
			ex.printStackTrace(System.err);
		}
	}
}
