package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.ClearBreakpointsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

/**
 * Takes no arguments and no context, so the text sent is always exactly "CL" and getContext
 * returns null.
 */
public class ClearBreakpoints extends Command {
    /**
     * Constructor for ClearBreakpoints
     */
    public ClearBreakpoints() {
        super("CL");
    }

    /**
     * Returns the mCommand
     */
    @Override
    public String toString() {
        return mCommand;
    }

    /**
     * Returns the corresponding ClearBreakpointsResponse.
     * @param response String response from the mDevice
     * @return ClearBreakpointsResponse with the corresponding response after
     * the Clear Breakpoints Command command has been executed on the mDevice
     */
    @Override
    public Response getResponse(String response) {
        return new ClearBreakpointsResponse(response);
    }
}
