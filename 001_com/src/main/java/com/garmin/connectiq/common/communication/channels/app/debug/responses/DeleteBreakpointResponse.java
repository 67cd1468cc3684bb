/*
 * The reply to a delete-breakpoint request carries no data, and the shared boolean-response
 * validator checks its format.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

public class DeleteBreakpointResponse extends Response
{
    public DeleteBreakpointResponse(String rawResponse)
    {
        super(rawResponse);
    }

    @Override
    protected boolean responseValid(String response)
    {
        return Response.validateBooleanResponse(response);
    }
}
