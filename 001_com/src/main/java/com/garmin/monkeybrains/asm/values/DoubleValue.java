/*
 * Keeps a double operand as its raw IEEE 754 bits in a long. getLongValue hands out those 64 bits,
 * while getValue returns 0 because they do not fit an int. toString converts the bits back to a
 * double for printing.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class DoubleValue extends Value {
    private final long mDoubleValue;

    public DoubleValue(double doubleVal) {
        super(Type.DOUBLE);
        mDoubleValue = Double.doubleToLongBits(doubleVal);
    }

    public long getLongValue() {
        return mDoubleValue;
    }

    @Override
    public int getValue() {
        return 0;
    }

    @Override
    public void resolve(SymbolTable aSymbols, SymbolTable aLabels) throws AssemblerException {
    }

    @Override
    public String toString() {
        return Double.toString(Double.longBitsToDouble(mDoubleValue));
    }
}
