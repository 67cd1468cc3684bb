/*
 * Builds a table of string resources. Each distinct name in the given set becomes an entry holding
 * its UTF-8 bytes. resolve() sorts entries by name, fills in each resource id and assigns each
 * string's byte offset. write() then emits a 16-bit count, an offset/id pair per entry, and the
 * strings in the same order.
 */
package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Table of string resource symbols.
 * Contains the resource id and offset of each symbol (string), followed by the symbol strings,
 * sorted by symbol name.
 */
public class StringResourceSymbolTable implements AssemblerEntry {

    static class Entry implements Comparable<Entry> {
        public String symbol;
        public int symbolValue;
        public int offset;
        public StringResourceSymbol resource;

        public Entry(String s) {
            symbol = s;
            resource = new StringResourceSymbol(symbol);
        }

        @Override
        public int compareTo(Entry that) {
            return this.symbol.compareTo(that.symbol);
        }
    }

    private final List<Entry> mEntries = new ArrayList<Entry>();

    public StringResourceSymbolTable(HashSet<String> symbols) {
        for (String s: symbols) {
            add(s);
        }
    }

    @Override
    public int size() {
        // The header is a 2-byte count and 8 bytes per entry, plus each string's length prefix,
        // bytes and terminator.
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
    public void resolve(Assembler aAssembler, SymbolTable aSymbolMap, SymbolTable aLabelMap, int aOffset) {
        // The HashSet has no fixed iteration order, so sorting by name makes the layout
        // repeatable; it must precede offset assignment.
        Collections.sort(mEntries);

        int symbolOffset = 0;

        for (Entry entry : mEntries) {
            entry.symbolValue = aSymbolMap.getEntry(entry.symbol);
            // Offsets are relative to the first string: for "ab" then "c", "ab" takes 2 + 3 bytes
            // at offset 0, so "c" starts at 5.
            entry.offset = symbolOffset;
            symbolOffset += entry.resource.size();
        }
    }

    private void add(String symbol) {
        mEntries.add(new Entry(symbol));
    }

}
