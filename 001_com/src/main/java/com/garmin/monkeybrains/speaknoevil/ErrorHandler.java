/*
 * Collects reported errors without duplicates and tracks whether any of them counts as fatal,
 * using a per-name severity map seeded from each code's default. Severity changes and
 * setWarningsAreErrors must come before reporting, because the fatal flag is decided only when an
 * error is reported. raiseIfErrorReported then turns that flag into a SpeakNoEvilException.
 */
package com.garmin.monkeybrains.speaknoevil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorHandler {

	private final List<Error> mErrors;
	/**
	 * Keyed by Error.Code name strings such as "bad-url", not by the enum constants.
	 */
	private final Map<String, Error.Severity> mSeverity;
	private boolean mWarningsAreErrors;
	private boolean mWarningsAreDisabled;

	private boolean mErrorHasBeenSeen;

	public ErrorHandler() {
		mErrors = new ArrayList<Error>();
		mSeverity = new HashMap<String, Error.Severity>();
		mWarningsAreErrors = false;
		mWarningsAreDisabled = false;
		mErrorHasBeenSeen = false;

		for (Error.Code ec : Error.Code.values()) {
			mSeverity.put(ec.getName(), ec.getSeverity());
		}
	}

	public void setDisableAllWarnings() {
		mWarningsAreDisabled = true;
	}

	public boolean getDisableAllWarnings() { return mWarningsAreDisabled; }

	public void setWarningsAreErrors() { mWarningsAreErrors = true; }

	public boolean getWarningsAreErrors() { return mWarningsAreErrors; }

	public Error.Severity getSeverity(String aErrorName) {
		return mSeverity.get(aErrorName);
	}

	/**
	 * Only codes whose default severity is not ERROR can be changed. An unknown name, or a
	 * default-ERROR name such as "error-internal-problem", returns false and leaves the map
	 * unchanged.
	 */
	public boolean setSeverity(String aErrorName, Error.Severity aSeverity) {
		for (Error.Code ec : Error.Code.values()) {
			if (ec.getSeverity() == Error.Severity.ERROR) {
				continue;
			}
			String errorName = ec.getName();
			if (aErrorName.equals(errorName)) {
				mSeverity.put(aErrorName, aSeverity);
				return true;
			}
		}
		return false;
	}

	public void enableWarningsIgnoredByDefault() {
		for (Error.Code ec : Error.Code.values()) {
			if (ec.getSeverity() == Error.Severity.IGNORE) {
				setSeverity(ec.getName(), Error.Severity.WARNING);
			}
		}
	}

	public void raiseIfErrorReported() {
		if (mErrorHasBeenSeen == true) {
			throw new SpeakNoEvilException();
		}
	}

	/**
	 * Duplicates are found with Error.equals, so a repeat with the same code, file, line, message
	 * and details is dropped. A code mapped to IGNORE never sets the flag.
	 */
	public void reportError(Error aError) {
		if (!mErrors.contains(aError)) {
			mErrors.add(aError);
			Error.Severity severity = mSeverity.get(aError.getName());
			if (severity == Error.Severity.ERROR) {
				mErrorHasBeenSeen = true;
			} else if (mWarningsAreErrors && (severity == Error.Severity.WARNING)) {
				mErrorHasBeenSeen = true;
			}
		}
	}

	public void reportError(Error.Code aErrorCode, Object... aArgs) {
		reportError(new Error(aErrorCode, null, -1, aErrorCode.getFormat(), aArgs));
	}

	public void reportError(File aFile, Error.Code aErrorCode, Object... aArgs) {
		reportError(new Error(aErrorCode, aFile, -1, aErrorCode.getFormat(), aArgs));
	}

	public void reportError(File aFile, int aLine, Error.Code aErrorCode, Object... aArgs) {
		reportError(new Error(aErrorCode, aFile, aLine, aErrorCode.getFormat(), aArgs));
	}

	/**
	 * Sorts the stored list in place by file and then line, and returns that same list, not a
	 * copy.
	 */
	public List<Error> getErrors() {
		Collections.sort(mErrors);
		return mErrors;
	}
}
