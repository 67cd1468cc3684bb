/*
 * Wraps a character operand as its int code, fixed at construction, and resolve does nothing.
 * toString prints the number, so code 65 prints as "65" rather than as a character.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class CharValue extends Value {
    private final int mValue;

    public CharValue(int aValue) {
        super(Type.CHAR);
        mValue = aValue;
    }

    @Override
    public String toString() {
        return Integer.toString(mValue);
    }

    @Override
    public int getValue() {
        return mValue;
    }

    public void resolve(SymbolTable aFields, SymbolTable aLabels) throws AssemblerException { }
}
