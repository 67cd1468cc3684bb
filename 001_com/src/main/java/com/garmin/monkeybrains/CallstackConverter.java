package com.garmin.monkeybrains;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.debug.PcToLineNumberTable;
import com.garmin.connectiq.common.debug.PcToLineNumberTableEntry;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class CallstackConverter {

    /**
     * When the debug XML is read, each input string gives exactly one element, in input order, so
     * the output index matches the input index. An unparseable value gives null. A pc with no
     * table line or outside every function of the debug XML, or any pc when reading fails, gives
     * an entry holding only the pc.
     */
    public static List<PcToLineNumberTableEntry> convert(InputStream debugXmlStream,
                                                         List<String> hexPcValues) {
        LinkedList<PcToLineNumberTableEntry> entries = new LinkedList<PcToLineNumberTableEntry>();
        final DebugXmlReader xmlReader = new DebugXmlReader();
        try {
            DebugXml debugXml = xmlReader.readDebugXml(debugXmlStream);
            PcToLineNumberTable table = debugXml.getPcToLineNumberTable();
            for (String hexPcValue : hexPcValues) {
                try {
                    // Integer.decode takes decimal, "0x" or "#" hex, and a leading "0" as octal.
                    // So "0x1A" is 26 and "010" is 8. Values above 0x7FFFFFFF throw.
                    int pcValue = Integer.decode(hexPcValue);
                    PcToLineNumberTableEntry entry = debugXml.getFunctionTable().get(pcValue) != null
                            ? table.findLine(pcValue) : null;
                    if (entry != null) {
                        entries.add(entry);
                    }
                    else {
                        entries.add(new PcToLineNumberTableEntry(null, 0, pcValue, null, null, 0));
                    }
                }
                catch (NumberFormatException exception) {
                    // A null placeholder keeps later results at the same index as their inputs.
                    entries.add(null);
                }
            }
        }
        catch (Exception e) {
            // Any failure to read or use the XML lands here, and every parseable pc is still
            // returned without line data.
            entries.clear();
            for (String hexPcValue : hexPcValues) {
                try {
                    int pcValue = Integer.decode(hexPcValue);
                    entries.add(new PcToLineNumberTableEntry(null, 0, pcValue, null, null, 0));
                }
                catch (NumberFormatException exception) {
                    entries.add(null);
                }
            }
        }

        return entries;
    }
}
