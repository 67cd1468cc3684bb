/*
 * Holds a byte array operand by label. resolve copies the label table's entry for that label into
 * the value that getValue returns, and throws AssemblerException when the label table has no such
 * entry.
 */
package com.garmin.monkeybrains.asm.values;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.SymbolTable;

public class ByteArrayValue extends Value {
    private final String mLabel;
    private int mValue;

    public ByteArrayValue(String aLabel) {
        super(Type.BYTEARRAY);
        mLabel = aLabel;
    }

    @Override
    public int getValue() {
        return mValue;
    }

    public String toString() {
        return mLabel;
    }

    public void resolve(SymbolTable aFields, SymbolTable aLabels) throws AssemblerException {
        if (aLabels.hasEntry(mLabel)) {
            mValue = aLabels.getEntry(mLabel);
        } else {
            throw new AssemblerException("Cannot find label " + mLabel);
        }
    }

}
