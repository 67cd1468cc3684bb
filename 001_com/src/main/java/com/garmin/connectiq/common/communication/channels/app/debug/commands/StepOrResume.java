package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.StepOrResumeResponse;

/**
 * Takes no arguments or context; the text sent is always "SR", and getContext returns null.
 */
public class StepOrResume extends Command {

    /**
     * Constructor for StepOrResume.
     */
    public StepOrResume() {
        super("SR");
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
     * Returns the corresponding StepOrResumeResponse for the specified response
     * @param response String from the mDevice with the result from executing the command
     * @return StepOrResumeResponse with the result of the executed command of not done
     */
    @Override
    public Response getResponse(String response) {
        // StepOrResumeResponse parses the outcome; this class passes the reply through untouched.
        return new StepOrResumeResponse(response);
    }
}
