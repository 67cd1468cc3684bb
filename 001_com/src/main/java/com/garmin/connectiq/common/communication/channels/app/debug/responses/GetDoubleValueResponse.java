/*
 * Parses a DOUBLE reply, written as "type bits" in hex, into a Double by reading the second field
 * as a raw 64-bit IEEE 754 pattern. Validation requires exactly two fields and the type tag 0f
 * (DOUBLE). The constructor decodes the value only when succeeded() is true; otherwise the result
 * is null.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

import java.math.BigInteger;

public class GetDoubleValueResponse extends Response
{
    private final Double mResult;

    public GetDoubleValueResponse(String rawResponse)
    {
        super(rawResponse);
        if(succeeded())
        {
            // BigInteger accepts the full unsigned range and longValue keeps the low 64 bits, so
            // "3ff0000000000000" becomes 1.0.
            long doubleAsLongReverse = new BigInteger(rawResponse.split(" ")[1], 16).longValue();
            mResult = Double.longBitsToDouble(doubleAsLongReverse);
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
            if(t != MonkeyCValue.Type.DOUBLE)
            {
                return false;
            }
            long doubleAsLongReverse = new BigInteger(splitResponse[1],16).longValue();
            Double.longBitsToDouble(doubleAsLongReverse);
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
        return true;
    }

    public Double getDouble()
    {
        return mResult;
    }
}
