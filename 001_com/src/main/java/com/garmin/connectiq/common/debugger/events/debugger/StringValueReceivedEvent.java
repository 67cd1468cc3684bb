package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * The value for a Java string has been received.
 */
public class StringValueReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pcContext - the pc context to which this event applies
     * @param ancestors - the ancestors of the symbol that started this request
     * @param value - string value
     */
    public StringValueReceivedEvent(int pcContext,
                                    int stackIndex,
                                    Stack<MonkeyCVariable> ancestors,
                                    String value) {
        // The stack index is the frame position the request was made for, read back with
        // getStackIndex.
        super(pcContext);
        mStackIndex = stackIndex;
        mAncestors = ancestors;
        // The ancestors stack is kept by reference; the value may be null, since nothing checks
        // it.
        mValue = value;
    }

    /**
     * @return the stack index to which this event applies.
     */
    public int getStackIndex() {
        return mStackIndex;
    }

    /**
     * @return The ancestors stack belonging to this event
     */
    public Stack<MonkeyCVariable> getAncestors() {
        return mAncestors;
    }

    /**
     * Returns the string value
     *
     * @return value
     */
    public String getValue() {
        return mValue;
    }

    /** The stack index corresponding to this event. */
    private final int mStackIndex;
    /** The string value assigned to this event */
    private final String mValue;
    /** Reference to the array of ancestors. */
    private final Stack<MonkeyCVariable> mAncestors;
}
