package com.garmin.connectiq.common.debugger.events;

/**
 * Abstract implementation of an {@link IDebugEvent}. It does basic initialization that all the
 * subclasses use.
 */
public abstract class AbstractEvent implements IDebugEvent {

    /**
     * Constructor.
     */
    public AbstractEvent() {
        // Passes null, so events built this way report a null PC context until setPcContext is
        // called.
        this(null);
    }

    /**
     * Constructor.
     *
     * @param pcContext - the pcContext of the frame where the request for this event was issued
     */
    public AbstractEvent(Integer pcContext) {
        mPcContext = pcContext;
    }

    @Override
    public String toString() {
        // Gives only the runtime class name, for example "ResumedEvent"; SuspendedEvent overrides
        // this.
        return this.getClass().getSimpleName();
    }

    /**
     * Takes a primitive int, so this setter cannot put the context back to null.
     */
    public void setPcContext(int pcContext) {
        mPcContext = pcContext;
    }

    public Integer getPcContext() {
        return mPcContext;
    }

    /** The PC of the stack frame from which the event was triggered */
    private Integer mPcContext;
}
