package com.garmin.monkeybrains.speaknoevil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A class to collect and package information about an error or warning identified by the crawler.
 *
 */
public class Error implements Comparable<Error> {

    /**
     * The severity of an Error.
     */
    public enum Severity {
        /** 
         * An ignorable error that either seems wrong or is just advice to make documentation more complete.
         */
        IGNORE,

        /** A significant problem that should not be ignored. */
        WARNING,

        /** A problem that must be fixed in order to continue. */
        ERROR,
    }

    /**
     * Useful string identifier for each error type.
     */
    public enum Code {
        /**
         * Each constant's format sets how many arguments an Error built from it must supply; for
         * example UNKNOWN_SYMBOL takes two, the symbol and then the module.
         */
        DUPLICATE_COMMAND("duplicate-command", "'%s' command occurs more than once", Severity.WARNING),
        MALFORMED_URL("bad-url", "Malformed URL '%s'", Severity.WARNING),
        MULTIPLE_BODIES("bad-body", "multiple body comment blocks", Severity.WARNING),
        UNABLE_TO_PARSE_LINE("bad-line", "Unable to parse line '%s'", Severity.WARNING),
        UNABLE_TO_PARSE_TAG("bad-command", "Unknown documentation command '%s'", Severity.WARNING),
        UNKNOWN_FUNCTION_PARAMETER("bad-parameter", "Parameter '%s' is not declared for function '%s'", Severity.WARNING),
        UNKNOWN_MODULE("bad-module", "Unknown module '%s'", Severity.WARNING),
        UNKNOWN_SYMBOL("bad-symbol", "Unknown symbol '%s' in module '%s'", Severity.WARNING),
        UNKNOWN_TYPE("bad-type", "Unknown type '%s'", Severity.WARNING),

        /**
         * The format is a bare "%s", so the whole message text comes from the single argument.
         */
        PROBLEMATIC_API_MIR("bad-api-mir", "%s", Severity.WARNING),

        MISSING_REQUIRED_SINCE_TAG("missing-since-tag", "Missing 'since' tag", Severity.WARNING),
        PROBLEMATIC_JUNGLE("bad-jungle", "%s", Severity.WARNING),

        // A link refers to an unknown module.
        UNABLE_TO_CREATE_LINK("bad-link", "Unable to create link to unknown module '%s'", Severity.WARNING),

        // Errors which prevent SpeakNoEvil from completing successfully.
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
        DUPLICATE_OPTION("error-duplicate-option", "Multiple values '%s' for option '%s'.", Severity.ERROR),
        FAILED_LOADING_API_MIR("error-api-mir", "Failed to load '%s'.", Severity.ERROR),
        FAILED_READING_DEVICE("error-bad-device-properties", "Could not read '%s' version for annotation '%s'.", Severity.ERROR),
        FAILED_LOADING_JUNGLE("error-jungle", "Failed to load jungle: %s.", Severity.ERROR),
        FAILED_LOADING_DEVICES("error-device", "Unable to load devices: %s.", Severity.ERROR),
        UNKNOWN_SYNTAX("error-bad-syntax", "Cannot parse unsupported %s '%s'.", Severity.ERROR),

        UNEXPECTED_ANNOTATION("bad-annotation", "Unexpected annotation '%s': %s", Severity.ERROR);

        /** The string identifier of this kind of error, e.g. "bad-url" */
        private final String mName;

        /** The format of the error message */
        private final String mFormat;

        /** The default severity for this kind of error */
        private final Severity mSeverity;

        /**
         * Creates a new ErrorCode.
         *
         * @param aName
         *            The string identifier of this kind of error
         * @param aFormat
         *            The format of the error messages displayed for this kind of error.
         * @param aSeverity
         *            The default severity for this kind of error
         */
        private Code(String aName, String aFormat, Severity aSeverity) {
            mName = aName;
            mFormat = aFormat;
            mSeverity = aSeverity;
        }

