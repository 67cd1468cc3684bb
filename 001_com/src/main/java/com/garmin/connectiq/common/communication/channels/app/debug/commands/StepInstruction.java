package com.garmin.connectiq.common.communication.channels.app.debug.commands;

import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.StepInstructionResponse;

/**
 * Takes no arguments or context; the text sent is always "ST", and getContext returns null.
 */
public class StepInstruction extends Command {

    /**
     * Constructor for StepInstruction.
     */
    public StepInstruction() {
        super("ST");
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
     * Returns the corresponding StepInstructionResponse for the specified response
     * @param response String from the mDevice with the result from executing the command
     * @return StepInstructionResponse with the result of the executed command of not done
     */
    @Override
    public Response getResponse(String response) {
        // The reply is handed unchanged to StepInstructionResponse, which decides whether the step
        // was done.
        return new StepInstructionResponse(response);
    }
}
