package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;

/**
 * For use in constructing StringResourceSymbolTable. Contains information about a single
 * string resource with a given rezId. If no data is passed in to the constructor as symbol, this
 * class will contain simply the length 0.
 */
public class StringResourceSymbol implements AssemblerEntry {

    private byte[] mData;

    public StringResourceSymbol(String aSymbol) {
        try {
            mData = aSymbol.getBytes("UTF-8");
        } catch (Exception e) {
            mData = null;
        }
    }

    @Override
    public int size() {
        // A 2-byte length, the UTF-8 bytes, then a 1-byte terminator. For example, "abc" gives 2 +
        // 3 + 1 = 6.
        return (mData != null) ? mData.length + 3: 0;
    }

    @Override
    public void resolve(Assembler aAssembler, SymbolTable aSymbolMap, SymbolTable aLabelMap, int aOffset) throws AssemblerException {
    }

    @Override
    public void write(DataOutput aDis) throws IOException {
        if (mData != null) {
            // The length counts the string bytes only, not the trailing null byte.
            aDis.writeShort(mData.length);
            aDis.write(mData);
            aDis.write('\0');
        } else {
            aDis.writeShort(0);
        }
    }

}
