/*
 * Maps names to integer positions in a Hashtable. Adding an existing name overwrites its position,
 * and print() lists pairs in no fixed order.
 */
package com.garmin.monkeybrains.asm;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * The SymbolTable class contains the table of symbolic names of program blocks.
 */
public class SymbolTable {

    private final Hashtable<String, Integer> mTable = new Hashtable<String, Integer>();

    public boolean hasEntry(String aEntry) {
        return mTable.containsKey(aEntry);
    }

    public void addEntry(String aEntry, int aPos) {
        mTable.put(aEntry, aPos);
    }

    public int getEntry(String aEntry) {
        // An absent name makes get return null, and unboxing that to int throws
        // NullPointerException, so check hasEntry first when unsure.
        return mTable.get(aEntry);
    }

    public Set<Map.Entry<String, Integer>> getEntries() {
        return mTable.entrySet();
    }

    public void print(PrintStream aPrintStream) {
        mTable.forEach((k, v) -> aPrintStream.println(String.format("%s => %d", k, v)));
    }
}
