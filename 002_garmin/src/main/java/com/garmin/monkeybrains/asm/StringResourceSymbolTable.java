/*
 * Builds, from a set of symbol names, a table with a header of offset and symbol-id pairs followed
 * by each symbol's StringResourceSymbol data. resolve sorts entries by name, looks up their ids,
 * and gives each entry the running byte offset of its data in the trailing section. write emits
 * the count, the header, then the data in that same order.
 */
package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class StringResourceSymbolTable implements AssemblerEntry {

    static class Entry implements Comparable<Entry> {
        public Entry(String aSymbol) {
            symbol = aSymbol;
            resource = new StringResourceSymbol(symbol);
        }

        public int compareTo(Entry aThat) {
            return symbol.compareTo(aThat.symbol);
        }

        public String symbol;
        public int symbolValue;
        public int offset;
        public StringResourceSymbol resource;
    }

    public StringResourceSymbolTable(HashSet<String> aSymbols) {
        for (String s : aSymbols) {
            add(s);
        }
    }

    @Override
    public int size() {
        // Example: two entries whose resources take 5 and 7 bytes give 2 + 16 + 12 = 30.
        int size = 2 + mEntries.size() * 8;
        for (Entry e : mEntries) {
            size += e.resource.size();
        }
        return size;
    }

    @Override
    public void write(DataOutput aDis) throws IOException {
        aDis.writeShort(mEntries.size());

        for (Entry entry : mEntries) {
            aDis.writeInt(entry.offset);
            aDis.writeInt(entry.symbolValue);
        }

        for (Entry entry : mEntries) {
            entry.resource.write(aDis);
        }
    }

    @Override
    public void resolve(Assembler aAssembler, SymbolTable aSymbolMap, SymbolTable aLabelMap, int aOffset) throws AssemblerException {
        // Sorting by name fixes the order regardless of how the HashSet was iterated, and write
        // relies on that same order.
        Collections.sort(mEntries);
        int symbolOffset = 0;
        for (Entry entry : mEntries) {
            if (aSymbolMap.hasEntry(entry.symbol)) {
                entry.symbolValue = aSymbolMap.getEntry(entry.symbol);
                // Offsets count from the start of the data section: with resources of 5 and 7
                // bytes, the offsets are 0 and 5.
                entry.offset = symbolOffset;
                symbolOffset += entry.resource.size();
            } else {
                throw new AssemblerException("Cannot resolve symbol " + entry.symbol);
            }
        }
    }

    private void add(String aSymbol) {
        mEntries.add(new Entry(aSymbol));
    }

    private final List<Entry> mEntries = new ArrayList<Entry>();
}
