package com.garmin.monkeybrains;

/**
 * Exception thrown if the monkeybrains compiler has been instantiated with incorrect or no parameters
 */
public class ParameterException extends IllegalArgumentException {
	/**
	 * Keep this value fixed so serialized instances stay compatible. Being an
	 * IllegalArgumentException, it is unchecked.
	 */
	private static final long serialVersionUID = -4912856182975632852L;

	/**
	 * Constructor
	 *
	 * @param message String message containing problem details.
	 */
	public ParameterException(String message) {
		super(message);
	}

}
