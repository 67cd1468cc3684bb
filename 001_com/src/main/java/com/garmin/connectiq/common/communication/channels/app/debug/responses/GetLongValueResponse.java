/*
 * Parses a LONG reply, written as "type value" in hex, into a BigInteger. Validation needs exactly
 * two fields, the type tag 0e (LONG) and a hex value. The constructor parses the value only when
 * succeeded() is true; otherwise the result is null.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

import java.math.BigInteger;

public class GetLongValueResponse extends Response
{
    private final BigInteger mResult;

    public GetLongValueResponse(String rawResponse)
    {
        super(rawResponse);
        if(succeeded())
        {
            // The hex is read as a magnitude with no sign bit, so "ffffffffffffffff" gives
            // 18446744073709551615, not -1.
            mResult = new BigInteger(rawResponse.split(" ")[1], 16);
        }
        else
        {
            mResult = null;
        }
    }

    @Override
    protected boolean responseValid(String response)
    {
        if(response.equals("-1"))
        {
            return true;
        }
        try
        {
            String[] splitResponse = response.split(" ");
            if(splitResponse.length != 2)
            {
                return false;
            }
            MonkeyCValue.Type t = MonkeyCValue.Type.fromByte(Byte.parseByte(splitResponse[0],16));
            if(t != MonkeyCValue.Type.LONG)
            {
                return false;
            }
            new BigInteger(splitResponse[1],16);
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
        return true;
    }

    public BigInteger getLong()
    {
        return mResult;
    }
}
