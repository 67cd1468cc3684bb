/*
 * Reads a debug section as a run of string definitions. It keeps the raw buffer so writeBytes can
 * re-emit it unchanged, while write prints the parsed entries as text. parse must run before
 * either output method is useful: until then mBytes is null and writeBytes writes nothing.
 */
package com.garmin.connectiq.common.prgreader.debug;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.data.Stringdef;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"checkstyle:javadoc"})
public class Debug extends PrgSection {
    // Length given by the caller at construction; parse neither reads nor checks it.
    private final int mLength;
    private final List<Stringdef> mStringdefs;

    public Debug(int length) {
        mLength = length;
        mStringdefs = new ArrayList<>();
    }

    @Override
    public void parse(ByteBuffer data, PrgContext prgContext) throws PrgReaderException {
        // Keeps the buffer's whole backing array, not just the bytes from the current position, so
        // writeBytes re-emits exactly what was handed in.
        mBytes = data.array();
        while (data.hasRemaining()) {
            int dataOffset = data.position();
            // get() returns a signed byte, so a lead byte of 0x80 or above becomes negative and
            // can never match the ordinal.
            int sentinel = data.get();
            if (sentinel == ResourceType.STRING.ordinal()) {
                // dataOffset points at the lead byte itself; Stringdef has to move the buffer past
                // its entry or this loop never ends.
                mStringdefs.add(new Stringdef(data, dataOffset, prgContext, true));

            } else {
                // Any other lead byte aborts the whole parse; entries added before it stay in the
                // list.
                String message = "Unsupported debug definition found.";
                throw new PrgReaderException(message);
            }
        }
    }

    @Override
    public void write(PrintWriter pw) {
        pw.println("DEBUG");
        for (Stringdef sd : mStringdefs) {
            sd.write(pw);
        }
        pw.println("END");
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        if (mBytes != null) {
            try {
                outputStream.writeInt(0xD0000D1E);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = String.format("Unable to write '%s' bytes: %s.",
                        "DEBUG", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

    public int getLength() {
        return mLength;
    }

    public List<Stringdef> getStringdefs() {
        return mStringdefs;
    }
}
