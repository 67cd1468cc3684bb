/*
 * Parses an array-details reply of the form "[count]type value;type value;...", with count and
 * fields in hex, into a list of MonkeyCValue elements. responseValid checks the count against the
 * entries and checks each type/value pair. The constructor builds the list only when succeeded()
 * is true; otherwise the list is null.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

import java.util.ArrayList;
import java.util.List;

public class GetArrayDetailsResponse extends Response
{
    private final List<MonkeyCValue> mArrayElements;

    public GetArrayDetailsResponse(String rawResponse)
    {
        super(rawResponse);
        if(succeeded())
        {
            mArrayElements = new ArrayList<>();

            // Everything after the first "]" is the entry list; "[0]" leaves it empty, and the
            // list then stays empty instead of null.
            String remainingResponse = rawResponse.substring(rawResponse.indexOf("]") + 1);
            if(!remainingResponse.isEmpty())
            {
                String[] entries = remainingResponse.split(";");
                for(String entry : entries)
                {
                    String[] splitEntry = entry.split(" ");
                    mArrayElements.add(new MonkeyCValue(splitEntry[0], splitEntry[1]));
                }
            }
        }
        else
        {
            mArrayElements = null;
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
            if(response.startsWith("[") && response.contains("]"))
            {
                int index = response.indexOf("]");
                // For example, "[2]1 5;3 a" gives length 2 and two entries: INT 5 and STRING with
                // number 10.
                int length = Integer.parseInt(response.substring(1, index), 16);
                String remainingResponse = response.substring(index + 1);

                // An empty array is handled here because splitting "" gives one empty entry, which
                // would not match a count of 0.
                if(length == 0 && remainingResponse.isEmpty())
                {
                    return true;
                }
                String[] entries = remainingResponse.split(";");
                if(entries.length != length)
                {
                    return false;
                }
                for(String entry : entries)
                {
                    String[] splitEntry = entry.split(" ");
                    // This call is made only for its exception: a type byte past the last Type
                    // throws IndexOutOfBoundsException, which is caught below and reported as
                    // invalid.
                    MonkeyCValue.Type.fromByte(Byte.parseByte(splitEntry[0],16));
                    if(!Response.validateTypeAndValue(splitEntry[0], splitEntry[1]))
                    {
                        return false;
                    }
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(IndexOutOfBoundsException ex)
        {
            return false;
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }

    public List<MonkeyCValue> getArrayElements()
    {
        return mArrayElements;
    }
}
