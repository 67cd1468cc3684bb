package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetBackTraceResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

import java.util.HashMap;

/**
 * GetBackTrace represents the command to send the device so that the device can
 * receive the array of the different parts of the stack frame which will let
 * the user know where the stack is during the execution
 *
 * (app -> mDevice):
 *
 * BT <CR>
 *
 * (mDevice -> app):
 *
 * *BT SB0 SB1 SB4 SB6 SBB ... <CR>
 */
public class GetBackTrace extends Command {

    /**
     * Constructor for GetBackTrace
     */
    public GetBackTrace(HashMap<Integer, Object> context) {
        // The context is kept by reference and may be null; it is never part of the text sent.
        super("BT", context);
    }

    /**
     * Returns the mCommand value to be sent to the device
     */
    @Override
    public String toString() {
        // Sent as exactly "BT" with no arguments.
        return mCommand;
    }

    /**
     * Returns the corresponding GetBackTraceResponse for the specified String
     * @param response String response from the mDevice
     * @return GetBackTraceResponse with the array of the different stack frames
     * each one with the information of the StructPath, Line, MethodPath of the method
     * that is on the stack
     */
    @Override
    public Response getResponse(String response) {
        // Parsing of the frame list is left entirely to GetBackTraceResponse; this class does not
        // inspect the string.
        return new GetBackTraceResponse(response);
    }
}
