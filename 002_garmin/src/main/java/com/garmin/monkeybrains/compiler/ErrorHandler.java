/*
 * Collects error and warning messages in two separate lists and adds a kind prefix to each message
 * as it is stored, so the messages can be read back later.
 */
package com.garmin.monkeybrains.compiler;

import java.util.ArrayList;
import java.util.List;

public class ErrorHandler {

    private final List<String> mErrors = new ArrayList<String>();
    private final List<String> mWarnings = new ArrayList<String>();

    public void error(String msg) {
        mErrors.add("ERROR:" + msg);
    }

    /**
     * Returns the internal list itself, so errors added later also show up in a list the caller
     * got earlier.
     */
    public List<String> getErrors() {
        return mErrors;
    }

    public void warning(String msg) {
        mWarnings.add("WARNING: " + msg);
    }

    public List<String> getWarnings() {
        return mWarnings;
    }
}
