package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * The values of the byte array object have been received.
 */
public class ByteArrayValueReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor
     *
     * @param pcContext - the pc context to which this event applies
     * @param stackIndex - position of the stack frame in the debug aware app
     * @param ancestors - the ancestors of the returned symbol
     * @param value - byte[] value
     */
    public ByteArrayValueReceivedEvent(int pcContext,
                                         int stackIndex,
                                         Stack<MonkeyCVariable> ancestors,
                                         byte[] value) {
        super(pcContext);
        mStackIndex = stackIndex;
        mAncestors = ancestors;
        // The array is kept by reference, not cloned, so writes to the caller's array or to the
        // one from getValue change this event's value.
        mValue = value;
    }

    /**
     * @return the stack index to which this event applies.
     */
    public int getStackIndex() {
        return this.mStackIndex;
    }

    /**
     * @return The ancestors stack belonging to this event
     */
    public Stack<MonkeyCVariable> getAncestors() {
        // The same Stack instance given to the constructor; changing it changes this event.
        return mAncestors;
    }

    /**
     * Returns the byte[] value
     *
     * @return byte[] value
     */
    public byte[] getValue() {
        return mValue;
    }

    /** The stack index corresponding to this event. */
    private final int mStackIndex;
    /** The byte array value */
    private final byte[] mValue;
    /** Reference to the array of ancestors. */
    private final Stack<MonkeyCVariable> mAncestors;
}
