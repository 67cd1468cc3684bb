/*
 * Wraps a 64-bit operand, and resolve needs no lookup. getLongValue returns the whole value, while
 * getValue keeps only the low 32 bits, so 0x100000005L gives 5.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class LongValue extends Value {
    private final long mLong;

    public LongValue(long longVal) {
        super(Type.LONG);

        mLong = longVal;
    }

    public long getLongValue() {
        return mLong;
    }

    @Override
    public int getValue() {
        return Long.valueOf(mLong).intValue();
    }

    @Override
    public void resolve(SymbolTable aSymbols, SymbolTable aLabels) throws AssemblerException {
    }

    @Override
    public String toString() {
        return Long.toString(mLong);
    }

}