        /** @return The string identifier of this kind of error */
        public final String getName() {
            return mName;
        }

        /** @return The format of the error message */
        public final String getFormat() {
            return mFormat;
        }

        /** @return The default severity for this kind of error */
        public final Severity getSeverity() {
            // Severity is fixed per Code; an Error has no severity of its own and always reports
            // this value.
            return mSeverity;
        }
    }

    /** The error kind. */
    private final Code mErrorCode;
    /** The source file where the error occured. */
    private final File mFile;
    /** The line in the source file where the error occured. */
    private final int mLine;
    /** A message describing the error. */
    private final String mMessage;
    /** A lazily allocated list of message details. */
    private List<String> mDetails;

    /**
     * Creates a new Error.
     *
     * @param aErrorCode The error kind.
     * @param aFile The source file. This can be null; if so, the error did not occur in a source file.
     * @param aLine
     *            The line in the source file where the error occured.
     * @param aFormat
     *            A template used to generate the error message.
     * @param aArgs
     *            Any variables used by the template.
     */
    public Error(Code aErrorCode, File aFile, int aLine, String aFormat, java.lang.Object... aArgs) {
        mErrorCode = aErrorCode;
        mFile = aFile;
        mLine = aLine;
        // String.format throws if aFormat has more placeholders than aArgs supplies, and silently
        // ignores extra arguments, so callers must pass exactly as many values as the chosen
        // Code's format expects.
        mMessage = String.format(aFormat, aArgs);
    }

    /** @return The error kind. */
    public final Code getErrorCode() {
        return mErrorCode;
    }

    /** @return The predefined name associated with this error. */
    public final String getName() {
        return mErrorCode.getName();
    }

    /** @return A message describing the error. */
    public final String getMessage() {
        return mMessage;
    }

    /** @return How severe this error is */
    public final Severity getSeverity() {
        return mErrorCode.getSeverity();
    }

    /** @return The source file where the error occured, or null if this error did not occur in a source file. */
    public final File getFile() {
        return mFile;
    }

    /** @return The line in the source file where the error occured. */
    public final int getLine() {
        return mLine;
    }

    /**
     * Adds a string with additional details. Used to provide additional context about the error.
     * @param aDetail The details.
     */
    public final void addDetail(String aDetail) {
        // The list is created on the first detail only, so getDetails returns null rather than an
        // empty list until something is added.
        if (mDetails == null) {
            mDetails = new ArrayList<String>();
        }

        mDetails.add(aDetail);
    }

    /** @return The details of the error or null if no details have been provided. */
    public final List<String> getDetails() {
        return mDetails;
    }

    @Override
    public final boolean equals(Object aObject) {
        if (!(aObject instanceof Error)) {
            return false;
        }

        Error other = (Error)aObject;

        // Details take part in equality, so an error that has had addDetail called never equals an
        // otherwise identical error that has not, because the latter's list is still null.
        return Objects.equals(mErrorCode, other.mErrorCode)
            && Objects.equals(mFile, other.mFile)
            && mLine == other.mLine
            && Objects.equals(mMessage, other.mMessage)
            && Objects.equals(mDetails, other.mDetails);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(mErrorCode, mFile, mLine, mMessage, mDetails);
    }

    /** Compares errors based on File and Line. */
    @Override
    public int compareTo(Error other) {
        // Errors sort by file and then by line. An error with no file sorts before any error that
        // has one, and two file-less errors are ordered by line alone.
        int cmp = 0;

        File f1 = getFile();
        File f2 = other.getFile();

        if (f1 != null && f2 != null) {
            cmp = f1.compareTo(f2);
        } else {
            cmp = (f1 == null)
                ? (f2 == null ? 0 : -1)
                : 1;
        }

        if (cmp == 0) {
            // Lines are compared by subtraction, so only the sign of the result matters; for
            // example, line 3 against line 10 gives -7.
            cmp = getLine() - other.getLine();
        }

        return cmp;
    }

}
