/*
 * Checks the VM's reply to a pause request, valid only when it is exactly "1" for success or "-1"
 * for the error code.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

/**
 * A response to {@link com.garmin.connectiq.common.communication.channels.app.debug.commands.PauseExecution PauseExecution}.
 */
public class PauseExecutionResponse extends Response {
    
    public PauseExecutionResponse(String rawResponse) {
        super(rawResponse);
    }
    
    @Override
    protected boolean responseValid(String rawResponse) {
        return validateBooleanResponse(rawResponse);
    }
}
