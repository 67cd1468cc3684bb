/*
 * Stores the raw bytes of one program-file section as they were read, then either prints them as a
 * text block between a section heading and END, or writes them back as a binary record. That
 * record is an int identifier, the byte count, then the bytes.
 */
package com.garmin.connectiq.common.prgreader.appstoresignature;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
 * Represents the 'APP STORE SIGNATURE' PRG file section. Refer the
 * {@link PrgSection} class for more documentation.
 */
public class AppStoreSignatureBlock extends PrgSection {

    /**
     * Keeps the buffer's whole backing array, whatever its position or limit, with nothing decoded
     * from it.
     */
    @Override
    public void parse(final ByteBuffer data, final PrgContext prgContext) {
        // Parse the section.
        mBytes = data.array();
    }

    @Override
    public void write(final PrintWriter pw) {
        pw.println("APP STORE SIGNATURE");
        Utils.writeBytes(pw, mBytes);
        pw.println();
        pw.println("END");        
    }

    @Override
    public void writeBytes(final DataOutputStream outputStream) throws PrgReaderException {
        // Before parse runs mBytes is null, so nothing is written, not even the header.
        if (mBytes != null) {
            try {
                // Both ints are written big-endian by DataOutputStream, the identifier first and
                // then the length.
                outputStream.writeInt(20833);
                outputStream.writeInt(mBytes.length);
                // An empty array still gets its identifier and a zero length.
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (final IOException ex) {
                final String message = String.format("Unable to write '%s' bytes: %s.",
                        "APP STORE SIGNATURE", ex.getMessage());
                // Wraps the IOException so callers only have to handle PrgReaderException.
                throw new PrgReaderException(message);
            }
        }
    }

    /**
     * Returns the stored array itself, so any change to it shows up in later writes.
     */
    public byte[] getSignature() { return mBytes; }
}
