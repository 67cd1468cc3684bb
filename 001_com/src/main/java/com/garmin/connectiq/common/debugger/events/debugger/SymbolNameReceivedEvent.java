package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * The name of the symbol has been received.
 */
public class SymbolNameReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pcContext - the pc context to which this event applies
     * @param symbolName - the name of the symbol
     * @param stackIndex - position of the stack frame in the debug aware app
     * @param ancestors - the ancestors of the requested child
     */
    public SymbolNameReceivedEvent(int pcContext,
                                   String symbolName,
                                   int stackIndex,
                                   Stack<MonkeyCVariable> ancestors) {
        // The symbol name comes before the stack index, as in ClassDefReceivedEvent, unlike the
        // value events; check argument order when adding calls.
        super(pcContext);
        mStackIndex = stackIndex;
        // The ancestors stack is kept by reference; getAncestors returns that same instance.
        mAncestors = ancestors;
        mSymbolName = symbolName;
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
     * Returns the symbol name
     *
     * @return symbol name
     */
    public String getSymbolName() {
        return mSymbolName;
    }

    /** The stack index corresponding to this event. */
    private final int mStackIndex;
    /** The symbol name */
    private final String mSymbolName;
    /** Reference to the array of ancestors. */
    private final Stack<MonkeyCVariable> mAncestors;
}
