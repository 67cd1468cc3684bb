/*
 * Wraps a boolean operand that needs no symbol or label lookup. getValue encodes it as 1 for true
 * and 0 for false, and toString gives the literal word.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class BooleanValue extends Value {
    private final boolean mValue;

    public BooleanValue(boolean value) {
        super(Type.BOOLEAN);
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue ? "true" : "false";
    }


    @Override
    public int getValue() {
        return mValue ? 1 : 0;
    }

    public void resolve(SymbolTable aSymbols, SymbolTable aLabels) throws AssemblerException {
    }


}
