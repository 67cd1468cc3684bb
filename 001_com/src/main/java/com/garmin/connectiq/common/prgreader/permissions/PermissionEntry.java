package com.garmin.connectiq.common.prgreader.permissions;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;

import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
 * One permission from the permissions section. It is stored as the raw id read from the section,
 * and resolved to a symbol name through debug.xml.
 */
public class PermissionEntry {
    private static final String      PERMISSION_ENTRY_FORMAT = "  %s";
    private final int                mPermissionId;
    private       String             mPermissionSymbol;

    PermissionEntry(ByteBuffer data) {
        // Consumes exactly 4 bytes in the buffer's byte order, so each entry advances the section
        // buffer by 4.
        mPermissionId = data.getInt();
    }

    public void resolve(PrgContext context) throws PrgReaderException {
        DebugXml debugXml = context.getDebugXml();
        if (debugXml != null) {
            mPermissionSymbol = debugXml.getSymbol(mPermissionId);
        }

        // Fails both when no debug.xml is available and when debug.xml has no symbol for the id.
        // The message then shows the sym_<id> fallback.
        if (mPermissionSymbol == null) {
            throw new PrgReaderException("Could not resolve Permission: '" + getPermissionSymbol() + "'.");
        }
    }

    public void write(PrintWriter pw) {
        pw.println(String.format(PERMISSION_ENTRY_FORMAT, getPermissionSymbol()));
    }

    /**
     * Returns a name for this permission.
     * The debug.xml file is used to retrieve this symbol during resolution.
     * 'sym_<permission-id>' is returned if the symbol has not been resolved.
     * @return A symbol for this permission.
     */
    public String getPermissionSymbol() {
        if (mPermissionSymbol == null) {
            return "sym_<" + Integer.toString(mPermissionId) + ">";
        }
        return mPermissionSymbol;
    }

    public int getPermissionId() { return mPermissionId; }
}
