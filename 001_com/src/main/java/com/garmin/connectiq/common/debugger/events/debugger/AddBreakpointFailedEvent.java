package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.io.File;

/**
 * The add of a breakpoint failed.
 */
public class AddBreakpointFailedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pc - the PC corresponding to the line number and file of the failed breakpoint
     * @param file - the absolute path of the file for the failed breakpoint
     * @param lineNumber - the line number corresponding to the failed breakpoint
     */
    public AddBreakpointFailedEvent(int pc, File file, Integer lineNumber) {
        // No context is passed to super, so getPcContext stays null; the failed breakpoint's PC is
        // kept here and read with getPc.
        mPc = pc;
        mFile = file;
        // The line number is boxed, so callers may pass null; the File is kept as given.
        mLineNumber = lineNumber;
    }

    /**
     * Returns the PC.
     *
     * @return PC
     */
    public int getPc() {
        return mPc;
    }

    /**
     * Returns the file.
     *
     * @return File
     */
    public File getFile() {
        return mFile;
    }

    /**
     * Returns the line number.
     *
     * @return Line number
     */
    public Integer getLineNumber() {
        return mLineNumber;
    }

    /** The PC corresponding to the breakpoint that was not added */
    private final int mPc;
    /** The file corresponding to the breakpoint that was not added */
    private final File mFile;
    /** The line number corresponding to the breakpoint that was not added */
    private final Integer mLineNumber;
}
