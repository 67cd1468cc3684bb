package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetProgramCounterResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

/**
 * Gets the current program counter value of the mDevice containing
 * at what part of the method or method line it is at the moment.
 *
 * Example:
 *
 * (app -> mDevice):
 *
 * GP
 *
 * (mDevice -> app):
 *
 * *GP PC_VALUE_IN_HEX
 *
 */
public class GetProgramCounter extends Command {

    /**
     * Constructor for GetProgramCounter
     */
    public GetProgramCounter() {
        // Takes no arguments and no context, so getContext returns null.
        super("GP");
    }

    /**
     * Returns the corresponding response for this command.
     * @param response String representing the corresponding response from the mDevice
     * @return GetProgramCounterResponse with the result from the request for the command GP
     */
    @Override
    public Response getResponse(String response) {
        // The hex program counter in the reply is decoded by GetProgramCounterResponse, not here.
        return new GetProgramCounterResponse(response);
    }

    /**
     * Returns the mCommand to be sent to the device
     *
     * @return mCommand string
     */
    @Override
    public String toString() {
        // Always sent as exactly "GP".
        return mCommand;
    }
}
