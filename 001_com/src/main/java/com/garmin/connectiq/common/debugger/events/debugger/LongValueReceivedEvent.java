package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.math.BigInteger;
import java.util.Stack;

/**
 * The values of the Java long object have been received.
 */
public class LongValueReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pcContext - the pc context to which this event applies
     * @param ancestors - the ancestors of the requested symbol
     * @param value - BigInteger holding the value
     */
    public LongValueReceivedEvent(int pcContext, int stackIndex,
                                  Stack<MonkeyCVariable> ancestors,
                                  BigInteger value) {
        super(pcContext);
        mStackIndex = stackIndex;
        // The ancestors stack is kept by reference; getAncestors returns that same instance.
        mAncestors = ancestors;
        // BigInteger is immutable and can hold values outside the signed long range, for example
        // 2^64 - 1 = 18446744073709551615.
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
     * Returns the BigInteger
     *
     * @return BigInteger value
     */
    public BigInteger getValue() {
        return mValue;
    }

    /** The stack index corresponding to this event. */
    private final int mStackIndex;
    /** The java long value */
    private final BigInteger mValue;
    /** Reference to the array of ancestors. */
    private final Stack<MonkeyCVariable> mAncestors;
}
