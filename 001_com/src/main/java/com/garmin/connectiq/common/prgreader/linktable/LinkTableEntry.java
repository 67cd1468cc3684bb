package com.garmin.connectiq.common.prgreader.linktable;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;

import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
 * Class to represent link table entry
 *
 * Format: a 32-bit module name id followed by a 32-bit class name id.
 */
public class LinkTableEntry {

    /** Format for link table entry */
    private static final String LINK_TABLE_ENTRY_FORMAT = " : %s %s";

    /** Module name index */
    private final int mModuleId;

    /** Class name index */
    private final int mClassId;

    /** Module name symbol */
    private String mModuleSymbol;

    /** Class name symbol */
    private String mClassSymbol;

    /**
     * Link Table Entry constructor.
     * Builds a LinkTableEntry from the binary data of the link table.
     *
     * @param data ByteBuffer containing the link table entries
     */
    LinkTableEntry(ByteBuffer data) {
        // Reads 8 bytes, module id first and then class id. Swapping these reads would swap the
        // two symbols.
        mModuleId = data.getInt();
        mClassId = data.getInt();
    }

    /**
     * Resolve the Link Table Entry. Requires the PrgSections to be fully parsed.
     *
     * @param context PrgContext object
     */
    public void resolve(PrgContext context) throws PrgReaderException {

        // Without debug XML the symbols stay null, so resolve() always throws.
        DebugXml debugXml = context.getDebugXml();
        if (debugXml != null) {
            mModuleSymbol = debugXml.getSymbol(mModuleId);
            mClassSymbol = debugXml.getSymbol(mClassId);
        }

        // This also throws when the lookup misses either id. The message shows the "sym_<id>"
        // fallback for the missing one.
        if (mModuleSymbol == null || mClassSymbol == null) {
            throw new PrgReaderException("Could not resolve LinkTableEntry: '" + getModuleSymbol() + " " + getClassSymbol() + "'.");
        }

    }

    /**
     * Logs the string representation of object. If Link Table Entry is resolved,
     * Module Name and Class Name symbols are shown. Otherwise, indices are shown.
     *
     * @param pw Stream to write to
     */
    public void write(PrintWriter pw) {
        // Before resolution this prints the fallbacks, for example " : sym_<3> sym_<7>".
        pw.println(String.format(LINK_TABLE_ENTRY_FORMAT, getModuleSymbol(), getClassSymbol()));
    }


    /**
     * Get Module Name ID
     *
     * @return Module Name index
     */
    public int getModuleId() {
        return mModuleId;
    }

    /**
     * Get Module Name symbol
     *
     * @return Module Name symbol
     */
    public String getModuleSymbol() {
        return getSymbol(mModuleId, mModuleSymbol);
    }

    /**
     * Get Class Name ID
     *
     * @return Class Name index
     */
    public int getClassId() {
        return mClassId;
    }

    /**
     * Get Class Name symbol
     *
     * @return Class Name symbol
     */
    public String getClassSymbol() {
        return getSymbol(mClassId, mClassSymbol);
    }

    /**
     * Returns "sym_<id>" when the symbol is unresolved, so callers never get null.
     */
    private String getSymbol(int symbolId, String symbol) {
        if (symbol == null) {
            return "sym_" + "<" + Integer.toString(symbolId) + ">";
        } else {
            return symbol;
        }
    }
}
