/*
 * Checks the VM's reply to a single-instruction step, valid only as exactly "1" for success or
 * "-1" for the error code.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

/**
 * A response to {@link com.garmin.connectiq.common.communication.channels.app.debug.commands.StepInstruction StepInstruction}.
 */
public class StepInstructionResponse extends Response {
    
    public StepInstructionResponse(String rawResponse) {
        super(rawResponse);
    }
    
    @Override
    protected boolean responseValid(String rawResponse) {
        return validateBooleanResponse(rawResponse);
    }
}
