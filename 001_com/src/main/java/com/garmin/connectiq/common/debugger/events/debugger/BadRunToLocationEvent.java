package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * Invalid location for run to.
 */
public class BadRunToLocationEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pcContext - the PC context at which the operation was requested
     * @param filename - file name of the requested run to location
     * @param lineNumber - line number of the requested run to
     */
    public BadRunToLocationEvent(int pcContext, String filename, int lineNumber) {
        // Unlike the breakpoint failure events, the context is passed to the base class, so
        // getPcContext is non-null here.
        super(pcContext);

        // The file is a plain name String, not a File.
        mFilename = filename;
        mLineNumber = lineNumber;
    }

    public String getFilename() {
        return mFilename;
    }

    public int getLineNumber() {
        return mLineNumber;
    }

    /** File name of the requested run to location */
    private final String mFilename;
    /** Line number of the requested run to */
    private final int mLineNumber;
}
