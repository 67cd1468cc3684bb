package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.PauseExecutionResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;

/**
 * Takes no arguments or context; the text sent is always "SP", and getContext returns null.
 */
public class PauseExecution extends Command {

    /**
     * Constructor for PauseExecution.
     */
    public PauseExecution() {
        super("SP");
    }

    /**
     * Overrides the toString method and returns the mCommand
     * @return mCommand string
     */
    @Override
    public String toString() {
        return mCommand;
    }

    /**
     * Returns the corresponding PauseExecutionResponse for the specified response
     * @param response String from the mDevice with the result from executing the command
     * @return PauseExecutionResponse with the result of the executed command of not done
     */
    @Override
    public Response getResponse(String response) {
        // Success or failure is read from the reply by PauseExecutionResponse; this class does no
        // checking.
        return new PauseExecutionResponse(response);
    }
}
