package com.garmin.monkeybrains;

/**
 * Exit codes of the compiler
 */
public enum MonkeybrainsExitCode {
	/** Success */
	SUCCESS(0),
	/** Compiler error (generic failure) */
	ERROR_GENERAL(100),
	/** Compiler error due to problem in command line arguments */
	ERROR_BAD_PARAMETERS(101),
	/** Compiler error due to problem processing the manifest file */
	ERROR_BAD_MANIFEST_FILE(102),
	/** Compiler error due to problem finding the specified device name */
	ERROR_DEVICE_NOT_FOUND(103),
	/** Compiler error due to problem processing the jungle file */
	ERROR_BAD_JUNGLE_FILE(104),
	/** Compiler error in type checker */
	ERROR_TYPE_CHECKER(105),
    /** Compiler error in debug logger*/
    ERROR_DEBUG_LOGGING(106);

	/** Whether the integer matches one of the exit codes */
	public static boolean isValid(int code) {
		// Linear scan, where values() returns a fresh array on each call. Only the listed codes
		// match, so gaps are invalid: isValid(0) and isValid(104) are true, while isValid(1) and
		// isValid(107) are false.
		for (MonkeybrainsExitCode exitCode : MonkeybrainsExitCode.values()) {
			if (exitCode.code() == code) {
				return true;
			}
		}
		return false;
	}

	/** The integer exit code */
	private int mCode;

	/** Initialize the integer code for the exit code enum */
	private MonkeybrainsExitCode(int code) {
		mCode = code;
	}

	/** Get the integer exit code */
	public int code() {
		return mCode;
	}
}
