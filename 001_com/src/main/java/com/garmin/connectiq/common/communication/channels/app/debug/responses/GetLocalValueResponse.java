/*
 * Holds one typed value parsed from a "type value" hex reply, which the shared type-and-value
 * validator checks; the value is null when succeeded() is false.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

public class GetLocalValueResponse extends Response
{
    private final MonkeyCValue mValue;

    public GetLocalValueResponse(String rawResponse)
    {
        super(rawResponse);
        if(succeeded())
        {
            String[] splitResponse = rawResponse.split(" ");
            // For example, "9 1" gives BOOLEAN true.
            mValue = new MonkeyCValue(Byte.parseByte(splitResponse[0], 16), splitResponse[1]);
        }
        else
        {
            mValue = null;
        }
    }

    @Override
    protected boolean responseValid(String response)
    {
        return Response.validateTypeAndValueResponse(response);
    }

    public MonkeyCValue getValue()
    {
        return mValue;
    }
}
