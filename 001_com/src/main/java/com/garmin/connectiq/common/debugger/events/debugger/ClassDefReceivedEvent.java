package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * The class definition name has been received.
 */
public class ClassDefReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pcContext - the pc context to which this event applies
     * @param clsDefName - the class definition name
     * @param stackIndex - position of the stack frame in the debug aware app
     * @param ancestors - the ancestors of the requested child
     */
    public ClassDefReceivedEvent(int pcContext,
                                 String clsDefName,
                                 int stackIndex,
                                 Stack<MonkeyCVariable> ancestors) {
        // The class name comes before the stack index here, unlike the value events where the
        // stack index is second, so check argument order when adding calls.
        super(pcContext);
        mStackIndex = stackIndex;
        // The ancestors stack is kept by reference, not copied; getAncestors returns that same
        // instance.
        mAncestors = ancestors;
        mClassDefName = clsDefName;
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
     * Returns the class definition name
     *
     *  @return class definition name
     */
    public String getClassDefName() {
        return mClassDefName;
    }

    /** The stack index corresponding to this event. */
    private final int mStackIndex;
    /** This class definition name */
    private final String mClassDefName;
    /** Reference to the array of ancestors. */
    private final Stack<MonkeyCVariable> mAncestors;
}
