package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetBreakpointsResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

/**
 * GetBreakpoints represents the command sent to the mDevice to get the
 * breakpoints currently set.
 *
 * Example:
 *
 * (app -> mDevice):
 *
 * EB <CR>
 *
 *  * (mDevice -> app):
 *
 * *EB <CR>
 *
 */
public class GetBreakpoints extends Command {

    /**
     * Constructor for GetBreakpoints
     */
    public GetBreakpoints() {
        // Takes no arguments and no context, so getContext returns null and the text sent is
        // always "EB".
        super("EB");
    }

    /**
     * Returns the mCommand
     */
    @Override
    public String toString() {
        return mCommand;
    }

    /**
     * Returns the corresponding GetBreakpointsResponse for the response
     * @param response String response from the mDevice
     * @return GetBreakpointsResponse with the corresponding response after
     * the Get Breakpoints command has been executed on the mDevice
     */
    @Override
    public Response getResponse(String response) {
        // The reply is handed unchanged to GetBreakpointsResponse; this class does no parsing or
        // validation.
        return new GetBreakpointsResponse(response);
    }
}
