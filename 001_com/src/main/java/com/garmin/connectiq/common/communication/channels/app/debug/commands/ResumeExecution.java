package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.ResumeExecutionResponse;

/**
 * Takes no arguments or context; the text sent is always "RE", and getContext returns null.
 */
public class ResumeExecution extends Command {

    /**
     * Constructor for ResumeExecution.
     */
    public ResumeExecution() {
        super("RE");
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
     * Returns the corresponding ResumeExecutionResponse for the specified response
     * @param response String from the mDevice with the result from executing the command
     * @return ResumeExecutionResponse with the result of the executed command of not done
     */
    @Override
    public Response getResponse(String response) {
        // ResumeExecutionResponse reads the outcome from the reply; nothing is checked in this
        // class.
        return new ResumeExecutionResponse(response);
    }
}
