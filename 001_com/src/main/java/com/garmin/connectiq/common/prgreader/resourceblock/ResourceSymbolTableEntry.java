/*
 * Holds one symbol id and byte offset pair from a resource symbol table. `resolve` swaps the
 * numeric id for its debug symbol name, which `write` prints together with the label found at the
 * offset.
 */
package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.resourceblock.ResourceBlockProcessor.Label;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Resource symbol table entry.
 */
public class ResourceSymbolTableEntry {
    private static final String ENTRY_FORMAT = "    %s @%s%n";
    private final int mSymbolId;
    /**
     * Null until `resolve` succeeds.
     */
    private String mSymbol;
    private int mOffset;
    
    public ResourceSymbolTableEntry(int symbolId, int offset) {
        mSymbolId = symbolId;
        mOffset = offset;
        mSymbol = null;
    }
    
    /**
     * Needs the context to hold debug data. The error message goes through `getSymbol`, so it
     * shows the numeric id, since `mSymbol` is still null at that point.
     */
    public void resolve(PrgContext context) throws PrgReaderException {
        mSymbol = context.getDebugXml().getSymbol(mSymbolId);
        if (mSymbol == null) {
            String message = String.format("Could not resolve resource symbol table symbol: \'%s\'.", getSymbol());
            throw new PrgReaderException(message);
        }
    }
    
    /**
     * Expects `labelMap` to hold a label at `mOffset`.
     */
    public void write(PrintWriter pw, Map<Integer, Label> labelMap) {
        pw.print(String.format(ENTRY_FORMAT, getSymbol(), labelMap.get(Integer.valueOf(mOffset)).getLabel()));
    }

    /**
     * `DataOutputStream` writes both ints big-endian, 8 bytes in all.
     */
    public void writeBytes(DataOutputStream outputStream) throws IOException {
        outputStream.writeInt(mSymbolId);
        outputStream.writeInt(mOffset);
    }
    
    public int getSymbolId() {
        return (mSymbolId);
    }  
    
    /**
     * Falls back to the id in decimal, so a symbol id of 42 prints as "42".
     */
    public String getSymbol() {
        if (mSymbol == null) {
            return (Integer.toString(mSymbolId));
        }
        return (mSymbol);
    }
    
    /**
     * The offset is the only mutable part, so the entry can point at a new location.
     */
    public void setOffset(int offset) {
        mOffset = offset;
    }
    
    public int getOffset() {
        return (mOffset);
    }
    
    /**
     * Two 4-byte ints, matching `writeBytes`.
     */
    public int getSizeInBytes() {
        int size = 8;
        return size;
    }
}
