/*
 * Checks the VM's reply to a step-or-resume request, accepting only "1" for success or "-1" for
 * the error code.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

/**
 * A response to {@link com.garmin.connectiq.common.communication.channels.app.debug.commands.StepOrResume StepOrResume}.
 */
public class StepOrResumeResponse extends Response {
    
    public StepOrResumeResponse(String rawResponse) {
        super(rawResponse);
    }
    
    @Override
    protected boolean responseValid(String rawResponse) {
        return validateBooleanResponse(rawResponse);
    }
}
