/*
 * Unchecked exception with no message, thrown to abort processing.
 */
package com.garmin.monkeybrains.speaknoevil;

public class SpeakNoEvilException extends RuntimeException {
	private static final long serialVersionUID = -882860023588361150L;

}
