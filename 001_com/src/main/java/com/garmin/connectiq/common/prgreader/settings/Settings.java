/*
 * Holds a PRG settings section as an opaque byte array. parse keeps the buffer's backing array,
 * write prints it as a hex listing for the text dump, and writeBytes writes it back as a fixed
 * int, then a length, then the raw bytes. Nothing inside the bytes is interpreted.
 */
package com.garmin.connectiq.common.prgreader.settings;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
 * Container class for a settings section contained in a PRG file.
 */
public class Settings extends PrgSection {

    /**
     * Right-aligns the row label to the width of "BYTES" (5). Continuation rows are formatted with
     * an empty string, so they get the same 7-character indent and the hex columns line up.
     */
    private static final String SETTINGS_LINE_PREFIX_FORMAT = "  %" + Integer.toString("BYTES".length()) + "s";
    private static final String SETTINGS_BYTE_FORMAT = " 0x%02X";

    /**
     * Starts empty so write and writeBytes work before parse; write then prints only the SETTINGS
     * and END lines.
     */
    public Settings()
    {
        mBytes = new byte[0];
    }

    //- Public methods ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void parse(ByteBuffer reader, PrgContext prgContext)
    {
        // Keeps the reader's entire backing array; the reader's position and limit are not
        // consulted.
        mBytes = reader.array();
    }

    @Override
    public void write(PrintWriter pw)
    {
        pw.println("SETTINGS");
        if (mBytes.length > 0) {
            pw.print(String.format(SETTINGS_LINE_PREFIX_FORMAT, "BYTES"));
            // %02X on a byte prints its unsigned two-digit form, so -1 appears as 0xFF.
            pw.print(String.format(SETTINGS_BYTE_FORMAT, mBytes[0]));
            for (int i = 1; i < mBytes.length; i++) {
                // Eight bytes go on each row. Byte 0 is printed before the loop, so a row break
                // falls before indices 8, 16 and so on; for 10 bytes the first row holds indices 0
                // to 7 and the second holds 8 and 9.
                if (i % 8 == 0) {
                    pw.println();
                    pw.print(String.format(SETTINGS_LINE_PREFIX_FORMAT, ""));
                }
                pw.print(String.format(SETTINGS_BYTE_FORMAT, mBytes[i]));
            }
            pw.println(";");
        }
        pw.println("END");
    }

    /**
     * Write the settings to an {@link DataOutputStream}.
     *
     * @param outputStream The {@link DataOutputStream} to write the settings to.
     *
     * @throws PrgReaderException
     */
    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException
    {
        if (mBytes != null) {
            try {
                // The stream gets a fixed int first, then the byte count, then the bytes; an empty
                // section writes just the two ints.
                outputStream.writeInt(1584862309);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = String.format("Unable to write '%s' bytes: %s.", "SETTINGS", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

    //- Getters and setters ----------------------------------------------------------------------------------------------------------------

    public byte[] getSettings()
    {
        return mBytes;
    }

}
