package com.garmin.connectiq.common.prgreader.entrypoints;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Section in a PRG file storing the entry points for all applications, widgets, and watch faces.
 */
public class EntryPoints extends PrgSection {
    private final List<EntryPoint> mEntryPoints;

    public EntryPoints() {
        mEntryPoints = new ArrayList<>();
    }

    @Override
    public void parse(ByteBuffer data, PrgContext prgContext) throws PrgReaderException {
        // writeBytes emits these raw bytes, not mEntryPoints, so edits to entry points reach the
        // output only after updateEntryPoints.
        mBytes = data.array();
        // Entry point count, followed by the entry points themselves.
        int size = Utils.getUnsignedShort(data);
        for (int i = 0; i < size; i++) {
            EntryPoint entryPoint = new EntryPoint(data, prgContext);
            mEntryPoints.add(entryPoint);
        }
    }

    /**
     * Resolve all symbols for all entry points.
     *
     * @throws PrgReaderException Possibly thrown for unresolved symbols,
     *      or unhandled icon labels.
     */
    @Override
    public void resolve(PrgContext prgContext) throws PrgReaderException {
        // Resolve symbols for each entry point for this section.
        for (int i = 0; i < mEntryPoints.size(); i++) {
            // This stops at the first entry that fails, leaving later entries unresolved.
            mEntryPoints.get(i).resolve(prgContext);
        }
    }

    @Override
    public void write(PrintWriter pw) {
        pw.println("ENTRY POINTS");
        for (EntryPoint entryPoint : mEntryPoints) {
            entryPoint.write(pw);
        }
        pw.println("END");
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        if (mBytes != null) {
            try {
                // The section tag is followed by the big-endian length of the stored bytes.
                outputStream.writeInt(0x6060C0DE);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = String.format("Unable to write '%s' bytes: %s.",
                        "ENTRY POINTS", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

    /**
     * @return list of EntryPoint objects within this section of the PRG.
     */
    public List<EntryPoint> getEntryPoints() {
        return mEntryPoints;
    }

    /**
     * Rebuilds this section's bytes from the current entry points.
     */
    public void updateEntryPoints() throws PrgReaderException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(byteStream);

        try {
            // Update the entry points data
            outputStream.writeShort(mEntryPoints.size());
            for (EntryPoint e : mEntryPoints) {
                e.writeBytes(outputStream);
            }
        } catch (IOException ex) {
            String message = String.format("Unable to update '%s' bytes: %s",
                    "ENTRY POINTS", ex.getMessage());
            throw new PrgReaderException(message);
        }
        // mBytes is replaced only after every entry is written. On an IOException the previous
        // bytes stay.
        mBytes = byteStream.toByteArray();
    }
}
