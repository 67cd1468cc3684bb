package com.garmin.monkeybrains.prgreader;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Default implementation to parse PRG bytecode that contains all sections defined
 * and exposed by the current monkeybrains implementation.
 */
public class PrgParser implements IPrgParser {

    /** To check for parsability. */
    final int MINIMUM_BYTES_PER_SECTION = 8;

    // Simply loop through and parse out any EntryPoint data
    @Override
    public void parse(DataInputStream inputStream,
                      IPrgVisitor visitor) throws IOException {

        // Each section starts with an 8-byte header: an int id and an int length. Fewer than 8
        // remaining bytes end parsing, and those bytes are ignored.
        while (inputStream.available() >= MINIMUM_BYTES_PER_SECTION) {
            int sectionId = inputStream.readInt();
            int sectionLen = inputStream.readInt();

            // Checked before allocating or skipping, so a corrupt length raises an IOException.
            if (sectionLen < 0 || sectionLen > inputStream.available()) {
                throw new IOException("Invalid PRG section length: " + sectionLen);
            }

            IPrgSection section = null;

            // Only the entry points id is parsed; any other id has its whole body skipped.
            switch (sectionId) {
                case 1616953566: // entry points section sentinel
                    section = new EntryPoints();
                    break;
            }

            // Section is a do nothing, just skip over the bytes
            if (section == null) {
                inputStream.skipBytes(sectionLen);
            } else { // Read in the section data and prep for output
                byte[] byteArr = new byte[sectionLen];
                inputStream.read(byteArr);
                // ByteBuffer defaults to big-endian, matching the DataInputStream header reads.
                ByteBuffer buffer = ByteBuffer.wrap(byteArr);
                section.parse(buffer, visitor);
            }
        }
    }
}
