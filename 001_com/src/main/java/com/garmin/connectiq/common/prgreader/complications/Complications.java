/*
 * Holds the complications section of a PRG. parse reads a count byte and builds that many
 * Complication records from the buffer; resolve then asks each record to look up its symbol names,
 * and write prints them in order between COMPLICATIONS and END. writeBytes re-emits the array
 * captured during parse, so it writes nothing unless parse ran first.
 */
package com.garmin.connectiq.common.prgreader.complications;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the Complications section of the PRG.
 */

public class Complications extends PrgSection {
    private final List<Complication> mComplications = new ArrayList<>();

    @Override
    public void parse(ByteBuffer data, PrgContext prgContext) throws PrgReaderException {
        // Keeps the whole backing array, not just the bytes from the current position, for
        // writeBytes.
        this.mBytes = data.array();
        // The count is a single unsigned byte, so there are at most 255 records, and each
        // Complication advances the buffer past its own bytes.
        int complicationCount = Utils.getUnsignedByte(data);
        for (int i=0; i<complicationCount; i++) {
            this.mComplications.add(new Complication(data));
        }
    }

    @Override
    public void resolve(PrgContext prgContext) throws PrgReaderException {
        for (int i = 0; i< mComplications.size(); i++) {
            this.mComplications.get(i).resolve(prgContext);
        }
    }

    @Override
    public void write(PrintWriter pw) {
        pw.println("COMPLICATIONS");
        for (Complication complication : this.mComplications) {
            complication.write(pw);
        }
        pw.println("END");
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        if (this.mBytes != null) {
            try {
                // Complications section marker
                outputStream.writeInt(-87106950);
                outputStream.writeInt(this.mBytes.length);
                if (this.mBytes.length > 0) {
                    outputStream.write(this.mBytes);
                }

            } catch (IOException ex) {
                String format = "Unable to write '%s' bytes: %s.";
                String msg = String.format(format, "COMPLICATIONS", ex.getMessage());
                throw new PrgReaderException(msg);
            }
        }
    }

    public List<Complication> getComplications() {
        return this.mComplications;
    }
}
