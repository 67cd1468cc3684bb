package com.garmin.connectiq.common.prgreader.appunlock;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
 * Represents the 'APP UNLOCK' PRG file section. Refer the
 * {@link PrgSection} class for more documentation.
 */
public class AppUnlock extends PrgSection {

    /**
     * The APP UNLOCK section flags field name.
     */
    private static final String FLAGS = "Flags";

    /**
     * The APP UNLOCK section unit identifier field name.
     */
    private static final String UNIT_ID = "Unit ID";

    /**
     * The APP UNLOCK section field format.
     */
    private static final String APP_UNLOCK_FIELD_FORMAT = " %s: %s";

    /**
     * The flags assigned to the application.
     */
    private int mFlags;

    /**
     * The unit identifier.
     */
    private int mUnitId;

    /**
     * The flags int is read in the buffer's own byte order, and the unit ID is then read as four
     * bytes taken in reverse.
     */
    @Override
    public void parse(final ByteBuffer data, final PrgContext prgContext) {
        mBytes = data.array();

        // Parse the APP UNLOCK section.
        mFlags = data.getInt();

        // The unit ID is stored reversed.
        byte[] unitIdBytes = new byte[4];
        // Filling the array from the last slot backwards and then reading it big-endian gives a
        // little-endian value. Bytes 01 02 03 04 become 0x04030201.
        for (int i = unitIdBytes.length - 1; i >= 0; i--) {
            unitIdBytes[i] = data.get();
        }
        final ByteBuffer unitIdBuffer = ByteBuffer.wrap(unitIdBytes);
        mUnitId = unitIdBuffer.getInt();
    }

    @Override
    public void write(final PrintWriter pw) {
        pw.println("APP UNLOCK");
        pw.println(String.format(APP_UNLOCK_FIELD_FORMAT, FLAGS, Integer.toString(mFlags)));
        // Widening to long keeps the sign, so the value is masked to print a unit ID with the top
        // bit set as an unsigned number.
        pw.println(String.format(APP_UNLOCK_FIELD_FORMAT, UNIT_ID, Long.toString(mUnitId & 0xFFFFFFFFL)));
        pw.println("END");
    }

    @Override
    public void writeBytes(final DataOutputStream outputStream) throws PrgReaderException {
        // Writes the raw section bytes, not mFlags and mUnitId, so the parsed fields never change
        // the output.
        if (mBytes != null) {
            try {
                outputStream.writeInt(-804148571);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (final IOException ex) {
                final String message = String.format("Unable to write '%s' bytes: %s.",
                        "APP UNLOCK", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

    public int getUnitId() { return mUnitId; }

    public int getFlags() { return mFlags; }
}
