/*
 * Checks the VM's reply to a resume request, accepting only the exact strings "1" for success and
 * "-1" for the error code.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

/**
 * A response to {@link com.garmin.connectiq.common.communication.channels.app.debug.commands.ResumeExecution ResumeExecution}.
 */
public class ResumeExecutionResponse extends Response {
    
    public ResumeExecutionResponse(String rawResponse) {
        super(rawResponse);
    }
    
    @Override
    protected boolean responseValid(String rawResponse) {
        return validateBooleanResponse(rawResponse);
    }
}
