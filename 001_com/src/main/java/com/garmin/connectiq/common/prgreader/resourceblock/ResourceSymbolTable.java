/*
 * Holds one parsed symbol table as a list of entries plus the byte offset where the table sits.
 * The table can resolve its entries' symbols, print itself as a labelled listing, or serialize
 * itself back into the layout it was read from.
 */
package com.garmin.connectiq.common.prgreader.resourceblock;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.resourceblock.ResourceBlockProcessor.Label;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

/**
 * Resource symbol table, consisting of zero or more entries.
 */
public class ResourceSymbolTable extends ArrayList<ResourceSymbolTableEntry> {
    
    private static final long serialVersionUID = 1L;
    /**
     * Used as the key for looking up this table's own label when printing.
     */
    private final int mOffset;
    
    ResourceSymbolTable(int offset) {
        mOffset = offset;
    }

    public void resolve(PrgContext context) throws PrgReaderException {
        for (ResourceSymbolTableEntry resourceSymbolTableEntry : this) {
            resourceSymbolTableEntry.resolve(context);
        }
    }
    
    /**
     * Tables without a label then print the plain foreground header.
     */
    public void write(PrintWriter pw, Map<Integer, Label> labelMap) {
        write(pw, labelMap, PrgContext.PolyAppType.FOREGROUND);
    }
    
    /**
     * With a label at `mOffset`, it prints "label:" followed by a plain SYMBOLTABLE line, whatever
     * the app type. Otherwise it prints no label line, and the header names the app type. Each
     * entry prints one line, and an END line closes the table.
     */
    public void write(PrintWriter pw, Map<Integer, Label> labelMap, PrgContext.PolyAppType appType) {
        Label label = labelMap.get(Integer.valueOf(mOffset));
        if (label != null) {
            pw.println(label.getLabel() + ":");
            pw.println("  SYMBOLTABLE");
        } else {
            switch (appType) {
                case BACKGROUND:
                    pw.println("  SYMBOLTABLE BACKGROUND");
                    break;
                case GLANCE:
                    pw.println("  SYMBOLTABLE GLANCE");
                    break;
                case FOREGROUND:
                    pw.println("  SYMBOLTABLE");
                    break;
                default:
                    break;
            }
        }
        for (ResourceSymbolTableEntry resourceSymbolTableEntry : this) {
            resourceSymbolTableEntry.write(pw, labelMap);
        }
        pw.println("  END");
    }

    /**
     * Writes a 16-bit count and then each entry's 8 bytes, the same layout that
     * `ResourceBlockProcessor` reads.
     */
    public void writeBytes(DataOutputStream outputStream) throws IOException {
        outputStream.writeShort(size());
        for (int i = 0; i < size(); i++) {
            get(i).writeBytes(outputStream);
        }
    }
    
    public int getOffset() {
        return mOffset;
    }
    
    /**
     * Two bytes for the count plus 8 per entry, so three entries give 2 + 24 = 26.
     */
    public int getSizeInBytes() {
        int size = 2;
        for (int i = 0; i < size(); i++) {
            size += get(i).getSizeInBytes();
        }
        return size;
    }
}
