/*
 * Holds a developer signature section as an opaque byte block: parse keeps the buffer, write
 * prints it as text between a header and END, and writeBytes re-emits it after a fixed four-byte
 * value and its length.
 */
package com.garmin.connectiq.common.prgreader.developersignature;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
 * Section in a PRG file storing the signature of the developer.
 */
public class DeveloperSignatureBlock extends PrgSection {
    /**
     * Default constructor.
     */
    public DeveloperSignatureBlock() {
    }

    @Override
    public void parse(ByteBuffer data, PrgContext prgContext) {
        // No decoding happens; the whole backing array becomes the signature returned by
        // getSignature.
        mBytes = data.array();
    }

    @Override
    public void write(PrintWriter pw) {
        pw.println("DEVELOPER SIGNATURE");
        Utils.writeBytes(pw, mBytes);
        pw.println();
        pw.println("END");
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        // Writes nothing if parse never ran; an empty block still gets its leading value and a
        // zero length.
        if (mBytes != null) {
            try {
                outputStream.writeInt(0xE1C0DE12);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = String.format("Unable to write '%s' bytes: %s.",
                        "DEVELOPER SIGNATURE", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

    /**
     * Returns the stored array itself, so changes made through it alter what writeBytes emits.
     */
    public byte[] getSignature() {
        return mBytes;
    }
}
