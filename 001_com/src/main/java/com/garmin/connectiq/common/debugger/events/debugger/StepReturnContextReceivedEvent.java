package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.io.File;

/**
 * The app has stepped-in to a routine or a function.
 */
public class StepReturnContextReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pcContext - the PC corresponding to the context of this event.
     *                  It corresponds to the trigger location for the step-in
     * @param destinationFile - the file to which the debug session should step into
     * @param destinationLineNumber - destination line number to which the debug session should step
     *                                into
     * @param destinationFunctionId - destination function ID to which the debug session should
     *                                step into
     * @param destinationStackTraceLength - the length of the stack trace when the debugged app
     *                                      returns at the destination location
     */
    public StepReturnContextReceivedEvent(int pcContext,
                                          File destinationFile,
                                          Integer destinationLineNumber,
                                          Integer destinationFunctionId,
                                          int destinationStackTraceLength) {
        // The context PC is where the step was triggered; the destination fields describe where
        // execution returns.
        super(pcContext);

        mDestinationFile = destinationFile;
        // The line number and function ID are boxed and may be null; callers must check before
        // unboxing.
        mDestinationLineNumber = destinationLineNumber;
        mDestinationFunctionId = destinationFunctionId;
        // The length is a primitive, so it is always set, and it is kept as given without a range
        // check.
        mDestinationStackTraceLength = destinationStackTraceLength;
    }

    /**
     * Returns the destination file which the debug session should step to.
     *
     * @return destination file
     */
    public File getDestinationFile() {
        return mDestinationFile;
    }

    /**
     * Returns the destination line number which the debug session should step to.
     *
     * @return the destination line number
     */
    public Integer getDestinationLineNumber() {
        return mDestinationLineNumber;
    }

    /**
     * Returns the destination function ID which the debug session should step to.
     *
     * @return the destination function ID
     */
    public Integer getDestinationFunctionId() {
        return mDestinationFunctionId;
    }

    /**
     * Returns the length of the stack trace when the debugged app returns at the destination
     * location.
     *
     * @return the return stack trace length
     */
    public int getDestinationStackTraceLength() {
        return mDestinationStackTraceLength;
    }

    /** The destination file available as a File object */
    private final File mDestinationFile;
    /** The destination line number */
    private final Integer mDestinationLineNumber;
    /** The destination function ID */
    private final Integer mDestinationFunctionId;
    /** The return stack trace length */
    private final int mDestinationStackTraceLength;
}
