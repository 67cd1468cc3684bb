package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * The debug interpreter has suspended.
 */
public class SuspendedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pc - the pc
     * @param filename - file name for this suspended event, may be null if it is unavailable
     * @param lineNumber - line number, may be null if it is unavailable
     * @param stepOverFunctionId - function ID corresponding to the function we are currently
     *                             stepping over, may be null if we are not stepping over a function
     * @param stepOverClear - true if it is safe to execute the step over command for this event,
     *                          false if it is unsafe
     */
    public SuspendedEvent(int pc,
                          String filename,
                          Integer lineNumber,
                          Integer stepOverFunctionId,
                          boolean stepOverClear) {
        // No context is passed to super, so getPcContext stays null; the suspend location is kept
        // here and read with getPc.
        mPc = pc;
        mFilename = filename;
        mLineNumber = lineNumber;
        // stepOverClear is a primitive and always defined; a null stepOverFunctionId means no
        // function is being stepped over.
        mStepOverClear = stepOverClear;
        mStepOverFunctionId = stepOverFunctionId;
    }

    @Override
    public String toString() {
        // Missing parts print as placeholders. For example, file "app.mc", line 12, pc 345 gives
        // "SuspendedEvent app.mc::12 -> 345", and with both missing "SuspendedEvent
        // <filename>::<line number> -> 345".
        return "SuspendedEvent " + (mFilename != null ? mFilename : "<filename>")
                + "::" + (mLineNumber != null ? mLineNumber.toString() : "<line number>")
                + " -> " + mPc;
    }

    /**
     * Returns the PC.
     *
     * @return the PC
     */
    public int getPc() {
        return mPc;
    }

    /**
     * Returns the file name.
     *
     * @return the file name
     */
    public String getFilename() {
        return mFilename;
    }

    /**
     * Returns the line number.
     *
     * @return the line number
     */
    public Integer getLineNumber() {
        return mLineNumber;
    }

    /**
     * Returns the step over function ID.
     *
     * @return the step over function ID
     */
    public Integer getStepOverFunctionId() {
        return mStepOverFunctionId;
    }

    /**
     * Returns whether it is safe to execute the step over command for this event.
     *
     * @return true if it is safe to execute the step over command for this event, false if it is
     *              unsafe
     */
    public boolean getStepOverClear() {
        return mStepOverClear;
    }

    /** The PC at which the interpreter suspended. */
    private final int mPc;
    /** The file name at which the interpreter suspended. */
    private final String mFilename;
    /** The line number at which the interpreter suspended. */
    private final Integer mLineNumber;
    /** True if it is safe to execute the step over command */
    private final boolean mStepOverClear;
    /** Current function ID we are stepping over */
    private final Integer mStepOverFunctionId;
}
