/*
 * Refers to a symbol by name, and getValue returns its value. resolve sets that value from the
 * symbol table, not the label table.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class SymbolValue extends Value {
    private final String mSymbol;
    private int mValue;

    public SymbolValue(String aSymbol) {
        super(Type.SYMBOL);
        mSymbol = aSymbol;
        mValue = 0;
    }

    public String toString() {
        return mSymbol;
    }

    @Override
    public int getValue() {
        return mValue;
    }

    public void resolve(SymbolTable aSymbols, SymbolTable aLabels) throws AssemblerException {
        if (aSymbols.hasEntry(mSymbol)) {
            mValue = aSymbols.getEntry(mSymbol);
        } else if (mValue == 0) {
            throw new AssemblerException("Cannot resolve symbol " + mSymbol);
        }
    }
}
