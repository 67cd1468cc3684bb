package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetResourceDetailsResponse;
import com.garmin.connectiq.common.debugger.events.AbstractEvent;

import java.util.Stack;

/**
 * The resource details have been received.
 */
public class ResourceDetailsReceivedEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param pcContext - the pc context to which this event applies
     * @param stackIndex - position of the stack frame in the debug aware app
     * @param ancestors - the ancestors of the requested child
     * @param type - type of resource
     * @param details - the resource details
     */
    public ResourceDetailsReceivedEvent(int pcContext,
                                        int stackIndex,
                                        Stack<MonkeyCVariable> ancestors,
                                        GetResourceDetailsResponse.ResourceType type,
                                        GetResourceDetailsResponse.ResourceDetails details) {
        // The type and details come in as separate arguments; nothing here checks that they match
        // each other.
        super(pcContext);
        mStackIndex = stackIndex;
        // The ancestors stack is kept by reference, not copied.
        mAncestors = ancestors;
        mType = type;
        // The details object is kept by reference; the type is read with getResourceType, not
        // taken from the details.
        mDetails = details;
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
     * Returns the resource type
     *
     * @return type
     */
    public GetResourceDetailsResponse.ResourceType getResourceType() {
        return mType;
    }

    /**
     * Returns the resource details
     *
     * @return details
     */
    public GetResourceDetailsResponse.ResourceDetails getResourceDetails() {
        return mDetails;
    }

    /** The stack index corresponding to this event. */
    private final int mStackIndex;
    /** Resource type */
    private final GetResourceDetailsResponse.ResourceType mType;
    /** The resource details */
    private final GetResourceDetailsResponse.ResourceDetails mDetails;
    /** Reference to the array of ancestors. */
    private final Stack<MonkeyCVariable> mAncestors;
}
