/*
 * Parses a backtrace reply into the list of program counters it contains. The reply is a hex frame
 * count, then a space, then colon-separated hex PCs, so "2 1000:2f0" gives [4096, 752].
 * responseValid checks this shape. The constructor calls makeBackTrace only when succeeded() is
 * true and leaves the list null otherwise.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

import java.util.ArrayList;
import java.util.List;

public class GetBackTraceResponse extends Response
{
    private final List<Integer> mBackTrace;

    public GetBackTraceResponse(String rawResponse)
    {
        super(rawResponse);
        if(succeeded())
        {
            mBackTrace = makeBackTrace(rawResponse);
        }
        else
        {
            mBackTrace = null;
        }
    }

    @Override
    protected boolean responseValid(String response)
    {
        if(response.equals("-1"))
        {
            return true;
        }
        String[] splitResponse = response.split(" ");
        try
        {
            int size = Integer.parseInt(splitResponse[0], 16);
            if(size == 0)
            {
                // A zero count must stand alone: "0" is valid, but "0 10" is not.
                return splitResponse.length == 1;
            }
            else
            {
                String[] pcValues = splitResponse[1].split(":");
                if(pcValues.length != size)
                {
                    return false;
                }
                for(int i = 0; i < pcValues.length; i++)
                {
                    // Each PC is parsed as a long so values up to ffffffff pass; the result is
                    // discarded.
                    Long.parseLong(pcValues[i], 16);
                }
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
        return true;
    }

    private List<Integer> makeBackTrace(String response)
    {
        List<Integer> backTrace = new ArrayList<>();
        String[] splitResponse = response.split(" ");

        int size = Integer.parseInt(splitResponse[0],16);
        // A nonzero count reads the second field, which validation has already required.
        if(size > 0)
        {
            String[] pcValues = splitResponse[1].split(":");
            for(int i = 0; i < pcValues.length; i++)
            {
                // The cast keeps the low 32 bits, so "ffffffff" becomes -1 in the list.
                int pc = (int) Long.parseLong(pcValues[i],16);
                backTrace.add(pc);
            }
        }

        return backTrace;
    }

    public List<Integer> getBackTrace()
    {
        return mBackTrace;
    }
}
