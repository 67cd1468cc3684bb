/*
 * Collects errors and warnings in the order they arrive, and drops any message equal to one it
 * already holds. It also builds the "file:line[,pos]: " prefix that the file-context messages use.
 */
package com.garmin.monkeybrains.compiler.errors;

import java.util.ArrayList;
import java.util.List;

public class ErrorHandler {

    /**
     * A pos of zero or less is left out, so ("msg", "a.mc", 7, 0) gives "a.mc:7: msg" and pos 3
     * gives "a.mc:7,3: msg".
     */
    public static String buildFileContextMessage(String message, String filename, int line, int pos) {
        return filename + ":" + line + (pos > 0 ? "," + pos : "") + ": " + message;
    }

    /**
     * Duplicates are found through Error.equals, so an error with the same text and device id is
     * stored once.
     */
    public void error(Error error) {
        if (!mErrors.contains(error)) {
            mErrors.add(error);
        }
    }

    public List<Error> getErrors() {
        return mErrors;
    }
    private final List<Error> mErrors = new ArrayList<Error>();

    public void warning(Warning warning) {
        if (!mWarnings.contains(warning)) {
            mWarnings.add(warning);
        }
    }

    public List<Warning> getWarnings() {
        return mWarnings;
    }
    private final List<Warning> mWarnings = new ArrayList<Warning>();
}
