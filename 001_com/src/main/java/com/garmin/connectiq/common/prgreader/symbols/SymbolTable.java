/*
 * Reads a count followed by that many int pairs, symbol first then label, and maps each label to
 * "symbolBlock_<symbol>". The pair order is the reverse of the string resource table's.
 */
package com.garmin.connectiq.common.prgreader.symbols;

import com.garmin.connectiq.common.prgreader.Utils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SymbolTable {

    public static final String SYMBOL_BLOCK_LABEL_PREFIX = "symbolBlock_";

    private final Map<Integer, Integer> mSymbolIdToLabelTable;
    private final Map<Integer, String> mLabelTable;

    public SymbolTable(ByteBuffer reader) {
        mSymbolIdToLabelTable = new HashMap<>();
        mLabelTable = new HashMap<>();
        int size = Utils.getUnsignedShort(reader);
        for (int i = 0; i < size; i++) {
            Integer symbol = reader.getInt();
            Integer label = reader.getInt();
            mSymbolIdToLabelTable.put(symbol, label);
            // A repeated label keeps the name from its last pair; for example, symbol 3 with label
            // 40 maps 40 to "symbolBlock_<3>".
            mLabelTable.put(label, SYMBOL_BLOCK_LABEL_PREFIX + "<" + symbol.toString() + ">");
        }
    }

    public Map<Integer, String> getLabelTable() {
        return mLabelTable;
    }
}
