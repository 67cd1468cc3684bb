package com.garmin.monkeybrains.monkeydodo;

/**
 * PauseController is an interface that defines the command input channel.
 */
public interface PauseController {
	/**
	 * Determines if the user has requested a pause in the currently executing program.
	 * 
	 * @return True if a pause is requested, false otherwise
	 * @throws MonkeyDoDoHelper.MonkeyDoDoException if an error occurs
	 */
	public boolean isPauseRequested() throws MonkeyDoDoHelper.MonkeyDoDoException;
}
