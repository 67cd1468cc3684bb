/*
 * Builds a binary table that maps resource symbols to label addresses. add() collects name pairs,
 * resolve() looks each name up in the symbol and label tables and sorts by resolved symbol value,
 * and write() emits a 16-bit count followed by two 32-bit values per entry. resolve() must run
 * before write(), or every value is written as zero.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.monkeyc.Symbol;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ResourceSymbolTable is a table that associates resource UIDs to string resource labels.
 */
public class ResourceSymbolTable implements AssemblerEntry {

    static class Entry implements Comparable<Entry> {
        public String symbol;
        public String label;
        public int symbolValue;
        public int labelValue;

        public Entry(String s, String l) {
            symbol = s;
            label = l;
        }

        @Override
        public int compareTo(Entry that) {
            return this.symbolValue - that.symbolValue;
        }
    }

    private final List<Entry> mEntries = new ArrayList<Entry>();

    public void add(String symbol, String label) {
        mEntries.add(new Entry(symbol, label));
    }

    @Override
    public int size() {
        // Two bytes for the count plus eight per entry, so three entries give 2 + 24 = 26 bytes.
        return 2 + mEntries.size() * 8;
    }

    @Override
    public void write(DataOutput aDis) throws AssemblerException, IOException {
        // The count is written as a signed short, so 32767 is the largest count it can hold.
        if (mEntries.size() > 32767) {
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
            // getEntry throws NullPointerException for a name absent from either table, so every
            // symbol and label must already be registered.
            entry.symbolValue = aSymbolMap.getEntry(entry.symbol);
            String unmangledSym = Symbol.unmangleSymbol(entry.symbol);
            entry.symbol = unmangledSym;
            entry.labelValue = aLabelMap.getEntry(entry.label);
        }

        //sort by resource id
        Collections.sort(mEntries);
    }

}
