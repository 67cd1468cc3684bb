package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * The values of the double object have been received.
 */
public class DoubleValueReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pcContext - the pc context to which this event applies
     * @param ancestors - the ancestors of the requested symbol
     * @param value - the double value
     */
    public DoubleValueReceivedEvent(int pcContext,
                                    int stackIndex,
                                    Stack<MonkeyCVariable> ancestors,
                                    double value) {
        // The stack index is the frame position the request was made for, read back with
        // getStackIndex.
        super(pcContext);
        mStackIndex = stackIndex;
        mAncestors = ancestors;
        // A primitive double, so it is never null; NaN and infinities are kept as given.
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
     * Returns the double value
     *
     * @return double value
     */
    public double getValue() {
        return mValue;
    }

    /** The stack index corresponding to this event. */
    private final int mStackIndex;
    /** The double value */
    private final double mValue;
    /** Reference to the array of ancestors. */
    private final Stack<MonkeyCVariable> mAncestors;
}
