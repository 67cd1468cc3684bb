package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Map;
import java.util.Stack;

/**
 * The dictionary entries have been received.
 */
public class DictionaryEntriesReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pcContext - the pc context to which this event applies
     * @param stackIndex - position of the stack frame in the debug aware app
     * @param ancestors - the ancestors of the requested child
     * @param tableEntries - the dictionary entries
     */
    public DictionaryEntriesReceivedEvent(int pcContext,
                                          int stackIndex,
                                          Stack<MonkeyCVariable> ancestors,
                                          Map<MonkeyCValue, MonkeyCValue> tableEntries) {
        super(pcContext);
        mStackIndex = stackIndex;
        mAncestors = ancestors;
        // The map is kept by reference, and its entry order is whatever the supplied map gives.
        // With a hash-based map, finding a key relies on MonkeyCValue's equals and hashCode.
        mTableEntries = tableEntries;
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
     * Returns the table entries
     *
     * @return table entries
     */
    public Map<MonkeyCValue,MonkeyCValue> getTableEntries() {
        // Returns the stored map itself, so changes made through it alter this event.
        return mTableEntries;
    }

    /** The stack index corresponding to this event. */
    private final int mStackIndex;
    /** The dictionary table entries */
    private final Map<MonkeyCValue, MonkeyCValue> mTableEntries;
    /** Reference to the array of ancestors. */
    private final Stack<MonkeyCVariable> mAncestors;
}
