/*
 * Resolves one permission label through the symbol map and writes the resulting id as a single
 * 4-byte int. An unknown label makes resolve throw AssemblerException, and write before resolve
 * emits 0.
 */
package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;

/**
 * {@link AssemblerEntry} representing a permission in the binary representation of a {@link com.garmin.monkeybrains.Prg}.
 */
public class PermissionEntry implements AssemblerEntry {

    private String mPermissionLabel;
    private int mModuleSymbol;

    public PermissionEntry(String permissionLabel) {
        mPermissionLabel = permissionLabel;
    }

    @Override
    public int size() {
        return 4;
    }

    @Override
    public void write(DataOutput aDis) throws IOException {
        aDis.writeInt(mModuleSymbol);
    }

    @Override
    public void resolve(Assembler aAssembler, SymbolTable aSymbolMap, SymbolTable aLabelMap, int aOffset) throws AssemblerException {
        if (aSymbolMap.hasEntry(mPermissionLabel)) {
            mModuleSymbol = aSymbolMap.getEntry(mPermissionLabel);
        } else {
            throw new AssemblerException("Cannot resolve symbol " + mPermissionLabel);
        }
    }

}
