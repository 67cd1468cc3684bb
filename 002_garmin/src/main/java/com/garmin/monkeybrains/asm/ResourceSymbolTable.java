/*
 * Builds a table of symbol and label pairs for the output. resolve turns each symbol into its
 * symbol-map value and each label into its label-map value, then sorts entries by symbol value.
 * write emits a short count followed by one pair of ints per entry.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.monkeyc.Symbol;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResourceSymbolTable implements AssemblerEntry {

    static class Entry implements Comparable<Entry> {
        public Entry(String aSymbol, String aLabel) {
            symbol = aSymbol;
            label = aLabel;
        }

        @Override
        public int compareTo(Entry aThat) {
            // Ascending by resolved symbol value, so sorting only makes sense after resolve.
            return symbolValue - aThat.symbolValue;
        }

        public String symbol;
        public String label;
        public int symbolValue;
        public int labelValue;
    }

    public ResourceSymbolTable() {
    }

    public void add(String aSymbol, String aLabel) {
        mEntries.add(new Entry(aSymbol, aLabel));
    }

    @Override
    public int size() {
        // Two bytes for the count plus 8 per entry; 3 entries give 26.
        return 2 + mEntries.size() * 8;
    }

    @Override
    public void write(DataOutput aDis) throws AssemblerException, IOException {
        // The count is written as a signed short, so more than 32767 entries cannot be encoded.
        if (mEntries.size() > Short.MAX_VALUE) {
            throw new AssemblerException("Too many debug symbols in project.");
        }

        aDis.writeShort(mEntries.size());
        for (Entry entry : mEntries) {
            aDis.writeInt(entry.symbolValue);
            aDis.writeInt(entry.labelValue);
        }
    }

    @Override
    public void resolve(Assembler aAssembler, SymbolTable aSymbolMap, SymbolTable aLabelMap, int aOffset) throws AssemblerException {
        for (Entry entry : mEntries) {
            if (aSymbolMap.hasEntry(entry.symbol)) {
                entry.symbolValue = aSymbolMap.getEntry(entry.symbol);
                // Unmangle the symbol from the byte code.
                String unmangledSym = Symbol.unmangleSymbol(entry.symbol);
                entry.symbol = unmangledSym;
            } else {
                throw new AssemblerException("Cannot resolve symbol " + entry.symbol);
            }
            
            if (aLabelMap.hasEntry(entry.label)) {
                entry.labelValue = aLabelMap.getEntry(entry.label);
            } else {
                throw new AssemblerException("Cannot resolve symbol " + entry.label);
            }
        }
        
        // Sorted after resolution because the order depends on symbolValue.
        Collections.sort(mEntries);
    }

    private final List<Entry> mEntries = new ArrayList<Entry>();
}
