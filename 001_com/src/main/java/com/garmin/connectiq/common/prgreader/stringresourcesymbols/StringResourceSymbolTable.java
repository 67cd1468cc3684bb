/*
 * Reads a count followed by that many pairs of ints, label first then symbol. Each label is mapped
 * to a display name of the form symbolBlock_<symbol>, so label 12 with symbol 7 gives
 * "symbolBlock_<7>".
 */
package com.garmin.connectiq.common.prgreader.stringresourcesymbols;

import com.garmin.connectiq.common.prgreader.Utils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class StringResourceSymbolTable {
    private final Map<Integer, Integer> mSymbolIdToLabelTable;
    private final Map<Integer, String> mLabelTable;

    public StringResourceSymbolTable(ByteBuffer reader) {
        mSymbolIdToLabelTable = new HashMap<>();
        mLabelTable = new HashMap<>();
        int size = Utils.getUnsignedShort(reader);
        for (int i = 0; i < size; i++) {
            Integer label = reader.getInt();
            Integer symbol = reader.getInt();
            mSymbolIdToLabelTable.put(symbol, label);
            // A repeated label overwrites the earlier name.
            mLabelTable.put(label, "symbolBlock_<" + symbol.toString() + ">");
        }
    }

    public Map<Integer, String> getLabelTable() {
        return mLabelTable;
    }
}
