package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

public class KillProgram extends Command {
    /**
     * Constructor for KillProgram
     *
     */
    public KillProgram() {
        super("KI");
    }

    /**
     * Returns the mCommand value to be sent to the device
     *
     * @return String with the mCommand value to be sent
     */
    @Override
    public String toString() {
        return mCommand;
    }

    /**
     * This is the only command here that expects no reply; it pairs with getResponse returning
     * null.
     */
    @Override
    public boolean expectsResponse() {
        return false;
    }

    /**
     * KillProgram expects no response from the device.
     * @param response string containing the response from the device
     * @return always null
     */
    @Override
    public Response getResponse(String response) {
        // Never builds a Response, whatever the input, including null.
        return null;
    }
}
