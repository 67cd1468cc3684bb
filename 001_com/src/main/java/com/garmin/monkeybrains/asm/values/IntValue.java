/*
 * Wraps an int operand as given, and resolve does no lookup. getValue returns it unchanged and
 * toString prints it in decimal, so negative numbers keep their sign in both.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class IntValue extends Value {
    private final int mValue;

    public IntValue(int aValue) {
        super(Type.INT);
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
