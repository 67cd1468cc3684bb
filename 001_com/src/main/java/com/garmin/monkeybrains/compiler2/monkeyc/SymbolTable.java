/*
 * Maps symbol names to integer slot positions in a synchronized hash table.
 */
package com.garmin.monkeybrains.compiler2.monkeyc;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Maps symbol names to their positions.
 */
public class SymbolTable {
    /**
     * Hashtable rejects null names and values with NullPointerException.
     */
    private final Hashtable<String, Integer> mTable = new Hashtable<String, Integer>();

    public boolean hasEntry(String aEntry) {
        return mTable.containsKey(aEntry);
    }

    public void addEntry(String aEntry, int aPos) {
        mTable.put(aEntry, aPos);
    }

    public int getEntry(String aEntry) {
        // Unboxing a missing name throws NullPointerException, so callers check hasEntry first, as
        // LocalsSymbolTable does.
        return mTable.get(aEntry);
    }

    public Set<Map.Entry<String, Integer>> getEntries() {
        return mTable.entrySet();
    }

    public void print(PrintStream aPrintStream) {
        // Iteration order of the hash table is unspecified, so the printed order is too.
        mTable.forEach((k, v) -> aPrintStream.println(String.format("%s => %d", k, v)));
    }
}
