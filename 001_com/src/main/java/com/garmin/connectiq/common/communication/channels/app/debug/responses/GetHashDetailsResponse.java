/*
 * Parses a hash-details reply of the form "[count]keyType keyValue:valueType valueValue;...", all
 * in hex, into a map from key MonkeyCValue to value MonkeyCValue. responseValid checks the count
 * against the entries and checks both pairs in each entry. Only when succeeded() is true does the
 * constructor fill a LinkedHashMap, which keeps reply order; otherwise the map is null.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class GetHashDetailsResponse extends Response
{
    private final HashMap<MonkeyCValue, MonkeyCValue> mHashEntries;

    public GetHashDetailsResponse(String rawResponse)
    {
        super(rawResponse);
        if(succeeded())
        {
            mHashEntries = new LinkedHashMap<>();
            String remainingResponse = rawResponse.substring(rawResponse.indexOf("]") + 1);
            if(!remainingResponse.isEmpty())
            {
                String[] splitResponse = remainingResponse.split(";");
                for(String entry : splitResponse)
                {
                    // Splitting on either a space or a colon gives four fields: key type, key
                    // value, value type and value value; so "3 a:1 5" maps STRING 10 to INT 5.
                    String[] splitEntry = entry.split("[ :]");
                    // Equal keys collapse because MonkeyCValue defines equals and hashCode, so a
                    // later duplicate replaces the earlier entry.
                    mHashEntries.put(new MonkeyCValue(splitEntry[0], splitEntry[1]), new MonkeyCValue(splitEntry[2], splitEntry[3]));
                }
            }
        }
        else
        {
            mHashEntries = null;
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
                int length = Integer.parseInt(response.substring(1, index), 16);
                String remainingResponse = response.substring(index + 1);

                // "[0]" is accepted before splitting, since splitting an empty remainder gives one
                // empty entry and a count mismatch.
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
                    String[] splitEntry = entry.split("[ :]");
                    // Entries with fewer than four fields fail here instead of throwing when
                    // fields are indexed.
                    if(splitEntry.length < 4 || !Response.validateTypeAndValue(splitEntry[0], splitEntry[1]) || !Response.validateTypeAndValue(splitEntry[2], splitEntry[3]))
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
        catch (NumberFormatException ex)
        {
            return false;
        }
    }

    public HashMap<MonkeyCValue, MonkeyCValue> getHashEntries()
    {
        return mHashEntries;
    }
}
