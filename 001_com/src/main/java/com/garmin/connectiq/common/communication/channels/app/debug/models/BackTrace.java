/*
 * An ordered list of program-counter-to-line table entries that prints as a stack-trace block, one
 * frame per entry in list order.
 */
package com.garmin.connectiq.common.communication.channels.app.debug.models;

import com.garmin.connectiq.common.debug.PcToLineNumberTableEntry;

import java.util.ArrayList;

public class BackTrace extends ArrayList<PcToLineNumberTableEntry>
{
    private static final long serialVersionUID = -965420627522024932L;

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Each entry gives a line such as "    at foo (main:12)" ending in a newline, so an empty
        // list prints as an empty string.
        for(int i = 0; i < this.size(); i++)
        {
            sb.append("    at " + this.get(i).getSymbol());
            sb.append(" (" + this.get(i).getFilename() + ":" + this.get(i).getLineNumber() + ")\n");
        }
        return sb.toString();
    }
}
