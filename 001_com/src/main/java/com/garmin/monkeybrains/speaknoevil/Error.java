/*
 * Models one diagnostic. A Code fixes its external name, message format and default severity, and
 * an Error pairs a code with a file, a line and the message formatted from that code's format and
 * arguments. Detail lines can be appended after construction. Equality covers every field, while
 * ordering uses only file and line, so sorting groups diagnostics by location.
 */
package com.garmin.monkeybrains.speaknoevil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Error implements Comparable<Error> {

	public enum Severity {
		IGNORE, WARNING, ERROR
	}

	/**
	 * Each constant's format is filled by String.format with the caller's arguments, so callers
	 * must supply one argument per %s slot; UNKNOWN_SYMBOL, for example, takes the symbol and then
	 * the module. ErrorHandler keys its severity map by the name string, not by the constant.
	 */
	public enum Code {
		DUPLICATE_COMMAND("duplicate-command", "'%s' command occurs more than once", Severity.WARNING),
		MALFORMED_URL("bad-url", "Malformed URL '%s'", Severity.WARNING),
		MULTIPLE_BODIES("bad-body", "multiple body comment blocks", Severity.WARNING),
		UNABLE_TO_PARSE_LINE("bad-line", "Unable to parse line '%s'", Severity.WARNING),
		UNABLE_TO_PARSE_TAG("bad-command", "Unknown documentation command '%s'", Severity.WARNING), // e.g. @asdf
		UNKNOWN_FUNCTION_PARAMETER("bad-parameter", "Parameter '%s' is not declared for function '%s'", Severity.WARNING),
		UNKNOWN_MODULE("bad-module", "Unknown module '%s'", Severity.WARNING),
		UNKNOWN_SYMBOL("bad-symbol", "Unknown symbol '%s' in module '%s'", Severity.WARNING),
		UNKNOWN_TYPE("bad-type", "Unknown type '%s'", Severity.WARNING),
		PROBLEMATIC_API_MIR("bad-api-mir", "%s", Severity.WARNING),
		MISSING_REQUIRED_SINCE_TAG("missing-since-tag", "Missing 'since' tag", Severity.WARNING),
		PROBLEMATIC_JUNGLE("bad-jungle", "%s", Severity.WARNING),
		UNABLE_TO_CREATE_LINK("bad-link", "Unable to create link to unknown module '%s'", Severity.WARNING),

		FILE_CREATE_FAILED("error-file-create-failed", "The file '%s' could not be created", Severity.ERROR),
		FILE_NOT_FOUND("error-file-not-found", "The file '%s' does not exist", Severity.ERROR),
		FILE_READ_FAILED("error-file-read-failed", "The file '%s' could not be read", Severity.ERROR),
		FILE_WRITE_FAILED("error-file-write-failed", "The file '%s' could not be written", Severity.ERROR),
		FOLDER_CREATE_FAILED("error-folder-create-failed", "The folder '%s' could not be created", Severity.ERROR),
		INTERNAL_ERROR("error-internal-problem", "Unknown internal error '%s'", Severity.ERROR),
		MISSING_OPTION_ARGUMENT("error-missing-option-value", "Required argument not provided '%s'", Severity.ERROR),
		MISSING_OPTION("error-missing-option", "Required option not provided '%s'", Severity.ERROR),
		UNKNOWN_OPTION_VALUE("error-bad-option-value", "Unknown value '%s' for option '%s'", Severity.ERROR),
		UNKNOWN_OPTION("error-bad-option", "Unknown option '%s'.", Severity.ERROR),
		FAILED_LOADING_API_MIR("error-api-mir", "Failed to load '%s'.", Severity.ERROR),
		FAILED_READING_DEVICE("error-bad-device-properties", "Could not read '%s' version for annotation '%s'.", Severity.ERROR),
		FAILED_LOADING_JUNGLE("error-jungle", "Failed to load jungle: %s.", Severity.ERROR),
		FAILED_LOADING_DEVICES("error-device", "Unable to load devices: %s.", Severity.ERROR),
		UNKNOWN_SYNTAX("error-bad-syntax", "Cannot parse unsupported %s '%s'.", Severity.ERROR);

		private final String mName;
		private final String mFormat;
		private final Severity mSeverity;

		private Code( String aName, String aFormat, Severity aSeverity) {
			mName   = aName;
			mFormat = aFormat;
			mSeverity = aSeverity;
		}

		public final String getName() { return mName; }
		public final String getFormat() { return mFormat; }
		public final Severity getSeverity() { return mSeverity; }
	}

	private final Code mErrorCode;
	private final File mFile;
	private final int mLine;
	/**
	 * Formatted once in the constructor, so later changes to the argument objects do not alter it.
	 */
	private final String mMessage;

	/**
	 * Stays null until the first addDetail, so getDetails returns null rather than an empty list
	 * for an error with no details.
	 */
	private List<String> mDetails;

	/**
	 * String.format throws if the format has more conversions than arguments and ignores extra
	 * arguments. ErrorHandler passes -1 as the line when none is known.
	 */
	public Error(Code aErrorCode, File aFile, int aLine, String aFormat, Object... aArgs) {
		mErrorCode   = aErrorCode;
		mFile     = aFile;
		mLine = aLine;
		mMessage = String.format(aFormat, aArgs);
	}

	public final Code getErrorCode() { return mErrorCode; }
	public final String getName() { return mErrorCode.getName(); }
	public final String getMessage() { return mMessage; }
	public final Severity getSeverity() { return mErrorCode.getSeverity(); }
	public final File getFile() { return mFile; }
	public final int getLine() { return mLine; }

	public final void addDetail(String aDetail) {
		if (mDetails == null) { mDetails = new ArrayList<String>(); }
		mDetails.add(aDetail);
	}

	public final List<String> getDetails() { return mDetails; }

	/**
	 * Details take part in equality, so two errors that differ only in their detail lines are not
	 * equal.
	 */
	@Override
	public final boolean equals(Object aObject) {
		if (!(aObject instanceof Error)) { return false; }
		Error other = (Error)aObject;

		return (
			Objects.equals(mErrorCode, other.mErrorCode) &&
			Objects.equals(mFile, other.mFile) &&
			mLine             == other.mLine             &&
			Objects.equals(mMessage, other.mMessage) &&
			Objects.equals(mDetails, other.mDetails)
		);
	}

	/**
	 * Uses the same five fields as equals so that equal errors hash alike; the hash changes when a
	 * detail is added.
	 */
	@Override
	public final int hashCode() {
		return Objects.hash(mErrorCode, mFile, mLine, mMessage, mDetails);
	}

	@Override
	public int compareTo( Error other ) {
		int cmp = 0;
		File f1 = mFile;
		File f2 = other.getFile();

		if (f1 != null && f2 != null) cmp = f1.compareTo(f2);
		else                          cmp = (f1 == null ? (f2 == null ? 0 : -1 ) : 1);
		if (cmp == 0) cmp = mLine - other.getLine();

		return cmp;
	}
}
