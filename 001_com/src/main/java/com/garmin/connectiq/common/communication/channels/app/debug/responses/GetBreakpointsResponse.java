/*
 * Parses a breakpoint-list reply, a hex count followed by that many space-separated hex program
 * counters, into a list of Integers. The constructor builds the list only when succeeded() is
 * true; otherwise the list is null.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.responses;

import java.util.ArrayList;
import java.util.List;

public class GetBreakpointsResponse extends Response
{
    private final List<Integer> mBreakpoints;

    public GetBreakpointsResponse(String rawResponse)
    {
        super(rawResponse);
        if(succeeded())
        {
            mBreakpoints = makeBreakpoints(rawResponse);
        }
        else
        {
            mBreakpoints = null;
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
            // The count must match exactly, so "2 100 200" splits into 3 fields; "0" alone gives
            // an empty list.
            if(splitResponse.length != size + 1)
            {
                return false;
            }
            for(int i = 1; i < splitResponse.length; i++)
            {
                // Each PC is read as an unsigned 32-bit value, up to ffffffff.
                Integer.parseUnsignedInt(splitResponse[i], 16);
            }
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
        return true;
    }

    private List<Integer> makeBreakpoints(String response)
    {
        List<Integer> breakpoints = new ArrayList<>();
        String[] splitBreakpoints = response.split(" ");
        for(int i = 1; i < splitBreakpoints.length; i++)
        {
            // Index 0, the count, is skipped; PCs above 7fffffff wrap to negative ints, so
            // "80000000" becomes -2147483648.
            int pc = Integer.parseUnsignedInt(splitBreakpoints[i], 16);
            breakpoints.add(pc);
        }

        return breakpoints;
    }

    public List<Integer> getBreakpoints()
    {
        return mBreakpoints;
    }
}
