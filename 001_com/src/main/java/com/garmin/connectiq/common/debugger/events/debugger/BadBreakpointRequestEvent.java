package com.garmin.connectiq.common.debugger.events.debugger;

import com.garmin.connectiq.common.debugger.events.AbstractEvent;
import com.garmin.connectiq.common.debugger.events.model.BreakpointRequest;

/**
 * A bad breakpoint request event.
 */
public class BadBreakpointRequestEvent extends AbstractEvent implements IDebuggerEvent {

    /**
     * Constructor.
     *
     * @param badRequest - the bad breakpoint request
     */
    public BadBreakpointRequestEvent(BreakpointRequest badRequest) {
        // The request is kept by reference, and no context is passed to super, so getPcContext
        // stays null.
        mRequest = badRequest;
    }

    /**
     * Returns the bad breakpoint request.
     *
     * @return Bad breakpoint request
     */
    public BreakpointRequest getBadRequest() {
        return mRequest;
    }

    /** Breakpoint request that is invalid */
    private final BreakpointRequest mRequest;
}
