package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.List;
import java.util.Stack;

/**
 * The array children have been received.
 */
public class ArrayChildrenReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pcContext - the pc context to which this event applies
     * @param stackIndex - position of the stack frame in the debug aware app
     * @param ancestors - the ancestors of the requested child
     * @param children - the children of the array
     */
    public ArrayChildrenReceivedEvent(int pcContext,
                                      int stackIndex,
                                      Stack<MonkeyCVariable> ancestors,
                                      List<MonkeyCValue> children) {
        // The PC context and stack index together say which frame's request these children answer.
        super(pcContext);
        mStackIndex = stackIndex;
        // The ancestors stack and the children list are kept by reference, not copied, so later
        // changes by the caller show through the getters.
        mAncestors = ancestors;
        mChildren = children;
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
        // Returns the same Stack instance, so pushing or popping it changes what later calls
        // return.
        return mAncestors;
    }

    /**
     * Returns the children of the array
     *
     * @return children MonkeyCValue
     */
    public List<MonkeyCValue> getChildren() {
        return mChildren;
    }

    /** The stack index corresponding to this event. */
    private final int mStackIndex;
    /** Stack of ancestors. */
    private final Stack<MonkeyCVariable> mAncestors;
    /** The array children */
    private final List<MonkeyCValue> mChildren;
}
