package com.garmin.connectiq.common.prgreader.linktable;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to encapsulate the link table
 */

public class LinkTable extends PrgSection {

    /** Link table prefix */
    public static final String LINK_TABLE_LABEL_PREFIX = "linkTable_";

    /** Link table */
    private final HashMap<Integer, LinkTableEntry> mLinkTable = new HashMap<>();

    /** Flag indicating if section is resolved */
    private boolean mIsResolved = false;

    /**
     * The count is unsigned 16-bit (0 to 65535) and each entry takes 8 bytes. The entry index is
     * its key both here and in the context.
     */
    @Override
    public void parse(ByteBuffer data, PrgContext prgContext) {

        mBytes = data.array();

        // Read number of link table entries
        int size = Utils.getUnsignedShort(data);

        // Read link table entries
        for (int i = 0; i < size; i++) {
            LinkTableEntry lte = new LinkTableEntry(data);

            // Add to prgContext link table
            prgContext.addLinkTableEntry(i, lte);

            // Add to local link table
            mLinkTable.put(i, lte);
        }
    }

    @Override
    public void resolve(PrgContext prgContext) throws PrgReaderException {

        // Resolve each link table entry
        for (LinkTableEntry lte : mLinkTable.values()) {
            // The first entry that cannot be resolved throws, and mIsResolved then stays false.
            lte.resolve(prgContext);
        }

        mIsResolved = true;
    }

    @Override
    public void write(PrintWriter pw) {

        pw.println("LINKTABLE");

        // HashMap makes no ordering promise, so the listing order is not fixed by this code.
        for (Map.Entry<Integer, LinkTableEntry> e : mLinkTable.entrySet()) {

            // For unresolved entries, show the label
            if (!mIsResolved) {
                // The index label is printed only before resolve() has succeeded.
                pw.println(LINK_TABLE_LABEL_PREFIX + "<" + e.getKey().toString() + ">");
            }

            e.getValue().write(pw);
        }

        pw.println("END");
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        if (mBytes != null) {
            try {
                // Section tag written ahead of the length and raw bytes.
                outputStream.writeInt(0xC1A557B1);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = String.format("Unable to write '%s' bytes: %s.", "LINKTABLE", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }


    /**
     * Get the link table
     *
     * @return link table
     */
    public HashMap<Integer, LinkTableEntry> getLinkTable() {
        // Returns the live map, so changes made by callers affect write().
        return mLinkTable;
    }
}
