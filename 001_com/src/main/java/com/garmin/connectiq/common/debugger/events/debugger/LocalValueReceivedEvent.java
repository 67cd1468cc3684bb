package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

/**
 * The value for a local variable has been received.
 */
public class LocalValueReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pcContext - the pc context to which this event applies
     * @param stackTraceIndex - the index of the stack to which this local value applies
     * @param value - MonkeyCVariable containing the local value
     */
    public LocalValueReceivedEvent(int pcContext,
                                   int stackTraceIndex,
                                   MonkeyCVariable value) {
        // Unlike the other value events this has no ancestors stack, and its index is read with
        // getStackTraceIndex, not getStackIndex.
        super(pcContext);

        mStackTraceIndex = stackTraceIndex;
        // The variable is kept by reference, not copied.
        mValue = value;
    }

    /**
     * @return the stack index to which this event applies.
     */
    public int getStackTraceIndex() {
        return mStackTraceIndex;
    }

    /**
     * @return the value of this local variable, applies to the PC context.
     */
    public MonkeyCVariable getValue() {
        return mValue;
    }

    /** The stack trace index corresponding to this event */
    private final int mStackTraceIndex;
    /** The local value of this event */
    private final MonkeyCVariable mValue;
}
