/*
 * Pairs a module symbol with a class symbol and writes both resolved ids as an 8-byte record.
 * resolve looks up both names in the symbol map and must run before write; the public id fields
 * stay 0 until then.
 */
package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;

public class LinkTableEntry implements AssemblerEntry {
    private final String mModuleSymbol;
    private final String mClassSymbol;
    public int mModuleId;
    public int mClassId;

    public LinkTableEntry(String aModuleId, String aClassId) {
        mModuleSymbol = aModuleId;
        mClassSymbol = aClassId;
    }

    @Override
    public int size() {
        return 8;
    }

    @Override
    public void write(DataOutput aDis) throws IOException {
        aDis.writeInt(mModuleId);
        aDis.writeInt(mClassId);
    }

    @Override
    public void resolve(Assembler aAssembler, SymbolTable aSymbolMap, SymbolTable aLabelMap, int aOffset) throws AssemblerException {
        // The module is checked first, so a missing module is reported even when the class is
        // missing too.
        if (aSymbolMap.hasEntry(mModuleSymbol)) {
            mModuleId = aSymbolMap.getEntry(mModuleSymbol);
        } else {
            throw new AssemblerException("Cannot resolve symbol " + mModuleSymbol);
        }
        if (aSymbolMap.hasEntry(mClassSymbol)) {
            mClassId = aSymbolMap.getEntry(mClassSymbol);
        } else {
            throw new AssemblerException("Cannot resolve symbol " + mClassSymbol);
        }
    }

}
