/*
 * Reads the PC-to-line-number section: an unsigned 16-bit entry count, then that many 16-byte
 * entries, each decoded by LineNumberEntry against the shared PrgContext. parse must run first,
 * because it fills both the entry list that write prints and the byte array that writeBytes copies
 * back out after a section tag and length.
 */
package com.garmin.connectiq.common.prgreader.pctolinenumber;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PcToLineNumber extends PrgSection {

    /** ArrayList of line number entries */
    private ArrayList<LineNumberEntry> mLineNumberEntries = new ArrayList<>();

    @Override
    public void parse(ByteBuffer data, PrgContext prgContext) throws PrgReaderException {

        mBytes = data.array();

        // Read the number of line number entries
        int size = Utils.getUnsignedShort(data);

        // Read the line number entries
        for (int i = 0; i < size; ++i) {
            // Entries are read in order, and an unrecognized PC section throws here, which leaves
            // the entries already read in the list.
            mLineNumberEntries.add(new LineNumberEntry(data, prgContext));
        }
    }

    @Override
    public void write(PrintWriter pw) {
        pw.println("LINENUM");

        for (LineNumberEntry lne : mLineNumberEntries) {
            lne.write(pw);
        }

        pw.println("END");
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        // Before parse runs, mBytes is null and nothing is written.
        if (mBytes != null) {
            try {
                outputStream.writeInt(0xC0DE7AB1);
                outputStream.writeInt(mBytes.length);
                // An empty array writes only the tag and a zero length.
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = String.format("Unable to write '%s' bytes: %s.", "LINENUM", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

    public ArrayList<LineNumberEntry> getLineNumberEntries() {
        return mLineNumberEntries;
    }
}
